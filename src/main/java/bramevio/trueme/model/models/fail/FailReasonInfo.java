/*
 * Carries the reason an operation failed: a numeric reason code fixed at construction, plus an
 * optional REST error and a UI reason that can be set later. The two REST accessors return code 1
 * and the text "Unknown error" while no REST error has been set, and otherwise read both values
 * from it.
 */
package bramevio.trueme.model.models.fail;

import bramevio.trueme.cloud.ruby.model.RestfulError;

public class FailReasonInfo {
    private int mConstantsFailReason;
    private RestfulError mRestfulError;
    /**
     * Stays 0 until setUIFailReason is called.
     */
    private int mUIFailReason = 0;

    public FailReasonInfo(int constantsFailReason) {
        mConstantsFailReason = constantsFailReason;
    }

    public int getRestfulErrorCode() {
        int errorCode = 1;
        if (mRestfulError == null)
            return errorCode;

        errorCode = mRestfulError.getErrorCode();
        return errorCode;
    }

    public String getRestfulErrorMessage() {
        String errorMessage = "Unknown error";
        if (mRestfulError == null)
            return errorMessage;

        errorMessage = mRestfulError.getMessage();
        return errorMessage;
    }

    public int getConstantsFailReason() {
        return mConstantsFailReason;
    }

    public RestfulError getRestfulError() {
        return mRestfulError;
    }

    public int getUIFailReason() {
        return mUIFailReason;
    }

    public void setRestfulError(RestfulError restfulError) {
        mRestfulError = restfulError;
    }

    public void setUIFailReason(int reason) {
        mUIFailReason = reason;
    }
}
