/*
 * IdDoc of a boleta: a service indicator written as its code, and an optional due date.
 */
package agent.model.cl;

import java.util.Date;

public class IdDocCL_Boleta {

    private EServiceIndicator IndServicio;
    private Date FchVenc;

    public void setIndServicio(EServiceIndicator indServicio) {
        IndServicio = indServicio;
    }

    public void setFchVenc(Date fchVenc) {
        FchVenc = fchVenc;
    }
}
