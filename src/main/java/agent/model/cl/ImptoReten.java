package agent.model.cl;

/** An additional or withheld tax line of the totals. */
public class ImptoReten {

    private String TipoImp;
    private Float TasaImp;
    private Integer MontoImp;

    public void setTipoImp(String tipoImp) {
        TipoImp = tipoImp;
    }

    public void setTasaImp(float tasaImp) {
        TasaImp = tasaImp;
    }

    public void setMontoImp(int montoImp) {
        MontoImp = montoImp;
    }
}
