/*
 * Mutable holder for a cloud account's identity, credential and session values, read and written
 * through plain getters and setters. The constructor calls reset() to set the defaults. Fields
 * that reset() does not touch start at Java defaults: null for strings and the key array, false
 * for the key flag.
 */
package bramevio.trueme.model.models;

public class RubyCloudInfo {
    // Member Variables.
    private String mChallenge;
    private String mEmail;
    private boolean mKeyValid;
    private long mExpiry;
    private String mPublicKey;
    private String mRegistrationTraceId;
    private String mRole;
    private String mSipAccount;
    private String mToken;
    private String mUid;
    private String mVerificationId;

    /**
     * Stays null until setR2KeyArray() runs; the setter stores the given array reference and the
     * getter returns that same reference.
     */
    private UserKeyItem[] r2KeyArray = null;

    private String domainId;

    public RubyCloudInfo(){
        reset();
    }

    /**
     * Compares with the exact lowercase string "admin", so a null role, as before setRole() is
     * called, or "Admin" gives false.
     */
    public boolean isAdminRole(){
        return "admin".equals(mRole);
    }

    public String getChallenge() {
        return mChallenge;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getEmail() {
        return mEmail;
    }

    public long getExpiry() {
        return mExpiry;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public UserKeyItem[] getR2KeyArray() {
        return r2KeyArray;
    }

    public String getRegistrationTraceId() {
        return mRegistrationTraceId;
    }

    public String getSipAccount() {
        return mSipAccount;
    }

    public String getToken() {
        return mToken;
    }

    public String getUid() {
        return mUid;
    }

    public String getVerificationId() {
        return mVerificationId;
    }

    public boolean isKeyValid(){
        return mKeyValid;
    }

    /**
     * Sets the strings to empty, uid to "-1", expiry to 0 and domain ID to "0". Role, key
     * validity, registration trace ID and the key array keep their current values, so a reused
     * instance keeps them after a reset.
     */
    public void reset(){
        mEmail = "";
        mPublicKey = "";
        mSipAccount = "";
        mVerificationId = "";
        mChallenge = "";
        mUid = "-1";
        mToken = "";
        mExpiry = 0;
        domainId = "0";
    }

    public void setChallenge(String challenge) {
        mChallenge = challenge;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setExpiry(long expiry) {
        mExpiry = expiry;
    }

    public void setKeyValid(boolean keyValid) {
        mKeyValid = keyValid;
    }

    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
    }

    public void setR2KeyArray(UserKeyItem[] r2KeyArray) {
        this.r2KeyArray = r2KeyArray;
    }

    public void setRegistrationTraceId(String registrationTraceId) {
        mRegistrationTraceId = registrationTraceId;
    }

    public void setRole(String role) {
        mRole = role;
    }

    public void setSipAccount(String sipAccount) {
        mSipAccount = sipAccount;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public void setVerificationId(String verificationId) {
        mVerificationId = verificationId;
    }
}
