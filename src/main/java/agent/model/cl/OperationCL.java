package agent.model.cl;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A document for the agent to issue. JSON names are the SII DTE tag names (Encabezado parts
 * IdDoc, Emisor, Receptor, Totales, then Detalle and Referencia), plus the agent's printing extras
 * (Personalizados, Impresion, ImpresionDetalles).
 */
public abstract class OperationCL {

    @SerializedName("Emisor")
    private SenderCL sender = new SenderCL();
    private Map<String, Object> Personalizados;
    private Impresion Impresion;
    private ImpresionDetalle[] ImpresionDetalles;

    public SenderCL getSender() {
        return sender;
    }

    public void setSender(SenderCL sender) {
        this.sender = sender;
    }

    public void setPersonalizados(Map<String, Object> personalizados) {
        Personalizados = personalizados;
    }

    public void setImpresion(Impresion impresion) {
        Impresion = impresion;
    }

    public void setImpresionDetalles(ImpresionDetalle[] impresionDetalles) {
        ImpresionDetalles = impresionDetalles;
    }
}
