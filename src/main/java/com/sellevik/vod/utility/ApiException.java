/*
 * Checked exception with an optional message; the no-argument constructor leaves getMessage null.
 */
package com.sellevik.vod.utility;

public class ApiException extends Exception {
    public ApiException(){}

    public ApiException(String message){
        super(message);
    }
}
