package com.ix.r2.ruby.keyclient.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.ix.ebadgesdk.ValleTroBleManager;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.KeyClientSetting;
import com.ix.r2.ruby.keyclient.KeyServerProxyHelper;
import com.ix.r2.ruby.keyclient.cmd.CmdManager;
import com.ix.r2.ruby.keyclient.cmd.CmdProcessor;
import com.ix.r2.ruby.keyclient.cmd.CmdResultCode;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.interfaces.OnSwitchKeyCallback;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.interfaces.TrioKeyKeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;
import com.ix.sdk.key.IxKeyManager;

import broadcast.LocalBroadcastHelper;

import badgeprotocol.BleCallbacks;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Acts both as the KeyClient that callers connect, bind and log in with and as a key server proxy
 * whose session steps pass data through unchanged, so the account-key encrypt and decrypt calls of
 * the proxy run against this client's SE.
 */
public class BLEKeyClientImpl extends BaseKeyServerProxy implements TrioKeyKeyServerProxy, KeyClient {
    static final String TAG = LogUtils.getTagPrefix() + "KeyClient";

    /**
     * Listeners told of connect, disconnect and connect failure. Each notification loop iterates a
     * copy, so a listener may unregister itself inside its callback without disturbing the loop;
     * resetBind clears the whole list.
     */
    private ArrayList<ConnectCallback> mConnectCallbacks;
    /**
     * Login listeners added by secureLogin; every login outcome notifies all of them and then
     * clears the list, so each attempt starts with only the listeners that joined it.
     */
    ArrayList<SecureLoginCallback> mSecureLoginCallbacks;
    /**
     * Devices already reported in the current scan. A new BLEKeyDeviceImpl is built for every scan
     * result, so duplicate suppression relies on that wrapper's equals and hashCode; the set is
     * emptied when a scan starts or stops.
     */
    private HashSet<KeyDevice> mDiscoveredDevices;
    private DiscoveryCallback mDiscoveryCallback;

    /**
     * Set true and false only inside the handler's scan-start and scan-stop steps, so it follows
     * startLeScan and stopLeScan by one handler message.
     */
    private boolean mIsBLEScanning = false;
    /**
     * Message codes for MsgHandler; each maps to exactly one handleMessageBLE* method, and
     * BLEMsgToString gives its log name.
     */
    private static final int MSG_BLE_SCAN_START = 1;
    private static final int MSG_BLE_SCAN_STOP = 2;
    private static final int MSG_BLE_SCAN_TIMEOUT = 3;
    private static final int MSG_BLE_CONNECT_START = 4;
    private static final int MSG_BLE_CONNECT_STOP = 5;
    private static final int MSG_BLE_CONNECTING = 6;
    private static final int MSG_BLE_CONNECTED = 7;
    private static final int MSG_BLE_DISCONNECT = 8;
    private static final int MSG_BLE_WAIT_FOR_BONDING = 9;
    private static final int MSG_BLE_WAIT_FOR_SERVICE_DISCOVER_TIMEOUT = 10;

    /**
     * Link state kept apart from mIsBLEConnected: CONNECTED here means the GATT link is up, while
     * mIsBLEConnected only turns true once services are discovered and connect listeners are told.
     */
    private static final int STATE_BLE_DISCONNECTED = 0;
    private static final int STATE_BLE_CONNECTING = 1;
    private static final int STATE_BLE_CONNECTED = 2;

    private Context mContext = null;
    /**
     * Address of the target device as passed to connect; bond broadcasts are matched against it
     * and getRemoteDevice resolves it. secureLogout sets it to null, which makes queued
     * connect-start and connecting messages return early.
     */
    private String mKeyClientKey = null;
    /**
     * GATT handle from connectGatt; only closeBluetoothGatt closes it and sets it to null, and
     * onBLEDeviceReady closes a leftover handle before opening a new one.
     */
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Device reported by the live GATT link, used for bond checks, createBond and the
     * connection-state ping; resetBind removes its bond and forgets it.
     */
    private BluetoothDevice mKeyBluetoothDevice = null;
    /**
     * True from service discovery until the link is lost; isConnected reports it, and both
     * transitions happen only in handleKeyClientConnected under mDisconnectLock.
     */
    private boolean mIsBLEConnected = false;
    /**
     * Number of connecting timeouts in the current attempt; when it equals CONNECTING_RETRY_COUNT
     * the attempt is dropped and a new start is posted after CONNECTING_RETRY_DELAY_MS.
     */
    private int mConnectingCount = 0;
    private int mBLEConnectState = STATE_BLE_DISCONNECTED;
    /**
     * Cached bond state that decides whether bind and login calls wait for bonding; refreshed on
     * link up, by the bonding poll and by onKeyBonded, and reset to BOND_NONE at logout.
     */
    private int mBondState = BluetoothDevice.BOND_NONE;
    /**
     * Number of bonding polls so far; compared with BONDING_RETRY_COUNT and reset to 0 when the
     * wait ends either way.
     */
    private int mWaitForBondCount = 0;
    /**
     * Last RSSI reading, with 0 meaning no reading; the delayed ping check counts 0 as a miss and
     * sets the value back to 0 after each hit.
     */
    private int mRSSIValue = 0;
    /**
     * Missed RSSI pings; reaching CONNECTED_PING_RETRY_COUNT drops the connection and resets it,
     * and logout also resets it.
     */
    private int mPingFailCount = 0;
    /**
     * Set when a connect start finds the adapter off; the adapter STATE_ON broadcast then clears
     * it and posts MSG_BLE_CONNECT_START again.
     */
    private boolean mPendingConnect = false;
    /**
     * Read once when the class loads; when true, the periodic connected check also starts an RSSI
     * ping each round.
     */
    private static boolean isInWhiteList = PingWhiteList.isInWhiteList();
    /**
     * Target for routed characteristic results; set to the current CmdProcessor after each service
     * discovery.
     */
    private BleGattCallback mBleGattCallback = null;
    /**
     * Single-thread scheduler that delivers listener callbacks and the delayed RSSI check, so
     * these run one at a time in submission order, apart from the handler thread.
     */
    ScheduledExecutorService mExecutorService;
    /**
     * Serializes the connection state machine: every MSG_BLE_* step runs on the looper of the
     * thread that constructed this client.
     */
    private MsgHandler mHandler;
    /**
     * Name read from the remote device at connect start; a name starting with "IXV" sends the
     * connection through mValleTroBleManager.
     */
    private String mBLERemoteDeviceName;

    // Provider for the host key
    private static KeyClientHostKeyCryptoProvider mHostKeyCryptoProvider = null;

    // R2 sharable parameter
    private static KeyClient mActiveKeyClient;

    // BLE command callback and object
    private RequestBindInfoCallback mRequestBindInfoCallback = null;
    /**
     * Secure-bind request parked until bonding completes, with its input kept in mBindObject;
     * onKeyBonded resumes it and onGenericError fails it.
     */
    private SecureBindCallback mSecureBindCallback = null;
    private Bundle mBindObject = null;

    /**
     * Rebuilt on each successful service discovery after the previous one is deinit;
     * getCmdProcessor returns it and read or write errors reset its busy flag.
     */
    private CmdProcessor mCmdProcessor = null;

    /**
     * Characteristics gathered by getGattCharacteristics at positions 0 to 4; results are routed
     * only while it holds exactly five entries.
     */
    private List<BluetoothGattCharacteristic> mGattCharacteristics;

    /**
     * True while a login runs: a second secureLogin returns false, onKeyBonded resumes the login
     * and the RSSI ping is skipped.
     */
    boolean mIsLogging = false;
    boolean mIsLogin = false;
    /**
     * Login input kept while secureLogin waits for bonding, passed on when onKeyBonded resumes the
     * login.
     */
    private Bundle mLoginBundle = null;

    /**
     * Encrypted account-key parts from the last account-key bundle seen by secureLoginInternal;
     * spare-key logins read them from the origin client through mActiveKeyClient.
     */
    String mFileKeyCipher = null;
    String mFileKeyCipherIV = null;
    String mFileKeyEphemeralPublicKey = null;

    // Security Key ( SE )
    private int mKeyType;
    /**
     * SE access object created in the constructor with this client as its channel; the bind,
     * login, pairing and crypto paths all go through it.
     */
    R2SecurityKeyImpl mSecurityKey;

    /**
     * Both locks are static and so shared by every instance: closing a GATT or changing the
     * connected flag in one client waits on the same lock as any other client.
     */
    private final static Object mBluetoothGattLockObject = new Object();
    private final static Object mDisconnectLock = new Object();
    /**
     * Secondary error code from the last failure of attach, encrypt, decrypt or login decryption;
     * getLastError returns it once and resets it to 0.
     */
    private int lastError = 0;

    /**
     * Set by connect when it registers mBlueToothReceiver and cleared by the disconnect path
     * before it unregisters, so unregisterReceiver is skipped when no registration is recorded.
     */
    private boolean mbBlueToothReceiverRegistered = false;

    @Override
    public String getType() {
        return "key";
    }

    /**
     * Log names for message codes; an unknown code gives an empty string.
     */
    private static String BLEMsgToString(int msg) {
        switch (msg) {
            case MSG_BLE_SCAN_START:
                return "MSG_BLE_SCAN_START";
            case MSG_BLE_SCAN_STOP:
                return "MSG_BLE_SCAN_STOP";
            case MSG_BLE_SCAN_TIMEOUT:
                return "MSG_BLE_SCAN_TIMEOUT";
            case MSG_BLE_CONNECT_START:
                return "MSG_BLE_CONNECT_START";
            case MSG_BLE_CONNECTING:
                return "MSG_BLE_CONNECTING";
            case MSG_BLE_CONNECTED:
                return "MSG_BLE_CONNECTED";
            case MSG_BLE_CONNECT_STOP:
                return "MSG_BLE_CONNECT_STOP";
            case MSG_BLE_DISCONNECT:
                return "MSG_BLE_DISCONNECT";
            case MSG_BLE_WAIT_FOR_BONDING:
                return "MSG_BLE_WAIT_FOR_BONDING";
            case MSG_BLE_WAIT_FOR_SERVICE_DISCOVER_TIMEOUT:
                return "MSG_BLE_WAIT_FOR_SERVICE_DISCOVER_TIMEOUT";
        }
        return "";
    }

    /**
     * Log text for a connection state; the connecting case appends the retry count, e.g. after two
     * timeouts it reads "STATE_BLE_CONNECTING (2)". Unknown values give an empty string.
     */
    private String BLEStateToString(int state) {
        switch (state) {
            case STATE_BLE_DISCONNECTED:
                return "STATE_BLE_DISCONNECTED";
            case STATE_BLE_CONNECTING:
                return "STATE_BLE_CONNECTING (" + mConnectingCount + ")";
            case STATE_BLE_CONNECTED:
                return "STATE_BLE_CONNECTED";
        }
        return "";
    }

    /**
     * Log names for the three platform bond states; any other value gives an empty string.
     */
    private String BLEBondSateToString(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
        }
        return "";
    }

    /**
     * Builds the handler on the calling thread's looper and a one-thread scheduler. An origin-type
     * client also becomes the static mActiveKeyClient that spare-key logins and new account keys
     * refer to, and a later origin client replaces it.
     */
    public BLEKeyClientImpl(int keyType) {
        LogUtils.d(TAG, "BLEKeyClientImpl(): key type = %d", keyType);
        mHandler = new MsgHandler(this);
        mExecutorService = Executors.newScheduledThreadPool(1);
        mDiscoveredDevices = new HashSet<KeyDevice>();
        mConnectCallbacks = new ArrayList<>();
        mSecureLoginCallbacks = new ArrayList<>();
        mKeyType = keyType;
        if (mKeyType == KeyClientManager.TYPE_ORIGIN_KEY_CLIENT) {
            mActiveKeyClient = this;
        }
        mSecurityKey = new R2SecurityKeyImpl(this);
    }

    /**
     * Reports each device whose advertised name starts with "IX" once per scan, skipping nameless
     * devices. The listener is told before the device is added to the set, and the set is not
     * changed when no listener is registered other than by that add.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    String deviceName = device.getName();
                    if (deviceName != null && deviceName.startsWith("IX")) {
                        KeyDevice keyDevice = new BLEKeyDeviceImpl(deviceName, device);
                        if (!mDiscoveredDevices.contains(keyDevice)) {
                            if (mDiscoveryCallback != null) {
                                mDiscoveryCallback.onDiscovered(keyDevice);
                            }
                            mDiscoveredDevices.add(keyDevice);
                        }
                    }
                }
            };

    /**
     * Platform GATT events for the link opened in onBLEDeviceReady; they arrive outside mHandler,
     * so they change state directly, post messages to the handler, or take mDisconnectLock.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // On link up, marks CONNECTED, stops the connecting timeout, starts the periodic
        // MSG_BLE_CONNECTED check, records the device and its bond state and starts service
        // discovery under a timeout. On link down, closes the GATT, resets the connection state
        // and, if listeners had been told of a connection, runs the disconnect path.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            LogUtils.d(TAG, "BluetoothGattCallback.onConnectionStateChange: BluetoothGatt, status = " + BLEStateToString(status) +
                    ", newState = " + BLEStateToString(newState));
            LogUtils.d(TAG, "BluetoothGattCallback.onConnectionStateChange: cur BLEConnectState = " + BLEStateToString(mBLEConnectState));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.sd(TAG, "BluetoothGattCallback.onConnectionStateChange: status is GATT_SUCCESS");
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.d(TAG, "BluetoothGattCallback.onConnectionStateChange: newState is STATE_CONNECTED");
                // A repeated CONNECTED event is ignored, so discovery and the periodic check are
                // not started twice for one link.
                if (mBLEConnectState != STATE_BLE_CONNECTED) {
                    mBLEConnectState = STATE_BLE_CONNECTED;
                    LogUtils.sd(TAG, "BluetoothGattCallback.onConnectionStateChange: " +
                            "newState is STATE_CONNECTED, new BLEConnectState = " + BLEStateToString(mBLEConnectState));

                    // The device-name check here only logs; the manager for "IXV" devices is
                    // created earlier, at connect start.
                    if (mBLERemoteDeviceName != null && mBLERemoteDeviceName.startsWith("IXV")) {
                        LogUtils.d(TAG, "BluetoothGattCallback.onConnectionStateChange: STATE_BLE_CONNECTED, device is V5 card");
                        if (mValleTroBleManager == null) {
                            LogUtils.e(TAG, "BluetoothGattCallback.onConnectionStateChange: STATE_BLE_CONNECTED, mValleTroBleManager should not be null");
                        }
                    }

                    // Removing the queued connecting message stops the retry countdown for this
                    // attempt; MSG_BLE_CONNECTED begins the periodic connection check.
                    mHandler.removeMessages(MSG_BLE_CONNECTING); // Remove connecting message
                    mHandler.sendEmptyMessage(MSG_BLE_CONNECTED);

                    mKeyBluetoothDevice = gatt.getDevice();
                    // Recorded now so that bind and login calls made after connecting know whether
                    // they must wait for bonding.
                    mBondState = mKeyBluetoothDevice.getBondState();
                    LogUtils.d(TAG, "BluetoothGattCallback.onConnectionStateChange: STATE_BLE_CONNECTED, new BondState = " + BLEBondSateToString(mBondState));

                    // The discovery timeout is posted whether or not discoverServices started, so
                    // a refused start still ends in onServiceDiscoverFail when the timeout fires.
                    if (!gatt.discoverServices()) {
                        LogUtils.e(TAG, "BluetoothGattCallback.onConnectionStateChange: STATE_BLE_CONNECTED, discoverServices fail");
                    } else {
                        LogUtils.d(TAG, "BluetoothGattCallback.onConnectionStateChange: STATE_BLE_CONNECTED, discoverServices start");
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_BLE_WAIT_FOR_SERVICE_DISCOVER_TIMEOUT,
                            KeyClientSetting.BLE_SERVICE_DISCOVERY_TIMEOUT);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.sd(TAG, "BluetoothGattCallback.onConnectionStateChange: newState is STATE_DISCONNECTED");

                //close gatt object
                if (mBluetoothGatt != null) {
                    LogUtils.w(TAG, "BluetoothGattCallback.onConnectionStateChange: newState is STATE_DISCONNECTED, need close older BluetoothGatt");
                    // Close only, since the link is already down; close also sets the handle to
                    // null so the next onBLEDeviceReady opens a fresh GATT.
                    closeBluetoothGatt(false);
                }

                mBLEConnectState = STATE_BLE_DISCONNECTED;
                LogUtils.sd(TAG, "BluetoothGattCallback.onConnectionStateChange: newState is STATE_DISCONNECTED, new BLEConnectState = " +
                        BLEStateToString(mBLEConnectState));

                mConnectingCount = 0; // Clear connect count since STATE_BLE_DISCONNECTED
                // Stops the periodic connection check that the link-up branch started.
                mHandler.removeMessages(MSG_BLE_CONNECTED);
                // Under mDisconnectLock so this branch and onPingConnectionFail cannot both run
                // the disconnect handling for the same connection: whichever enters first clears
                // mIsBLEConnected.
                synchronized (mDisconnectLock) {
                    if (mIsBLEConnected) {
                        handleKeyClientConnected(false);
                    } else {
                        LogUtils.w(TAG,
                                "BluetoothGattCallback.onConnectionStateChange: newState is STATE_DISCONNECTED: BLE is not connected before");
                    }
                }
            }
        }

        // On success, cancels the discovery timeout, rebuilds the command processor over the
        // collected characteristics, routes read and write results to it and only then reports the
        // client connected. Any other status fails the connection through onServiceDiscoverFail.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils.d(TAG, "BluetoothGattCallback.onServicesDiscovered: status = " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.d(TAG, "BluetoothGattCallback.onServicesDiscovered: GATT_SUCCESS");
                mHandler.removeMessages(MSG_BLE_WAIT_FOR_SERVICE_DISCOVER_TIMEOUT);

                if (gatt == null) {
                    LogUtils.e(TAG, "BluetoothGattCallback.onServicesDiscovered: GATT_SUCCESS, gatt should not be null");
                    onServiceDiscoverFail();
                    return;
                }

                // Initialize the Command Processor for subsequence command
                if (mCmdProcessor != null) {
                    LogUtils.w(TAG,
                            "BluetoothGattCallback.onServicesDiscovered: GATT_SUCCESS, mCmdProcessor is already init, deinit older mCmdProcessor");
                    mCmdProcessor.deinit();
                }
                mCmdProcessor = new CmdProcessor(BLEKeyClientImpl.this);
                if (mGattCharacteristics != null) {
                    LogUtils.w(TAG, "BluetoothGattCallback.onServicesDiscovered: GATT_SUCCESS, mGattCharacteristics is already init");
                }
                // A new list each time, because getGattCharacteristics inserts at positions 0 to
                // 4; reusing the old list would leave earlier entries in it and the size check in
                // onCharacteristicReadOrWrite would then block all routing.
                mGattCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

                // Get GATT routing table
                List<BluetoothGattService> gattServices = gatt.getServices();
                getGattCharacteristics(gattServices);
                // The processor is initialised and installed as the result target before
                // handleKeyClientConnected runs below, so a listener told of the connection finds
                // it ready in getCmdProcessor.
                mCmdProcessor.init(gatt, mGattCharacteristics);
                setBleGattCallback(mCmdProcessor);

                // The connected report happens inside mDisconnectLock, so it cannot interleave
                // with a disconnect path that is checking and clearing the same flag.
                synchronized (mDisconnectLock) {
                    if (!mIsBLEConnected) {
                        //notify connect callbacks
                        LogUtils.d(TAG, "BluetoothGattCallback.onServicesDiscovered: handleKeyClientConnected");
                        handleKeyClientConnected(true);
                    } else {
                        LogUtils.e(TAG, "BluetoothGattCallback.onServicesDiscovered: connected is true before");
                    }
                }
            } else {
                LogUtils.e(TAG, "BluetoothGattCallback.onServicesDiscovered: status = " + status);
                onServiceDiscoverFail();
            }
        }

        // Successful reads and writes share one dispatcher keyed by UUID; a failed status resets
        // the processor's busy flag and fails the pending request through onGenericError.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicReadOrWrite(characteristic);
            } else {
                LogUtils.e(TAG, "BluetoothGattCallback.onCharacteristicRead: status error = " + status);
                onCharacteristicReadError();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicReadOrWrite(characteristic);
            } else {
                LogUtils.e(TAG, "BluetoothGattCallback.onCharacteristicWrite: status error = " + status);
                onCharacteristicWriteError();
            }
        }

        // Notifications are only logged; command data reaches the processor through read and write
        // completions.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            LogUtils.d(TAG, "BluetoothGattCallback.onCharacteristicChanged()");
        }

        // Feeds the ping check in pingConnectionInternal: a failed read stores 0, which that check
        // counts as a missed ping.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtils.d(TAG, "BluetoothGattCallback.onReadRemoteRssi: status = " + status + ", rssi = " + rssi);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mRSSIValue = rssi;
            } else {
                mRSSIValue = 0;
            }
        }

        // The descriptor, MTU and reliable-write events are logged and then passed to the default
        // handling without other effect.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtils.sd(TAG, "BluetoothGattCallback.onDescriptorRead(): status = " + status);
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtils.sd(TAG, "BluetoothGattCallback.onDescriptorWrite(): status = " + status);
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            LogUtils.sd(TAG, "BluetoothGattCallback.onMtuChanged(): mtu = " + mtu + ", status = " + status);
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            LogUtils.sd(TAG, "BluetoothGattCallback.onReliableWriteCompleted(): status = " + status);
            super.onReliableWriteCompleted(gatt, status);
        }
    };

    /**
     * Registered by connect for adapter state and bond-state broadcasts. Bond changes are acted on
     * only for the device whose address equals mKeyClientKey, while adapter changes apply whatever
     * the device.
     */
    private final BroadcastReceiver mBlueToothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                LogUtils.w(TAG, "mBlueToothReceiver: action is null, return");
                return;
            }

            // Adapter state broadcasts carry no device extra, so for them this block is skipped
            // and control reaches the adapter check below.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                // Compare this device's MAC address to the key we are using
                if (device.getAddress().equals(mKeyClientKey)) {
                    if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                        // Defaulting to ERROR means a broadcast without the extra matches no case
                        // and is ignored.
                        final int remoteBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                        switch(remoteBondState) {
                            case BluetoothDevice.BOND_BONDING:
                                LogUtils.d(TAG, "BlueToothReceiver: BOND_BONDING...");
                                break;

                            // Falling back to no bond is handled as a failed pairing: onKeyBonded
                            // passes FAIL_BIND_INCORRECT_OTP to onGenericError, which fails any
                            // parked request and disconnects.
                            case BluetoothDevice.BOND_NONE:
                                LogUtils.d(TAG, "BlueToothReceiver: BOND_NONE...");
                                onKeyBonded(false, KeyClient.Reason.FAIL_BIND_INCORRECT_OTP);
                                break;

                            case BluetoothDevice.BOND_BONDED:
                                LogUtils.d(TAG, "BlueToothReceiver: BOND_BONDED");
                                onKeyBonded(true, 0);
                                break;
                        }
                    }
                }
            }

            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        LogUtils.d(TAG, "BlueToothReceiver: BluetoothAdapter.STATE_ON");
                        // A connect that found the adapter off resumes here; removing before
                        // sending keeps only one start message queued.
                        if (mPendingConnect) {
                            LogUtils.d(TAG, "BlueToothReceiver: BluetoothAdapter.STATE_ON, Pending Connect");
                            mPendingConnect = false;
                            LogUtils.sd(TAG, "BlueToothReceiver: BluetoothAdapter.STATE_ON, Pending Connect, send MSG_BLE_CONNECT_START");
                            mHandler.removeMessages(MSG_BLE_CONNECT_START);
                            mHandler.sendEmptyMessage(MSG_BLE_CONNECT_START);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LogUtils.d(TAG, "BlueToothReceiver: BluetoothAdapter.STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LogUtils.d(TAG, "BlueToothReceiver: BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                    // Adapter off is handled like a lost link: the GATT is closed, state reset,
                    // and connect listeners told of the disconnect.
                    case BluetoothAdapter.STATE_OFF:
                        LogUtils.e(TAG, "BlueToothReceiver: BluetoothAdapter.STATE_OFF");
                        onPingConnectionFail();
                        break;
                }
            }
        }
    };

    // Called when the bond state of the key device changes
    private void onKeyBonded(boolean bonded, int reason) {
        LogUtils.d(TAG, "onKeyBonded() bonded  = " + bonded + ", reason = " + reason);
        if(mKeyBluetoothDevice != null) {
            LogUtils.sd(TAG, "onKeyBonded: keyBluetoothDeviceBondState = %s, current BondState = %s",
                    BLEBondSateToString(mKeyBluetoothDevice.getBondState()), BLEBondSateToString(mBondState));
        }
        // On success, cancels the bonding poll and resumes the one parked request, checked in this
        // order: bind-info request, secure bind, login. It returns early when mBondState already
        // reads BOND_BONDED, so a repeated bonded event does not run a request twice.
        if (bonded) {
            mHandler.removeMessages(MSG_BLE_WAIT_FOR_BONDING);
            if (mBondState == BluetoothDevice.BOND_BONDED) {
                LogUtils.w(TAG, "onKeyBonded: mBondState is already BOND_BONDED, return");
                return;
            }
            mBondState = BluetoothDevice.BOND_BONDED;
            LogUtils.d(TAG, "onKeyBonded: new BondState = " + BLEBondSateToString(mBondState));

            if (mRequestBindInfoCallback != null) {
                LogUtils.w(TAG, "onKeyBonded: bonded is true, continue bind process - requestBind");
                // Cleared after the call so a later bonded event does not repeat the request.
                requestBindInfoInternal(mRequestBindInfoCallback);
                mRequestBindInfoCallback = null;
            } else if (mSecureBindCallback != null) {
                LogUtils.w(TAG, "onKeyBonded: bonded is true, continue bind process - secureBind");
                secureBindInternal(mBindObject, mSecureBindCallback);
                mSecureBindCallback = null;
            } else if (mIsLogging) {
                LogUtils.w(TAG, "onKeyBonded: bonded is true, continue login process");
                // The login flag stays set while the resumed login runs, so pings stay off and a
                // second secureLogin is still refused.
                secureLoginInternalV2(mLoginBundle);
            } else {
                LogUtils.w(TAG,"onKeyBonded: bonded is true, no handle this case");
            }
        } else {
            LogUtils.w(TAG, "onKeyBonded: bonded is false");
            mHandler.removeMessages(MSG_BLE_WAIT_FOR_BONDING);
            // Any failure goes through onGenericError with the given reason, which fails the
            // parked request and disconnects.
            onGenericError(reason);
        }
    }

    /**
     * Returns true when a scan is already running or has just started. Returns false when the
     * client is connected, when there is no adapter, when startLeScan refuses, or when the adapter
     * is off; in that last case it asks the adapter to turn on and the caller must try again
     * later. A null callback keeps the listener registered before.
     */
    @Override
    public boolean startDiscovery(DiscoveryCallback callback) {
        LogUtils.d(TAG, "startDiscovery()");

        // An existing scan counts as success and keeps its timeout; the new callback is not stored
        // in this case.
        if (mIsBLEScanning) {
            LogUtils.d(TAG, "startDiscovery: BLE is already scanning, return");
            return true;
        }

        if (mIsBLEConnected) {
            LogUtils.e(TAG, "startDiscovery: BLE connected, why startDiscovery()?, return");
            return false;
        }

        if (callback != null) {
            mDiscoveryCallback = callback;
        }
        // Cleared so devices seen in an earlier scan are reported again.
        mDiscoveredDevices.clear();

        // scan for BLE devices whose name starts with IX
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled() == false) {
                LogUtils.e(TAG, "startDiscovery: enable adapter");
                mBluetoothAdapter.enable();
                return false;
            }

            // The scan-start message sets the scanning flag, tells the listener and arms the
            // DISCOVER_PERIOD_MS timeout that ends in stopDiscovery.
            final boolean scanResult = mBluetoothAdapter.startLeScan(mLeScanCallback);
            if (scanResult) {
                mHandler.sendEmptyMessage(MSG_BLE_SCAN_START);
            } else {
                LogUtils.e(TAG, "startDiscovery: startLeScan fail");
                return false;
            }
        } else {
            LogUtils.e(TAG, "startDiscovery: start discover bluetooth device fail, adapter is null");
            return false;
        }
        return true;
    }

    /**
     * Cancels the scan timeout, stops the LE scan and lets the handler clear the scanning flag and
     * tell the listener; returns true even when no scan was running.
     */
    @Override
    public boolean stopDiscovery() {
        LogUtils.d(TAG, "stopDiscovery()");

        if (!mIsBLEScanning) {
            LogUtils.d(TAG, "stopDiscovery: BLE is not scanning before, return");
            return true;
        }

        mHandler.removeMessages(MSG_BLE_SCAN_TIMEOUT);
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        } else {
            LogUtils.e(TAG,"stopDiscovery: adapter should not be null");
        }

        mHandler.sendEmptyMessage(MSG_BLE_SCAN_STOP);

        mDiscoveredDevices.clear();
        return true;
    }

    /**
     * Removes the OS bond with the device and drops all connect listeners, then reports success; a
     * failed reflective removeBond call is only logged and still counts as success.
     */
    @Override
    public boolean resetBind(ResetBindCallback callback) {
        LogUtils.d(TAG, "resetBind");
        //Remove bond
        if(mKeyBluetoothDevice != null)
        {
            // Forgetting the device means later bind calls skip createBond until a new GATT link
            // records the device again.
            unpairDevice(mKeyBluetoothDevice);
            mKeyBluetoothDevice = null;
        }

        //remove all module callback
        mConnectCallbacks.clear();

        if (callback != null) {
            callback.onResetBindSuccess();
        }
        return true;
    }

    /**
     * Delegates to the address form with the device's key, after rejecting a null device.
     */
    @Override
    public boolean connect(Context context, KeyDevice device, ConnectCallback callback) {
        LogUtils.d(TAG, "connect()");

        if (device == null) {
            LogUtils.e(TAG, "connect: device should not be null");
            return false;
        }
        return connect(context, device.getKey(), callback);
    }

    /**
     * Returns false for a null context, an empty address or an existing connection. Otherwise it
     * registers the adapter and bond receiver, stores the address and listener, and posts
     * MSG_BLE_CONNECT_START unless an attempt is already connecting; true is returned in both of
     * those cases.
     */
    @Override
    public boolean connect(final Context context, final String address, ConnectCallback callback) {
        LogUtils.d(TAG, "connect(): " + this);

        if (context == null) {
            LogUtils.e(TAG, "connect: context should not be null");
            return false;
        }

        if (TextUtils.isEmpty(address)) {
            LogUtils.e(TAG, "connect: key should not be empty");
            return false;
        }

        if (mIsBLEConnected) {
            LogUtils.w(TAG, "connect: already connected");
            return false;
        }

        mContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mbBlueToothReceiverRegistered = true;
        mContext.registerReceiver(mBlueToothReceiver, filter);

        mKeyClientKey = address;
        // A listener already in the list is not added again, so repeated connect calls do not
        // double its callbacks.
        if (callback != null && !mConnectCallbacks.contains(callback)) {
            LogUtils.d(TAG, "connect: registerConnectCallback, callback = " + callback);
            mConnectCallbacks.add(callback);
        }

        // Returning here leaves the running attempt and its retry timer alone; the new listener
        // simply joins it.
        if (mBLEConnectState == STATE_BLE_CONNECTING) {
            LogUtils.w(TAG, "connect: state is still connecting");
            return true;
        }

        LogUtils.sd(TAG, "connect: send MSG_BLE_CONNECT_START");
        mHandler.removeMessages(MSG_BLE_CONNECT_START);
        mHandler.sendEmptyMessage(MSG_BLE_CONNECT_START);
        return true;
    }

    /**
     * Cancels queued start and connecting messages, lets the handler disconnect a connecting GATT,
     * and at once reports FAIL_CANCEL_CONNECT to every connect listener. The switch-key callback
     * is stored for the stop handler, which calls and clears it unless the link is already
     * connected.
     */
    @Override
    public void stopConnect(OnSwitchKeyCallback onSwitchKeyCallback) {
        LogUtils.d(TAG, "stopConnect()");

        mOnSwitchKeyCallback = onSwitchKeyCallback;

        mHandler.removeMessages(MSG_BLE_CONNECT_START);
        mHandler.removeMessages(MSG_BLE_CONNECTING);
        mHandler.sendEmptyMessage(MSG_BLE_CONNECT_STOP);

        handleConnectionError(KeyClient.Reason.FAIL_CANCEL_CONNECT);
    }

    /**
     * removeCallbacksAndMessages(null) first cancels every queued message, including connect
     * retries, bonding polls, the periodic connection check and the scan timeout, so only the
     * disconnect step runs. Listener notification and GATT close are left to
     * onConnectionStateChange when the link goes down; the call always returns true.
     */
    @Override
    public boolean disconnect() {
        LogUtils.d(TAG, "disconnect()");

        //disconnect device
        mHandler.removeCallbacksAndMessages(null);

        mHandler.sendEmptyMessage(MSG_BLE_DISCONNECT);

        LogUtils.d(TAG, "Size of remaining connection callback : " + mConnectCallbacks.size());

        return true;
    }

    @Override
    public boolean isConnected() {
        return mIsBLEConnected;
    }

    @Override
    public boolean isLogin() {
        return mIsLogin;
    }

    /**
     * Ignores a listener already registered, so each gets one call per event.
     */
    @Override
    public void registerConnectCallback(ConnectCallback callback) {
        if (!mConnectCallbacks.contains(callback)) {
            LogUtils.d(TAG, "registerConnectCallback: " + callback);
            mConnectCallbacks.add(callback);
        }
    }

    @Override
    public void unregisterConnectCallback(ConnectCallback callback) {
        LogUtils.d(TAG, "unregisterConnectCallback: " + callback);
        mConnectCallbacks.remove(callback);
    }

    /**
     * A single discovery listener: registering replaces the previous one.
     */
    @Override
    public void registerDiscoveryCallback(DiscoveryCallback mDiscoveryCallback) {
        this.mDiscoveryCallback = mDiscoveryCallback;
    }

    @Override
    public void unregisterDiscoveryCallback() {
        this.mDiscoveryCallback = null;
    }

    /**
     * Fails at once with FAIL_BIND_DISCONNECT when not connected. When the device is not bonded,
     * parks the callback, asks the OS to bond and starts polling every BONDING_WAITING_TIMEOUT;
     * onKeyBonded then runs the request or the failure path reports it. A bonded device runs the
     * request straight away.
     */
    @Override
    public void requestBindInfo(RequestBindInfoCallback callback) {
        LogUtils.d(TAG, "requestBindInfo()");

        if (!mIsBLEConnected) {
            LogUtils.e(TAG, "requestBindInfo: BLE is NOT connected");
            if (callback != null) {
                callback.onBindFail(KeyClient.Reason.FAIL_BIND_DISCONNECT);
            }
            return;
        }

        // Check bond state
        if (mKeyBluetoothDevice != null) {
            LogUtils.sd(TAG, "requestBindInfo: keyBluetoothDeviceBondState = %s, current BondState = %s",
                    BLEBondSateToString(mKeyBluetoothDevice.getBondState()), BLEBondSateToString(mBondState));
        }

        if (callback != null) {
            LogUtils.d(TAG, "requestBindInfo: find RequestBindInfoCallback");
            mRequestBindInfoCallback = callback;
        }

        if (mBondState != BluetoothDevice.BOND_BONDED) {
            LogUtils.e(TAG, "requestBindInfo: waiting for out-of-band binding");
            if (mKeyBluetoothDevice != null) {
                // The poll is posted even when createBond returns false, so a refused bond ends as
                // FAIL_BIND_BOND_TIMEOUT after the retries unless a no-bond broadcast fails it
                // earlier.
                boolean ret = mKeyBluetoothDevice.createBond();
                if (!ret) {
                    LogUtils.e(TAG, "requestBindInfo: createBond failed");
                }
            }
            mHandler.sendEmptyMessageDelayed(MSG_BLE_WAIT_FOR_BONDING, KeyClientSetting.BONDING_WAITING_TIMEOUT);
            return;
        }
        // Cleared so a later bonded event does not run this request a second time.
        mRequestBindInfoCallback = null;
        requestBindInfoInternal(callback);
    }

    /**
     * Reads the SE mode state and then the SE firmware version, storing them under
     * BIND_DATA_SE_MODE_STATE and BIND_DATA_SE_VERSION, and hands the bundle with the mode state
     * to BindInfoStateCallback. A missing version is stored as null and the chain goes on; a
     * missing mode state continues with null too, except for NO_SECURITY_KEY, which fails the bind
     * at once.
     */
    private void requestBindInfoInternal(final RequestBindInfoCallback callback) {
        LogUtils.d(TAG, "requestBindInfoInternal()");

        final Bundle outputBundle = new Bundle();

        mSecurityKey.getSEModeState(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
                LogUtils.d(TAG, "SE ModeState: " + data);
                outputBundle.putString("BIND_DATA_SE_MODE_STATE", data);

                mSecurityKey.getSEFwVersion(new SecurityKey.SecurityKeyDataCallback() {
                    @Override
                    public void onDataReady(String version) {
                        LogUtils.d(TAG, "SE version: " + version);
                        outputBundle.putString("BIND_DATA_SE_VERSION", version);
                        // The bind-info chain adds the SE state and the SE, service, host and user
                        // keys that the bind callers read, then reports to the callback.
                        new BindInfoStateCallback(BLEKeyClientImpl.this, outputBundle, callback).onDataReady(data);
                    }

                    @Override
                    public void onDataNotAvailable(int error, int state) {
                        outputBundle.putString("BIND_DATA_SE_VERSION", null);
                        // The bind-info chain adds the SE state and the SE, service, host and user
                        // keys that the bind callers read, then reports to the callback.
                        new BindInfoStateCallback(BLEKeyClientImpl.this, outputBundle, callback).onDataReady(data);
                    }
                });
            }

            @Override
            public void onDataNotAvailable(int error, int status) {
                if (error == KeyServerProxy.Error.NO_SECURITY_KEY.getError()) {
                    if (callback != null) {
                        callback.onBindFail(error);
                    }
                    return;
                }
                // Continue without a mode state
                onDataReady(null);
            }
        });
    }

    /**
     * This client applies no ephemeral protection, so the protected form is just the string's
     * bytes in the platform default charset.
     */
    @Override
    public byte[] revertEphemeralSessionProtectToByteArray(String protectedData) {
        return protectedData.getBytes();
    }

    /**
     * First reads the SE firmware version, whose value is only logged; a failure there reports
     * FAIL_BIND_INCORRECT_STATE. Then it inits the security key with the service key, host key and
     * optional reserved user key from the bundle, and on success returns the SE public key through
     * onBindSuccess. No bundle, or no host key, fails with FAIL_BIND_INCORRECT_DATA, while a
     * missing service key is passed on as null.
     */
    private void secureBindInternal(final Bundle bindBundle, final SecureBindCallback callback) {
        LogUtils.d(TAG, "secureBindInternal");

        mSecurityKey.getSEFwVersion(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
                LogUtils.d(TAG, "SE version = " + data);

                if (bindBundle != null) {
                    String seServiceKeyPublic =
                            bindBundle.getString("BIND_DATA_SERVICE_KEY", null);
                    String seHostKeyPublic = bindBundle.getString("BIND_DATA_HOST_KEY", null);

                    if (seHostKeyPublic == null) {
                        LogUtils.e(TAG, "secureBindInternal, no host key!!");
                        if (callback != null) {
                            callback.onBindFail(KeyClient.Reason.FAIL_BIND_INCORRECT_DATA);
                        }
                        return;
                    }

                    String reserveUserKeyPublic = bindBundle.getString("BIND_DATA_USER_KEY_RESERVED", null);
                    // The reserved user key decides the init flag: e.g. a bundle with
                    // BIND_DATA_USER_KEY_RESERVED passes that key and true, one without it passes
                    // null and false.
                    boolean ecdhePublicKeyOnDecrypt = false;
                    if (reserveUserKeyPublic != null) {
                        LogUtils.d(TAG, "Try to reserve user key");
                        ecdhePublicKeyOnDecrypt = true;
                    }

                    mSecurityKey.init(seServiceKeyPublic, seHostKeyPublic, null, ecdhePublicKeyOnDecrypt,
                            reserveUserKeyPublic,
                            new SecurityKey.SecurityKeyInitCallback() {
                        @Override
                        public void onInitDone() {
                            mSecurityKey.getSEPublicKey(new SecurityKey.SecurityKeyDataCallback() {
                                @Override
                                public void onDataReady(String data) {
                                    LogUtils.d(TAG, "se public key = " + data);
                                    if (callback != null) {
                                        callback.onBindSuccess(data);
                                    }
                                }

                                @Override
                                public void onDataNotAvailable(int error, int status) {
                                    LogUtils.e(TAG, "secureBindInternal getSEPublicKey error:" + error);
                                    if (callback != null) {
                                        callback.onBindFail(error);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onInitFail(int error) {
                            if (callback != null) {
                                callback.onBindFail(error);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onBindFail(KeyClient.Reason.FAIL_BIND_INCORRECT_DATA);
                    }
                }
            }

            @Override
            public void onDataNotAvailable(int error, int status) {
                if (callback != null) {
                    callback.onBindFail(KeyClient.Reason.FAIL_BIND_INCORRECT_STATE);
                }
            }
        });
    }

    /**
     * Same gate as requestBindInfo: not connected fails with FAIL_BIND_DISCONNECT, not bonded
     * parks the request and starts bonding and the poll, bonded runs secureBindInternal now. The
     * bundle is stored even for a null callback, but onKeyBonded only resumes the bind when a
     * callback was stored.
     */
    @Override
    public void secureBind(Bundle bindBundle, SecureBindCallback callback) {
        LogUtils.d(TAG, "secureBind()");

        if (!mIsBLEConnected) {
            LogUtils.e(TAG, "secureBind: BLE is NOT connected");
            if (callback != null) {
                callback.onBindFail(KeyClient.Reason.FAIL_BIND_DISCONNECT);
            }
            return;
        }

        if (mBondState != BluetoothDevice.BOND_BONDED) {
            LogUtils.e(TAG, "secureBind: waiting for out-of-band binding");

            if (callback != null) {
                LogUtils.d(TAG, "secureBind: find RequestBindInfoCallback");
                mSecureBindCallback = callback;
            }
            mBindObject = bindBundle;
            if (mKeyBluetoothDevice != null) {
                boolean ret = mKeyBluetoothDevice.createBond();
                if (!ret) {
                    LogUtils.e(TAG, "secureBind: createBond failed");
                }
            }
            mHandler.sendEmptyMessageDelayed(MSG_BLE_WAIT_FOR_BONDING, KeyClientSetting.BONDING_WAITING_TIMEOUT);
            return;
        }
        secureBindInternal(bindBundle, callback);
    }

    /**
     * Returns false and reports FAIL_LOGIN_DISCONNECT when not connected, and
     * FAIL_LOGIN_INCORRECT_DATA for a null bundle; an existing login reports success at once.
     * Otherwise the listener joins the login list, and when a login is already running the call
     * returns false while the listener waits for that login's result. A missing host key is only
     * logged.
     */
    @Override
    public boolean secureLogin(Bundle loginBundle, SecureLoginCallback callback) {
        LogUtils.d(TAG, "secureLogin");

        if (!mIsBLEConnected) {
            LogUtils.e(TAG, "KeyClient is NOT connected");
            if (callback != null) {
                callback.onLoginFail(KeyClient.Reason.FAIL_LOGIN_DISCONNECT);
            }
            return false;
        }

        // The listener hears success directly and is not stored, so it gets no later login events.
        if (mIsLogin) {
            LogUtils.e(TAG, "KeyClient is already login");
            if (callback != null) {
                callback.onLoginSuccess();
            }
            return true;
        }

        if (loginBundle == null) {
            LogUtils.e(TAG, "Login bundle is null");
            if (callback != null) {
                callback.onLoginFail(KeyClient.Reason.FAIL_LOGIN_INCORRECT_DATA);
            }
            return false;
        }

        if (loginBundle.getString("LOGIN_DATA_HOST_KEY") == null) {
            LogUtils.d(TAG, "No host key specified");
        }

        // Save the callback function
        if (callback != null && !mSecureLoginCallbacks.contains(callback)) {
            LogUtils.d(TAG, "secureLogin callback: " + callback.toString());
            mSecureLoginCallbacks.add(callback);
        }

        if (mIsLogging) {
            LogUtils.w(TAG, "KeyClient is logging right now");
            return false;
        }
        // Set before the bond check so onKeyBonded knows to resume this login once bonding
        // completes.
        mIsLogging = true;

        // Ensure we have out-of-band binding first
        if (mBondState != BluetoothDevice.BOND_BONDED) {
            LogUtils.e(TAG, "secureLogin, waiting for out-of-band binding");
            mLoginBundle = loginBundle;
            mHandler.sendEmptyMessageDelayed(MSG_BLE_WAIT_FOR_BONDING, KeyClientSetting.BONDING_WAITING_TIMEOUT);
            return true;
        }

        secureLoginInternalV2(loginBundle);
        return true;
    }

    /**
     * Result of verifyR2Key; local check failures pass -1, -1, while SE read failures pass the
     * SE's error and status.
     */
    interface VerifyCallback {
        void onVerifyFail(int error, int status);

        void onVerifySuccess();
    }

    /**
     * When not connected, reads ATTACH_INPUT_BLE_ADDRESS and hands it to
     * KeyClientLoginHelper.autoConnect, mapping its results to the attach callback; an empty
     * address ends in onAttachTimeout with ATTACH_FAIL without any attempt. A client already
     * connected reports onAttached at once.
     */
    @Override
    public void attach(Context context, Bundle deviceData, final AttachCallback callback) {
        if (!isConnected()) {
            String address = deviceData.getString("ATTACH_INPUT_BLE_ADDRESS");
            if (TextUtils.isEmpty(address)) {
                LogUtils.e(TAG, "[attach] keyBTAddress null");
                if (callback != null) {
                    callback.onAttachTimeout(KeyServerProxy.Error.ATTACH_FAIL);
                }
            } else {
                if (callback != null) {
                    callback.onAttaching();
                }
                KeyClientLoginHelper.autoConnect(context, this, address,
                        new KeyClientLoginHelper.ConnectCallback() {
                    @Override
                    public void onConnected() {
                        LogUtils.d(TAG, "[attach] autoConnect onConnected");
                        if (callback != null) {
                            callback.onAttached();
                        }
                    }

                    @Override
                    public void onConnectFail(int result) {
                        LogUtils.e(TAG, "[attach] autoConnect onFail " + result);
                        // An attach already under way is only logged and still reported as
                        // ATTACH_FAIL; the raw code is kept for getLastError.
                        if (result == KeyServerProxy.Error.ATTACH_IS_GOING.getError()) {
                            LogUtils.se(TAG, "[attach] autoConnect: auto connect is ongoing");
                        }
                        lastError = result;
                        if (callback != null) {
                            callback.onAttachTimeout(KeyServerProxy.Error.ATTACH_FAIL);
                        }
                    }

                    @Override
                    public void onConnectTimeout() {
                        LogUtils.d(TAG, "[attach] autoConnect onConnectTimeout");
                        if (callback != null) {
                            callback.onAttachTimeout(KeyServerProxy.Error.ATTACH_TIMEOUT);
                        }
                    }
                });
            }
        } else {
            LogUtils.d(TAG, "[attach] autoConnect already connected");
            if (callback != null) {
                callback.onAttached();
            }
        }
    }

    /**
     * Cancelling an attach is a connect stop, so connect listeners also receive
     * FAIL_CANCEL_CONNECT.
     */
    @Override
    public void cancelAttach() {
        stopConnect(null);
    }

    /**
     * Detach and isAttached map straight onto disconnect and isConnected.
     */
    @Override
    public void detach() {
        disconnect();
    }

    @Override
    public boolean isAttached() {
        return isConnected();
    }

    /**
     * The session steps of the base proxy are no-ops here: sessions are created and restored at
     * once with no state, and the string protect methods return their input, while the byte form
     * of sessionProtect returns null.
     */
    @Override
    protected void createSession(String ephemeralPublicKey, String versionString, String appInfo, String magicSeqs, long timeout, SessionCreateCallback callback) {
        if (callback != null) {
            callback.onSessionCreated();
        }
    }

    @Override
    void restoreSession(String ephemeralPublicKey, String magicSeqs, String encEphemeralSessionSecret, String appInfo, SessionRestoreCallback callback) {
        if (callback != null) {
            callback.onSessionRestored(new Bundle());
        }
    }

    @Override
    public String revertEphemeralSessionProtect(String protectedData) {
        return protectedData;
    }

    @Override
    public String ephemeralSessionProtect(String plainData) {
        return plainData;
    }

    @Override
    protected String sessionProtect(byte[] plainData) {
        return null;
    }

    @Override
    protected String sessionProtect(String plainData) {
        return plainData;
    }

    @Override
    protected String revertSessionProtect(String protectedData) {
        return protectedData;
    }

    // Encrypts the account key for the SE user public key and returns the tuple via EncryptCallback
    @Override
    protected void encrypt(String account, String accountKeyTuple, final EncryptCallback callback) {
        // Takes the account key from the IxKeyManager singleton, reads the SE user public key,
        // runs the TAG_ECIES_ENCRYPT step against it to get an ephemeral public key and AES key,
        // and encrypts the account private key with AESEncrypt. The tuple's JSON goes back under
        // OUTPUT_OOBE_ACCOUNT_KEY_TUPLE; a missing account key or security key fails before any SE
        // call.
        DummyCryptoProvider accountKey = IxKeyManager.getInstance().accountKey;
        if (accountKey == null) {
            if (callback != null) {
                callback.onEncryptFail(KeyServerProxy.Error.NO_ACCOUNT_KEY);
            }
            return;
        }

        if (mSecurityKey == null) {
            if (callback != null) {
                callback.onEncryptFail(KeyServerProxy.Error.NO_SECURITY_KEY);
            }
            return;
        }

        // Create tuple
        final String accountPrivateKey = ((NativeECCryptoProvider)accountKey.getECCryptoProvider()).getPrivateString();
        // Both key strings are read before the SE call; the private-key cast requires the provider
        // to be a NativeECCryptoProvider, as initSession and the login paths create.
        final String accountPublicKey = accountKey.getECCryptoProvider().getPublicKey();

        mSecurityKey.getSEUserPublicKey(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(final String se_user_public_key) {
                Bundle params = new Bundle();
                params.putByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED",
                        DataUtil.hexStringToBytes(se_user_public_key));

                IxKeyManager.getInstance().accountKey.getECCryptoProvider().processCryptoData(
                        "TAG_ECIES_ENCRYPT", params, new SimpleECCryptoCallback() {
                            @Override
                            public void onECDHSharedSecretReady(final int status, final byte[] ephemeralPublicKey, final byte[] aesKey) {
                                // A non-OK ECDH status fails as ENC_DERIVE_SHARED_SECRET_FAIL, and
                                // a null tuple from AESEncrypt, which means the cipher threw,
                                // fails as ENC_FAIL.
                                if (status != ECCryptoProvider.STATUS_OK) {
                                    LogUtils.e(TAG, "encrypt(): onECDHSharedSecretReady status: " + status);
                                    if (callback != null) {
                                        callback.onEncryptFail(KeyServerProxy.Error.ENC_DERIVE_SHARED_SECRET_FAIL);
                                    }
                                } else {
                                    AccountKeySecretTuple accountKeySecretTuple = AESEncrypt(
                                            DataUtil.hexStringToBytes(accountPublicKey),
                                            accountPrivateKey,
                                            DataUtil.hexStringToBytes(se_user_public_key),
                                            ephemeralPublicKey,
                                            aesKey);
                                    if (accountKeySecretTuple == null) {
                                        if (callback != null) {
                                            callback.onEncryptFail(KeyServerProxy.Error.ENC_FAIL);
                                        }
                                    } else {
                                        if (callback != null) {
                                            Bundle bundle = new Bundle();
                                            LogUtils.d(TAG ,"[encrypt] tuple string: " + accountKeySecretTuple.getAccountTupleJsonString());
                                            bundle.putString("OUTPUT_OOBE_ACCOUNT_KEY_TUPLE", accountKeySecretTuple.getAccountTupleJsonString());
                                            callback.onEncryptDone(bundle);
                                        }
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onDataNotAvailable(int error, int state) {
                LogUtils.e(TAG, "encrypt() getUserPublicKey error: " + error);
                // The SE error is kept for getLastError while the callback gets the generic
                // shared-secret failure.
                lastError = error;
                if (callback != null) {
                    callback.onEncryptFail(KeyServerProxy.Error.ENC_DERIVE_SHARED_SECRET_FAIL);
                }
            }
        });
    }

    /**
     * Parses the tuple string, asks the SE to derive the shared secret from the tuple's ephemeral
     * public key, and AES-CTR decrypts the account private key with it. The result is accepted
     * only when testKeyPair matches it to the tuple's public key; then onDecryptDone stores it and
     * both key strings return in the bundle. Failures after parsing all report
     * DECRYPT_DERIVE_SHARED_SECRET_FAIL.
     */
    @Override
    protected void decrypt(String account, String encAccountKeyTuple, final DecryptCallback callback) {
        LogUtils.d(TAG, "decrypt()");

        final AccountKeySecretTuple accountKeyTuple =
                AccountKeySecretTuple.getAccountKeySecretTuple(encAccountKeyTuple);
        // A string that does not parse into a tuple fails as DECRYPT_PARSE_FAIL before the SE is
        // asked.
        if (accountKeyTuple == null) {
            LogUtils.e(TAG, "decrypt: accountKeyTuple should not be null");
            if (callback != null) {
                callback.onDecryptFail(KeyServerProxy.Error.DECRYPT_PARSE_FAIL);
            }
            return;
        }

        if (mSecurityKey == null) {
            LogUtils.e(TAG, "decrypt: mSecurityKey should not be null");
            if (callback != null) {
                callback.onDecryptFail(KeyServerProxy.Error.DECRYPT_DERIVE_SHARED_SECRET_FAIL);
            }
            return;
        }

        // Get the Ephemeral Shared Secret from SE
        mSecurityKey.deriveSharedSecret(accountKeyTuple.mEphemeralPublicKey,
                new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String sharedSecret) {

                // Decrypt the Account private key from tuple.
                String accountKeyPrivateKey = AESDecrypt(
                        DataUtil.hexStringToBytes(accountKeyTuple.mVector),
                        DataUtil.hexStringToBytes(accountKeyTuple.mEncryptedAccountKey),
                        DataUtil.hexStringToBytes(sharedSecret));

                // AESDecrypt returns null on any cipher exception, which ends here.
                if (TextUtils.isEmpty(accountKeyPrivateKey)) {
                    LogUtils.e(TAG, "decrypt: deriveSharedSecret.onDataReady: accountKeyPrivateKey should not be empty");
                    if (callback != null) {
                        callback.onDecryptFail(KeyServerProxy.Error.DECRYPT_DERIVE_SHARED_SECRET_FAIL);
                    }
                    return;
                }

                byte[] keyPairByteStream = DataUtil.hexStringToSignPaddingBytes(accountKeyPrivateKey);
                // CTR mode has no integrity check, so a wrong shared secret still yields bytes;
                // this key-pair test is what rejects them.
                if (!DataUtil.testKeyPair(keyPairByteStream, DataUtil.hexStringToBytes(accountKeyTuple.mAccountKeyPublicKey))) {
                    LogUtils.e(TAG, "decrypt: deriveSharedSecret.onDataReady: testKeyPair fail");
                    if (callback != null) {
                        callback.onDecryptFail(KeyServerProxy.Error.DECRYPT_DERIVE_SHARED_SECRET_FAIL);
                    }
                    return;
                }
                // The key is stored before the callback, so the caller already finds it in
                // IxKeyManager.
                onDecryptDone(accountKeyPrivateKey, accountKeyTuple.mAccountKeyPublicKey);

                if (callback != null) {
                    LogUtils.d(TAG, "decrypt: deriveSharedSecret.onDataReady: callback decrypt done");
                    Bundle bundle = new Bundle();
                    bundle.putString("OUTPUT_DEC_ACCOUNT_KEY_PUBLIC", accountKeyTuple.mAccountKeyPublicKey);
                    bundle.putString("OUTPUT_DEC_ACCOUNT_KEY_PRIVATE", accountKeyPrivateKey);
                    callback.onDecryptDone(bundle);
                }
            }

            @Override
            public void onDataNotAvailable(int error, int state) {
                LogUtils.e(TAG, "decrypt: deriveSharedSecret.onDataNotAvailable: deriveSharedSecret error = %d, status = %d", error, state);
                lastError = error;
                if (callback != null) {
                    LogUtils.e(TAG, "decrypt: deriveSharedSecret.onDataNotAvailable: callback decrypt fail");
                    callback.onDecryptFail(KeyServerProxy.Error.DECRYPT_DERIVE_SHARED_SECRET_FAIL);
                }
            }
        });
    }

    /**
     * Read-and-clear: a second call returns 0 until another failure stores a code.
     */
    @Override
    public int getLastError() {
        int last =  lastError;
        lastError = 0;
        return last;
    }

    /**
     * Needs an account key with a crypto provider and the security key, otherwise fails with
     * PAIRING and status 0. Reads the SE user public key, runs the ECIES step against it and
     * AES-encrypts the account private key, passing the tuple to onPairingDone; an unreadable SE
     * key reports PAIRING_GET_USER_PUBLIC_KEY_FAIL. An ECDH failure goes to onLoginFail, which
     * fails the login listeners and disconnects, instead of to the pairing callback.
     */
    @Override
    public void pairing(final PairingCallback callback) {
        LogUtils.d(TAG, "pairing");

        // Check mAccountKey
        DummyCryptoProvider accountKey = IxKeyManager.getInstance().accountKey;
        if (accountKey == null) {
            LogUtils.e(TAG, "[pairing]() mAccountKey null");
            if (callback != null) {
                callback.onPairingFail(KeyServerProxy.Error.PAIRING, 0);
            }
            return;
        }

        if (mSecurityKey == null) {
            LogUtils.e(TAG, "[pairing]() mSecurityKey null");
            if (callback != null) {
                callback.onPairingFail(KeyServerProxy.Error.PAIRING, 0);
            }
            return;
        }

        if (accountKey.getECCryptoProvider() == null) {
            LogUtils.e(TAG, "[pairing]() mAccountKey.getECCryptoProvider null");
            if (callback != null) {
                callback.onPairingFail(KeyServerProxy.Error.PAIRING, 0);
            }
            return;
        }

        // Create tuple
        final String account_public_key = accountKey.getECCryptoProvider().getPublicKey();

        mSecurityKey.getSEUserPublicKey(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(final String se_user_public_key) {
                Bundle params = new Bundle();
                params.putByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED",
                        DataUtil.hexStringToBytes(se_user_public_key));

                final DummyCryptoProvider mAccountKey = IxKeyManager.getInstance().accountKey;
                mAccountKey.getECCryptoProvider().processCryptoData(
                        "TAG_ECIES_ENCRYPT", params, new SimpleECCryptoCallback() {
                            @Override
                            public void onECDHSharedSecretReady(final int status, final byte[] ephemeralPublicKey, final byte[] aesKey) {
                                if (status != ECCryptoProvider.STATUS_OK) {
                                    LogUtils.e(TAG, "encryptFileKey(): onECDHSharedSecretReady STATUS is not OK");
                                    onLoginFail(KeyClient.Reason.FAIL_LOGIN_ENCRYPT_ECDH_ACCOUNT_KEY);
                                } else {
                                    String account_private_key = ((NativeECCryptoProvider)mAccountKey.getECCryptoProvider()).getPrivateString();
                                    AccountKeySecretTuple accountKeySecretTuple = AESEncrypt(
                                            DataUtil.hexStringToBytes(account_public_key),
                                            account_private_key,
                                            DataUtil.hexStringToBytes(se_user_public_key),
                                            ephemeralPublicKey,
                                            aesKey);
                                    if (accountKeySecretTuple == null) {
                                        LogUtils.e(TAG, "[pairing] accountKeySecretTuple null");
                                        if (callback != null) {
                                            callback.onPairingFail(KeyServerProxy.Error.PAIRING, 0);
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onPairingDone(accountKeySecretTuple);
                                        }
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onDataNotAvailable(int error, int state) {
                LogUtils.e(TAG, "[pairing]() getUserPublicKey error: " + error);
                if (callback != null) {
                    callback.onPairingFail(KeyServerProxy.Error.PAIRING_GET_USER_PUBLIC_KEY_FAIL, 0);
                }
            }
        });
        accountKey.getECCryptoProvider().processCryptoData(
                "TAG_PUBLIC_KEY", null, new SimpleECCryptoCallback() {
                    @Override
                    public void onPublicKeyReady(final int status, final byte[] publicKey) {  }
                });
    }

    /**
     * Makes a new native EC key pair, installs it as the shared account key built with
     * mActiveKeyClient, and writes its private key into the caller's bundle under
     * ACCOUNT_KEY_PRIVATE_KEY. Each call replaces any account key already in the singleton.
     */
    @Override
    public void initSession(Bundle bundle) {
        NativeECCryptoProvider provider = new NativeECCryptoProvider(this);
        IxKeyManager.getInstance().accountKey = new DummyCryptoProvider(mActiveKeyClient,
                provider.getPrivateString(),
                provider.getPublicString());
        bundle.putString("ACCOUNT_KEY_PRIVATE_KEY", provider.getPrivateString());
    }

    @Override
    public void setupChannelProtection(Bundle encyptedEphemeralSessionSecretBundle) {
        //Do not process.
    }

    @Override
    protected void setupEphemeralSecret(String privateKeyEphemeral) {

    }

    /**
     * Null until an account key is set in IxKeyManager, e.g. before the first login or after
     * logout clears it.
     */
    @Override
    public ECCryptoProvider getECCryptoProvider() {
        if (IxKeyManager.getInstance().accountKey != null) {
            return IxKeyManager.getInstance().accountKey.getECCryptoProvider();
        } else {
            LogUtils.e(TAG, "getECCryptoProvider, mAccountKey is null");
            return null;
        }
    }

    @Override
    public SecurityKey getSecurityKey() {
        return mSecurityKey;
    }

    @Override
    public KeyClientHostKeyCryptoProvider getHostKeyCryptoProvider() {
        return mHostKeyCryptoProvider;
    }

    /**
     * The provider field is static, so setting it on one client changes it for every client.
     */
    @Override
    public void setHostKeyCryptoProvider(KeyClientHostKeyCryptoProvider cryptoProvider) {
        mHostKeyCryptoProvider = cryptoProvider;
    }

    /**
     * Delegates to the security key; when there is none, reports FAIL_LOGIN_GET_USER_PUBLIC_KEY
     * with status 0.
     */
    @Override
    public void getUserPublicKey(SecurityKey.SecurityKeyDataCallback dataCallback) {
        LogUtils.d(TAG, "getUserPublicKey()");

        if(mSecurityKey == null) {
            LogUtils.e(TAG, "getUserPublicKey: mSecurityKey should not be null");
            if (dataCallback != null) {
                dataCallback.onDataNotAvailable(KeyClient.Reason.FAIL_LOGIN_GET_USER_PUBLIC_KEY, 0);
            }
            return;
        }

        mSecurityKey.getSEUserPublicKey(dataCallback);
    }


    /**
     * Checks for null outside and again inside the lock so two callers racing to close cannot both
     * close the same handle. Disconnect comes first only when asked, for a link that may still be
     * up; exceptions from the platform are logged and the handle is set to null either way, so
     * this method leaves no stale handle.
     */
    private void closeBluetoothGatt(boolean bNeedDisconnectFirst)
    {
        LogUtils.w(TAG, "closeBluetoothGatt(): bNeedDisconnectFirst = %b", bNeedDisconnectFirst);

        if (mBluetoothGatt == null) {
            LogUtils.w(TAG, "closeBluetoothGatt: mBluetoothGatt is null, return");
            return;
        }

        synchronized (mBluetoothGattLockObject) {
            if (mBluetoothGatt != null) {
                try {
                    if (bNeedDisconnectFirst) {
                        LogUtils.w(TAG, "closeBluetoothGatt: mBluetoothGatt disconnect");
                        mBluetoothGatt.disconnect();
                    }
                    LogUtils.w(TAG, "closeBluetoothGatt: mBluetoothGatt close");
                    mBluetoothGatt.close();
                } catch (Exception e) {
                    LogUtils.e(TAG, "closeBluetoothGatt: exception =" + e.toString());
                }
                mBluetoothGatt = null;
            } else {
                LogUtils.w(TAG, "closeBluetoothGatt: mBluetoothGatt is still null");
            }
        }
    }

    /**
     * Fills mGattCharacteristics by position: slot 0 takes the first characteristic starting with
     * 00002a00 in the service starting with 00001800, and slots 1 to 4 take those starting with
     * a006, a007, a008 and a009 from the service starting with 0000a000. A null service list
     * leaves the list empty, which keeps routing off.
     */
    private void getGattCharacteristics(List<BluetoothGattService> gattServices)
    {

        if (gattServices == null) {
            return;
        }

        for (BluetoothGattService gattService : gattServices) {
            String serviceIndex = gattService.getUuid().toString();

            // Only the first matching characteristic of this service is taken; the loop breaks
            // after it.
            if (serviceIndex.startsWith("00001800")) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                    String characteristicIndex = gattCharacteristic.getUuid().toString();
                    if (characteristicIndex.startsWith("00002a00")) {
                        mGattCharacteristics.add(0, gattCharacteristic);
                        break;
                    }
                }
            }

            if (serviceIndex.startsWith("0000a000")) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    String characteristicIndex = gattCharacteristic.getUuid().toString();

                    if (characteristicIndex.startsWith("0000a006")) {
                        mGattCharacteristics.add(1, gattCharacteristic);
                    } else if (characteristicIndex.startsWith("0000a007")) {
                        mGattCharacteristics.add(2, gattCharacteristic);
                    } else if (characteristicIndex.startsWith("0000a008")) {
                        mGattCharacteristics.add(3, gattCharacteristic);
                    }  else if (characteristicIndex.startsWith("0000a009")) {
                        mGattCharacteristics.add(4, gattCharacteristic);
                    }
                }
            }
        }
    }

    /**
     * Replaces any earlier target; a previous one only triggers a warning.
     */
    private void setBleGattCallback(BleGattCallback bleGattCallback) {
        LogUtils.d(TAG, "setBleGattCallback()");

        if (mBleGattCallback != null) {
            LogUtils.w(TAG, "setBleGattCallback: mBleGattCallback is already set before");
        }
        mBleGattCallback = bleGattCallback;
    }

    /**
     * Routes a completed read or write by UUID prefix to the matching BleGattCallback method,
     * passing the characteristic's current value. Nothing is routed until discovery has filled all
     * five slots, e.g. a result arriving before onServicesDiscovered finds the list null and is
     * dropped.
     */
    private void onCharacteristicReadOrWrite(BluetoothGattCharacteristic gattCharacteristic) {
        String index = gattCharacteristic.getUuid().toString();
        byte[] data = gattCharacteristic.getValue();
        if(mGattCharacteristics == null)
            return;
        if( mGattCharacteristics.size() != 5)
            return;

        if (index.startsWith("0000a007")) {
            mBleGattCallback.onWriteToA007(data);
        } else if (index.startsWith("0000a008")) {
            mBleGattCallback.onWriteToA008(data);
        } else if (index.startsWith("0000a006")) {
            mBleGattCallback.onReadFromA006(data);
        } else if (index.startsWith("0000a009")) {
            mBleGattCallback.onReadFromA009(data);
        } else if (index.startsWith("00002a00")) {
            mBleGattCallback.onReadFrom2A00(data);
        }
    }

    /**
     * Resets the processor's busy flag before reporting, then fails the pending request and
     * disconnects as onGenericError decides.
     */
    private void onCharacteristicReadError() {
        LogUtils.e(TAG, "onCharacteristicReadError");

        if (mCmdProcessor != null) {
            mCmdProcessor.resetBusyFlag();
        }
        onGenericError(KeyClient.Reason.FAIL_READ_CHARACTERISTICS);
    }

    /**
     * Same handling as a read error, reported as FAIL_WRITE_CHARACTERISTICS.
     */
    private void onCharacteristicWriteError() {
        LogUtils.e(TAG, "onCharacteristicWriteError");

        if (mCmdProcessor != null) {
            mCmdProcessor.resetBusyFlag();
        }
        onGenericError(KeyClient.Reason.FAIL_WRITE_CHARACTERISTICS);
    }

    // Called when we encounter an error (we should stop any pending command in progress)
    private void onGenericError(int reason) {
        // Fails only the first pending request, checked in the order bind-info, secure bind,
        // login. The bind branches and the no-request branch disconnect here, while the login
        // branch disconnects inside onLoginFail.
        LogUtils.e(TAG, "onGenericError() reason = " + reason);

        // Search for the callbacks that are waiting
        if (mRequestBindInfoCallback != null) {
            mRequestBindInfoCallback.onBindFail(reason);
            mRequestBindInfoCallback = null;

            LogUtils.e(TAG, "onGenericError: requestBindInfo, disconnect any way");
            disconnect();
        } else if (mSecureBindCallback != null) {
            mSecureBindCallback.onBindFail(reason);
            mSecureBindCallback = null;

            LogUtils.e(TAG, "onGenericError: secureBind, disconnect any way");
            disconnect();
        } else if (mIsLogging) {
            LogUtils.e(TAG, "onGenericError: it is logging, callback LoginFail");
            onLoginFail(reason);
        } else {
            LogUtils.e(TAG, "onGenericError: disconnect any way");
            disconnect();
        }
    }

    /**
     * Clears both login flags, notifies and clears every login listener on the calling thread,
     * unlike the success paths, which use the executor, and then disconnects.
     */
    final void onLoginFail(int reason) {
        LogUtils.e(TAG, "onLoginFail - reason: " + reason);
        mIsLogging = false;
        mIsLogin = false;
        for (SecureLoginCallback callback : mSecureLoginCallbacks) {
            LogUtils.d(TAG, "notify onLoginFail: " + callback.toString());
            callback.onLoginFail(reason);
        }
        mSecureLoginCallbacks.clear();
        disconnect();
    }

    /**
     * 16 random bytes from SecureRandom, the AES block size that CTR mode needs for its counter
     * block; the Base64 form is only logged.
     */
    private static byte[] generateInitializationVector() {
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        String encoded = Base64.encodeToString(iv, Base64.DEFAULT);
        LogUtils.i(TAG, "iv encoded= " + encoded);
        return iv;
    }

    /**
     * Picks one of three paths by what the bundle and the singleton hold: a complete account-key
     * bundle is decrypted with the SE, an existing shared account key is re-encrypted from the
     * origin client's stored cipher parts, otherwise a new key pair is made and encrypted for the
     * SE. Each path can first require verifyR2Key to pass on LOGIN_DATA_CHECK_R2_AUTH_DATA, and a
     * bundle without the account-key sub-bundle reports success straight away.
     */
    private void secureLoginInternal(final Bundle loginBundle) {
        Bundle accountKeyBundle = loginBundle.getBundle("LOGIN_DATA_IX_ACCOUNT_KEY");
        final String seUserPublicKey = loginBundle.getString("LOGIN_DATA_SE_PUBLIC_KEY");
        boolean verify = loginBundle.getBoolean("LOGIN_DATA_CHECK_R2_AUTH", false);
        final String verifyPlainData = loginBundle.getString("LOGIN_DATA_CHECK_R2_AUTH_DATA");

        if (accountKeyBundle != null) {
            LogUtils.d(TAG, "Perform IX account key flow");
            final String accountPublicKey = accountKeyBundle.getString("DATA_ACCOUNT_KEY_PUBLIC_KEY", null);
            // Stored on the instance even when incomplete; spare-key logins later read these
            // fields from the origin client.
            mFileKeyCipher = accountKeyBundle.getString("DATA_ACCOUNT_KEY_CIPHER", null);
            mFileKeyCipherIV = accountKeyBundle.getString("DATA_ACCOUNT_KEY_IV", null);
            mFileKeyEphemeralPublicKey = accountKeyBundle.getString("DATA_ACCOUNT_KEY_EPHEMERAL_PUBLIC_KEY", null);
            // All four parts must be present for the decrypt path; otherwise control falls to the
            // existing-key or new-key path.
            if (accountPublicKey != null && mFileKeyCipher != null && mFileKeyCipherIV != null && mFileKeyEphemeralPublicKey  != null) {

                if (verify) {
                    verifyR2Key(verifyPlainData, new VerifyCallback() {
                        @Override
                        public void onVerifySuccess() {
                            decryptAccountKey(accountPublicKey, seUserPublicKey, mFileKeyCipher,
                                    mFileKeyCipherIV, mFileKeyEphemeralPublicKey);
                        }

                        @Override
                        public void onVerifyFail(int error, int status) {
                            onLoginFail(KeyClient.Reason.FAIL_LOGIN_AUTHENTIC_R2_KEY_CHECK);
                        }
                    });
                } else {
                    decryptAccountKey(accountPublicKey, seUserPublicKey, mFileKeyCipher,
                            mFileKeyCipherIV, mFileKeyEphemeralPublicKey);
                }
            } else if (IxKeyManager.getInstance().accountKey != null) {
                LogUtils.d(TAG, "Account not null");
                if (verify) {
                    verifyR2Key(verifyPlainData, new VerifyCallback() {
                        @Override
                        public void onVerifySuccess() {
                            // The cipher parts come from the origin client through
                            // mActiveKeyClient, so this path needs that client to have stored them
                            // in an earlier login and to be a BLEKeyClientImpl.
                            decryptAccountKeyAndEncrypt(((BLEKeyClientImpl) mActiveKeyClient).mFileKeyCipher,
                                    ((BLEKeyClientImpl) mActiveKeyClient).mFileKeyCipherIV,
                                    ((BLEKeyClientImpl) mActiveKeyClient).mFileKeyEphemeralPublicKey);
                        }

                        @Override
                        public void onVerifyFail(int error, int status) {
                            LogUtils.e(TAG, "R2 Spare key verify fail:");
                            onLoginFail(KeyClient.Reason.FAIL_LOGIN_AUTHENTIC_R2_KEY_CHECK);
                        }
                    });
                } else {
                    decryptAccountKeyAndEncrypt(((BLEKeyClientImpl) mActiveKeyClient).mFileKeyCipher,
                            ((BLEKeyClientImpl) mActiveKeyClient).mFileKeyCipherIV,
                            ((BLEKeyClientImpl) mActiveKeyClient).mFileKeyEphemeralPublicKey);
                }
            } else {
                if (verify) {
                    verifyR2Key(verifyPlainData, new VerifyCallback() {
                        @Override
                        public void onVerifySuccess() {
                            NativeECCryptoProvider provider = new NativeECCryptoProvider(BLEKeyClientImpl.this);
                            IxKeyManager.getInstance().accountKey = new DummyCryptoProvider(mActiveKeyClient,
                                    provider.getPrivateString(),
                                    provider.getPublicString());

                            encryptAccountKey(provider.getPrivateString());
                        }

                        @Override
                        public void onVerifyFail(int error, int status) {
                            LogUtils.e(TAG, "R2 key verify fail:");
                            onLoginFail(KeyClient.Reason.FAIL_LOGIN_AUTHENTIC_R2_KEY_CHECK);
                        }
                    });
                } else {
                    NativeECCryptoProvider provider = new NativeECCryptoProvider(BLEKeyClientImpl.this);
                    IxKeyManager.getInstance().accountKey = new DummyCryptoProvider(mActiveKeyClient,
                            provider.getPrivateString(),
                            provider.getPublicString());

                    encryptAccountKey(provider.getPrivateString());
                }
            }
        } else {
            LogUtils.d(TAG, "Bypass IX account key flow");
            // The success report goes through the executor, so listeners run after this method
            // returns.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    for (SecureLoginCallback callback : mSecureLoginCallbacks) {
                        LogUtils.d(TAG, "notify onLoginSuccess: " + callback.toString());
                        callback.onLoginSuccess();
                    }
                    mSecureLoginCallbacks.clear();
                }
            });
        }
    }

    /**
     * With a shared account key already present, pairs it with this SE and reports the tuple as
     * onNewSetup. Otherwise a LOGIN_DATA_IX_ACCOUNT_KEY_TUPLE string selects decryption of that
     * tuple with the SE, and its absence selects a new key pair encrypted for the SE. A tuple that
     * does not parse or lacks a field fails every login listener with INVALID_PARAMETER without
     * disconnecting.
     */
    private void secureLoginInternalV2(final Bundle loginBundle) {
        LogUtils.d(TAG, "secureLoginInternalV2()");
        if (IxKeyManager.getInstance().accountKey != null) {
            pairing(new PairingCallback() {
                @Override
                public void onPairingDone(final AccountKeySecretTuple accountKeySecretTuple) {
                    LogUtils.d(TAG, "onPairingDone");
                    // Flags change before the executor runs the listeners, so a listener that
                    // calls isLogin sees true.
                    mIsLogging = false;
                    mIsLogin = true;
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (SecureLoginCallback callback : mSecureLoginCallbacks) {
                                LogUtils.d(TAG, "notify onNewSetup: " + callback.toString());
                                callback.onNewSetup(accountKeySecretTuple);
                            }
                            mSecureLoginCallbacks.clear();
                        }
                    });
                }

                @Override
                public void onPairingFail(KeyServerProxy.Error error, int status) {
                    LogUtils.e(TAG, "onPairingFail, error=" + error);
                    mIsLogging = false;
                    for (SecureLoginCallback callback : mSecureLoginCallbacks) {
                        LogUtils.e(TAG, "notify onLoginFail: " + callback.toString());
                        callback.onLoginFail(error.getError());
                    }
                    mSecureLoginCallbacks.clear();
                }
            });
        } else {
            String tupleString = loginBundle.getString("LOGIN_DATA_IX_ACCOUNT_KEY_TUPLE");
            if (tupleString == null) {
                LogUtils.sw(TAG, "secureLoginInternalV2: perform new account key creation");
                NativeECCryptoProvider provider = new NativeECCryptoProvider(BLEKeyClientImpl.this);
                IxKeyManager.getInstance().accountKey = new DummyCryptoProvider(mActiveKeyClient,
                        provider.getPrivateString(),
                        provider.getPublicString());

                encryptAccountKey(provider.getPrivateString());
            } else {
                LogUtils.sd(TAG, "secureLoginInternalV2: perform account key decryption");

                AccountKeySecretTuple accountKeySecretTuple = AccountKeySecretTuple.getAccountKeySecretTuple(
                        tupleString);
                if (accountKeySecretTuple == null) {
                    LogUtils.d(TAG, "secureLoginInternalV2: accountKeyTuple should not be null");
                    mIsLogging = false;
                    for (SecureLoginCallback callback : mSecureLoginCallbacks) {
                        LogUtils.e(TAG, "notify onLoginFail: " + callback.toString());
                        callback.onLoginFail(KeyServerProxy.Error.INVALID_PARAMETER.getError());
                    }
                    mSecureLoginCallbacks.clear();
                    return;
                }

                String publicKey = accountKeySecretTuple.mAccountKeyPublicKey;
                String cipherKey = accountKeySecretTuple.mEncryptedAccountKey;
                String iv = accountKeySecretTuple.mVector;
                String ePublicKey = accountKeySecretTuple.mEphemeralPublicKey;
                if (publicKey == null || cipherKey == null || iv == null || ePublicKey == null) {
                    LogUtils.e(TAG, "secureLoginInternalV2 missing arguments");
                    mIsLogging = false;
                    for (SecureLoginCallback callback : mSecureLoginCallbacks) {
                        LogUtils.e(TAG, "notify onLoginFail: " + callback.toString());
                        callback.onLoginFail(KeyServerProxy.Error.INVALID_PARAMETER.getError());
                    }
                    mSecureLoginCallbacks.clear();
                    return;
                }
                // Passing no SE key keeps whatever SE public key the security key already uses.
                decryptAccountKey(publicKey, null, cipherKey, iv, ePublicKey);
            }
        }
    }

    /**
     * Resets the login and bond state, the SE cache and the target address, then releases the
     * shared account key where allowed. Clearing mKeyClientKey makes later connect-start and
     * connecting messages return early, so no reconnection follows this.
     */
    private void secureLogout() {
        LogUtils.d(TAG, "secureLogout()");

        mIsLogging = false;
        mIsLogin = false;
        mSecurityKey.clearCache();
        mKeyClientKey = null;
        mConnectingCount = 0;
        mPingFailCount = 0;
        mBondState = BluetoothDevice.BOND_NONE;
        LogUtils.d(TAG, "secureLogout: new BondState = " + BLEBondSateToString(mBondState));
        clearAccountKey();
    }

    /**
     * The account key is kept for a spare key client and while the key server proxy is logged in;
     * otherwise it is reset and removed from IxKeyManager.
     */
    private void clearAccountKey() {
        LogUtils.d(TAG, "clearAccountKey()");

        if (mKeyType == KeyClientManager.TYPE_SPARE_KEY_CLIENT) {
            LogUtils.d(TAG, "clearAccountKey: spare key client bypass, return");
            return;
        }

        if (KeyServerProxyHelper.getKeyServerProxy(false).isLogin()) {
            LogUtils.w(TAG, "clearAccountKey: bypass since key server connected");
            return;
        }

        DummyCryptoProvider accountKey = IxKeyManager.getInstance().accountKey;
        if (accountKey != null) {
            LogUtils.w(TAG, "clearAccountKey: account key reset");
            accountKey.reset();
            IxKeyManager.getInstance().accountKey = null; // no key is loaded now (a later login sets one)
        }
    }

    /**
     * Decrypts the stored account key through the origin client and its SE, then re-encrypts it
     * for this client's SE and reports a new setup; a decrypt failure fails the login as
     * FAIL_LOGIN_DERIVE_SHARED_SECRET.
     */
    private void decryptAccountKeyAndEncrypt(final String cipherKey, final String iV, final String ePublicKey) {
        LogUtils.d(TAG, "decryptAccountKeyAndEncrypt()");

        ((BLEKeyClientImpl) mActiveKeyClient).decryptAccountKeyInternal(cipherKey, iV, ePublicKey, new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(final String data) {
                encryptAccountKey(data);
            }

            @Override
            public void onDataNotAvailable(int error, int state) {
                LogUtils.e(TAG, "decryptAccountKeyAndEncrypt(): decryptAccountKeyInternal error:" + error);
                onLoginFail(KeyClient.Reason.FAIL_LOGIN_DERIVE_SHARED_SECRET);
            }
        });
    }

    /**
     * Hex-decodes cipher and IV, derives the shared secret for the ephemeral key on this
     * instance's SE and AES-CTR decrypts. The plaintext hex goes to the callback as is, which is
     * null when the cipher threw; any null input fails with FAIL_INVALID_ARGUMENT and status 0.
     */
    private void decryptAccountKeyInternal(final String cipherKey, final String iv, final String ePublicKey,
                                           final SecurityKey.SecurityKeyDataCallback callback) {
        if (cipherKey == null || iv == null || ePublicKey == null) {
            LogUtils.e(TAG, "decryptAccountKeyInternal(): invalid parameters");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_INVALID_ARGUMENT, 0);
            }
            return;
        }

        final byte[] cipherByte = DataUtil.hexStringToBytes(cipherKey);
        final byte[] ivByte = DataUtil.hexStringToBytes(iv);
        mSecurityKey.deriveSharedSecret(ePublicKey, new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
                String accountKeyPrivateKey = AESDecrypt(ivByte, cipherByte, DataUtil.hexStringToBytes (data));
                if (callback != null) {
                    callback.onDataReady(accountKeyPrivateKey);
                }
            }

            @Override
            public void onDataNotAvailable(int error, int state) {
                LogUtils.e(TAG, "decryptAccountKeyInternal(): deriveSharedSecret error = " + error);
                if (callback != null) {
                    callback.onDataNotAvailable(error, state);
                }
            }
        });
    }

    // This method is called when we find file key and Prepare for the derived shared secret
    private void decryptAccountKey(final String publicKey, final String seUserPublicKey, String cipher, String iv, final String ePublicKey) {
        // Optionally sets the SE public key, derives the shared secret for the ephemeral key,
        // decrypts the account private key and installs it with the given public key as the shared
        // account key, then marks the login done. A MAC tag failure keeps its own reason; other
        // errors are kept for getLastError and reported as FAIL_LOGIN_DERIVE_SHARED_SECRET.
        LogUtils.d(TAG, "decryptAccountKey()");
        final byte[] cipherByte = DataUtil.hexStringToBytes(cipher);
        final byte[] ivByte = DataUtil.hexStringToBytes(iv);

        // Use overridden SE public key if has
        if (seUserPublicKey != null) {
            LogUtils.d(TAG, "decryptAccountKey: find SE public key set");
            mSecurityKey.setSEPublicKey(seUserPublicKey);
        }

        mSecurityKey.deriveSharedSecret(ePublicKey, new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
                String accountKeyPrivateKey = AESDecrypt(ivByte, cipherByte, DataUtil.hexStringToBytes (data));
                // Built with mActiveKeyClient, the origin client, whichever instance runs this
                // login.
                IxKeyManager.getInstance().accountKey = new DummyCryptoProvider(mActiveKeyClient, accountKeyPrivateKey, publicKey);

                mIsLogging = false;
                mIsLogin = true;
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (SecureLoginCallback callback : mSecureLoginCallbacks) {
                            LogUtils.d(TAG, "decryptAccountKey: notify onLoginSuccess: " + callback.toString());
                            callback.onLoginSuccess();
                        }
                        mSecureLoginCallbacks.clear();
                    }
                });
            }

            @Override
            public void onDataNotAvailable(int error, int state) {
                LogUtils.e(TAG, "decryptAccountKey: onDataNotAvailable, error = " + error);
                if (error == KeyClient.Reason.FAIL_LOGIN_MACTAG_CHECK_ERROR) {
                    onLoginFail(KeyClient.Reason.FAIL_LOGIN_MACTAG_CHECK_ERROR);
                } else {
                    lastError = error;
                    onLoginFail(KeyClient.Reason.FAIL_LOGIN_DERIVE_SHARED_SECRET);
                }
            }
        });
    }

    // This method is call if we cannot find file key
    // Need to create parameters for ECCryptoProvider to call encrypt
    private void encryptAccountKey(final String accountKeyPrivateKey) {
        // Asks the account key's provider for its public key, reads the SE user public key, runs
        // the ECIES step against it and AES-encrypts the given private key; the tuple reaches
        // every login listener as onNewSetup. Requires IxKeyManager to hold an account key
        // already, which each caller sets or checks just before.
        LogUtils.d(TAG, "encryptAccountKey()");

        final DummyCryptoProvider accountKey = IxKeyManager.getInstance().accountKey;
        accountKey.getECCryptoProvider().processCryptoData(
                "TAG_PUBLIC_KEY", null, new SimpleECCryptoCallback() {
                    @Override
                    public void onPublicKeyReady(final int status, final byte[] publicKey) {
                        final String accountPublicKey = accountKey.getECCryptoProvider().getPublicKey();
                        mSecurityKey.getSEUserPublicKey(new SecurityKey.SecurityKeyDataCallback() {
                            @Override
                            public void onDataReady(final String data) {
                                Bundle params = new Bundle();
                                params.putByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED",
                                        DataUtil.hexStringToBytes(data));

                                accountKey.getECCryptoProvider().processCryptoData(
                                        "TAG_ECIES_ENCRYPT", params, new SimpleECCryptoCallback() {
                                            @Override
                                            public void onECDHSharedSecretReady(final int status, final byte[] ePublicKey, final byte[] aesKey) {
                                                if (status != ECCryptoProvider.STATUS_OK) {
                                                    LogUtils.e(TAG, "encryptAccountKey(): onECDHSharedSecretReady STATUS is not OK");
                                                    onLoginFail(KeyClient.Reason.FAIL_LOGIN_ENCRYPT_ECDH_ACCOUNT_KEY);
                                                    return;
                                                }
                                                final AccountKeySecretTuple accountKeySecretTuple = AESEncrypt(
                                                        DataUtil.hexStringToBytes(accountPublicKey), accountKeyPrivateKey,
                                                        DataUtil.hexStringToBytes(data), ePublicKey, aesKey);
                                                if (accountKeySecretTuple == null) {
                                                    onLoginFail(KeyClient.Reason.FAIL_LOGIN_ENCRYPT_ECDH_ACCOUNT_KEY);
                                                    return;
                                                }
                                                // Flags change before the executor runs the
                                                // listeners, so the listeners see the login as
                                                // finished.
                                                mIsLogging = false;
                                                mIsLogin = true;
                                                mExecutorService.execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        for (SecureLoginCallback callback : mSecureLoginCallbacks) {
                                                            LogUtils.d(TAG, "encryptAccountKey: notify onNewSetup: " + callback.toString());
                                                            callback.onNewSetup(accountKeySecretTuple);
                                                        }
                                                        mSecureLoginCallbacks.clear();
                                                    }
                                                });
                                            }
                                        });
                            }

                            @Override
                            public void onDataNotAvailable(int error, int state) {
                                LogUtils.e(TAG, "encryptAccountKey(): getSEUserPublicKey error = " + error);
                                onLoginFail(KeyClient.Reason.FAIL_LOGIN_DERIVE_SHARED_SECRET);
                            }
                        });
                    }
                });
    }

    /**
     * Marks the login done and, for origin and spare clients alike, replaces the shared account
     * key with one built with this instance; other key types only set the login flag.
     */
    private void onDecryptDone(String accountKeyPrivateKey, String accountKeyPublicKey) {
        LogUtils.d(TAG,"onDecryptDone()");

        mIsLogin = true;
        if (mKeyType == KeyClientManager.TYPE_ORIGIN_KEY_CLIENT) {
            IxKeyManager.getInstance().accountKey =
                    new DummyCryptoProvider(this, accountKeyPrivateKey, accountKeyPublicKey);
        } else if (mKeyType == KeyClientManager.TYPE_SPARE_KEY_CLIENT) {
            IxKeyManager.getInstance().accountKey =
                    new DummyCryptoProvider(this, accountKeyPrivateKey, accountKeyPublicKey);
            LogUtils.d(TAG, "onDecryptDone, spare key client");
        }

    }

    /**
     * Encrypts the hex account private key with AES-CTR under the ECDH-derived key and a fresh
     * random IV, then packs SE key, ephemeral key, ciphertext, IV and account public key into a
     * tuple. CTR keeps the length, e.g. a 32-byte private key gives 32 bytes of ciphertext; any
     * exception, such as an AES key of invalid length, returns null.
     */
    final AccountKeySecretTuple AESEncrypt(byte[] accountPublicKey, String accountPrivateKey, byte[] sePublicKey, byte[] ePublicKey, byte[] AES) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(AES, "AES");
        byte[] accountKeyByte = DataUtil.hexStringToBytes(accountPrivateKey);

        byte[] ivRandom = generateInitializationVector();

        AccountKeySecretTuple accountKeySecretTuple = null;

        try {
            //this cipher doesn't implement PKCS5 padding
            //If the data need padding then need to padding by yourself.
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivRandom));

            byte[] encryptedKey = cipher.doFinal(accountKeyByte);

            String encryptedKeyString = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
            LogUtils.si(TAG, "encryptedKey= " + encryptedKeyString  + ", length= " + encryptedKey.length);
            accountKeySecretTuple = new AccountKeySecretTuple(sePublicKey, ePublicKey, encryptedKey,  ivRandom, accountPublicKey);

        } catch (Exception e) {
            LogUtils.e(TAG, "AESEncrypt exception: " + e.toString());
        }
        return accountKeySecretTuple;
    }

    /**
     * Reverses AESEncrypt's cipher step with the stored IV and the shared secret as key, returning
     * the plaintext as hex or null on any exception. A wrong key does not throw in CTR mode, it
     * only yields different bytes.
     */
    private String AESDecrypt(byte[] vector, byte[] cipher, byte[] sharedSecret) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(sharedSecret, "AES");
        IvParameterSpec iv = new IvParameterSpec(vector);

        try {
            //this cipher doesn't implement PKCS5 padding
            //If the data need padding then need to padding by yourself.
            Cipher decryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
            byte[] decryptedBytes = decryptCipher.doFinal(cipher);
            return DataUtil.bytesToHexString(decryptedBytes);
        } catch (Exception e) {
            LogUtils.e(TAG, "AESDecrypt exception: " + e.toString());
        }
        return null;
    }

    /**
     * removeBond is not public API on BluetoothDevice, so it is called by reflection; failure is
     * only logged.
     */
    private void unpairDevice(BluetoothDevice device) {
        LogUtils.d(TAG, "unpairDevice()");

        try {
            device.getClass().getMethod("removeBond", (Class[]) null).invoke(device, (Object[]) null);
        } catch (Exception e) {
            LogUtils.e(TAG, "unpairDevice: exception = " + e.getMessage());
        }
    }

    /**
     * Fails any parked request, which also disconnects, and reports the same reason to connect
     * listeners as a connection failure.
     */
    private void onServiceDiscoverFail() {
        LogUtils.e(TAG, "onServiceDiscoverFail()");
        onGenericError(KeyClient.Reason.FAIL_SERVICE_DISCOVER);
        handleConnectionError(KeyClient.Reason.FAIL_SERVICE_DISCOVER);
    }

    /**
     * The only place mIsBLEConnected changes; each direction returns early when the flag already
     * has that value, so listeners hear one onConnected per connection and one onDisconnected per
     * loss. Going down also unregisters the receiver, logs out and then tells detach listeners.
     */
    private void handleKeyClientConnected(boolean connected) {
        LogUtils.d(TAG, "handleKeyClientConnected(): connected = %b", connected);
        if (connected) {
            if (mIsBLEConnected) {
                LogUtils.e(TAG, "handleKeyClientConnected: connected is true, BLE is already connected, return");
                return;
            }

            mIsBLEConnected = true;
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d(TAG, "handleKeyClientConnected: notify onConnected: " + mConnectCallbacks.size());
                    // Iterating a copy lets a listener register or unregister inside its callback
                    // without breaking the loop.
                    ArrayList<ConnectCallback> callbacks = new ArrayList<ConnectCallback>();
                    callbacks.addAll(mConnectCallbacks);
                    for (ConnectCallback callback : callbacks) {
                        LogUtils.d(TAG, "handleKeyClientConnected: notify onConnected - " + callback.toString());
                        callback.onConnected();
                    }
                }
            });
        } else {
            if (!mIsBLEConnected) {
                LogUtils.e(TAG, "handleKeyClientConnected: connected is false, but BLE is not connected , return");
                return;
            }

            mIsBLEConnected = false;
            // Unregistering only when a registration is recorded avoids the
            // IllegalArgumentException the platform throws for an unknown receiver; any exception
            // is still caught.
            if (mbBlueToothReceiverRegistered) {
                mbBlueToothReceiverRegistered = false;
                try {
                    mContext.unregisterReceiver(mBlueToothReceiver);
                } catch (Exception e) {
                    LogUtils.e(TAG, "handleKeyClientConnected: unregister BlueToothReceiver exception");
                    e.printStackTrace();
                }
            } else {
                LogUtils.w(TAG, "handleKeyClientConnected: no register BlueToothReceiver before");
            }

            // Reset the login state
            secureLogout();
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d(TAG, "handleKeyClientConnected: notify onDisconnected: " + mConnectCallbacks.size());
                    ArrayList<ConnectCallback> callbacks = new ArrayList<ConnectCallback>();
                    callbacks.addAll(mConnectCallbacks);
                    for (ConnectCallback callback : callbacks) {
                        LogUtils.d(TAG, "handleKeyClientConnected: notify onDisconnected - " + callback.toString());
                        callback.onDisconnected();
                    }

                    // Detach listeners are told after the connect listeners, also from a copy.
                    ArrayList<DetachCallback> dettachCallbacks = new ArrayList<DetachCallback>();
                    dettachCallbacks.addAll(mDetachCallbacks);
                    for (DetachCallback callback : dettachCallbacks) {
                        LogUtils.d(TAG, "handleKeyClientConnected: notify onDetached - " + callback.toString());
                        callback.onDetached();
                    }
                }
            });
        }
    }

    /**
     * Reports the reason to every connect listener on the executor; listeners stay registered for
     * later attempts.
     */
    private void handleConnectionError(final int reason) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(TAG, "notify onConnectFail: " + mConnectCallbacks.size() + ", reason=" + reason);
                ArrayList<ConnectCallback> callbacks = new ArrayList<ConnectCallback>();
                callbacks.addAll(mConnectCallbacks);
                for (ConnectCallback callback : callbacks) {
                    LogUtils.d(TAG, "notify onConnectFail - " + callback.toString());
                    callback.onConnectFail(reason);
                }
            }
        });
    }

    /**
     * Reads data slot 0 from the SE, takes its first 128 hex characters, 64 bytes, as a raw
     * signature, converts it to DER and checks it with SHA256withECDSA over the plain data's bytes
     * against the public key written in the code. Any local failure, including data shorter than
     * 128 characters, which makes substring throw, reports -1, -1; an SE read failure passes its
     * own codes.
     */
    private void verifyR2Key(final String plainData, final VerifyCallback callback) {
        LogUtils.d(TAG, "verifyR2Key()");
        if (plainData == null) {
            LogUtils.e(TAG, "verifyR2Key fail due to invalid plain data");
            if (callback != null) {
                callback.onVerifyFail(-1, -1);
            }
            return;
        }

        mSecurityKey.readData(0, new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
                LogUtils.sd(TAG, "verifyR2Key: readData done, data = " + data);
                Signature sig;
                try {
                    final String signature = data.substring(0, 128);
                    final byte[] signatureDER = DataUtil.convertToDER(DataUtil.hexStringToBytes(signature));
                    sig = Signature.getInstance("SHA256withECDSA", "SC");
                    final byte[] TEPublicKey = DataUtil.hexStringToBytes("04cca42378c55967515a992869ae2f48ec62ec30690c82e9486c54d07f65e61909e5e3df880c80078eacdd65eb548be9ef17f7f3e9350b0037bafc7c038b2d4185");
                    sig.initVerify(DataUtil.generateECPublicKey(TEPublicKey));
                    sig.update(plainData.getBytes());
                    if (!sig.verify(signatureDER)) {
                        LogUtils.e(TAG, "verifyR2Key: verify fail");
                        if (callback != null) {
                            callback.onVerifyFail(-1, -1);
                        }
                    } else {
                        LogUtils.d(TAG, "verifyR2Key: verify ok");
                        if (callback != null) {
                            callback.onVerifySuccess();
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "verifyR2Key: exception = " + e.toString());
                    if (callback != null) {
                        callback.onVerifyFail(-1, -1);
                    }
                }
            }

            @Override
            public void onDataNotAvailable(int error, int state) {
                LogUtils.e(TAG, "verifyR2Key error, error=" + error + ", status=" + state);
                if (callback != null) {
                    callback.onVerifyFail(error, state);
                }
            }
        });
    }

    /**
     * Sets the scanning flag, tells the listener and re-arms the timeout, so a repeated start
     * extends the scan to a full DISCOVER_PERIOD_MS from now.
     */
    private void handleMessageBLEScanStart()
    {
        LogUtils.d(TAG, "handleMessageBLEScanStart()");

        if (mIsBLEScanning) {
            LogUtils.e(TAG, "handleMessageBLEScanStart: BLE is already scanning");
        }

        mIsBLEScanning = true;
        if (mDiscoveryCallback != null) {
            mDiscoveryCallback.onDiscoverStart();
        }
        mHandler.removeMessages(MSG_BLE_SCAN_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_BLE_SCAN_TIMEOUT, KeyClientSetting.DISCOVER_PERIOD_MS);
    }

    /**
     * Clears the scanning flag and tells the listener, whether the scan ended by call or by
     * timeout.
     */
    private void handleMessageBLEScanStop()
    {
        LogUtils.d(TAG, "handleMessageBLEScanStop()");

        if (!mIsBLEScanning) {
            LogUtils.e(TAG, "handleMessageBLEScanStop: BLE is not scanning before");
        }

        mIsBLEScanning = false;
        if (mDiscoveryCallback != null) {
            mDiscoveryCallback.onDiscoverFinished();
        }
    }

    /**
     * A scan timeout takes the same path as a caller's stopDiscovery.
     */
    private void handleMessageBLEScanTimeout()
    {
        LogUtils.w(TAG, "handleMessageBLEScanTimeout()");

        stopDiscovery();
    }

    /**
     * Acts only in DISCONNECTED and needs a target address, a Bluetooth manager and an enabled
     * adapter; an adapter that is off sets mPendingConnect for the STATE_ON broadcast. Devices
     * named with "IXV" connect first through a new ValleTroBleManager whose onDeviceReady opens
     * the GATT, while any other device opens the GATT at once through onBLEDeviceReady. A
     * malformed address makes getRemoteDevice throw, which is logged and ends the attempt.
     */
    private void handleMessageBLEConnectStart()
    {
        LogUtils.d(TAG, "handleMessageBLEConnectStart()");

        if (mBLEConnectState == STATE_BLE_DISCONNECTED) {
            if (mKeyClientKey == null) {
                LogUtils.e(TAG, "handleMessageBLEConnectStart: ble key null");
                return;
            }

            //connect BLE device
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtils.e(TAG, "handleMessageBLEConnectStart: bluetoothManager should not be null");
                return;
            }

            final BluetoothAdapter mBluetoothAdapter =  bluetoothManager.getAdapter();
            if (mBluetoothAdapter.isEnabled() == false) {
                LogUtils.e(TAG, "handleMessageBLEConnectStart: BluetoothAdapter not enable yet");
                mPendingConnect = true;
                return;
            }
            // Cleared so a later adapter STATE_ON broadcast does not post a second start for an
            // attempt already running.
            mPendingConnect = false;

            BluetoothDevice device = null;
            try {
                device = mBluetoothAdapter.getRemoteDevice(mKeyClientKey);
            } catch (Exception e) {
                LogUtils.e(TAG, "handleMessageBLEConnectStart: getRemoteDevice exception: " + e.toString());
            }

            if (device != null) {
                LogUtils.d(TAG, "handleMessageBLEConnectStart: getRemoteDevice name: " + device.getName());

                mBLERemoteDeviceName = device.getName();
                if (mBLERemoteDeviceName != null && mBLERemoteDeviceName.startsWith("IXV")) {
                    LogUtils.sd(TAG, "handleMessageBLEConnectStart: device is V5 card");
                    mValleTroBleManager = new ValleTroBleManager(mContext);
                    LogUtils.sw(TAG, "handleMessageBLEConnectStart: new mValleTroBleManager");
                    // Of these events only three act: onError fails the connection with
                    // FAIL_VALLETRO, onDeviceReady opens the GATT through onBLEDeviceReady, and
                    // onDeviceNotSupported is handled as a service discovery failure; the others
                    // only log.
                    mValleTroBleManager.setGattCallbacks(new BleCallbacks() {
                        @Override
                        public void onBondingRequired(BluetoothDevice device) {
                            LogUtils.w(TAG, "handleMessageBLEConnectStart: GattCallbacks.onBondingRequired()");
                        }

                        @Override
                        public void onBonded(BluetoothDevice device) {
                            LogUtils.d(TAG, "handleMessageBLEConnectStart: GattCallbacks.onBonded()");
                        }

                        @Override
                        public void onBondingFailed(BluetoothDevice device) {
                            LogUtils.e(TAG, "handleMessageBLEConnectStart: GattCallbacks.onBondingFailed()");
                        }

                        @Override
                        public void onError(BluetoothDevice device, String message, int errorCode) {
                            LogUtils.e(TAG, "handleMessageBLEConnectStart: GattCallbacks.onError(): message = " + message + ", errorCode = " + errorCode);
                            onGenericError(KeyClient.Reason.FAIL_VALLETRO);
                            handleConnectionError(KeyClient.Reason.FAIL_VALLETRO);
                        }

                        @Override
                        public void onDeviceConnecting(BluetoothDevice device) {
                            LogUtils.sd(TAG, "handleMessageBLEConnectStart: GattCallbacks.onDeviceConnecting()");
                        }

                        @Override
                        public void onDeviceConnected(BluetoothDevice device) {
                            LogUtils.d(TAG, "handleMessageBLEConnectStart: GattCallbacks.onDeviceConnected()");
                        }

                        @Override
                        public void onDeviceDisconnecting(BluetoothDevice device) {
                            LogUtils.sd(TAG, "handleMessageBLEConnectStart: GattCallbacks.onDeviceDisconnecting()");
                        }

                        @Override
                        public void onDeviceDisconnected(BluetoothDevice device) {
                            LogUtils.w(TAG, "handleMessageBLEConnectStart: GattCallbacks.onDeviceDisconnected()");
                        }

                        @Override
                        public void onLinkLossOccurred(BluetoothDevice device) {
                            LogUtils.w(TAG, "handleMessageBLEConnectStart: GattCallbacks.onLinkLossOccurred()");
                        }

                        @Override
                        public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
                            LogUtils.d(TAG, "handleMessageBLEConnectStart: GattCallbacks.onServicesDiscovered(): optionalServicesFound = %b", optionalServicesFound);
                        }

                        @Override
                        public void onDeviceReady(BluetoothDevice device) {
                            LogUtils.d(TAG, "handleMessageBLEConnectStart: GattCallbacks.onDeviceReady(): cur BLEConnectState = " + BLEStateToString(mBLEConnectState));
                            onBLEDeviceReady(device);
                        }

                        @Override
                        public void onDeviceNotSupported(BluetoothDevice device) {
                            LogUtils.e(TAG, "handleMessageBLEConnectStart: GattCallbacks.onDeviceNotSupported()");
                            onServiceDiscoverFail();
                        }
                    });
                    // enqueue only queues the connect request on the manager; nothing waits here,
                    // and progress arrives through the callbacks above.
                    mValleTroBleManager.connect(device).enqueue();
                } else {
                    LogUtils.sd(TAG, "handleMessageBLEConnectStart: device is not V5 card");
                    onBLEDeviceReady(device);
                }
            } else {
                LogUtils.e(TAG, "handleMessageBLEConnectStart: ble key error");
            }
        } else if (mBLEConnectState == STATE_BLE_CONNECTING) {
            LogUtils.sd(TAG, "handleMessageBLEConnectStart: BLEConnectState is connecting");
        } else {
            LogUtils.e(TAG, "handleMessageBLEConnectStart: Incorrect state = " + mBLEConnectState);
        }
    }

    /**
     * Fires every CONNECTING_TIMEOUT_INTERVAL_MS while the link has not come up. Each firing in
     * CONNECTING adds one to the count until it equals CONNECTING_RETRY_COUNT; then the attempt is
     * dropped and a new start posted after CONNECTING_RETRY_DELAY_MS. E.g. with a retry count of
     * 3, the fourth firing resets, so one attempt gets four intervals before the retry delay.
     */
    private void handleMessageBLEConnecting()
    {
        LogUtils.d(TAG, "handleMessageBLEConnecting()");

        if (mKeyClientKey == null) {
            LogUtils.e(TAG, "handleMessageBLEConnecting: Bypass since keyClient key is gone, return");
            return;
        }

        if (mBLEConnectState == STATE_BLE_CONNECTING) { //time out
            LogUtils.sd(TAG, "handleMessageBLEConnecting: mConnectingCount = " + mConnectingCount);
            if (mConnectingCount == KeyClientSetting.CONNECTING_RETRY_COUNT) {
                LogUtils.sw(TAG, "handleMessageBLEConnecting: max retry count");

                // Disconnect only, not close, so the handle stays set; the next onBLEDeviceReady
                // finds it and closes it before opening a new one.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                }
                mConnectingCount = 0;
                mBLEConnectState = STATE_BLE_DISCONNECTED;
                LogUtils.sd(TAG, "handleMessageBLEConnecting: max retry count, new BLEConnectState = " +
                        BLEStateToString(mBLEConnectState));
                LogUtils.w(TAG, "handleMessageBLEConnecting: max retry count, send MSG_BLE_CONNECT_START");
                mHandler.removeMessages(MSG_BLE_CONNECT_START);
                mHandler.sendEmptyMessageDelayed(MSG_BLE_CONNECT_START, KeyClientSetting.CONNECTING_RETRY_DELAY_MS);
            } else { //retry
                mConnectingCount++;
                mHandler.sendEmptyMessageDelayed(MSG_BLE_CONNECTING, KeyClientSetting.CONNECTING_TIMEOUT_INTERVAL_MS);
            }
        } else if (mBLEConnectState == STATE_BLE_DISCONNECTED) {
            // A link-down event arrived while this timeout was queued and already set
            // DISCONNECTED; the attempt is restarted after the retry delay.
            LogUtils.w(TAG, "handleMessageBLEConnecting: Connecting interrupt by GATT");
            mConnectingCount = 0;
            mBLEConnectState = STATE_BLE_DISCONNECTED;
            LogUtils.sd(TAG, "handleMessageBLEConnecting: Connecting interrupt by GATT, new BLEConnectState = " +
                    BLEStateToString(mBLEConnectState));
            LogUtils.w(TAG, "handleMessageBLEConnecting: Connecting interrupt by GATT, send MSG_BLE_CONNECT_START");
            mHandler.removeMessages(MSG_BLE_CONNECT_START);
            mHandler.sendEmptyMessageDelayed(MSG_BLE_CONNECT_START, KeyClientSetting.CONNECTING_RETRY_DELAY_MS);
        } else {
            LogUtils.e(TAG, "handleMessageBLEConnecting: Incorrect state for MSG_BLE_CONNECTING!!");
        }
    }

    /**
     * Opens the GATT only from DISCONNECTED, closing any leftover handle first, with autoConnect
     * false so the platform makes a direct connection attempt. Then marks CONNECTING and arms the
     * first connecting timeout.
     */
    private void onBLEDeviceReady(BluetoothDevice device) {
        LogUtils.d(TAG, "onBLEDeviceReady()");

        if (mBLEConnectState == STATE_BLE_CONNECTING) {
            LogUtils.e(TAG, "onBLEDeviceReady: BLEConnectState is already STATE_BLE_CONNECTING, return");
            return;
        } else if (mBLEConnectState == STATE_BLE_CONNECTED) {
            LogUtils.e(TAG, "onBLEDeviceReady: BLEConnectState is STATE_BLE_CONNECTED, return");
            return;
        }

        // Disconnect an existing connection
        if (mBluetoothGatt != null) {
            LogUtils.w(TAG, "onBLEDeviceReady: need disconnect older BluetoothGatt first");
            closeBluetoothGatt(true);
        }

        mBluetoothGatt= device.connectGatt(mContext, false, mGattCallback);

        mBLEConnectState = STATE_BLE_CONNECTING;
        LogUtils.sd(TAG, "onBLEDeviceReady: new BLEConnectState = " + BLEStateToString(mBLEConnectState));
        mHandler.removeMessages(MSG_BLE_CONNECTING);
        mHandler.sendEmptyMessageDelayed(MSG_BLE_CONNECTING, KeyClientSetting.CONNECTING_TIMEOUT_INTERVAL_MS);
    }

    /**
     * Periodic check started on link up and re-posted every CONNECTED_CHECK_INTERVAL_MS. When
     * isInWhiteList is true it also starts an RSSI ping; once the client is reported connected,
     * the OS connection state is checked and a not-connected answer drops the connection without
     * re-posting.
     */
    private void handleMessageBLEConnected()
    {
        LogUtils.d(TAG, "handleMessageBLEConnected()");

        if (isInWhiteList) {
            pingConnectionInternal();
        }
        if (mIsBLEConnected) {
            boolean pingOK = pingConnection();
            if (!pingOK) {
                LogUtils.e(TAG, "handleMessageBLEConnected: pingConnection return false, callback onPingConnectionFail");
                onPingConnectionFail();
                return;
            }
        }

        //periodic ping
        mHandler.removeMessages(MSG_BLE_CONNECTED);
        mHandler.sendEmptyMessageDelayed(MSG_BLE_CONNECTED, KeyClientSetting.CONNECTED_CHECK_INTERVAL_MS);
    }

    /**
     * Tears the connection down from this side: disconnects and closes the GATT, resets the state
     * and stops the periodic check, then under mDisconnectLock runs the disconnect path if
     * listeners had been told of a connection. Also used when the adapter turns off.
     */
    private void onPingConnectionFail() {
        LogUtils.e(TAG, "onPingConnectionFail");

        if (mBluetoothGatt != null) {
            LogUtils.w(TAG, "onPingConnectionFail: close BluetoothGatt");
            closeBluetoothGatt(true);
        }
        mBLEConnectState = STATE_BLE_DISCONNECTED;
        mConnectingCount = 0;
        mHandler.removeMessages(MSG_BLE_CONNECTED);

        synchronized (mDisconnectLock) {
            if (mIsBLEConnected) {
                handleKeyClientConnected(false);
            } else {
                LogUtils.e(TAG, "onPingConnectionFail: BLE is not connected before");
            }
        }
    }

    /**
     * A discovery that did not finish within BLE_SERVICE_DISCOVERY_TIMEOUT fails the pending
     * request and reports FAIL_SERVICE_DISCOVER to connect listeners.
     */
    private void handleMessageBLEWaitForServiceDiscoverTimeout()
    {
        LogUtils.e(TAG, "handleMessageBLEWaitForServiceDiscoverTimeout()");

        onServiceDiscoverFail();
    }

    /**
     * Cancels a connect attempt: disconnects a connecting GATT, resets to DISCONNECTED and then
     * calls and clears the switch-key callback. A link already connected is left alone and the
     * callback is neither called nor cleared.
     */
    private void handleMessageBLEConnectStop()
    {
        LogUtils.d(TAG, "handleMessageBLEConnectStop()");

        // Clear the pending connect call, as disconnect is called.
        if (mBLEConnectState == STATE_BLE_CONNECTING) {
            if (mBluetoothGatt != null) {
                LogUtils.d(TAG, "handleMessageBLEConnectStop: disconnect");
                mBluetoothGatt.disconnect();
            }
        } else if (mBLEConnectState == STATE_BLE_CONNECTED) {
            LogUtils.w(TAG, "handleMessageBLEConnectStop: bypass since keyclient is already connected, return");
            return;
        } else {
            LogUtils.w(TAG, "handleMessageBLEConnectStop: Incorrect state for MSG_BLE_CONNECT_STOP!! " +
                    mBLEConnectState);
        }
        mConnectingCount = 0;
        mPendingConnect = false;
        mBLEConnectState = STATE_BLE_DISCONNECTED;
        LogUtils.sd(TAG, "handleMessageBLEConnectStop: Incorrect state for MSG_BLE_CONNECT_STOP!!, new BLEConnectState = " +
                BLEStateToString(mBLEConnectState));
        mValleTroBleManager = null;
        LogUtils.sw(TAG, "handleMessageBLEConnectStop: reset mValleTroBleManager null");

        if (mOnSwitchKeyCallback != null) {
            mOnSwitchKeyCallback.onStopKeyConnect();
        }
        mOnSwitchKeyCallback = null;
    }

    /**
     * Asks the GATT to disconnect when connecting or connected and resets the state at once;
     * listener notification and GATT close follow in onConnectionStateChange when the link goes
     * down. A manager in use also gets a queued disconnect before its reference is dropped.
     */
    private void handleMessageBLEDisconnect()
    {
        LogUtils.w(TAG, "handleMessageBLEDisconnect()");

        if (mBLEConnectState == STATE_BLE_CONNECTING) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
        } else if (mBLEConnectState == STATE_BLE_CONNECTED) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
        }
        // Cleared so an adapter STATE_ON broadcast after this does not reconnect.
        mPendingConnect = false;
        mBLEConnectState = STATE_BLE_DISCONNECTED;
        LogUtils.sd(TAG, "handleMessageBLEDisconnect: new BLEConnectState = " + BLEStateToString(mBLEConnectState));

        if (mValleTroBleManager != null) {
            mValleTroBleManager.disconnect().enqueue();
        }
        mValleTroBleManager = null;
        LogUtils.sw(TAG, "handleMessageBLEDisconnect: reset mValleTroBleManager null");
    }

    /**
     * Polls the OS bond state every BONDING_WAITING_TIMEOUT and, after BONDING_RETRY_COUNT extra
     * polls without a bond, fails with FAIL_BIND_BOND_TIMEOUT. E.g. with a count of 5 and a 5 s
     * interval, the sixth poll ends the wait about 30 s after the request.
     */
    private void handleMessageBLEWaitForBonding()
    {
        LogUtils.w(TAG, "handleMessageBLEWaitForBonding()");

        if (mKeyBluetoothDevice != null) {
            // Re-read from the OS on each poll, independent of the bond broadcast.
            mBondState = mKeyBluetoothDevice.getBondState();
            LogUtils.d(TAG, "handleMessageBLEWaitForBonding: new BondState = " + BLEBondSateToString(mBondState));
        }

        if (mBondState == BluetoothDevice.BOND_BONDED) {
            mWaitForBondCount = 0;
            onKeyBonded(true, 0);
        } else {
            if (mWaitForBondCount == KeyClientSetting.BONDING_RETRY_COUNT) {
                LogUtils.e(TAG, "handleMessageBLEWaitForBonding: Wait for bonding 30 seconds timeout");
                mWaitForBondCount = 0;
                onKeyBonded(false, KeyClient.Reason.FAIL_BIND_BOND_TIMEOUT);
            } else {
                mWaitForBondCount++;
                mHandler.sendEmptyMessageDelayed(MSG_BLE_WAIT_FOR_BONDING, KeyClientSetting.BONDING_WAITING_TIMEOUT);
            }
        }
    }

    /**
     * Asks BluetoothManager whether the key device shows as connected on the GATT_SERVER profile;
     * also false when the manager is missing.
     */
    private boolean pingConnection() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            LogUtils.e(TAG, "pingConnection: bluetoothManager should not be null");
            return false;
        }
        int connectionState = bluetoothManager.getConnectionState(mKeyBluetoothDevice, BluetoothProfile.GATT_SERVER);
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requests an RSSI reading and checks 2 seconds later on the executor whether one arrived: a
     * non-zero value counts as a hit and is cleared for the next round, a zero adds a miss, and
     * reaching CONNECTED_PING_RETRY_COUNT misses drops the connection. Skipped while not connected
     * or while logging in; hits do not reset the miss count, which only returns to 0 at the limit
     * or at logout.
     */
    private void pingConnectionInternal() {
        if (!mIsBLEConnected) {
            LogUtils.e(TAG, "pingConnectionInternal: BLE should be connected");
            return;
        }

        if (mIsLogging) {
            LogUtils.w(TAG, "pingConnectionInternal: it is still logging, return");
            return;
        }

        if (mBluetoothGatt != null) {
            mBluetoothGatt.readRemoteRssi();

            // Scheduled on the executor rather than the handler, so disconnect clearing the
            // handler queue does not cancel it; it checks mIsBLEConnected again before acting.
            mExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d(TAG, "pingConnectionInternal: delay runnable (2 seconds)");
                    if (!mIsBLEConnected) {
                        LogUtils.e(TAG, "pingConnectionInternal: delay runnable, BLE is not connected");
                        return;
                    }

                    if (mRSSIValue != 0) {
                        mRSSIValue = 0;
                        LogUtils.d(TAG, "pingConnectionInternal: delay runnable, ping ok");
                    } else {
                        mPingFailCount++;
                        LogUtils.e(TAG, "pingConnectionInternal: delay runnable, ping fail (" + mPingFailCount + ")");
                        if (mPingFailCount == KeyClientSetting.CONNECTED_PING_RETRY_COUNT) {
                            LogUtils.e(TAG, "pingConnectionInternal: delay runnable, ping fail, max retry count = %d",
                                    KeyClientSetting.CONNECTED_PING_RETRY_COUNT);
                            mPingFailCount = 0;
                            onPingConnectionFail();
                        }
                    }
                }
            }, 2, TimeUnit.SECONDS);
        } else {
            LogUtils.e(TAG, "pingConnectionInternal: mBluetoothGatt should not be null");
        }
    }


    /**
     * Dispatches each MSG_BLE_* code to its handleMessageBLE* method on the client taken from the
     * weak reference; unknown codes are ignored.
     */
    private class MsgHandler extends Handler {
        private WeakReference mWeakReference;

        MsgHandler(BLEKeyClientImpl keyClient) {
            mWeakReference = new WeakReference<>(keyClient);
        }

        @Override
        public void handleMessage(Message msg) {
            BLEKeyClientImpl keyClient = (BLEKeyClientImpl) mWeakReference.get();
            if (keyClient == null) {
                LogUtils.e(TAG, "handleMessage: keyclient should not be null");
                return;
            }

            LogUtils.d(TAG, "handleMessage: msg = " + BLEMsgToString(msg.what));
            switch (msg.what) {
                case MSG_BLE_CONNECT_START:
                    keyClient.handleMessageBLEConnectStart();
                    break;
                case MSG_BLE_CONNECT_STOP:
                    keyClient.handleMessageBLEConnectStop();
                    break;
                case MSG_BLE_SCAN_START:
                    keyClient.handleMessageBLEScanStart();
                    break;
                case MSG_BLE_SCAN_STOP:
                    keyClient.handleMessageBLEScanStop();
                    break;
                case MSG_BLE_SCAN_TIMEOUT:
                    keyClient.handleMessageBLEScanTimeout();
                    break;
                case MSG_BLE_CONNECTING:
                    keyClient.handleMessageBLEConnecting();
                    break;
                case MSG_BLE_CONNECTED:
                    keyClient.handleMessageBLEConnected();
                    break;
                case MSG_BLE_DISCONNECT:
                    keyClient.handleMessageBLEDisconnect();
                    break;
                case MSG_BLE_WAIT_FOR_BONDING:
                    keyClient.handleMessageBLEWaitForBonding();
                    break;
                case MSG_BLE_WAIT_FOR_SERVICE_DISCOVER_TIMEOUT:
                    keyClient.handleMessageBLEWaitForServiceDiscoverTimeout();
                    break;
            }
        }
    }

    /**
     * Receiver of routed characteristic results, implemented by the CmdProcessor installed after
     * discovery; each method gets the characteristic's value at completion time.
     */
    public interface BleGattCallback {
        void onWriteToA007(byte[] data);
        void onWriteToA008(byte[] data);
        void onReadFromA006(byte[] data);
        void onReadFromA009(byte[] data);
        void onReadFrom2A00(byte[] data);
    }

    /**
     * Null until the first successful service discovery.
     */
    public CmdProcessor getCmdProcessor() {
        return mCmdProcessor;
    }

    /**
     * Read-and-clear of the static CmdManager error, so the value is shared by every client and a
     * second call returns SUCCESS.
     */
    @Override
    public int getLastSEError() {
        int error = CmdManager.getLastError();
        CmdManager.setLastError(CmdResultCode.SUCCESS);
        return error;
    }

    @Override
    public int getLastSECmd() {
        return CmdManager.getLastCmd();
    }

    /**
     * Set by stopConnect and consumed by the connect-stop handler, which calls it once and then
     * clears it.
     */
    private OnSwitchKeyCallback mOnSwitchKeyCallback;
    /**
     * Created at each connect start for "IXV" devices and dropped on connect stop or disconnect;
     * getValleTroManager returns null at other times.
     */
    private ValleTroBleManager mValleTroBleManager;

    @Override
    public ValleTroBleManager getValleTroManager() {
        return mValleTroBleManager;
    }

    /**
     * Same lookup as getECCryptoProvider: the shared account key's provider, or null when no
     * account key is set, without the error log.
     */
    @Override
    public ECCryptoProvider getCachedECCryptoProvider() {
        LogUtils.d(TAG, "getCachedECCryptoProvider");

        if (IxKeyManager.getInstance().accountKey != null) {
            return IxKeyManager.getInstance().accountKey.getECCryptoProvider();
        }
        return null;
    }
}
