/*
 * Gendoc arguments for a boleta, whose operation is written under the JSON name operation.
 */
package agent.model.cl;

public class ArgumentCL_Boleta extends ArgumentCL {

    private OperationCL_Boleta operation;

    public ArgumentCL_Boleta(OperationCL_Boleta operation) {
        this.operation = operation;
    }
}
