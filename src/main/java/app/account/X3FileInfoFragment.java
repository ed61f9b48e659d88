/*
 * Shows the details of one X3 file and two sharing switches in a seven-row list. The fragment
 * takes a file hash and a JSON-serialized FileItem from its arguments, asks X3Manager for the
 * file's info, caches the first returned X3FileQuota in shared preferences, and then binds one
 * QuotaItem per row, all sharing that quota. Each row position has its own layout and content:
 * name, size and thumbnail; update time; download count; last downloader; owner; and two switches
 * that push decrypt-out and remove-copy settings through RubyCloudApi and broadcast
 * "x3_file_list_update". Tapping row 0 either opens FileViewerActivity according to the item's
 * type or, for a zero-size item, shows a download dialog whose confirm handler downloads the file
 * in the background, updates preferences, broadcasts and calls finishHostActivity. Thumbnails are
 * decrypted off the main thread and posted to the row's ImageView through a weak reference.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateDecryptOutResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateRemoveCopyResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3FileQuota;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.ShareFileServiceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.X3Manager;
import bramevio.trueme.newfile.viewer.FileViewerActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import app.contact.CurrentActivityTracker;
import app.filelist.FileItem;
import app.filelist.FileListPresenter;
import app.files.FileManager;
import util.FileUtils;
import broadcast.LocalBroadcastHelper;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import callback.DecryptCallback;
import crypto.FileCryptoManager;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static app.util.WalletUtils.formatDateTime;
import static app.util.WalletUtils.getFileIconResId;
import static app.util.WalletUtils.getFileName;

/**
 * Shows the details and the sharing switches of an X3 file.
 */
public class X3FileInfoFragment extends BaseFragment {
    /**
     * Built from DebugLog's prefix plus the class name; every log call in this class uses it.
     */
    static final String TAG = DebugLog.getTagPrefix() + "X3FileInfoFragment";

    /**
     * One slot per list row. The slot index equals both the row position and the QuotaItem type.
     * Only initQuotaItems fills the slots, and getView reads items[position].getFile() with no
     * null check, so the slots must be filled before rows are bound.
     */
    QuotaItem[] quotaItems = new QuotaItem[7];
    /**
     * Stays null until the file-info response arrives; it is then created on the main thread with
     * the activity captured in onCreateView.
     */
    ItemAdapter adapter;
    /**
     * Holds the first entry of the file-info response. All seven QuotaItems reference this same
     * object. The remove-copy switch callback mutates its removeCopy field and saves it to
     * preferences again.
     */
    X3FileQuota fileQuota;
    /**
     * Set from the "extra_x3_file_hash" argument, with an empty default. It is the key sent to
     * X3Manager.getFileInfo.
     */
    private String fileHash = "";
    /**
     * Deserialized from the "extra_x3_file_item" argument. It is read by the row-0 click handler
     * and by the row-0 thumbnail task; it may be null when the argument JSON is empty or missing.
     */
    private FileItem fileItem;

    /**
     * Only logs the tapped position; nothing in this class attaches it to a list.
     */
    private AdapterView.OnItemClickListener topListClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.logDebugFormat(TAG, "mOnTopListItemClick(): position = %d", position);
        }
    };

    /**
     * Attached to the bottom list once file info arrives. Only position 0 does anything: it first
     * branches on the item's size and then on FileItem.getType().
     */
    AdapterView.OnItemClickListener bottomListClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.logDebugFormat(TAG, "mOnBottomListItemClickListener(): position = %d", position);
            if (position == 0) {
                FileItem fileItem = X3FileInfoFragment.this.fileItem;
                if (fileItem == null) {
                    return;
                }
                long imageSize = fileItem.size;
                // A size of 0 leads to the download confirmation dialog instead of the viewer. The
                // dialog receives the item so that its confirm handler can rebuild it from the
                // tag.
                if (imageSize == 0) {
                    showDialogFragment(getDownloadDialog(getContext(), fileItem));
                } else {
                    String imagePath = fileItem.getPath();
                    // The application context is used here, not the fragment's, so the viewer can
                    // still be started if the fragment is detached.
                    Context context = ApplicationContextHelper.getInstance().getContext();

                    // Type 1 and type 3 open the viewer with one path. Type 2 opens it with a
                    // one-element path list. Types 4 and 6 show the same notice dialog. Every
                    // other type does nothing.
                    switch (fileItem.getType()) {
                        case 1:
                            Intent intent = new Intent(context, FileViewerActivity.class);
                            Bundle bundle = new Bundle();
                            DebugLog.logDebugFormatIfEnabled(TAG, "onFileItemClicked: isLinkFile = %b, getLinkFilePath = %s, getFilePath = %s", fileItem.isLink(), fileItem.getLinkTarget(), fileItem.getPath());
                            // For a link, the path depends on a substring test: if the X3 folder
                            // path contains imagePath (for example, imagePath is the folder itself
                            // or a prefix of it), the secret path is derived from the display
                            // name. Otherwise it is resolved from the link target.
                            if (fileItem.isLink()) {
                                if (FileManager.getX3FolderPath(context).contains(imagePath)) {
                                    String secretFilePath = FileUtils.getSecretFilePathFromLink(fileItem.getDisplayName());
                                    bundle.putString("file_original_path", secretFilePath);
                                } else {
                                    String originalPath = FileUtils.getLinkFilePath(context, fileItem.getLinkTarget());
                                    bundle.putString("file_original_path", originalPath);
                                }
                                // Every branch of this type disables the viewer's share button.
                                bundle.putBoolean("share_button_status", false);
                            } else {
                                bundle.putString("file_original_path", fileItem.getPath());
                                bundle.putBoolean("share_button_status", false);
                            }
                            intent.putExtras(bundle);
                            // NEW_TASK is required because startActivity is called on the
                            // application context rather than on an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            break;

                        case 2:
                            String secretFilePath;
                            // Defaults to the item's own path. The preset loop below may swap it
                            // for the copy in the media folder.
                            File file = new File(imagePath);
                            // A preset image bundled in the media folder replaces the original file
                            for (int i=0; i<FileListPresenter.PRESET_IMAGE_FILE_NAMES.length; i++) {
                                // Names are compared case-insensitively. The swap happens only
                                // when the preset file has a non-zero length, and File.length()
                                // returns 0 for a missing file. The loop does not break, so if
                                // several names matched, the last one would win.
                                if (getFileName(imagePath).equalsIgnoreCase(FileListPresenter.PRESET_IMAGE_FILE_NAMES[i])) {
                                    File presetFile = new File(FileManager.getMediaFolderPath(context) + FileListPresenter.PRESET_IMAGE_FILE_NAMES[i]);
                                    long fileSize = presetFile.length();
                                    if (fileSize > 0) {
                                        file = presetFile;
                                    }
                                }
                            }

                            ArrayList<String> secretFilePaths = new ArrayList<>();
                            // An imagePath containing "x3Files" takes the secret path from the
                            // display name and ignores any preset swap. Any other path uses the
                            // absolute path of `file`, which may be the preset copy.
                            final boolean bX3Portal = imagePath.contains("x3Files");
                            if (bX3Portal) {
                                secretFilePath = FileUtils.getSecretFilePathFromLink(fileItem.getDisplayName());
                                secretFilePaths.add(secretFilePath);
                            } else {
                                secretFilePath = file.getAbsolutePath();
                                secretFilePaths.add(secretFilePath);
                            }

                            DebugLog.logDebugFormatIfEnabled(TAG, "onFileItemClicked: bX3Portal = %b, targetFilePath = %s, getFilePath = %s",
                                    bX3Portal, secretFilePath, fileItem.getPath());

                            DebugLog.logDebugFormatIfEnabled(TAG, "onFileItemClicked: imageIndex = %d", position);

                            intent = new Intent(context, FileViewerActivity.class);
                            bundle = new Bundle();
                            bundle.putString("file_original_path", secretFilePath);
                            bundle.putStringArrayList("x3_file_LIST_from_history", secretFilePaths);
                            // This code runs only inside the position == 0 branch, so the photo
                            // index sent is always 0, which matches the single-element list.
                            bundle.putInt("file_photo_index", position);
                            bundle.putBoolean("share_button_status", false);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            break;

                        case 3:
                            File docFile = new File(imagePath);
                            // This is the same substring rule used for link items in type 1. When
                            // it fails, the item's own absolute path is used.
                            String docPath = FileManager.getX3FolderPath(context).contains(imagePath)
                                    ? FileUtils.getSecretFilePathFromLink(fileItem.getDisplayName())
                                    : docFile.getAbsolutePath();
                            intent = new Intent(context, FileViewerActivity.class);
                            bundle = new Bundle();
                            bundle.putString("file_original_path", docPath);
                            bundle.putInt("file_photo_index", position);
                            bundle.putBoolean("share_button_status", false);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            break;

                        case 4:
                            // getSendFileDialog can return null when the context, or the tracked
                            // current activity, is missing or finishing.
                            showDialogFragment(getSendFileDialog(context));
                            break;

                        case 6:
                            showDialogFragment(getSendFileDialog(context));
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Builds a two-button confirmation dialog, or returns null when the context is null. The
     * FileItem travels as JSON in "dialog_tag", and confirmDialogListener parses it back from the
     * tag string. The description text depends on fileItem.isOpenable().
     */
    private MessageDialogFragment getDownloadDialog(Context context, FileItem fileItem) {
        DebugLog.logDebug(TAG, "getDownloadX3FileDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(confirmDialogListener);
        Bundle bundle = new Bundle();
        Gson gson = new Gson();
        // This tag is the only way the confirm handler learns which file to download; the handler
        // does not read the fragment's fileItem field.
        bundle.putString("dialog_tag", gson.toJson(fileItem));
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putBoolean("support_loading_progress", false);
        bundle.putString("title_text", context.getString(R.string.download_file_dialog_title));
        if (fileItem.isOpenable()) {
            bundle.putString("description_text", context.getString(R.string.download_file_dialog_message));
        } else {
            bundle.putString("description_text", context.getString(R.string.download_unsupported_file_dialog_message));
        }
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Handles the download dialog. Cancel hides the dialog, closing it only logs, and confirm runs
     * the download flow.
     */
    private MessageDialogFragment.DialogListener confirmDialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        // The passphrase variant ignores the passphrase and delegates to the single-argument
        // confirm handler.
        @Override
        public void onClickConfirmButton(String tag, String passPhrase) {
            this.onClickConfirmButton(tag);
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");
            hideDialog();

            Gson gson = new Gson();
            // Gson returns null for a null or empty tag, and that ends the handler before any
            // lookup.
            FileItem fileItem = gson.fromJson(tag, FileItem.class);
            if (fileItem == null)
                return;

            String hashCode = "";
            String groupId = "";
            String p2p_file_name = "";
            // Looks up the switchboard entry by the file-name part of the path. If there is no
            // entry, the hash stays empty, so no download starts: the dialog is hidden and
            // finishHostActivity is called.
            S3P2PFileInfo fileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(getFileName(fileItem.getPath()));
            if (fileInfo != null) {
                hashCode = fileInfo.fileSha1;
                groupId = fileInfo.groupId;
                // The redis_key is used as the download file name only when batch status is
                // present; otherwise the name is empty.
                if (fileInfo.x3_batch_status != null) {
                    p2p_file_name = fileInfo.x3_batch_status.redis_key;
                }
            }

            // A group id containing "__private__" is sent as an empty group id.
            if (!TextUtils.isEmpty(groupId) && groupId.contains("__private__")) {
                groupId = "";
            }

            // These copies are effectively final, which lets the anonymous Runnable and the
            // download callback capture them.
            String x3GroupId = groupId;
            String sha1Code = hashCode;
            String filename = p2p_file_name;
            DebugLog.logDebugIfEnabled(TAG, "downloadS3p2pFormData: hashCode = " + hashCode);
            DebugLog.logDebugIfEnabled(TAG, "downloadS3p2pFormData: mX3GroupId = " + x3GroupId);
            try {
                // A download is attempted only for a non-empty hash.
                if (!TextUtils.isEmpty(sha1Code)) {
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    // The download request is made from a BackgroundExecutor task, not from the
                    // dialog's click handler.
                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ShareFileServiceManager.getInstance().downloadS3p2pFormData(
                                        getFileName(fileItem.getPath()),
                                        x3GroupId, sha1Code, filename,
                                        new ShareFileServiceManager.DownloadCallback() {
                                            @Override
                                            public void onDownloadFinish(String targetPath) {
                                                DebugLog.logDebugIfEnabled(TAG, "downloadS3p2pFormData: onDownloadFinish(), file_path = " + targetPath);

                                                // After the download, the entry keyed by the hash is
                                                // deleted from the hash-info preference map, and
                                                // targetPath is recorded against link_to_sha1 in the
                                                // owner map.
                                                Map<String, String> sha1KeyMap = new HashMap<>();
                                                sha1KeyMap.put(sha1Code, "");
                                                Map<String, String> linkKeyMap = new HashMap<>();
                                                linkKeyMap.put(targetPath, fileInfo.link_to_sha1);
                                                SharedPrefManager.getInstance().deleteStringMapToSharedPreferences(sha1KeyMap, "pref_x3_hash_file_info", "key_file_x3_hash_info_list_all");
                                                SharedPrefManager.getInstance().saveStringMapToSharedPreferences(linkKeyMap, "pref_x3_hash_owner", "key_file_x3_hash_owner_file_path_list");

                                                hideDialog();

                                                // Two broadcasts are sent: a local
                                                // "action_update_file_list" and a global
                                                // "x3_file_list_update". The two switch callbacks
                                                // send the same global action.
                                                LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("action_update_file_list"));
                                                Intent updateIntent = new Intent("x3_file_list_update");
                                                context.sendBroadcast(updateIntent);

                                                finishHostActivity();
                                            }

                                            @Override
                                            public void onDownloadProgress(int progress) {
                                            }

                                            @Override
                                            public void onDownloadFail() {
                                                DebugLog.logError(TAG, "downloadS3p2pFormData: onDownloadFail()");
                                                hideDialog();

                                                finishHostActivity();
                                            }
                                        });

                            } catch (Exception e) {
                                // An exception thrown while starting the download is logged only,
                                // and finishHostActivity is not called on this path.
                                DebugLog.logError(TAG, Log.getStackTraceString(e));
                            }
                        }
                    });

                } else {
                    hideDialog();

                    finishHostActivity();
                }

            } catch (Exception e) {
                // Catches exceptions raised while scheduling the background task; it hides the
                // dialog again and prints the trace.
                hideDialog();
                e.printStackTrace();
            }
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }
    };

    /**
     * Builds a one-button notice dialog; the cancel text is set but the cancel button is turned
     * off. It returns null when the context is null or when the tracked current activity is null
     * or finishing. The cast requires the tracked activity to be a FragmentActivity.
     */
    private MessageDialogFragment getSendFileDialog(Context context) {
        DebugLog.logDebug(TAG, "getSendFileDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }

        Activity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return null;
        }

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(sendFileDialogListener);
        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);
        bundle.putString("title_text", context.getString(R.string.pdf_opened_file));
        bundle.putString("description_text", context.getString(R.string.toast_message_click_unsupported_document_file));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Every callback of the notice dialog either hides it or logs; there is no further action.
     */
    private MessageDialogFragment.DialogListener sendFileDialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag, String passPhrase) {
            this.onClickConfirmButton(tag);
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }
    };

    /**
     * Gives slot i the type i and the shared fileQuota, so every row reads the same object. It
     * must run before rows are bound, because getView dereferences items[position] without
     * checking it.
     */
    final void initQuotaItems() {
        quotaItems[0] = new QuotaItem(0, fileQuota);
        quotaItems[1] = new QuotaItem(1, fileQuota);
        quotaItems[2] = new QuotaItem(2, fileQuota);
        quotaItems[3] = new QuotaItem(3, fileQuota);
        quotaItems[4] = new QuotaItem(4, fileQuota);
        quotaItems[5] = new QuotaItem(5, fileQuota);
        quotaItems[6] = new QuotaItem(6, fileQuota);
    }

    /**
     * Adapter over the fixed QuotaItem array. Each position picks its own layout in getView, and
     * rows 5 and 6 share the control layout.
     */
    class ItemAdapter extends BaseAdapter {
        private Context context;
        private QuotaItem[] items;

        public ItemAdapter(Context context, QuotaItem[] items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public QuotaItem getItem(int position) {
            return this.items[position];
        }

        @Override
        public int getCount() {
            return this.items.length;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the QuotaItem type, which initQuotaItems sets equal to the row index.
            return items[position].getType();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new row inflates the layout for its position. findViewById returns null for an id
            // the layout lacks, and the row-5 and row-6 branches check switchView for null.
            if (convertView == null) {
                holder= new ViewHolder();

                switch (position) {
                    case 0:
                        view = View.inflate(context, R.layout.list_item_x3_file_info, null);
                        break;

                    case 1:
                        view = View.inflate(context, R.layout.list_item_x3_file_update_time, null);
                        break;

                    case 2:
                        view = View.inflate(context, R.layout.list_item_x3_file_download_time, null);
                        break;

                    case 3:
                        view = View.inflate(context, R.layout.list_item_x3_file_download_time_2, null);
                        break;

                    case 4:
                        view = View.inflate(context, R.layout.list_item_x3_file_owner, null);
                        break;

                    case 5:
                        view = View.inflate(context, R.layout.list_item_x3_file_control, null);
                        break;

                    case 6:
                        view = View.inflate(context, R.layout.list_item_x3_file_control, null);
                        break;
                }

                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.infoView = (TextView) view.findViewById(R.id.info);
                holder.logoView = (ImageView) view.findViewById(R.id.x3_file_logo);
                holder.switchView = (Switch) view.findViewById(R.id.x3_switch);
                view.setTag(holder);

            } else {
                view = convertView;
            }

            // The holder comes from the view tag. A recycled view without a holder is returned
            // unbound.
            holder = (ViewHolder) view.getTag();
            if (holder == null) {
                return view;
            }

            switch (position) {
                case 0:
                    // The displayed name is the file-name part of the quota's filePath; when
                    // getFileName returns null, the name view is made invisible.
                    String fileName = getFileName(items[position].getFile().filePath);
                    if (fileName != null) {
                        holder.nameView.setText(fileName);
                        holder.nameView.setVisibility(View.VISIBLE);
                    } else {
                        holder.nameView.setText("");
                        holder.nameView.setVisibility(View.INVISIBLE);
                    }

                    // Size and icon come from the switchboard entry found by hash. When there is
                    // no entry, the info and logo views keep whatever they already showed.
                    S3P2PFileInfo fileInfo = SwitchboardManager.getInstance().getX3FileInfoByHash(items[position].getFile().fileSha1);
                    if (fileInfo != null) {
                        // Converts bytes to MB with two decimals. For example, 3145728 / 1048576 =
                        // 3.0 gives "3.00 MB", and 1500000 gives 1.4305, which formats as "1.43
                        // MB".
                        String infoText = new DecimalFormat("0.00").format((double) fileInfo.fileSize / 1048576.0) + " MB";
                        if (infoText != null) {
                            holder.infoView.setText(infoText);
                            holder.infoView.setVisibility(View.VISIBLE);
                        } else {
                            holder.infoView.setText("");
                            holder.infoView.setVisibility(View.GONE);
                        }

                        // A type icon chosen from the file path is set first; the thumbnail task
                        // may replace it later.
                        holder.logoView.setImageResource(getFileIconResId(fileInfo.filePath));
                        // The background task holds the ImageView only weakly, so a collected view
                        // is simply skipped when the bitmap arrives.
                        final WeakReference<ImageView> imageRef = new WeakReference<>(holder.logoView);
                        BackgroundExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                // By default the thumbnail path is the thumbnails folder plus the
                                // display name. It is replaced with p2p_file_name when the
                                // switchboard entry for the name prefix has one. This task reads
                                // the fragment's fileItem, not the row's quota.
                                String targetFilePath = FileManager.getThumbnailsFolderPath(context) + fileItem.getDisplayName();
                                S3P2PFileInfo fileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(getFileName(fileItem.getPath()));
                                if (fileInfo != null) {
                                    String p2p_file_name = fileInfo.p2p_file_name;
                                    if (!TextUtils.isEmpty(p2p_file_name)) {
                                        targetFilePath = FileManager.getThumbnailsFolderPath(context) + p2p_file_name;
                                    }
                                }

                                // An existing thumbnail is decrypted and shown. Otherwise a
                                // thumbnail is generated from the item's path and stored at
                                // targetFilePath, so a later bind finds it.
                                File file = new File(targetFilePath);
                                if (file.exists()) {
                                    DebugLog.logInfo(TAG, "thumbnail existed = " + targetFilePath);
                                    loadDecryptedThumbnail(targetFilePath, position, imageRef, null);
                                } else {
                                    // The link-target path only feeds the log line;
                                    // generateThumbnail still receives getPath().
                                    String path = fileItem.getPath();
                                    if (!TextUtils.isEmpty(fileItem.getLinkTarget())) {
                                        path = fileItem.getLinkTarget();
                                    }

                                    DebugLog.logInfo(TAG, "thumbnail not existed, something wrong! filePath = " + path);
                                    generateThumbnail(fileItem.getPath(), targetFilePath, position, imageRef);
                                }
                            }
                        });
                    }
                    break;

                case 1:
                    String nameText3 = context.getString(R.string.label_text_about_x3_file_update_time);
                    if (nameText3 != null) {
                        holder.nameView.setText(nameText3);
                        holder.nameView.setVisibility(View.VISIBLE);
                    } else {
                        holder.nameView.setText("");
                        holder.nameView.setVisibility(View.INVISIBLE);
                    }

                    // fileTimestamp is treated as seconds and multiplied by 1000 to get
                    // milliseconds for formatDateTime; for example, 1700000000 becomes
                    // 1700000000000.
                    String infoText2 = formatDateTime(items[position].getFile().fileTimestamp * 1000L);
                    if (infoText2 != null) {
                        holder.infoView.setText(infoText2);
                        holder.infoView.setVisibility(View.VISIBLE);
                    } else {
                        holder.infoView.setText("");
                        holder.infoView.setVisibility(View.GONE);
                    }
                    break;

                case 2:
                    String nameText = context.getString(R.string.label_text_about_x3_file_download_time);
                    if (nameText != null) {
                        holder.nameView.setText(nameText);
                        holder.nameView.setVisibility(View.VISIBLE);
                    } else {
                        holder.nameView.setText("");
                        holder.nameView.setVisibility(View.INVISIBLE);
                    }

                    // The count is shown as text via String.valueOf.
                    String downloadCounts = String.valueOf(items[position].getFile().downloadCounts);
                    if (downloadCounts != null) {
                        holder.infoView.setText(downloadCounts);
                        holder.infoView.setVisibility(View.VISIBLE);
                    } else {
                        holder.infoView.setText("");
                        holder.infoView.setVisibility(View.GONE);
                    }
                    break;

                case 3:
                    // The last downloader's name is shown as stored; when it is null, the name
                    // view is made invisible.
                    String nameText2 = items[position].getFile().lastDownloader;
                    if (nameText2 != null) {
                        holder.nameView.setText(nameText2);
                        holder.nameView.setVisibility(View.VISIBLE);
                    } else {
                        holder.nameView.setText("");
                        holder.nameView.setVisibility(View.INVISIBLE);
                    }

                    String infoText1 = "";
                    // A downloadAt of 0 means no download time is known, and the text stays empty.
                    // Any other value is treated as seconds, like fileTimestamp.
                    if (items[position].getFile().downloadAt != 0L) {
                        infoText1 = formatDateTime(items[position].getFile().downloadAt * 1000L);
                    }

                    if (infoText1 != null) {
                        holder.infoView.setText(infoText1);
                        holder.infoView.setVisibility(View.VISIBLE);
                    } else {
                        holder.infoView.setText("");
                        holder.infoView.setVisibility(View.GONE);
                    }
                    break;

                case 4:
                    String nameText4 = context.getString(R.string.label_text_about_x3_file_owner);
                    if (nameText4 != null) {
                        holder.nameView.setText(nameText4);
                        holder.nameView.setVisibility(View.VISIBLE);
                    } else {
                        holder.nameView.setText("");
                        holder.nameView.setVisibility(View.INVISIBLE);
                    }

                    // The owner is always shown, converted with String.valueOf.
                    String infoText4 = String.valueOf(items[position].getFile().fileOwner);
                    holder.infoView.setText(infoText4);
                    holder.infoView.setVisibility(View.VISIBLE);
                    break;

                case 5:
                    String nameText5 = context.getString(R.string.label_text_about_x3_file_control);
                    if (nameText5 != null) {
                        holder.nameView.setText(nameText5);
                        holder.nameView.setVisibility(View.VISIBLE);
                    } else {
                        holder.nameView.setText("");
                        holder.nameView.setVisibility(View.INVISIBLE);
                    }

                    String infoText5 = context.getString(R.string.label_text_about_x3_file_control_switch);
                    if (infoText5 != null) {
                        holder.infoView.setText(infoText5);
                        holder.infoView.setVisibility(View.VISIBLE);
                    } else {
                        holder.infoView.setText("");
                        holder.infoView.setVisibility(View.GONE);
                    }

                    if (holder.switchView != null) {
                        // The switch is on while decrypting out is not allowed
                        holder.switchView.setChecked(!items[position].getFile().decryptOut);
                        // setChecked runs before this listener is attached, so setting the initial
                        // state does not send a request from this listener.
                        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // A toggle made while the activity is gone or finishing is
                                // dropped; the switch keeps its new position locally.
                                Activity activity = getActivity();
                                if (activity == null || activity.isFinishing()) {
                                    DebugLog.logWarn(TAG, "setOnCheckedChangeListener: activity is null or finishing");
                                    return;
                                }

                                QuotaItem quotaItem = items[position];
                                String fileHash = quotaItem.getFile().fileSha1;
                                // The switch state is inverted back into the decrypt-out flag:
                                // turning the switch off sends true, and turning it on sends
                                // false.
                                RubyCloudApi.getInstance().updateDecryptOut(fileHash, !isChecked, new Callback.DefaultCallback() {
                                    public void onDecryptOutUpdated(UpdateDecryptOutResp res) {
                                        DebugLog.logDebug(TAG, "updateDecryptOut()");
                                        DebugLog.logDebugFormatIfEnabled(TAG, "updateDecryptOut(),  res = %s", new Gson().toJson(res));

                                        Intent updateIntent = new Intent("x3_file_list_update");
                                        context.sendBroadcast(updateIntent);
                                    }

                                    @Override
                                    public void onSucceeded(Object res) {
                                        // The generic result is cast to UpdateDecryptOutResp. On
                                        // success, the only action is the list-update broadcast.
                                        onDecryptOutUpdated((UpdateDecryptOutResp) res);
                                    }

                                    @Override
                                    public void onFailed(RestfulError err) {
                                        if (err != null) {
                                            String errorMessage = err.getMessage();
                                            if (!TextUtils.isEmpty(errorMessage)) {
                                                DebugLog.logError(TAG, "updateDecryptOut.onFailed: errorMessage = " + errorMessage);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                    break;

                case 6:
                    // Row 6 shares the control layout with row 5 but shows an empty name label.
                    String nameText6 = "";
                    holder.nameView.setText(nameText6);
                    holder.nameView.setVisibility(View.VISIBLE);

                    String infoText66 = context.getString(R.string.label_text_about_x3_file_remove_copy_switch);
                    if (infoText66 != null) {
                        holder.infoView.setText(infoText66);
                        holder.infoView.setVisibility(View.VISIBLE);
                    } else {
                        holder.infoView.setText("");
                        holder.infoView.setVisibility(View.GONE);
                    }

                    if (holder.switchView != null) {
                        // Unlike row 5, this switch mirrors removeCopy directly, with no
                        // inversion.
                        holder.switchView.setChecked(items[position].getFile().removeCopy);
                        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                Activity activity = getActivity();
                                if (activity == null || activity.isFinishing()) {
                                    DebugLog.logWarn(TAG, "setOnCheckedChangeListener: activity is null or finishing");
                                    return;
                                }

                                QuotaItem quotaItem = items[position];
                                String fileHash = quotaItem.getFile().fileSha1;
                                RubyCloudApi.getInstance().updateRemoveCopy(fileHash, isChecked, new Callback.DefaultCallback() {
                                    public void onRemoveCopyUpdated(UpdateRemoveCopyResp res) {
                                        DebugLog.logDebug(TAG, "updateRemoveCopy()");
                                        DebugLog.logDebugFormatIfEnabled(TAG, "updateRemoveCopy(),  res = %s", new Gson().toJson(res));

                                        // On success, the shared quota takes the new value and is
                                        // saved again under its hash, using the same preference
                                        // map and key as onCreateView. Because every QuotaItem
                                        // holds this object, the next bind shows the updated
                                        // value.
                                        if (fileQuota != null) {
                                            fileQuota.removeCopy = isChecked;
                                            Map<String, String> fileInfoHashMap = new HashMap<>();
                                            fileInfoHashMap.put(fileQuota.fileSha1, new Gson().toJson(fileQuota));
                                            SharedPrefManager.getInstance().saveStringMapToSharedPreferences(fileInfoHashMap, "pref_x3_hash_file_info", "key_file_x3_info_list");
                                        }

                                        Intent updateIntent = new Intent("x3_file_list_update");
                                        context.sendBroadcast(updateIntent);
                                    }

                                    @Override
                                    public void onSucceeded(Object res) {
                                        onRemoveCopyUpdated((UpdateRemoveCopyResp) res);
                                    }

                                    @Override
                                    public void onFailed(RestfulError err) {
                                        if (err != null) {
                                            String errorMessage = err.getMessage();
                                            if (!TextUtils.isEmpty(errorMessage)) {
                                                DebugLog.logError(TAG, "updateRemoveCopy.onFailed: errorMessage = " + errorMessage);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                    break;
            }

            return view;
        }

        /**
         * Decrypts the source file to bytes, decodes a square bitmap with decodeSquareBitmap512,
         * fades it into the image view on the main thread, and in parallel saves a JPEG copy at
         * dstThumbPath through FileCryptoManager.
         */
        private void generateThumbnail(String srcPath, String dstThumbPath, final int position, final WeakReference<ImageView> imageRef) {
            DebugLog.logInfo(TAG, "onImageThumbnailNotExisted()");
            FileCryptoManager.getInstance(getContext()).decryptFileWithKey(srcPath, new DecryptCallback() {

                @Override
                public void onDecrypted(String decryptedFile) {
                    DebugLog.logInfo(TAG, "onDecrypted to file onComplete");
                }

                @Override
                public void onDecrypted(final byte[] bytes) {
                    DebugLog.logInfo(TAG, "decryptFileToBuffer onComplete");
                    if (bytes != null) {
                        final Bitmap bitmap = FileUtils.decodeSquareBitmap512(bytes);
                        // A failed decode stops both the display step and the storing step.
                        if (bitmap == null) {
                            Log.w(TAG, "createThumbnailFromBuffer failed, return");
                            return;
                        }

                        // ImageView changes must happen on the main thread, so the update is
                        // posted to the main looper obtained from the fragment's context.
                        android.os.Handler handler = new android.os.Handler(getContext().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    ImageView imageView = imageRef.get();
                                    if (imageView != null) {
                                        imageView.setImageBitmap(bitmap);
                                        // The image fades in from fully transparent to fully
                                        // opaque over 500 ms.
                                        final AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                                        animation.setDuration(500);
                                        imageView.startAnimation(animation);
                                    }
                                }
                            }
                        });

                        // Store the thumbnail as an encrypted JPEG
                        BackgroundExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // The bitmap is compressed as JPEG at quality 70 out of 100 into
                                // memory, and those bytes are then handed to storeStream.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                                FileCryptoManager.getInstance(getContext()).storeStream(new ByteArrayInputStream(bos.toByteArray()), dstThumbPath);
                            }
                        });
                    }
                }

                @Override
                public void onFailed(int error, String message) {
                    DebugLog.logWarn(TAG, "decryptFile onFailure: " + message);
                }
            });
        }

        /**
         * Works like generateThumbnail for a thumbnail that already exists: it decrypts, decodes
         * with decodeBitmap and fades the result in, but stores nothing. imageRef2 is an optional
         * second view made visible after loading; row 0 passes null.
         */
        private void loadDecryptedThumbnail(String srcPath, final int position, final WeakReference<ImageView> imageRef, final WeakReference<ImageView> imageRef2) {
            FileCryptoManager.getInstance(getContext()).decryptFileWithKey(srcPath, new DecryptCallback() {

                @Override
                public void onDecrypted(String decryptedFile) {
                    DebugLog.logInfo(TAG, "onDecrypted onComplete: should not be called!");
                }

                @Override
                public void onDecrypted(final byte[] bytes) {
                    DebugLog.logInfo(TAG, "onDecrypted to buffer onComplete");
                    DebugLog.logDebug(TAG, "position is valid!");
                    if (bytes != null) {
                        // decodeBitmap's result is checked for null in the posted runnable, so an
                        // undecodable buffer leaves the view unchanged.
                        final Bitmap bitmap = FileUtils.decodeBitmap(bytes);
                        android.os.Handler handler = new android.os.Handler(getContext().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DebugLog.logDebug(TAG, "position is valid!");
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    ImageView imageView = imageRef.get();
                                    if (imageView != null) {
                                        imageView.setImageBitmap(bitmap);
                                        final AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                                        animation.setDuration(500);
                                        imageView.startAnimation(animation);
                                    }

                                    // The second view is shown only when a reference was passed.
                                    if (imageRef2 != null) {
                                        imageRef2.get().setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailed(int error, String message) {
                    // On failure, the handler only logs, and the row keeps its type icon.
                    Log.w(TAG, "onFailed: error= " + error + ", reason= " + message);
                }
            });
        }

        /**
         * Caches the row's child views, found once per inflated row. Any of them may be null when
         * the row's layout lacks that id.
         */
        private class ViewHolder {
            TextView nameView;
            TextView infoView;
            ImageView logoView;
            Switch switchView;
        }
    }

    /**
     * Pairs a row index, used as the type, with the quota shared by every row.
     */
    class QuotaItem {
        private int type;
        private X3FileQuota file;

        public QuotaItem(int type, X3FileQuota file) {
            this.type = type;
            this.file = file;
        }

        public int getType() {
            return type;
        }

        public X3FileQuota getFile() {
            return file;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only logs before deferring to the base class.
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only bottom_list is looked up and filled; the layout's other views are left as inflated.
        View fragmentView = inflater.inflate(R.layout.fragment_about, container, false);
        ListView bottomListView = (ListView) fragmentView.findViewById(R.id.bottom_list);
        // The activity is captured here and later used as the adapter's context when the response
        // arrives.
        final Activity activity = getActivity();

        Bundle bundle = getArguments();
        // Without arguments, no request is sent and the list stays empty.
        if (bundle != null) {
            fileHash = bundle.getString("extra_x3_file_hash", "");
            String fileItemJson = bundle.getString("extra_x3_file_item", "");
            Gson gson = new Gson();
            // An empty or missing JSON string gives a null fileItem, so row-0 taps return early.
            fileItem = gson.fromJson(fileItemJson, FileItem.class);

            // The request is keyed by the hash. onSucceeded casts the result to GetFileInfoResp
            // and passes it to onFileInfo.
            X3Manager.getInstance().getFileInfo(fileHash, new Callback.DefaultCallback() {
                /**
                 * We have received the response to our request.
                 * @param res The server's response.
                 */
                public void onFileInfo(GetFileInfoResp res) {
                    DebugLog.logDebug(TAG, "getFileInfo()");
                    DebugLog.logDebugFormatIfEnabled(TAG, "getFileInfo(),  res = %s", new Gson().toJson(res));

                    if (res != null) {
                        // Only the first returned file is used. A null or empty array leaves the
                        // list without an adapter.
                        if (res.files != null && res.files.length > 0) {
                            fileQuota = res.files[0];
                            if (fileQuota != null) {
                                // Caches the quota as JSON keyed by its hash. The remove-copy
                                // switch later rewrites the same entry.
                                Map<String, String> fileInfoMap = new HashMap<>();
                                fileInfoMap.put(fileQuota.fileSha1, new Gson().toJson(fileQuota));
                                SharedPrefManager.getInstance().saveStringMapToSharedPreferences(fileInfoMap, "pref_x3_hash_file_info", "key_file_x3_info_list");
                            }

                            // Adapter and list changes are posted to the main thread with
                            // runOnUiThread.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // The adapter is attached before the slots are filled, but
                                    // both steps run in this one task, and notifyDataSetChanged
                                    // follows initQuotaItems, so rows bind to filled items. Each
                                    // response builds a new adapter.
                                    adapter = new ItemAdapter(activity, quotaItems);
                                    bottomListView.setAdapter(adapter);
                                    bottomListView.setOnItemClickListener(bottomListClickListener);

                                    initQuotaItems();
                                    adapter.notifyDataSetChanged();
                                }
                            });

                        }
                    }
                }

                @Override
                public void onSucceeded(Object res) {
                    // The generic result is cast and passed to onFileInfo.
                    onFileInfo((GetFileInfoResp) res);
                }

                @Override
                public void onFailed(RestfulError err) {
                    // On failure, a non-empty message is logged and the list stays empty.
                    if (err != null) {
                        String errorMessage = err.getMessage();
                        if (!TextUtils.isEmpty(errorMessage)) {
                            DebugLog.logError(TAG, "getFileInfo.onFailed: errorMessage = " + errorMessage);
                        }
                    }
                }
            });
        }

        // The view is returned before the response arrives; the list is filled later by the
        // callback.
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // Only logs before deferring to the base class.
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only logs before deferring to the base class; pending callbacks are not cancelled here.
        DebugLog.logDebug(TAG, "onDestroyView()");
        super.onDestroyView();
    }

}
