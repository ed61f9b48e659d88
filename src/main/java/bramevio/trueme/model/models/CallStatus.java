/*
 * Holds one integer call state, which starts at STATE_NONE; the constructor and setter accept any
 * int, so values outside the four constants are not rejected.
 */
package bramevio.trueme.model.models;

public class CallStatus {
    public static final int STATE_NONE = 0;
    public static final int STATE_CALL = 1;
    public static final int STATE_RING = 2;
    public static final int STATE_TALK = 3;
    private int mCallState;

    public CallStatus() {
        mCallState = STATE_NONE;
    }

    public CallStatus(int mCallState) {
        this.mCallState = mCallState;
    }

    public int getCallState() {
        return mCallState;
    }

    public void setCallState(int mCallState) {
        this.mCallState = mCallState;
    }
}
