/*
 * Receptor fields common to both document kinds: RUT, business name, address, commune and city.
 * Each is a plain string that is left out while null.
 */
package agent.model.cl;

/** Receptor fields shared by boletas and other documents. */
public abstract class ReceiverCL {

    /**
     * Stored exactly as given; nothing here checks the RUT's format.
     */
    private String RUTRecep;
    private String RznSocRecep;
    private String DirRecep;
    private String CmnaRecep;
    private String CiudadRecep;

    public void setRUTRecep(String rutRecep) {
        RUTRecep = rutRecep;
    }

    public void setRznSocRecep(String rznSocRecep) {
        RznSocRecep = rznSocRecep;
    }

    public void setDirRecep(String dirRecep) {
        DirRecep = dirRecep;
    }

    public void setCmnaRecep(String cmnaRecep) {
        CmnaRecep = cmnaRecep;
    }

    public void setCiudadRecep(String ciudadRecep) {
        CiudadRecep = ciudadRecep;
    }
}
