package agent.model.cl;

/** Totales shared by boletas and other documents; amounts in whole pesos, unset ones left out. */
public abstract class TotalsCL {

    private Integer MntNeto;
    private Integer IVA;
    private Integer MntTotal;

    public void setMntNeto(int mntNeto) {
        MntNeto = mntNeto;
    }

    public void setIVA(int iva) {
        IVA = iva;
    }

    public void setMntTotal(int mntTotal) {
        MntTotal = mntTotal;
    }
}
