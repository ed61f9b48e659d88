/*
 * Plays encrypted voice files through an AudioTrack fed from one HandlerThread, choosing a path by
 * file extension. ".pcm" files are decrypted whole by FileCryptoManager into a buffer of
 * length-prefixed PCM chunks, which are written straight to the track. Other files get a raw key
 * and IV, are read after a fixed header as length-prefixed packets, and each packet is
 * AES-decrypted and decoded by a shared AAC MediaCodec before being written. The flags playing and
 * paused, shared between callers and the handler thread, gate every write loop. stop() clears
 * playing, flushes the track, drops queued handler work and reports onComplete.
 */
package app.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import util.FileUtils;
import app.notification.AacCodecHelper;
import app.util.DebugLog;
import callback.DecryptCallback;
import callback.RawKeyCallback;
import crypto.FileCryptoManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VoicePlayer {

	private static final String TAG = "#_VoicePlayer";

	/**
	 * Path from the latest play call; playOrReplay compares it case-insensitively to refuse
	 * replaying the same new file.
	 */
	private String currentPath = "";
	/**
	 * Callback from the latest play call. It receives onComplete from stop, error 4 when a key
	 * request fails, and error 5 for read or decrypt failures or a null buffer.
	 */
	private PlayerCallback listener;

	private Context context;
	/**
	 * The thread and handler are created once by the first start call and then reused, so all
	 * decrypt and write work runs in order on one background thread.
	 */
	private HandlerThread thread;
	private AudioTrack track;
	private Handler handler;

	/**
	 * Set by pause() and read by the buffer loops on the handler thread, which stop writing when
	 * they see it.
	 */
	private boolean paused = false;
	/**
	 * True from a start method until stop, release or a paused replay clears it; every write loop
	 * exits once it turns false.
	 */
	private boolean playing;

	/**
	 * Buffer offset just past the chunk that was cut off by a pause. replayFromBuffer skips chunks
	 * ending before it, so that chunk is written again on resume. It is reset to 0 by
	 * startPlayback and stop.
	 */
	private int audioOffset = 0;

	/**
	 * readCount counts decrypted packets and sets the final stop delay, and writtenCount counts
	 * decoder outputs. Both are zeroed at the end of each play call, after the work has been
	 * handed off.
	 */
	private int readCount = 0, writtenCount = 0;
	/**
	 * One AAC decoder, shared by every file played by this instance.
	 */
	private MediaCodec decoder;

	public VoicePlayer(Context context) {
		this.context = context;

		// The decoder is created, configured and started here, in the order MediaCodec requires,
		// so it is ready before any packet arrives.
		decoder = AacCodecHelper.createCodec(false, MediaFormat.MIMETYPE_AUDIO_AAC);
		AacCodecHelper.configure(decoder, false);
		AacCodecHelper.startDecoder(decoder);
	}

	/**
	 * Decodes one decrypted packet and writes the resulting PCM. It does nothing once playing is
	 * false, and a null decode result writes nothing. It is synchronized so it cannot interleave
	 * with stop or pause acting on the track.
	 */
	private synchronized void decodeAndWrite(byte[] buffer) {
        if (!playing)
	        return;
        Log.i(TAG, "decode and write to audio track: buffer length= " + buffer.length + "read = " + readCount);
		long timeUs = System.currentTimeMillis();
		byte[] decodedBuffer = AacCodecHelper.decode(decoder, buffer, 0, timeUs);
		if (decodedBuffer != null) {
			++writtenCount;
			Log.i(TAG, "decodedBuffer length= " + decodedBuffer.length + ", count= " + writtenCount);
			track.write(decodedBuffer, 0, decodedBuffer.length);
		} else {
			Log.i(TAG, "decodedBuffer is null");
		}
	}

	/**
	 * Synchronized on the player, so a write never overlaps the pause and flush in stop or pause.
	 */
	private synchronized void writeToTrack(byte[] buffer) {
		track.write(buffer, 0, buffer.length);
	}

	/**
	 * Writes a decrypted .pcm buffer to the track on the handler thread, resuming from audioOffset
	 * after a pause. If playback is already running when the job starts, callback.onStop is
	 * reported first.
	 */
	private void replayFromBuffer(final byte[] buffer, final PlayerCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (buffer != null) {
					int offset = 0;
					DebugLog.logInfoFormat(TAG, "writeReplay: replayPause = %b, audioOffset = %d", paused, VoicePlayer.this.audioOffset);
					DebugLog.logInfoFormat(TAG, "writeReplay: mPlaybackLooping = %b", playing);
					if (playing)
						callback.onStop();
					while (offset < buffer.length) {
						if (playing) {
							// the length prefix is always taken from the first four bytes
							byte[] lengthInfo = new byte[4];
							lengthInfo[0] = buffer[0];
							lengthInfo[1] = buffer[1];
							lengthInfo[2] = buffer[2];
							lengthInfo[3] = buffer[3];
							int len = FileUtils.bytesToInt(lengthInfo);
							offset += 4;
							// The length is clamped to the rest of the buffer. For a 100-byte
							// buffer with prefix 40, chunks cover 4..43 and 48..87, then 40 >= 8
							// clamps the last chunk to 92..99 and offset reaches 100. A negative
							// prefix takes everything left.
							if (len < 0 || len >= buffer.length - offset) {// 读取结束
								len = Math.max(buffer.length - offset, 0);
							}
							byte[] audioData = new byte[len];
							System.arraycopy(buffer, offset, audioData, 0, len);
							offset += len;
							// On pause the offset is saved and the loop stops; the chunk just read
							// is not written.
							if (paused) {
								audioOffset = offset;
								DebugLog.logInfoFormat(TAG, "replayPause: offset = %d, audioOffset = %d", offset, audioOffset);
								break;
							}
							// Skips chunks that end before the saved offset, so a resumed replay
							// starts at the interrupted chunk.
							if (audioOffset > offset)
								continue;
							writeToTrack(audioData);
						} else {
							break;
						}
					}
					// A paused replay clears playing directly instead of calling stop. That keeps
					// audioOffset and sends no onComplete, so a later playFile can resume.
					if (paused) {
						if (playing)
							playing = false;
						return;
					}
					if (handler != null) {
						// Posting the stop, rather than calling it, runs it after any work already
						// queued. The playing check keeps it from acting once something else has
						// stopped playback.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (playing) {
									DebugLog.logDebugIfEnabled(TAG, "stop runnable, filePath = " + currentPath);
									stop();
								}
							}
						}, 0);
					}
				} else {
					listener.onError(5,"pcm");
					stop();
				}
			}
		});
	}

	/**
	 * Reads the file directly after the header as a sequence of 4-byte length prefixes, each
	 * followed by a packet, and decrypts and decodes each packet in turn. The loop ends at end of
	 * file, on a negative length or one longer than the bytes left, or when playing turns false.
	 */
	private void decryptStream(String path, byte[] key, byte[] iv)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		// skip the file header
		file.seek(10556L);

		// doFinal resets the cipher to its initialised state, so every packet is decrypted with
		// the counter starting again from the same IV.
		Cipher cipher = Cipher.getInstance("AES/CTR/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

		while (playing) {
			byte[] lengthInfo = new byte[4];
			if (file.read(lengthInfo) == -1)
				break;

			int len = FileUtils.bytesToInt(lengthInfo);
			if (len < 0 || len > file.length() - file.getFilePointer())
				break;
			byte[] buffer = new byte[len];
			int bytesRead = file.read(buffer);
			if (bytesRead == -1)
				break;

			byte[] decrypted = cipher.doFinal(buffer);
			Log.i(TAG, "decrypted length = " + decrypted.length);

			readCount++;

			decodeAndWrite(decrypted);

			Log.i(TAG, "read count = " + readCount + ", length = " + len);
			if (bytesRead == -1)
				break;
		}

		// 包数量 * 1000ms / 30
		long playDelayIndex = readCount * 100 / 3;
		Log.i(TAG, "end read and set stop time: read count = " + readCount + ", delay = " + playDelayIndex);

		file.close();

		// The stop is delayed about 33 ms per packet so audio already written can play out before
		// stop flushes the track. Integer arithmetic gives 30 packets 1000 ms and 7 packets 233
		// ms. A stop() before then removes this pending job.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (playing) {
					Log.i(TAG, "stop runnable");
					stop();
				}
			}
		}, playDelayIndex);
	}

	/**
	 * Starts playback like startPlayback but keeps audioOffset, which lets playFile resume a
	 * paused .pcm replay. It does nothing while already playing.
	 */
	private synchronized void startThread() {
		if (!playing) {
			Log.i(TAG, "init");
			if (thread == null) {
				thread = new HandlerThread(TAG);
				thread.start();
				handler = new Handler(thread.getLooper());
			}
			playing = true;
			paused = false;
			if (track == null)
				track = createTrack();
			track.play();
			Log.i(TAG, "init done");
		}
	}

	/**
	 * 16000 Hz mono 16-bit streaming track with a 4096-byte buffer. It is also built by stop and
	 * pause whenever no track exists yet.
	 */
	private AudioTrack createTrack() {
		AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
		Log.i(TAG, "create AudioTrack, sample rate:16000, buffer size: 4096");
		return t;
	}

	/**
	 * The rate takes effect only if no track exists yet, because every start path reuses an
	 * existing track.
	 */
	private AudioTrack createTrackAtRate(int sampleRate) {
		AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
		Log.i(TAG, "create AudioTrack, sample rate:16000, buffer size: 4096");
		return t;
	}

	/**
	 * Playback starts before the key request so the handler exists when the key callback posts to
	 * it. Decryption then runs on the handler thread. Any exception reports error 5 with its
	 * message and stops, and a failed key request reports error 4 and stops.
	 */
	private void initDecryption(int sampleRate, final String filePath) {
		final String source = filePath;
		DebugLog.logInfoIfEnabled(TAG, "initDecryption: filePath = " + source);
		startPlaybackAtRate(sampleRate);
		FileCryptoManager.getInstance(context).requestRawKey(filePath, new RawKeyCallback() {
			@Override
			public void onRawKey(final String path, final byte[] key, final byte[] iv) {
				DebugLog.logInfoIfEnabled(TAG, "onRawKey: source = " + path);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							decryptStream(path, key, iv);
						} catch (Exception e) {
							Log.w(TAG, Log.getStackTraceString(e));
							listener.onError(5, e.getMessage());
							stop();
						}
					}
				});
			}

			@Override
			public void onFailed(int errorCode, String message) {
				Log.w(TAG, "onFailed: reason = " + message);
				listener.onError(4, message);
				stop();
			}
		});
	}

	/**
	 * Same flow as initDecryption, but it starts with the default track and resets paused and
	 * audioOffset.
	 */
	private void initDecryptionDefault(String filePath) {
		final String source = filePath;
		DebugLog.logInfoIfEnabled(TAG, "initDecryption: filePath = " + source);
		startPlayback();
		FileCryptoManager.getInstance(context).requestRawKey(filePath, new RawKeyCallback() {
			@Override
			public void onRawKey(final String path, final byte[] key, final byte[] iv) {
				DebugLog.logInfoIfEnabled(TAG, "onRawKey: source = " + path);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							decryptStream(path, key, iv);
						} catch (Exception e) {
							Log.w(TAG, Log.getStackTraceString(e));
							listener.onError(5, e.getMessage());
							stop();
						}
					}
				});
			}

			@Override
			public void onFailed(int errorCode, String message) {
				Log.w(TAG, "onFailed: reason = " + message);
				listener.onError(4, message);
				stop();
			}
		});
	}

	/**
	 * Resets paused and audioOffset, so playback always begins at the first chunk.
	 */
	private synchronized void startPlayback() {
		if (!playing) {
			Log.i(TAG, "start");
			if (thread == null) {
				thread = new HandlerThread(TAG);
				thread.start();
				handler = new Handler(thread.getLooper());
			}
			playing = true;
			paused = false;
			if (track == null)
				track = createTrack();
			track.play();
			audioOffset = 0;
			Log.i(TAG, "start onLeave");
		}
	}

	/**
	 * Unlike startPlayback, it leaves paused and audioOffset unchanged.
	 */
	private synchronized void startPlaybackAtRate(int sampleRate) {
		if (!playing) {
			Log.i(TAG, "start");
			if (thread == null) {
				thread = new HandlerThread(TAG);
				thread.start();
				handler = new Handler(thread.getLooper());
			}
			playing = true;
			if (track == null)
				track = createTrackAtRate(sampleRate);
			track.play();
			Log.i(TAG, "start onLeave");
		}
	}

	/**
	 * Acts only while playing: pause then flush discards audio still queued in the track, and
	 * removing handler callbacks cancels queued decrypt jobs and scheduled stops. onComplete then
	 * goes to the current listener.
	 */
	public synchronized void stop() {
		if (playing) {
			playing = false;
			if (track == null)
				track = createTrack();
			track.pause();
			track.flush();
			audioOffset = 0;
			paused = false;
			if (handler != null)
				handler.removeCallbacksAndMessages(null);
			if (listener != null)
				listener.onComplete();
		}
	}

	/**
	 * Picks the path by a case-insensitive ".pcm" suffix. For .pcm files, startThread keeps
	 * audioOffset so a paused replay can resume. A null or empty decrypted buffer is ignored, and
	 * a decrypt failure is only logged.
	 */
	public void playFile(final String filePath, final PlayerCallback callback) {
		this.listener = callback;
		currentPath = filePath;
		if (filePath.toLowerCase().endsWith(".pcm")) {
			startThread();
			FileCryptoManager.getInstance(context).decryptFileWithKey(filePath, new DecryptCallback() {
				@Override
				public void onDecrypted(String s) {
					DebugLog.logError(TAG, "decryptFile onComplete, should NOT be called");
				}

				@Override
				public void onFailed(int errorCode, String message) {
					DebugLog.logWarn(TAG, "decryptFile onFailure: " + message);
				}

				@Override
				public void onDecrypted(final byte[] buffer) {
					DebugLog.logInfo(TAG, "decryptFileToBuffer onComplete");
					DebugLog.logDebugIfEnabled(TAG, "decryptFileToBuffer: filePath = " + filePath);
					if (buffer == null || buffer.length == 0)
						return;

					replayFromBuffer(buffer, callback);
				}
			});
		} else {
			initDecryptionDefault(filePath);
		}
		readCount = 0;
		writtenCount = 0;
	}

	/**
	 * Pausing and flushing discards queued audio, so a resume restarts from the chunk boundary
	 * stored in audioOffset. It does not change playing; the buffer loops react to the flag.
	 */
	public synchronized void pause() {
		if (track == null)
			track = createTrack();
		track.pause();
		track.flush();
		paused = true;
	}

	/**
	 * Always stops first, so playback ends even when the call is refused. With newFile set, the
	 * path currently loaded returns false without starting; otherwise the file plays from its
	 * start and true is returned.
	 */
	public boolean playOrReplay(String filePath, PlayerCallback listener, boolean newFile) {
		stop();
		if (newFile) {
			if (filePath.equalsIgnoreCase(currentPath)) {
				return false;
			}
		}

		// replay from start
		playFileFromStart(filePath, listener);
		return true;
	}

	/**
	 * Drops pending work, nulls the handler and quits the looper, then stops and releases the
	 * track.
	 */
	public synchronized void release() {
		Log.i(TAG, "release");
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (thread != null) {
			Log.i(TAG, "release: player thread quit result: " + thread.quit());
		}
		playing = false;
		if (track != null) {
			track.stop();
			track.release();
		}
	}

	/**
	 * With replayFile false, no stop happens, so a paused replay keeps audioOffset and playFile
	 * resumes it.
	 */
	public void replayAfterStop(String filePath, PlayerCallback listener, boolean replayFile) {
		DebugLog.logInfoFormat(TAG, "replayAfterStop: stop = %b", replayFile);
		if (replayFile) {
			stop();
		}
		playFile(filePath, listener);
	}

	/**
	 * Like playFile but at a chosen sample rate. Its buffer loop ignores pause and does not report
	 * onStop. The rate applies only when no track exists yet.
	 */
	public void playFileAtRate(int sampleRate, final String filePath, final PlayerCallback callback) {
		listener = callback;
		currentPath = filePath;
		if (filePath.toLowerCase().endsWith(".pcm")) {
			startPlaybackAtRate(sampleRate);
			FileCryptoManager.getInstance(context).decryptFileWithKey(filePath, new DecryptCallback() {
				@Override
				public void onDecrypted(String s) {
					DebugLog.logError(TAG, "decryptFile onComplete, should NOT be called");
				}

				@Override
				public void onFailed(int errorCode, String message) {
					DebugLog.logWarn(TAG, "decryptFile onFailure: " + message);
				}

				@Override
				public void onDecrypted(final byte[] buffer) {
					DebugLog.logInfo(TAG, "decryptFileToBuffer onComplete");
					DebugLog.logDebugIfEnabled(TAG, "decryptFileToBuffer: filePath = " + filePath);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (buffer != null) {
								int offset = 0;
								while (offset < buffer.length) {
									if (playing) {
										// the length prefix is always taken from the first four bytes
										byte[] lengthInfo = new byte[4];
										lengthInfo[0] = buffer[0];
										lengthInfo[1] = buffer[1];
										lengthInfo[2] = buffer[2];
										lengthInfo[3] = buffer[3];
										int len = FileUtils.bytesToInt(lengthInfo);
										offset += 4;
										if (len < 0 || len >= buffer.length - offset) {// 读取结束
											len = Math.max(buffer.length - offset, 0);
										}
										byte[] audioData = new byte[len];
										System.arraycopy(buffer, offset, audioData, 0, len);
										offset += len;
										writeToTrack(audioData);
									} else {
										break;
									}
								}

								if (handler != null) {
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (playing) {
												Log.i(TAG, "stop runnable");
												stop();
											}
										}
									}, 0);
								}
							} else {
								listener.onError(5,"pcm");
								stop();
							}
						}
					});
				}
			});
		} else {
			initDecryption(sampleRate, filePath);
		}
		readCount = 0;
		writtenCount = 0;
	}

	/**
	 * Always restarts from the first chunk, because startPlayback resets audioOffset and paused. A
	 * null buffer reports error 5 and stops, while an empty one writes nothing before the final
	 * stop.
	 */
	public void playFileFromStart(final String filePath, final PlayerCallback callback) {
		listener = callback;
		currentPath = filePath;
		if (filePath.toLowerCase().endsWith(".pcm")) {
			startPlayback();
			FileCryptoManager.getInstance(context).decryptFileWithKey(filePath, new DecryptCallback() {
				@Override
				public void onDecrypted(String s) {
					DebugLog.logError(TAG, "decryptFile onComplete, should NOT be called");
				}

				@Override
				public void onFailed(int errorCode, String message) {
					DebugLog.logWarn(TAG, "decryptFile onFailure: " + message);
				}

				@Override
				public void onDecrypted(final byte[] buffer) {
					DebugLog.logInfo(TAG, "decryptFileToBuffer onComplete");
					DebugLog.logDebugIfEnabled(TAG, "decryptFileToBuffer: filePath = " + filePath);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (buffer != null) {
								int offset = 0;
								while (offset < buffer.length) {
									if (playing) {
										// the length prefix is always taken from the first four bytes
										byte[] lengthInfo = new byte[4];
										lengthInfo[0] = buffer[0];
										lengthInfo[1] = buffer[1];
										lengthInfo[2] = buffer[2];
										lengthInfo[3] = buffer[3];
										int len = FileUtils.bytesToInt(lengthInfo);
										offset += 4;
										if (len < 0 || len >= buffer.length - offset) {
											len = Math.max(buffer.length - offset, 0);
										}
										byte[] audioData = new byte[len];
										System.arraycopy(buffer, offset, audioData, 0, len);
										offset += len;
										// A pause only ends the loop. playing is still true, so
										// the stop posted below runs and the listener gets
										// onComplete.
										if (paused) {
											break;
										} else {
											writeToTrack(audioData);
										}
									} else {
										break;
									}
								}

								if (handler != null) {
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (playing) {
												DebugLog.logDebugIfEnabled(TAG, "stop runnable, filePath = " + filePath);
												stop();
											}
										}
									}, 0);
								}
							} else {
								listener.onError(5, "pcm");
								stop();
							}
						}
					});
				}
			});
		} else {
			initDecryptionDefault(filePath);
		}
		readCount = 0;
		writtenCount = 0;
	}
}
