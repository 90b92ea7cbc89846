/*
 * Encodes as one line (NO_WRAP), so a value stays whole inside a query parameter or a JSON string;
 * three bytes give four characters.
 */
package com.draterio.apputils;

import android.util.Base64;

/**
 * Converts binary data to the text form used by the cloud (Base64) and back. null stays null.
 */
public final class TypeConverter {

	private TypeConverter() {
	}

	public static String nativeBinaryToSerial(byte[] data) {
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] serialBinaryToNative(String data) {
		return data == null ? null : Base64.decode(data, Base64.DEFAULT);
	}
}
