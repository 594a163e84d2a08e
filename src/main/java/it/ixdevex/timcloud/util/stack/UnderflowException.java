/*
 * Unchecked exception that only passes its message to RuntimeException.
 */
package it.ixdevex.timcloud.util.stack;

public class UnderflowException extends RuntimeException {
	public UnderflowException(String message) {
		super(message);
	}

}
