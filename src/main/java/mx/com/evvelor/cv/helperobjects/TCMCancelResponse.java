/*
 * Holds the outcome of a cancellation: a status object plus a status message and code, all null
 * until set. Unlike the other responses here it extends TCMObject directly, so it has no response
 * string and no JSON constructor.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

public class TCMCancelResponse extends TCMObject {

    @Expose
    private String statusMessage = null;
    @Expose
    private String statusCode = null;
    @Expose
    private TCMStatus status = null;

    public TCMCancelResponse() {
        super();
        init_params(null,null,null);
    }

    /**
     * The constructor calls this so every field starts explicitly null; the argument order is
     * status, message, code, which differs from the field order.
     */
    private void init_params(TCMStatus status,String statusMessage, String statusCode) {
        setStatus(status);
        setStatusMessage(statusMessage);
        setStatusCode(statusCode);
    }

    public TCMStatus getStatus() {
        return status;
    }

    public void setStatus(TCMStatus status) {
        this.status = status;
    }


    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "TCMCancelResponse [statusMessage=" + statusMessage + ", statusCode=" + statusCode
                + (status != null ? status.toString() : "") + "]";
    }

}
