// Stand-in for the DRM runtime's checked error (com.intertrust.wasabi.ErrorCodeException):
// the runtime cannot be had here, so this stand-in family always refuses a licence.
package com.intertrust.wasabi;

public class ErrorCodeException extends Exception {
    private final int errorCode;

    public ErrorCodeException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
