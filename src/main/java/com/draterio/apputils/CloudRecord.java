/*
 * Collects named parameters in insertion order for ResourceProxy, which appends them to a get's
 * query string or writes them as a put's JSON body.
 */
package com.draterio.apputils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named parameters of a cloud request: query parameters of a get, the body of a put.
 */
public class CloudRecord {

	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public void addParam(String name, double value) {
		params.put(name, value);
	}

	public void addParam(String name, byte[] value) {
		// Stored as Base64 text; a null array stays null, and a get then leaves the parameter out.
		params.put(name, TypeConverter.nativeBinaryToSerial(value));
	}

	Map<String, Object> getParams() {
		return params;
	}
}
