/*
 * One reference line of a factura or guía: line number, type of the referenced document, its folio
 * as text, and its date.
 */
package agent.model.cl;

import java.util.Date;

public class ReferenciaCL_DOC {

    private Integer NroLinRef;
    private String TpoDocRef;
    private String FolioRef;
    /**
     * Written as yyyy-MM-dd when encoded through JsonUtils.
     */
    private Date FchRef;

    public void setNroLinRef(int nroLinRef) {
        NroLinRef = nroLinRef;
    }

    public void setTpoDocRef(String tpoDocRef) {
        TpoDocRef = tpoDocRef;
    }

    public void setFolioRef(String folioRef) {
        FolioRef = folioRef;
    }

    public void setFchRef(Date fchRef) {
        FchRef = fchRef;
    }
}
