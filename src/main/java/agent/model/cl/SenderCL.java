package agent.model.cl;

/** Emisor. The agent fills in the issuer's own data; the app only adds the seller code. */
public class SenderCL {

    private String CdgVendedor;

    public void setCdgVendedor(String cdgVendedor) {
        CdgVendedor = cdgVendedor;
    }
}
