/* Stand-in for the WindMill error (com.velrilio.sdk.WindMillError). */
package com.velrilio.sdk;

public class WindMillError {
    protected final int errorCode;
    protected String message;

    public WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() { return errorCode; }
    public String getMessage() { return message; }

    @Override
    public String toString() { return errorCode + " " + message; }
}
