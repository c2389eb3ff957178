/*
 * Holds a billing response code and a readable message. The constructor uses describe() when the
 * message is blank and always appends the code, so getMessage() and toString() carry both. Success
 * means code 0 alone.
 */
package com.sellevik.vod.utility;

/**
 * The outcome of a billing operation: a response code and a message. 0 is success; the Play
 * service's own codes are positive, and BillingHelper's own failures are negative (-1005 means
 * the user cancelled a purchase).
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // For example, new BillingResult(-1002, null) gives "Bad response (response -1002)", and
        // an all-space message is treated as blank.
        String text = (message == null || message.trim().length() == 0) ? describe(response) : message;
        this.message = text + " (response " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Every code other than 0 counts as failure, including positive service codes such as 7.
     */
    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }

    /**
     * Codes 1 and -1005 both read "User cancelled". Codes not listed, such as 2, read "Unknown
     * response".
     */
    private static String describe(int response) {
        switch (response) {
            case 0: return "OK";
            case 1: return "User cancelled";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case BillingHelper.ERROR_REMOTE_EXCEPTION: return "Remote exception";
            case BillingHelper.ERROR_BAD_RESPONSE: return "Bad response";
            case BillingHelper.ERROR_VERIFICATION_FAILED: return "Signature verification failed";
            case BillingHelper.ERROR_SEND_INTENT_FAILED: return "Could not start the purchase screen";
            case BillingHelper.ERROR_USER_CANCELLED: return "User cancelled";
            case BillingHelper.ERROR_PURCHASE_FAILED: return "Purchase failed";
            case BillingHelper.ERROR_MISSING_TOKEN: return "Missing purchase token";
            case BillingHelper.ERROR_SUBSCRIPTIONS_UNAVAILABLE: return "Subscriptions unavailable";
            case BillingHelper.ERROR_NOT_CONSUMABLE: return "Item type cannot be consumed";
            case BillingHelper.ERROR_NOT_SET_UP: return "Billing not set up";
            default: return "Unknown response";
        }
    }
}
