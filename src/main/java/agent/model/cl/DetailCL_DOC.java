/*
 * Detail line of a factura or guía, adding an exemption indicator, elaboration and expiry dates,
 * and additional tax codes.
 */
package agent.model.cl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DetailCL_DOC extends DetailCL {

    private Integer IndExe;
    /**
     * When encoded through JsonUtils, both dates are written as yyyy-MM-dd.
     */
    private Date FchElabor;
    private Date FchVencim;
    private List<String> CodImpAdic;

    public void setIndExe(int indExe) {
        IndExe = indExe;
    }

    public void setFchElabor(Date fchElabor) {
        FchElabor = fchElabor;
    }

    public void setFchVencim(Date fchVencim) {
        FchVencim = fchVencim;
    }

    /**
     * The list is created on first use, and codes keep call order with duplicates kept.
     */
    public void addCodImpAdic(String codImpAdic) {
        if (CodImpAdic == null)
            CodImpAdic = new ArrayList<>();
        CodImpAdic.add(codImpAdic);
    }
}
