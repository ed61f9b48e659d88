/*
 * Login credential that Gson reads from JSON keys id, token, expiry and source, and that can be
 * passed between Android components as a Parcelable; ApiClient turns its id, source and token into
 * request headers.
 */
package bramevio.trueme.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Credential implements Parcelable {

    @SerializedName("id")
    private String mId;

    @SerializedName("token")
    private String mToken;

    @SerializedName("expiry")
    private String mExpiry;

    @SerializedName("source")
    private String mSource;

    /**
     * Fields are read in the same order writeToParcel writes them; changing one order without the
     * other mixes up the values.
     */
    protected Credential(Parcel input) {
        mId = input.readString();
        mToken = input.readString();
        mExpiry = input.readString();
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        output.writeString(mId);
        output.writeString(mToken);
        output.writeString(mExpiry);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Credential> CREATOR = new CredentialCreator();

    public String getAccessToken() {
        return mToken;
    }

    public String getId() {
        return mId;
    }

    public String getSource() {
        return mSource;
    }

    /**
     * Used through CREATOR to rebuild credentials and typed arrays from a Parcel.
     */
    protected static class CredentialCreator implements Creator<Credential> {
        @Override
        public Credential createFromParcel(Parcel source) {
            return new Credential(source);
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    }
}
