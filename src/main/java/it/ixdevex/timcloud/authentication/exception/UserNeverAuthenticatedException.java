/*
 * Marks a failure as ERR_USER_NEVER_AUTHENTICATED. Every constructor passes its message, code or
 * cause up to AuthenticationException and then sets mErrorType to that constant, and the parent's
 * writeToParcel includes the value when the exception is parcelled.
 */
package it.ixdevex.timcloud.authentication.exception;

public class UserNeverAuthenticatedException extends AuthenticationException {
    
    public UserNeverAuthenticatedException() {
        mErrorType = AuthenticationException.ERR_USER_NEVER_AUTHENTICATED;
    }
    
    public UserNeverAuthenticatedException(String detailMessage) {
        super(detailMessage);
        mErrorType = AuthenticationException.ERR_USER_NEVER_AUTHENTICATED;
    }
    
    /**
     * errorCode is unboxed for the int parent constructor, so null throws NullPointerException.
     */
    public UserNeverAuthenticatedException(Integer errorCode, String detailMessage) {
        super(errorCode, detailMessage);
        mErrorType = AuthenticationException.ERR_USER_NEVER_AUTHENTICATED;
    }
    
    public UserNeverAuthenticatedException(Throwable throwable) {
        super(throwable);
        mErrorType = AuthenticationException.ERR_USER_NEVER_AUTHENTICATED;
    }
    
    public UserNeverAuthenticatedException(Integer errorCode, String detailMessage, Throwable throwable) {
        super(errorCode, detailMessage, throwable, AuthenticationException.ERR_USER_NEVER_AUTHENTICATED);
        mErrorType = AuthenticationException.ERR_USER_NEVER_AUTHENTICATED;
    } 
}
