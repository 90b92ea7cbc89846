/*
 * Each get or put reads the current account and stops early with UnauthorizedException when there
 * is none, or with OfflineException when no network is up. It then builds the URL from the
 * account's address, the path, the resource name and the URL parameters. The token header is
 * always sent, the app header when the application is an IFSApplication, and a put also writes the
 * record as its JSON body. A 200 answer is parsed into an array of the template's class; any other
 * status or failure becomes a CloudException or one of its subclasses.
 */
package com.draterio.apputils;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Reads (get) and writes (put) records of a named cloud resource for the current account. The
 * answer is a JSON array parsed into the template object's class.
 */
public class ResourceProxy<T extends CloudResource> {

	private static final String GET_PATH = "Downlink.svc/resource/";
	private static final String PUT_PATH = "Uplink.svc/resource/";
	/**
	 * In milliseconds, so both connecting and reading give up after 30 seconds; the resulting
	 * SocketTimeoutException becomes OfflineException.
	 */
	private static final int TIMEOUT = 30000;

	private final Context context;
	private final Class<?> arrayClass;
	private final Map<String, String> urlParameters = new LinkedHashMap<String, String>();

	public ResourceProxy(Context context, T templateObject) {
		// Only the application context is kept, so a proxy does not hold an activity; the
		// IFSApplication check in request also relies on it.
		this.context = context.getApplicationContext();
		// Gson needs the array class: a template of class R gives R[], so the answer parses
		// straight into a typed array.
		this.arrayClass = Array.newInstance(templateObject.getClass(), 0).getClass();
	}

	public void setURLParameter(String name, String value) {
		urlParameters.put(name, value);
	}

	public T[] get(String resource, CloudRecord record) throws UnauthorizedException, CloudException {
		return request("GET", GET_PATH, resource, record);
	}

	public T[] put(String resource, CloudRecord record) throws UnauthorizedException, CloudException {
		return request("PUT", PUT_PATH, resource, record);
	}

	@SuppressWarnings("unchecked")
	private T[] request(String method, String path, String resource, CloudRecord record) throws CloudException {
		IFSAccount account = AccountHelper.getCurrentAccount(context);
		if (account == null) {
			throw new UnauthorizedException("No account");
		}
		if (!Utils.isOnline(context)) {
			throw new OfflineException("Not online", null);
		}
		Uri.Builder uri = Uri.parse(withSlash(account.getCloudAddress()) + path + resource).buildUpon();
		for (Map.Entry<String, String> p : urlParameters.entrySet()) {
			uri.appendQueryParameter(p.getKey(), p.getValue());
		}
		// Only a get puts the record into the query, and it skips null values; a put sends the
		// whole record as its body instead.
		if ("GET".equals(method)) {
			for (Map.Entry<String, Object> p : record.getParams().entrySet()) {
				if (p.getValue() != null) {
					uri.appendQueryParameter(p.getKey(), p.getValue().toString());
				}
			}
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod(method);
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("X-IFSCloud-Authorization", "authenticate:" + account.getAuthToken(true));
			// The context is the application context, so this is true only when the app's
			// Application class extends IFSApplication; the header then reads
			// name^package^Android^OS release^version.
			if (context instanceof IFSApplication) {
				IFSApplication app = (IFSApplication) context;
				con.setRequestProperty("X-IFSCloud-App", app.getAppName() + "^" + app.getAppID() + "^Android^"
						+ app.getOsVersion() + "^" + app.getAppVersion());
			}
			if ("PUT".equals(method)) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json");
				OutputStream out = con.getOutputStream();
				out.write(GsonParser.createGsonParser().toJson(record.getParams()).getBytes("UTF-8"));
				out.close();
			}
			int code = con.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new UnauthorizedException(readError(con));
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new CloudException(readError(con));
			}
			InputStream in = con.getInputStream();
			try {
				return (T[]) GsonParser.createGsonParser().fromJson(new InputStreamReader(in, "UTF-8"), arrayClass);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw toCloudException(e);
		} catch (JsonParseException e) {
			// A body that is not a JSON array of the expected class is reported as "Unreadable
			// answer from" followed by the resource name.
			throw new CloudException("Unreadable answer from " + resource, e);
		}
	}

	static String withSlash(String address) {
		// An address "a" gives "a/" and "a/" stays as it is, so appending a path never leaves out
		// the slash or doubles it.
		return address.endsWith("/") ? address : address + "/";
	}

	/**
	 * No connection to the server is OfflineException; any other I/O failure CloudException.
	 */
	static CloudException toCloudException(IOException e) {
		// Only these three mean the server was not reached; an I/O failure after connecting, such
		// as a reset connection, stays a plain CloudException.
		if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
			return new OfflineException(e.getMessage(), e);
		}
		return new CloudException(e.getMessage(), e);
	}

	static String readError(HttpURLConnection con) throws IOException {
		InputStream err = con.getErrorStream();
		// The "\A" delimiter makes the scanner return the whole error stream as one token; a
		// missing stream gives empty text.
		Scanner scanner = err == null ? null : new Scanner(err, "UTF-8").useDelimiter("\\A");
		String text = scanner != null && scanner.hasNext() ? scanner.next() : "";
		try {
			// A JSON object with errorText supplies the message; empty text parses to null and
			// falls through to the status line.
			CloudResource.CloudError error = GsonParser.createGsonParser().fromJson(text, CloudResource.CloudError.class);
			if (error != null && error.getErrorText() != null) {
				return error.getErrorText();
			}
		} catch (JsonParseException e) {
			// no cloud error in the body: its status tells
		}
		// For example, a 500 answer with body "x" gives "500" followed by the server's status
		// message and ": x"; an empty body adds nothing after the status.
		return con.getResponseCode() + " " + con.getResponseMessage() + (text.isEmpty() ? "" : ": " + text);
	}
}
