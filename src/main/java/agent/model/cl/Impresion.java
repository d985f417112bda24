/*
 * The header printing extras are two free texts and one number. Each stays null, and is left out
 * of the JSON, until its setter is called.
 */
package agent.model.cl;

/** Free fields the agent prints on the document's header. */
public class Impresion {

    private String Personalizado_01;
    private String Personalizado_21;
    /**
     * Integer rather than int, so an unset value stays null instead of being written as 0.
     */
    private Integer Personalizado_22;

    public void setPersonalizado_01(String personalizado_01) {
        Personalizado_01 = personalizado_01;
    }

    public void setPersonalizado_21(String personalizado_21) {
        Personalizado_21 = personalizado_21;
    }

    public void setPersonalizado_22(int personalizado_22) {
        Personalizado_22 = personalizado_22;
    }
}
