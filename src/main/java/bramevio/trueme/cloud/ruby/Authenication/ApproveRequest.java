/*
 * Carries the seven string fields of a server 2FA approve request between components as a
 * Parcelable. writeToParcel writes the fields in a fixed order and the Parcel constructor reads
 * them back in that same order. Adding, removing or reordering a field must change both places
 * together, or values shift into the wrong fields.
 */
package bramevio.trueme.cloud.ruby.Authenication;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A 2FA approve request pushed by the server (see Util.parseApprovePacket). It travels in intents
 * as the "approveReq" extra.
 */
public class ApproveRequest implements Parcelable {
    public String authId;
    /** The one-time challenge that the account key signs. */
    public String otp;
    public String service;
    public String domain;
    public String iconUrl;
    /** Identifies the requester for the auto-approve sessions. */
    public String ikey;
    public String session;

    public ApproveRequest() {
    }

    protected ApproveRequest(Parcel in) {
        authId = in.readString();
        otp = in.readString();
        service = in.readString();
        domain = in.readString();
        iconUrl = in.readString();
        ikey = in.readString();
        session = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authId);
        dest.writeString(otp);
        dest.writeString(service);
        dest.writeString(domain);
        dest.writeString(iconUrl);
        dest.writeString(ikey);
        dest.writeString(session);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild the object from a parcel; newArray
     * returns an array of nulls of the asked size.
     */
    public static final Creator<ApproveRequest> CREATOR = new Creator<ApproveRequest>() {
        @Override
        public ApproveRequest createFromParcel(Parcel in) {
            return new ApproveRequest(in);
        }

        @Override
        public ApproveRequest[] newArray(int size) {
            return new ApproveRequest[size];
        }
    };

    @Override
    public String toString() {
        // Leaves out otp, iconUrl and session, so the challenge text does not appear in log
        // output.
        return "ApproveRequest{authId=" + authId + ", service=" + service + ", domain=" + domain + ", ikey=" + ikey + "}";
    }
}
