/*
 * Receptor of a factura or guía, adding the receiver's giro.
 */
package agent.model.cl;

public class ReceiverCL_DOC extends ReceiverCL {

    private String GiroRecep;

    public void setGiroRecep(String giroRecep) {
        GiroRecep = giroRecep;
    }
}
