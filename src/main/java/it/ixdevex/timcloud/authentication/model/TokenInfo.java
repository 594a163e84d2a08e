/*
 * Holds the token and profile data returned for a logged-in user and lets it cross Android
 * component boundaries as a Parcelable. Values come in through the 19-argument constructor or the
 * setters. Nothing is validated or derived, except that getToken turns a null token into an empty
 * string. writeToParcel and readFromParcel walk the same fields in the same order, with userState
 * turned into text and back, and CREATOR and the Parcel constructor rebuild an instance from that
 * stream. AthenticationResult carries an instance of this type as its result.
 */
package it.ixdevex.timcloud.authentication.model;

import android.os.Parcel;
import android.os.Parcelable;

import it.ixdevex.timcloud.beans.FbUser;

public class TokenInfo implements Parcelable {

    /**
     * loginTime and duration are stored and parcelled as given; nothing here compares them or
     * computes an expiry from them.
     */
    protected long loginTime;
    protected String userId;
    /**
     * The raw value, which may be null, unlike what getToken returns.
     */
    protected String token;
    protected long duration;
    protected String userPhoto;
    protected String name;
    protected String surname;
    protected String status;
    protected String lastModify;
    protected String profile;
    /**
     * Plain int counters with no range check, so negative values are kept and parcelled as they
     * are.
     */
    protected int likeStatusCount;
    protected int likeNotStatusCount;
    protected String baseUrl;
    protected String facebookUrl;
    protected String sharingUrl;
    /**
     * Unlike the protected fields above, this field and the next three are private, so subclasses
     * reach them only through the accessors.
     */
    private FbUser.USER_STATE userState;
    /**
     * The inactive messages are stored as given; this class never builds or formats them,
     * including with daysToIncludeWithinInactiveMessage.
     */
    private String inactiveMessageAfterLogin;
    /**
     * Kept as text, not as a number; it is stored and parcelled without parsing.
     */
    private String daysToIncludeWithinInactiveMessage;
    private String inactiveMessageForBlocking;

    /**
     * May return null, which is the default when neither the full constructor nor setUserState has
     * assigned a state.
     */
    public FbUser.USER_STATE getUserState() {
        return userState;
    }

    public void setUserState(FbUser.USER_STATE userState) {
        this.userState = userState;
    }

    public String getInactiveMessageAfterLogin() {
        return inactiveMessageAfterLogin;
    }

    public void setInactiveMessageAfterLogin(String inactiveMessageAfterLogin) {
        this.inactiveMessageAfterLogin = inactiveMessageAfterLogin;
    }

    public String getDaysToIncludeWithinInactiveMessage() {
        return daysToIncludeWithinInactiveMessage;
    }

    public void setDaysToIncludeWithinInactiveMessage(String daysToIncludeWithinInactiveMessage) {
        this.daysToIncludeWithinInactiveMessage = daysToIncludeWithinInactiveMessage;
    }

    public String getInactiveMessageForBlocking() {
        return inactiveMessageForBlocking;
    }

    public void setInactiveMessageForBlocking(String inactiveMessageForBlocking) {
        this.inactiveMessageForBlocking = inactiveMessageForBlocking;
    }

    /**
     * Leaves every field null or 0, including userState. A null userState is parcelled as a null
     * string.
     */
    public TokenInfo() {
    }

    /**
     * Assigns all 19 fields directly with no checks. The parameter order follows the field order
     * and the parcel order, so a new field has to be added in all three places.
     */
    public TokenInfo(long loginTime, String userId, String token, long duration, String userPhoto, String name, String surname, String status, String lastModify, String profile,
            int likeStatusCount, int likeNotStatusCount, String baseUrl, String facebookUrl, String sharingUrl , FbUser.USER_STATE userState,  String inactiveMessageAfterLogin, String daysToIncludeWithinInactiveMessage, String inactiveMessageForBlocking) {
        super();
        this.loginTime = loginTime;
        this.userId = userId;
        this.token = token;
        this.duration = duration;
        this.userPhoto = userPhoto;
        this.name = name;
        this.surname = surname;
        this.status = status;
        this.lastModify = lastModify;
        this.profile = profile;
        this.likeStatusCount = likeStatusCount;
        this.likeNotStatusCount = likeNotStatusCount;
        this.baseUrl = baseUrl;
        this.facebookUrl = facebookUrl;
        this.sharingUrl = sharingUrl;
        this.userState = userState;
        this.inactiveMessageAfterLogin = inactiveMessageAfterLogin;
        this.daysToIncludeWithinInactiveMessage = daysToIncludeWithinInactiveMessage;
        this.inactiveMessageForBlocking = inactiveMessageForBlocking;
    }

    public String getSharingUrl() {
        return sharingUrl;
    }

    public void setSharingUrl(String sharingUrl) {
        this.sharingUrl = sharingUrl;
    }

    /**
     * @return the userPhoto
     */
    public String getUserPhoto() {
        return userPhoto;
    }

    /**
     * @param userPhoto the userPhoto to set
     */
    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the surname
     */
    public String getSurname() {
        return surname;
    }

    /**
     * @param surname the surname to set
     */
    public void setSurname(String surname) {
        this.surname = surname;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the lastModify
     */
    public String getLastModify() {
        return lastModify;
    }

    /**
     * @param lastModify the lastModify to set
     */
    public void setLastModify(String lastModify) {
        this.lastModify = lastModify;
    }

    /**
     * @return the profile
     */
    public String getProfile() {
        return profile;
    }

    /**
     * @param profile the profile to set
     */
    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * @return the likeStatusCount
     */
    public int getLikeStatusCount() {
        return likeStatusCount;
    }

    /**
     * @param likeStatusCount the likeStatusCount to set
     */
    public void setLikeStatusCount(int likeStatusCount) {
        this.likeStatusCount = likeStatusCount;
    }

    /**
     * @return the likeNotStatusCount
     */
    public int getLikeNotStatusCount() {
        return likeNotStatusCount;
    }

    /**
     * @param likeNotStatusCount the likeNotStatusCount to set
     */
    public void setLikeNotStatusCount(int likeNotStatusCount) {
        this.likeNotStatusCount = likeNotStatusCount;
    }

    /**
     * @return the baseUrl
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * @param baseUrl the baseUrl to set
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * @return the facebookUrl
     */
    public String getFacebookUrl() {
        return facebookUrl;
    }

    /**
     * @param facebookUrl the facebookUrl to set
     */
    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Never returns null: a null token, as left by the no-argument constructor, comes back as "".
     * Callers can test isEmpty(), but they cannot tell a null token from an empty one that was
     * set.
     */
    public String getToken() {
        return token == null ? "" : token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    
    /**
     * Prints the token field itself, so a null token appears as null here, even though getToken
     * would return an empty string.
     */
    @Override
    public String toString() {
        return "TokenInfo [loginTime=" + loginTime + ", userId=" + userId + ", token=" + token + ", duration=" + duration + ", userPhoto=" + userPhoto + ", name=" + name + ", surname=" + surname
                + ", status=" + status + ", lastModify=" + lastModify + ", profile=" + profile + ", likeStatusCount=" + likeStatusCount + ", likeNotStatusCount=" + likeNotStatusCount + ", baseUrl="
                + baseUrl + ", facebookUrl=" + facebookUrl + ", sharingUrl=" + sharingUrl + ", userState=" + userState + ", inactiveMessageAfterLogin=" + inactiveMessageAfterLogin
                + ", daysToIncludeWithinInactiveMessage=" + daysToIncludeWithinInactiveMessage + ", inactiveMessageForBlocking=" + inactiveMessageForBlocking + "]";
    }

    /**
     * Used by CREATOR; every field value comes from the parcel, none from defaults.
     */
    public TokenInfo(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the wire format. readFromParcel must read the same types in the same
        // sequence, for example long, string, string, long for the first four fields, or every
        // later value shifts.
        dest.writeLong(loginTime);
        dest.writeString(userId);
        dest.writeString(token);
        dest.writeLong(duration);
        dest.writeString(userPhoto);
        dest.writeString(name);
        dest.writeString(surname);
        dest.writeString(status);
        dest.writeString(lastModify);
        dest.writeString(profile);
        dest.writeInt(likeStatusCount);
        dest.writeInt(likeNotStatusCount);
        dest.writeString(baseUrl);
        dest.writeString(facebookUrl);
        dest.writeString(sharingUrl);
        // A null userState is written as a null string.
        dest.writeString(userState == null ? null : userState.toString());
        dest.writeString(inactiveMessageAfterLogin);
        dest.writeString(daysToIncludeWithinInactiveMessage);
        dest.writeString(inactiveMessageForBlocking);
    }

    /**
     * Public, so it can also refill an existing instance; it overwrites every field, including any
     * that were set earlier.
     */
    public void readFromParcel(Parcel in) {
        this.loginTime = in.readLong();
        this.userId = in.readString();
        this.token = in.readString();
        this.duration = in.readLong();
        this.userPhoto = in.readString();
        this.name = in.readString();
        this.surname = in.readString();
        this.status = in.readString();
        this.lastModify = in.readString();
        this.profile = in.readString();
        this.likeStatusCount = in.readInt();
        this.likeNotStatusCount = in.readInt();
        this.baseUrl = in.readString();
        this.facebookUrl = in.readString();
        this.sharingUrl = in.readString();
        // The state travels as its toString() text and is turned back into a constant by
        // FbUser.USER_STATE.getState, so that lookup must accept whatever toString() produces. A
        // null string restores a null state.
        String stateString = in.readString();
        this.userState = stateString == null ? null : FbUser.USER_STATE.getState(stateString);
        this.inactiveMessageAfterLogin = in.readString();
        this.daysToIncludeWithinInactiveMessage = in.readString();
        this.inactiveMessageForBlocking = in.readString();
    }

    /**
     * Required by the Parcelable contract: createFromParcel delegates to the Parcel constructor,
     * and newArray only allocates a typed array of the given size.
     */
    public static final Parcelable.Creator<TokenInfo> CREATOR = new Parcelable.Creator<TokenInfo>() {
        public TokenInfo createFromParcel(Parcel in) {
            return new TokenInfo(in);
        }

        public TokenInfo[] newArray(int size) {
            return new TokenInfo[size];
        }
    };

}
