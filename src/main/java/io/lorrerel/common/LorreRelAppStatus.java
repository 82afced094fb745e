package io.lorrerel.common;

/**
 * The app status the server answers for this version: "update" or "maintenance", with its message
 * and url. The payload is what the login had produced (the user info for an update).
 */
public class LorreRelAppStatus {
    private String type;
    private String message;
    private String url;
    private Object resultPayload;

    public LorreRelAppStatus(String type, String message, String url) {
        this.type = type;
        this.message = message;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public Object getResultPayload() {
        return resultPayload;
    }

    public void setResultPayload(Object resultPayload) {
        this.resultPayload = resultPayload;
    }

    @Override
    public String toString() {
        return "LorreRelAppStatus{type='" + type + "', message='" + message + "', url='" + url + "', resultPayload=" + resultPayload + "}";
    }
}
