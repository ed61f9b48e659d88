/*
 * Shows a swipeable pager of encrypted images and videos and lets the user forward the current
 * file to a contact or send a decoded image to cropping. onViewCreated reads the fragment
 * arguments and builds the file list and starting index. It then checks the starting file's X3
 * info with the server and either shows a remove-copy dialog or calls setupPager to attach the
 * adapter. Each image page is decrypted on BackgroundExecutor, decoded, and posted through handler
 * into its PhotoView. Each video page waits for a raw key and then plays through an ExoPlayer
 * reading an encrypted data source. The failed, bitmapCache, filePath and position fields are
 * shared between background callbacks, page callbacks and the two floating buttons.
 */
package app.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3FileQuota;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SecureFileManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.X3Manager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.crop.MainCropActivity;
import bramevio.trueme.ui.file.HackyViewPager;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment.DialogListener;

import com.fiziico.r2.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import app.crypto.EncryptedDataSourceFactory;
import app.filelist.FileItem;
import app.filelist.FragmentUtils;
import app.permission.PermissionUtils;
import app.keyserver.PermissionHelper;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.JsonHelper;
import app.util.WalletUtils;

import crypto.FileCryptoManager;
import callback.EncryptCallback3;
import callback.RawKeyCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import util.FileUtils;

/**
 * Expects an arguments bundle. onCreate must run before any page decrypts, because the decrypt
 * callbacks post through handler and check isForeground; the adapter is only built later in
 * onViewCreated, which keeps that order.
 */
public class PhotoViewerFragment extends BaseFragment {
    private static final String TAG = "#_PhotoViewerFragment";

    /**
     * Starts as the "file_original_path" argument. onViewCreated and onPageSelected replace it
     * with the link-resolved path of the shown page. The share button, onActivityResult and
     * onPageScrolled all act on whatever path it holds at that moment.
     */
    private String filePath;
    /**
     * Page that updateFailedText checks. It is only changed in onPageSelected, so a failure
     * reported for another page changes the text only according to the current page's entry in
     * failed.
     */
    private int currentPosition = 0;

    /**
     * Set true in onCreate and false in onDestroy. DecryptCallback drops any buffer that arrives
     * while this is false, so nothing is decoded or posted after destruction.
     */
    boolean isForeground = false;
    /**
     * Created in onCreate, so it posts to the thread that created the fragment. Decrypt and key
     * callbacks use it to move view changes off their own threads.
     */
    Handler handler;

    private PhotoPagerAdapter mAdapter;
    private TextView areaOpenFailed;
    View cropButton;
    /**
     * Read from "share_button_status". When false, both floating buttons are hidden and no click
     * listener is attached to either.
     */
    private boolean shareEnabled;
    private ViewPager mpager;
    /**
     * Key into bitmapCache that the crop button reads. It starts at 0 and is updated in
     * onPageSelected.
     */
    private int selectedPosition = 0;
    private File tempFile;

    private ImageView x3Icon;

    /**
     * Decoded bitmap per page position. Entries are written from the decrypt callback, read by the
     * crop button for selectedPosition, and dropped in onDestroy.
     */
    Map<Integer, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Per-position outcome of decryption or key retrieval: true on failure, false on success.
     * SparseBooleanArray.get returns false for a position never recorded, so a page that is still
     * loading counts as not failed.
     */
    SparseBooleanArray failed = new SparseBooleanArray();

    /**
     * Supplies one page per non-directory file. Pages are returned to ViewPager at once but added
     * to the container only when their content is ready: images by BitmapDisplayTask, videos by
     * VideoKeyCallback.
     */
    class PhotoPagerAdapter extends PagerAdapter
    {
        /**
         * Raw list of File objects. Pager positions, onViewCreated and onPageSelected all index
         * into it.
         */
        private List files;
        private Context mContext;
        /**
         * Player views keyed by page position. A view is registered only after its key callback
         * has added it to the container, and pausePlayer looks players up here.
         */
        HashMap<Integer, SimpleExoPlayerView> views = new HashMap<>();

        /**
         * Positions here count files only. An index into allFiles equals a pager position only
         * when no directory comes before it; for example, [dir, a, b] becomes [a, b], so b moves
         * from 2 to 1.
         */
        public PhotoPagerAdapter(File[] allFiles, Context context)
        {
            this.mContext = context;
            this.files = new ArrayList();
            for (File file : allFiles) {
                if (!file.isDirectory()) {
                    files.add(file);
                }
            }
        }
        /**
         * Returns the player view immediately without adding it to the container. VideoKeyCallback
         * adds it once a key arrives. A path that FileUtils does not treat as an ixf file requests
         * no key, so its view is never added.
         */
        private Object instantiateVideoItem(ViewGroup container, final int position) {
            DebugLog.logInfo(TAG, "instantiateVideoItem position=" + position);
            // ViewPager also instantiates neighbouring pages, so the crop button is hidden as soon
            // as any adjacent page is a video, not only when a video is selected.
            PhotoViewerFragment.this.cropButton.setVisibility(View.GONE);
            File file = (File)files.get(position);

            final SimpleExoPlayerView mPlayer = new SimpleExoPlayerView(mContext);
            final String filePath = file.getAbsolutePath();
            if (FileUtils.isIxfFile(filePath)) {
                FileCryptoManager.getInstance(mContext).requestRawKey(filePath, new VideoKeyCallback(filePath, mPlayer, position, container));
            }
            return mPlayer;
        }

        /**
         * First treats the page as a PhotoView: it recycles the displayed bitmap and removes the
         * view. A video page fails that cast, so the catch block stops and releases its player
         * instead. Errors from that second attempt are ignored.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            DebugLog.logInfo(TAG, "destroyItem, position=" + position);

            try {
                PhotoView photoView = (PhotoView) object;
                Drawable drawable = photoView.getDrawable();

                // Frees the pixel memory now rather than waiting for garbage collection. A
                // BitmapDisplayTask still queued for this page checks isRecycled before it uses
                // the bitmap.
                if (drawable != null) {
                    ((BitmapDrawable)drawable).getBitmap().recycle();
                }
                container.removeView((View) object);
            } catch (Exception e) {
                try {
                    // If no key ever arrived, no player was set on this view, and the resulting
                    // exception is swallowed by the inner catch.
                    SimpleExoPlayerView mPlayer = (SimpleExoPlayerView) object;
                    mPlayer.getPlayer().stop();
                    mPlayer.getPlayer().release();
                    container.removeView(mPlayer);
                } catch (Exception e2) {
                }
            }
        }

        @Override
            public int getCount()
            {
                return files.size();
            }

            /**
             * Resolves the stored path through getLinkFilePath, then picks a video or image page
             * by FileItem type. Weak references let a slow decrypt finish without keeping a
             * destroyed page's view or the container alive.
             */
            public Object instantiateItem(ViewGroup container, final int position)
            {
                DebugLog.logInfo(TAG, "instantiateItem position=" + position);
                String targetFilePath = FileUtils.getLinkFilePath(getContext(), ((File)files.get(position)).getAbsolutePath());
                final File file = new File(targetFilePath);
                // type 3 is a video
                if (new FileItem(file).getType() == 3) {
                    return instantiateVideoItem(container, position);
                }
                else {
                    final PhotoView photoView = new PhotoView(mContext);
                    final WeakReference photoViewWeak = new WeakReference(photoView);
                    final WeakReference containerWeak = new WeakReference(container);

                    // With an empty resolved path, no decrypt starts and the page stays blank.
                    if (!TextUtils.isEmpty(targetFilePath)) {
                        DebugLog.logDebugIfEnabled(TAG, "instantiateItem: targetFilePath = " + targetFilePath);
                        // A non-empty owner hash means the file is linked to an X3 parent, so the
                        // server is asked for its info before decrypting. Otherwise the file is
                        // decrypted directly.
                        String fileOwnerHash = SwitchboardManager.getInstance().getX3FileOwnerLinkToParentHash(targetFilePath);
                        if (!TextUtils.isEmpty(fileOwnerHash)) {
                            List<String> fileShaList = new ArrayList<>();
                            fileShaList.add(fileOwnerHash);
                            // If the request fails, the image is decrypted anyway, so only a
                            // successful answer can block display.
                            X3Manager.getInstance().getX3FileInfos(fileShaList, new Callback.DefaultCallback() {
                                @Override
                                public void onSucceeded(Object object) {
                                    handleFileInfo((GetFileInfoResp) object);
                                }

                                @Override
                                public void onFailed(RestfulError error) {
                                    decryptAndShowImage(mContext, file, position, photoViewWeak, containerWeak);
                                }

                                // Each returned entry that is not primary and is flagged
                                // removeCopy is saved to shared preferences under its hash. If any
                                // entry matches, the page is left empty. Example: one primary
                                // entry plus one non-primary entry with removeCopy set leads to
                                // one save and a return with no decrypt.
                                public void handleFileInfo(GetFileInfoResp res) {
                                    DebugLog.logDebug(TAG, "getX3FileInfos()");
                                    DebugLog.logDebug(TAG, "getX3FileInfos, res = " +  new Gson().toJson(res));
                                    boolean notCopy = true;
                                    if (res != null) {
                                        if (res.files != null && res.files.length > 0) {
                                            for (int i = 0; i < res.files.length; i++) {
                                                if (!SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(res.files[i].fileSha1) && res.files[i].removeCopy) {
                                                    notCopy = false;
                                                    Map<String, String> x3FileInfoMap = new HashMap<>();
                                                    x3FileInfoMap.put(res.files[i].fileSha1, new Gson().toJson(res.files[i]));
                                                    // Every match is saved with its own single-entry
                                                    // map, so several matches mean several separate
                                                    // preference writes.
                                                    SharedPrefManager.getInstance().saveStringMapToSharedPreferences(x3FileInfoMap, "pref_x3_hash_file_info", "key_file_x3_info_list");
                                                }
                                            }
                                            if (!notCopy) {
                                                return;
                                            }
                                        }
                                    }
                                    decryptAndShowImage(mContext, file, position, photoViewWeak, containerWeak);
                                }
                            });
                        }
                        else {
                            decryptAndShowImage(mContext, file, position, photoViewWeak, containerWeak);
                        }
                    }
                    // The returned view is also the page key; isViewFromObject compares identity,
                    // so this exact instance must be the one added to the container later.
                    return photoView;
                }
            }

            public boolean isViewFromObject(View view, Object object)
            {
                return view == object;
            }

            /**
             * Only clears playWhenReady. The player keeps its prepared media and position. This
             * does nothing for image pages and for videos whose key never arrived.
             */
            public void pausePlayer(int position) {
                SimpleExoPlayerView playerView = views.get(position);
                if (playerView != null) {
                    playerView.getPlayer().setPlayWhenReady(false);
                }
            }

            /**
             * Carries one video page's player, position and container through the key request.
             * Every outcome that reaches onRawKey or onFailed adds mPlayer to the container and
             * registers it in views, except when the X3 check finds a removeCopy entry.
             */
            class VideoKeyCallback implements RawKeyCallback {
                private final String filePath;
                private final SimpleExoPlayerView mPlayer;
                private final int position;
                private final ViewGroup container;


                VideoKeyCallback(String filePath, SimpleExoPlayerView player, int position, ViewGroup container) {
                    this.filePath = filePath;
                    this.mPlayer = player;
                    this.position = position;
                    this.container = container;
                }

                @Override
                public void onRawKey(String s, byte[] key, byte[] iv) {
                    // Assumes key is non-null; a null key would throw here before anything is
                    // added.
                    DebugLog.logInfoIfEnabled(TAG, "onRawKey: " + s + ", raw key size= " + key.length);
                    // With no path, or no owner hash, the video plays straight away. With an owner
                    // hash, playback waits for the server's X3 info.
                    if (!TextUtils.isEmpty(filePath)) {
                        DebugLog.logDebugIfEnabled(TAG, "instantiateVideoItem: filePath = " + filePath);
                        String fileOwnerHash = SwitchboardManager.getInstance().getX3FileOwnerLinkToParentHash(filePath);
                        if (!TextUtils.isEmpty(fileOwnerHash)) {
                            List<String> fileShaList = new ArrayList<>();
                            fileShaList.add(fileOwnerHash);
                            X3Manager.getInstance().getX3FileInfos(fileShaList, new VideoFileInfoCallback(key, iv));
                        }
                        else {
                            mPlayer.setVisibility(View.VISIBLE);
                            mPlayer.requestFocus();
                            // The player is prepared before the view is attached, so the view has
                            // content from its first layout.
                            playVideo(mPlayer, filePath, key, iv);
                            failed.put(position, false);
                            // -1 for width and height is ViewGroup.LayoutParams.MATCH_PARENT, so
                            // the player fills the page.
                            container.addView(mPlayer, -1, -1);
                            views.put(position, mPlayer);
                        }
                    } else {
                        mPlayer.setVisibility(View.VISIBLE);
                        mPlayer.requestFocus();
                        playVideo(mPlayer, filePath, key, iv);
                        failed.put(position, false);
                        container.addView(mPlayer, -1, -1);
                        views.put(position, mPlayer);
                    }
                }

                @Override
                public void onFailed(int errorCode, String reason) {
                    DebugLog.logWarn(TAG, "onFailed " + reason);
                    failed.put(position, true);
                    container.addView(mPlayer, -1, -1);
                    views.put(position, mPlayer);
                }


                /**
                 * Holds the key and IV until the server answers. It applies the same removeCopy
                 * rule as the image path, and it plays anyway when the request itself fails.
                 */
                class VideoFileInfoCallback implements Callback.DefaultCallback {
                    private final byte[] rawKey;
                    private final byte[] iv;

                    VideoFileInfoCallback(byte[] rawKey, byte[] iv) {
                        this.rawKey = rawKey;
                        this.iv = iv;
                    }

                    @Override
                    public void onSucceeded(Object object) {
                        handleFileInfo((GetFileInfoResp) object);
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        mPlayer.setVisibility(View.VISIBLE);
                        mPlayer.requestFocus();
                        playVideo(mPlayer, filePath, rawKey, iv);
                        failed.put(position, false);
                        container.addView(mPlayer, -1, -1);
                        views.put(position, mPlayer);
                    }

                    public void handleFileInfo(GetFileInfoResp res) {
                        DebugLog.logDebug(TAG, "getX3FileInfos()");
                        DebugLog.logDebug(TAG, "getX3FileInfos, res = " + new Gson().toJson(res));
                        // Same rule as the image check: any non-primary entry flagged removeCopy
                        // is stored and stops playback. In that case the player is never added to
                        // the container or to views.
                        boolean notCopy = true;
                        if (res != null) {
                            if (res.files != null && res.files.length > 0) {
                                for (int i = 0; i < res.files.length; i++) {
                                    if (!SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(res.files[i].fileSha1) && res.files[i].removeCopy) {
                                        notCopy = false;
                                        Map<String, String> x3FileInfoMap = new HashMap<>();
                                        x3FileInfoMap.put(res.files[i].fileSha1, new Gson().toJson(res.files[i]));
                                        SharedPrefManager.getInstance().saveStringMapToSharedPreferences(x3FileInfoMap, "pref_x3_hash_file_info", "key_file_x3_info_list");
                                    }
                                }
                                if (!notCopy) {
                                    return;
                                }
                            }
                        }
                        mPlayer.setVisibility(View.VISIBLE);
                        mPlayer.requestFocus();
                        playVideo(mPlayer, filePath, rawKey, iv);
                        failed.put(position, false);
                        container.addView(mPlayer, -1, -1);
                        views.put(position, mPlayer);
                    }
                }
            }
        }

    /**
     * Runs on BackgroundExecutor and hands the result to DecryptCallback. Because that callback
     * may arrive off the main thread, view changes go through handler.
     */
    class DecryptLoadTask implements Runnable {

        private final Context mContext;
        private final File file;
        private final int position;
        private final WeakReference photoViewWeak;
        private final WeakReference containerWeak;

        DecryptLoadTask(Context context, File file, int position, WeakReference photoViewWeak, WeakReference containerWeak) {
            mContext = context;
            this.file = file;
            this.position = position;
            this.photoViewWeak = photoViewWeak;
            this.containerWeak = containerWeak;
        }

        @Override
        public void run() {
            FileCryptoManager.getInstance(mContext).decryptFileWithKey(file.getAbsolutePath(), new DecryptCallback());
        }

        class DecryptCallback implements callback.DecryptCallback
        {
            @Override
            public void onDecrypted(byte[] buf)
            {
                DebugLog.logInfo(TAG, "decryptFileToBuffer onComplete");
                // A null buffer, or a fragment already destroyed, leaves the page empty and
                // records nothing in failed.
                if ((buf != null) && (isForeground))
                {
                    // Decodes with both dimensions bounded to 2730 rather than at full size.
                    Bitmap bitmap = FileUtils.decodeScaledBitmap(buf, 2730, 2730);

                    DebugLog.logInfo(TAG, "bitmap decoded: " + (bitmap != null ? "ok" : "null"));

                    // The page is marked successful even when decoding returns null;
                    // BitmapDisplayTask then skips the null bitmap.
                    failed.put(position, false);

                    handler.post(new BitmapDisplayTask(bitmap));

                    // Caches the bitmap for the crop button. The button is enabled only when the
                    // RR2 role is restored; otherwise it keeps its current state.
                    bitmapCache.put(position, bitmap);
                    if (RR2Manager.getInstance().isSelfRR2RoleRestored() && !bitmapCache.isEmpty()) {
                        cropButton.setEnabled(true);
                    }
                    return;
                }
                DebugLog.logDebug(TAG, "buf == null || isFg is false");
            }

            /**
             * Only the byte-buffer result is used; the string variant is ignored.
             */
            @Override
            public void onDecrypted(String s) {
            }

            /**
             * Records the failure for this page. updateFailedText then shows text only if the
             * current page is also marked failed.
             */
            @Override
            public void onFailed(int errorCode, String reason)
            {
                DebugLog.logWarn(TAG, "decryptFile onFailure: " + reason);
                failed.put(position, true);
                updateFailedText(file);
            }
        }

        /**
         * Runs on handler's thread. It attaches the PhotoView to the container only after its
         * bitmap is set, which is the moment an image page becomes visible.
         */
        class BitmapDisplayTask implements Runnable {
            private final Bitmap decodeScaledBitmap;

            BitmapDisplayTask(Bitmap decodeScaledBitmap) {
                this.decodeScaledBitmap = decodeScaledBitmap;
            }

            @Override
            public void run() {
                if (decodeScaledBitmap != null && !decodeScaledBitmap.isRecycled()) {
                    DebugLog.logInfo(TAG, "bitmap at position is still available at: " + position);

                    PhotoView photoView = (PhotoView)photoViewWeak.get();
                    if (photoView != null) {
                        DebugLog.logInfo(TAG, "weak photo view not null");
                        photoView.setImageBitmap(decodeScaledBitmap);

                        // The zoom limit depends on the bitmap size, so a large image can be
                        // zoomed far enough to reach native resolution.
                        float maxScale = PhotoViewerFragment.computeMaxScale(getContext(), decodeScaledBitmap);

                        photoView.setMaximumScale(maxScale);
                        // addView throws IllegalStateException for a child that already has a
                        // parent, so the view is detached first.
                        ViewParent parent = photoView.getParent();
                        if (parent != null) {
                            DebugLog.logInfo(TAG, "has parent, release this child");
                            ((ViewGroup) parent).removeView(photoView);
                        }
                        // The container may have been collected if the pager went away; in that
                        // case the view is simply not shown.
                        ViewGroup container = (ViewGroup)containerWeak.get();
                        if (container != null) {
                            DebugLog.logInfo(TAG, "weak container view not null");
                            container.addView(photoView, -1, -1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the larger of 5 and the bitmap-to-screen ratio on the dominant axis. Example: a
     * 2730x1000 bitmap on a 1080x1920 screen gives a width ratio of 2.53 and a height ratio of
     * 0.52, so the result is 5. A 2730-wide bitmap on a 480-wide screen gives 5.69. A null context
     * yields 5.
     */
    static float computeMaxScale(Context context, Bitmap bitmap) {
        if (context == null) {
            return 5.0f;
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        float maxScale = 5.0f;

        float ratioHeight = bitmap.getHeight() / (float) screenHeight;
        float ratioWidth = bitmap.getWidth() / (float) screenWidth;

        if (ratioHeight > ratioWidth) {
            if (ratioHeight > maxScale) {
                maxScale = ratioHeight;
            }
        } else {
            if (ratioWidth > maxScale) {
                maxScale = ratioWidth;
            }
        }
        DebugLog.logDebug(TAG, "maxScale : " + maxScale);
        return maxScale;
    }

    /**
     * Only queues the work; the result reaches the page through DecryptLoadTask's callbacks.
     */
    private void decryptAndShowImage(Context context, File file, int position, WeakReference photoViewWeak, WeakReference containerWeak) {
        BackgroundExecutor.getInstance().execute(new DecryptLoadTask(context, file, position, photoViewWeak, containerWeak));
    }

    /**
     * Decides from failed for currentPosition, not for the file passed in; the file only picks the
     * message. A zero-length file gets the download-needed label, and any other file gets the
     * second string. Posted through handler because it is called from decrypt callbacks.
     */
    final void updateFailedText(final File file) {
        DebugLog.logDebug(TAG, "showFailedText position: " + currentPosition);
        if (failed.get(currentPosition)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (file.length() == 0) {
                        areaOpenFailed.setText(getString(R.string.label_text_download_file_needed));
                    } else {
                        areaOpenFailed.setText(getString(R.string.pdf_opened_file));
                    }
                    areaOpenFailed.setVisibility(View.VISIBLE);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    areaOpenFailed.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Handles only request 1002, which the share button starts with the contact picker. The
     * selected SIP account is resolved to a contact and the current filePath is sent to it. The
     * confirmation toast appears only when that contact is found.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode)});
        switch (requestCode) {
            case 1002:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    DebugLog.logInfo(TAG, "onActivityResult: contact picked");
                    String selectedSipAccount = data.getStringExtra("selected_sip_account");
                    ContactShortcut receiverContact = SwitchboardManager.getInstance(getContext()).getContactBySipAccountFromMap(selectedSipAccount);
                    SecureFileManager.getInstance().sendSecureFileV2(receiverContact, filePath, null);
                    if (receiverContact == null) {
                        DebugLog.logError(TAG, "onActivityResult: receiverContact is null");
                        return;
                    }
                    showToast(getString(R.string.file_sent_to) + " " + receiverContact.getUsername());
                    return;
                }
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    /**
     * Creates handler and sets isForeground before any page can decrypt, since the adapter is
     * built only later in onViewCreated.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        FabricEvents.openImageEvent();
        this.handler = new Handler();
        this.isForeground = true;
        FragmentUtils.setRotateFragment(R.id.file_view_container, getFragmentManager(), false, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_viewer_fragment, container, false);
    }

    /**
     * Clears isForeground first, so decrypts still in flight drop their results. Detaching the
     * adapter lets ViewPager call destroyItem for its live pages. The temp file is deleted on a
     * background thread.
     */
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy");
        this.isForeground = false;
        this.mpager.setAdapter(null);
        FileManager.getInstance(getActivity()).clearCacheTempFiles();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (tempFile != null) {
                    DebugLog.logInfoIfEnabled(TAG, "delete temp file= " + tempFile.getName() + ", result= " + tempFile.delete());
                }
                tempFile = null;
            }
        });
        bitmapCache.clear();
        super.onDestroy();
    }

    public void onPause() {
        DebugLog.logDebug(TAG, "onPause");
        super.onPause();
    }

    public void onResume() {
        DebugLog.logDebug(TAG, "onResume");
        super.onResume();
    }

    /**
     * Builds the file list from one of two argument sets. With a history uid and a path, it uses
     * "file_LIST_from_history", or just the single path, and finds the index by path match,
     * defaulting to 0. With no history uid, a non-negative index and a path, it uses the X3 list
     * or a folder listing. Any other input leaves mAdapter null.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        this.areaOpenFailed = view.findViewById(R.id.open_failed_text);
        this.mpager = (HackyViewPager) view.findViewById(R.id.photo_view_pager);
        x3Icon = view.findViewById(R.id.file_item_x3);

        final ViewPager pager = this.mpager;
        final View floatingButton = view.findViewById(R.id.photo_floating_button);
        cropButton = view.findViewById(R.id.crop_photo_floating_button);

        Bundle currentBundle = getArguments();
        if (currentBundle == null) {
            DebugLog.logError(TAG, "onViewCreated: bundle should not be null");
            return;
        }
        int initialIndex = currentBundle.getInt("file_photo_index", -1);
        String xFrom = currentBundle.getString("file_uid_from_history", "");
        filePath = currentBundle.getString("file_original_path");
        shareEnabled = currentBundle.getBoolean("share_button_status");
        ArrayList<String> filesLIST = currentBundle.getStringArrayList("file_LIST_from_history");
        final ArrayList<String> logsLIST = currentBundle.getStringArrayList("log_LIST_from_history");
        ArrayList<String> x3FilesLIST = currentBundle.getStringArrayList("x3_file_LIST_from_history");
        File[] files;
        // History branch: the argument index is discarded and replaced by the position of filePath
        // in the list, or 0 when it is absent.
        if (!xFrom.equals("") && filePath != null) {
            DebugLog.logInfoIfEnabled(TAG, "onViewCreated, origin file path = " + filePath);
            File file;
            int size;
            if (filesLIST != null) {
                size = filesLIST.size();
                files = new File[size];
                int i = 0;
                while (i < filesLIST.size()) {
                    files[i] = new File(filesLIST.get(i));
                    i++;
                }
                initialIndex = 0;
                for (i = 0; i < size; i++) {
                    file = files[i];
                    if (filePath.equals(file.getPath())) {
                        initialIndex = i;
                        DebugLog.logInfoFormatIfEnabled(TAG, "onViewCreated, index = %d, file.getPath() = %s", new Object[]{Integer.valueOf(0), file.getPath()});
                        break;
                    }
                }
            } else {
                file = new File(filePath);
                files = new File[]{file};
                initialIndex = 0;
            }
            this.mAdapter = new PhotoPagerAdapter(files, getActivity());
        } else if (xFrom.equals("") && initialIndex > -1 && filePath != null) {
            DebugLog.logInfoIfEnabled(TAG, "onViewCreated, index= " + initialIndex + ", at origin file path= " + filePath);
            String folder = filePath;
            String name = WalletUtils.getFileName(folder);
            // A path whose name is not of mime type folder is mapped to the user file path for
            // that name, and that folder is then listed.
            if (!FileUtils.getFileMimeType(name).equalsIgnoreCase("folder")) {
                folder = FileUtils.getUserFilePath(name);
            }
            DebugLog.logInfo(TAG, "onViewCreated, folder = " + folder);
            int size;
            if (x3FilesLIST != null) {
                size = x3FilesLIST.size();
                files = new File[size];
                for (int i = 0; i < x3FilesLIST.size(); i++) {
                    files[i] = new File(x3FilesLIST.get(i));
                }
                for (int i = 0; i < size; i++) {
                    if (filePath.equals(files[i].getPath())) {
                        initialIndex = i;
                        break;
                    }
                }
            } else {
                // Listed newest first; the match is by file name only, not by full path.
                files = FileUtils.listFilesNewestFirst(folder);
                for (int index = 0; index < files.length; index++) {
                    if (name.equals(files[index].getName())) {
                        initialIndex = index;
                        break;
                    }
                }
            }
            this.mAdapter = new PhotoPagerAdapter(files, getActivity());
        }
        // Reached when neither branch applied. It returns before the buttons are configured, so
        // both floating buttons keep their layout defaults with no listeners.
        if (mAdapter == null) {
            DebugLog.logError(TAG, "onViewCreated: mAdapter should not be null");
            return;
        }

        // initialIndex must be within mAdapter.files. From here on, filePath is the resolved path
        // of the starting page.
        filePath = FileUtils.getLinkFilePath(getContext(), ((File) this.mAdapter.files.get(initialIndex)).getAbsolutePath());
        if (!TextUtils.isEmpty(filePath)) {
            DebugLog.logDebugIfEnabled(TAG, "originalPath = " + filePath);
            String fileOwnerHash = SwitchboardManager.getInstance().getX3FileOwnerLinkToParentHash(filePath);
            // Acts as a gate before the pager is attached. A removeCopy answer shows a dialog and
            // deletes the copy without ever calling setupPager. A failed request attaches the
            // pager anyway.
            if (!TextUtils.isEmpty(fileOwnerHash)) {
                List<String> fileShaList = new ArrayList<>();
                fileShaList.add(fileOwnerHash);
                int finalInitialIndex = initialIndex;
                X3Manager.getInstance().getX3FileInfos(fileShaList, new Callback.DefaultCallback() {
                    @Override
                    public void onSucceeded(Object object) {
                        handleFileInfo((GetFileInfoResp) object);
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        setupPager(pager, logsLIST, finalInitialIndex);
                    }

                    public void handleFileInfo(GetFileInfoResp res) {
                        DebugLog.logDebug(TAG, "getX3FileInfos()");
                        DebugLog.logDebug(TAG, "getX3FileInfos, res = " + new Gson().toJson(res));
                        boolean notCopy = true;
                        X3FileQuota x3FileQuota = null;
                        if (res != null) {
                            if (res.files != null && res.files.length > 0) {
                                // When several entries match, the last one is the one passed to
                                // deleteRemoveCopyFile.
                                for (X3FileQuota quota : res.files) {
                                    if (!SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(quota.fileSha1) && quota.removeCopy) {
                                        notCopy = false;
                                        x3FileQuota = quota;
                                    }
                                }
                            }
                        }
                        if (!notCopy) {
                            // getRemoveCopyDialog returns null when no application context is
                            // available.
                            showDialogFragment(getRemoveCopyDialog(fileOwnerHash));
                            X3Manager.getInstance().deleteRemoveCopyFile(x3FileQuota);
                        }
                        else {
                            setupPager(pager, logsLIST, finalInitialIndex);
                        }
                    }

                });
            }
            else {
                setupPager(pager, logsLIST, initialIndex);
            }
        }

        if (shareEnabled) {
            floatingButton.setVisibility(View.VISIBLE);
            floatingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With no valid contacts, the picker is never opened.
                    List<ContactShortcut> contacts = SwitchboardManager.getInstance(getActivity()).getValidContactList();
                    if (contacts == null || contacts.size() == 0) {
                        DebugLog.logWarn(TAG, "pdf floating button: onClick: contact list is empty");
                        showToastFromResource(R.string.contact_list_empty);
                        return;
                    }

                    // A file linked to an X3 parent is checked against the server's decryptOut
                    // flags. Any other file is checked against the local block list by SHA-256
                    // checksum.
                    String fileOwnerHash = SwitchboardManager.getInstance().getX3FileOwnerLinkToParentHash(filePath);
                    if (!TextUtils.isEmpty(fileOwnerHash)) {
                        List<String> fileShaList = new ArrayList<>();
                        fileShaList.add(fileOwnerHash);

                        X3Manager.getInstance().getX3FileInfos(fileShaList, new Callback.DefaultCallback() {
                            @Override
                            public void onSucceeded(Object object) {
                                handleFileInfo((GetFileInfoResp) object);
                            }

                            // On request failure, the picker is not opened at all. The ownership
                            // dialog appears only if the local block list also contains the file.
                            @Override
                            public void onFailed(RestfulError error) {
                                DebugLog.logDebugIfEnabled(TAG, "getX3FileInfos: onFailed()");
                                String sha256CheckSum = FileUtils.sha256Checksum(filePath);
                                if (!TextUtils.isEmpty(sha256CheckSum) && SharedPrefManager.getInstance().isR2FiletBlockList(sha256CheckSum)) {
                                    Context context = ApplicationContextHelper.getInstance().getContext();
                                    showDialogFragment(PhotoViewerFragment.this.createGenericFailDialog(null, context.getString(R.string.dialog_title_file_ownership), context.getString(R.string.dialog_message_file_ownership)));
                                }
                            }

                            public void handleFileInfo(GetFileInfoResp res) {
                                DebugLog.logDebugIfEnabled(TAG, "getX3FileInfos: onSucceeded()");
                                if (res != null) {
                                    if (res.files != null && res.files.length > 0) {
                                        for (X3FileQuota fileQuota : res.files) {
                                            // Stops at the first non-primary entry that does not
                                            // allow decryptOut. Primary entries never block
                                            // forwarding.
                                            if (!SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(fileQuota.fileSha1)) {
                                                if (!fileQuota.decryptOut) {
                                                    showDialogFragment(getCannotDecryptDialog(fileOwnerHash));
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                                Intent intent = new Intent(getActivity(), ContactPickerActivity.class);
                                intent.putExtra("contact_picker_type", "forward_file");
                                startActivityForResult(intent, 1002);
                            }
                        });
                    } else {
                        String sha256CheckSum = FileUtils.sha256Checksum(filePath);
                        if (!TextUtils.isEmpty(sha256CheckSum) && SharedPrefManager.getInstance().isR2FiletBlockList(sha256CheckSum)) {
                            Context context = ApplicationContextHelper.getInstance().getContext();
                            showDialogFragment(PhotoViewerFragment.this.createGenericFailDialog(null, context.getString(R.string.dialog_title_file_ownership), context.getString(R.string.dialog_message_file_ownership)));
                            return;
                        }
                        Intent intent = new Intent(getActivity(), ContactPickerActivity.class);
                        intent.putExtra("contact_picker_type", "forward_file");
                        startActivityForResult(intent, 1002);
                    }
                }
            });
            // Stays hidden unless the RR2 role is restored. The decrypt callback enables the
            // button once a bitmap is cached.
            if (!RR2Manager.getInstance().isSelfRR2RoleRestored()) {
                cropButton.setVisibility(View.GONE);
            }
            cropButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Does nothing until the selected page's image has been decoded and cached.
                    Bitmap bitmap = bitmapCache.get(selectedPosition);
                    if (bitmap != null) {
                        final Activity activity = getActivity();
                        if (isActivityUnavailable()) {
                            return;
                        }
                        String[] sensitivePermissions = Constants.READ_WRITE_PERMISSIONS_LIST;
                        boolean hasSensitivePermission = PermissionUtils.checkGroupPermission(activity, sensitivePermissions);
                        if (hasSensitivePermission) {
                            Intent intent = new Intent(activity, MainCropActivity.class);
                            // insertImage writes the bitmap into MediaStore and returns a content
                            // URI string. The crop activity receives that URI, and the host
                            // activity is then finished.
                            intent.setData(Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "rr2Head.jpg", null)));
                            activity.startActivity(intent);
                            finishHostActivity();
                        }
                        else {
                            // Uses request code 201. A refusal sends the user to the app settings;
                            // a grant runs the same crop hand-off, but with a null image title.
                            PermissionHelper.getInstance().requestManageExternalStoragePermission(activity, sensitivePermissions, 201, new Callback.NormalCallback() {
                                @Override
                                public void onFail(){
                                    PhotoViewerFragment.this.openAppSettings();
                                }

                                @Override
                                public void onSucceeded() {
                                    Intent intent = new Intent(activity, MainCropActivity.class);
                                    intent.setData(Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, null, null)));
                                    activity.startActivity(intent);
                                    finishHostActivity();
                                }
                            });
                        }
                    }
                }
            });
        } else {
            floatingButton.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is added before setCurrentItem, so a non-zero starting index fires
     * onPageSelected. ViewPager does not report selection when the item stays at 0, so a start at
     * 0 skips the failed-text update and the ack check until the user swipes.
     */
    private void setupPager(ViewPager pager, ArrayList logsLIST, int initialIndex) {
        pager.setAdapter(mAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // Starts at 0 to match the pager's initial item, so the first selection pauses page
            // 0's player if it has one.
            private int previousPosition = 0;

            public void onPageScrollStateChanged(int state)
            {
            }

            // ViewPager calls this on every scroll frame, and it acts on filePath, the selected
            // page, not on the scrolled position. The X3 icon is shown when info is found by name
            // prefix or a quota is found by path or hash. The remove-copy dialog and deletion run
            // each time that condition holds.
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                String fileName = WalletUtils.getFileName(filePath);
                S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(fileName);
                if (s3P2PFileInfo != null) {
                    x3Icon.setVisibility(View.VISIBLE);
                    x3Icon.setColorFilter(getContext().getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                    DebugLog.logInfo(TAG, "onPageScrolled: s3P2PFileInfo = " + new Gson().toJson(s3P2PFileInfo));
                } else {
                    x3Icon.setVisibility(View.GONE);
                }

                String fileOwnerHash = SwitchboardManager.getInstance().getX3FileOwnerLinkToParentHash(filePath);
                X3FileQuota x3FileQuota = SwitchboardManager.getInstance().getX3FileInfoByPath(WalletUtils.getFileName(filePath));
                // Falls back to the hash lookup when nothing is stored for the file name.
                if (x3FileQuota == null) {
                    x3FileQuota = SwitchboardManager.getInstance().getX3FileInfo(fileOwnerHash);
                }
                if (x3FileQuota != null) {
                    x3Icon.setVisibility(View.VISIBLE);
                    x3Icon.setColorFilter(getContext().getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                    DebugLog.logInfo(TAG, "onPageScrolled: x3FileQuota = " + new Gson().toJson(x3FileQuota));
                    if (!SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(x3FileQuota.fileSha1) && x3FileQuota.removeCopy) {
                        showDialogFragment(getRemoveCopyDialog(x3FileQuota.fileSha1));
                        X3Manager.getInstance().deleteRemoveCopyFile(x3FileQuota);
                    }
                }
            }

            // Makes the new page current for filePath, the failed text and the crop cache, and
            // pauses the video on the page being left. It assumes logsLIST is aligned with the
            // file list, so the log at the same position describes the same file.
            public void onPageSelected(int position)
            {
                DebugLog.logInfo(TAG, "onPageSelected: position= " + position);
                DebugLog.logInfoIfEnabled(TAG, "origin getAbsolutePath = " + ((File) mAdapter.files.get(position)).getAbsolutePath());
                filePath = FileUtils.getLinkFilePath(getContext(), ((File) mAdapter.files.get(position)).getAbsolutePath());
                DebugLog.logInfoIfEnabled(TAG, "origin file path is changed to " + filePath);
                mAdapter.pausePlayer(previousPosition);
                previousPosition = position;
                currentPosition = position;
                updateFailedText((File) mAdapter.files.get(position));
                selectedPosition = position;
                if (logsLIST != null && !logsLIST.isEmpty() && !TextUtils.isEmpty((CharSequence) logsLIST.get(position))) {
                    final LogItem log = new Gson().fromJson((String) logsLIST.get(position), LogItem.class);
                    String path = filePath;
                    int fileType = WalletUtils.getFileTypeFromPath(path);
                    // An ack is due only for a received file that has not been acked yet and whose
                    // type is 2 or 3. After sending, the marker stored in creditTransferId
                    // prevents a second ack for the same log.
                    if (log.getSubtype().equalsIgnoreCase("file received") && !log.getCreditTransferId().equalsIgnoreCase("received_image_ack") && (fileType == 2 || fileType == 3)) {
                        final ContactShortcut peerContact = SwitchboardManager.getInstance().getContactFromMap(log.getTargetId());
                        if (peerContact != null) {
                            // Only onPostLog carries on to send the ack; the other two callbacks
                            // ignore their results.
                            RubyLogManager.getInstance().isNotImageMsgAckLogItemByMessageId(log, new OnRubyLogCallback() {
                                @Override
                                public void onDeleteLog(LogItem log) {
                                }

                                @Override
                                public void onLogList(List logList) {
                                }

                                @Override
                                public void onPostLog(LogItem postedLog) {
                                    sendImageMessageAck(log.getMessageId(), peerContact);
                                    log.setCreditTransferId("received_image_ack");
                                    RubyLogManager.getInstance().updateLogItemByMessageId(log, null);
                                }
                            });
                        }
                    }
                }

            }
        });
        DebugLog.logInfo(TAG, "onViewCreated, setCurrentItem: index= " + initialIndex);
        pager.setCurrentItem(initialIndex);
    }

    /**
     * Uses dialogCallback, so both the confirm and cancel buttons finish the host activity. The
     * cancel text is set, but support_cancel_button is false.
     */
    private MessageDialogFragment getRemoveCopyDialog(String fileOwnerHash) {
        String dialogTag = fileOwnerHash;
        Context context = ApplicationContextHelper.getInstance().getContext();
        DebugLog.logDebug(TAG, "getRemoveCopyDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this.dialogCallback);

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", dialogTag);
        bundle.putBoolean("support_description", true);

        // title
        String titleText = context.getString(R.string.dialog_title_cannot_share_file);
        bundle.putString("title_text", titleText);

        // description
        String descriptionText = context.getString(R.string.dialog_message_x3_file_deleted);
        bundle.putString("description_text", descriptionText);

        // confirm
        bundle.putBoolean("support_cancel_button", false);
        String confirmButtonText = context.getString(R.string.ok);

        bundle.putString("confirm_button_text", confirmButtonText);

        // cancel
        String cancelButtonText = context.getString(R.string.cancel);
        bundle.putString("cancel_button_text", cancelButtonText);

        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Confirm hides the dialog and finishes the host activity; cancel only hides it. When
     * hasX3FileOwnerHash is false, a cancel button is offered and confirm is labelled dismiss;
     * otherwise only an OK button appears.
     */
    private MessageDialogFragment getCannotDecryptDialog(String fileOwnerHash) {
        String dialogTag = fileOwnerHash;
        Context context = ApplicationContextHelper.getInstance().getContext();
        DebugLog.logDebug(TAG, "getCannotDecryptOutDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(new DialogListener() {
            @Override
            public void onCancelDialog(String dialogTag) {
                DebugLog.logDebug(TAG, "HideDialog: onCancelDialog()");
            }

            @Override
            public void onClickConfirmButton(String dialogTag, String fromAddress) {
                onClickConfirmButton(dialogTag);
            }

            @Override
            public void onCancelButton(String dialogTag) {
                DebugLog.logDebug(TAG, "HideDialog: onCancelButton()");
                hideDialog();
            }

            @Override
            public void onClickConfirmButton(String dialogTag) {
                DebugLog.logDebug(TAG, "HideDialog: onClickConfirmButton()");
                hideDialog();
                finishHostActivity();
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", dialogTag);
        bundle.putBoolean("support_description", true);

        // title
        String titleText = context.getString(R.string.dialog_title_cannot_share_file);
        bundle.putString("title_text", titleText);

        // description
        String descriptionText = context.getString(R.string.dialog_message_cannot_share_file);
        bundle.putString("description_text", descriptionText);

        // confirm
        if (SwitchboardManager.getInstance().hasX3FileOwnerHash(fileOwnerHash)) {
            bundle.putBoolean("support_cancel_button", false);
            String confirmButtonText = context.getString(R.string.ok);
            bundle.putString("confirm_button_text", confirmButtonText);
        } else {
            bundle.putBoolean("support_cancel_button", true);
            String confirmButtonText = context.getString(R.string.button_dismiss);

            bundle.putString("confirm_button_text", confirmButtonText);
        }

        // cancel
        String cancelButtonText = context.getString(R.string.cancel);
        bundle.putString("cancel_button_text", cancelButtonText);

        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Both button callbacks end in hideDialog and finishHostActivity. Dismissing the dialog any
     * other way only logs.
     */
    private DialogListener dialogCallback = new DialogListener() {

        @Override
        public void onCancelDialog(String dialogTag) {
            DebugLog.logDebug(TAG, "HideDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String dialogTag, String fromAddress) {
            onClickConfirmButton(dialogTag);
        }

        @Override
        public void onCancelButton(String dialogTag) {
            DebugLog.logDebug(TAG, "HideDialog: onCancelButton()");
            onClickConfirmButton(dialogTag);
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {
            DebugLog.logDebug(TAG, "HideDialog: onClickConfirmButton()");
            hideDialog();
            finishHostActivity();
        }
    };

    /**
     * Builds a new player for each video page and attaches it before preparing. The data source
     * decrypts with the given key and IV. prepare(source, true, false) resets the position but
     * keeps state. Nothing here sets playWhenReady, so ExoPlayer's default false leaves playback
     * to the view's controls.
     */
    final void playVideo(SimpleExoPlayerView mPlayer, String filePath, byte[] key, byte[] iv) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);
        mPlayer.setPlayer(player);
        EncryptedDataSourceFactory encryptedDataSourceFactory = new EncryptedDataSourceFactory(getActivity(), key, iv);

        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        MediaSource videoSource = new ExtractorMediaSource(Uri.fromFile(new File(filePath)),
                encryptedDataSourceFactory, extractorsFactory, null, null);

        player.prepare(videoSource, true, false);
    }

    /**
     * Encrypts the user's own contact JSON for two key IDs, the user's and the peer's, so both can
     * read it. It then asks VoipService to send an opened-ack command with the message id to the
     * peer's SIP account.
     */
    private void sendImageMessageAck(String messageId, final ContactShortcut mPeerContact)
    {
        final Activity activity = getActivity();
        // Stops early because the service intent needs a live activity.
        if ((activity == null) || (activity.isFinishing())) {
            DebugLog.logWarn(TAG, "sendImageMessageAck: activity is null or finishing");
            return;
        }
        DebugLog.logDebugFormat(TAG, "sendImageMessageAck: messageId = %s, mPeerContact = %s", new Object[] { messageId, mPeerContact.getEmail() });

        final ContactShortcut mine = SharedPrefManager.getInstance().loadSignUpContact();
        String myVcardString = mine.getContactShortcutJsonString();

        List<String> publicKeyIdList = new ArrayList<>();

        List publicKeyList = new ArrayList();

        publicKeyIdList.add(mine.getUid());
        // The ID and key lists are paired by index: 0 is the user's own key and 1 is the peer's.
        // Public keys are stored as hex strings and decoded here.
        publicKeyList.add(DataUtil.hexStringToBytes(mine.getPublicKey()));

        publicKeyIdList.add(mPeerContact.getUid());
        publicKeyList.add(DataUtil.hexStringToBytes(mPeerContact.getPublicKey()));

        // The activity captured above is used when the callback fires, so it must still be able to
        // start the service at that point.
        FileCryptoManager.getInstance().encryptTextWithKeys(myVcardString, publicKeyIdList, publicKeyList, new EncryptCallback3()
        {
            @Override
            public void onFailed(int errorCode, String reason) {
                Log.w(TAG, "onFailed: error = " + errorCode + ", reason = " + reason);
            }

            public void onTextEncrypted(String encryptedMsg, String fromPublicKeyId, String toPublicKeyId, String version)
            {
                DebugLog.logDebug(TAG, "sendImageMessageAck: onTextEncrypted()");
                JSONObject sendText = new JSONObject();
                try
                {
                    sendText.put("cmd", "ext_messages_opened_ack");
                    sendText.put("text", encryptedMsg);
                    sendText.put("inputString", "Opened Ack");

                    JsonHelper.putObject(sendText, "messageId", messageId);
                    sendText.put("from", mine.getSipAccount());

                    // "voip_send_text" with the peer's SIP account and the JSON text are the
                    // extras the service reads; the class is set explicitly so only VoipService
                    // receives the intent.
                    Intent intent = new Intent("voip_send_text");
                    intent.putExtra("account", mPeerContact.getSipAccount());
                    intent.putExtra("send_text", sendText.toString());
                    intent.setClass(activity, VoipService.class);
                    activity.startService(intent);
                }
                catch (JSONException e)
                {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }
        });
    }
}
