package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.R2BoxPremiumTransferItem;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import crypto.FileCryptoManager;
import util.FileUtils;
import app.filelist.VideoPlayerWrapper;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.ImageDownloadTask;
import app.util.WalletUtils;
import viewholder.LogItemViewHolder;
import app.voice.VoicePlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

/**
 * Shows the history entries and implements the click, touch, history-update and log listeners. The
 * expanded entry is tracked by lastCreatedDatetime.
 */
public class HistoryActivity extends BasePinCodeActivity implements View.OnClickListener,
        View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {
    final static String TAG9 = DebugLog.getTagPrefix() + "HistoryActivity";
    private final List logItems;
    private final int pageSize;
    private VoicePlayer audioPlayer;
    private int mode;
    private String address;
    private String highlightText;
    private String targetId;
    private int dimensionPx;
    private ContactShortcut shortcut;
    private VideoPlayerWrapper playbackHelper;
    private LogItemViewHolder clickedItemTag;
    private Activity activity;
    ListView listView;
    private HistoryAdapter historyAdapter;
    private Long lastCreatedDatetime;
    private LogItem logItem;
    private String replyMessageId;
    private CreditTransferItem creditTransferItem;
    /**
     * Returns true after showing the expired-account dialog, so the caller should not go on.
     * Missing expiry info counts as not expired.
     */
    public boolean redirectIfExpired() {
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
        if (expiredTimeInfo != null && (expiredTimeInfo.isExpired(true))) {

            showDialog2(createExpiredR2CallDialog(this));

            return true;
        }

        return false;
    }

    @Override
    public void onNotifyPinCodeWillCheck() {
        DebugLog.logDebug(TAG9, "onAppToBackground()");
        // Audio is paused and stopped before the PIN check so playback does not continue behind
        // the PIN screen. The voice mode goes back to 1 while replyMessageId is set and to 0
        // otherwise.
        if (audioPlayer != null) {
            audioPlayer.pause();
            audioPlayer.stop();
            if (TextUtils.isEmpty(replyMessageId)) {
                setVoiceMode2(0);
            } else {
                setVoiceMode2(1);
            }
        }
    }

    /**
     * List adapter for history entries. Its runnable toggles the entry held in logItem and
     * clickedItemTag between collapsed and expanded.
     */
    class HistoryAdapter extends BaseAdapter {
        Context context;
        private Runnable runnable;
        private Handler handler;
        public HistoryAdapter(Context context) {
            // A null context leaves handler and runnable unset, so this adapter cannot toggle
            // rows.
            if (context == null) {
                DebugLog.logError(TAG9, "LogAdapter(): argument should not be null");
                return;
            }

            this.context = context;

            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    DebugLog.logWarn(TAG9, "mDecryptRunable: run");
                    // lastCreatedDatetime marks the one expanded entry by its timestamp, and 0
                    // means none is marked. Clicking the marked entry again clears the mark.
                    // Clicking another entry moves the mark to it, using the missed-call time when
                    // that is non-zero and the creation time otherwise.
                    if (lastCreatedDatetime.longValue() == logItem.getCreatedDatetime()) {
                        lastCreatedDatetime = 0L;
                    } else {
                        if (logItem.getMissCallTime() != 0) {
                            DebugLog.logDebugIfEnabled(TAG9, "MissCallTime!=0");
                            lastCreatedDatetime = logItem.getMissCallTime();
                        } else {
                            lastCreatedDatetime = logItem.getCreatedDatetime();
                        }
                    }
                    if (clickedItemTag.expanded) {
                        // Reply entries show their text in replyViews, so only entries without a
                        // replied id swap between the cipher preview and the plaintext here.
                        if (TextUtils.isEmpty(logItem.getReplidMessageId())) {
                            clickedItemTag.contentView.setText(clickedItemTag.cipherPreview);
                        }
                        if (clickedItemTag.iconView != null) {
                            clickedItemTag.iconView.setSelected(false);
                        }
                        clickedItemTag.expanded = false;

                        if (clickedItemTag.replyViews.selectedIndicator != null) {
                            clickedItemTag.replyViews.selectedIndicator.setVisibility(View.GONE);
                        }
                        if (clickedItemTag.replyViews.secondaryIndicator != null) {
                            clickedItemTag.replyViews.secondaryIndicator.setVisibility(View.GONE);
                        }
                    } else {
                        if (TextUtils.isEmpty(logItem.getReplidMessageId())) {
                            clickedItemTag.contentView.setText(clickedItemTag.plainText);
                        }
                        if (clickedItemTag.iconView != null) {
                            clickedItemTag.iconView.setSelected(true);
                        }
                        clickedItemTag.expanded = true;

                        if (clickedItemTag.replyViews.selectedIndicator != null) {
                            clickedItemTag.replyViews.selectedIndicator.setVisibility(View.VISIBLE);
                        }
                        if (clickedItemTag.replyViews.secondaryIndicator != null) {
                            clickedItemTag.replyViews.secondaryIndicator.setVisibility(View.VISIBLE);
                        }
                    }
                    // Rebinding every row makes the other rows compare against the new mark, so
                    // rows that no longer match are redrawn collapsed.
                    notifyDataSetChanged();
                }
            };
        }

        final void createVideoThumbnail(final ImageView thumbImg, final String filePath, final String dstFilePath) {
            Log.i(TAG9, "createVideoThumbnail");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playbackHelper.enqueue(filePath, new VideoPlayerWrapper.BitmapCallback() {
                        @Override
                        public void onFrameCaptured(Bitmap bitmap) {
                            DebugLog.logInfoIfEnabled(TAG9, "video onBitmap: filePath= " + filePath);
                            if (bitmap == null) {
                                Log.w(TAG9, "video onBitmap failed, return");
                                return;
                            }

                            // The frame is cropped to a centered square and stored as JPEG at
                            // quality 70 through FileCryptoManager at dstFilePath. The same bitmap
                            // is then shown directly. A null frame leaves both the file and the
                            // view unchanged.
                            bitmap = FileUtils.createCenterSquareBitmap(bitmap);
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                            FileCryptoManager.getInstance(context).storeStream(
                                    new ByteArrayInputStream(outputStream.toByteArray()), dstFilePath);
                            thumbImg.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }

        private void decryptTextContentSafely(LogItemViewHolder tag, LogItem message, int position) {
            try {
                decryptTextContent2(tag, message, position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void bindTextItem(LogItem message, LogItemViewHolder tag, int position, int mode) {
            String schemeName = "";
            String cipherText = message.getContent();
            try {
                // Content is a JSON object whose "Cipher" field holds hex text. If the content is
                // not JSON, the parse throws before cipherText is reassigned, so schemeName stays
                // empty.
                JSONObject jsonObject = new JSONObject(cipherText);
                cipherText = jsonObject.optString("Cipher");
                schemeName = formatCipherPreview(cipherText);
            } catch (Exception ex) {
            }

            // Empty content shows a fixed placeholder and skips decryption.
            if (message.getContent().isEmpty()) {
                tag.replyViews.textView.setText(R.string.history_text_no_message);
            } else {
                tag.cipherPreview = schemeName;

                // Decryption failures are logged and swallowed, so one bad entry does not stop the
                // list from binding.
                decryptTextContentSafely(tag, message, position);

                // A row counts as expanded only while its creation time equals
                // lastCreatedDatetime. The field is a Long and must be set before binding, because
                // longValue() cannot unbox null.
                if (lastCreatedDatetime.longValue() == message.getCreatedDatetime()) {
                    if (tag.contentView != null) {
                        tag.contentView.setAlpha(0.5f);
                    }

                    tag.replyViews.selectedIndicator.setSelected(true);

                    tag.replyViews.textView.setText(tag.plainText);
                    tag.replyViews.textView.setMinWidth(0);

                    if (tag.replyViews.headerView != null) {
                        tag.replyViews.headerView.setVisibility(View.VISIBLE);
                    }

                    tag.expanded = true;

                    if (!TextUtils.isEmpty(message.getFilePath())) {
                        // Mode 2 shows the secondary indicator, while mode 1 and any other value
                        // show the selected one. The indicators change only for entries that carry
                        // a file path.
                        if (mode == 2) {
                            tag.replyViews.selectedIndicator.setVisibility(View.INVISIBLE);
                            tag.replyViews.secondaryIndicator.setVisibility(View.VISIBLE);
                        } else if (mode == 1) {
                            tag.replyViews.selectedIndicator.setVisibility(View.VISIBLE);
                            tag.replyViews.secondaryIndicator.setVisibility(View.INVISIBLE);
                        } else {
                            tag.replyViews.selectedIndicator.setVisibility(View.VISIBLE);
                            tag.replyViews.secondaryIndicator.setVisibility(View.INVISIBLE);
                        }
                    }

                } else {
                    tag.contentView.setText(schemeName);
                    tag.contentView.setAlpha(1f);
                    tag.replyViews.selectedIndicator.setSelected(false);
                    tag.contentView.setMinWidth(dimensionPx);
                    tag.expanded = false;

                    tag.replyViews.secondaryIndicator.setVisibility(View.GONE);

                    tag.replyViews.selectedIndicator.setVisibility(View.GONE);
                }
            }
        }

        private void bindPlainTextItem(LogItem message, LogItemViewHolder tag, int position) {
            String schemeName = "";
            String cipherText = message.getContent();
            try {
                JSONObject jsonObject = new JSONObject(cipherText);
                cipherText = jsonObject.optString("Cipher");
                schemeName = formatCipherPreview(cipherText);
            } catch (Exception ex) {
            }

            if (message.getContent().isEmpty()) {
                tag.contentView.setText(R.string.history_text_no_message);
            } else {
                tag.cipherPreview = schemeName;

                decryptTextContentSafely(tag, message, position);

                if (lastCreatedDatetime.longValue() == message.getCreatedDatetime()) {
                    tag.iconView.setSelected(true);
                    tag.contentView.setText(tag.plainText);
                    tag.contentView.setMinWidth(0);
                    // Expanded plaintext may grow up to twice dimensionPx. The collapsed preview
                    // is pinned to exactly dimensionPx + 100.
                    tag.contentView.setMaxWidth(dimensionPx * 2);
                    tag.expanded = true;
                    // highlightText is cleared whenever an entry is bound expanded.
                    highlightText = "";
                } else {
                    tag.contentView.setText(schemeName);
                    tag.iconView.setSelected(false);
                    tag.contentView.setMinWidth(dimensionPx + 100);
                    tag.contentView.setMaxWidth(dimensionPx + 100);
                    tag.expanded = false;
                }
            }
        }

        private void decryptReplyTextContentSafely(LogItemViewHolder tag, LogItem message, int position) {
            try {
                decryptReplyTextContent2(tag, message, position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void bindReplyTextItem(final LogItem message, final LogItemViewHolder tag, int position) {
            DebugLog.logDebug(TAG9, "decryptReplyLogTextItemCipher() position: " + position);
            // Without a replied id there is no quoted part to show, so this method leaves the row
            // untouched.
            if (TextUtils.isEmpty(message.getReplidMessageId())) {
                DebugLog.logWarn(TAG9, "decryptReplyLogTextItemCipher() getReplidMessageId is empty: " + position);
                return;
            }

            String schemeName = "";
            String cipherText = message.getContent();
            try {
                JSONObject jsonObject = new JSONObject(cipherText);
                cipherText = jsonObject.optString("Cipher");
                schemeName = formatCipherPreview(cipherText);
            } catch (Exception ex) {
            }

            if (message.getContent().isEmpty()) {
                tag.replyViews.textView.setText(R.string.history_text_no_message);
            } else {
                tag.cipherPreview = schemeName;

                decryptTextContentSafely(tag, message, position);

                if (lastCreatedDatetime.longValue() == message.getCreatedDatetime()) {
                    tag.iconView.setSelected(true);
                    tag.replyViews.textView.setText(tag.plainText);
                    tag.replyViews.textView.setMinWidth(0);
                    tag.expanded = true;

                    tag.replyViews.headerView.setVisibility(View.VISIBLE);
                } else {

                    tag.contentView.setText(schemeName);

                    tag.iconView.setSelected(false);
                    tag.contentView.setMinWidth(dimensionPx);
                    tag.expanded = false;
                }
            }

            // The quoted entry is looked up among the entries held in logItems.
            LogItem repliedLogItem = message.getRepliedMessageIdLogItem(logItems);
            if (repliedLogItem != null) {
                String replySchemaName = "";
                String replyCipherText = repliedLogItem.getContent();
                try {
                    JSONObject jsonObject = new JSONObject(replyCipherText);
                    replyCipherText = jsonObject.optString("Cipher");
                    replySchemaName = formatCipherPreview(replyCipherText);
                } catch (Exception ex) {
                }

                if (repliedLogItem.getContent().isEmpty()) {
                    tag.contentView.setText(R.string.history_text_no_message);
                } else {

                    tag.replyViews.replyCipherPreview = replySchemaName;

                    // The quoted entry is decrypted into the reply fields of the same holder.
                    // These are kept apart from the entry's own plaintext.
                    decryptReplyTextContentSafely(tag, repliedLogItem, position);

                    // This runs on the UI thread and rechecks both the mark and tag.expanded, so a
                    // row collapsed in the meantime keeps its collapsed look. The quoted text is
                    // shown at half alpha.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (lastCreatedDatetime.longValue() == message.getCreatedDatetime()) {
                                if (tag.expanded) {
                                    tag.iconView.setSelected(true);

                                    tag.contentView.setText(tag.replyViews.replyPlainText);
                                    tag.contentView.setMinWidth(0);

                                    tag.contentView.setAlpha(0.5f);
                                    tag.replyViews.headerView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                tag.iconView.setSelected(false);
                            }
                        }
                    });

                }
            } else {
                // When the quoted entry is no longer in logItems, an expanded row shows the
                // deleted-reply notice instead of a quote.
                if (tag.expanded) {
                    tag.contentView.setText(R.string.error_reply_message_is_deleted);
                } else {
                    tag.contentView.setText(tag.cipherPreview);
                    tag.contentView.setAlpha(1f);
                }
            }
        }

        private void decryptReplyTextContent2(LogItemViewHolder tag, LogItem message, int position) {
            Log.i(TAG9, "decryptReplyTextContent(B): position = " + position);
            Log.i(TAG9, "decryptReplyTextContent(B): prepare to decrypt, position = " + position);
            String cipherContent = message.getContent();
            // Both decrypt paths use the uid and public key of the signed-up account. The result
            // arrives through the listener, not as a return value, and any exception thrown here
            // reaches the Safely wrapper.
            ContactShortcut shortcut = SharedPrefManager.getInstance(HistoryActivity.this).loadSignUpContact();
            DecryptTextListener listener = new DecryptTextListener(this, tag, message);
            FileCryptoManager.getInstance(context).decryptText(cipherContent, shortcut.getUid(),
                    shortcut.getPublicKey(), listener);
            Log.i(TAG9, "decryptReplyTextContent(B): position = " + position);
        }

        private void decryptTextContent2(final LogItemViewHolder tag, final LogItem message, final int position) {
            Log.i(TAG9, "decryptTextContent(B): prepare to decrypt, position = " + position);
            String cipherContent = message.getContent();
            ContactShortcut shortcut = SharedPrefManager.getInstance(HistoryActivity.this).loadSignUpContact();
            DecryptTextCallback cb = new DecryptTextCallback(this, position, message, tag);
            FileCryptoManager.getInstance(context).decryptText(cipherContent, shortcut.getUid(),
                    shortcut.getPublicKey(), cb);
            Log.i(TAG9, "decryptTextContent(B): position = " + position);
        }

        private void bindSelectedTextItem(LogItem message, LogItemViewHolder tag, int position) {
            String cipherText = message.getContent();
            try {
                JSONObject jsonObject = new JSONObject(cipherText);
                cipherText = jsonObject.optString("Cipher");
                formatCipherPreview(cipherText);
            } catch (Exception ex) {
            }

            if (message.getContent().isEmpty()) {
                tag.contentView.setText(R.string.history_text_no_message);
            } else {
                decryptTextContentSafely(tag, message, position);

                // This item is always bound expanded, whatever lastCreatedDatetime holds.
                tag.expanded = true;
                // Copying the plaintext into cipherPreview means that collapsing this row later
                // through the click runnable still shows plaintext, not the hex preview.
                tag.cipherPreview = tag.plainText;

                tag.iconView.setSelected(true);
                tag.contentView.setText(tag.plainText);
                tag.contentView.setMinWidth(dimensionPx);
            }
        }

        // Pads short ciphers by repeating their own characters, then shows the first 9 hex chars as bytes.
        private String formatCipherPreview(String cipherText) {
            String cipherPreview = "";

            int previewCipherLength = 9;
            int cipherTextLength = cipherText.length();
            if ((cipherTextLength < previewCipherLength) && (cipherTextLength > 0)) {
                // Each pass appends the character at index i, so a short cipher repeats itself
                // until it is 9 long: "abc" becomes "abcabcabc", and "12345" becomes "123451234".
                for (int i = 0; i < previewCipherLength; i++) {
                    if (cipherText.length() < previewCipherLength) {
                        cipherText = cipherText + cipherText.charAt(i);
                    } else {
                        break;
                    }
                }
            }

            // An empty cipher is not padded, so this substring throws. Every call to this method
            // sits in a try that swallows the exception. Ciphers of 9 or more characters are cut
            // to their first 9.
            String previewCipherText = cipherText.substring(0, previewCipherLength);
            byte[] cipherBytes = DataUtil.hexStringToBytes(previewCipherText);
            for (byte b : cipherBytes) {
                cipherPreview += String.format("%02X", b);
            }
            cipherPreview += "..";

            return cipherPreview;
        }

        private void loadImageBitmap2(final ImageView imageView, final View progressBar,
                                      final ImageView videoIcon, final LogItem message,
                                      final int position, LogItemViewHolder tag) {
            DebugLog.logInfoFormat(TAG9, "loadImageBitmap() position: " + position);

            int fileType = WalletUtils.getFileTypeFromPath(message.getFilePath());
            boolean isFileSend = false;
            // Only these file-transfer subtypes with file type 2 count as a sent file. This
            // decides whether a missing file gets the mosaic placeholder.
            if ((message.getSubtype().equalsIgnoreCase("file send")
                    || message.getSubtype().equalsIgnoreCase("request_store_secure_file_send")
                    || message.getSubtype().equalsIgnoreCase("request_store_secure_file_received")
                    || message.getSubtype().equalsIgnoreCase("file sent"))
                    || message.getSubtype().equalsIgnoreCase("file received")
                    || message.getSubtype().equalsIgnoreCase("file receiving")) {
                if (fileType == 2) {
                    isFileSend = true;
                }
            }
            // Clearing the image and hiding the video icon first keeps a recycled row from showing
            // the previous entry's picture.
            imageView.setImageResource(0);
            if (videoIcon != null) {
                videoIcon.setVisibility(View.INVISIBLE);
            }

            String imageFilePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), message);
            File file = new File(imageFilePath);
            if (!file.exists()) {
                DebugLog.logWarn(TAG9, "loadImageBitmap() FilePath not exist, position: " + position);
                // A missing file hands the entry to LogItem.needReload and marks the holder, so
                // the row records that no image is present.
                LogItem.needReload(message, false);

                imageView.setImageBitmap(null);
                tag.imageMissing = true;
                if (isFileSend) {
                    imageView.setImageResource(R.drawable.mosaic);
                    imageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
                return;
            }

            // Loading runs on the background executor to keep file reads off the UI thread.
            BackgroundExecutor.getInstance().execute(new ThumbnailLoader(this, message, position, progressBar, isFileSend, imageView, fileType, videoIcon, message));
        }

        private void bindCommodityPicture(LogItemViewHolder tag, final R2BoxPremiumTransferItem item) {
            // A cached small picture from the stored commodity list is preferred over a download.
            // Only entries with a category are checked, and the first one whose commodity_list_id
            // matches and that has a small picture is used.
            final Set commoditySet = SharedPrefManager.getInstance().loadR2BoxCommodityList();
            if (null != commoditySet && !commoditySet.isEmpty()) {
                String[] commodityDetailList = (String[]) commoditySet.toArray(new String[commoditySet.size()]);
                for (int i=0; i<commodityDetailList.length; i++) {
                    R2BoxContent info = new Gson().fromJson(commodityDetailList[i], R2BoxContent.class);
                    if (!TextUtils.isEmpty(info.category)) {
                        if (info.commodity_list_id == item.commodity_list_id)  {
                            if (null != info.pictureUrlBitmapJson && !TextUtils.isEmpty(info.pictureUrlBitmapJson.small)) {
                                tag.iconView.setImageBitmap(WalletUtils.decodeBase64Bitmap(info.pictureUrlBitmapJson.small));
                                return;
                            }
                        }
                    }
                }
            }
            // With no cached match, the small picture URL is fetched. If that URL is empty, the
            // icon is left as it was.
            if (!TextUtils.isEmpty(item.picture_url_small)) new ImageDownloadTask(tag.iconView).execute(new String[]{item.picture_url_small});
        }

    }

}
