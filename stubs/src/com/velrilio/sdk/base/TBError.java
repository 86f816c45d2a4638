/* Stand-in for the WindMill internal error (com.velrilio.sdk.base.TBError). */
package com.velrilio.sdk.base;

import com.velrilio.sdk.WindMillError;

public class TBError extends WindMillError {
    public static final TBError ERROR_ADN_LOAD = new TBError(1001, "ad network load failed");
    public static final TBError ERROR_TOBID_INIT = new TBError(1002, "sdk not started");

    private int internalCode;

    public TBError(int errorCode, String message) {
        super(errorCode, message);
    }

    public TBError copy() {
        TBError e = new TBError(errorCode, message);
        e.internalCode = internalCode;
        return e;
    }

    public void setInternalCode(int code) { internalCode = code; }
    public void setMessage(String message) { this.message = message; }
}
