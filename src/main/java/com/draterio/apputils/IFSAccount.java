/*
 * An immutable value built by AccountHelper, either at sign-in or from stored preferences;
 * ResourceProxy takes the address and token from it for every request.
 */
package com.draterio.apputils;

/**
 * A signed-in cloud account.
 */
public final class IFSAccount {

	private final String cloudAddress;
	private final String userName;
	private final String authToken;

	IFSAccount(String cloudAddress, String userName, String authToken) {
		this.cloudAddress = cloudAddress;
		this.userName = userName;
		this.authToken = authToken;
	}

	public String getCloudAddress() {
		return cloudAddress;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Names the account: the user at the cloud address.
	 */
	public String getUniqueId() {
		// The user name is upper-cased, so "user" and "User" at one address both give "USER@"
		// followed by the address; DbHelper compares this id to tell which account the database
		// belongs to.
		return userName.toUpperCase() + "@" + cloudAddress;
	}

	/**
	 * The token issued at sign-in. It is not refreshed, so the flag does not change the answer.
	 */
	public String getAuthToken(boolean notifyAuthFailure) {
		return authToken;
	}
}
