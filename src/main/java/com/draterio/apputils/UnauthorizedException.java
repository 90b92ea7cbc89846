/*
 * Raised for a 401 answer, and by ResourceProxy when no account is stored.
 */
package com.draterio.apputils;

/**
 * The cloud refused the account's credentials or token.
 */
public class UnauthorizedException extends CloudException {

	public UnauthorizedException(String message) {
		super(message);
	}
}
