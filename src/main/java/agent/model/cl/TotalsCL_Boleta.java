/*
 * Boleta totals; it uses only the shared TotalsCL amounts.
 */
package agent.model.cl;

public class TotalsCL_Boleta extends TotalsCL {
}
