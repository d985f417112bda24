package com.evnetra.drivin.app.utils;

/**
 * Plain int constants for comparing response codes; only these three are defined.
 */
public class HttpStatus {
    /**
     * Status when a request was successfully processed
     *
     */
    public static final int OK = 200;

    /**
     * Status when a user is not authorized
     *
     */
    public static final int NOT_AUTHORIZED = 401;

    /**
     * Status when there has been a validation error
     *
     */
    public static final int VALIDATION_ERROR = 422;
}
