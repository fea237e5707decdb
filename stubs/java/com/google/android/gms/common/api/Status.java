/* Stand-in for Google Play services: the status of a call. */
package com.google.android.gms.common.api;

public class Status {
	private final String message;

	/** message null means success. */
	public Status(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		// Success here means a null message, whereas the library checks the status code.
		return message == null;
	}

	public String getStatusMessage() {
		return message;
	}
}
