package com.sellevik.vod.utility;

/**
 * Names the boolean intent extra that tells a relaunched screen that a web payment went through.
 */
public class PaymentStatusReceiver {
	public static final String PAYMENT_STATUS_EXTRA = "payment_status";
}
