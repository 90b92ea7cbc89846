/*
 * Each call creates a new Gson whose dates are read and written in DATE_FORMAT: second precision
 * and no time zone.
 */
package com.draterio.apputils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The JSON parser for cloud results and bundled data.
 */
public final class GsonParser {

	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private GsonParser() {
	}

	public static Gson createGsonParser() {
		return new GsonBuilder().setDateFormat(DATE_FORMAT).create();
	}
}
