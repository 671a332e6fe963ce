/*
 * Encodes part of a byte array as Base64 text on a single line, with no line breaks added.
 */
package com.cyreto.generalclasses;

import android.util.Base64;

/**
 * Turns image bytes into standard Base64 text for the server.
 */
public class Base64Coder {

	public static String encodeByteToString(byte[] data, int offset, int length) {
		return Base64.encodeToString(data, offset, length, Base64.NO_WRAP);
	}
}
