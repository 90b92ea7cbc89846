/*
 * Gson fills these objects from each cloud answer; error stays null unless the answer carries one,
 * and hasError reports that.
 */
package com.draterio.apputils;

/**
 * Base of every result read from the cloud. A business error comes back as a result that carries
 * only its error.
 */
public abstract class CloudResource {

	private CloudError error;

	public boolean hasError() {
		return error != null;
	}

	public CloudError getError() {
		return error;
	}

	public static class CloudError {
		private String errorText;

		public String getErrorText() {
			return errorText;
		}
	}
}
