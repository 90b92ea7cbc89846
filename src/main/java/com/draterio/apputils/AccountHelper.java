/*
 * Signs in by posting the user name and password as JSON to the cloud's sign-in path, then stores
 * the returned token with the address and user name in private preferences. getCurrentAccount
 * rebuilds the account from those preferences, so it survives restarts, and ResourceProxy reads it
 * for every request. A cloud request can only succeed after a sign-in has stored a token.
 */
package com.draterio.apputils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Signs accounts in against their cloud and keeps the current account across starts.
 */
public final class AccountHelper {

	/**
	 * Appended after withSlash, so an address with or without a trailing slash gives the same full
	 * path.
	 */
	private static final String SIGN_IN_PATH = "Auth.svc/signin";
	private static final String PREFS_NAME = "account";
	private static final String PREF_ADDRESS = "cloud_address";
	private static final String PREF_USER = "user_name";
	private static final String PREF_TOKEN = "auth_token";

	private AccountHelper() {
	}

	/**
	 * The signed-in account, or null when there is none.
	 */
	public static IFSAccount getCurrentAccount(Context context) {
		SharedPreferences prefs = prefs(context);
		String token = prefs.getString(PREF_TOKEN, null);
		// The token alone decides whether there is an account; address and user name are read only
		// once it is present.
		if (token == null) {
			return null;
		}
		return new IFSAccount(prefs.getString(PREF_ADDRESS, null), prefs.getString(PREF_USER, null), token);
	}

	/**
	 * Signs the user in at the cloud address and keeps the account as the current one.
	 */
	public static IFSAccount signIn(Context context, String cloudAddress, String userName, String password)
			throws CloudException {
		JsonObject body = new JsonObject();
		body.addProperty("user", userName);
		body.addProperty("password", password);
		JsonObject answer;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(ResourceProxy.withSlash(cloudAddress) + SIGN_IN_PATH)
					.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// A 401 becomes UnauthorizedException and any other non-200 status a CloudException,
			// both carrying the server's error text from readError; the preferences stay untouched
			// on either.
			if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new UnauthorizedException(ResourceProxy.readError(con));
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new CloudException(ResourceProxy.readError(con));
			}
			answer = GsonParser.createGsonParser().fromJson(new InputStreamReader(con.getInputStream(), "UTF-8"),
					JsonObject.class);
		} catch (IOException e) {
			// A failure to reach the server becomes OfflineException and any other I/O failure
			// CloudException, so callers can tell "no network" from "request failed".
			throw ResourceProxy.toCloudException(e);
		}
		IFSAccount account = new IFSAccount(cloudAddress, userName, answer.get("token").getAsString());
		// commit writes synchronously, so the account is stored before signIn returns and the next
		// getCurrentAccount already sees it.
		prefs(context).edit().putString(PREF_ADDRESS, cloudAddress).putString(PREF_USER, userName)
				.putString(PREF_TOKEN, account.getAuthToken(false)).commit();
		return account;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
