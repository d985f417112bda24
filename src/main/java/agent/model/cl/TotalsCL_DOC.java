/*
 * Totals of a factura or guía: exempt amount, VAT rate, and tax lines added one by one.
 */
package agent.model.cl;

import java.util.ArrayList;
import java.util.List;

public class TotalsCL_DOC extends TotalsCL {

    private Integer MntExe;
    private Float TasaIVA;
    private List<ImptoReten> ImptoReten;

    public void setMntExe(int mntExe) {
        MntExe = mntExe;
    }

    /** Percent, e.g. 19. */
    public void setTasaIVA(float tasaIVA) {
        TasaIVA = tasaIVA;
    }

    /**
     * The list is created on the first add, so a document without extra taxes writes no
     * ImptoReten.
     */
    public void addImptoReten(ImptoReten imptoReten) {
        if (ImptoReten == null)
            ImptoReten = new ArrayList<>();
        ImptoReten.add(imptoReten);
    }
}
