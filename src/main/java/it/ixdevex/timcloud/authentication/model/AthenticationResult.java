/*
 * Pairs a success flag with a TokenInfo and an AuthenticationException, so that one object can
 * report a login outcome to an AuthenticationListener, including across a Parcel. Nothing ties the
 * flag to the other two fields: the setters and the constructor accept any combination. The
 * no-argument constructor leaves success false and both references null.
 */
package it.ixdevex.timcloud.authentication.model;

import android.os.Parcel;
import android.os.Parcelable;

import it.ixdevex.timcloud.authentication.exception.AuthenticationException;

public class AthenticationResult implements Parcelable {

    public AthenticationResult(boolean success, AuthenticationException error, TokenInfo result) {
        super();
        this.success = success;
        this.error = error;
        this.result = result;
    }

    public AthenticationResult() {
        super();
    }

    private boolean success;
    private AuthenticationException error;
    private TokenInfo result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public AuthenticationException getError() {
        return error;
    }

    public void setError(AuthenticationException error) {
        this.error = error;
    }

    public TokenInfo getResult() {
        return result;
    }

    public void setResult(TokenInfo result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "AthenticationResult [success=" + success + ", error=" + error + ", result=" + result + "]";
    }

    public AthenticationResult(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is flag, result, error, and readFromParcel must read them in the same order.
        // writeParcelable records each object's class name and accepts null, so a missing result
        // or error comes back as null.
        dest.writeInt(success ? 1 : 0);
        dest.writeParcelable(result, flags);
        dest.writeParcelable(error, flags);
    }

    public void readFromParcel(Parcel in) {
        this.success = in.readInt() == 1;
        this.result = in.readParcelable(TokenInfo.class.getClassLoader());
        // The error comes back with its code, type and message, but without the cause or stack
        // trace, because AuthenticationException does not parcel those.
        this.error = in.readParcelable(AuthenticationException.class.getClassLoader());
    }

    public static final Parcelable.Creator<AthenticationResult> CREATOR = new Parcelable.Creator<AthenticationResult>() {
        public AthenticationResult createFromParcel(Parcel in) {
            return new AthenticationResult(in);
        }

        public AthenticationResult[] newArray(int size) {
            return new AthenticationResult[size];
        }
    };

}
