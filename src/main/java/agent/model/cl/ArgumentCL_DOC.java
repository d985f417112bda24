/*
 * Gendoc arguments for a factura or guía, whose operation is written as operation.
 */
package agent.model.cl;

public class ArgumentCL_DOC extends ArgumentCL {

    private OperationCL_DOC operation;

    public ArgumentCL_DOC(OperationCL_DOC operation) {
        this.operation = operation;
    }
}
