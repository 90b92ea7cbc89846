/*
 * Base of the cloud failures; OfflineException and UnauthorizedException extend it so callers can
 * catch them separately.
 */
package com.draterio.apputils;

/**
 * A request to the cloud failed.
 */
public class CloudException extends Exception {

	public CloudException(String message) {
		super(message);
	}

	public CloudException(String message, Throwable cause) {
		super(message, cause);
	}
}
