package agent;

/**
 * One request to the agent: the command name ("gendoc", "consolidate", "cancel") and its
 * arguments (an ArgumentCL for gendoc, a String otherwise).
 */
public class Action {

    private String action;
    private Object args;

    public void setAction(String action) {
        this.action = action;
    }

    public void setArgs(Object args) {
        this.args = args;
    }
}
