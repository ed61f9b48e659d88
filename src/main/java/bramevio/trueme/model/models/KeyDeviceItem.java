/*
 * Holds one key entry, either the key server entry (name "key_server") or a card key, and turns it
 * into key SDK objects. Two hex strings act as caches: one for the serialized key proxy and one
 * for the protected app data. getKeyProxyFromHexString and getProtectedAppDataFromHexString parse
 * a cached hex through IxKeyManager when it is present. Otherwise they build it from name,
 * address, seKey and tupleString and store it. The three- and four-argument constructors fill
 * those caches and derive tupleString, userKey and seKey from the data they are given.
 */
package bramevio.trueme.model.models;

import android.text.TextUtils;

import bramevio.trueme.model.SharedPrefManager;

import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;
import com.ix.sdk.key.AccountKeyInfo;
import com.ix.sdk.key.IxKeyManager;
import com.ix.sdk.key.SerializedKeyProxy2;

import util.AppLogger;

import keyproxy.KeyProxy;

import sdkutil.HexUtil;

public class KeyDeviceItem {
    private static final String TAG = AppLogger.getTagPrefix() + KeyDeviceItem.class.getSimpleName();
    /**
     * name starts null and must be set before isKeyServerType or isCardType runs, since both call
     * methods on it; address starts empty.
     */
    public String name, address = "";
    /**
     * Stays null until initFromProtectedAppDataInterface sets it for a card or a caller assigns
     * it; it is passed as bind data when the card proxy is built.
     */
    public String seKey = null;
    public String userKey = "";
    public String tupleString = "";
    /**
     * Hex cache of the protected app data; while it is empty, getProtectedAppDataFromHexString
     * builds the data from tupleString instead.
     */
    private String protectedAppDataHexString = "";
    /**
     * Hex cache of the serialized key proxy, filled by setSerializedKeyProxyToHexString or by the
     * first card-type build in getKeyProxyFromHexString.
     */
    private String serializedKeyProxyHexString = "";

    public static final String NAME_KEY_SERVER = "key_server";
    public boolean bR2KeyVerified = false;
    public String performLaunchUUID = "";

    public KeyDeviceItem(String name) {
        this.name = name;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //          KeyProxy Type
    ///////////////////////////////////////////////////////////////////////////////////
    public boolean isKeyServerType() {
        // Exact, case-sensitive match against "key_server".
        return name.equals(NAME_KEY_SERVER);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //          KeyProxy
    ///////////////////////////////////////////////////////////////////////////////////
    public KeyProxy getKeyProxyFromHexString() {
        // The key server proxy is rebuilt from the saved domain entrance on every call and never
        // cached, so a new key server URL takes effect on the next call; a missing entrance or an
        // empty URL returns null.
        if(isKeyServerType()) {
            DomainEntrance domainEntrance = SharedPrefManager.getInstance().loadDomainEntrance();
            if(domainEntrance == null) {
                AppLogger.logError(TAG, "getKeyProxyFromHexString: KeyServerType, domainEntrance should not be null");
                return null;
            }
            final String keyServerURL = domainEntrance.getKeyServerURL();
            if(TextUtils.isEmpty(keyServerURL)) {
                AppLogger.logError(TAG, "getKeyProxyFromHexString: KeyServerType, keyServerURL should not be empty");
                return null;
            }

            SerializedKeyProxy2 serializedKeyProxy = new SerializedKeyProxy2.SerializedKeyProxyBuilder()
                    .setType(KeyProxy.KeyProxyType.KEY_SERVER)
                    .setAlias("KeyServer")
                    .setExtra(keyServerURL)
                    .build();

            return IxKeyManager.getInstance().getKeyProxyFromHexString(serializedKeyProxy.toHexString());
        }
        else {
            // A cached hex wins over the current name, address and seKey, so changes to them after
            // the first build, or after a constructor stored a blob, don't reach the proxy.
            if(!TextUtils.isEmpty(serializedKeyProxyHexString)) {
                return IxKeyManager.getInstance().getKeyProxyFromHexString(serializedKeyProxyHexString);
            }
            else {
                SerializedKeyProxy2 serializedKeyProxy = new SerializedKeyProxy2.SerializedKeyProxyBuilder()
                        .setType(KeyProxy.KeyProxyType.R2_KEY)
                        .setAccountName(name)
                        .setBleAddress(address)
                        .setBindData(seKey)
                        .build();

                // Stored before parsing so the next call takes the cached branch and skips the
                // rebuild.
                serializedKeyProxyHexString = serializedKeyProxy.toHexString();

                return IxKeyManager.getInstance().getKeyProxyFromHexString(serializedKeyProxyHexString);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //          ProtectedAppData
    ///////////////////////////////////////////////////////////////////////////////////
    public boolean isCardType() {
        // Compares ignoring case, so "KEY_SERVER" is not a card type either.
        return !name.equalsIgnoreCase(NAME_KEY_SERVER);
    }

    public boolean isV5Key() {
        // A null or empty name gives false; "IXV01" gives true, "ixv01" false because startsWith
        // is case-sensitive.
        if(TextUtils.isEmpty(name))
            return false;

        return name.startsWith("IXV");
    }

    public AccountKeySecretTuple getAccountKeySecretTupleFromTupleString() {
        // A null or empty tupleString returns null without calling the parser.
        if(TextUtils.isEmpty(tupleString))
            return null;

        return AccountKeySecretTuple.getAccountKeySecretTuple(tupleString);
    }

    public KeyProxy.ProtectedAppData getProtectedAppDataFromHexString() {
        // A cached hex is parsed again on each call, so each call returns a freshly parsed object.
        if(!TextUtils.isEmpty(protectedAppDataHexString)) {
            return IxKeyManager.getInstance().parseProtectedAppData(protectedAppDataHexString);
        }
        else {

            // Fallback: build an AccountKeyInfo from the tuple's account public key and the raw
            // tuple string.
            AccountKeySecretTuple accountKeySecretTuple = getAccountKeySecretTupleFromTupleString();

            // This is reached when tupleString is empty or the parser returned null.
            if(accountKeySecretTuple == null) {
                AppLogger.logError(TAG, "getProtectedAppDataFromHexString: accountKeySecretTuple should not be null");
                return null;
            }

            AccountKeyInfo.AccountKeyInfoBuilder builder = new AccountKeyInfo.AccountKeyInfoBuilder();
            builder.setAccountKeyPublic(accountKeySecretTuple.mAccountKeyPublicKey);
            builder.setKeyTuple(tupleString);

            AccountKeyInfo accountKeyInfo = builder.build();

            // Caches the hex so later calls take the parse branch; this first call returns the
            // built object itself.
            protectedAppDataHexString = HexUtil.toHexString(accountKeyInfo);

            return accountKeyInfo;
        }
    }

    public void setProtectedAppDataToHexString(KeyProxy.ProtectedAppData protectedAppData) {
        protectedAppDataHexString = HexUtil.toHexString(protectedAppData);
    }

    public void setSerializedKeyProxyToHexString(KeyProxy.KeyDataBlob keyDataBlob) {
        serializedKeyProxyHexString = keyDataBlob.toHexString();
    }

    private void initFromProtectedAppDataInterface(KeyProxy.ProtectedAppData protectedAppData) {
        // protectedAppData must be an AccountKeyInfo, otherwise this cast throws
        // ClassCastException.
        AccountKeyInfo accountKey = (AccountKeyInfo)protectedAppData;

        tupleString = accountKey.getKeyTuple();
        // An empty tuple leaves userKey and seKey unchanged.
        if(!TextUtils.isEmpty(tupleString)) {
            AccountKeySecretTuple accountKeySecretTuple = AccountKeySecretTuple.getAccountKeySecretTuple(tupleString);

            // A card takes the R2 user public key and seKey set to the fixed hex string below; the
            // key server entry takes the account public key and keeps its seKey.
            if (isCardType()) {
                userKey = accountKeySecretTuple.mR2UserKeyPublicKey;

                String sePublicKey = "04cca42378c55967515a992869ae2f48ec62ec30690c82e9486c54d07f65e61909e5e3df880c80078eacdd65eb548be9ef17f7f3e9350b0037bafc7c038b2d4185";
                seKey = sePublicKey;
            } else {
                userKey = accountKeySecretTuple.mAccountKeyPublicKey;
            }

        }
    }

    public KeyDeviceItem(String name, KeyProxy.KeyDataBlob serializedKeyProxy, KeyProxy.ProtectedAppData protectedAppData) {
        // name is set first because initFromProtectedAppDataInterface branches on isCardType.
        this.name = name;

        if(serializedKeyProxy != null) {
            setSerializedKeyProxyToHexString(serializedKeyProxy);
        }

        // The fields are derived from the object first and then its hex is cached; both steps read
        // the same instance.
        if(protectedAppData != null) {
            initFromProtectedAppDataInterface(protectedAppData);
            setProtectedAppDataToHexString(protectedAppData);
        }
    }

    public KeyDeviceItem(String name, String address, KeyProxy.KeyDataBlob serializedKeyProxy, KeyProxy.ProtectedAppData protectedAppData) {
        this.name = name;
        // address is kept so a card proxy can be built from it when no blob was given.
        this.address = address;

        if(serializedKeyProxy != null) {
            setSerializedKeyProxyToHexString(serializedKeyProxy);
        }

        if(protectedAppData != null) {
            initFromProtectedAppDataInterface(protectedAppData);
            setProtectedAppDataToHexString(protectedAppData);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
