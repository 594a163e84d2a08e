/*
 * Checked exception for login and token failures that carries a numeric error code, an error type
 * from the ERR_ constants and a message, and can be passed through an Android Parcel. The
 * parcelled form keeps only the code, the message and the type; the cause and stack trace are not
 * written. A rebuilt instance returns its message through the mMessage fallback in getMessage.
 */
package it.ixdevex.timcloud.authentication.exception;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthenticationException extends Exception implements Parcelable {
    
    private int mErrorCode;

    public static final int ERR_GENERIC = 0;
    public static final int ERR_USER_NEVER_AUTHENTICATED = 1;
    public static final int ERR_USER_CLIENT_NOT_SUPPORTED = 2;
    public static final int ERR_USER_MANAGER_NOT_INITIALIZED = 3;
    public static final int ERR_FORCE_LOGOUT = 4;
    
    /**
     * Defaults to 0, which is ERR_GENERIC, when no constructor or setter assigns it.
     */
    protected int mErrorType;
    /**
     * Set only by readFromParcel, because the Parcel constructor runs Exception's no-argument
     * constructor and the super message stays null.
     */
    private String mMessage;
    
    public AuthenticationException(){}
    
    public AuthenticationException(String detailMessage) {
        super(detailMessage);
    }

    public AuthenticationException(int errorCode, String detailMessage) {
        super(detailMessage);
        mErrorCode = errorCode;
    }
    
    public AuthenticationException(int errorCode, String detailMessage, int errorType) {
        super(detailMessage);
        mErrorCode = errorCode;
        mErrorType = errorType;
    }

    public AuthenticationException(Throwable throwable) {
        super(throwable);
    }

    public AuthenticationException(Integer errorCode, String detailMessage, Throwable e, int errType) {
        super(detailMessage, e);
        mErrorCode = errorCode;
        mErrorType = errType;
    } 
    
    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int mErrorCode) {
        this.mErrorCode = mErrorCode;
    }

    public int getmErrorType() {
        return mErrorType;
    }

    public void setmErrorType(int mErrorType) {
        this.mErrorType = mErrorType;
    }

    public AuthenticationException(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public String getMessage() {
        // A null or blank super message falls back to mMessage. For example, an exception
        // parcelled with "Timeout" comes back with a null super message, so "Timeout" is returned
        // from mMessage.
        String msg = super.getMessage();
        if(msg == null || msg.trim().length() == 0)
            msg = mMessage;
        return msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mErrorCode);
        dest.writeString(getMessage());
        dest.writeInt(this.mErrorType);
    }
    
    public static final Parcelable.Creator<AuthenticationException> CREATOR = new Parcelable.Creator<AuthenticationException>() {
        public AuthenticationException createFromParcel(Parcel in) {
            return new AuthenticationException(in);
        }

        public AuthenticationException[] newArray(int size) {
            return new AuthenticationException[size];
        }
    };

    /**
     * Reads int, string, int in the same order writeToParcel writes them; changing one side alone
     * misaligns the other fields.
     */
    public void readFromParcel(Parcel in) {
        mErrorCode = in.readInt();
        mMessage   = in.readString();
        mErrorType = in.readInt();
    }
}
