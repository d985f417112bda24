package agent.model.cl;

/** Free fields the agent prints on one detail line (PersonNroLinDet is that line's NroLinDet). */
public class ImpresionDetalle {

    private Integer PersonNroLinDet;
    private String DetPersonAFN_01;

    public void setPersonNroLinDet(int personNroLinDet) {
        PersonNroLinDet = personNroLinDet;
    }

    public void setDetPersonAFN_01(String detPersonAFN_01) {
        DetPersonAFN_01 = detPersonAFN_01;
    }
}
