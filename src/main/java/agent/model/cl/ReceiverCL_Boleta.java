/*
 * Boleta receptor; it uses only the shared ReceiverCL fields.
 */
package agent.model.cl;

public class ReceiverCL_Boleta extends ReceiverCL {
}
