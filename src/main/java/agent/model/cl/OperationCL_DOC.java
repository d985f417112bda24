/*
 * Factura or guía operation. IdDoc, Receptor and Totales start as empty objects that callers fill
 * through the getters. Detail lines and references are appended one by one.
 */
package agent.model.cl;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** Factura (33) or guía de despacho (52). */
public class OperationCL_DOC extends OperationCL {

    /**
     * Created here, and there is no setter, so getIdDoc always returns this same instance for
     * callers to fill.
     */
    private IdDocCL_DOC IdDoc = new IdDocCL_DOC();
    @SerializedName("Receptor")
    private ReceiverCL_DOC receiver = new ReceiverCL_DOC();
    @SerializedName("Totales")
    private TotalsCL_DOC totals = new TotalsCL_DOC();
    /**
     * Starts empty, so a Detalle array is written even when no line is added.
     */
    private List<DetailCL_DOC> Detalle = new ArrayList<>();
    /**
     * Null until the first addReferencia call, so a document without references writes no
     * Referencia.
     */
    private List<ReferenciaCL_DOC> Referencia;

    public IdDocCL_DOC getIdDoc() {
        return IdDoc;
    }

    public ReceiverCL_DOC getReceiver() {
        return receiver;
    }

    public void setReceiver(ReceiverCL_DOC receiver) {
        this.receiver = receiver;
    }

    public TotalsCL_DOC getTotals() {
        return totals;
    }

    public void setTotals(TotalsCL_DOC totals) {
        this.totals = totals;
    }

    public void addDetalle(DetailCL_DOC detalle) {
        Detalle.add(detalle);
    }

    public void addReferencia(ReferenciaCL_DOC referencia) {
        if (Referencia == null)
            Referencia = new ArrayList<>();
        Referencia.add(referencia);
    }
}
