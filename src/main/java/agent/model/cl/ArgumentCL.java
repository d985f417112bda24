package agent.model.cl;

/** Arguments of gendoc: the SII document type (33 factura, 39 boleta, 52 guía) and the document. */
public abstract class ArgumentCL {

    private String docType;

    public void setDocType(String docType) {
        this.docType = docType;
    }
}
