/*
 * The boleta operation adds IdDoc, Receptor, Totales and Detalle to the shared Emisor and printing
 * extras. JSON names come from the field names or @SerializedName.
 */
package agent.model.cl;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** Boleta electrónica (39). */
public class OperationCL_Boleta extends OperationCL {

    /**
     * Has no default, so IdDoc stays out of the JSON until setIdDoc is called.
     */
    private IdDocCL_Boleta IdDoc;
    @SerializedName("Receptor")
    private ReceiverCL_Boleta receiver = new ReceiverCL_Boleta();
    @SerializedName("Totales")
    private TotalsCL_Boleta totals;
    /**
     * Starts empty, so Detalle is written even with no lines; addDetalle appends in call order.
     */
    private List<DetailCL_Boleta> Detalle = new ArrayList<>();

    public void setIdDoc(IdDocCL_Boleta idDoc) {
        IdDoc = idDoc;
    }

    public ReceiverCL_Boleta getReceiver() {
        return receiver;
    }

    public void setReceiver(ReceiverCL_Boleta receiver) {
        this.receiver = receiver;
    }

    public void setTotals(TotalsCL_Boleta totals) {
        this.totals = totals;
    }

    public void addDetalle(DetailCL_Boleta detalle) {
        Detalle.add(detalle);
    }
}
