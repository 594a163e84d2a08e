/*
 * AuthenticationException subtype whose every constructor hands its message, code or cause to the
 * matching parent constructor and then sets mErrorType to ERR_USER_MANAGER_NOT_INITIALIZED.
 * Callers can therefore branch on getmErrorType() as well as on the class.
 */
package it.ixdevex.timcloud.authentication.exception;

public class AthenticationManagerNotInitializedException extends AuthenticationException {

    public AthenticationManagerNotInitializedException() {
        mErrorType = AuthenticationException.ERR_USER_MANAGER_NOT_INITIALIZED;
    }

    public AthenticationManagerNotInitializedException(String detailMessage) {
        super(detailMessage);
        mErrorType = AuthenticationException.ERR_USER_MANAGER_NOT_INITIALIZED;
    }

    /**
     * The parent constructor takes an int, so errorCode is unboxed and a null value throws
     * NullPointerException.
     */
    public AthenticationManagerNotInitializedException(Integer errorCode, String detailmessage) {
        super(errorCode, detailmessage);
        mErrorType = AuthenticationException.ERR_USER_MANAGER_NOT_INITIALIZED;
    }

    public AthenticationManagerNotInitializedException(Throwable throwable) {
        super(throwable);
        mErrorType = AuthenticationException.ERR_USER_MANAGER_NOT_INITIALIZED;

    }

    public AthenticationManagerNotInitializedException(Integer errorCode, String detailMessage, Throwable throwable) {
        super(errorCode, detailMessage, throwable, AuthenticationException.ERR_USER_MANAGER_NOT_INITIALIZED);
        mErrorType = AuthenticationException.ERR_USER_MANAGER_NOT_INITIALIZED;
    }
}
