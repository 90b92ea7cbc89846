/*
 * ResourceProxy throws this before connecting when no network is up, and toCloudException maps
 * connect, unknown-host and timeout failures to it.
 */
package com.draterio.apputils;

/**
 * The cloud could not be reached: the device is offline or the server does not answer.
 */
public class OfflineException extends CloudException {

	public OfflineException(String message, Throwable cause) {
		super(message, cause);
	}
}
