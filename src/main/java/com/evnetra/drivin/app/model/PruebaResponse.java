package com.evnetra.drivin.app.model;

/**
 * Answer of the notification callback request, read by Gson: {"success": ..., "message": ...}.
 */
public class PruebaResponse {
    private Boolean success;
    private String message;

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
