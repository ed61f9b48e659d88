/*
 * Checks incoming ECC requests and answers the rejected ones through an ECCryptoCallback, forming
 * a base that concrete providers extend. processCryptoData reads a tag string and an optional
 * Bundle, pulls byte arrays out of the bundle, and hands them to the matching do* check. Each
 * check tests its arguments, then isInit, then the key client's connection unless the bypass flag
 * is set. The constructor that ran fixes that flag. Every hook here is protected and overridable,
 * and the base versions only validate or return defaults. A separate helper loads a fixed key pair
 * from a properties file for debugging.
 */
package com.ix.r2.ruby.keyclient.security.impl;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.ix.r2.ruby.keyclient.impl.Util;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.security.PrivateKeyHolder;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.Properties;

/**
 * Provides an abstract implemenatation for SE and soft ECC implementations.
 *
 */
public abstract class AbstractECCryptoProvider
        implements ECCryptoProvider
{    
    /**
     * True only after the no-argument constructor; then every do* check skips the key client test,
     * so a null mKeyClient is accepted.
     */
    protected boolean bByPassKeyClientCheck;
    /**
     * When the bypass flag is false, every do* request is gated on this client's isConnected; null
     * counts the same as disconnected.
     */
    protected KeyClient mKeyClient;
    
    private byte[] mPublicKey = null;

    /**
     * Constructor
     * 
     * @param keyClient the key client
     */
    protected AbstractECCryptoProvider(KeyClient keyClient)
    {
        // With a client supplied, requests that pass the argument and init checks are accepted
        // only while this client reports connected; a null keyClient makes all of them fail with
        // STATUS_CLIENT_NOT_READY.
        this.bByPassKeyClientCheck = false;
        mKeyClient = keyClient;
    }

    protected AbstractECCryptoProvider()
    {
        // No client is kept, so the do* checks can pass only because the bypass flag is set here.
        this.mKeyClient = null;                 
        this.bByPassKeyClientCheck = true;
    }
    
    /**
     * To be implemented by derived classes, checks whether the key is init.
     * 
     * @return true if the key is initialized, false otherwise.
     */
    protected boolean isInit()
    {
        // The base always reports ready, so the "Not init" branches can only run in a subclass
        // that overrides this.
        return true;
    }

    /**
     * To be implemented by derived classes, returns the TAG of the implementation
     * 
     * @return The TAG for logging
     */
    protected String getTAG()
    {
        // Used as the log tag for every message this class writes.
        return "AbstractECCryptoProvider";
    }
    
    protected PublicKey generatePublicKey()
    {
        return null;
    }   
    
    protected byte[] generatePublicKeyBytes()
    {
        // Without an override, this null makes TAG_PUBLIC_KEY reply STATUS_CRYTO_ERROR with no
        // key.
        return null;
    }  
   
    // Callback result codes: 0 success, 2 missing data, 3 not initialized, 4 key client not ready.
    // The checks return true when the callback has already been answered.
    protected boolean doECDHEncrypt(byte publicKeyBytes[], ECCryptoCallback callback)
    {
        // Checks stop at the first failure, in this order: callback, public key, init, key client.
        // The callback test has to come first because every later branch replies through it. A
        // null callback still yields true, but nobody is told. A false result means every check
        // passed and no reply has been sent yet.
        boolean sync = false; 
        
        if(callback == null)
        {
            LogUtils.e(this.getTAG(), "doECDHEncrypt: Null callback");
            
            sync = true;
        }                
        else if (publicKeyBytes == null)
        {
            LogUtils.e(this.getTAG(), "doECDHEncrypt: Null publicKeyBytes");
            callback.onECDHSharedSecretReady(STATUS_INVALID_ARGUMENT, null, null);
            sync = true;
        }
        else if (isInit() == false)
        {
            LogUtils.e(this.getTAG(), "doECDHEncrypt: Not init");
            
            callback.onECDHSharedSecretReady(STATUS_CRYTO_ERROR, null, null);
            sync = true;
        }
        else if(this.bByPassKeyClientCheck == false)
        {
            // Reached only without the bypass; a missing client and a disconnected one get the
            // same reply.
            if((mKeyClient == null) || (mKeyClient.isConnected() == false))
            {
                LogUtils.e(this.getTAG(), "doECDHEncrypt: client not ready");
                callback.onECDHSharedSecretReady(STATUS_CLIENT_NOT_READY, null, null);
                sync = true;
            }
        }
                
        return sync;
        
    }

    protected boolean doECDHDecrypt(byte publicKeyBytes[], ECCryptoCallback callback)
    {
        // Same checks, same order and the same true-on-null-callback case as doECDHEncrypt; only
        // the log label differs.
        boolean sync = false; 
        
        if(callback == null)
        {
            LogUtils.e(this.getTAG(), "doECDHDecrypt: Null callback");
            sync = true;
        }                
        else if (publicKeyBytes == null)
        {
            LogUtils.e(this.getTAG(), "doECDHDecrypt: Null publicKeyBytes");
            callback.onECDHSharedSecretReady(STATUS_INVALID_ARGUMENT, null, null);
            sync = true;
        }
        else if (this.isInit() == false)
        {
            LogUtils.e(this.getTAG(), "doECDHDecrypt: Not init");
            callback.onECDHSharedSecretReady(STATUS_CRYTO_ERROR, null, null);
            sync = true;
        }
        else if(this.bByPassKeyClientCheck == false)
        {
            if((mKeyClient == null) || (mKeyClient.isConnected() == false))
            {
                LogUtils.e(this.getTAG(), "doECDHDecrypt: client not ready");
                callback.onECDHSharedSecretReady(STATUS_CLIENT_NOT_READY, null, null);
                sync = true;  
            }
        }
        
        return sync;
    }
    
    protected boolean doECDHDecryptFull(byte publicKeyBytes[], ECCryptoCallback callback)
    {
        // Same checks as doECDHDecrypt under its own log label; processCryptoData reaches it only
        // for TAG_ECIES_DECRYPT_FULL.
        boolean sync = false; 
        
        if(callback == null)
        {
            LogUtils.e(this.getTAG(), "doECDHDecryptFull: Null callback");
            sync = true;
        }                
        else if (publicKeyBytes == null)
        {
            LogUtils.e(this.getTAG(), "doECDHDecryptFull: Null publicKeyBytes");
            callback.onECDHSharedSecretReady(STATUS_INVALID_ARGUMENT, null, null);
            sync = true;
        }
        else if (this.isInit() == false)
        {
            LogUtils.e(this.getTAG(), "doECDHDecryptFull: Not init");
            callback.onECDHSharedSecretReady(STATUS_CRYTO_ERROR, null, null);
            sync = true;
        }
        else if(this.bByPassKeyClientCheck == false)
        {
            if((mKeyClient == null) || (mKeyClient.isConnected() == false))
            {
                LogUtils.e(this.getTAG(), "doECDHDecryptFull: client not ready");
                callback.onECDHSharedSecretReady(STATUS_CLIENT_NOT_READY, null, null);
                sync = true;  
            }
        }
        
        return sync;
    }
    
    protected boolean doECDSAVerify(byte publicKey[], byte planData[], byte digestData[],
            byte signature[], ECCryptoCallback callback)
    {
        // Every argument check runs before isInit, so bad input is reported as
        // STATUS_INVALID_ARGUMENT even when not initialised. A public key and a signature are both
        // required, but only one of plan data and digest is needed: with planData null and
        // digestData present, the request passes. Every reply carries false as the verify result.
        boolean sync = false; 
        if (callback == null)
        {
            LogUtils.e(this.getTAG(), "doECDSAVerify: Null callback");
            sync = true;
        }
        else if (publicKey == null)
        {
            LogUtils.e(this.getTAG(), "doECDSAVerify: Null public key");
            callback.onECDSAVerify(STATUS_INVALID_ARGUMENT, false);
            sync = true;
        }
        else if (planData == null && digestData == null)
        {
            LogUtils.e(this.getTAG(), "doECDSAVerify: Null data or digest");
            callback.onECDSAVerify(STATUS_INVALID_ARGUMENT, false);
            sync = true;
        }
        else if (signature == null)
        {
            LogUtils.e(this.getTAG(), "doECDSAVerify: Null signature");
            callback.onECDSAVerify(STATUS_INVALID_ARGUMENT, false);
            sync = true;
        }
        else if (this.isInit() == false)
        {
            LogUtils.e(this.getTAG(), "doECDSAVerify: Not init");
            callback.onECDSAVerify(STATUS_CRYTO_ERROR, false);
            
            sync = true;
        }
        else if(this.bByPassKeyClientCheck == false)
        {
            if((mKeyClient == null) || (mKeyClient.isConnected() == false))
            {
                LogUtils.e(this.getTAG(), "doECDSAVerify: client not ready");
                callback.onECDSAVerify(STATUS_CLIENT_NOT_READY, false);
                sync = true;
            }
        }
        
        return sync;
    }

    protected boolean doECDSASign(byte planData[], byte digestData[], ECCryptoCallback callback)
    {
        // Unlike verification, no public key is needed; only the data-or-digest rule, init and the
        // key client are checked.
        boolean sync = false; 
        
        if(callback == null)
        {
            LogUtils.e(this.getTAG(), "doECDSASign: Null callback");
            sync = true;
        }
        else if(planData == null && digestData == null)
        {
            LogUtils.e(this.getTAG(), "doECDSASign: Null data or digest");
            callback.onECDSASignatureReady(STATUS_INVALID_ARGUMENT, null);
            sync = true;
        }
        else if (this.isInit() == false)
        {
            LogUtils.e(this.getTAG(), "doECDSASign: Not init");
            
            callback.onECDSASignatureReady(STATUS_CRYTO_ERROR, null);
            sync = true;
        }
        else if(this.bByPassKeyClientCheck == false)
        {
            // A missing client and a disconnected one are logged separately but get the same
            // status.
            if(mKeyClient == null)
            {
                LogUtils.e(this.getTAG(), "doECDSASign: key client null");
                callback.onECDSASignatureReady(STATUS_CLIENT_NOT_READY, null);
                sync = true;
            }
            else if((mKeyClient.isConnected() == false))
            {
                LogUtils.e(this.getTAG(), "doECDSASign: client not ready");
                callback.onECDSASignatureReady(STATUS_CLIENT_NOT_READY, null);
                sync = true;
            }
        }
        
        return sync;
    }
    protected boolean doSE_ECDSASign(byte planData[], byte digestData[], ECCryptoCallback callback)
    {
        // Same checks as doECDSASign, but with one combined client test; processCryptoData routes
        // TAG_ECDSA_SE_SIGN here.
        boolean sync = false; 
        
        if(callback == null)
        {
            LogUtils.e(this.getTAG(), "doSE_ECDSASign: Null callback");
            sync = true;
        }
        else if(planData == null && digestData == null)
        {
            LogUtils.e(this.getTAG(), "doSE_ECDSASign: Null data or digest");
            callback.onECDSASignatureReady(STATUS_INVALID_ARGUMENT, null);
            sync = true;
        }
        else if (this.isInit() == false)
        {
            LogUtils.e(this.getTAG(), "doSE_ECDSASign: Not init");
            
            callback.onECDSASignatureReady(STATUS_CRYTO_ERROR, null);
            sync = true;
        }
        else if(this.bByPassKeyClientCheck == false)
        {
            if((mKeyClient == null) || (mKeyClient.isConnected() == false))
            {
                LogUtils.e(this.getTAG(), "doSE_ECDSASign: client not ready");
                callback.onECDSASignatureReady(STATUS_CLIENT_NOT_READY, null);
                sync = true;
            }
        }
        
        return sync;
    }

    @Override
    public void processCryptoData(String tag,Bundle data, ECCryptoCallback callback)
    {
        // A null callback is only logged; the switch below still runs.
        if (callback == null)
        {
            LogUtils.e(this.getTAG(), "getCryptoData: NULL callback");
        }
        
        // Java matches a string case by value whatever its position, so the default placed first
        // only catches unknown tags, and those get no reply. Every case ends in break, so none
        // falls through.
        switch (tag)
        {
            default:
            break;
            
            case "TAG_PUBLIC_KEY":
            {
                // When not initialised, the reply is STATUS_CRYTO_ERROR and generatePublicKeyBytes
                // is never called; each reply in this case first checks the callback for null.
                if (this.isInit() == false)
                {
                    LogUtils.e(this.getTAG(), "Not init");
                    if (callback != null)
                        callback.onPublicKeyReady(STATUS_CRYTO_ERROR, null);
                }
                else
                {
                    byte[] publicKey = this.generatePublicKeyBytes();             
                    if (callback != null)
                    {
                        // A null key from generatePublicKeyBytes becomes STATUS_CRYTO_ERROR rather
                        // than being passed on with STATUS_OK.
                        if (publicKey != null)
                            callback.onPublicKeyReady(STATUS_OK, publicKey);
                        else
                            callback.onPublicKeyReady(STATUS_CRYTO_ERROR, null);
                    }
                }
            }
            break;
            
            case "TAG_ECDSA_SIGN":
            { 
                // With no bundle there is nothing to sign, so the reply is STATUS_INVALID_ARGUMENT
                // straight away.
                if (data == null)
                {
                    callback.onECDSASignatureReady(STATUS_INVALID_ARGUMENT, null);
                }
                else
                {
                    // Either key may be absent; both arrays are handed on unchanged to
                    // doECDSASign.
                    byte[] planData = data.getByteArray("DATA_SIGN_PLAN_DATA");
                    byte[] digestData = data.getByteArray("DATA_SIGN_DIGEST_DATA"); 
                   
                    // This is the same rule doECDSASign applies, so a bundle with neither array is
                    // refused before doECDSASign runs. The boolean doECDSASign returns is
                    // discarded, so results reach the caller only through the callback.
                    if (planData == null && digestData == null)
                    {
                        callback.onECDSASignatureReady(STATUS_INVALID_ARGUMENT, null);
                    }

                    else
                        this.doECDSASign(planData, digestData, callback);                    
                }
            }
            break;

            case "TAG_ECDSA_SE_SIGN":
            { 
                if (data == null)
                {
                    callback.onECDSASignatureReady(STATUS_INVALID_ARGUMENT, null);
                }
                else
                {
                    // Reads the same bundle keys as the TAG_ECDSA_SIGN case; only the method
                    // called differs.
                    byte[] planData = data.getByteArray("DATA_SIGN_PLAN_DATA");
                    byte[] digestData = data.getByteArray("DATA_SIGN_DIGEST_DATA"); 
                   
                    if (planData == null && digestData == null)
                    {
                        callback.onECDSASignatureReady(STATUS_INVALID_ARGUMENT, null);
                    }

                    else
                        this.doSE_ECDSASign(planData, digestData, callback);                    
                }
            }
            break;

            case "TAG_ECDSA_VERFIY":
            {
                if (data == null)
                {
                    callback.onECDSAVerify(STATUS_INVALID_ARGUMENT, false);
                }
                else
                {
                    // Nothing is checked here: absent keys reach doECDSAVerify as nulls, and it
                    // reports them as STATUS_INVALID_ARGUMENT.
                    this.doECDSAVerify(
                       data.getByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED"),
                       data.getByteArray("DATA_VERIFY_PLAN_DATA"),
                       data.getByteArray("DATA_VERIFY_DIGEST_DATA"),
                       data.getByteArray("DATA_VERIFY_SIGNATURE"),
                       callback);
                }
            }
            break;
            
            case "TAG_ECIES_ENCRYPT":
            {
                if (data == null)
                {
                    callback.onECDHSharedSecretReady(STATUS_INVALID_ARGUMENT, null, null);
                }
                else
                {
                    // DATA_PUBLIC_KEY is preferred, and DATA_PUBLIC_KEY_UNCOMPRESSED is tried only
                    // when it is missing. A bundle holding just the uncompressed key therefore
                    // still reaches doECDHEncrypt with it.
                    byte publicKeyBytes[] = data.getByteArray("DATA_PUBLIC_KEY");

                    if(publicKeyBytes == null)
                    {
                        publicKeyBytes = data.getByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED");                        
                    }
                    
                    if (publicKeyBytes != null)
                    {    
                        this.doECDHEncrypt(publicKeyBytes, callback);
                    }
                    else
                    {
                        // With neither key present, the reply is STATUS_INVALID_ARGUMENT and
                        // doECDHEncrypt is not called.
                        callback.onECDHSharedSecretReady(STATUS_INVALID_ARGUMENT, null, null);
                    }
                }
            }
            break;
            
            case "TAG_ECIES_DECRYPT_FULL":
            {
                if (data == null)
                {
                    callback.onECDHSharedSecretReady(STATUS_INVALID_ARGUMENT, null, null);
                }
                else
                {
                    // Same two-key fallback as TAG_ECIES_ENCRYPT, written as nested branches.
                    byte publicKeyBytes[] = data.getByteArray("DATA_PUBLIC_KEY");

                    if (publicKeyBytes != null)
                        this.doECDHDecryptFull(publicKeyBytes, callback);
                    else
                    {
                        publicKeyBytes = data.getByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED");

                        if (publicKeyBytes != null)
                            this.doECDHDecryptFull(publicKeyBytes, callback);
                        else
                        {
                            callback.onECDHSharedSecretReady(STATUS_INVALID_ARGUMENT, null, null);
                        }
                    }
                }
            }
            break;
            
            case "TAG_ECIES_DECRYPT":
            {
                if (data == null)
                {
                    callback.onECDHSharedSecretReady(STATUS_INVALID_ARGUMENT, null, null);
                }
                else
                {
                    // Unlike the other ECIES cases, there is no fallback here: a bundle carrying
                    // only DATA_PUBLIC_KEY_UNCOMPRESSED is answered with STATUS_INVALID_ARGUMENT.
                    byte publicKeyBytes[] = data.getByteArray("DATA_PUBLIC_KEY");

                    if (publicKeyBytes != null)
                        this.doECDHDecrypt(publicKeyBytes, callback);
                    else
                    {
                        callback.onECDHSharedSecretReady(STATUS_INVALID_ARGUMENT, null, null);
                    }
                }
            }
            break;
        }
    }

    /**
     * Import a static key pairs from file.
     * For debugging only.
     * 
     * key file should be in public Download directory named r2_filekey_debug.properties
     * r2_private_key= hex
     * r2_public_key= hex
     * 
     * @return  the key pairs if there is a file, null otherwise
     */
    protected PrivateKeyHolder provisionCryptoKeyPairByFile()
    {
        // Returns null in every case except a readable file whose two properties both have exactly
        // the expected lengths; every failure is logged, never thrown.
        LogUtils.d(getTAG(), "Key pairs self provision");
        File sdCardDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        InputStream input = null;
        try {
            String filepath = sdCardDir.getAbsolutePath() + File.separator
                                    + "r2_filekey_debug.properties";
            File file = new File(filepath);
            // A missing file returns before any stream is opened, so the finally block finds input
            // still null.
            if (file.exists() == false)
            {
                LogUtils.w(getTAG(), "Debug file does not exist");
                return null;
            }
            
            Properties properties = new Properties();
            input = new FileInputStream(filepath);

            properties.load(input);
            
            // A missing property comes back as null, which leads to the "Bypass" log and the final
            // return null.
            String strCryptoPrivateKey = properties.getProperty("r2_private_key", null);
            String strCryptoPublicKey = properties.getProperty("r2_public_key", null);
            
            if ((strCryptoPrivateKey != null) && (strCryptoPublicKey != null))
            {

                // 64 and 130 are the lengths of hex text for 32 and 65 bytes, the sizes
                // PrivateKeyHolder starts its arrays at. For example, a 66-character private key
                // is rejected here and null is returned.
                if (strCryptoPrivateKey.length() != 64)
                {
                    LogUtils.e(getTAG(), "Bypass Key pairs self provision, private key length="
                                                + strCryptoPrivateKey.length());
                    return null;
                }
                if (strCryptoPublicKey.length() != 130)
                {
                    LogUtils.e(getTAG(), "Bypass Key pairs self provision, public key length="
                                                + strCryptoPublicKey.length());
                    return null;
                }
                // PrivateKeyHolder clones both converted arrays, so this method keeps no reference
                // to them.
                PrivateKeyHolder ret
                      = new PrivateKeyHolder(Util.hexStringToBytes(strCryptoPrivateKey),
                                             Util.hexStringToBytes(strCryptoPublicKey));
                return ret;
            }
            else
            {
                LogUtils.d(getTAG(), "Bypass Key pairs self provision");
            }
        } catch (Exception e) {
            // Any exception raised while opening, loading or converting is logged and ends in the
            // null return below.
            LogUtils.e(this.getTAG(), Log.getStackTraceString(e));
        } finally {
            // Runs on every path, including the returns inside try, so an opened stream is always
            // closed; a failing close is only logged.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogUtils.e(getTAG(), "Exception: " + e.toString());
                }
            }
        }
        return null;
    }

}
