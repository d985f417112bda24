package agent;

/**
 * The agent's answer to any action. {@code result} holds the command's own payload as decoded
 * JSON; the client replaces it with its JSON text before decoding it into a typed result.
 */
public class CommandResult {

    private boolean success;
    private Object result;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
