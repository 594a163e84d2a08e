/*
 * Checked application exception that can carry an integer error code along with the message and
 * cause; the code stays 0 unless one of the two code-taking constructors sets it.
 */
package it.ixdevex.timcloud.exceptions;

public class TIMCloudException extends Exception {

    /**
     * Zero when no code was supplied.
     */
    private int mErrorCode;

	public int getErrorCode() {
    	return mErrorCode;
    }

	public TIMCloudException() {
        super();
    }

    public TIMCloudException(String detailMessage) {
        super(detailMessage);
    }


    public TIMCloudException(Throwable throwable) {
        super(throwable);
    }

    public TIMCloudException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
    public TIMCloudException(String detailMessage, Throwable throwable, int errorCode) {
        super(detailMessage, throwable);
        mErrorCode=errorCode;
    }
    
    public TIMCloudException(String detailMessage, int errorCode) {
        super(detailMessage);
        mErrorCode=errorCode;
    }
}
