package app.listener;

/**
 * Results of the key device pairing pages, reported to the setup activity.
 */
public interface DevicePairListener {
    void onDevicePairFailed(int failureCode, int errorCode);

    /**
     * The device is paired (or the spare key updated): the pair success page follows.
     */
    void onDevicePaired();

    void onDeviceExitButtonClick();

    /**
     * Pairing finished the whole out-of-box setup.
     */
    void onDevicePairedAndCongratulation();
}
