/*
 * Boleta detail line; it adds nothing to the shared DetailCL fields.
 */
package agent.model.cl;

public class DetailCL_Boleta extends DetailCL {
}
