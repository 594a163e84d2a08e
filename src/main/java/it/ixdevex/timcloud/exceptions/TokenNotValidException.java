/*
 * Subtype of the application exception for an invalid token; none of its constructors sets an
 * error code, so getErrorCode returns 0.
 */
package it.ixdevex.timcloud.exceptions;

public class TokenNotValidException extends TIMCloudException {
	
	public TokenNotValidException() {
		super();
	}
	public TokenNotValidException(String detailMessage) {
		super(detailMessage);
	}
	public TokenNotValidException(Throwable throwable) {
		super(throwable);
	}
	public TokenNotValidException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
