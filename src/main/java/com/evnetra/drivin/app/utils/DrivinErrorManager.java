/*
 * Maps numeric status codes and fixed message strings to the Status enum, and from there to
 * optional localized text for the user. Callers turn a code or a message into a Status with
 * getStatusFromCode or getStatusFromMessage, then read its code or internal message, or pass a
 * Context to getUserMessage for the string resource. Both lookups fall back to UNKNOWN_ERROR, so
 * neither returns null. The class keeps no state beyond these constants.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;

import com.evnetra.drivin.app.R;

public class DrivinErrorManager {
    /**
     * Every code in this class is distinct (0, 10 to 21, 22 and 23), so a code lookup matches at
     * most one constant. Adding a constant with a code already in use would make the earlier
     * constant hide it.
     */
    private static final int CODE_DUPLICATED_LOGIN = 22;
    private static final int CODE_STATUS_OK = 0;
    private static final String ERROR_MSG_UNKNOWN_ERROR = "Unknown Error";
    private static final String ERROR_MSG_ACCOUNT_NOT_SET = "Account Not Set";
    private static final String ERROR_MSG_ACCOUNT_DELETED = "Account Deleted";
    private static final String ERROR_MSG_DUPLICATED_LOGIN = "Duplicated Login";
    private static final String ERROR_MSG_INVALID_CREDENTIALS = "Invalid Credentials";
    private static final String ERROR_MSG_UNKNOWN_SERVER_ERROR = "Unknown Server Error";
    private static final String ERROR_MSG_PERMISSIONS_DENIED = "Permissions Denied";
    private static final String ERROR_MSG_GPS_DISABLED = "GPS Disabled";
    private static final String ERROR_MSG_WRONG_CREDENTIALS = "Wrong Username or Password";
    private static final String ERROR_MSG_FAILED_TO_CREATE_ACCOUNT = "Failed To Create Account";
    private static final String ERROR_MSG_CREDENTIALS_INVALID_FORMAT = "Username and Password invalid format";
    private static final String ERROR_MSG_UNEXPECTED_SERVER_RESPONSE = "Unexpected Server Response";
    private static final String ERROR_MSG_NETWORK_ERROR = "Network Error";
    private static final String ERROR_MSG_CONNECTION_ERROR = "Connection Error";

    private static final String MSG_STATUS_OK = "OK";

    private static final int ERROR_CODE_UNKNOWN_ERROR = 10;
    private static final int ERROR_CODE_ACCOUNT_DELETED = 11;
    private static final int ERROR_CODE_INVALID_CREDENTIALS = 12;
    private static final int ERROR_CODE_UNKNOWN_SERVER_ERROR = 13;
    private static final int ERROR_CODE_PERMISSIONS_DENIED = 14;
    private static final int ERROR_CODE_GPS_DISABLED = 15;
    private static final int ERROR_CODE_WRONG_CREDENTIALS = 16;
    private static final int ERROR_CODE_FAILED_TO_CREATE_ACCOUNT = 17;
    private static final int ERROR_CODE_CREDENTIALS_INVALID_FORMAT = 18;
    private static final int ERROR_CODE_UNEXPECTED_SERVER_RESPONSE = 19;
    private static final int ERROR_CODE_NETWORK_ERROR = 20;
    private static final int ERROR_CODE_ACCOUNT_NOT_SET = 21;
    private static final int ERROR_CODE_CONNECTION_ERROR = 23;

    /**
     * Known statuses, each with a code, an internal message and, optionally, a user-facing message resource.
     */
    public enum Status {
        /**
         * The two-argument constants (OK, DUPLICATED_LOGIN, UNKNOWN_ERROR, ACCOUNT_NOT_SET,
         * SERVER_ERROR) have no user message, and getUserMessage returns null for them.
         * NETWORK_ERROR and CONNECTION_ERROR keep separate codes but show the same text.
         */
        OK(CODE_STATUS_OK, MSG_STATUS_OK),
        DUPLICATED_LOGIN(CODE_DUPLICATED_LOGIN, ERROR_MSG_DUPLICATED_LOGIN),
        UNKNOWN_ERROR(ERROR_CODE_UNKNOWN_ERROR, ERROR_MSG_UNKNOWN_ERROR),
        ACCOUNT_NOT_SET(ERROR_CODE_ACCOUNT_NOT_SET, ERROR_MSG_ACCOUNT_NOT_SET),
        ACCOUNT_DELETED(ERROR_CODE_ACCOUNT_DELETED, ERROR_MSG_ACCOUNT_DELETED, R.string.task_alert_account_not_found),
        INVALID_CREDENTIALS(ERROR_CODE_INVALID_CREDENTIALS, ERROR_MSG_INVALID_CREDENTIALS, R.string.task_alert_invalid_token),
        SERVER_ERROR(ERROR_CODE_UNKNOWN_SERVER_ERROR, ERROR_MSG_UNKNOWN_SERVER_ERROR),
        PERMISSIONS_DENIED(ERROR_CODE_PERMISSIONS_DENIED, ERROR_MSG_PERMISSIONS_DENIED, R.string.dialog_alert_gps_permissions_not_granted_message),
        GPS_DISABLED(ERROR_CODE_GPS_DISABLED, ERROR_MSG_GPS_DISABLED, R.string.dialog_alert_gps_not_enabled_message),
        WRONG_CREDENTIALS(ERROR_CODE_WRONG_CREDENTIALS, ERROR_MSG_WRONG_CREDENTIALS, R.string.task_alert_wrong_credentials),
        CREDENTIALS_INVALID_FORMAT(ERROR_CODE_CREDENTIALS_INVALID_FORMAT, ERROR_MSG_CREDENTIALS_INVALID_FORMAT, R.string.task_alert_missing_credentials),
        FAILED_TO_CREATE_ACCOUNT(ERROR_CODE_FAILED_TO_CREATE_ACCOUNT, ERROR_MSG_FAILED_TO_CREATE_ACCOUNT, R.string.task_alert_failed_to_create_user_account),
        UNEXPECTED_SERVER_RESPONSE(ERROR_CODE_UNEXPECTED_SERVER_RESPONSE, ERROR_MSG_UNEXPECTED_SERVER_RESPONSE, R.string.task_alert_unexpected_server_response),
        NETWORK_ERROR(ERROR_CODE_NETWORK_ERROR, ERROR_MSG_NETWORK_ERROR, R.string.network_error),
        CONNECTION_ERROR(ERROR_CODE_CONNECTION_ERROR, ERROR_MSG_CONNECTION_ERROR, R.string.network_error);


        private int mStatusCode;
        private String mStatusMessage;
        /**
         * Stays at the int default of 0 when the two-argument constructor is used; getUserMessage
         * reads 0 as "no resource".
         */
        private int mUserMessageResource;

        Status(int code, String message) {
            mStatusCode = code;
            mStatusMessage = message;
        }

        Status(int code, String message, int messageResource) {
            mStatusCode = code;
            mStatusMessage = message;
            mUserMessageResource = messageResource;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getStatusMessage() {
            return mStatusMessage;
        }

        /**
         * Resolves the resource through the given Context each time, so the text follows the
         * current locale. Callers must handle null, which is returned for any constant built
         * without a resource.
         */
        public String getUserMessage(Context context) {
            if (mUserMessageResource != 0)
                return context.getString(mUserMessageResource);
            else
                return null;
        }
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument. For example, 22 gives DUPLICATED_LOGIN, while 99 matches nothing and gives
     * UNKNOWN_ERROR.
     */
    public static Status getStatusFromCode(int code) {
        for (Status status : Status.values()) {
            if (status.getStatusCode() == code)
                return status;
        }
        // Didn't find a known match, so return a 'catch all'
        return Status.UNKNOWN_ERROR;
    }

    /**
     * Matching uses String.equals, so it is exact and case-sensitive: "Network Error" gives
     * NETWORK_ERROR, but "network error" gives UNKNOWN_ERROR. A null argument matches nothing and
     * also gives UNKNOWN_ERROR.
     */
    public static Status getStatusFromMessage(String statusMessage) {
        for (Status status : Status.values()) {
            if (status.getStatusMessage().equals(statusMessage))
                return status;
        }
        // Didn't find a known match, so return a 'catch all'
        return Status.UNKNOWN_ERROR;
    }
}
