package agent;

import java.util.UUID;

/** Result of gendoc: the id and folio the agent gave the new document. */
public class GendocCommandResult extends CommandResult {

    private UUID docId;
    private long folio;
    private String status;

    public UUID getDocId() {
        return docId;
    }

    public long getFolio() {
        return folio;
    }

    public String getStatus() {
        return status;
    }
}
