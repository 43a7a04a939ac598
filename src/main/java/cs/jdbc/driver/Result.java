package cs.jdbc.driver;

/**
 * One request to the server and its reply, which the reading thread fills in.
 */
class Result {

    private static long requestCounter = 0;

    private final String requestName;
    private final String requestIdOfExec;
    private String requestId;
    private String responseName;
    private String[] args;
    private Object[] fields;
    private Object[][] rows;
    private boolean complete;
    private boolean cancelled;
    private String cancelMessage;

    /** requestIdOfExec: the request this one works on (getmetadata, getrows, cancel), or null */
    Result(String requestName, String requestIdOfExec) {
        this.requestName = requestName;
        this.requestIdOfExec = requestIdOfExec;
        setRequestId();
    }

    static synchronized String nextRequestId() {
        return Long.toString(++requestCounter);
    }

    void setRequestId() {
        requestId = nextRequestId();
    }

    String getRequestId() { return requestId; }

    String getRequestName() { return requestName; }

    String getRequestIdOfExec() { return requestIdOfExec; }

    void setResponse(String responseName, String[] args, Object[] fields, Object[][] rows) {
        this.responseName = responseName;
        this.args = args;
        this.fields = fields;
        this.rows = rows;
        this.complete = true;
    }

    String getResponseName() { return responseName; }

    String[] getArgs() { return args; }

    boolean hasArgs() { return args != null && args.length > 0; }

    Object[] getFields() { return fields; }

    Object[][] getRows() { return rows; }

    boolean isComplete() { return complete; }

    boolean isCancelled() { return cancelled; }

    void setCancelled(boolean cancelled, String cancelMessage) {
        this.cancelled = cancelled;
        this.cancelMessage = cancelMessage;
    }

    String getCancelMessage() { return cancelMessage; }
}
