/*
 * Typed payload of a cancel answer, holding only the status text the agent sent back.
 */
package agent;

/** Result of cancel. */
public class CancelCommandResult extends CommandResult {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
