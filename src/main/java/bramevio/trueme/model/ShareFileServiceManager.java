/*
 * Moves files between the device and several HTTP file services through OkHttp, and posts Android
 * notifications about files received from peers. An incoming share signal enters handleShareFile.
 * A channel ID there is handed to the socket receiver. Otherwise a receive log is added, and
 * download() streams the URL into a temp file under .download and renames it into a per-sender
 * folder; onDownloadFileFinish or onDownloadFileFail then updates the log and notifies. Uploads
 * send multipart forms, three of them through createFileRequestBody, which puts key bytes ahead of
 * the file data. Other downloads write response bodies to fixed paths on BackgroundExecutor
 * threads, and results reach callers through DownloadCallback or UploadCallback.
 */
package bramevio.trueme.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RestfulApiConstants;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.DownloadCISFilesPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.cloud.ruby.model.v2.DownloadS3p2pPayload;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.rtc.sharefile.SocketConnectionManager;
import bramevio.trueme.rtc.signal.SignalMessage;
import bramevio.trueme.ui.contact.HistoryActivity;
import bramevio.trueme.ui.contact.R2DropHistoryActivity;
import bramevio.trueme.ui.main.MainActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.NotificationIdHelper;
import app.util.WalletUtils;

import app.notification.NotificationHelper;

import app.files.FileManager;
import util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

/**
 * Eagerly created singleton that callers reach through getInstance(). Base service URLs are looked
 * up from SharedPrefManager's DomainEntrance on every request rather than kept in fields.
 */
public class ShareFileServiceManager {
	private static final String TAG = "ShareFileServiceManager";
	
	/**
	 * Connect, write and read timeouts in seconds, used by the shared client and by most per-call
	 * clients; downloadS3p2pFormData uses 70 seconds for all three instead.
	 */
	private static final int CONNECTION_TIMEOUT_SECONDS = 10;
	private static final int WRITE_TIMEOUT_SECONDS = 10;
	private static final int READ_TIMEOUT_SECONDS = 30;
	
	/**
	 * Shared client built by init() during construction. download() and every upload except
	 * uploadRR2TicketIconV2 send through it; the remaining methods build a client per call, most
	 * of them with an interceptor added.
	 */
	static OkHttpClient client; 
	/**
	 * Created when the class loads, which runs the constructor and therefore init() before any
	 * caller can use the instance.
	 */
	private static ShareFileServiceManager instance = new ShareFileServiceManager();
	/**
	 * Content type given to every uploaded file part, whether the part is built by
	 * createFileRequestBody or straight from a File.
	 */
	private static final MediaType MEDIA_TYPE_BINARY = MediaType.parse("application/octet-stream");
	/**
	 * Read buffer for download(); the other download paths allocate their own 4096-byte buffers.
	 */
	private final static int DOWNLOAD_BUFFER_SIZE = 4*1024;
	
	private static final int STATE_SEND_FILE = 0;
	private static final int STATE_SEND_VIDEO = 1;
	
	/**
	 * Receives the outcome of a download. The path given to onDownloadFinish depends on the
	 * method: the renamed target file for download(), the written file for the RR2 and S3p2p
	 * downloads, the slogan image for the enterprise download, and an empty string for downloadS3.
	 * Calls arrive on OkHttp callback threads or on BackgroundExecutor threads.
	 */
	public interface DownloadCallback {
		public void onDownloadFinish(String path);
		public void onDownloadFail();
		public void onDownloadProgress(int progress); // 0 ~ 100
	}
	
	/**
	 * Receives the outcome of an upload. For upload() and uploadS3, onUploadFinish gets the
	 * response's url field and the local file name. For uploadS3p2p it gets the whole response
	 * JSON and the file name. For the RR2 uploads it gets the response's file_name field in both
	 * arguments.
	 */
	public interface UploadCallback {
		public void onUploadFinish(String url, String fileName);
		public void onUploadFail();
	}
	
	/**
	 * Per-download state, filled in by prepare() or prepareS3() and read by the OkHttp callback.
	 * mFileName is the collision-free name picked by getValidPath, and mTempPath is that name
	 * inside the .download folder. mTempFile is mTempPath plus ".temp", and mTargetPath is the
	 * final location. mFileSize holds the response's content length, -1 when the server sends
	 * none. mCurrentDownloadSize counts bytes written and is reset to 0 when a transfer ends.
	 */
	class DownloadInfo {
		public String mFileName;
		public String mTempPath;
		public String mTargetPath;
		public long mFileSize;
		public long mCurrentDownloadSize = 0;
		public File mTempFile;
	}
	
	public static ShareFileServiceManager getInstance() {
		return instance;
	}
	
	/**
	 * A failure while building the client is only logged, so the instance still exists with the
	 * static client left unset.
	 */
	private ShareFileServiceManager() {
		try {
			init();
		} catch (Exception e) {
			DebugLog.error(TAG, "init error. exception : " + e.toString());
		}
	}
	
	/**
	 * Returns the signaling URL saved in the DomainEntrance, or the built-in default when no
	 * entrance is stored. Unlike the P2P lookups, an entrance with an empty signaling value is
	 * returned as is. handleShareFile appends the channel path to the result.
	 */
	private String getBaseServiceURL(Context context) {
		SharedPrefManager sharedPrefMan = SharedPrefManager.getInstance(context);
		DomainEntrance entrance = sharedPrefMan.loadDomainEntrance();
		String entranceSignaling = "wss://signaling.sharehost.example"; // default

		if (entrance == null) {
			DebugLog.notice(TAG, "initRubyFileSender() domainEntrance is null");
		} else {
			entranceSignaling = entrance.getEntranceSignaling();
		}
		return entranceSignaling;
	}
	
	/**
	 * Returns the P2P file-share URL from the saved entrance. It falls back to the built-in
	 * default when there is no entrance or its URL is empty. upload(), and uploadS3 with isS3
	 * false, post to this URL unchanged.
	 */
	private String getP2PServiceURL(Context context) {
		String p2pEntrance = null;
		String defaultP2PFileURL = "https://p2p.sharehost.example/api/accounts/file/share";
		
		SharedPrefManager sharedPrefMan = SharedPrefManager.getInstance();
		DomainEntrance entrance = sharedPrefMan.loadDomainEntrance();
		
		if(entrance == null || TextUtils.isEmpty(entrance.getP2PFileURL())) {
			DebugLog.warn(TAG, "getP2PServiceURL: entrance P2PFileURL is empty. Use default P2PFileURL");
			p2pEntrance = defaultP2PFileURL;
		} else {
			p2pEntrance = entrance.getP2PFileURL();
		}
		
		return p2pEntrance;
	}
	
	/**
	 * Same lookup as the overload above, but path is appended to whichever base is chosen. So
	 * "/s3" yields the base followed by /s3, and "/s3/r2_groups_v1.txt" names one stored file.
	 */
	private String getP2PServiceURL(String path, Context context) {
		String p2pEntrance = null;
		String defaultP2PFileURL = "https://p2p.sharehost.example/api/accounts/file/share" + path;
		
		SharedPrefManager sharedPrefMan = SharedPrefManager.getInstance();
		DomainEntrance entrance = sharedPrefMan.loadDomainEntrance();
		
		if(entrance == null || TextUtils.isEmpty(entrance.getP2PFileURL())) {
			DebugLog.warn(TAG, "getP2PServiceURL: entrance P2PFileURL is empty. Use default P2PFileURL");
			p2pEntrance = defaultP2PFileURL;
		} else {
			p2pEntrance = entrance.getP2PFileURL() + path;
		}
		
		return p2pEntrance;
	}
	
	/**
	 * Returns the saved R2 enterprise value whenever an entrance exists, even if that value is
	 * empty or null. The built-in default is used only when no entrance is stored at all.
	 */
	public String getR2EnterpriseURL() {
		String uid = RubyCloudApi.getInstance().getUID();
		String defaultP2PFileURL = "https://r2enterprise.sharehost.example";
		String p2pEntrance = null;
		
		SharedPrefManager sharedPrefMan = SharedPrefManager.getInstance();
		DomainEntrance entrance = sharedPrefMan.loadDomainEntrance();
		
		if(entrance != null) {
			p2pEntrance = entrance.getR2enterprise();
		} else {
			DebugLog.warn(TAG, "getR2EnterpriseURL: entrance RR2FileURL is empty. Use default RR2FileURL");
			p2pEntrance = defaultP2PFileURL;
		}
		return p2pEntrance;
	}
	
	/**
	 * Looks up the RR2 URL for the current user ID through the entrance. It falls back to the
	 * built-in default when there is no entrance or the lookup gives an empty value. Every RR2
	 * upload and download method builds its URL from this result.
	 */
	public String getRR2URL() {
		String uid = RubyCloudApi.getInstance().getUID();
		String defaultRR2FileURL = "https://rr2.sharehost.example";
		String rr2Entrance = null;
		
		SharedPrefManager sharedPrefMan = SharedPrefManager.getInstance();
		DomainEntrance entrance = sharedPrefMan.loadDomainEntrance();
		
		if(entrance == null || TextUtils.isEmpty(entrance.geRR2FileURL(uid))) {
			DebugLog.warn(TAG, "getRR2URL: entrance RR2FileURL is empty. Use default RR2FileURL");
			rr2Entrance = defaultRR2FileURL;
		} else {
			rr2Entrance = entrance.geRR2FileURL(uid);
		}
		
		return rr2Entrance;
	}
	
	/**
	 * A value ending in one slash loses it, so appending "/v1/s3p2p/..." afterwards yields a
	 * single slash; a value without a trailing slash passes through unchanged.
	 */
	private String getS3P2PServiceURL() {
		String s3p2pURL = null;
		String defaultS3P2PFileURL = "https://s3p2p.sharehost.example";
		// the app's one server setting, when set, stands for this fixed host as for the others
		s3p2pURL = RestfulApiConstants.getServerUrl(defaultS3P2PFileURL).replaceFirst("/$", "");
		return s3p2pURL;
	}
	
	/**
	 * Builds the shared client with 10-second connect and write timeouts and a 30-second read
	 * timeout; it is called once, from the private constructor.
	 */
	private void init() throws Exception {
		client = new OkHttpClient.Builder()
				.connectTimeout(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.build();
	}
	
	/**
	 * Handles a file-share signal from a peer, and the signal's JSON data chooses one of two
	 * paths. With a channelID, the transfer is handed to SocketConnectionManager over a channel
	 * WebSocket URL. Otherwise a download URL must be present and a receive-start log is written;
	 * download() begins only once that log is posted. An exception raised before the log is added,
	 * such as bad JSON or an undecodable file name, is logged by the outer catch. The signal is
	 * then dropped without a notification.
	 */
	public void handleShareFile(final Context context, SignalMessage signalMessage) {
		DebugLog.debug(TAG, "handleShareFile()");
		
		try {
			final String peer = signalMessage.from();
			JSONObject jsonObj = new JSONObject(signalMessage.data());
			
			String channelId = jsonObj.optString("channelID", null);
			String groupName = null;
			final String msgID = jsonObj.optString("messageId", null);
			boolean bAutoDeleteLogPolicyEnabled = jsonObj.optBoolean("bAutoDeleteLogPolicyEnabled");
			
			// optString without a fallback yields an empty string when the key is missing, so the
			// split below never sees null. Only the part before the first dash is kept for the
			// log: "abc-def-1" gives "abc", and a value without a dash is used whole.
			final String x3_file_hash = jsonObj.optString("x3_file_hash");
			String lastXFileStr = x3_file_hash;
			if(x3_file_hash.contains("-")) {
				String[] list = x3_file_hash.split("-");
				lastXFileStr = list[0];
			}
			
			DebugLog.debug(TAG, "handleShareFile: sendS3p2pFile, x3_file_hash = " + lastXFileStr);
			
			if (channelId != null) {
				DebugLog.debug(TAG, "handleShareFile(), channelID not null");
				
				String baseUrl = getBaseServiceURL(context);
				// The URL is the signaling base, the channel path and a client_id query parameter
				// left empty here. Channel "c9", for example, gives the base followed by
				// /v1/channel/c9/ws?client_id=.
				String channelUrl = baseUrl + "/v1/channel/" + channelId + "/ws?client_id=";
				SocketConnectionManager.getInstance(context).initRubyFileReceiver(peer, channelUrl);
			} else {
				final String url = jsonObj.optString("url", null); 
				
				// optString with a null fallback returns null only when the key is absent; the
				// download path cannot continue without a URL.
				if (url == null) {
					DebugLog.error(TAG, "handleShareFile(), download url null");
					return;
				} 
				
				GroupItem groupItem = null;
				// optString returns an empty string for a missing groupName, so a GroupItem is
				// attached to the log only when a non-empty name was sent.
				groupName = jsonObj.optString("groupName");
				if (!TextUtils.isEmpty(groupName)) {
					groupItem = new GroupItem();
					groupItem.setGroupName(groupName);
				}
				
				SwitchboardManager sw = SwitchboardManager.getInstance(context);
				ContactShortcut senderContact = sw.getContactByMailFromMap(peer);
				ContactShortcut selfContact = SharedPrefManager.getInstance(context).loadSignUpContact();
				
				// A peer missing from the contact map that matches this account's own SIP account
				// is treated as the account sending to itself. The sign-up contact then stands in
				// as the sender.
				if(senderContact == null && peer.equals(selfContact.getSipAccount())) {
					senderContact = selfContact;
				}
				
				final String fromUid = senderContact != null? senderContact.getUid() : "";
				final String fromEmail = senderContact.getEmail();
				
				// Takes the last path segment of the URL as the file name; a URL with no path
				// segments gives null and the signal is dropped.
				String originFileName =  getFileNameFromDownloadURL(url);
				if (originFileName == null) {
					DebugLog.error(TAG, "handleShareFile(), cannot parsing filename");
					return;
				}
				// The segment is decoded once more with URLDecoder as UTF-8, which also turns "+"
				// into a space. A malformed percent escape throws and ends up in the outer catch.
				final String fileName = URLDecoder.decode(originFileName, "UTF-8");
				
				DebugLog.debug(TAG, "handleShareFile(), url not null");
				
				RubyLogManager rubyLogManager = RubyLogManager.getInstance(context);
				final ContactShortcut receiverContact = selfContact;
				// The receive-start log must exist before the download begins, because both
				// outcome handlers update that same LogItem. The download therefore starts inside
				// onPostLog rather than right after this call.
				rubyLogManager.addReceiveFileStartLog(lastXFileStr, bAutoDeleteLogPolicyEnabled, senderContact, receiverContact, fileName, groupItem, new OnRubyLogCallback() {
					
					@Override
					public void onPostLog(final LogItem logItem) {
						DebugLog.notice(TAG, "RubyLogManager: addReceiveFileLog");
						try {
							// A fresh DownloadInfo per transfer keeps each download's temp and
							// target paths in its own object. download() may throw synchronously,
							// for example when checkPlainFileName rejects the decoded name. The
							// catch below turns that into the same failure handling as a network
							// error.
							download(context, url, new DownloadInfo(), fromUid, fileName, new DownloadCallback() {
								@Override
								public void onDownloadFinish(String path) {
									onDownloadFileFinish(context, peer, path, logItem);
								}

								@Override
								public void onDownloadFail() {
									onDownloadFileFail(context, peer, logItem);
								}

								@Override
								public void onDownloadProgress(int progress) {
									
								}
							});
						} catch (Exception e) {
							DebugLog.error(TAG, Log.getStackTraceString(e));
							onDownloadFileFail(context, peer, logItem);
						}
					}

					@Override
					public void onDeleteLog(LogItem logItem) {
						
					}

					@Override
					public void onLogList(List<LogItem> logList) {
						
					}
				});
			}
		} catch (Exception e) {
			DebugLog.error(TAG, Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Notifies the user that a received file could not be downloaded. A sender missing from the
	 * contact map ends the method with only a log line. For the account's own peer, the notice
	 * opens MainActivity and is posted at once. For any other peer the log's target contact must
	 * also be found, and the notice opens the sender's history screen. It is posted only after the
	 * log item is stored with read status 5.
	 */
	final void onDownloadFileFail(Context context, String peer, LogItem logItem) {
		DebugLog.trace(TAG, "onDownloadFileFail: peer= " + peer);
		final SwitchboardManager sw = SwitchboardManager.getInstance(context);
		final NotificationManager notificationManager = NotificationHelper.setHighPriorityR2Channel((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher));
		builder.setSmallIcon(R.drawable.ic_ix_r2).setChannelId("NOTIFY_CHANNEL_ID_R2_V309");
		
		ContactShortcut senderContact = sw.getContactByMailFromMap(peer);
		ContactShortcut selfContact = SharedPrefManager.getInstance(context).loadSignUpContact();
		if (senderContact == null) {
			DebugLog.error(TAG, "onDownloadFileFail: senderContact is null");
			return;
		}
		
		ContactShortcut targetContact;
		// Own-account case: the notice is keyed by the sign-up contact's email and shows the
		// web-portal title with the failure text.
		if (peer.equalsIgnoreCase(selfContact.getSipAccount())) {
			targetContact = SharedPrefManager.getInstance(context).loadSignUpContact();
			builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			builder.setContentTitle(context.getString(R.string.notification_web_protal_title));
			builder.setContentText(context.getString(R.string.download_file_fail));
		} else {
			targetContact = sw.getContactFromMap(logItem.getTargetId());
			if (targetContact == null) {
				DebugLog.error(TAG, "onDownloadFileFail: targetContact is null");
				return;
			}
			Intent intent;
			// Peers that WalletUtils.isR2DropPeer accepts open R2DropHistoryActivity, and all
			// others open HistoryActivity. Each intent carries the sender's UID as its target
			// extra.
			if (!WalletUtils.isR2DropPeer(peer)) {
				intent = new Intent(context, HistoryActivity.class);
				intent.putExtra("HistoryActivity.TargetID", senderContact.getUid());
			} else {
				intent = new Intent(context, R2DropHistoryActivity.class);
				intent.putExtra("R2DropHistoryActivity.TargetID", senderContact.getUid());
			}
			// FLAG_UPDATE_CURRENT lets a matching existing PendingIntent take this intent's
			// extras, and FLAG_IMMUTABLE keeps the receiving side from altering it.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			builder.setContentTitle(context.getString(R.string.notification_title_from, senderContact.getUsername()));
			builder.setContentText(context.getString(R.string.download_file_fail));
		}
		
		// The ID is derived from the target contact's email, so notices about one contact share a
		// slot. Any notice already in that slot is cancelled before the new one is posted.
		final int notificationID = NotificationIdHelper.getNotificationId(targetContact.getEmail());
		notificationManager.cancel(notificationID);
		builder.setOngoing(false);
		builder.setAutoCancel(true);
		builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, -1);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		
		// Posts the notice only after the log update has been stored. It first records the updated
		// item as the contact's last log through SwitchboardManager.
		OnRubyLogCallback logCallback = new OnRubyLogCallback() {
			@Override
			public void onPostLog(LogItem item) {
				DebugLog.notice(TAG, "RubyLogManager: addReceiveFileLog");
				sw.setLastLogToContact(item);
				notificationManager.notify(notificationID, builder.build());
			}

			@Override
			public void onDeleteLog(LogItem item) {
				
			}

			@Override
			public void onLogList(List<LogItem> logList) {
				
			}
		};
		
		if (peer.equalsIgnoreCase(selfContact.getSipAccount())) {
			notificationManager.notify(notificationID, builder.build());
		} else {
			// Other peers: the log item keeps its previous file path, since null is not written,
			// and gets read status 5, where a successful receive writes 0. The notice follows from
			// the callback.
			updateReceivedFileLogStatus(context, logItem, null, 5, logCallback);
		}
	}
	
	/**
	 * Finishes a successful receive: the file is registered with FileUtils and a notice is built.
	 * For the account's own peer, NotificationHelper fills in web-portal content and
	 * SwitchboardManager is told through onNotifyWebPortal. That notice is then posted straight
	 * away without touching the log. For other peers, both the sender and the log's target contact
	 * must be in the contact map, or the method returns with only a log line. The log item is then
	 * updated with the file's path before the notice is shown.
	 */
	final void onDownloadFileFinish(Context context, String peer, String filePath, LogItem logItem) {
		DebugLog.trace(TAG, "onDownloadFileFinish: peer= " + peer + ", fileName= " + WalletUtils.getFileName(filePath) + ", path= " + filePath);
		final SwitchboardManager sw = SwitchboardManager.getInstance(context);
		FileUtils.registerFile(filePath);
		final NotificationManager notificationManager = NotificationHelper.setHighPriorityR2Channel((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		final NotificationCompat.Builder builder = NotificationHelper.buildServiceNotification(context, false, false);
		
		ContactShortcut senderContact = sw.getContactByMailFromMap(peer);
		ContactShortcut selfContact = SharedPrefManager.getInstance(context).loadSignUpContact();
		
		int notificationId;
		if (peer.equalsIgnoreCase(selfContact.getSipAccount())) {
			notificationId = NotificationIdHelper.getNotificationId(SharedPrefManager.getInstance(context).loadSignUpContact().getEmail());
			NotificationHelper.setWebPortalContent(context, builder, notificationId);
			sw.onNotifyWebPortal();
		} else {
			if (senderContact == null) {
				DebugLog.error(TAG, "onDownloadFileFinish: sender contact gone");
				return;
			}
			ContactShortcut targetContact = sw.getContactFromMap(logItem.getTargetId());
			if (targetContact == null) {
				DebugLog.error(TAG, "onDownloadFileFinish: targetContact is null");
				return;
			}
			notificationId = NotificationIdHelper.getNotificationId(targetContact.getEmail());
			Intent intent;
			if (!WalletUtils.isR2DropPeer(peer)) {
				intent = new Intent(context, HistoryActivity.class);
				intent.putExtra("HistoryActivity.TargetID", senderContact.getUid());
			} else {
				intent = new Intent(context, R2DropHistoryActivity.class);
				intent.putExtra("R2DropHistoryActivity.TargetID", senderContact.getUid());
			}
			// The notification ID doubles as the PendingIntent request code, so notices for
			// different targets keep separate PendingIntents instead of sharing one another's
			// extras.
			builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			builder.setContentTitle(context.getString(R.string.notification_title_from, senderContact.getUsername()));
			builder.setContentText(context.getString(R.string.ruby_notification_received));
		}
		
		notificationManager.cancel(notificationId);
		builder.setOngoing(false);
		builder.setAutoCancel(true);
		builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, -1);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		
		final int notificationID = notificationId;
		// Runs once the updated log item is stored: it passes the file path to the tracking call,
		// sets the item as the contact's last log, then shows the notice.
		OnRubyLogCallback logCallback = new OnRubyLogCallback() {
			@Override
			public void onPostLog(LogItem item) {
				DebugLog.notice(TAG, "RubyLogManager: addReceiveFileLog");
				FabricEvents.trackFile(item.getFilePath());
				sw.setLastLogToContact(item);
				notificationManager.notify(notificationID, builder.build());
			}

			@Override
			public void onDeleteLog(LogItem item) {
				
			}

			@Override
			public void onLogList(List<LogItem> logList) {
				
			}
		};
		
		if (peer.equalsIgnoreCase(selfContact.getSipAccount())) {
			notificationManager.notify(notificationId, builder.build());
		} else {
			// Example: with a files folder of /x/files and a download at /x/files/u1/a.jpg, the
			// stored path is u1/a.jpg, because the +1 drops the separator. A path outside the
			// files folder leaves the log unchanged and posts no notice.
			String filesDir = context.getFilesDir().getPath();
			if (filePath.startsWith(filesDir)) {
				// the log keeps the path relative to the app files folder
				updateReceivedFileLogStatus(context, logItem, filePath.substring(filesDir.length() + 1), 0, logCallback);
			} else {
				DebugLog.error(TAG, "onDownloadFileFinish: not absolute filePath");
			}
		}
	}
	
	/**
	 * Marks a receive log as finished. It sets the "file received" subtype, writes the path only
	 * when one is given, sets the read status and clears the in-memory pending flag. The item then
	 * goes to RubyLogManager, whose callback decides when the notice appears.
	 */
	private void updateReceivedFileLogStatus(Context context, LogItem logItem, String filePath, int readStatus, OnRubyLogCallback callback) {
		logItem.setSubtype("file received");
		if (filePath != null) {
			logItem.setFilePath(filePath);
		}
		logItem.setReadStatus(readStatus);
		LogItem.setInMemoryPending(logItem, false);
		RubyLogManager.getInstance(context).updateLogItem(logItem, callback);
	}
	
	/**
	 * Posts a web-portal notice keyed by the given email, using the application context rather
	 * than one passed in. Unlike onDownloadFileFinish, it neither registers a file nor touches any
	 * log.
	 */
	public void onX3FileReceive(String email) {
		Context context = ApplicationContextHelper.getInstance().getContext();
		SwitchboardManager sw = SwitchboardManager.getInstance(context);
		NotificationManager notificationManager = NotificationHelper.setHighPriorityR2Channel((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		NotificationCompat.Builder builder = NotificationHelper.buildServiceNotification(context, false, false);
		int notificationId = NotificationIdHelper.getNotificationId(email);
		NotificationHelper.setWebPortalContent(context, builder, notificationId);
		sw.onNotifyWebPortal();
		notificationManager.cancel(notificationId);
		builder.setOngoing(false);
		builder.setAutoCancel(true);
		builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, 0);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		notificationManager.notify(notificationId, builder.build());
	}
	
	/**
	 * Moves a finished temp file to its target path: an empty target is created first, then the
	 * temp file is renamed over it. Both results are only logged, and download() reports the
	 * target path once this returns.
	 */
	private void onTempFileDownloaded(DownloadInfo downloadInfo) {
		File tempFile = getTempFile(downloadInfo);
		File targetFile = null;
		boolean result = false;
		try {
			targetFile = new File(downloadInfo.mTargetPath);
			result = targetFile.createNewFile();
			DebugLog.info(TAG, "create file: " + downloadInfo.mTargetPath + ", result = " + result);
		} catch (IOException e) {
			DebugLog.error(TAG, Log.getStackTraceString(e));
		}
		
		result = tempFile.renameTo(new File(downloadInfo.mTargetPath));
		
		DebugLog.info(TAG, "rename file: " + downloadInfo.mTargetPath + ", result = " + result);
	}
	
	private File getTempFile(DownloadInfo downloadInfo) {
		return downloadInfo.mTempFile;
	}
	
	/**
	 * Same preparation as prepare(), except the target folder is always the sender's privateFiles
	 * folder instead of one chosen by MIME type.
	 */
	private void prepareS3(Context context, DownloadInfo downloadInfo, String fromUid, String fileName) {		
		checkPlainFileName(fileName);
		String targetFilePath = FileUtils.getFolderPath(context, fromUid, "privateFiles");
		File targetFolder = new File(targetFilePath);
		
		if (!targetFolder.exists() || !targetFolder.isDirectory()) {
			boolean result = targetFolder.mkdirs();
			Log.d(TAG, "create folder= " + result);
		}
		downloadInfo.mTargetPath = targetFilePath + "/" + fileName;
		downloadInfo.mTargetPath = getValidPath("prepareS3", downloadInfo, downloadInfo.mTargetPath);
		
		targetFilePath = context.getFilesDir().getAbsoluteFile() + "/.download";
		targetFolder = new File(targetFilePath);
		if (!targetFolder.exists() || !targetFolder.isDirectory()) {
			boolean result = targetFolder.mkdirs();
			DebugLog.info(TAG, "create download folder = " + result);
		}
		
		// getValidPath set mFileName just above, so the temp file carries the same collision-free
		// name: a.jpg may become a(1).jpg and then .download/a(1).jpg.temp. Running this step
		// before getValidPath would build the name from null.
		downloadInfo.mTempPath = targetFilePath + "/" + downloadInfo.mFileName;
		DebugLog.info(TAG, "Temp path = " + downloadInfo.mTempPath);
		// create temp file
		downloadInfo.mTempFile = new File(downloadInfo.mTempPath + ".temp");
		
		// An existing temp file is reused rather than recreated. download() opens it with a
		// FileOutputStream, which truncates it, so leftover bytes from an earlier attempt do not
		// survive.
		if (!downloadInfo.mTempFile.exists()) {
			try {
				downloadInfo.mTempFile.createNewFile();
			} catch (Exception e) {
				DebugLog.error(TAG, "create temp file exception: " + e.toString());
			}
		}
	}
	
	/**
	 * Accepts only a bare name. Anything that File treats as having a directory part, such as
	 * "../a.jpg" or "sub/a.jpg", differs from its own getName() and is rejected; null, "." and
	 * ".." are rejected too. The IllegalArgumentException propagates out of prepare() and
	 * download() to the caller.
	 */
	private static void checkPlainFileName(String fileName) {
		if (fileName == null || !fileName.equals(new File(fileName).getName())
				|| fileName.equals(".") || fileName.equals("..")) {
			throw new IllegalArgumentException("invalid file name: " + fileName);
		}
	}
	
	/**
	 * Chooses where a received file goes. The MIME type from FileUtils.getMimeType picks the
	 * folder type, and FileUtils.getFolderPath builds the sender's folder for it. getValidPath
	 * then picks a name that does not exist yet. An empty temp file is created under the app's
	 * .download folder for the transfer to write into. Folders are created as needed, and the
	 * mkdirs result is only logged.
	 */
	private void prepare(Context context, DownloadInfo downloadInfo, String fromUid, String fileName) {
		checkPlainFileName(fileName);
		String typeStr = FileUtils.getMimeType(fileName);
		
		if (!typeStr.contains("video") && typeStr.contains("image")) {
			String[] list = fileName.split("\\.");
			String extension = list[list.length - 1];
		}
		
		String targetFilePath = FileUtils.getFolderPath(context, fromUid, FileUtils.getFolderType(typeStr));
		
		File targetFolder = new File(targetFilePath);
		
		if (!targetFolder.exists() || !targetFolder.isDirectory()) {
			boolean result = targetFolder.mkdirs();
			Log.d(TAG, "create folder= " + result);
		}
		// The name is joined to the folder path with "/", and getValidPath may then replace it
		// with a numbered name.
		downloadInfo.mTargetPath = targetFilePath + "/" + fileName;
		downloadInfo.mTargetPath = getValidPath("prepare", downloadInfo, downloadInfo.mTargetPath);
		
		// The temp folder lives in the app's private files folder, is shared by all downloads and
		// is created on first use.
		targetFilePath = context.getFilesDir().getAbsoluteFile() + "/.download";
		targetFolder = new File(targetFilePath);
		if (!targetFolder.exists() || !targetFolder.isDirectory()) {
			boolean result = targetFolder.mkdirs();
			DebugLog.info(TAG, "create download folder = " + result);
		}
		
		downloadInfo.mTempPath = targetFilePath + "/" + downloadInfo.mFileName;
		DebugLog.info(TAG, "Temp path = " + downloadInfo.mTempPath);
		// create temp file
		downloadInfo.mTempFile = new File(downloadInfo.mTempPath + ".temp");
		
		if (!downloadInfo.mTempFile.exists()) {
			try {
				downloadInfo.mTempFile.createNewFile();
			} catch (Exception e) {
				DebugLog.error(TAG, "create temp file exception: " + e.toString());
			}
		}
	}
	
	/**
	 * Returns a path in the same folder whose file does not exist yet, and records the chosen name
	 * in downloadInfo.mFileName. A trailing "(n)" on the base name is stripped along with trailing
	 * spaces, so numbering restarts from the plain base. With photo.jpg and photo(1).jpg present,
	 * both "photo.jpg" and "photo(1).jpg" resolve to photo(2).jpg. The name must contain a dot,
	 * because substring(0, dot) throws when dot is -1.
	 */
	private String getValidPath(String tag, DownloadInfo downloadInfo, String path) {
		DebugLog.traceFormat(TAG, "getValidPath(%s), originalPath = %s", tag, path);
		
		File f = new File(path);
		String fileName = f.getName();
		String parent = f.getParent();
		int dot = fileName.lastIndexOf('.');
		String extension = fileName.substring(dot+1);
		String baseName = fileName.substring(0, dot);
		int bracket = baseName.lastIndexOf("("); // check file(#).extension
		
		// bracket > 0 leaves a name that starts with "(" alone, so "(1).jpg" keeps its base.
		if (bracket > 0 && baseName.endsWith(")")) {
			baseName = baseName.substring(0, bracket).trim();
		}
		
		int targetSuffix = 0;
		// The first pass tries the name as given; later passes append (1), (2) and so on to the
		// stripped base until a free name turns up.
		do {
			if (targetSuffix > 0) {
				fileName = baseName + "(" + targetSuffix + ")." + extension;
			}
			f = new File(parent, fileName);
			targetSuffix++;
		} while (f.exists());
		
		downloadInfo.mFileName = fileName;
		
		DebugLog.trace(TAG, "Valid path: " + f.getPath());
		
		return f.getPath();
	}
	
	/**
	 * Downloads url into a per-sender folder. prepare() runs first on the calling thread and may
	 * throw. The GET then carries the user ID header and the access token header, empty when there
	 * is no token, and runs asynchronously on the shared client. Connection errors and non-2xx
	 * responses report onDownloadFail. Otherwise the body is streamed into the temp file and
	 * progress is reported as whole percentages. The temp file is then renamed to mTargetPath, and
	 * that path is passed to onDownloadFinish.
	 */
	public void download(final Context context, String url, final DownloadInfo downloadInfo, String fromUid, String fileName, final DownloadCallback callback) throws Exception {
		DebugLog.infoFormat(TAG, "download, fileName = %s, url = %s", fileName, url);
		
		prepare(context, downloadInfo, fromUid, fileName);
		
		//add the header customize
		final Request request = new Request.Builder()
				.url(url)
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken()==null?"":RubyCloudApi.getInstance().getAccessToken().token)
				.build();
		
		client.newCall(request).enqueue(new okhttp3.Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				DebugLog.error(TAG, "download, onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onDownloadFail();
				}
			}

			
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				DebugLog.debug(TAG, "download, onResponse");
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "download, onResponse error, response: " + response);
					if (callback != null) {
						callback.onDownloadFail();
					}
				} else {
					downloadInfo.mFileSize = response.body().contentLength();
					DebugLog.debug(TAG, "download, contentLength = " + downloadInfo.mFileSize);
					InputStream is = response.body().byteStream();
					File tempFile = getTempFile(downloadInfo);
					// Progress is bytes written divided by one hundredth of the content length.
					// For 250,000 bytes the unit is 2,500, so 50,000 bytes written gives 20. A
					// callback fires only when this whole number changes.
					long unit = downloadInfo.mFileSize / 100;
					int currentProgress = 0;
					boolean downloadFailed = false;
					
					try {
						FileOutputStream fos = new FileOutputStream(tempFile);
						byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
						int readLength = 0;
						
						// read returns -1 at end of stream; a read of 0 or -1 writes nothing, and
						// the loop stops only on -1.
						do {
							readLength = is.read(data);
							if (readLength > 0) {
								fos.write(data, 0, readLength);
								downloadInfo.mCurrentDownloadSize += readLength;
							}
							// files under 100 bytes or without a known length report no progress
							if (unit > 0) {
								int progress = (int) (downloadInfo.mCurrentDownloadSize / unit);
								if (progress != currentProgress) {
									currentProgress = progress;
									
									if (callback != null) {
										callback.onDownloadProgress(progress);
									}
								}
							}
						} while (readLength != -1);
						
						fos.close();
					} catch (Exception e) {
						DebugLog.error(TAG, "download, exception: " + e.toString());
						downloadFailed = true;
					} finally {
						DebugLog.debug(TAG, "download finish");
						DebugLog.debug(TAG, "download, download size: " + downloadInfo.mCurrentDownloadSize);
						// Resetting the counter here, after success or failure, leaves the
						// DownloadInfo ready for another transfer.
						downloadInfo.mCurrentDownloadSize = 0;
					}
					
					// The rename happens before onDownloadFinish, so the path handed to the
					// callback already points at the final file.
					if (!downloadFailed) {
						onTempFileDownloaded(downloadInfo);
						if (callback != null) {
							callback.onDownloadFinish(downloadInfo.mTargetPath);
						}
					} else if (callback != null) {
						callback.onDownloadFail();
					}
					
					// After a successful rename nothing remains at the temp path; after a failed
					// transfer this removes the partial file.
					tempFile.delete();
				}
				
			}
			
		});
	}
	
	/**
	 * Fetches one stored file by name from the P2P service's /s3 path. prepareS3 runs first and
	 * may throw on a bad name. Only the user ID header is set on the request; the access token and
	 * the own UID joined to the file name go to P2PServiceInterceptor on a client built for this
	 * call. On a successful response, the body is written on a BackgroundExecutor thread.
	 * r2_contacts_v1.txt goes to the accounts file and r2_groups_v1.txt to the groups file, and
	 * onDownloadFinish receives an empty string.
	 */
	public void downloadS3(final Context context, final DownloadInfo downloadInfo, String fromUid, final String fileName, final DownloadCallback callback) throws Exception {
		
		DebugLog.info(TAG, "downloadS3()");
		prepareS3(context, downloadInfo, fromUid, fileName);
		// The file is addressed by name under /s3, for example the P2P base followed by
		// /s3/r2_contacts_v1.txt.
		String url = getP2PServiceURL("/s3/"+fileName,context);
		
		//add the header customize
		final Request request = new Request.Builder()
				.url(url)
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.build();
		
		// The interceptor receives the own UID and the file name joined with "/", such as
		// u1/r2_groups_v1.txt.
		ContactShortcut contactShortcut = SharedPrefManager.getInstance().loadSignUpContact();
		String userEmail = contactShortcut.getUid();
		
		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(new P2PServiceInterceptor(  RubyCloudApi.getInstance().getAccessToken()==null?"":RubyCloudApi.getInstance().getAccessToken().token , userEmail+"/"+fileName))
				.connectTimeout(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.build();
		
		client.newCall(request).enqueue(new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				DebugLog.error(TAG, "downloadS3, onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onDownloadFail();
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				DebugLog.debug(TAG, "downloadS3, onResponse");
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "downloadS3, onResponse error, response: " + response);
					if (callback != null) {
						callback.onDownloadFail();
					}
				} else {
					try {
						BackgroundExecutor.getInstance().execute(new Runnable() {

							@Override
							public void run() {
								try {
									String internalFilePath = "";
									if(fileName.equalsIgnoreCase("r2_contacts_v1.txt")) {
										internalFilePath = FileManager.getAccountsFilePath(context);
									} else if(fileName.equalsIgnoreCase("r2_groups_v1.txt")) {
										internalFilePath = FileManager.getGroupsFilePath(context);
									} else {
										// Any other name leaves the path empty; opening a
										// FileOutputStream on it throws, and the catch below
										// reports onDownloadFail.
										internalFilePath = "";
										DebugLog.error(TAG, "downloadS3, filePath not found");
									}
									
									// The body is read on the executor thread after onResponse has
									// returned, and an existing file is deleted before the new
									// content is written.
									InputStream inputStream  = response.body().byteStream();
									File internalFile = new File(internalFilePath);
									if(internalFile.exists()){
										internalFile.delete();
									}
									FileOutputStream fops = new FileOutputStream(internalFilePath);
									byte[] buffer = new byte[4096];
									int read;
									do {
										read = inputStream.read(buffer);
										if(read>0){
											fops.write(buffer, 0, read);
										}
									} while (read != -1);
									fops.close();
									inputStream.close();
									// isSuccessful already covers the whole 2xx range, so here any
									// other 2xx code, such as 204, becomes onDownloadFail after
									// the file has been written. callback is used without a null
									// check inside the task, so callers must pass one.
									if(response.code()==200){
										callback.onDownloadFinish("");
									} else {
										DebugLog.warn(TAG, "downloadFileFromS3 failed: not such file");
										callback.onDownloadFail();
									}
								} catch(Exception e){
									DebugLog.error(TAG, "downloadFileFromS3 fail --->: " + e.toString());
									callback.onDownloadFail();
								}
							}
						});
					} catch(Exception e){
						DebugLog.error(TAG, "downloadS3, exception: " + e.toString());
						callback.onDownloadFail();
					}
					finally {
						// The finally block runs as soon as the task is queued, before the body
						// has been written.
						DebugLog.debug(TAG, "downloadS3 finish");
						DebugLog.debug(TAG, "downloadS3, download size: " + downloadInfo.mCurrentDownloadSize);
						downloadInfo.mCurrentDownloadSize = 0;
					}
					
				}
				
			}
			
		});
	}
		
		/**
		 * Downloads the contacts file and then the groups file for the signed-in account, each
		 * through downloadS3. The groups request starts only from the contacts step's
		 * onDownloadFinish, so a failure of either step ends the chain with onDownloadFail.
		 * onDownloadFinish("") is reported once, after both files are written. Progress from the
		 * contacts step is only logged, while groups progress is forwarded. callback must not be
		 * null. One DownloadInfo serves both steps, as prepareS3 overwrites its paths each time.
		 */
		public void downloadS3(final DownloadCallback callback) {
			final Context mContext = ApplicationContextHelper.getInstance().getContext();
			BackgroundExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					final DownloadInfo downloadInfo = new DownloadInfo();
					
					try {
						final ContactShortcut selfAccount = SharedPrefManager.getInstance().loadSignUpContact();
						
						ShareFileServiceManager.getInstance().downloadS3(mContext, downloadInfo, selfAccount.getUid(), "r2_contacts_v1.txt", new DownloadCallback(){
							@Override
							public void onDownloadFinish(String filePath) {
								DebugLog.debug(TAG, "onDownloadFinish(), R2_CONTACTS_V1");
								
								try {
									ShareFileServiceManager.getInstance().downloadS3(mContext, downloadInfo, selfAccount.getUid(), "r2_groups_v1.txt", new DownloadCallback(){
										@Override
										public void onDownloadFinish(String filePath) {
											DebugLog.debug(TAG, "onDownloadFinish(), R2_GROUPS_V1");
											
											callback.onDownloadFinish("");
										}
										@Override
										public void onDownloadFail() {
											DebugLog.error(TAG, "onDownloadFail(), R2_GROUPS_V1");
											
											callback.onDownloadFail();
										}
										@Override
										public void onDownloadProgress(int progress) {
											DebugLog.debug(TAG, "onDownloadProgress, progress = " + progress);
											callback.onDownloadProgress(progress);
										}
										
									});
								} catch (Exception e) {
									DebugLog.error(TAG, Log.getStackTraceString(e));
									callback.onDownloadFail();
								}
							}
							@Override
							public void onDownloadFail() {
								DebugLog.error(TAG, "onDownloadFail(), R2_CONTACTS_V1");
								callback.onDownloadFail();
							}
							@Override
							public void onDownloadProgress(int progress) {
								DebugLog.debug(TAG, "onDownloadProgress, progress = " + progress);
							}
						});
					} catch (Exception e) {
						DebugLog.error(TAG, Log.getStackTraceString(e));
						callback.onDownloadFail();
					}
					
				}
			});
		
		
	}
		
	/**
	 * Uploads a local contacts or groups file to the P2P service, or to its /s3 path when isS3 is
	 * true. The local names accounts.txt and groups.txt, compared ignoring case, are sent under
	 * the part names r2_contacts_v1.txt and r2_groups_v1.txt. Any other name is sent with an empty
	 * part name. The body comes from createFileRequestBody, so key bytes precede the file data. A
	 * successful JSON response passes its url field and the local file name to onUploadFinish.
	 */
	public void uploadS3(boolean isS3, final Context context, String path, byte[] key, final String receiverMail, final UploadCallback callback) {
		DebugLog.debug(TAG, "uploadS3()");
		
		// The file name is the last segment after "/": "dir/a.txt" gives "a.txt", and "a.txt/"
		// also gives "a.txt" because split drops trailing empty strings. "/" yields no segments
		// and "" yields one empty segment, and both fail below.
		String[] list = path.split("/");
		final String fileName;
		if (list.length > 0) {
			fileName = list[list.length-1];
		} else {
			fileName = null;
		}
		
		if (TextUtils.isEmpty(fileName)) {
			DebugLog.error(TAG, "upload: fileName should not be empty");
			if (callback != null) {
				callback.onUploadFail();
			}
			return;
		}
		String url = getBaseServiceURL(context);
		SwitchboardManager sw = SwitchboardManager.getInstance();
		ContactShortcut contact = sw.getContactFromMap(receiverMail);
		Integer uploaderExpiredTimeTTL = null;
		if (contact != null) {
			uploaderExpiredTimeTTL = contact.getFileUploaderExpiredTimeTTL();
		}
		
		final RequestBody requestBody = createFileRequestBody(path, key);
		if (requestBody == null) {
			DebugLog.error(TAG, "upload: cannot create file request body");
			if (callback != null) {
				callback.onUploadFail();
			}
			return;
		}
		
		String fileUploadedName = "";
		if(fileName.equalsIgnoreCase("accounts.txt")) {
			fileUploadedName = "r2_contacts_v1.txt";
		} else if(fileName.equalsIgnoreCase("groups.txt")) {
			fileUploadedName = "r2_groups_v1.txt";
		} else {
			DebugLog.error(TAG, "fileUploadedName not found");
		}
		
		MultipartBody multiBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("receiver", receiverMail)
				.addFormDataPart("fileUploaded", fileUploadedName, requestBody)
				.build();
		
		// isS3 only chooses between the P2P base with /s3 appended and the bare P2P base; the form
		// is the same either way.
		String defaultP2PFileURL = isS3 ? getP2PServiceURL("/s3",context) : getP2PServiceURL(context);
		
		Request request = new Request.Builder()
				.url(defaultP2PFileURL)
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken()!=null? RubyCloudApi.getInstance().getAccessToken().token: "")
				.post(multiBody)
				.build();
		
		client.newCall(request).enqueue(new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e){
				DebugLog.error(TAG, "upload: onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onUploadFail();
				}
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException{
				DebugLog.debug(TAG, "upload: onResponse");
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "upload: onResponse error, response: " + response);
					if (callback != null) {
						callback.onUploadFail();
					}
				} else {
					String jsonString = response.body().string();

					try {
						JSONObject jsonObj = new JSONObject(jsonString);
						// optString gives an empty string when the response has no url field, and
						// the upload still counts as finished.
						String url = jsonObj.optString("url");
						if (callback != null) {
							callback.onUploadFinish(url, fileName);
						}
					} catch (Exception e) {
						DebugLog.error(TAG, "upload: onResponse error, response: " + e.toString());
						if (callback != null) {
							callback.onUploadFail();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Uploads a file to the S3p2p service for a group; without a signed-up contact it returns at
	 * once with no callback. The form repeats email_list[] for each address and adds the account's
	 * mail domain, group_id, and private_only as "true" or "false". The file part is built by
	 * createFileRequestBody and named by WalletUtils.getFileName(path). The request carries the
	 * ID, token and app-token headers. On success the whole response JSON, not one field, is
	 * passed to onUploadFinish along with the local file name.
	 */
	public void uploadS3p2p(String groupId, boolean privateOnly, String path, byte[] key, String[] mailList, final UploadCallback callback) {
		DebugLog.debug(TAG, "uploadS3p2p()");
		
		ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
		if (selfContact == null){
			return;
		}
		
		String[] list = path.split("/");
		final String fileName;
		if (list.length > 0) {
			fileName = list[list.length-1];
		} else {
			fileName = null;
		}
		
		if (TextUtils.isEmpty(fileName)) {
			DebugLog.error(TAG, "uploadS3p2p: fileName should not be empty");
			if (callback != null) {
				callback.onUploadFail();
			}
			return;
		}
		
		final RequestBody requestBody = createFileRequestBody(path, key);
		if (requestBody == null) {
			DebugLog.error(TAG, "uploadS3p2p: cannot create file request body");
			if (callback != null) {
				callback.onUploadFail();
			}
			return;
		}
		
		String extension = WalletUtils.getFileName(path);
		
		DebugLog.debug(TAG, "uploadS3p2p(), fileName = " + fileName);
		MultipartBody.Builder multiBodyBuilder = new MultipartBody.Builder();
		// One email_list[] part per address, in array order, placed before the other form fields.
		for(String mail : mailList){
			multiBodyBuilder.addFormDataPart("email_list[]",mail);
		}
		MultipartBody multiBody = multiBodyBuilder.setType(MultipartBody.FORM)
				.addFormDataPart("domain", WalletUtils.getDomain(selfContact.getEmail()))
				.addFormDataPart("group_id", groupId)
				.addFormDataPart("private_only", String.valueOf(privateOnly))
				.addFormDataPart("files", extension, requestBody)
				.build();
		
		// The target is the S3p2p base, then /v1/s3p2p/, the own UID and /upload.
		String url = getS3P2PServiceURL()+"/v1/s3p2p/"+ RubyCloudApi.getInstance().getUID()+"/upload";
		
		Request request = new Request.Builder()
				.url(url)
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken()==null?"":RubyCloudApi.getInstance().getAccessToken().token)
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN(), RubyCloudApi.getAuthHEADER_APPTOKEN_VALUE_V2_TREE_IDENTIFY_TOKEN())
				.post(multiBody)
				.build();
		
		DebugLog.info(TAG, "uploadS3p2p: request = " + request.url());
		DebugLog.info(TAG, "uploadS3p2p: request.method = " + request.method());
		DebugLog.info(TAG, "uploadS3p2p: request.headers = " + request.headers().names());
		
		client.newCall(request).enqueue(new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e){
				DebugLog.error(TAG, "uploadS3p2p: onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onUploadFail();
				}
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException{
				DebugLog.debug(TAG, "uploadS3p2p: onResponse");
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "uploadS3p2p: onResponse error, response: " + response);
					if (callback != null) {
						callback.onUploadFail();
					}
				} else {
					String jsonString = response.body().string();

					try {
						JSONObject jsonObj = new JSONObject(jsonString);
						String url = jsonObj.optString("url");
						if (callback != null) {
							callback.onUploadFinish(jsonString, fileName);
						}
					} catch (Exception e) {
						DebugLog.error(TAG, "uploadS3p2p: onResponse error, response: " + e.toString());
						if (callback != null) {
							callback.onUploadFail();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Uploads a file to the P2P service for one receiver. The x3_hash field starts empty and takes
	 * SwitchboardManager's owner hash for this path when one is recorded. It is overridden by
	 * fileSha1 when a file info entry matches the file name prefix. An expiredTime field is added
	 * only when the receiver is a known contact with a non-null TTL. The body comes from
	 * createFileRequestBody, and a successful JSON response passes its url field and the local
	 * file name to onUploadFinish.
	 */
	public void upload(Context context, String path, byte[] key, String receiverMail, final UploadCallback callback) {
		DebugLog.debug(TAG, "upload()");
		
		String[] list = path.split("/");
		final String fileName;
		if (list.length > 0) {
			fileName = list[list.length-1];
		} else {
			fileName = null;
		}
		
		if (TextUtils.isEmpty(fileName)) {
			DebugLog.error(TAG, "upload: fileName should not be empty");
			if (callback != null) {
				callback.onUploadFail();
			}
			return;
		}
		String url = getBaseServiceURL(context);
		SwitchboardManager sw = SwitchboardManager.getInstance();
		ContactShortcut contact = sw.getContactFromMap(receiverMail);
		Integer uploaderExpiredTimeTTL = null;
		if (contact != null) {
			uploaderExpiredTimeTTL = contact.getFileUploaderExpiredTimeTTL();
		}
		
		final RequestBody requestBody = createFileRequestBody(path, key);
		if (requestBody == null) {
			DebugLog.error(TAG, "upload: cannot create file request body");
			if (callback != null) {
				callback.onUploadFail();
			}
			return;
		}
		
		String hashValueCompareStatus = sw.getX3FileOwnerHash(path);
		String ownerHash = "";
		if(!TextUtils.isEmpty(hashValueCompareStatus)) {
			ownerHash = hashValueCompareStatus;
			DebugLog.debugFormat(TAG, "upload: x3_hash = %s, ownerHash = %s", ownerHash, hashValueCompareStatus);
		}
		
		S3P2PFileInfo fi = sw.getX3FileInfoByFileNamePrefix(fileName);
		if(fi!=null) {
			ownerHash = fi.fileSha1;
			DebugLog.debugFormat(TAG, "upload: x3_hash = %s, ownerHash = %s, fileSha1 = %s", ownerHash, hashValueCompareStatus, ownerHash);
		}
		
		MultipartBody multiBody = null;
		// Both branches send the same fields in the same order, and the first adds expiredTime as
		// the TTL's decimal string, so 3600 is sent as "3600".
		if (uploaderExpiredTimeTTL != null) {
			DebugLog.debug(TAG, "upload: need expired time TTL = " + uploaderExpiredTimeTTL);
			
			multiBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("x3_hash", ownerHash)
					.addFormDataPart("receiver", receiverMail)
					.addFormDataPart("fileUploaded", fileName, requestBody)
					.addFormDataPart("expiredTime", String.valueOf(uploaderExpiredTimeTTL))
					.build();
		} else {
			DebugLog.debug(TAG, "upload: no expired time TTL");
			
			multiBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("x3_hash", ownerHash)
					.addFormDataPart("receiver", receiverMail)
					.addFormDataPart("fileUploaded", fileName, requestBody)
					.build();
		}
		
		String defaultP2PFileURL = getP2PServiceURL(context);
		
		Request request = new Request.Builder()
				.url(defaultP2PFileURL)
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken()!=null? RubyCloudApi.getInstance().getAccessToken().token:"")
				.post(multiBody)
				.build();
		
		client.newCall(request).enqueue(new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e){
				DebugLog.error(TAG, "upload: onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onUploadFail();
				}
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException{
				DebugLog.debug(TAG, "upload: onResponse");
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "upload: onResponse error, response: " + response);
					if (callback != null) {
						callback.onUploadFail();
					}
				} else {
					String jsonString = response.body().string();

					try {
						JSONObject jsonObj = new JSONObject(jsonString);
						String url = jsonObj.optString("url");
						if (callback != null) {
							callback.onUploadFinish(url, fileName);
						}
					} catch (Exception e) {
						DebugLog.error(TAG, "upload: onResponse error, response: " + e.toString());
						if (callback != null) {
							callback.onUploadFail();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Uploads an image as the ticket icon to the RR2 service. Unlike the P2P uploads, the file is
	 * sent through RequestBody.create with no key bytes. Its existence is not checked here, so a
	 * missing file shows up only when OkHttp writes the body and calls onFailure. The URL's {id}
	 * becomes the own UID, and the RR2 app-token header is added to the ID and token headers. The
	 * response's file_name goes into both onUploadFinish arguments.
	 */
	public void uploadRR2TicketIcon(final Context context, String path, final UploadCallback callback) {
		DebugLog.debug(TAG, "uploadRR2TicketIcon()");
		
		String[] list = path.split("/");
		final String fileName;
		if (list.length > 0) {
			fileName = list[list.length-1];
		} else {
			fileName = null;
		}
		
		if (TextUtils.isEmpty(fileName)) {
			DebugLog.error(TAG, "uploadRR2TicketIcon: fileName should not be empty");
			if (callback != null) {
				callback.onUploadFail();
			}
			return;
		}
		
		final File file = new File(path);
		
		RequestBody requestFile = RequestBody.create(MEDIA_TYPE_BINARY, file);
		
		MultipartBody multiBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", fileName, requestFile)
				.build();
		
		String url = getRR2URL() + "/v1/ticket/{id}/icon/upload";
		
		Request request = new Request.Builder()
				.url(url.replace("{id}", RubyCloudApi.getInstance().getUID()))
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN(),RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN_VALUE_RR2())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken()==null?"":RubyCloudApi.getInstance().getAccessToken().token)
				.post(multiBody)
				.build();
		
		DebugLog.info(TAG, "uploadRR2TicketIcon: request =  " + request.url());
		
		client.newCall(request).enqueue(new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e){
				DebugLog.error(TAG, "uploadRR2TicketIcon: onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onUploadFail();
				}
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException{
				DebugLog.debug(TAG, "uploadRR2TicketIcon: onResponse");
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "uploadRR2TicketIcon: onResponse error, response: " + response);
					if (callback != null) {
						callback.onUploadFail();
					}
				} else {
					
					String jsonString = response.body().string();
					
					try {
						JSONObject jsonObj = new JSONObject(jsonString);
						String url = jsonObj.optString("file_name");
						DebugLog.info(TAG, "uploadRR2TicketIcon: onResponse = " + jsonString);
						if (callback != null) {
							callback.onUploadFinish(url, url);
						}
					} catch (Exception e) {
						DebugLog.error(TAG, "uploadRR2TicketIcon: onResponse error, response: " + e.toString());
						if (callback != null) {
							callback.onUploadFail();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Same upload as uploadRR2TicketIcon, with ticket_type and ticket_sub_type form fields added
	 * before the file. It goes through a client built for this call with the standard timeouts
	 * rather than the shared one.
	 */
	public void uploadRR2TicketIconV2(final Context context, String ownerUid, final String type, final String subType, String path, final UploadCallback callback) {
		DebugLog.debug(TAG, "uploadRR2TicketIconV2()");
		
		String[] list = path.split("/");
		final String fileName;
		if (list.length > 0) {
			fileName = list[list.length-1];
		} else {
			fileName = null;
		}
		
		if (TextUtils.isEmpty(fileName)) {
			DebugLog.error(TAG, "uploadRR2TicketIconV2: fileName should not be empty");
			if (callback != null) {
				callback.onUploadFail();
			}
			return;
		}
		
		final File file = new File(path);
		
		RequestBody requestFile = RequestBody.create(MEDIA_TYPE_BINARY, file);
		
		MultipartBody multiBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("ticket_type", type)
				.addFormDataPart("ticket_sub_type", subType)
				.addFormDataPart("file", fileName, requestFile)
				.build();
		
		String url = getRR2URL() + "/v1/ticket/{id}/icon/upload";
		
		Request request = new Request.Builder()
				.url(url.replace("{id}", RubyCloudApi.getInstance().getUID()))
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN(),RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN_VALUE_RR2())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken()==null?"":RubyCloudApi.getInstance().getAccessToken().token)
				.post(multiBody)
				.build();
		
		DebugLog.info(TAG, "uploadRR2TicketIconV2: request =  " + request.url());
		
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.build();
		
		client.newCall(request).enqueue(new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e){
				DebugLog.error(TAG, "uploadRR2TicketIconV2: onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onUploadFail();
				}
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException{
				DebugLog.debug(TAG, "uploadRR2TicketIconV2: onResponse");
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "uploadRR2TicketIconV2: onResponse error, response: " + response);
					if (callback != null) {
						callback.onUploadFail();
					}
				} else {
					
					String jsonString = response.body().string();
					
					try {
						JSONObject jsonObj = new JSONObject(jsonString);
						String url = jsonObj.optString("file_name");
						DebugLog.info(TAG, "uploadRR2TicketIconV2: onResponse = " + jsonString);
						if (callback != null) {
							callback.onUploadFinish(url, url);
						}
					} catch (Exception e) {
						DebugLog.error(TAG, "uploadRR2TicketIconV2: onResponse error, response: " + e.toString());
						if (callback != null) {
							callback.onUploadFail();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Uploads the avatar image to the RR2 service's /v1/avatar/{id}/upload path, with {id} set to
	 * the own UID. Otherwise it is built and handled like uploadRR2TicketIcon, with the response's
	 * file_name in both callback arguments.
	 */
	public void uploadRR2FormData(final Context context, String path, final UploadCallback callback) {
		DebugLog.debug(TAG, "uploadRR2FormData()");
		
		String[] list = path.split("/");
		final String fileName;
		
		if (list.length > 0) {
			fileName = list[list.length-1];
		} else {
			fileName = null;
		}
		
		if (TextUtils.isEmpty(fileName)) {
			DebugLog.error(TAG, "uploadRR2FormData: fileName should not be empty");
			if (callback != null) {
				callback.onUploadFail();
			}
			return;
		}
		
		final File file = new File(path);
		
		RequestBody requestFile = RequestBody.create(MEDIA_TYPE_BINARY, file);
		
		MultipartBody multiBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", fileName, requestFile)
				.build();
		
		String url = getRR2URL() + "/v1/avatar/{id}/upload";

		Request request = new Request.Builder()
				.url(url.replace("{id}", RubyCloudApi.getInstance().getUID()))
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN(),RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN_VALUE_RR2())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken()==null? "":RubyCloudApi.getInstance().getAccessToken().token)
				.post(multiBody)
				.build();
		
		DebugLog.info(TAG, "uploadRR2FormData: request =  " + request.url());

		client.newCall(request).enqueue(new okhttp3.Callback() {

			@Override
			public void onFailure(Call call, IOException e){
				DebugLog.error(TAG, "uploadRR2FormData: onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onUploadFail();
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException{
				DebugLog.debug(TAG, "uploadRR2FormData: onResponse");
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "uploadRR2FormData: onResponse error, response: " + response);
					if (callback != null) {
						callback.onUploadFail();
					}
				} else {

					String jsonString = response.body().string();

					try {
						JSONObject jsonObj = new JSONObject(jsonString);
						String url = jsonObj.optString("file_name");
						DebugLog.info(TAG, "uploadRR2FormData: onResponse = " + jsonString);
						if (callback != null) {
							callback.onUploadFinish(url, url);
						}
					} catch (Exception e) {
						DebugLog.error(TAG, "uploadRR2FormData: onResponse error, response: " + e.toString());
						if (callback != null) {
							callback.onUploadFail();
						}
					}
				}
			}
		});
	}

	/**
	 * Downloads the RR2 file at the given path, with {id} replaced by the own UID, and saves it as
	 * the given name plus ".png" in a per-user folder under the RR2 folder. Without a signed-up
	 * contact it returns with no callback. toUid picks both the user handed to
	 * P2PServiceInterceptor and the save folder. The body is written on a BackgroundExecutor
	 * thread, and the saved path goes to onDownloadFinish.
	 */
	public void downloadRR2FormData(final String filePath, final String fileName, String toUid, final DownloadCallback callback) throws Exception {
		DebugLog.info(TAG, "downloadRR2FormData()");
		
		final Context mContext = ApplicationContextHelper.getInstance().getContext();
		ContactShortcut contactShortcut = SharedPrefManager.getInstance().loadSignUpContact();
		if (contactShortcut == null) {
			DebugLog.error(TAG, "downloadRR2FormData: selfContact is null");
			return;
		}
		String fromUid = contactShortcut.getUid();
		
		// A toUid equal to the own UID, ignoring case, becomes empty for the interceptor, and an
		// empty or null one later falls back to the own UID for the folder. With own UID "u1",
		// toUid "U1" gives user "" and folder u1, and toUid "u2" gives user "u2" and folder u2. A
		// null toUid gives user null and folder u1.
		if(fromUid.equalsIgnoreCase(toUid)){
			toUid = "";
		}
		
		String url = getRR2URL() + filePath;
		
		final String userId = toUid;
		//Headers
		final Request request = new Request.Builder()
				.url(url.replace("{id}", RubyCloudApi.getInstance().getUID()))
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN(),RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN_VALUE_RR2())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken()==null?"":RubyCloudApi.getInstance().getAccessToken().token)
				.build();
		
		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(new P2PServiceInterceptor(  RubyCloudApi.getInstance().getAccessToken()==null?"":RubyCloudApi.getInstance().getAccessToken().token , fileName, RubyCloudApi.getInstance().getUID(), userId))
				.connectTimeout(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.build();
		
		if(TextUtils.isEmpty(userId)){
			toUid = fromUid;
		}
		
		final String toUidFixed = toUid;
		client.newCall(request).enqueue(new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e){
				DebugLog.error(TAG, "downloadRR2FormData, onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onDownloadFail();
				}
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException{
				DebugLog.debug(TAG, "downloadRR2FormData, onResponse");
				
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "downloadRR2FormData, onResponse error, response: " + response);
					
					if (callback != null) {
						callback.onDownloadFail();
					}
				} else {
					try {
						BackgroundExecutor.getInstance().execute(new Runnable() {
							
							
							@Override
							public void run() {
								try {
									// The folder path is a plain concatenation of the RR2 folder
									// path and the user ID, created on demand.
									String internalFilePath = FileManager.getRr2FolderPath(mContext)+toUidFixed+"/";
									File internalFileDir = new File(internalFilePath);
									if(!internalFileDir.exists()){
										internalFileDir.mkdirs();
									}
									internalFilePath = internalFilePath+fileName+".png";
									InputStream inputStream  = response.body().byteStream();
									File internalFile = new File(internalFilePath);
									if(internalFile.exists()){
										internalFile.delete();
									}
									FileOutputStream fops = new FileOutputStream(internalFilePath);
									byte[] buffer = new byte[4096];
									int read;
									do {
										read = inputStream.read(buffer);
										if(read>0){
											fops.write(buffer, 0, read);
										}
									} while (read != -1);
									fops.close();
									inputStream.close();
									// A 2xx code other than 200 is reported as onDownloadFail,
									// even though the file has already been written.
									if(response.code()==200){
										callback.onDownloadFinish(internalFilePath);
									} else {
										DebugLog.warn(TAG, "downloadRR2FormData failed: not such file");
										callback.onDownloadFail();
									}
								} catch(Exception e){
									DebugLog.error(TAG, "downloadRR2FormData fail --->: " + e.toString());
									callback.onDownloadFail();
								}
							}
						});
					} catch (Exception e) {
						DebugLog.error(TAG, "downloadRR2FormData, exception: " + e.toString());
						callback.onDownloadFail();
					}
					finally{
						DebugLog.debug(TAG, "downloadRR2FormData finally");
					}
					
				}
			}
		});
	}
	
	/**
	 * Downloads a ticket icon from RR2 and saves it as rr2-ticket.png in that user's folder under
	 * the RR2 folder. toUid is resolved as in downloadRR2FormData, and the resolved user ID goes
	 * to RR2TicketInterceptor along with the own UID. The request URL always uses the own UID. The
	 * file is written on a BackgroundExecutor thread before onDownloadFinish gets its path.
	 */
	public void downloadRR2TicketIcon(String toUid, final DownloadCallback callback) throws Exception {
		DebugLog.info(TAG, "downloadRR2TicketIcon()");
		
		final Context mContext = ApplicationContextHelper.getInstance().getContext();
		ContactShortcut contactShortcut = SharedPrefManager.getInstance().loadSignUpContact();
		if (contactShortcut == null) {
			DebugLog.error(TAG, "downloadRR2TicketIcon: selfContact is null");
			return;
		}
		String fromUid = contactShortcut.getUid();
		
		if(fromUid.equalsIgnoreCase(toUid)){
			toUid = "";
		}
		
		String url = getRR2URL() + "/v1/ticket/{id}/icon/download";
		
		final String userId = toUid;
		//Headers
		final Request request = new Request.Builder()
				.url(url.replace("{id}", RubyCloudApi.getInstance().getUID()))
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN(),RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN_VALUE_RR2())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken()!=null?RubyCloudApi.getInstance().getAccessToken().token : "")
				.build();
		
		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(new RR2TicketInterceptor( RubyCloudApi.getInstance().getUID(), userId))
				.connectTimeout(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.build();
		
		if(TextUtils.isEmpty(userId)){
			toUid = fromUid;
		}
		
		final String toUidFixed = toUid;
		client.newCall(request).enqueue(new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e){
				DebugLog.error(TAG, "downloadRR2TicketIcon, onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onDownloadFail();
				}
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException{
				DebugLog.debug(TAG, "downloadRR2TicketIcon, onResponse");
				
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "downloadRR2TicketIcon, onResponse error, response: " + response);
					
					if (callback != null) {
						callback.onDownloadFail();
					}
				} else {
					try {
						BackgroundExecutor.getInstance().execute(new Runnable() {
							
							
							@Override
							public void run() {
								try {
									String internalFilePath = FileManager.getRr2FolderPath(mContext)+toUidFixed+"/";
									File internalFileDir = new File(internalFilePath);
									if(!internalFileDir.exists()){
										internalFileDir.mkdirs();
									}
									internalFilePath = internalFilePath+"rr2-ticket.png";
									InputStream inputStream  = response.body().byteStream();
									File internalFile = new File(internalFilePath);
									if(internalFile.exists()){
										internalFile.delete();
									}
									FileOutputStream fops = new FileOutputStream(internalFilePath);
									byte[] buffer = new byte[4096];
									int read;
									do {
										read = inputStream.read(buffer);
										if(read>0){
											fops.write(buffer, 0, read);
										}
									} while (read != -1);
									fops.close();
									inputStream.close();
									if(response.code()==200){
										callback.onDownloadFinish(internalFilePath);
									} else {
										DebugLog.warn(TAG, "downloadRR2TicketIcon failed: not such file");
										callback.onDownloadFail();
									}
								} catch(Exception e){
									DebugLog.error(TAG, "downloadRR2TicketIcon fail --->: " + e.toString());
									callback.onDownloadFail();
								}
							}
						});
					} catch (Exception e) {
						DebugLog.error(TAG, "downloadRR2TicketIcon, exception: " + e.toString());
						callback.onDownloadFail();
					}
					finally{
						DebugLog.debug(TAG, "downloadRR2TicketIcon finish");
					}
					
				}
			}
		});
	}
	
	
	
	/**
	 * Like downloadRR2TicketIcon, but it POSTs ticket_type and ticket_sub_type as form fields to
	 * the download_v2 path. The icon is saved as type, dash, sub-type plus ".png", so type "a"
	 * with sub-type "b" gives a-b.png and each pair keeps its own file.
	 */
	public void downloadRR2TicketIconV2(String toUid, final String type, final String subType, final DownloadCallback callback) throws Exception {
		DebugLog.info(TAG, "downloadRR2TicketIconV2()");
		
		final Context mContext = ApplicationContextHelper.getInstance().getContext();
		ContactShortcut contactShortcut = SharedPrefManager.getInstance().loadSignUpContact();
		if (contactShortcut == null) {
			DebugLog.error(TAG, "downloadRR2TicketIconV2: selfContact is null");
			return;
		}
		String fromUid = contactShortcut.getUid();
		
		if(fromUid.equalsIgnoreCase(toUid)){
			toUid = "";
		}
		
		String url = getRR2URL() + "/v1/ticket/{id}/icon/download_v2";
		
		final String userId = toUid;
		
		MultipartBody body = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("ticket_type",type)
				.addFormDataPart("ticket_sub_type", subType)
				.build();
		
		//Headers
		final Request request = new Request.Builder()
				.url(url.replace("{id}", RubyCloudApi.getInstance().getUID()))
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN(),RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN_VALUE_RR2())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken()!=null?RubyCloudApi.getInstance().getAccessToken().token : "")
				.post(body)
				.build();
		
		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(new RR2TicketInterceptor( RubyCloudApi.getInstance().getUID(), userId))
				.connectTimeout(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.build();
		
		if(TextUtils.isEmpty(userId)){
			toUid = fromUid;
		}
		
		final String toUidFixed = toUid;
		client.newCall(request).enqueue(new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e){
				DebugLog.error(TAG, "downloadRR2TicketIconV2, onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onDownloadFail();
				}
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException{
				DebugLog.debug(TAG, "downloadRR2TicketIconV2, onResponse");
				
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "downloadRR2TicketIconV2, onResponse error, response: " + response);
					
					if (callback != null) {
						callback.onDownloadFail();
					}
				} else {
					try {
						BackgroundExecutor.getInstance().execute(new Runnable() {
							
							
							@Override
							public void run() {
								try {
									
									String internalFilePath = FileManager.getRr2FolderPath(mContext)+toUidFixed+"/";
									File internalFileDir = new File(internalFilePath);
									if(!internalFileDir.exists()){
										internalFileDir.mkdirs();
									}
									internalFilePath = internalFilePath+type+"-"+subType+".png";
									InputStream inputStream  = response.body().byteStream();
									File internalFile = new File(internalFilePath);
									if(internalFile.exists()){
										internalFile.delete();
									}
									FileOutputStream fops = new FileOutputStream(internalFilePath);
									byte[] buffer = new byte[4096];
									int read;
									do {
										read = inputStream.read(buffer);
										if(read>0){
											fops.write(buffer, 0, read);
										}
									} while (read != -1);
									fops.close();
									inputStream.close();
									if(response.code()==200){
										callback.onDownloadFinish(internalFilePath);
									} else {
										DebugLog.warn(TAG, "downloadRR2TicketIconV2 failed: not such file");
										callback.onDownloadFail();
									}
								} catch(Exception e){
									DebugLog.error(TAG, "downloadRR2TicketIconV2 fail --->: " + e.toString());
									callback.onDownloadFail();
								}
							}
						});
					} catch (Exception e) {
						DebugLog.error(TAG, "downloadRR2TicketIconV2, exception: " + e.toString());
						callback.onDownloadFail();
					}
					finally{
						DebugLog.debug(TAG, "downloadRR2TicketIconV2 finish");
					}
				}
			}
		});
	}
	
	/**
	 * Fetches the enterprise slogan and title images in one boundary-separated response and stores
	 * them as PNG files in the enterprise folder. The POST sends a fixed JSON body with the R2
	 * enterprise app-token value. The response text is split on a boundary built from the own UID
	 * and written out piece by piece through downloadParam on a BackgroundExecutor thread. Without
	 * a signed-up contact it returns with no callback.
	 */
	public void downloadR2EnterPriseFormData(final DownloadCallback callback) throws Exception {
		DebugLog.info(TAG, "downloadR2EnterPriseFormData()");
		
		
		final Context mContext = ApplicationContextHelper.getInstance().getContext();
		ContactShortcut contactShortcut = SharedPrefManager.getInstance().loadSignUpContact();
		if (contactShortcut == null) {
			DebugLog.error(TAG, "downloadR2EnterPriseFormData: selfContact is null");
			return;
		}
		final String uid = contactShortcut.getUid();
		String url = getR2EnterpriseURL() + "/v1/cis/{id}/download";
		
		DownloadCISFilesPayload obj = new DownloadCISFilesPayload();
		obj.get_slogan = "true";
		obj.get_background = "false";
		obj.get_title = "false";
		
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\n" +
				"    \"check_only\": false,\n" +
				"    \"get_background\": \"false\",\n" +
				"    \"get_slogan\": \"true\",\n" +
				"    \"get_title\": \"true\"\n" +
				"}");
		
		//Headers
		final Request request = new Request.Builder()
				.url(url.replace("{id}", uid))
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN(),RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN_VALUE_R2_ENTERPRISE())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken()==null?"":RubyCloudApi.getInstance().getAccessToken().token)
				.method("POST", body)
				.addHeader("Content-Type", "application/json")
				.build();
		
		DebugLog.info(TAG, "downloadR2EnterPriseFormData: request = " + request.url());
		DebugLog.info(TAG, "downloadR2EnterPriseFormData: request.method = " + request.method());
		
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.build();
		
		client.newCall(request).enqueue(new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e){
				DebugLog.error(TAG, "downloadR2EnterPriseFormData, onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onDownloadFail();
				}
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException{
				DebugLog.debug(TAG, "downloadR2EnterPriseFormData, onResponse");
				
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "downloadR2EnterPriseFormData, onResponse error, response: " + response);
					
					if (callback != null) {
						callback.onDownloadFail();
					}
				} else {
					try {
						
						BackgroundExecutor.getInstance().execute(new Runnable() {
							
							
							@Override
							public void run() {
								try {
									final String internalFilePath = FileManager.getEnterpriseFolderPath(mContext)+"/";
									
									// Parts are separated by "----", the own UID and "--"; segment
									// 0 is whatever precedes the first boundary and is skipped.
									// For UID u1 and body "x----u1--T----u1--S", the split gives
									// ["x","T","S"], so the loop sets title to "T" and slogan to
									// "S".
									String boundary = "----" + uid + "--";
									
									String slogan_string = "";
									String title_string = "";
									String background_string = "";
									
									String body = response.body().string();
									
									DebugLog.info(TAG, "downloadR2EnterPriseFormData: requestBodyString String = " + body);
									
									int index = body.split(boundary).length;
									
									for (int i = 1; i < index; i++) {
										
										// When the body mentions a background file name, segment 3
										// is also taken as background; title and slogan come from
										// the same positions in both branches.
										if (body.contains("filename=file_background")) {
											if (i == 3) {
												background_string = body.split(boundary)[3];
											}
											if (i == 2) {
												slogan_string = body.split(boundary)[2];
											}
											if (i == 1) {
												title_string = body.split(boundary)[1];
											}
										} else {
											if (i == 1) {
												title_string = body.split(boundary)[1];
												DebugLog.info(TAG, "downloadR2EnterPriseFormData: title_string = " + title_string);
											}
											if (i == 2) {
												slogan_string = body.split(boundary)[2];
												DebugLog.info(TAG, "downloadR2EnterPriseFormData: slogan_string = " + slogan_string);
											}
										}
										
										
									}
									
									// Each segment, with everything between its boundaries, is
									// turned back into bytes with the platform default charset and
									// written as is.
									InputStream backgroundStream = new ByteArrayInputStream(background_string.getBytes());
									final String filePath_slogan = internalFilePath + "r2_enterprise_slogan.png";
									InputStream sloganStream  = new ByteArrayInputStream(slogan_string.getBytes());
									final String filePath_title = internalFilePath + "r2_enterprise_title.png";
									final InputStream titleStream  = new ByteArrayInputStream(title_string.getBytes());
									
									// The slogan is written first and the title only after that
									// succeeds. Either write failing reports onDownloadFail, and
									// the finish callback reports the slogan path.
									downloadParam(internalFilePath, filePath_slogan, sloganStream, new Callback.NormalCallback() {
										@Override
										public void onFail() {
											callback.onDownloadFail();
										}
										
										@Override
										public void onSucceeded() {
											downloadParam(internalFilePath, filePath_title, titleStream, new Callback.NormalCallback() {
												@Override
												public void onFail() {
													callback.onDownloadFail();
												}
												
												@Override
												public void onSucceeded() {
													// The status check runs only after both files are
													// written, and a 2xx code other than 200 then
													// reports onDownloadFail.
													if (response.code() == 200) {
														callback.onDownloadFinish(filePath_slogan);
													} else {
														DebugLog.warn(TAG, "downloadR2EnterPriseFormData failed: not such file");
														callback.onDownloadFail();
													}
												}
											});
											
										}
									});
									
									
								} catch (Exception e) {
									DebugLog.error(TAG, "downloadR2EnterPriseFormData: Exception = " + e.toString());
									callback.onDownloadFail();
								}
							}
						});
						
					} catch (Exception e) {
						DebugLog.error(TAG, "downloadR2EnterPriseFormData, exception: " + e.toString());
						callback.onDownloadFail();
					} finally {
						DebugLog.debug(TAG, "downloadR2EnterPriseFormData finish");
					}
				}
			}
		});
	}
	
	/**
	 * Downloads a group file from the S3p2p service and saves it in the folder
	 * FileUtils.getS3FolderPath gives for its name. The name comes from
	 * WalletUtils.getOriginFileName with every ".link" removed, so an original name a.pdf.link is
	 * saved as a.pdf. A Gson payload carries the account's mail domain, groupId, hashCode and
	 * x3_batch_id. The client for this call uses 70-second timeouts and gives
	 * P2PServiceInterceptor the token, saved name, own UID and groupId. Without a signed-up
	 * contact it returns with no callback.
	 */
	public void downloadS3p2pFormData(final String fileName, final String groupId, final String hashCode, final String x3_batch_id, final DownloadCallback callback) throws Exception{
		DebugLog.info(TAG, "downloadS3p2pFormData()");
		final String orignFileName = WalletUtils.getOriginFileName(fileName);
		final String decryptedFileName = orignFileName.replace(".link", "");
		final Context mContext = ApplicationContextHelper.getInstance().getContext();
		ContactShortcut contactShortcut = SharedPrefManager.getInstance().loadSignUpContact();
		if (contactShortcut == null) {
			DebugLog.error(TAG, "downloadS3p2pFormData: selfContact is null");
			return;
		}
		
		DownloadS3p2pPayload obj = new DownloadS3p2pPayload();
		obj.domain = WalletUtils.getDomain(contactShortcut.getEmail());
		obj.groupId = groupId;
		obj.hashCode = hashCode;
		obj.x3_batch_id = x3_batch_id;

		String json = new Gson().toJson(obj);

		RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
		String url = getS3P2PServiceURL() + "/v1/s3p2p/{id}/download";

		//Headers
		final Request request = new Request.Builder()
				.url(url.replace("{id}", RubyCloudApi.getInstance().getUID()))
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN(),RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN_VALUE_V2_TREE_IDENTIFY_TOKEN())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(),RubyCloudApi.getInstance().getUID())
				.addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken()==null?"":RubyCloudApi.getInstance().getAccessToken().token)
				.method("POST", body)
				.addHeader("Content-Type", "application/json")
				.build();

		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(new P2PServiceInterceptor(  RubyCloudApi.getInstance().getAccessToken()==null?"":RubyCloudApi.getInstance().getAccessToken().token , decryptedFileName, RubyCloudApi.getInstance().getUID(), groupId))
				.connectTimeout(70L, TimeUnit.SECONDS)
				.writeTimeout(70L, TimeUnit.SECONDS)
				.readTimeout(70L, TimeUnit.SECONDS)
				.build();
		
		client.newCall(request).enqueue(new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e){
				DebugLog.error(TAG, "downloadS3p2pFormData, onFailure error, exception: " + e.toString());
				if (callback != null) {
					callback.onDownloadFail();
				}
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException{
				DebugLog.debug(TAG, "downloadS3p2pFormData, onResponse");
				
				if (!response.isSuccessful()) {
					DebugLog.error(TAG, "downloadS3p2pFormData, onResponse error, response: " + response);
					
					if (callback != null) {
						callback.onDownloadFail();
					}
				} else {
					
					DebugLog.debug(TAG, "downloadS3p2pFormData, contentLength = " + response.body().contentLength());

					try {
						BackgroundExecutor.getInstance().execute(new Runnable() {
							@Override
							public void run() {
								try {									
									// The folder is created on demand, and an older file with the
									// same name is deleted before writing.
									String s3FilePath = FileUtils.getS3FolderPath(decryptedFileName) + "/";

									File s3FileDir = new File(s3FilePath);
									if(!s3FileDir.exists()){
										s3FileDir.mkdirs();
									}
									s3FilePath = s3FilePath+ decryptedFileName;
									DebugLog.warn(TAG, "downloadS3p2pFormData: filePath = " + s3FilePath);
									InputStream inputStream  = response.body().byteStream();
									DebugLog.warn(TAG, "downloadS3p2pFormData: inputStream = " + inputStream.available());
									File internalFile = new File(s3FilePath);
									if(internalFile.exists()){
										internalFile.delete();
									}
									FileOutputStream fops = new FileOutputStream(s3FilePath);
									byte[] buffer = new byte[4096];
									int read = 0;
									int totalLength = 0;
									do {
										read = inputStream.read(buffer);
										DebugLog.warn(TAG, "downloadS3p2pFormData: readLength = " + read);
										totalLength += read;
										if(read>0){
											fops.write(buffer, 0, read);
										}
									} while (read != -1);
									DebugLog.warn(TAG, "downloadS3p2pFormData: totalLength = " + totalLength);

									fops.close();
									inputStream.close();
									if(response.code()==200){
										callback.onDownloadFinish(s3FilePath);
									} else {
										DebugLog.warn(TAG, "downloadS3p2pFormData failed: not such file");
										callback.onDownloadFail();
									}
								} catch(Exception e){
									DebugLog.error(TAG, "downloadS3p2pFormData fail --->: " + e.toString());
									callback.onDownloadFail();
								}
							}
						});
					} catch (Exception e) {
						DebugLog.error(TAG, "downloadS3p2pFormData, exception: " + e.toString());
						callback.onDownloadFail();
					}
					finally{
						// Runs only for successful responses, right after the write task is queued
						// and without waiting for it. It deletes the file stored under the
						// original name in the link folder.
						DebugLog.debug(TAG, "downloadS3p2pFormData finally");
						final String linkFile = FileManager.getLinkFolder(mContext) + orignFileName;
						DebugLog.warn(TAG, "downloadS3p2pFormData: oldLinkX3FilePath = " + linkFile);
						File file = new File(linkFile);
						if(file.exists()){
							boolean deleteResult = file.delete();
							DebugLog.warn(TAG, "downloadS3p2pFormData: oldLinkX3FilePath delete = " + deleteResult);
						}
					}

				}
			}
		});
	}
	
	/**
	 * Writes an in-memory stream to filePath on the calling thread. The folder is created if
	 * missing, an existing file is deleted, and the bytes are copied in 4096-byte chunks.
	 * onSucceeded follows a complete copy, and any exception reports onFail instead.
	 */
	private void downloadParam(String internalFilePath, String filePath, InputStream inputStream, Callback.NormalCallback callback) {
		try {
			File internalPrivateFileDir = new File(internalFilePath);
			if (!internalPrivateFileDir.exists()) {
				internalPrivateFileDir.mkdirs();
			}
			
			File internalFile = new File(filePath);
			if (internalFile.exists()) {
				internalFile.delete();
			}
			
			FileOutputStream fops = new FileOutputStream(filePath);
			byte[] buffer = new byte[4096];
			int read;
			do {
				read = inputStream.read(buffer);
				if (read > 0) {
					fops.write(buffer, 0, read);
				}
			} while (read != -1);
			fops.close();
			inputStream.close();
			callback.onSucceeded();
		} catch (Exception e) {
			DebugLog.error(TAG, "downloadR2EnterPriseFormData fail --->: " + e.toString());
			callback.onFail();
		}
	}
	
	/**
	 * Returns the last path segment of the URL as Uri decodes it. It returns null when the URL has
	 * no path segments, such as a bare host with or without a trailing slash.
	 */
	private String getFileNameFromDownloadURL(String downloadURL) {
		String filename = null;
		
		List<String> dif = Uri.parse(downloadURL).getPathSegments();
		
		if (dif != null && dif.size() > 0) {
			filename = dif.get(dif.size()-1);
		}
		
		return filename;
	}
	
	/**
	 * FileInputStream that serves a block of header bytes before the file's own data. Only the
	 * three-argument read is supported, which is the form Okio.source calls when
	 * createFileRequestBody writes the body. Single-byte read() throws.
	 */
	class WrappedFileInputStream extends FileInputStream {
		private InputStream headerIS = null;
		/**
		 * Set once the header has been used up; from then on reads go straight to the file.
		 */
		private boolean bHeaderReadDone = false;
		
		public WrappedFileInputStream(byte[] headerBytes, String filePath) throws FileNotFoundException {
			// The file is opened first, then the header array is wrapped in a
			// ByteArrayInputStream, which reads from the given array without copying it.
			super(filePath);
			headerIS = new ByteArrayInputStream(headerBytes);
		}
		
		@Override
		public void close() throws IOException {
			// Resets the header flag and closes the header stream and then the file.
			bHeaderReadDone = false;
			headerIS.close();
			super.close();
		}
		
		@Override
		public int read() throws IOException { // should not be called
			DebugLog.debug(TAG, "read()");
			throw new RuntimeException("not supported");
		}
		
		@Override
		public int read(byte[] buffer, int offset, int byteCount) throws IOException {
			int result = 0;
			
			if (bHeaderReadDone) {
				result = super.read(buffer, offset, byteCount);
			} else {
				result = headerIS.read(buffer, offset, byteCount);
				// The header was already exhausted before this call, so the whole request is read
				// from the file instead.
				if (result == -1) {
					bHeaderReadDone = true;
					result = super.read(buffer, offset, byteCount);
				} else if (result < byteCount) {
					// The header ran out part-way through this request, so the remaining space is
					// filled from the file after skipping a fixed number of its bytes. With a
					// 16-byte header and byteCount 8192, 16 header bytes are copied, up to 8176
					// file bytes are read into the rest, and the call returns the sum. At end of
					// file only the 16 are returned.
					bHeaderReadDone = true;
					byte[] temp = new byte[byteCount-result];
					super.skip(10580-24);
					int result2 = super.read(temp, 0, byteCount-result);
					if(result2 != -1){
						System.arraycopy(temp, 0, buffer, result, result2);
						result += result2;
					}
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Builds a binary request body that sends keys followed by the file's data, read through
	 * WrappedFileInputStream. It returns null when the file does not exist or the stream cannot be
	 * opened, which includes a null keys array, since ByteArrayInputStream rejects it. The uploads
	 * here treat null as a failure. The stream is opened once here and closed after the first
	 * writeTo, so the body can be written only once.
	 */
	public RequestBody createFileRequestBody(String filePath, byte[] keys) {
		final File sourceFile = new File(filePath);
		
		if(!sourceFile.exists()) {
			DebugLog.error(TAG, "sourceFile not exist: " + filePath);
			return null;
		}
		
		try {
			final InputStream inputStream = new WrappedFileInputStream(keys, filePath);
	        return new RequestBody() {
	            @Override
	            public MediaType contentType() {
	                return MEDIA_TYPE_BINARY;
	            }
	 
	            @Override
	            public long contentLength() {
	                return sourceFile.length();
	            }
	 
	            @Override
	            public void writeTo(BufferedSink sink) throws IOException {
	                Source source = null;
	                try {
	                    source = Okio.source(inputStream);
	                    sink.writeAll(source);
	                } finally {
	                    // closeQuietly ignores errors on close, so a failing close does not
	                    // replace an exception thrown by writeAll.
	                    Util.closeQuietly(source);
	                }
	            }
	        };
		} catch (Exception e) {
			DebugLog.error(TAG, "createFileRequestBody exception: " + e.toString());
			return null;
		}
	}
}
