/*
 * Checked exception that carries only a message and adds nothing to Exception.
 */
package ca.quavivex;

public class GalException extends Exception {

	public GalException(String message) {
		super(message);
	}
}
