package com.dormetor.ext.sms;

/**
 * Failure to send an SMS. Unchecked, since SmsSender.send declares no exception.
 */
public class SmsException extends RuntimeException {

	public SmsException(String message) {
		super(message);
	}

	public SmsException(String message, Throwable cause) {
		super(message, cause);
	}
}
