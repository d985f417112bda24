/*
 * IdDoc of a factura or guía: transfer indicator, due date and payment method. Each field is left
 * out while unset.
 */
package agent.model.cl;

import java.util.Date;

public class IdDocCL_DOC {

    private Integer IndTraslado;
    private Date FchVenc;
    private EPaymentMethod FmaPago;

    public void setIndTraslado(int indTraslado) {
        IndTraslado = indTraslado;
    }

    public void setFchVenc(Date fchVenc) {
        FchVenc = fchVenc;
    }

    public void setFmaPago(EPaymentMethod fmaPago) {
        FmaPago = fmaPago;
    }
}
