/*
 * Checked exception that parseResult throws for an error reply or unexpected content.
 */
package de.torvirel;

public class ProtocolException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProtocolException(String msg) {
		super(msg);
	}
}
