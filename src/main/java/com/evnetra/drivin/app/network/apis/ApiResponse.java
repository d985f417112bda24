package com.evnetra.drivin.app.network.apis;

/**
 * Holds the HTTP status code, the parsed body and an optional message.
 */
public class ApiResponse<T> {

    private T mResponse;
    private int mStatusCode;
    private String mMessage;

    public ApiResponse(int statusCode, T response, String message) {
        mStatusCode = statusCode;
        mResponse = response;
        mMessage = message;
    }

    /**
     * This constructor sets the message to an empty string. Only the three-argument constructor
     * can leave it null.
     */
    public ApiResponse(int statusCode, T response) {
        mStatusCode = statusCode;
        mResponse = response;
        mMessage = "";
    }

    /**
     * Returns the HTTP status code of the response
     *
     * @return Returns an integer with the response HTTP status code
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Return the response as the requested type
     *
     * @return Returns the API response as the requested type
     */
    public T getBody() {
        return mResponse;
    }

    /**
     * Returns the message of the response
     *
     * @return Returns the message of the response (may be null)
     */
    public String getMessage() {
        return mMessage;
    }

}
