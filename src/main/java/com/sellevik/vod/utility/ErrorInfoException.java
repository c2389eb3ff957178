/*
 * Checked exception that carries a BillingResult. Every constructor ends in the (BillingResult,
 * Exception) one, which uses the result's message as the exception message.
 */
package com.sellevik.vod.utility;

public class ErrorInfoException extends Exception {
		
	BillingResult error;
	
	public ErrorInfoException(BillingResult error){
		this(error, null);
	}
	
	public ErrorInfoException(int status, String message){
		this(new BillingResult(status, message));
	}
		
	/**
	 * The error must be non-null, because its message is read in the super call.
	 */
	public ErrorInfoException(BillingResult error, Exception e){
		super(error.getMessage(), e);
	    this.error = error;
	}
	
	public ErrorInfoException(int status, String message, Exception e){
		this(new BillingResult(status, message), e);
	}
	
	public BillingResult getError(){
		return error;
	}
}
