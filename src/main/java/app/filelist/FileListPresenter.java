/*
 * Lists, filters and opens the encrypted files kept under the app's private "secretFiles" folder,
 * acting as the presenter between a grid screen (the DriveSyncListener view) and file storage.
 * loadFiles picks the root folder for a file type and sets rootPath and currentPath, which
 * refreshList, showMessage, openItem and isEditMode then rely on; loadFileItems builds the
 * FileItem list and deletes entries that fail the filter or whose link target is gone. Thumbnails
 * are decrypted or generated on BackgroundExecutor threads and applied on the main thread only if
 * the ViewHolder still shows the same adapter position. selectedItems holds the shared selection,
 * which is kept across refreshes by path, and each change ends with updateSelectionState notifying
 * the view. Static helpers write preset and rr2 images and pass them to FileManager for
 * encryption, reporting through OnStoreFileCallback.
 */
package app.filelist;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnImportFileCallback;
import bramevio.trueme.model.listeners.OnStoreFileCallback;
import bramevio.trueme.newfile.viewer.FileViewerActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import broadcast.LocalBroadcastHelper;
import callback.DecryptCallback;
import app.callback.EncryptCallback;
import app.contact.CurrentActivityTracker;
import app.files.FileManager;
import util.FileUtils;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.WalletUtils;

import com.fiziico.r2.R;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;

import crypto.FileCryptoManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListPresenter implements FileListView, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks
{
    /**
     * Log tag built from the shared DebugLog prefix, so this class's lines can be filtered
     * together with the rest of the app's logs.
     */
    static final String TAG = DebugLog.getTagPrefix() + "FileListPresenter";

    /**
     * Nine preset drawables; index i pairs with PRESET_IMAGE_FILE_NAMES[i]. saveDefaultImageFile
     * walks these indices from its start index and stops once the index reaches the array length.
     */
    public static final int[] PRESET_IMAGE_RES_IDS = {
            R.drawable.cmb_ss,
            R.drawable.tks_ss,
            R.drawable.ok_ss,
            R.drawable.cool_ss,
            R.drawable.tyl_ss,
            R.drawable.keep_in_touch_ss,
            R.drawable.kitty_7,
            R.drawable.kitty_8,
            R.drawable.kitty_9
    };

    /**
     * Names given to the encrypted copies of the presets. This array must keep the same length and
     * order as PRESET_IMAGE_RES_IDS, because saveDefaultImageFile reads both with one index and
     * openItem matches these names when choosing a preset file.
     */
    public static final String[] PRESET_IMAGE_FILE_NAMES = {
            "cmb_ss.png",
            "tks_ss.png",
            "ok_ss.png",
            "cool_ss.png",
            "tyl_ss.png",
            "keep_in_touch_ss.png",
            "kitty_a.png",
            "kitty_b.png",
            "kitty_c.png"
    };

    /**
     * Used for the files directory, FileManager and FileCryptoManager lookups, string resources
     * and starting the viewer activity.
     */
    protected Context context;
    /**
     * Receives loaded lists, selection state, the shortcut path and connection results. Every call
     * on it is guarded by a null check that only logs.
     */
    protected DriveSyncListener view;
    /**
     * Taken from the constructor; when it is null, loadFiles fills it with the default folder for
     * the file type, and later loadFiles calls keep that value.
     */
    protected String rootPath;
    /**
     * Set to rootPath by loadFiles; updateShortcutPath and isEditMode compare it with rootPath,
     * and new folders and imports are created beneath it.
     */
    protected String currentPath;
    /**
     * Cell width for a three-column grid, computed once in the constructor from the screen width.
     */
    protected int gridSize;
    /**
     * Absolute path of the "secretFiles" folder, recorded by loadFiles.
     */
    protected String secretFilesPath;

    /**
     * -1 means no filter. Any other value is compared with the type
     * WalletUtils.getFileTypeFromPath reports, and loadFileItems deletes non-matching files from
     * disk rather than only hiding them.
     */
    protected int filterType = -1;
    /**
     * Shown by importFiles and dismissed when the import's refresh is posted, or in destroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Created only by attachPlayer while null; releasePlayer releases and clears it, destroy
     * releases it but keeps the reference.
     */
    private VideoPlayerWrapper videoPlayerController;

    /**
     * Raw list of FileItem objects that shared by selection, file operations and refreshList.
     * getSelectedItems hands out this same list object, so its contents are updated in place
     * rather than the field being replaced.
     */
    private List selectedItems = new ArrayList<>();

    /**
     * Set through setSortOrder; selectItem treats every value other than 0 as single selection.
     */
    private int selectionMode = 0; //0 means multiple media, 1 mean single media
    /**
     * Bound to the context's main looper, so bitmaps and post-import refreshes decoded or run on
     * background threads are applied on the UI thread.
     */
    Handler mainHandler;
    /**
     * Refreshes the list on "action_update_file_list"; registered by onRegisterReceiver and
     * unregistered by dismissDialog.
     */
    private BroadcastReceiver updateReceiver;
    /**
     * The dialog currently on screen; showDialog dismisses any previous one before storing the new
     * one, so at most one is tracked.
     */
    private MessageDialogFragment dialogFragment;

    /**
     * A null context or view is only logged and construction continues; a null context then throws
     * at the getMainLooper call below.
     */
    public FileListPresenter(Context context, DriveSyncListener view, String rootPath)
    {
        super();
        if (context == null || view == null)
        {
            DebugLog.logError(TAG, "FileListPresenter(): argument should not be null");
        }
        this.context = context;
        this.view = view;
        this.rootPath = rootPath;
        filterType = -1;

        // Any other action, or a null intent, is ignored, so only the update action triggers
        // refreshList.
        updateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent != null)
                {
                    String action = intent.getAction();

                    if (action != null && action.equals("action_update_file_list"))
                    {
                        DebugLog.logInfo(TAG, "onReceive: action_update_file_list");
                        refreshList();
                    }

                }
            }
        };
        // The Handler targets the main looper whichever thread builds the presenter.
        mainHandler = new Handler(context.getMainLooper());

        // Three grid columns; gridSize is the screen width as divided by
        // WalletUtils.getScreenWidthDivided for that count.
        int columnCount = 3;
        gridSize = WalletUtils.getScreenWidthDivided(context, columnCount);
        DebugLog.logDebugFormat(TAG, "FileListPresenter: GridSize = %d", gridSize);
    }

    @Override
    public void loadFiles(int fileType, String subFolder)
    {
        DebugLog.logInfoFormat(TAG, "start(): fileType = %d", fileType);

        // Returns before any folder is touched, leaving rootPath and currentPath as they were.
        if (context == null)
        {
            DebugLog.logError(TAG, "mContext should not be null");
            return;
        }

        // All default folders sit beneath the app's internal files directory in "secretFiles".
        File secretFolder = new File(context.getFilesDir(), "secretFiles");

        File folderPath;

        if (fileType == 1)
        {
            DebugLog.logDebug(TAG, "start(): file type is document");
            if (rootPath == null)
            {
                folderPath = new File(secretFolder, "documentsFiles");
                rootPath = folderPath.getAbsolutePath();
            }
            else
            {
                folderPath = new File(rootPath);
            }

        }
        else if (fileType == 2)
        {
            DebugLog.logDebug(TAG, "start(): file type is x3 document");
            if (rootPath == null)
            {
                folderPath = new File(secretFolder, "x3Files");
                rootPath = folderPath.getAbsolutePath();
            }
            else
            {
                folderPath = new File(rootPath);
            }
        }
        else if (fileType == 3)
        {
            DebugLog.logDebug(TAG, "start(): FILE_TYPE_X3_GROUP_DOCUMENT");

            // subFolder is joined by plain string concatenation; for example "team1" gives
            // secretFiles/x3Files/team1, and a null subFolder gives a folder literally named
            // "null".
            String folderName = "x3Files/" + subFolder;

            if (rootPath == null)
            {
                folderPath = new File(secretFolder, folderName);
                rootPath = folderPath.getAbsolutePath();
            }
            else
            {
                folderPath = new File(rootPath);
            }
        }
        else if (fileType == 0)
        {
            DebugLog.logDebug(TAG, "start(): file type is media");

            if (rootPath == null)
            {
                folderPath = new File(secretFolder, "mediaFiles");
                rootPath = folderPath.getAbsolutePath();
            }
            else
            {
                folderPath = new File(rootPath);
            }


        }
        else
        {
            DebugLog.logError(TAG, "start(): fileType error");
            return;
        }

        // mkdirs also creates missing parents such as secretFiles itself; its result is only
        // logged and loading continues even if creation fails.
        if (!folderPath.exists() || !folderPath.isDirectory()) {
            boolean created =  folderPath.mkdirs();
            Log.d(TAG, "create contactFiles= " + created);
        }

        // Resetting currentPath to rootPath makes updateShortcutPath show "/" and isEditMode
        // report the root folder.
        currentPath = rootPath;

        secretFilesPath = secretFolder.getAbsolutePath();

        // Without a view nothing is listed. loadFileItems may return null here, and that null is
        // passed to the view as is, unlike refreshList, which substitutes an empty list.
        if (view != null) {
            List items = loadFileItems();
            view.onFilesLoaded(items);
        } else {
            DebugLog.logWarn(TAG, "start: mView is null");
        }

    }

    @Override
    public void refreshList()
    {
        List items = loadFileItems();
        List selectedFileItems = new ArrayList<>();
        Map<String, FileItem> files = new HashMap<>();

        // A null result means the listing failed or the folder was empty; the view then gets an
        // empty list, and selectedItems is left untouched in this case.
        if (items == null)
        {
            if (view != null) {
                view.onFilesLoaded(new ArrayList<FileItem>());
            }

            return;
        }

        // Indexes the fresh items by path for the lookup below; if two items shared a path, the
        // later one would win.
        for (FileItem fileItem : (List<FileItem>) items)
        {
            files.put(fileItem.getPath(), fileItem);
        }

        if (selectedItems.size() > 0)
        {
            for (FileItem fileItem : (List<FileItem>) selectedItems)
            {
                FileItem selected = files.get(fileItem.getPath());
                if (selected != null)
                {
                    selected.setSelected(true);
                    selectedFileItems.add(selected);
                }
            }
            // clear and addAll keep the same list object, so any caller holding the list from
            // getSelectedItems sees the restored selection.
            selectedItems.clear();
            selectedItems.addAll(selectedFileItems);
        }

        if (view != null) {
            view.onFilesLoaded(items);
        } else {
            DebugLog.logWarn(TAG, "updateFileList: mView is null");
        }

    }

    /**
     * Lists rootPath newest first and turns each plain file into a FileItem, skipping subfolders.
     * Link files are resolved through their target and kept only when SwitchboardManager knows
     * them; files rejected by filterType or with unresolvable links are deleted from disk. Returns
     * null, not an empty list, when the listing is null or empty.
     */
    private List loadFileItems()
    {
        DebugLog.logInfo(TAG, "getLatestFileItemList() ");
        DebugLog.logInfo(TAG, "getLatestFileItemList(), mRootPath = " + rootPath);

        File[] files = util.FileUtils.listFilesNewestFirst(rootPath);

        File[] oldFiles = util.FileUtils.listFilesOldestFirst(context.getFilesDir().getPath() + File.separator + "secretFiles" + File.separator + "mediaFiles" + File.separator);

        List<FileItem> itemList = new ArrayList<>();

        if (files == null)
        {

            return null;

        }

        DebugLog.logInfo(TAG, "getLatestFileItemList(), files = " + files.length);
        DebugLog.logInfo(TAG, "getLatestFileItemList(), olds = " + oldFiles.length);

        // An empty folder also returns null, so callers must treat null as "no items".
        if (files.length == 0)
        {
            return null;
        }

        for (File insideFile : files)
        {
            // Subfolders are skipped, so nested folders never appear as items in this list.
            if (insideFile.isDirectory())
            {
                continue;
            }
            String name = insideFile.getName();

            // Type of the file itself, used only for non-link files; links are filtered by their
            // target's type instead.
            int fileType = WalletUtils.getFileTypeFromPath(insideFile.getAbsolutePath());

            // The info found by name prefix decides whether a link entry is kept or deleted below.
            S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(name);

            if (s3P2PFileInfo != null)
            {
                DebugLog.logInfo(TAG, "getLatestFileItemList(), s3P2PFileInfo = " + new Gson().toJson(s3P2PFileInfo));
            }

            // Checked only for links whose target file no longer exists.
            boolean bP2pPrefix = name.contains(">s3p2p_");
            // For a link, the real content lives at the path that
            // FileUtils.getSecretFilePathFromLink derives from the link's name.
            if (FileUtils.isLinkFile(name))
            {
                String targetPath = FileUtils.getSecretFilePathFromLink(name);
                File targetFile = new File(targetPath);

                // Target present: the link is kept only when info was found and the filter is -1
                // or equals the target's type; in every other case the link file (never the
                // target) is deleted.
                if (targetFile.exists())
                {
                    int targetType = WalletUtils.getFileTypeFromPath(targetPath);

                    if (filterType == -1)
                    {
                        if (s3P2PFileInfo != null)
                        {
                            DebugLog.logInfo(TAG, "getLatestFileItemList(bLink), targetFile = " + targetFile.getPath());
                            // Built from the target file together with the link's own path, so the
                            // item refers to both.
                            itemList.add(new FileItem(targetFile, insideFile.getPath()));
                        }
                        else
                        {
                            DebugLog.logInfo(TAG, "getLatestFileItemList(bLink), insideFile delete = " + insideFile.getPath());
                            insideFile.delete();
                        }

                    }
                    else if (filterType == targetType)
                    {

                        if (s3P2PFileInfo != null)
                        {
                            DebugLog.logInfo(TAG, "getLatestFileItemList(bLink), targetFile = " + targetFile.getPath());
                            itemList.add(new FileItem(targetFile, insideFile.getPath()));
                        }
                        else
                        {
                            DebugLog.logInfo(TAG, "getLatestFileItemList(bLink), insideFile delete = " + insideFile.getPath());
                            insideFile.delete();
                        }

                    }
                    else
                    {
                        DebugLog.logInfo(TAG, "getLatestFileItemList(bLink), insideFile delete = " + insideFile.getPath());
                        insideFile.delete();
                    }
                }
                else
                {
                    // Target missing: the link survives only if its name contains ">s3p2p_" and
                    // info was found; otherwise the link file is deleted.
                    if (bP2pPrefix)
                    {
                        if (s3P2PFileInfo != null)
                        {
                            DebugLog.logInfo(TAG, "getLatestFileItemList(bS3p2p), targetFile not exists = " + targetFile.getPath());

                            if (!TextUtils.isEmpty(s3P2PFileInfo.p2p_file_name))
                            {
                                // Swaps the target's file name for p2p_file_name; for example
                                // .../mediaFiles/abc.jpg with p2p_file_name xyz.jpg becomes
                                // .../mediaFiles/xyz.jpg. String.replace changes every occurrence
                                // of that name in the path.
                                String newTargentPath = targetPath.replace(WalletUtils.getFileName(targetPath), s3P2PFileInfo.p2p_file_name);
                                File tFile = new File(newTargentPath);

                                itemList.add(new FileItem(tFile, insideFile.getPath()));
                            }
                            else
                            {
                                // With no p2p name recorded, the item stands for the link file
                                // itself.
                                itemList.add(new FileItem(insideFile));
                            }
                        }
                        else
                        {
                            DebugLog.logInfo(TAG, "getLatestFileItemList(bS3p2p), insideFile delete = " + insideFile.getPath());
                            insideFile.delete();
                        }
                    }
                    else
                    {
                        DebugLog.logInfo(TAG, "getLatestFileItemList(bLink), insideFile delete = " + insideFile.getPath());
                        insideFile.delete();
                    }
                }

            }
            else
            {
                // Non-link files are kept when there is no filter or their own type matches;
                // otherwise they are deleted from disk.
                if (filterType == -1)
                {
                    DebugLog.logInfo(TAG, "getLatestFileItemList(not bLink), insideFile = " + insideFile.getPath());
                    itemList.add(new FileItem(insideFile));

                }
                else if (filterType == fileType)
                {
                    DebugLog.logInfoFormat(TAG, "getLatestFileItemList(not bLink), fileType = %d, insideFile = ", fileType, insideFile.getPath());

                    itemList.add(new FileItem(insideFile));
                }
                else
                {
                    DebugLog.logInfo(TAG, "getLatestFileItemList(not bLink), insideFile delete = " + insideFile.getPath());
                    insideFile.delete();
                }
            }
        }

        // Order follows listFilesNewestFirst, because items are appended in listing order.
        return itemList;
    }

    /**
     * Decrypts an existing thumbnail into memory, decodes it on the callback's thread and posts
     * only the view update to the main thread. The adapter position is checked both before
     * decoding and again inside the posted task, because the holder can be rebound to another item
     * while the post waits. holderRef is the play icon to reveal; bindViewHolder passes null for
     * it.
     */
    private void decryptThumbnail(final RecyclerView.ViewHolder viewHolder, final String thumbnailPath, final int position,
                                  final WeakReference<ImageView> imageRef, final WeakReference<ImageView> holderRef)
    {
        FileCryptoManager.getInstance(context).decryptFileWithKey(thumbnailPath, new DecryptCallback()
        {
            @Override
            public void onDecrypted(byte[] buffer)
            {
                DebugLog.logInfo(TAG, "onDecrypted to buffer onComplete");

                //check whether position is still valid
                if (position != viewHolder.getAdapterPosition())
                {
                    return;
                }
                DebugLog.logDebug(TAG, "position is valid!");

                // A null buffer leaves the cell's current image in place.
                if (buffer != null)
                {
                    // Decoding happens off the main thread so large thumbnails do not block
                    // scrolling.
                    final Bitmap bitmap = util.FileUtils.decodeBitmap(buffer);

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //check whether position is still valid
                            if (position != viewHolder.getAdapterPosition())
                            {
                                return;
                            }
                            DebugLog.logDebug(TAG, "position is valid!");

                            //set bitmap to imageRef
                            if (bitmap != null && !bitmap.isRecycled())
                            {
                                ImageView imageView = imageRef.get();
                                if (imageView != null)
                                {
                                    imageView.setImageBitmap(bitmap);

                                    // Fades the new image in from fully transparent over 500 ms.
                                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                                    anim.setDuration(500);
                                    imageView.startAnimation(anim);
                                }

                                // Only callers that pass a play icon, such as onMenuAction for
                                // video cells, get it made visible.
                                if (holderRef != null)
                                {
                                    holderRef.get().setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }

            // This flow only consumes the in-memory buffer variant; the path variant is just
            // logged.
            @Override
            public void onDecrypted(String targetPath)
            {
                DebugLog.logInfo(TAG, "onDecrypted onComplete: should not be called!");
            }

            // Failure is only logged; the cell keeps whatever image it had.
            @Override
            public void onFailed(int error, String reason)
            {
                Log.w(TAG, "onFailed: error= " + error + ", reason= " + reason);
            }
        });
    }

    /**
     * Builds a missing thumbnail: decrypts the whole file into memory, decodes it with
     * decodeSquareBitmap512, shows it if the holder still has the same position, and separately
     * stores a JPEG copy at thumbnailPath. Because of that stored copy, later binds find the file
     * and take the decryptThumbnail path instead. The position is checked only before display, so
     * the thumbnail is still saved when the holder has moved on.
     */
    private void createThumbnailFromFile(final RecyclerView.ViewHolder viewHolder, final String filePath, final String thumbnailPath, final int position,
                                         final WeakReference<ImageView> imageRef)
    {
        DebugLog.logInfo(TAG, "onImageThumbnailNotExisted()");

        FileCryptoManager.getInstance(context).decryptFileWithKey(filePath, new DecryptCallback()
        {
            @Override
            public void onDecrypted(byte[] buffer)
            {
                DebugLog.logInfo(TAG, "decryptFileToBuffer onComplete");
                if (buffer != null)
                {
                    final Bitmap bitmap = util.FileUtils.decodeSquareBitmap512(buffer);

                    // A failed decode stops both display and caching, so the next bind will try to
                    // generate the thumbnail again.
                    if (bitmap == null)
                    {
                        Log.w(TAG, "createThumbnailFromBuffer failed, return");
                        return;
                    }

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //check whether position is still valid
                            if (position != viewHolder.getAdapterPosition())
                            {
                                return;
                            }
                            DebugLog.logDebug(TAG, "position is valid!");

                            //set bitmap to imageRef
                            if (bitmap != null && !bitmap.isRecycled())
                            {
                                ImageView imageView = imageRef.get();
                                if (imageView != null)
                                {
                                    imageView.setImageBitmap(bitmap);

                                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                                    anim.setDuration(500);
                                    imageView.startAnimation(anim);
                                }
                            }
                        }
                    });

                    // Compression and storage run as their own background task, so the image can
                    // appear without waiting for them.
                    BackgroundExecutor.getInstance().execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //compress the bitmap
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // JPEG at quality 70 keeps cached thumbnails small.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);

                            // Hands the compressed bytes to FileCryptoManager.storeStream for
                            // thumbnailPath, the same path decryptThumbnail later reads.
                            FileCryptoManager.getInstance(context).storeStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), thumbnailPath);
                        }
                    });

                }
            }

            // The path variant is only logged in this flow.
            @Override
            public void onDecrypted(String targetPath)
            {
                DebugLog.logInfo(TAG, "onDecrypted to file onComplete");
            }

            @Override
            public void onFailed(int error, String reason)
            {
                DebugLog.logWarn(TAG, "decryptFile onFailure: " + reason);
            }
        });
    }

    /**
     * Scales the bitmap via FileUtils.scaleBitmap with a 720 by 720 limit, writes it as
     * rr2head.jpg in the rr2 folder, and optionally encrypts that file into the user's secret
     * mediaFiles folder. Success reports index 0 and the unencrypted local file; failures from
     * encryption delete that file first.
     */
    public static void saveRR2ImageFile(boolean bEncrypt, final Context context, final Bitmap bitmap, final OnStoreFileCallback callback)
    {
        DebugLog.logDebug(TAG, "saveRR2ImageFile()");

        final String uid = SharedPrefManager.getInstance(context).loadSignUpContact().getUid();

        // An empty uid fails at once, before any folder or file is created.
        if (TextUtils.isEmpty(uid))
        {
            callback.onFailed("uid is empty");
            return;
        }

        String folderPath = FileManager.getRr2FolderPath(context);

        File rr2Folder = new File(folderPath);
        // The result of mkdirs is not checked; a missing folder shows up as an IOException from
        // the stream below.
        if (!rr2Folder.exists())
        {
            rr2Folder.mkdirs();
        }

        List<String> files = new ArrayList<>();

        try
        {
            Bitmap scaledBitmap = util.FileUtils.scaleBitmap(context, bitmap, 720, 720);
            final File imageFile = new File(folderPath, "rr2head.jpg");
            // Opened without append, so each call replaces the previous rr2head.jpg.
            FileOutputStream fileOutputStream = new FileOutputStream(imageFile, false);
            // PNG is written even though the file name ends in .jpg.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            files.clear();
            files.add(imageFile.getAbsolutePath());

            if (bEncrypt)
            {
                FileManager.getInstance(context).storeFilesAsyncAll(files, FileUtils.getSecretFolderPath(context, uid, "mediaFiles") + "/", new EncryptCallback()
                {
                    @Override
                    public void onEncryptedFile(String filePath)
                    {
                        DebugLog.logInfo(TAG, "saveRR2ImageFile: onEncryptedFile filePath = " + filePath);

                        File file = new File(filePath);
                        DebugLog.logInfo(TAG, "saveRR2ImageFile: file lastModify = " + file.lastModified());
                    }

                    @Override
                    public void onAllFileEncrypted(String fileId)
                    {
                        DebugLog.logInfo(TAG, "saveRR2ImageFile: onAllFileEncrypted filePath = " + fileId);
                        // Reports the plaintext file, not the encrypted copy; that plaintext file
                        // stays on disk after success.
                        callback.onSucceeded(0, imageFile);
                    }

                    @Override
                    public void onFailed(int failCnt, String failReason, String failFilePath)
                    {
                        DebugLog.logError(TAG, "saveRR2ImageFile: onFailed error = " + failCnt + " reason = " + failReason + " failFilePath = " + failFilePath);
                        // Removes the plaintext copy before reporting, so a failed call leaves no
                        // new file in the rr2 folder.
                        imageFile.delete();
                        callback.onFailed(failReason);
                    }

                    @Override
                    public void onTotalOverSize(int fileCnt)
                    {
                        DebugLog.logError(TAG, "saveRR2ImageFile: onTotalOverSize fileCount = " + fileCnt);
                        imageFile.delete();
                        callback.onFailed("onTotalOverSize");
                    }
                });
            }
            else
            {
                // Without encryption, success is reported synchronously on the calling thread.
                callback.onSucceeded(0, imageFile);
            }

        }
        catch (IOException e)
        {
            DebugLog.logError(TAG, "saveRR2ImageFile: IOException = " + e.toString());
            callback.onFailed(e.toString());
        }
    }

    /**
     * Same flow as saveRR2ImageFile, but the file goes into a per-uid subfolder of the rr2 folder
     * under imageName plus ".png". Example: imageName "t1" for uid "u7" writes <rr2
     * folder>/u7/t1.png, replacing any earlier file of that name.
     */
    public static void saveRR2TicketImageFile(final String imageName, boolean bEncrypt, final Context context, final Bitmap bitmap, final OnStoreFileCallback callback)
    {
        DebugLog.logDebug(TAG, "saveRR2TicketImageFile()");

        final String uid = SharedPrefManager.getInstance(context).loadSignUpContact().getUid();

        // An empty uid fails before the per-uid folder path is built.
        if (TextUtils.isEmpty(uid))
        {
            callback.onFailed("uid is empty");
            return;
        }

        String folderPath = FileManager.getRr2FolderPath(context) + "/" + uid + "/";

        File rr2Folder = new File(folderPath);
        if (!rr2Folder.exists())
        {
            rr2Folder.mkdirs();
        }

        List<String> files = new ArrayList<>();

        try
        {
            Bitmap scaledBitmap = FileUtils.scaleBitmap(context, bitmap, 720, 720);
            final File imageFile = new File(folderPath, imageName + ".png");
            FileOutputStream fileOutputStream = new FileOutputStream(imageFile, false);
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            files.clear();
            files.add(imageFile.getAbsolutePath());

            if (bEncrypt)
            {
                FileManager.getInstance(context).storeFilesAsyncAll(files, FileUtils.getSecretFolderPath(context, uid, "mediaFiles") + "/", new EncryptCallback()
                {
                    @Override
                    public void onEncryptedFile(String filePath)
                    {
                        DebugLog.logInfo(TAG, "saveRR2TicketImageFile: onEncryptedFile filePath = " + filePath);

                        File file = new File(filePath);
                        DebugLog.logInfo(TAG, "saveRR2TicketImageFile: file lastModify = " + file.lastModified());
                    }

                    @Override
                    public void onAllFileEncrypted(String fileId)
                    {
                        DebugLog.logInfo(TAG, "saveRR2TicketImageFile: onAllFileEncrypted filePath = " + fileId);
                        // Success hands back the plaintext PNG, which stays on disk after
                        // encryption.
                        callback.onSucceeded(0, imageFile);
                    }

                    @Override
                    public void onFailed(int failCnt, String failReason, String failFilePath)
                    {
                        DebugLog.logError(TAG, "saveRR2TicketImageFile: onFailed error = " + failCnt + " reason = " + failReason + " failFilePath = " + failFilePath);
                        // Deleting the plaintext PNG on failure leaves no partial result behind
                        // for this name.
                        imageFile.delete();
                        callback.onFailed(failReason);
                    }

                    @Override
                    public void onTotalOverSize(int fileCnt)
                    {
                        DebugLog.logError(TAG, "saveRR2TicketImageFile: onTotalOverSize fileCount = " + fileCnt);
                        imageFile.delete();
                        callback.onFailed("onTotalOverSize");
                    }
                });
            }
            else
            {
                callback.onSucceeded(0, imageFile);
            }

        }
        catch (IOException e)
        {
            DebugLog.logError(TAG, "saveRR2TicketImageFile: IOException = " + e.toString());
            callback.onFailed(e.toString());
        }
    }

    /**
     * Saves the preset images one at a time as a chain: each step writes preset index as a
     * timestamped JPEG, encrypts it into the user's mediaFiles secret folder, renames the result
     * to the preset file name, deletes the plaintext, then schedules the step for index + 1. The
     * callback gets onSucceeded only once, with a null file, when the chain ends; onFailed stops
     * the chain at that index. Call with index 0 to save all nine.
     */
    public static void saveDefaultImageFile(final Context context, final int index, final OnStoreFileCallback callback)
    {
        DebugLog.logDebug(TAG, "saveDefaultImageFile(), index = " + index);

        // If the preload flag is already set, the chain ends at once with success and nothing is
        // written.
        if (SharedPrefManager.getInstance().isPreloadImageFilesSaved())
        {
            DebugLog.logDebug(TAG, "saveDefaultImageFile: file is saved");
            callback.onSucceeded(index, null);
            return;
        }

        // End of the chain: with nine presets, the final call reports onSucceeded(9, null).
        if (index >= PRESET_IMAGE_RES_IDS.length)
        {
            DebugLog.logDebug(TAG, "saveDefaultImageFile: files save success");
            callback.onSucceeded(index, null);
            return;
        }

        final String uid = SharedPrefManager.getInstance(context).loadSignUpContact().getUid();

        if (TextUtils.isEmpty(uid))
        {
            callback.onFailed("uid is empty");
            return;
        }

        // The plaintext staging copy goes into the internal mediaFiles folder, while the encrypted
        // output goes to the folder getSecretFolderPath returns for this uid.
        String folderPath = context.getFilesDir().getPath() + File.separator + "secretFiles" + File.separator + "mediaFiles" + File.separator;
        File mediaPath = new File(folderPath);
        if (!mediaPath.exists())
        {
            mediaPath.mkdirs();
        }

        List<String> files = new ArrayList<>();

        try
        {
            // Seventeen-digit timestamp down to milliseconds, so consecutive steps get distinct
            // staging names.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            final File imageFile = new File(folderPath, timeStamp + ".jpg");

            // Decodes the drawable for this index; index is below the array length here because of
            // the check above.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), PRESET_IMAGE_RES_IDS[index]);

            FileOutputStream fileOutputStream = new FileOutputStream(imageFile, false);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            files.clear();
            files.add(imageFile.getAbsolutePath());
            FileManager.getInstance(context).storeFilesAsyncAll(files, FileUtils.getSecretFolderPath(context, uid, "mediaFiles") + "/", new EncryptCallback()
            {
                @Override
                public void onEncryptedFile(String fileId)
                {
                    DebugLog.logInfo(TAG, "saveDefaultImageFile: onEncryptedFile index = " + index + " filePath = " + fileId);
                    File encryptedMediaFile = new File(fileId);
                    // Adds index seconds to the encrypted file's modification time, for example
                    // 3000 ms for index 3, so the presets' times are spread one second apart in
                    // preset order.
                    encryptedMediaFile.setLastModified(encryptedMediaFile.lastModified() + index * 1000);

                    String encryptedFileName = WalletUtils.getFileName(fileId);
                    // Renames the encrypted file to the preset name for this index. openItem
                    // matches that name when opening a preset image.
                    String resultName = fileId.replace(encryptedFileName, PRESET_IMAGE_FILE_NAMES[index]);
                    File resultFile = new File(resultName);
                    // The rename result is not checked; the log line below reads the File object
                    // for the old name.
                    WalletUtils.renameFileIfPossible(encryptedMediaFile, resultFile);

                    DebugLog.logInfo(TAG, "saveDefaultImageFile: file lastModify = " + encryptedMediaFile.lastModified());
                }

                @Override
                public void onAllFileEncrypted(String fileId)
                {
                    DebugLog.logInfo(TAG, "saveDefaultImageFile: onAllFileEncrypted filePath = " + fileId);

                    // The plaintext staging JPEG is removed only after encryption has finished.
                    imageFile.delete();

                    if (index >= PRESET_IMAGE_RES_IDS.length)
                    {
                        DebugLog.logDebug(TAG, "saveDefaultImageFile: files save success");
                        callback.onSucceeded(index, null);
                        return;
                    }

                    // Posting with zero delay runs the next step on the main looper after this
                    // callback returns, instead of nesting the next encryption inside it.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DebugLog.logWarn(TAG, "saveDefaultImageFile: after delay");
                            saveDefaultImageFile(context, index + 1, callback);
                        }
                    }, 0);
                }

                @Override
                public void onFailed(int failCnt, String failReason, String failFilePath)
                {
                    DebugLog.logError(TAG, "saveDefaultImageFile: onFailed error = " + failCnt + " reason = " + failReason + " failFilePath = " + failFilePath);
                    // Failure deletes this step's plaintext and ends the chain; later presets are
                    // not attempted.
                    imageFile.delete();
                    callback.onFailed(failReason);
                }

                @Override
                public void onTotalOverSize(int fileCnt)
                {
                    DebugLog.logError(TAG, "saveDefaultImageFile: onTotalOverSize fileCount = " + fileCnt);
                    // Too large a total also ends the chain after removing the plaintext.
                    imageFile.delete();
                    callback.onFailed("onTotalOverSize");
                }
            });

        }
        catch (IOException e)
        {
            DebugLog.logError(TAG, "saveDefaultImageFile: IOException = " + e.toString());
            callback.onFailed(e.toString());
        }
    }

    /**
     * Builds a one-button notice dialog with a description and texts from string resources, wired
     * to dialogActionListener. Returns null when the context is null or there is no live tracked
     * activity; the tracked activity must be a FragmentActivity for the cast to succeed.
     */
    private MessageDialogFragment createSendFileDialog(Context context)
    {
        DebugLog.logDebug(TAG, "getSendFileDialogFragment()");

        if (context == null)
        {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }

        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();

        if (activity == null || activity.isFinishing())
        {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return null;
        }

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(dialogActionListener);

        Bundle dialogArgument = new Bundle();
        dialogArgument.putBoolean("support_description", true);
        // Hides the cancel button, so the confirm button is the only way to close it besides
        // cancelling the dialog.
        dialogArgument.putBoolean("support_cancel_button", false);
        dialogArgument.putString("title_text", context.getString(R.string.pdf_opened_file));
        dialogArgument.putString("description_text", context.getString(R.string.toast_message_click_unsupported_document_file));

        dialogArgument.putString("confirm_button_text", context.getString(R.string.ok));
        dialogArgument.putString("cancel_button_text", context.getString(R.string.cancel));

        dialogFragment.setArguments(dialogArgument);

        return dialogFragment;
    }

    /**
     * Shows the dialog on the tracked activity's fragment manager, first hiding any dialog this
     * presenter still tracks. A null dialog from createSendFileDialog is logged and ignored.
     */
    private void showDialog(MessageDialogFragment dialogFragment)
    {
        DebugLog.logDebug(TAG, "showDialog()");

        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();

        if (activity == null || activity.isFinishing())
        {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        if (dialogFragment == null)
        {
            DebugLog.logError(TAG, "showDialog: dialogFragment should not be null");
            return;
        }

        if (this.dialogFragment != null)
        {
            hideDialog();
        }

        this.dialogFragment = dialogFragment;
        // show is called with a null tag, so the fragment cannot be found again by tag; the field
        // is the only handle for hiding it.
        this.dialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Confirm and cancel both hide the dialog; the two-argument confirm forwards to the
     * one-argument form.
     */
    private MessageDialogFragment.DialogListener dialogActionListener = new MessageDialogFragment.DialogListener()
    {
        @Override
        public void onClickConfirmButton(String s, String s2)
        {
            onClickConfirmButton(s);
        }

        @Override
        public void onClickConfirmButton(String s)
        {
            DebugLog.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");

            hideDialog();
        }

        @Override
        public void onCancelButton(String s)
        {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelButton()");

            hideDialog();
        }

        // Only logged, so dialogFragment stays set until the next showDialog or hideDialog call
        // replaces or clears it.
        @Override
        public void onCancelDialog(String s)
        {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }

    };

    /**
     * dismissAllowingStateLoss lets the dialog be dismissed even after the activity has saved its
     * state; clearing the field afterwards makes repeated calls harmless.
     */
    private void hideDialog()
    {
        DebugLog.logDebug(TAG, "hideDialog()");

        if (dialogFragment != null)
        {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }
    }

    @Override
    public void showMessage(int type, String name)
    {
        DebugLog.logDebugFormatIfEnabled(TAG, "onDialogConfirmClicked(): type = %d, name = %s", type, name);

        switch (type)
        {
            case 1:
            {
                boolean result = FileManager.getInstance(context).createFolder(currentPath, name);
                DebugLog.logInfo(TAG, "TYPE_CREATE_FOLDER: result=  " + result);
                // Folder creation leaves the current selection as it was.
                refreshList();
            }
            break;

            case 4:
            {
                boolean result = FileManager.getInstance(context).renameAllTo(selectedItems, name);
                DebugLog.logInfo(TAG, "TYPE_MOVE: result= " + result);
                // refreshList runs before the selection is cleared, so its restore-by-path work is
                // discarded by the clear on the next line.
                refreshList();
                selectedItems.clear();
                updateSelectionState();
            }
            break;

            case 2:
                // Rename needs exactly one selected item; with zero or several nothing happens and
                // the selection is kept.
                if (selectedItems.size() == 1)
                {
                    FileItem fileItem = (FileItem) (selectedItems.get(0));
                    boolean result = FileManager.getInstance(context).renameFile(fileItem, name);
                    DebugLog.logInfo(TAG, "TYPE_RENAME: result= " + result);
                    refreshList();
                    selectedItems.clear();
                    updateSelectionState();
                }
                break;

            case 3:
            {
                // Deletes every selected item in one FileManager call, then clears the selection
                // and notifies the view.
                boolean result = FileManager.getInstance(context).deleteFiles(selectedItems);
                DebugLog.logInfo(TAG, "TYPE_DELETE: result=  " + result);
                refreshList();
                selectedItems.clear();
                updateSelectionState();
            }
            break;

            case 5:
            {
                // Copies the selection to name; as with move, the selection is cleared after the
                // refresh.
                boolean result = FileManager.getInstance(context).copyFilesTo(selectedItems, name);
                DebugLog.logInfo(TAG, "TYPE_COPY: result= " + result);
                refreshList();
                selectedItems.clear();
                updateSelectionState();
            }
            break;

        }
    }

    @Override
    public void importFiles(final List files, final String fileBelongsTo, final OnImportFileCallback callback)
    {
        if (files == null || files.size() <= 0)
        {
            DebugLog.logWarn(TAG, "onImportFilesPicked(): argument is null");
            return;
        }

        progressDialog = ProgressDialog.show(context, context.getString(R.string.progress_import_files_title), context.getString(R.string.progress_import_files_description));
        DebugLog.logInfo(TAG, "onImportFilesPicked size= " + files.size());

        BackgroundExecutor.getInstance().execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The trailing "/" marks currentPath as the destination folder; the refresh below
                // is posted once storeFiles returns.
                FileManager.getInstance(context).storeFiles(files, currentPath + "/", callback);

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshList();

                        // Guards against the field having been cleared before the posted task
                        // runs.
                        if (progressDialog == null)
                        {
                            DebugLog.logWarn(TAG, "onImportFilesPicked progressDialog is null");
                            return;
                        }

                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void dismissDialog()
    {
        DebugLog.logInfo(TAG, "onRemoveReceiver");
        if (this.updateReceiver != null)
        {
            try
            {
                LocalBroadcastHelper.getInstance(context).unregisterReceiver(this.updateReceiver);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void destroy()
    {
        DebugLog.logInfo(TAG, "destroy()");

        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        FileManager.getInstance(context).clearCacheTempFiles();

        if (this.videoPlayerController != null)
        {
            this.videoPlayerController.release();
        }
    }

    @Override
    public void releasePlayer()
    {
        if (this.videoPlayerController != null)
        {
            this.videoPlayerController.release();
            this.videoPlayerController = null;
        }
    }

    @Override
    public void attachPlayer(SimpleExoPlayer player, SimpleExoPlayerView videoView)
    {
        if (this.videoPlayerController == null)
        {
            this.videoPlayerController = new VideoPlayerWrapper(context, player, videoView);
        }
    }

    @Override
    public void onMenuAction(FileGridFragment.FileItemViewHolder viewHolder, final FileItem fileItem, final int position)
    {
        if (viewHolder == null || fileItem == null)
        {
            DebugLog.logError(TAG, "loadVideoBitmap: argument is null");
            return;
        }

        DebugLog.logInfoIfEnabled(TAG, "loadVideoBitmap: file= " + fileItem.getDisplayName());

        // Weak references let recycled views be collected while a decrypt is still pending.
        final WeakReference<ImageView> imageRef = new WeakReference<>(viewHolder.fileImage);
        final WeakReference<ImageView> holderRef = new WeakReference<>(viewHolder.playIcon);

        String videoThumbnailsFolder = FileManager.getThumbnailsFolderPath(context);
        final String thumbnailPath = videoThumbnailsFolder + fileItem.getDisplayName();

        File thumbnailFile = new File(thumbnailPath);
        if (thumbnailFile.exists())
        {
            DebugLog.logInfo(TAG, "thumbnail existed");
            BackgroundExecutor.getInstance().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    decryptThumbnail(viewHolder, thumbnailPath, position, imageRef, holderRef);
                }
            });
        }
        else
        {
            DebugLog.logInfo(TAG, "thumbnail not existed, something wrong! " + fileItem.getDisplayName());
        }
    }

    @Override
    public void bindViewHolder(final RecyclerView.ViewHolder viewHolder, final FileItem item, final int position)
    {
        DebugLog.logDebug(TAG, "loadImageBitmap()");

        if (viewHolder == null || item == null)
        {
            DebugLog.logError(TAG, "argument is null");
            return;
        }

        DebugLog.logInfoIfEnabled(TAG, "loadImageBitmap: file= " + item.getDisplayName());

        View itemLayout = viewHolder.itemView;
        // Looks the image up in the item layout, so any holder whose layout contains
        // R.id.fileImage works here.
        ImageView fileImage = (ImageView) itemLayout.findViewById(R.id.fileImage);
        final WeakReference<ImageView> imageRef = new WeakReference<>(fileImage);

        BackgroundExecutor.getInstance().execute(new Runnable()
        {
            @Override
            public void run()
            {
                //check whether position is still valid
                if (position != viewHolder.getAdapterPosition())
                {
                    return;
                }
                DebugLog.logDebug(TAG, "position is valid!");

                String videoThumbnailsFolder = FileManager.getThumbnailsFolderPath(context);
                String thumbnailPath = videoThumbnailsFolder + item.getDisplayName();

                String fileName = WalletUtils.getFileName(item.getPath());
                // A non-empty p2p_file_name takes over the thumbnail name.
                S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(fileName);
                if (s3P2PFileInfo != null)
                {
                    String p2p_file_name = s3P2PFileInfo.p2p_file_name;
                    if (!TextUtils.isEmpty(p2p_file_name))
                    {
                        // Joined by plain concatenation, so the folder string supplies any
                        // separator; for example p2p_file_name xyz.jpg gives <thumbnails
                        // folder>xyz.jpg.
                        thumbnailPath = FileManager.getThumbnailsFolderPath(context) + p2p_file_name;
                    }
                }

                File thumbnailFile = new File(thumbnailPath);
                if (thumbnailFile.exists())
                {
                    DebugLog.logInfo(TAG, "thumbnail existed, thumbnailPath = " + thumbnailPath);
                    decryptThumbnail(viewHolder, thumbnailPath, position, imageRef, null);
                }
                else
                {
                    String filePath = item.getPath();

                    // For links, the thumbnail is built from the link target rather than the link
                    // file.
                    if (!TextUtils.isEmpty(item.getLinkTarget()))
                    {
                        filePath = item.getLinkTarget();
                    }

                    DebugLog.logInfo(TAG, "thumbnail not existed, something wrong! filePath = " + filePath);
                    createThumbnailFromFile(viewHolder, filePath, thumbnailPath, position, imageRef);
                }
            }
        });
    }

    @Override
    public void openItem(FileItem fileItem, int position, String callerActivity)
    {
        DebugLog.logInfoFormat(TAG, "onFileItemClicked(): position = %d", position);

        if (fileItem == null)
        {
            DebugLog.logError(TAG, "fileItem should not be null");
            return;
        }

        this.selectedItems.clear();
        updateSelectionState();

        boolean bS3p2p_share = callerActivity.equals("MainActivity");

        DebugLog.logDebugFormatIfEnabled(TAG, "onFileItemClicked: file type = %d, file_path = %s, mCurrentPath = %s",
                fileItem.getType(), fileItem.getPath(), currentPath);

        switch (fileItem.getType())
        {
            case 1:
                Intent intent = new Intent(context, FileViewerActivity.class);
                Bundle bundle = new Bundle();

                DebugLog.logDebugFormatIfEnabled(TAG, "onFileItemClicked: isLinkFile = %b, getLinkFilePath = %s, getFilePath = %s",
                        fileItem.isLink(), fileItem.getLinkTarget(), fileItem.getPath());

                // A link's source path is derived from its display name when the x3 folder path
                // contains currentPath, and from FileUtils.getLinkFilePath on the link target
                // otherwise.
                if (fileItem.isLink())
                {
                    // contains is a substring test, so it holds when currentPath is the x3 folder
                    // path itself, while a deeper folder beneath it fails and takes the else
                    // branch.
                    if (FileManager.getX3FolderPath(context).contains(currentPath))
                    {
                        bundle.putString("file_original_path", FileUtils.getSecretFilePathFromLink(fileItem.getDisplayName()));
                    }
                    else
                    {
                        String filePath = fileItem.getLinkTarget();
                        String oldFilePath = FileUtils.getLinkFilePath(context, filePath);

                        bundle.putString("file_original_path", oldFilePath);
                    }

                    bundle.putBoolean("share_button_status", bS3p2p_share);
                }
                else
                {
                    bundle.putString("file_original_path", fileItem.getPath());
                    bundle.putBoolean("share_button_status", bS3p2p_share);
                }

                intent.putExtras(bundle);
                // FLAG_ACTIVITY_NEW_TASK lets the viewer start from a context that may not be an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                break;
            case 2:
            {
                // Starts from currentPath. The loop swaps in the mediaFiles copy named by a preset
                // when currentPath's last name equals that preset name, ignoring case, and that
                // copy is non-empty.
                File filePath = new File(currentPath);

                for (String name : PRESET_IMAGE_FILE_NAMES)
                {
                    if (WalletUtils.getFileName(currentPath).equalsIgnoreCase(name))
                    {
                        File presetImageMediaFile = new File(FileManager.getMediaFolderPath(context) + name);
                        if (presetImageMediaFile.length() > 0)
                        {
                            filePath = presetImageMediaFile;
                        }
                    }
                }

                List<String> uriList = new ArrayList<>();
                // Any currentPath containing "x3Files" counts as x3; the viewer then gets the path
                // derived from the display name, plus a one-element list under
                // "x3_file_LIST_from_history".
                boolean bX3Portal = currentPath.contains("x3Files");

                String activityUriPath;
                if (bX3Portal)
                {
                    activityUriPath = FileUtils.getSecretFilePathFromLink(fileItem.getDisplayName());
                    uriList.add(activityUriPath);
                }
                else
                {
                    activityUriPath = filePath.getAbsolutePath();
                }

                DebugLog.logDebugFormatIfEnabled(TAG, "onFileItemClicked: bX3Portal = %b, targetFilePath = %s, getFilePath = %s",
                        bX3Portal, activityUriPath, fileItem.getPath());

                DebugLog.logDebugFormatIfEnabled(TAG, "onFileItemClicked: imageIndex = %d", position);

                Intent intent2 = new Intent(context, FileViewerActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString("file_original_path", activityUriPath);
                if (bX3Portal)
                {
                    bundle2.putStringArrayList("x3_file_LIST_from_history", (ArrayList<String>) uriList);
                }
                // The clicked adapter position is passed on as the viewer's photo index.
                bundle2.putInt("file_photo_index", position);
                bundle2.putBoolean("share_button_status", bS3p2p_share);
                intent2.putExtras(bundle2);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);

            }
            break;

            case 3:
            {
                String targetFilePath;
                File filePath = new File(currentPath);

                String endFolder = FileManager.getX3FolderPath(context);
                // Same substring test as in type 1; outside that case the viewer receives
                // currentPath's absolute path.
                if (endFolder.contains(currentPath))
                {
                    targetFilePath = FileUtils.getSecretFilePathFromLink(fileItem.getDisplayName());
                }
                else
                {
                    targetFilePath = filePath.getAbsolutePath();
                }

                Intent intent2 = new Intent(context, FileViewerActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString("file_original_path", targetFilePath);
                bundle2.putInt("file_photo_index", position);
                bundle2.putBoolean("share_button_status", bS3p2p_share);
                intent2.putExtras(bundle2);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);

            }
            break;

            // These types cannot be opened here, so only the notice dialog is shown.
            case 4:
            case 6:
                this.showDialog(createSendFileDialog(context));
                break;

            default:
                break;
        }
    }

    @Override
    public List getSelectedItems()
    {
        return selectedItems;
    }

    @Override
    public boolean isEditMode()
    {
        selectedItems.clear();
        updateSelectionState();

        if (currentPath.equals(rootPath))
        {
            DebugLog.logInfo(TAG, "onBackPressed: at root folder");
            return false;
        }
        else
        {
            DebugLog.logInfo(TAG, "onBackPressed: not at root folder");
            return true;
        }
    }

    @Override
    public void setSortOrder(int mode)
    {
        selectionMode = mode;
    }


    @Override
    public void selectItem(FileItem fileItem)
    {
        DebugLog.logDebug(TAG, "onCheckBoxClicked()");

        if (fileItem == null)
        {
            DebugLog.logError(TAG, "fileItem should not be null");
            return;
        }

        // The flag is flipped before the list check, so flag and list membership stay in step only
        // if they matched beforehand.
        fileItem.setSelected(!fileItem.isSelected());
        DebugLog.logInfoFormatIfEnabled(TAG, "onCheckBoxClicked: file name = %s, selected = %b ", fileItem.getDisplayName(), fileItem.isSelected());

        if (selectionMode == 0)
        {
            if (selectedItems.contains(fileItem))
            {
                DebugLog.logInfo(TAG, "item removed");
                selectedItems.remove(fileItem);
            }
            else
            {
                DebugLog.logInfo(TAG, "item added");
                selectedItems.add(fileItem);
            }
        }
        else
        {
            if (selectedItems.contains(fileItem))
            {
                DebugLog.logInfo(TAG, "item removed");
                selectedItems.remove(fileItem);
            }
            else
            {
                DebugLog.logInfo(TAG, "item clear and added");
                // clearSelection also unsets the other items' flags and notifies the view once
                // before this item is added, so the view is notified twice on this path.
                clearSelection();
                selectedItems.add(fileItem);
            }
        }

        updateSelectionState();
    }

    @Override
    public void clearSelection()
    {
        DebugLog.logDebug(TAG, "clearSelectedFiles()");

        int size = selectedItems.size();
        for (int i = 0; i < size; i++)
        {
            FileItem fileItem = (FileItem) selectedItems.get(i);
            if (fileItem != null)
            {
                fileItem.setSelected(false);
            }
        }

        selectedItems.clear();
        updateSelectionState();
    }


    /**
     * Updates the shortcut path and tells the view whether any file,
     * or exactly one file, is selected.
     */
    private void updateSelectionState()
    {
        // Both branches refresh the shortcut path; only the value passed to onFileSelected
        // differs.
        if (selectedItems.isEmpty())
        {
            updateShortcutPath();
            if (view != null) {
                view.onFileSelected(false);
            } else {
                DebugLog.logWarn(TAG, "checkSelectedList: select list is empty.  mView is null");
            }
        }
        else
        {
            updateShortcutPath();
            if (view != null) {
                view.onFileSelected(true);
            } else {
                DebugLog.logWarn(TAG, "checkSelectedList: select list is not empty.  mView is null");
            }
        }

        if (view != null) {
            // Example: with two items selected the view gets onFileSelected(true) and
            // onOneFileSelected(false); with one, both are true.
            view.onOneFileSelected(selectedItems.size() == 1);
        } else {
            DebugLog.logWarn(TAG, "checkSelectedList:  mView is null");
        }
    }


    /**
     * Shows currentPath relative to rootPath, for example "/trip" when currentPath is rootPath
     * plus "/trip", and "/" when the two are equal. Does nothing before loadFiles has set
     * currentPath; currentPath must begin with rootPath for the substring to be correct.
     */
    private void updateShortcutPath() {

        if (currentPath == null) {
            return;
        }

        String shortcutPath = currentPath.substring(rootPath.length(), currentPath.length());
        if (shortcutPath.equals("")) {
            shortcutPath = "/";
        }

        if (view != null) {
            view.updatePath(shortcutPath);
        } else {
            DebugLog.logWarn(TAG, "displayShortcutPath: mView is null");
        }
    }

    /**
     * Registers for "action_update_file_list", which the app sends through LocalBroadcastHelper,
     * and refreshes at once, so changes made while unregistered still show.
     */
    @Override
    public void onRegisterReceiver()
    {
        DebugLog.logInfo(TAG, "onRegisterReceiver");
        LocalBroadcastHelper.getInstance(this.context).registerReceiver(this.updateReceiver, new IntentFilter("action_update_file_list"));
        refreshList();
    }


    @Override
    public void onConnected(Bundle bundle) {
        DebugLog.logInfo(TAG, "onConnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DebugLog.logInfo(TAG, "onConnectionFailed");
        if (connectionResult == null) {
            DebugLog.logError(TAG, "connectionResult is should not be null");
            return;
        }

        if (connectionResult.hasResolution())
        {
            if (view != null) {
                view.onConnectionResolved(connectionResult);
            } else {
                DebugLog.logWarn(TAG, "onConnectionFailed: hasResolution: mView is null");
            }
        } else {
            if (view != null) {
                view.onConnectionUnresolvable(connectionResult);
            } else {
                DebugLog.logWarn(TAG, "onConnectionFailed: mView is null");
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        DebugLog.logInfo(TAG, "onConnectionSuspended: return int = " + i);
    }

}
