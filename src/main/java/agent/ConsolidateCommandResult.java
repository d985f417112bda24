package agent;

/** Result of consolidate: {@code code} is the Base64 image of the document's PDF417 timbre. */
public class ConsolidateCommandResult extends CommandResult {

    private String status;
    private String code;

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
