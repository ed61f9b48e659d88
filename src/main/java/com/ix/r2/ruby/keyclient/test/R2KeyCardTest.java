/*
 * Runs a scripted sequence of operations against a key device through the client from
 * KeyClientManager and its SecurityKey, and reports each step's start and result to an optional UI
 * callback. Each helper only appends a Runnable to the SerialExecutor. The step body issues one
 * asynchronous device call, and that call's final success callback calls scheduleNext() to start
 * the following step, while failure callbacks call error() to drop the rest. Connect and
 * disconnect steps advance instead through the connect callback that start() registers. Steps pass
 * state through mSecurityKey and mSessionHandle, so steps that read them must be queued after the
 * steps that set them.
 */
package com.ix.r2.ruby.keyclient.test;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.cmd.CmdManager;
import com.ix.r2.ruby.keyclient.cmd.CmdProcessor;
import com.ix.r2.ruby.keyclient.cmd.CmdResultCode;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.R2SecurityKey;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;
import com.ix.sdk.key.IxKeyManager;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * One eagerly created instance, returned by getInstance(), owns the executor, the UI callback and
 * the shared fields, so every flow started through it shares one queue and one pause and stop
 * state.
 */
public class R2KeyCardTest {

  /**
   * Receives progress from the steps. Steps call onTestfunction with a step name and a result
   * string, and on a failure they call onError after the queue has been cleared.
   */
  public interface R2KeyCardTestUICallback {

    void onStart();

    void onPause();

    void onResume();

    void onStop();

    /**
     * Each onError call in this class passes null, so implementations must not dereference the
     * argument.
     */
    void onError(CmdData data);

    void onTestRound(int index);

    /**
     * The result is one of the TEST_RESULT_ constants, TEST_RESULT_ERROR followed by ": see log",
     * or "Finish" from the final stop step. A step reports Start when its body begins and normally
     * Done or Error from its last callback.
     */
    void onTestfunction(String testFunctionName, String result);

    void onTimeElapsed(long TimeElapsed);
  }

  private static final String TAG = "R2KeyCardTest";
  private static final int Round = 1;
  /**
   * Result strings passed as the second argument of onTestfunction. Start is sent when a step body
   * begins, and Done or Error is sent when its device call answers.
   */
  public static final String TEST_RESULT_START = "Start";
  public static final String TEST_RESULT_DONE = "Done";
  public static final String TEST_RESULT_ERROR = "Error";

  static {
    // Registers the Spongy Castle provider at position 1, ahead of the platform providers, so that
    // the "SC" provider lookup in verifyR2Key resolves when the class is loaded.
    Security.insertProviderAt(new BouncyCastleProvider(), 1);
  }

  /**
   * Created when the class loads. The constructor is private, so this is the only instance.
   */
  private static R2KeyCardTest instance = new R2KeyCardTest();

  /**
   * Wraps a single-thread executor, so step bodies run one at a time on one worker thread. The
   * next step starts only when a callback calls scheduleNext(), not when run() returns.
   */
  private SerialExecutor executor = new SerialExecutor(Executors.newSingleThreadExecutor());

  /**
   * Registered with the key client by start(). Without that call, connect and disconnect steps
   * never advance the queue.
   */
  private KeyClient.ConnectCallback mConnectCallback = new KeyClient.ConnectCallback() {

    @Override
    public void onConnectFail(int reason) {
      // Only logs. The queue neither advances nor stops here, so the sequence stays on the connect
      // step.
      LogUtils.e(TAG, "onConnectFail, reason=" + reason);
    }

    @Override
    public void onConnected() {
      // Completes the step queued by testConnect: it reports Done and starts the next queued step.
      if (mUICallback != null) {
        mUICallback.onTestfunction("Connect", TEST_RESULT_DONE);
      }
      executor.scheduleNext();
    }

    @Override
    public void onDisconnected() {
      // Advances only when testDisconnect asked for the disconnect. A disconnect that happens at
      // any other time does not skip a pending step.
      if (mWaitForDisconnect) {
        if (mUICallback != null) {
          mUICallback.onTestfunction("Disconnect", TEST_RESULT_DONE);
        }
        // The flag is cleared before advancing, so a second disconnect event cannot advance the
        // queue twice for one disconnect step.
        mWaitForDisconnect = false;
        executor.scheduleNext();
      }
    }
  };

  /**
   * Set by the bind-info steps (testRequestBindInfo, startInitOrVerifyR2Key and startResetR2Key)
   * from a successful request. The data, sign and V2 steps skip their work and advance while it is
   * null.
   */
  private R2SecurityKey mSecurityKey;

  /**
   * Carries the fields of one command exchange. In this class it appears only as the type of
   * onError's argument.
   */
  public class CmdData {

    public String name;
    public int status;
    public long timestamp;
    public String inputCmd;
    public String inputData;
    public String outputResult;
    public String outputData;
  }

  /**
   * May stay null. Every call site checks it before use, so the tests run without a UI.
   */
  private R2KeyCardTestUICallback mUICallback = null;

  /**
   * Set by the disconnect step just before it disconnects, and read and cleared by onDisconnected.
   */
  private boolean mWaitForDisconnect = false;

  /**
   * Wall-clock start time recorded by start().
   */
  private long currentTimeMillis = 0;

  /**
   * Worked example: with an empty queue, execute(A) starts A at once. execute(B) only queues B
   * because A is active. A's callback calls scheduleNext() and B starts. B's callback calls
   * scheduleNext(), poll() returns null, and mActiveRunnable becomes null, so a later execute(C)
   * starts C immediately.
   */
  public class SerialExecutor implements Executor {

    private static final String TAG = "R2KeyCardTest";

    /**
     * While true, execute() drops new steps and scheduleNext() does nothing. Set by error() and
     * stop(), cleared only by clearError().
     */
    private boolean mStop = false;
    /**
     * While true, advances are deferred. Set by pause() and cleared by resume().
     */
    private boolean mPause = false;
    /**
     * Remembers that scheduleNext() was called while paused, so resume() performs exactly one
     * deferred advance.
     */
    private boolean mAdvancePending = false;
    /**
     * Steps waiting to start, in FIFO order. A step that is running has already been removed by
     * poll().
     */
    private final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
    private final Executor mExecutor;
    /**
     * Non-null while a step is considered in progress. execute() uses it to decide whether to
     * start work immediately or only to queue it.
     */
    private Runnable mActiveRunnable;

    public SerialExecutor(Executor executor) {
      mExecutor = executor;
    }

    /**
     * Cancels the rest of the sequence by setting the stop flag and dropping all queued steps.
     * Same effect as stop(). Only clearError() resets the flag; until then execute() drops steps.
     */
    public synchronized void error() {
      mStop = true;
      tasks.clear();
      // Clearing the active step means the first execute() after clearError() starts its step at
      // once instead of waiting for an advance that will not come.
      mActiveRunnable = null;
      mAdvancePending = false;
    }

    @Override
    public synchronized void execute(final Runnable runnable) {
      // Steps queued while stopped are lost, not deferred. Callers must call clearError() first,
      // as the public start methods do.
      if (mStop) {
        return;
      }
      // The queue holds this wrapper rather than the caller's Runnable. The wrapper just delegates
      // to it.
      tasks.add(new Runnable() {
        @Override
        public void run() {
          runnable.run();
        }
      });
      // Starts work only when the executor is idle. Otherwise the step waits for the active step's
      // callback to advance the queue.
      if (mActiveRunnable == null) {
        scheduleNext();
      }
    }

    /**
     * Clears the pause flag and, if an advance was held back while paused, starts the next queued
     * step.
     */
    public synchronized void resume() {
      mPause = false;
      if (mAdvancePending) {
        mAdvancePending = false;
        scheduleNext();
      }
    }

    /**
     * Starts the next queued step only when called. A step's run() returning does not advance the
     * queue, so every step must call scheduleNext() from its last async callback, or from
     * mConnectCallback for connect and disconnect. Otherwise the sequence waits indefinitely.
     * While paused this records the advance for resume(); while paused or stopped it leaves
     * mActiveRunnable as it was.
     */
    protected synchronized void scheduleNext() {
      // A pause takes priority over a stop here. Only the advance is recorded, and mActiveRunnable
      // keeps its old value.
      if (mPause) {
        LogUtils.d(TAG, "paused");
        mAdvancePending = true;
      } else if (mStop) {
        LogUtils.d(TAG, "stop");
      } else {
        // When the queue is empty, poll() returns null and stores it, which marks the executor
        // idle for the next execute().
        if ((mActiveRunnable = tasks.poll()) != null) {
          // Hands the step to the single worker thread, so this synchronized method returns
          // without waiting for the step body.
          mExecutor.execute(mActiveRunnable);
        }
      }
    }

    /**
     * Does not interrupt the step on the worker or any device call it issued. Their callbacks
     * still run, still report to the UI and still call scheduleNext(), which is ignored while the
     * flag is set.
     */
    public synchronized void stop() {
      mStop = true;
      tasks.clear();
      mActiveRunnable = null;
      mAdvancePending = false;
    }

    /**
     * Only lifts the stop flag. It neither restores dropped steps nor starts anything.
     */
    public void clearError() {
      mStop = false;
    }

    /**
     * Sets the flag only. The step already running continues, and its later scheduleNext() is
     * recorded as pending rather than run.
     */
    public void pause() {
      mPause = true;
    }
  }

  /**
   * Written by testEstablishSession from the session reply and prefixed to the input of
   * testDeriveSharedSecretV1.
   */
  String mSessionHandle = null;

  /**
   * Private, so getInstance() is the only way to obtain the tester.
   */
  private R2KeyCardTest() {
  }

  /**
   * Queues only the final stop step, so running it just reports the finish to the UI.
   */
  private void R2KeyFunctionTest_InitState() {
    LogUtils.d(TAG, "R2KeyFunctionTest_InitState");

    // Stop
    testStop();
  }

  /**
   * Queues the host-key step, then the user-key step with the reserve variant, then the stop step.
   */
  private void R2KeyFunctionTest_NormalState() {
    LogUtils.d(TAG, "R2KeyFunctionTest_NormalState");

    // Order matters: testUserKey requires mode code 0100 for its main path, and the host-key step
    // only advances after reading that code back.
    testHostKey(KeyClientManager.getKeyClientInstance());
    testUserKey(KeyClientManager.getKeyClientInstance(), true);

    // Stop
    testStop();
  }

  /**
   * Queues the same three steps as R2KeyFunctionTest_NormalState.
   */
  private void R2KeyFunctionTest_PersoState() {
    LogUtils.d(TAG, "R2KeyFunctionTest_PersoState");

    testHostKey(KeyClientManager.getKeyClientInstance());
    testUserKey(KeyClientManager.getKeyClientInstance(), true);
    // Stop
    testStop();
  }

  /**
   * Signs initPlainData with a NativeECCryptoProvider and pads the signature to 256 bytes. It then
   * writes the block to perso data at offset 0 and reads it back to confirm that the signature's
   * hex text is present. It proceeds only when the mode code is 0000. A failure before the
   * readback stops the queue. A readback mismatch is reported as Error but still advances.
   */
  private void initR2Key(KeyClient keyClient, final String initPlainData) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("initR2Key", TEST_RESULT_START);
        }

        final SecurityKey securityKey = keyClient.getSecurityKey();
        // With no security key, nothing is reported and scheduleNext() is not called.
        if (securityKey != null) {
          securityKey.getSEModeState(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
              // Any other code, including null, takes the error branch below, which drops the rest
              // of the queue.
              if ("0000".equals(data)) {
                // The provider is built for the file-key instance type with the fixed arguments
                // given here.
                final NativeECCryptoProvider ecCryptoProvider = new NativeECCryptoProvider(
                    KeyClientManager.getKeyClientInstance(),
                    NativeECCryptoProvider.INSTANCE_TYPE_FILE_KEY,
                    "xxx",
                    "xxx");
                Bundle arg = new Bundle();

                // Both the raw bytes and their SHA-256 digest go into the bundle.
                // String.getBytes() uses the platform default charset, which is also what
                // verifyR2Key hashes, so the two must stay in step.
                arg.putByteArray("DATA_SIGN_PLAN_DATA", initPlainData.getBytes());

                try {
                  // getInstance throws only if SHA-256 is unavailable. That case, like any
                  // exception in this block, reports Error, stops the queue and returns without
                  // signing.
                  MessageDigest digestCalc = MessageDigest.getInstance("SHA-256");

                  digestCalc.update(initPlainData.getBytes());

                  arg.putByteArray("DATA_SIGN_DIGEST_DATA", digestCalc.digest());

                } catch (Exception exception) {

                  LogUtils.e(TAG, "processCryptoData, exception: " + exception.toString());

                  if (mUICallback != null) {
                    mUICallback.onTestfunction("message digest", TEST_RESULT_ERROR);
                  }
                  executor.error();
                  if (mUICallback != null) {
                    mUICallback.onError(null);
                  }
                  return;
                }
                // The result arrives in onECDSASignatureReady. The other callbacks of this
                // ECCryptoCallback are empty.
                ecCryptoProvider.processCryptoData("TAG_ECDSA_SIGN", arg,
                    new ECCryptoCallback() {
                      @Override
                      public void onPublicKeyReady(int result, byte[] publicKey) {

                      }

                      @Override
                      public void onECDSASignatureReady(int result, byte[] signature) {
                        // Only STATUS_OK continues. Any other result reports Prepare Signature as
                        // Error and stops the queue.
                        if (result == ECCryptoProvider.STATUS_OK) {
                          // process signature
                          LogUtils.d(TAG,
                              "processCryptoData ok, signature length: " + signature.length);
                          // The hex form is kept so the readback below can search the returned
                          // string for it.
                          final String init_signature = DataUtil.bytesToHexString(signature);

                          int r2_sig_len = signature.length;
                          ByteArrayOutputStream r2_init_data = new ByteArrayOutputStream();

                          // The stored block is exactly 256 bytes. A 72-byte signature gets 184
                          // zero bytes appended. A signature of 256 bytes or more takes the error
                          // branch, so exactly 256 is rejected too.
                          if (r2_sig_len < 256) {
                            try {
                              r2_init_data.write(signature);

                              int padding_len = 256 - r2_sig_len;
                              for (int i = 0; i < padding_len; i++) {
                                r2_init_data.write(0);
                              }
                            } catch (Exception exception) {
                              LogUtils.e(TAG, "initR2Key exception: " + exception.toString());

                              if (mUICallback != null) {
                                mUICallback.onTestfunction("Prepare Signature", TEST_RESULT_ERROR);
                              }
                              executor.error();
                              if (mUICallback != null) {
                                mUICallback.onError(null);
                              }
                              return;
                            }
                            // Writes the padded block at offset 0. The readback is chained from
                            // onWriteDone, so it always sees a completed write.
                            securityKey.writePersoData(0, r2_init_data.toByteArray(),
                                new SecurityKey.SecurityKeyWriteCallback() {
                                  @Override
                                  public void onWriteDone() {
                                    LogUtils.d(TAG, "writePersoData done");
                                    securityKey.readPersoData(0,
                                        new SecurityKey.SecurityKeyDataCallback() {
                                          @Override
                                          public void onDataReady(String data) {
                                            LogUtils.d(TAG, "readPersoData done, data = " + data);

                                            // Uses a substring match rather than equality, because
                                            // the returned text also contains the zero padding
                                            // after the signature.
                                            if (data.contains(init_signature)) {

                                              LogUtils.d(TAG, "readPersoData match");

                                              if (mUICallback != null) {
                                                mUICallback.onTestfunction("initR2Key",
                                                    TEST_RESULT_DONE);
                                              }
                                            } else {
                                              LogUtils.e(TAG, "readPersoData back DO NOT match");

                                              if (mUICallback != null) {
                                                mUICallback.onTestfunction("initR2Key",
                                                    TEST_RESULT_ERROR);
                                              }
                                            }
                                            // Both outcomes advance, so a mismatch is reported but
                                            // verifyR2Key and later queued steps still run.
                                            executor.scheduleNext();
                                          }

                                          @Override
                                          public void onDataNotAvailable(int errorCode, int detail) {
                                            LogUtils.e(TAG, "initR2Key error");

                                            if (mUICallback != null) {
                                              mUICallback.onTestfunction("readPersoData",
                                                  TEST_RESULT_ERROR);
                                            }

                                            executor.error();

                                            if (mUICallback != null) {
                                              mUICallback.onError(null);
                                            }
                                          }

                                        });
                                  }

                                  @Override
                                  public void onWriteFail(int errorCode) {
                                    LogUtils.e(TAG, "initR2Key writePersoData error");

                                    if (mUICallback != null) {
                                      mUICallback.onTestfunction("writePersoData",
                                          TEST_RESULT_ERROR);
                                    }

                                    executor.error();

                                    if (mUICallback != null) {
                                      mUICallback.onError(null);
                                    }
                                  }

                                });
                          } else {
                            // This branch handles signatures whose length is not under 256 bytes.
                            LogUtils.e(TAG, "initR2Key init data length is greater than 256 bytes");

                            if (mUICallback != null) {
                              mUICallback.onTestfunction("Prepare Signature", TEST_RESULT_ERROR);
                            }
                            executor.error();
                            if (mUICallback != null) {
                              mUICallback.onError(null);
                            }
                          }
                        } else {
                          LogUtils.e(TAG, "processCryptoData : signature sign failed");
                          if (mUICallback != null) {
                            mUICallback.onTestfunction("Prepare Signature", TEST_RESULT_ERROR);
                          }
                          executor.error();
                          if (mUICallback != null) {
                            mUICallback.onError(null);
                          }
                        }
                      }

                      @Override
                      public void onECDHSharedSecretReady(int result, byte[] sharedSecret,
                          byte[] signature) {

                      }

                      @Override
                      public void onECDSAVerify(int result, boolean ret) {

                      }
                    });
              } else {
                LogUtils.e(TAG, "getSEModeState error" + data);

                if (mUICallback != null) {
                  mUICallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
                }

                executor.error();

                if (mUICallback != null) {
                  mUICallback.onError(null);
                }
              }

            }

            @Override
            public void onDataNotAvailable(int errorCode, int detail) {
              LogUtils.e(TAG, "getSEModeState error");

              if (mUICallback != null) {
                mUICallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
              }

              executor.error();

              if (mUICallback != null) {
                mUICallback.onError(null);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Overwrites perso data at offset 0 with 256 zero bytes and checks the readback, only when the
   * mode code is 0000. As in initR2Key, a readback mismatch is reported as Error but still
   * advances, while other failures stop the queue.
   */
  private void resetR2Key(KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("resetR2Key", TEST_RESULT_START);
        }

        final SecurityKey securityKey = keyClient.getSecurityKey();
        if (securityKey != null) {
          securityKey.getSEModeState(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
              if ("0000".equals(data)) {

                ByteArrayOutputStream r2_init_data = new ByteArrayOutputStream();

                // ByteArrayOutputStream.write(int) keeps the low 8 bits, so this yields 256 zero
                // bytes.
                for (int i = 0; i < 256; i++) {
                  r2_init_data.write(0);
                }
                securityKey.writePersoData(0, r2_init_data.toByteArray(),
                    new SecurityKey.SecurityKeyWriteCallback() {
                      @Override
                      public void onWriteDone() {

                        LogUtils.d(TAG, "writePersoData done");

                        securityKey.readPersoData(0,
                            new SecurityKey.SecurityKeyDataCallback() {
                              @Override
                              public void onDataReady(String data) {
                                LogUtils.d(TAG, "readPersoData done, data = " + data);

                                // Only the first six characters of the returned string are
                                // compared, so a reply that starts with zeros passes even if later
                                // bytes differ.
                                if (data.startsWith("000000")) {

                                  LogUtils.d(TAG, "readPersoData match");

                                  if (mUICallback != null) {
                                    mUICallback.onTestfunction("resetR2Key", TEST_RESULT_DONE);
                                  }
                                } else {
                                  LogUtils.e(TAG, "readPersoData back DO NOT match");

                                  if (mUICallback != null) {
                                    mUICallback.onTestfunction("resetR2Key", TEST_RESULT_ERROR);
                                  }
                                }
                                executor.scheduleNext();
                              }

                              @Override
                              public void onDataNotAvailable(int errorCode, int detail) {
                                LogUtils.e(TAG, "resetR2Key error");

                                if (mUICallback != null) {
                                  mUICallback.onTestfunction("readPersoData", TEST_RESULT_ERROR);
                                }

                                executor.error();

                                if (mUICallback != null) {
                                  mUICallback.onError(null);
                                }
                              }

                            });

                      }

                      @Override
                      public void onWriteFail(int errorCode) {
                        LogUtils.e(TAG, "resetR2Key writePersoData error");

                        if (mUICallback != null) {
                          mUICallback.onTestfunction("writePersoData", TEST_RESULT_ERROR);
                        }

                        executor.error();

                        if (mUICallback != null) {
                          mUICallback.onError(null);
                        }
                      }

                    });
              } else {
                LogUtils.e(TAG, "getSEModeState error" + data);

                if (mUICallback != null) {
                  mUICallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
                }

                executor.error();

                if (mUICallback != null) {
                  mUICallback.onError(null);
                }
              }
            }

            @Override
            public void onDataNotAvailable(int errorCode, int detail) {
              LogUtils.e(TAG, "getSEModeState error");

              if (mUICallback != null) {
                mUICallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
              }

              executor.error();

              if (mUICallback != null) {
                mUICallback.onError(null);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Sends the command through CmdManager. Success advances the queue, and any other result code
   * reports Error and stops it.
   */
  private void setBTUserMode(KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("setBTUserMode", TEST_RESULT_START);
        }

        CmdManager.setBTUserMode(keyClient, new CmdProcessor.CmdResultCallback() {
          @Override
          public void onSuccess(int resultCode, byte[] data) {
            if (resultCode == CmdResultCode.SUCCESS) {
              if (mUICallback != null) {
                mUICallback.onTestfunction("setBTUserMode", TEST_RESULT_DONE);
              }
            } else {
              LogUtils.e(TAG, "setBTUserMode error, status = " + CmdResultCode.printResultCode(resultCode));

              if (mUICallback != null) {
                mUICallback.onTestfunction("setBTUserMode", TEST_RESULT_ERROR);
              }
            }

            // resetBind(null) runs after every result, success or not, and before the queue
            // decides whether to continue.
            keyClient.resetBind(null);

            if (resultCode == CmdResultCode.SUCCESS) {
              executor.scheduleNext();
            } else {
              executor.error();
              if (mUICallback != null) {
                mUICallback.onError(null);
              }
            }

          }
        });
      }
    });
  }

  /**
   * The body only starts the connection. The step completes when mConnectCallback.onConnected
   * advances the queue, so start() must have registered that callback first.
   */
  private void testConnect(final Context context, final String mac) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("Connect", TEST_RESULT_START);
        }
        // Uses the shared client instance rather than a parameter, so connect and disconnect
        // always act on the same client.
        KeyClientManager.getKeyClientInstance().connect(context, mac, null);
        LogUtils.d(TAG, "test connect start");
      }
    });
  }

  /**
   * Queues two steps: a write at offset 672 through the client's security key, and a read of
   * offset 672 through mSecurityKey.
   */
  private void testDataRWV1(KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("writeData", TEST_RESULT_START);
        }
        final SecurityKey securityKey = keyClient.getSecurityKey();
        if (securityKey != null) {
          ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();

          for (int i = 0; i < 256; i++) {
            dataBytes.write(0xAA);
          }
          securityKey.writeDataInternal(672, null, new SecurityKey.SecurityKeyWriteCallback() {
            @Override
            public void onWriteDone() {

            }

            @Override
            public void onWriteFail(int errorCode) {

            }
          });
        }
      }
    });

    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("readData", TEST_RESULT_START);
        }

        // mSecurityKey is only set after a bind-info step succeeds. Without it the read is skipped
        // and the queue still advances.
        if (mSecurityKey != null) {
          mSecurityKey.readData(672, new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
              LogUtils.d(TAG, "readData: " + data);

              if (mUICallback != null) {
                mUICallback.onTestfunction("readData", TEST_RESULT_DONE);
              }

              executor.scheduleNext();
            }

            @Override
            public void onDataNotAvailable(int errorCode, int detail) {
              if (mUICallback != null) {
                mUICallback.onTestfunction("readData", TEST_RESULT_ERROR + ": see log");
              }
              executor.error();
              if (mUICallback != null) {
                mUICallback.onError(null);
              }
            }
          });
        } else {
          LogUtils.d(TAG, "bypass readData, R2SecurityKey null");
          executor.scheduleNext();
        }
      }
    });
  }

  /**
   * Queues a write of a fixed value at offset 672 followed by a read of the same offset, both
   * through mSecurityKey. Each step is skipped, with the queue advancing, while mSecurityKey is
   * null.
   */
  private void testDataRWV2(KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("writeData", TEST_RESULT_START);
        }

        if (mSecurityKey != null) {
          // getBytes() on the literal yields one byte per character, so the device receives the
          // characters of the string, not bytes decoded from its hex digits.
          mSecurityKey.writeData(672, "0002000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".getBytes(),
              new SecurityKey.SecurityKeyWriteCallback() {
                @Override
                public void onWriteDone() {
                  if (mUICallback != null) {
                    mUICallback.onTestfunction("writeData", TEST_RESULT_DONE);
                  }

                  executor.scheduleNext();
                }

                @Override
                public void onWriteFail(int errorCode) {
                  if (mUICallback != null) {
                    mUICallback.onTestfunction("writeData", TEST_RESULT_ERROR + ": see log");
                  }
                  executor.error();
                  if (mUICallback != null) {
                    mUICallback.onError(null);
                  }
                }
              });
        } else {
          LogUtils.d(TAG, "bypass writeData, R2SecurityKey null");
          executor.scheduleNext();
        }
      }
    });

    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("readData", TEST_RESULT_START);
        }

        if (mSecurityKey != null) {
          mSecurityKey.readData(672, new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
              LogUtils.d(TAG, "readData: " + data);

              if (mUICallback != null) {
                mUICallback.onTestfunction("readData", TEST_RESULT_DONE);
              }

              executor.scheduleNext();
            }

            @Override
            public void onDataNotAvailable(int errorCode, int detail) {
              if (mUICallback != null) {
                mUICallback.onTestfunction("readData", TEST_RESULT_ERROR + ": see log");
              }
              executor.error();
              if (mUICallback != null) {
                mUICallback.onError(null);
              }
            }
          });
        } else {
          LogUtils.d(TAG, "bypass readData, R2SecurityKey null");
          executor.scheduleNext();
        }
      }
    });
  }

  /**
   * Derives a shared secret from mSessionHandle plus fixed filler. With bBypassError set, a
   * failure counts as Done and the queue advances. Otherwise a failure stops the queue.
   */
  private void testDeriveSharedSecretV1(final KeyClient keyClient, final boolean bBypassError) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("deriveSharedSecret", TEST_RESULT_START);
        }
        final SecurityKey securityKey = keyClient.getSecurityKey();
        if (securityKey != null) {
          {
            // StringBuffer.append(null) appends the four characters "null", so running this before
            // any session has been established still sends a 140-character input.
            StringBuffer buf = new StringBuffer();
            buf.append(mSessionHandle);

            // With an eight-character handle from testEstablishSession, the input is 8 + 136 = 144
            // characters.
            for (int i = 0; i < 136; i++) {
              buf.append('b');
            }
            securityKey
                .deriveSharedSecretInternal(
                    buf.toString(),
                    new SecurityKey.SecurityKeyDataCallback() {
                      @Override
                      public void onDataReady(
                          String data) {
                        LogUtils.d(
                            TAG,
                            "deriveSharedSecret data = "
                                + data);

                        if (mUICallback != null) {
                          mUICallback.onTestfunction("deriveSharedSecret", TEST_RESULT_DONE);
                        }

                        executor.scheduleNext();
                      }

                      @Override
                      public void onDataNotAvailable(
                          int errorCode, int detail) {
                        // testPreambleError sets this flag, so repeated derivations that fail do
                        // not end its loop early.
                        if (bBypassError) {

                          if (mUICallback != null) {
                            mUICallback.onTestfunction("deriveSharedSecret", TEST_RESULT_DONE);
                          }
                          executor.scheduleNext();
                        } else {
                          LogUtils.e(
                              TAG,
                              "deriveSharedSecret error");

                          if (mUICallback != null) {
                            mUICallback.onTestfunction("deriveSharedSecret", TEST_RESULT_ERROR);
                          }

                          executor.error();

                          if (mUICallback != null) {
                            mUICallback.onError(null);
                          }
                        }
                      }

                    });
          }
        }
      }
    });
  }

  /**
   * Sends a fixed hex string to deriveSharedSecret through mSecurityKey and advances on success.
   * It is skipped while mSecurityKey is null.
   */
  private void testDeriveSharedSecretV2(KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("deriveSharedSecret", TEST_RESULT_START);
        }

        if (mSecurityKey != null) {
          mSecurityKey
              .deriveSharedSecret(
                  "0446f560cef04d34674fe99f839aa0c68c43498280da4727ec914450a6cfe12e5a43e2452d6ac5fece6060db857cd59aaba7cb2c15ef2cd7dee6f1e028a23a4991",
                  new SecurityKey.SecurityKeyDataCallback() {
                    @Override
                    public void onDataReady(
                        String data) {
                      LogUtils.d(
                          TAG,
                          "deriveSharedSecret returned data = "
                              + data);

                      if (mUICallback != null) {
                        mUICallback.onTestfunction("deriveSharedSecret", TEST_RESULT_DONE);
                      }

                      executor.scheduleNext();
                    }

                    @Override
                    public void onDataNotAvailable(
                        int errorCode, int detail) {
                      if (mUICallback != null) {
                        mUICallback.onTestfunction("deriveSharedSecret", TEST_RESULT_ERROR + ": see log");
                      }

                      executor.error();

                      if (mUICallback != null) {
                        mUICallback.onError(null);
                      }
                    }

                  });
        } else {
          LogUtils.d(TAG, "bypass deriveSharedSecret, R2SecurityKey null");
          executor.scheduleNext();
        }
      }
    });
  }

  /**
   * The body only asks for the disconnect. The step completes in mConnectCallback.onDisconnected.
   */
  private void testDisconnect() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("Disconnect", TEST_RESULT_START);
        }

        // Must be set before disconnect(), because the disconnect event may arrive before this
        // method returns, and without the flag it would be ignored.
        mWaitForDisconnect = true;

        KeyClientManager.getKeyClientInstance().disconnect();
      }
    });
  }

  /**
   * Completes only when discovery reports it has finished. Each device found in the meantime is
   * only logged.
   */
  private void testDiscovery() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("startDiscovery", TEST_RESULT_START);
        }
        // The callback is passed per call, so it is separate from the connect callback registered
        // in start().
        KeyClientManager.getKeyClientInstance().startDiscovery(new KeyClient.DiscoveryCallback() {
          @Override
          public void onDiscovered(KeyClient.KeyDevice device) {
            LogUtils.d(TAG, "onDiscovered: found " + device.getName());
          }

          @Override
          public void onDiscoverStart() {
            LogUtils.d(TAG, "onDiscoverStart");
          }

          @Override
          public void onDiscoverFinished() {
            LogUtils.d(TAG, "onDiscoverFinished");

            if (mUICallback != null) {
              mUICallback.onTestfunction("startDiscovery", TEST_RESULT_DONE);
            }

            executor.scheduleNext();
          }
        });
      }
    });
  }

  /**
   * Opens a session, stores part of the reply as mSessionHandle and, when bCloseSession is true,
   * closes that session again before advancing. Any failure stops the queue.
   */
  private void testEstablishSession(final KeyClient keyClient, final boolean bCloseSession) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("establishSession", TEST_RESULT_START);
        }

        final SecurityKey securityKey = keyClient.getSecurityKey();

        securityKey.establishSession(new SecurityKey.SecurityKeyDataCallback() {
          @Override
          public void onDataReady(String data) {
            LogUtils.d(TAG, "establishSession: " + data);
            // Takes the eight characters at indexes 224 to 231 of the reply. A reply shorter than
            // 232 characters throws StringIndexOutOfBoundsException inside the callback, and then
            // no advance happens.
            mSessionHandle = data.substring(224, 232);
            // When the session is closed here, mSessionHandle still holds its handle for later
            // steps.
            if (bCloseSession) {
              securityKey
                  .closeSession(
                      mSessionHandle,
                      new SecurityKey.SecurityKeyWriteCallback() {
                        @Override
                        public void onWriteDone() {
                          LogUtils.d(
                              TAG,
                              "closeSession done");

                          if (mUICallback != null) {
                            mUICallback.onTestfunction("establishSession", TEST_RESULT_DONE);
                          }
                          executor.scheduleNext();
                        }

                        @Override
                        public void onWriteFail(
                            int errorCode) {
                          if (mUICallback != null) {
                            mUICallback.onTestfunction("closeSession", TEST_RESULT_ERROR);
                          }
                          executor.error();
                          if (mUICallback != null) {
                            mUICallback.onError(null);
                          }
                        }

                      });
            } else {
              if (mUICallback != null) {
                mUICallback.onTestfunction("establishSession", TEST_RESULT_DONE);
              }
              executor.scheduleNext();
            }
          }

          @Override
          public void onDataNotAvailable(int errorCode, int detail) {
            if (mUICallback != null) {
              mUICallback.onTestfunction("establishSession", TEST_RESULT_ERROR);
            }
            executor.error();
            if (mUICallback != null) {
              mUICallback.onError(null);
            }
          }
        });
      }
    });
  }

  /**
   * Reads the firmware version and logs it. Success advances without reporting Done, and only a
   * failure is reported to the UI.
   */
  private void testFWVersion(KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("getSEFwVersion", TEST_RESULT_START);
        }

        final SecurityKey securityKey = keyClient.getSecurityKey();
        if (securityKey != null) {
          securityKey.getSEFwVersion(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
              LogUtils.d(TAG, "SE FW version = " + data);

              executor.scheduleNext();
            }

            @Override
            public void onDataNotAvailable(int errorCode, int detail) {
              LogUtils.e(TAG, "getSEFwVersion error");

              if (mUICallback != null) {
                mUICallback.onTestfunction("getSEFwVersion", TEST_RESULT_ERROR);
              }

              executor.error();

              if (mUICallback != null) {
                mUICallback.onError(null);
              }
            }

          });
        }
      }
    });
  }

  /**
   * Casts the client's security key to R2SecurityKey and requests 256 random bytes. The reply is
   * only logged.
   */
  private void testGenRandKey(KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("genRandKey", TEST_RESULT_START);
        }

        ((R2SecurityKey)keyClient.getSecurityKey()).genRandKey(256,
            new SecurityKey.SecurityKeyDataCallback() {
              @Override
              public void onDataReady(String data) {
                LogUtils.d(TAG, "genRandKey data: " + data);

                if (mUICallback != null) {
                  mUICallback.onTestfunction("genRandKey", TEST_RESULT_DONE);
                }

                executor.scheduleNext();
              }

              @Override
              public void onDataNotAvailable(int errorCode, int detail) {
                if (mUICallback != null) {
                  mUICallback.onTestfunction("genRandKey", TEST_RESULT_ERROR);
                }
                executor.error();
                if (mUICallback != null) {
                  mUICallback.onError(null);
                }
              }
            });
      }
    });
  }

  /**
   * Writes a fixed host public key, then reads the mode code. It reports Done and advances only on
   * the exact value 0100. With no security key it logs and advances without testing.
   */
  private void testHostKey(final KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("setSEHostPublicKey", TEST_RESULT_START);
        }

        final SecurityKey securityKey = keyClient.getSecurityKey();
        if (securityKey != null) {
          securityKey.setSEHostPublicKey(
              "d1ccc5069a4a478e29bb934f2c6cda57c32b8b6a4d7666dc7a6729280b3699733af2267259eb1ef051bac8e88a6ccaafe2b5ed8fb28e35bfe373aed8d6a9851a",
              new SecurityKey.SecurityKeyWriteCallback() {
                @Override
                public void onWriteDone() {
                  securityKey.getSEModeState(
                      new SecurityKey.SecurityKeyDataCallback() {
                        @Override
                        public void onDataReady(
                            String data) {
                          // Any other returned value neither reports nor advances, so the sequence
                          // stays on this step.
                          if ("0100".equals(data)) {

                            LogUtils.d(
                                TAG,
                                "state transited to PERSO");

                            if (mUICallback != null) {
                              mUICallback.onTestfunction("setSEHostPublicKey", TEST_RESULT_DONE);
                            }
                            executor.scheduleNext();
                          }
                        }

                        @Override
                        public void onDataNotAvailable(
                            int errorCode, int detail) {
                          LogUtils.e(
                              TAG,
                              "setSEHostPublicKey getSEModeState error");

                          if (mUICallback != null) {
                            mUICallback.onTestfunction("setSEHostPublicKey", TEST_RESULT_ERROR);
                          }

                          executor.error();
                          if (mUICallback != null) {
                            mUICallback.onError(null);
                          }
                        }

                      });
                }

                @Override
                public void onWriteFail(int errorCode) {
                  LogUtils.e(TAG, "setSEHostPublicKey error");

                  if (mUICallback != null) {
                    mUICallback.onTestfunction("setSEHostPublicKey", TEST_RESULT_ERROR);
                  }
                  executor.error();

                  if (mUICallback != null) {
                    mUICallback.onError(null);
                  }
                }
              });
        } else {
          LogUtils.e(TAG, "SecurityKey is null, bypass");
          executor.scheduleNext();
        }
      }
    });
  }

  /**
   * With mode code 0000 it writes 256 bytes of 0xAA to perso data at offset 0 and reads them back.
   * In any other mode it expects the perso read itself to fail.
   */
  private void testPersoReadWrite(final KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("testPersoReadWrite", TEST_RESULT_START);
        }
        final SecurityKey securityKey = keyClient.getSecurityKey();
        if (securityKey != null) {
          securityKey.getSEModeState(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
              // The readback in this branch is not compared with what was written. Any successful
              // read counts as Done.
              if ("0000".equals(data)) {

                ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();

                for (int i = 0; i < 256; i++) {
                  dataBytes.write(0xAA);
                }
                securityKey.writePersoData(0, dataBytes.toByteArray(), new SecurityKey.SecurityKeyWriteCallback() {
                  @Override
                  public void onWriteDone() {

                    LogUtils.d(TAG, "writePersoData done");
                    securityKey.readPersoData(0, new SecurityKey.SecurityKeyDataCallback() {
                      @Override
                      public void onDataReady(String data) {
                        LogUtils.d(TAG, "readPersoData done, data = " + data);

                        if (mUICallback != null) {
                          mUICallback.onTestfunction("readPersoData", TEST_RESULT_DONE);
                        }

                        executor.scheduleNext();
                      }

                      @Override
                      public void onDataNotAvailable(int errorCode, int detail) {
                        LogUtils.e(TAG, "readPersoData error");

                        if (mUICallback != null) {
                          mUICallback.onTestfunction("readPersoData", TEST_RESULT_ERROR);
                        }

                        executor.error();

                        if (mUICallback != null) {
                          mUICallback.onError(null);
                        }
                      }

                    });

                  }

                  @Override
                  public void onWriteFail(int errorCode) {
                    LogUtils.e(TAG, "writePersoData error");

                    if (mUICallback != null) {
                      mUICallback.onTestfunction("writePersoData", TEST_RESULT_ERROR);
                    }

                    executor.error();

                    if (mUICallback != null) {
                      mUICallback.onError(null);
                    }

                  }
                });
              } else {
                // The meaning is inverted here: a successful read outside mode 0000 counts as an
                // Error and stops the queue.
                securityKey.readPersoData(0, new SecurityKey.SecurityKeyDataCallback() {
                  @Override
                  public void onDataReady(String data) {
                    LogUtils.e(TAG, "readPersoData done, data = " + data);

                    LogUtils.e(TAG, "readPersoData error");

                    if (mUICallback != null) {
                      mUICallback.onTestfunction("readPersoData", TEST_RESULT_ERROR);
                    }

                    executor.error();

                    if (mUICallback != null) {
                      mUICallback.onError(null);
                    }

                  }

                  @Override
                  public void onDataNotAvailable(int errorCode, int detail) {
                    // A failed read is the expected outcome in this mode, so it is reported as
                    // Done and the queue advances.
                    LogUtils.d(TAG, "readPersoData error");

                    if (mUICallback != null) {
                      mUICallback.onTestfunction("readPersoData", TEST_RESULT_DONE);
                    }

                    executor.scheduleNext();

                  }

                });

              }
            }

            @Override
            public void onDataNotAvailable(int errorCode, int detail) {
              LogUtils.e(TAG, "getSEModeState error");

              if (mUICallback != null) {
                mUICallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
              }

              executor.error();

              if (mUICallback != null) {
                mUICallback.onError(null);
              }
            }
          });
        }
      }
    });
  }


  /**
   * Queues 11 pairs of steps, 22 steps in all. Each pair opens a session without closing it, then
   * derives a shared secret with errors bypassed, so the pairs keep running when derivation starts
   * failing.
   */
  private void testPreambleError() {
    for (int i = 0; i < 11; i++) {
      testEstablishSession(KeyClientManager.getKeyClientInstance(), false);
      testDeriveSharedSecretV1(KeyClientManager.getKeyClientInstance(),
          true);
    }
  }


  /**
   * Requests the bind info, logs its five string entries and stores the client's security key in
   * mSecurityKey for later steps.
   */
  private void testRequestBindInfo(final KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("requestBindInfo", TEST_RESULT_START);
        }

        keyClient.requestBindInfo(new KeyClient.RequestBindInfoCallback() {
          @Override
          public void onRequestSuccess(Bundle bd) {
            LogUtils.d(TAG, "SE State: "
                + bd.getString("BIND_DATA_SE_STATE"));
            LogUtils.d(TAG, "SE Public Key: "
                + bd.getString("BIND_DATA_SE_KEY"));
            LogUtils.d(TAG, "SE Service Public Key: "
                + bd.getString("BIND_DATA_SERVICE_KEY"));
            LogUtils.d(TAG, "SE User Public Key: "
                + bd.getString("BIND_DATA_USER_KEY"));
            LogUtils.d(TAG, "SE Host Public Key: "
                + bd.getString("BIND_DATA_HOST_KEY"));

            // The cast assumes the client hands out an R2SecurityKey. Any other type throws
            // ClassCastException here, and the queue does not advance.
            mSecurityKey = (R2SecurityKey) keyClient.getSecurityKey();

            if (mUICallback != null) {
              mUICallback.onTestfunction("requestBindInfo", TEST_RESULT_DONE);
            }

            executor.scheduleNext();
          }

          @Override
          public void onBindFail(int errorCode) {
            LogUtils.e(TAG, "requestBind fail: " + errorCode);

            if (mUICallback != null) {
              mUICallback.onTestfunction("requestBindInfo", TEST_RESULT_ERROR);
            }

            executor.error();

            if (mUICallback != null) {
              mUICallback.onError(null);
            }
          }

        });
      }
    });
  }

  /**
   * Installs the host-key crypto provider from IxKeyManager on the client, reads the host public
   * key from it and binds with a fixed service key and that host key. It advances only from
   * onBindSuccess.
   */
  private void testSecureBind(final KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("secureBind", TEST_RESULT_START);
        }

        // The provider from IxKeyManager is cast to KeyClientHostKeyCryptoProvider. A null result
        // takes the warning branch at the end.
        KeyClientHostKeyCryptoProvider hostKeyProvider = (KeyClientHostKeyCryptoProvider) IxKeyManager
            .getInstance()
            .getHostKeyCryptoProvider();
        if (hostKeyProvider != null) {
          keyClient.setHostKeyCryptoProvider(hostKeyProvider);

          ECCryptoProvider ecCryptProvider = hostKeyProvider
              .getECCryptoProvider(null);

          if (ecCryptProvider != null) {
            // Only onPublicKeyReady is overridden. The result code it receives is not checked
            // before the key bytes are used.
            ecCryptProvider.processCryptoData(
                "TAG_PUBLIC_KEY", null,
                new SimpleECCryptoCallback() {
                  @Override
                  public void onPublicKeyReady(int returnCode,
                      byte[] publicKey) {
                    Bundle arg = new Bundle();
                    arg.putString("BIND_DATA_SERVICE_KEY",
                        "96b8a42f551ff68d3adf257a108c9bf2da6b2e613a634f031942d45e517c05cbefef15c96d427bba9be5bbfa5de0f7296bb05121cacf56a818de5f54942fe53b");

                    // A 65-byte key yields 130 hex characters, and substring(2) drops the first
                    // byte to leave 128. A 64-byte key is used as it is. Any other length leaves
                    // BIND_DATA_HOST_KEY out of the bundle.
                    if (publicKey.length == 65) {
                      arg.putString("BIND_DATA_HOST_KEY",
                          DataUtil
                              .bytesToHexString(publicKey)
                              .substring(2));
                    } else if (publicKey.length == 64) {
                      arg.putString("BIND_DATA_HOST_KEY",
                          DataUtil
                              .bytesToHexString(publicKey));
                    }

                    // The bundle carries the fixed service key and the host key read above.
                    keyClient.secureBind(arg,
                        new KeyClient.SecureBindCallback() {
                          @Override
                          public void onBindSuccess(String data) {
                            if (mUICallback != null) {
                              mUICallback.onTestfunction("secureBind", TEST_RESULT_DONE);
                            }

                            executor.scheduleNext();
                          }

                          @Override
                          public void onBindFail(int errorCode) {
                            LogUtils.e(TAG, "secureBind error, reason=" + errorCode);
                            if (mUICallback != null) {
                              mUICallback.onTestfunction("secureBind", TEST_RESULT_ERROR);
                            }
                            executor.error();

                            if (mUICallback != null) {
                              mUICallback.onError(null);
                            }
                          }
                        });
                  }

                });
          } else {
            LogUtils.e(TAG, "requestBind fail: ECCryptoProvider null");
            if (mUICallback != null) {
              mUICallback.onTestfunction("secureBind", TEST_RESULT_ERROR);
            }

            executor.error();

            if (mUICallback != null) {
              mUICallback.onError(null);
            }
          }
        } else {
          // This branch only logs a warning. It neither advances nor stops the queue.
          LogUtils.w(TAG, "testSecureBind: no hostKeyProvider");
        }
      }
    });
  }

  /**
   * With mode code 0000 it sets a fixed service public key and reads it back. In any other mode it
   * only reads the current one. Both paths advance on a successful read.
   */
  private void testServicePublicKey(final KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("testServicePublicKey", TEST_RESULT_START);
        }
        final SecurityKey securityKey = keyClient.getSecurityKey();
        if (securityKey != null) {
          securityKey.getSEModeState(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
              // The readback is only logged, not compared with the key just written.
              if ("0000".equals(data)) {
                securityKey.setServicePublicKey(
                    "96b8a42f551ff68d3adf257a108c9bf2da6b2e613a634f031942d45e517c05cbefef15c96d427bba9be5bbfa5de0f7296bb05121cacf56a818de5f54942fe53b",
                    new SecurityKey.SecurityKeyWriteCallback() {
                      @Override
                      public void onWriteDone() {
                        securityKey
                            .getServicePublicKey(
                                new SecurityKey.SecurityKeyDataCallback() {
                                  @Override
                                  public void onDataReady(
                                      String data) {
                                    LogUtils.d(
                                        TAG,
                                        "SE Service key = "
                                            + data);

                                    if (mUICallback != null) {
                                      mUICallback.onTestfunction("getServicePublicKey", TEST_RESULT_DONE);
                                    }

                                    executor.scheduleNext();
                                  }

                                  @Override
                                  public void onDataNotAvailable(
                                      int errorCode, int detail) {
                                    LogUtils.e(
                                        TAG,
                                        "setServicePublicKey error");

                                    if (mUICallback != null) {
                                      mUICallback.onTestfunction("getServicePublicKey", TEST_RESULT_ERROR);
                                    }
                                    executor.error();

                                    if (mUICallback != null) {
                                      mUICallback.onError(null);
                                    }
                                  }

                                });
                      }

                      @Override
                      public void onWriteFail(int errorCode) {
                        LogUtils.e(TAG, "setServicePublicKey error");

                        if (mUICallback != null) {
                          mUICallback.onTestfunction("setServicePublicKey", TEST_RESULT_ERROR);
                        }
                        executor.error();

                        if (mUICallback != null) {
                          mUICallback.onError(null);
                        }
                      }

                    });
              } else {
                // In this branch the key is not written. A read failure still stops the queue.
                securityKey.getServicePublicKey(new SecurityKey.SecurityKeyDataCallback() {
                  @Override
                  public void onDataReady(String data) {
                    LogUtils.d(
                        TAG,
                        "SE Service key = "
                            + data);

                    if (mUICallback != null) {
                      mUICallback.onTestfunction("getServicePublicKey", TEST_RESULT_DONE);
                    }

                    executor.scheduleNext();
                  }

                  @Override
                  public void onDataNotAvailable(int errorCode, int detail) {
                    LogUtils.e(
                        TAG,
                        "setServicePublicKey error");

                    if (mUICallback != null) {
                      mUICallback.onTestfunction("getServicePublicKey", TEST_RESULT_ERROR);
                    }
                    executor.error();

                    if (mUICallback != null) {
                      mUICallback.onError(null);
                    }
                  }
                });
              }
            }

            @Override
            public void onDataNotAvailable(int errorCode, int detail) {
              LogUtils.e(
                  TAG,
                  "getSEModeState error");

              if (mUICallback != null) {
                mUICallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
              }
              executor.error();

              if (mUICallback != null) {
                mUICallback.onError(null);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Writes a fixed user key pair, then reads the device's user public key and logs it. A failure
   * in either call stops the queue.
   */
  private void testSetUserKey(final KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("testSetUserKey", TEST_RESULT_START);
        }
        final SecurityKey securityKey = keyClient.getSecurityKey();
        if (securityKey != null) {
          securityKey
              .setUserKeyPair(
                  "01b0f275755221834986b262796c9effe60d41d829bb86d0cec361a8a9484111f9b060259b027d77610b276516a08a70695bd7eac1c5aec8cf2a5d96c5f4f91d54f045d0c5572d6fbf63cec553850e5d09dd8aad032fc4d9aa08e44d0c21d48594b3aa02c90ee61829bce8b73b63bd74204d0e9d5fdb0a1c59f3aa73442f6cdce6d5b9f1db7edac59ce44c4e86cd9666198becc9ffae5234a54d16555f6fd66c74a8c20ffa63b0ee56a4154bd08056ba75b714a587ba386e23a7c76909e61408d7e4917bc63d1dfbbf8659cb5540ed35aac52e5b0dee38a9aeaef94bbfeb6ea484760390af46f1affae34d2e07ded7f275b1",
                  new SecurityKey.SecurityKeyWriteCallback() {
                    @Override
                    public void onWriteDone() {
                      // Chained from onWriteDone, so the read always follows a completed write.
                      securityKey
                          .getSEUserPublicKey(
                              new SecurityKey.SecurityKeyDataCallback() {
                                @Override
                                public void onDataReady(
                                    String data) {
                                  LogUtils.d(
                                      TAG,
                                      "getSEUserPublicKey readback = "
                                          + data);

                                  if (mUICallback != null) {
                                    mUICallback.onTestfunction("setUserKeyPair", TEST_RESULT_DONE);
                                  }

                                  executor.scheduleNext();
                                }

                                @Override
                                public void onDataNotAvailable(
                                    int errorCode, int detail) {
                                  LogUtils.e(
                                      TAG,
                                      "getSEUserPublicKey fail");

                                  if (mUICallback != null) {
                                    mUICallback.onTestfunction("setUserKeyPair", TEST_RESULT_ERROR);
                                  }

                                  executor.error();

                                  if (mUICallback != null) {
                                    mUICallback.onError(null);
                                  }
                                }

                              });
                    }

                    @Override
                    public void onWriteFail(int errorCode) {
                      LogUtils.e(TAG, "setUserKeyPair fail");

                      if (mUICallback != null) {
                        mUICallback.onTestfunction("setUserKeyPair", TEST_RESULT_ERROR);
                      }

                      executor.error();

                      if (mUICallback != null) {
                        mUICallback.onError(null);
                      }
                    }
                  });
        }
      }
    });
  }


  /**
   * Asks mSecurityKey to sign a fixed hex string and logs the reply. It is skipped, with the queue
   * advancing, while mSecurityKey is null.
   */
  private void testSign(final KeyClient keyClient) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("sign", TEST_RESULT_START);
        }

        if (mSecurityKey != null) {
          mSecurityKey.sign("152224e3095fe6678a6f6712c9775f5ecb6f47eb5841cfdaa02a04e4384593f6",
              new SecurityKey.SecurityKeyDataCallback() {
                @Override
                public void onDataReady(String data) {
                  LogUtils.d(TAG, "sign returned data = " + data);

                  if (mUICallback != null) {
                    mUICallback.onTestfunction("sign", TEST_RESULT_DONE);
                  }

                  executor.scheduleNext();
                }

                @Override
                public void onDataNotAvailable(int errorCode, int detail) {
                  if (mUICallback != null) {
                    mUICallback.onTestfunction("sign", TEST_RESULT_ERROR + ": see log");
                  }

                  executor.error();

                  if (mUICallback != null) {
                    mUICallback.onError(null);
                  }
                }
              });
        } else {
          LogUtils.d(TAG, "bypass sign, R2SecurityKey null");
          executor.scheduleNext();
        }
      }
    });
  }

  /**
   * The final step reports onStop and "Finish". It never calls scheduleNext(), so mActiveRunnable
   * stays set, and steps queued afterwards wait until something else advances the queue or stop()
   * resets it.
   */
  private void testStop() {
    executor.execute(new Runnable() {

      @Override
      public void run() {
        LogUtils.d(TAG, "test finish");

        if (mUICallback != null) {
          mUICallback.onStop();
        }

        if (mUICallback != null) {
          mUICallback.onTestfunction("Test", "Finish");
        }
      }
    });
  }

  /**
   * Generates a user key pair when the mode code is 0100: with a fixed reserve input if
   * bReserveUserKey is true, otherwise without input. After generation it requires the code to
   * read 0200. In any other mode it expects generation to fail.
   */
  private void testUserKey(final KeyClient keyClient,
      final boolean bReserveUserKey) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("testUserKey", TEST_RESULT_START);
        }

        final SecurityKey securityKey = keyClient.getSecurityKey();
        if (securityKey != null) {
          securityKey.getSEModeState(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
              // The rest of this method branches on this exact code, so the step must follow one
              // that reaches it, such as testHostKey.
              if ("0100".equals(data)) {

                // The byte buffer filled below is built but not passed to the call, which sends
                // only the fixed hex string.
                if (bReserveUserKey) {
                  ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();

                  for (int i = 0; i < 162; i++) {
                    dataBytes.write(0xAA);
                  }
                  securityKey
                      .genUserKeyPairReserve(
                          "02605f4c5d1530d79ece1e3d831a925dd9209f9819cb533cdf3c24c166d5371c6c6c6bb459d6ca2d7b17730a54ab619ff8e5f205c73db9ae78bd9b7d4e049fd39e69f68c175cb9b824217e8050d409878e6c335c60221a70ac1d16e02a01c2e53a9050c2e0a718af3260ed621c70424202e9d0933109f11ea2229079f094fcdd814b3af01ca5f1d17672649c243405095a9f0c7f7de0e9d222719175b6aa3b920321",
                          new SecurityKey.SecurityKeyDataCallback() {
                            @Override
                            public void onDataReady(
                                String data) {
                              LogUtils.d(
                                  TAG,
                                  "genUserKeyPairReserve se user public key = "
                                      + data);

                              securityKey
                                  .getSEModeState(
                                      new SecurityKey.SecurityKeyDataCallback() {
                                        @Override
                                        public void onDataReady(
                                            String data) {
                                          // Only 0200 reports Done and advances. Any other value
                                          // neither reports nor advances.
                                          if ("0200"
                                              .equals(data)) {
                                            LogUtils.d(
                                                TAG,
                                                "genUserKeyPair state transit to NORMAL");

                                            if (mUICallback != null) {
                                              mUICallback.onTestfunction("genUserKeyPairReserve", TEST_RESULT_DONE);
                                            }
                                            executor.scheduleNext();
                                          }
                                        }

                                        @Override
                                        public void onDataNotAvailable(
                                            int errorCode, int detail) {
                                          LogUtils.e(
                                              TAG,
                                              "genUserKeyPair error, incorrect state transition");

                                          if (mUICallback != null) {
                                            mUICallback.onTestfunction("genUserKeyPairReserve", TEST_RESULT_ERROR);
                                          }
                                          executor.error();

                                          if (mUICallback != null) {
                                            mUICallback.onError(null);
                                          }
                                        }

                                      });
                            }

                            @Override
                            public void onDataNotAvailable(
                                int errorCode, int detail) {
                              LogUtils.e(TAG, "genUserKeyPairReserve error");

                              if (mUICallback != null) {
                                mUICallback.onTestfunction("genUserKeyPairReserve", TEST_RESULT_ERROR);
                              }
                              executor.error();

                              if (mUICallback != null) {
                                mUICallback.onError(null);
                              }
                            }
                          });
                } else {
                  // The non-reserve variant follows the same check as above: generate, then read
                  // the mode code and advance only on 0200.
                  securityKey
                      .genUserKeyPair(new SecurityKey.SecurityKeyDataCallback() {
                        @Override
                        public void onDataReady(String data) {
                          LogUtils.d(TAG,
                              "genUserKeyPair SE user public data = "
                                  + data);

                          securityKey
                              .getSEModeState(
                                  new SecurityKey.SecurityKeyDataCallback() {
                                    @Override
                                    public void onDataReady(
                                        String data) {
                                      if ("0200".equals(data)) {
                                        LogUtils.d(
                                            TAG,
                                            "genUserKeyPair state transit to NORMAL");

                                        if (mUICallback != null) {
                                          mUICallback.onTestfunction("genUserKeyPair", TEST_RESULT_DONE);
                                        }
                                        executor.scheduleNext();
                                      }
                                    }

                                    @Override
                                    public void onDataNotAvailable(
                                        int errorCode, int detail) {
                                      LogUtils.e(
                                          TAG,
                                          "genUserKeyPair error, incorrect state transition");

                                      if (mUICallback != null) {
                                        mUICallback.onTestfunction("genUserKeyPair", TEST_RESULT_ERROR);
                                      }
                                      executor.error();

                                      if (mUICallback != null) {
                                        mUICallback.onError(null);
                                      }
                                    }

                                  });
                        }

                        @Override
                        public void onDataNotAvailable(
                            int errorCode, int detail) {
                          LogUtils.e(TAG, "genUserKeyPair error");

                          if (mUICallback != null) {
                            mUICallback.onTestfunction("genUserKeyPair", TEST_RESULT_ERROR);
                          }

                          executor.error();

                          if (mUICallback != null) {
                            mUICallback.onError(null);
                          }
                        }
                      });
                }
              } else {
                // Outside mode 0100, generation is expected to be refused, so the two outcomes
                // below are inverted.
                LogUtils.d(TAG, "testUserKey not in PERSO state");

                securityKey
                    .genUserKeyPair(
                        new SecurityKey.SecurityKeyDataCallback() {

                          @Override
                          public void onDataReady(String data) {
                            LogUtils.e(
                                TAG,
                                "genUserKeyPair ok but not in PERSO state");

                            if (mUICallback != null) {
                              mUICallback.onTestfunction("genUserKeyPair", TEST_RESULT_ERROR);
                            }

                            executor.error();

                            if (mUICallback != null) {
                              mUICallback.onError(null);
                            }
                          }

                          // A refusal is the passing outcome here: it reports Done and advances.
                          @Override
                          public void onDataNotAvailable(
                              int errorCode, int detail) {
                            LogUtils.d(TAG,
                                "testUserKey not in PERSO state PASS");

                            if (mUICallback != null) {
                              mUICallback.onTestfunction("genUserKeyPair", TEST_RESULT_DONE);
                            }

                            executor.scheduleNext();
                          }

                        });
              }
            }

            @Override
            public void onDataNotAvailable(int errorCode, int detail) {

            }
          });
        }
      }
    });
  }

  /**
   * With mode code 0000 it reads perso data at offset 0, rebuilds a signature from its first 64
   * bytes and verifies it over initPlainData with SHA256withECDSA. A failed verification reports
   * Error but still advances. An exception stops the queue. Mode 0200 and all other codes stop the
   * queue.
   */
  private void verifyR2Key(KeyClient keyClient, final String initPlainData) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("verifyR2Key", TEST_RESULT_START);
        }

        final R2SecurityKey securityKey = (R2SecurityKey) keyClient
            .getSecurityKey();
        if (securityKey != null) {
          securityKey.getSEModeState(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String data) {
              if ("0000".equals(data)) {

                securityKey.readPersoData(0, new SecurityKey.SecurityKeyDataCallback() {
                  @Override
                  public void onDataReady(String data) {
                    LogUtils.d(TAG, "readPersoData done, data = " + data);

                    // Takes the first 128 hex characters, that is 64 bytes. A reply shorter than
                    // 128 characters throws here, outside the try block, and then no advance
                    // happens.
                    byte[] se_signature = DataUtil.hexStringToBytes(data.substring(0, 64 * 2));
                    // DataUtil.convertToDER re-encodes the 64 bytes before verification, since the
                    // bytes are passed to Signature.verify.
                    se_signature = DataUtil.convertToDER(se_signature);

                    // verification
                    try {
                      // Asks for the provider registered by this class's static block. If it were
                      // missing, getInstance would throw NoSuchProviderException, which the catch
                      // below turns into a stop.
                      Signature eccsig = Signature.getInstance("SHA256withECDSA", "SC");
                      eccsig.initVerify(DataUtil
                          .generateECPublicKey(DataUtil.hexStringToBytes("xxx")));
                      // Hashes the same default-charset bytes that initR2Key signed, so both
                      // methods must receive the same initPlainData.
                      eccsig.update(initPlainData.getBytes());
                      boolean verify_ret = eccsig.verify(se_signature);
                      // A false result is reported as Error but does not call error(), so the
                      // scheduleNext() after the try still runs.
                      if (!verify_ret) {
                        LogUtils.e(TAG, "Verify fail");
                        if (mUICallback != null) {
                          mUICallback.onTestfunction("verifyR2Key", TEST_RESULT_ERROR);
                        }
                      } else {
                        if (mUICallback != null) {
                          mUICallback.onTestfunction("verifyR2Key", TEST_RESULT_DONE);
                        }
                      }
                    } catch (Exception exception) {
                      LogUtils.e(TAG, "Verify exception: " + exception.toString());
                      if (mUICallback != null) {
                        mUICallback.onTestfunction("verifyR2Key", TEST_RESULT_ERROR);
                      }
                      executor.error();
                      if (mUICallback != null) {
                        mUICallback.onError(null);
                      }
                      return;
                    }
                    executor.scheduleNext();
                  }

                  @Override
                  public void onDataNotAvailable(int errorCode, int detail) {
                    LogUtils.e(TAG, "verifyR2Key error");

                    if (mUICallback != null) {
                      mUICallback.onTestfunction("readPersoData", TEST_RESULT_ERROR);
                    }

                    executor.error();

                    if (mUICallback != null) {
                      mUICallback.onError(null);
                    }
                  }

                });
              } else if ("0200".equals(data)) {
                // The log text singles out this code, but the outcome is the same as the branch
                // for any other code: report Error and stop the queue.
                LogUtils.e(TAG, "getSEModeState error, verify still cannot work on:" + data);

                if (mUICallback != null) {
                  mUICallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
                }

                executor.error();

                if (mUICallback != null) {
                  mUICallback.onError(null);
                }
              } else {
                LogUtils.e(TAG, "getSEModeState error" + data);

                if (mUICallback != null) {
                  mUICallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
                }

                executor.error();

                if (mUICallback != null) {
                  mUICallback.onError(null);
                }
              }
            }

            @Override
            public void onDataNotAvailable(int errorCode, int detail) {
              LogUtils.e(TAG, "getSEModeState error");

              if (mUICallback != null) {
                mUICallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
              }

              executor.error();

              if (mUICallback != null) {
                mUICallback.onError(null);
              }
            }

          });
        }
      }
    });
  }

  /**
   * Defers advances until resume(). The running step and any device call it issued keep going.
   */
  public void pause() {
    LogUtils.d(TAG, "pause");
    executor.pause();
    if (mUICallback != null) {
      mUICallback.onPause();
    }
  }

  /**
   * Clears the pause and performs any advance held back while paused.
   */
  public void resume() {
    LogUtils.d(TAG, "resume");
    // If no advance was deferred, nothing new starts. This only clears the pause flag.
    executor.resume();
    if (mUICallback != null) {
      mUICallback.onResume();
    }
  }

  /**
   * Records the start time and registers the connect callback. No steps are queued here.
   */
  public void start(Context context) {
    LogUtils.d(TAG, "start");
    currentTimeMillis = System.currentTimeMillis();
    KeyClientManager.getKeyClientInstance().registerConnectCallback(mConnectCallback);
  }

  /**
   * Queues one step that fetches bind info, sets mSecurityKey and then queues init, verify or
   * error handling according to the mode code, ahead of advancing. With bInit and mode 0000 it
   * runs initR2Key, verifyR2Key and setBTUserMode in that order. With mode 0000 without bInit, or
   * with mode 0200, it runs verifyR2Key only.
   */
  public void startInitOrVerifyR2Key(final String initPlainData, final boolean bInit) {
    // Must come before execute(), because a stop or error left over from an earlier run would
    // otherwise make execute() drop this step.
    executor.clearError();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("startInitOrVerifyR2Key", TEST_RESULT_START);
        }

        KeyClientManager.getKeyClientInstance().requestBindInfo(new KeyClient.RequestBindInfoCallback() {
          @Override
          public void onRequestSuccess(Bundle bd) {

            // Stored before branching, so the follow-up steps and any later data or sign steps see
            // the key.
            mSecurityKey = (R2SecurityKey) KeyClientManager.getKeyClientInstance()
                .getSecurityKey();

            String se_state = bd.getString("BIND_DATA_SE_STATE");

            // The follow-up steps are queued from inside the running step while mActiveRunnable is
            // still set, so execute() only appends them, and the scheduleNext() at the end starts
            // the first of them.
            if ("0000".equals(se_state)) {
              if (bInit) {
                initR2Key(KeyClientManager.getKeyClientInstance(), initPlainData);
                verifyR2Key(KeyClientManager.getKeyClientInstance(), initPlainData);

                setBTUserMode(KeyClientManager.getKeyClientInstance());
              } else {
                verifyR2Key(KeyClientManager.getKeyClientInstance(), initPlainData);
              }
            } else if ("0200".equals(se_state)) {
              verifyR2Key(KeyClientManager.getKeyClientInstance(), initPlainData);
            } else {
              // Reports Error without calling error(), then advances. The queue continues with any
              // steps queued earlier.
              if (mUICallback != null) {
                mUICallback.onTestfunction("startInitOrVerifyR2Key", TEST_RESULT_ERROR);
              }
              executor.scheduleNext();
              return;
            }
            // Without this call the steps just queued would never start, because their execute()
            // calls only appended them.
            executor.scheduleNext();
          }

          @Override
          public void onBindFail(int errorCode) {
            LogUtils.e(TAG, "requestBindInfo fail: reason=" + errorCode);

            if (mUICallback != null) {
              mUICallback.onTestfunction("startInitOrVerifyR2Key", TEST_RESULT_ERROR);
            }

            executor.error();

            if (mUICallback != null) {
              mUICallback.onError(null);
            }
          }
        });
      }
    });
  }

  /**
   * Queues one step that fetches bind info, sets mSecurityKey and, for mode code 0000, queues
   * resetR2Key. Other codes and bind failures only report Error. None of them stops the queue.
   */
  public void startResetR2Key() {
    executor.clearError();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (mUICallback != null) {
          mUICallback.onTestfunction("startResetR2Key", TEST_RESULT_START);
        }

        KeyClientManager.getKeyClientInstance().requestBindInfo(new KeyClient.RequestBindInfoCallback() {
          @Override
          public void onRequestSuccess(Bundle bd) {

            mSecurityKey = (R2SecurityKey) KeyClientManager.getKeyClientInstance()
                .getSecurityKey();

            String se_state = bd.getString("BIND_DATA_SE_STATE");

            // The callback may arrive after the advance at the end of run() has left the executor
            // idle. In that case execute() starts resetR2Key at once rather than appending it.
            if ("0000".equals(se_state)) {
              resetR2Key(KeyClientManager.getKeyClientInstance());
            } else {
              if (mUICallback != null) {
                mUICallback.onTestfunction("startResetR2Key", TEST_RESULT_ERROR);
              }
            }
          }

          @Override
          public void onBindFail(int errorCode) {
            LogUtils.e(TAG, "requestBindInfo fail: reason=" + errorCode);

            if (mUICallback != null) {
              mUICallback.onTestfunction("startResetR2Key", TEST_RESULT_ERROR);
            }
          }
        });

        // This advance runs as soon as requestBindInfo has been issued, before either of its
        // callbacks.
        executor.scheduleNext();
      }
    });
  }

  /**
   * Drops every queued step and sets the stop flag, so later steps are ignored until a start
   * method calls clearError(). Device calls already in flight still deliver their callbacks.
   */
  public void stop() {
    LogUtils.d(TAG, "test being stop");
    executor.stop();
    if (mUICallback != null) {
      mUICallback.onStop();
    }
  }

  /**
   * Returns the instance created when the class loaded, so every caller shares one queue and one
   * set of step state.
   */
  public static R2KeyCardTest getInstance() {
    return instance;
  }

  /**
   * Replaces the callback for all steps, including ones already running. Passing null silences
   * reporting, because each call site checks for null.
   */
  public void setUICallback(R2KeyCardTestUICallback callback) {
    mUICallback = callback;
  }
}
