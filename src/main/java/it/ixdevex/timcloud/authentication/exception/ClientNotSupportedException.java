/*
 * AuthenticationException subtype tagged ERR_USER_CLIENT_NOT_SUPPORTED by each of its
 * constructors, after the message, code or cause has gone to the parent constructor. The
 * four-argument parent call already receives that type, so the assignment that follows it leaves
 * the value unchanged.
 */
package it.ixdevex.timcloud.authentication.exception;

public class ClientNotSupportedException extends AuthenticationException {

    public ClientNotSupportedException() {
        mErrorType = AuthenticationException.ERR_USER_CLIENT_NOT_SUPPORTED;
    }
    
    public ClientNotSupportedException(Integer errorCode, String message, Throwable throwable) {
        super(errorCode, message, throwable, AuthenticationException.ERR_USER_CLIENT_NOT_SUPPORTED);
        mErrorType = AuthenticationException.ERR_USER_CLIENT_NOT_SUPPORTED;
    }
    
    /**
     * The parent takes an int here, so a null errorCode throws NullPointerException when it is
     * unboxed.
     */
    public ClientNotSupportedException(Integer errorCode, String detailMessage) {
        super(errorCode, detailMessage);
        mErrorType = AuthenticationException.ERR_USER_CLIENT_NOT_SUPPORTED;
    }
    
    public ClientNotSupportedException(String detailMessage) {
        super(detailMessage);
        mErrorType = AuthenticationException.ERR_USER_CLIENT_NOT_SUPPORTED;
    }
    
    public ClientNotSupportedException(Throwable throwable) {
        super(throwable);
        mErrorType = AuthenticationException.ERR_USER_CLIENT_NOT_SUPPORTED;
    }
}
