/*
 * Detail line fields are written by Gson under their own names. Each boxed field stays null until
 * its setter runs, and that is how it is left out. The setters take primitives, so a field that
 * has been set cannot be cleared again.
 */
package agent.model.cl;

import java.util.ArrayList;
import java.util.List;

/** Detalle line fields shared by boletas and other documents; unset ones are left out. */
public abstract class DetailCL {

    private Integer NroLinDet;
    /**
     * Null until the first addCdgItem call, so a line without item codes writes no CdgItem array.
     */
    private List<CdgItem> CdgItem;
    private String NmbItem;
    private String DscItem;
    /**
     * Quantity and price are Float, so they can carry fractions, while MontoItem is an Integer and
     * carries none.
     */
    private Float QtyItem;
    private String UnmdItem;
    private Float PrcItem;
    private Integer MontoItem;

    public void addCdgItem(String tpoCodigo, String vlrCodigo) {
        if (CdgItem == null) {
            CdgItem = new ArrayList<>();
        }
        CdgItem.add(new CdgItem(tpoCodigo, vlrCodigo));
    }

    public void setNroLinDet(int nroLinDet) {
        NroLinDet = nroLinDet;
    }

    public void setNmbItem(String nmbItem) {
        NmbItem = nmbItem;
    }

    public void setDscItem(String dscItem) {
        DscItem = dscItem;
    }

    public void setQtyItem(float qtyItem) {
        QtyItem = qtyItem;
    }

    public void setUnmdItem(String unmdItem) {
        UnmdItem = unmdItem;
    }

    public void setPrcItem(float prcItem) {
        PrcItem = prcItem;
    }

    public void setMontoItem(int montoItem) {
        MontoItem = montoItem;
    }

    /**
     * One item code pair, written as TpoCodigo and VlrCodigo. addCdgItem appends pairs in call
     * order and keeps duplicates.
     */
    static class CdgItem {

        private final String TpoCodigo;
        private final String VlrCodigo;

        CdgItem(String tpoCodigo, String vlrCodigo) {
            TpoCodigo = tpoCodigo;
            VlrCodigo = vlrCodigo;
        }
    }
}
