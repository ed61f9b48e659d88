/*
 * Manages the app's private file store and builds shareable images. A singleton, created once from
 * the application context, reads the drive folder id and an AES key from the "drive_settings"
 * preferences and sweeps stale cache files on a background thread. Static helpers scale QR codes,
 * render text into bitmaps and layer them onto cards, then write each card as PNG. On releases
 * where WalletUtils.isAndroidQOrLater() holds, the card goes through MediaStore into Pictures; on
 * older releases it goes to public Downloads. Other static helpers copy or decrypt files into a
 * shared temp folder and hand FileProvider URIs to the system share sheet. Instance methods import
 * files by copying or encrypting them into a target folder, and move, copy, rename or delete
 * stored items together with their thumbnails.
 */
package app.files;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import callback.DecryptCallback;
import app.callback.EncryptCallback;
import callback.EncryptCallback2;
import app.crypto2.EncryptHelper;
import app.filelist.FileItem;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.OnImportFileCallback;

import com.fiziico.r2.R;

import crypto.FileCryptoManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import util.FileUtils;

/**
 * Instance state is built once per process by the private constructor. The static helpers take
 * their Context from the passed Activity or from ApplicationContextHelper, so they work whether or
 * not the singleton exists yet.
 */
public class FileManager {
    // Setting
    private static FileManager instance;
    private byte[] buffer = new byte[16384];
    private Context context;
    /**
     * This is the import size limit: 1024 * 1024 * 1024 = 1,073,741,824 bytes. storeFiles and
     * storeFilesAsyncAll send a file to encryption only when its length is strictly below this
     * value.
     */
    private long maxFileSize = (long) 1024 * 1024 * 1024;
    /**
     * Set once in the constructor by loadOrCreateAesKey. It stays null when the platform offers no
     * AES KeyGenerator.
     */
    private SecretKey aesKey;
    /**
     * Read once when the singleton is built. It stays null when no folder id has been saved, and
     * later changes to the preference do not reach this instance.
     */
    private String driveFolderId;

    // Constructor and getter
    private FileManager(Context context) {
        // The application context is kept, not the caller's, so the long-lived singleton never
        // holds on to an Activity. The preference reads and cache paths below go through this
        // field.
        this.context = context.getApplicationContext();

        SharedPreferences prefs = this.context.getSharedPreferences("drive_settings", Context.MODE_PRIVATE);
        driveFolderId = prefs.getString("drive_folder_id", null);

		DebugLog.logDebugIfEnabled("#_FileManager", "default folder id= " + driveFolderId);

        // This must come after the context is assigned, because loadOrCreateAesKey reads the same
        // "drive_settings" preferences through it.
        aesKey = loadOrCreateAesKey();

		// This only queues the sweep on BackgroundExecutor. The constructor returns before any
		// cache file is removed.
		clearCacheTempFiles();
    }

    /**
     * The first call builds the singleton from the given context. Later calls return the existing
     * instance and ignore their argument.
     */
    public static FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager(context);
        }
        return instance;
    }

    /**
     * Use this where no Context is at hand. On the first call ApplicationContextHelper must
     * already hold a context, since the constructor calls getApplicationContext on it.
     */
    public static FileManager getInstance() {
        if (instance == null) {
            Context context = ApplicationContextHelper.getInstance().getContext();
            instance = new FileManager(context);
        }
        return instance;
    }

    // Static Getter
    public static String getAccountsFilePath(Context context) {
        // All path getters build on getFilesDir(), the app's internal storage. The folder getters
        // end with "/" so a file name can be appended directly, which copyFileInto requires of its
        // toPath.
        return context.getFilesDir().getAbsolutePath() + "/secretFiles/accounts.txt";
    }

    public static String getDocumentsFolderPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/secretFiles/documentsFiles/";
    }

    public static String getGroupsFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/secretFiles/groups.txt";
    }

    public static String getMediaFolderPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/secretFiles/mediaFiles/";
    }

    public static String getEnterpriseFolderPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/secretFiles/r2EnterPriseFiles/";
    }
    public static String getRr2FolderPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/secretFiles/rr2Files/";
    }
    public static String getX3FolderPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/secretFiles/x3Files/";
    }

    /**
     * Where the ".link" shortcuts of X3 files are kept: the X3 folder.
     */
    public static String getLinkFolder(Context context) {
        // Shortcut files and X3 files therefore share one directory, and a listing of that folder
        // sees both.
        return getX3FolderPath(context);
    }

    /**
     * Makes sure the instance, and with it the app's folders, exists before a background task
     * copies files into them.
     */
    public static void prepare() {
        // This call only creates the singleton on first use, which loads the key and schedules the
        // cache sweep. The folders themselves are created by createAppFolders.
        getInstance();
    }

    public static String getThumbnailsFolderPath(Context context) {
        // The thumbnails folder sits directly in getFilesDir, outside secretFiles. deleteThumbnail
        // appends the stored file's bare name to this path.
        return context.getFilesDir().getAbsolutePath() + "/thumbnails/";
    }
    // File method
    public static Bitmap overlayCentered(Bitmap base, Bitmap overlay) {
        // 生成新的畫布以符合長寬
        Bitmap combined = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
        // Returns a new bitmap the size of base and leaves both inputs unchanged. The offset is
        // integer-divided before it becomes a float. For a 1024-pixel base and a 640-pixel
        // overlay, (1024 - 640) / 2 = 192, so the overlay is drawn at (192, 192), which centers it
        // on both axes when both bitmaps are square.
        Canvas canvas = new Canvas(combined);

        // 計算置中位置 (horizontal offset is used for both axes)
        float left = (base.getWidth() - overlay.getWidth()) / 2;

        // 畫上背景和前景
        canvas.drawBitmap(base, 0, 0, null);
        canvas.drawBitmap(overlay, left, left, null);

        return combined;
    }
    /**
     * Draws onto a new bitmap sized like back1 in this order: back1, front, text1, then text2 on
     * top. With the 1792 by 2016 canvas from saveV2QrcodeWithAddress and a 640-pixel front,
     * front_left = (1792 - 640) / 2 = 576 and front_top = 179.2 + 576 = 755.2. A 714-wide text1
     * lands at (539, 30). text2 is centered under front's span at y = 2016 * 0.75 = 1512, below
     * front's bottom edge at 1395.2.
     */
    public static Bitmap composeFourLayers(
            Bitmap back1,    // canvas base
            Bitmap front,    // centered below the top offset
            Bitmap text1,    // drawn at the top
            Bitmap text2     // drawn below front
    ) {
        // 以 back 為畫布基準
        Bitmap result = Bitmap.createBitmap(back1.getWidth(), back1.getHeight(), back1.getConfig());
        Canvas canvas = new Canvas(result);
        // back
        int backHeight = back1.getHeight();
        int backWidth = back1.getWidth();
        canvas.drawBitmap(back1, 0, 0, null);
        // front 水平置中, top = 10% of width plus the centering offset
        int frontWidth = front.getWidth();
        float front_left = (backWidth - frontWidth) / 2;
        float front_top = backWidth * 0.1f + front_left;
        canvas.drawBitmap(front, front_left, front_top, null);
        // text1 置於頂端，水平置中
        int text1_top = 30; // 預留
        int text1_left = (backWidth - text1.getWidth()) / 2;
        canvas.drawBitmap(text1, text1_left, text1_top, null);
        // text2 centered relative to front, at 75% of the height
        float text2_left = front_left + (frontWidth - text2.getWidth()) / 2;
        float text2_top = backHeight * 0.75f;
        canvas.drawBitmap(text2, text2_left, text2_top, null);
        return result;
    }
    /**
     * Draws back1, then back2 and front side by side, then the header and two labels, onto a new
     * bitmap sized like back1. Each of back2 and front is placed by a fraction of the width left
     * over beside it. In saveQrcodeWithAddress, a 1792-wide canvas and a 480-wide back2 give
     * back2Space = 1312, left ≈ 1010.2 and top = 656 + 179.2 = 835.2. A 640-wide front gives
     * frontSpace = 1152, left ≈ 265.0 and top = 576 + 179.2 = 755.2.
     */
    public static Bitmap composeSixLayers(
            Bitmap back1,    // canvas base
            Bitmap back2,    // placed at 77% of the free width
            Bitmap front,    // placed at 23% of the free width
            Bitmap header,   // drawn at the top
            Bitmap text1,    // label below back2
            Bitmap text2     // label below front
    ) {
        // 以 back 為畫布基準
        Bitmap result = Bitmap.createBitmap(back1.getWidth(), back1.getHeight(), back1.getConfig());
        Canvas canvas = new Canvas(result);
        // back
        int backHeight = back1.getHeight();
        int backWidth = back1.getWidth();
        int back2Width = back2.getWidth();
        int back2Space = backWidth - back2Width;
        float back2_center = back2Space / 2;
        float back2_left = back2Space * 0.77f;
        // 先畫 back
        canvas.drawBitmap(back1, 0, 0, null);
        float topOffset = backWidth * 0.1f;
        canvas.drawBitmap(back2, back2_left, back2_center + topOffset, null);
        int frontWidth = front.getWidth();
        int frontSpace = backWidth - frontWidth;
        float front_center = frontSpace / 2;
        float front_left = frontSpace * 0.23f;
        canvas.drawBitmap(front, front_left, front_center + topOffset, null);
        // header 置於頂端，水平置中
        int header_top = 30; // 預留
        int header_left = (backWidth - header.getWidth()) / 2;
        canvas.drawBitmap(header, header_left, header_top, null);
        // text1 under back2, text2 under front, both at 75% of the height
        float text1_left = back2_left + (back2Width - text1.getWidth()) / 2;
        float text_top = backHeight * 0.75f;
        // Both labels share text_top, 0.75 of the height. Each is centered under the image it
        // names by adding half the width difference to that image's left edge.
        canvas.drawBitmap(text1, text1_left, text_top, null);
        float text2_left = front_left + (frontWidth - text2.getWidth()) / 2;
        canvas.drawBitmap(text2, text2_left, text_top, null);
        return result;
    }
    /**
     * Returns a copy of bg with fg centered horizontally and its top at bg's width times scale, so
     * the vertical position follows the width, not the height. On the 1024-pixel square cards,
     * 0.85 puts the top at 870.4 and 0.9 at 921.6. Parts of fg past the canvas edge are not drawn.
     */
    public static Bitmap overlayScaled(Bitmap bg, Bitmap fg, float scale) {
        // 以bg為畫布基準
        Bitmap combined = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
        Canvas canvas = new Canvas(combined);

        // 計算前景圖水平置中坐標, top is the bg width times scale
        float left = (bg.getWidth() - fg.getWidth()) / 2;
        float top = bg.getWidth() * scale;

        // 畫上背景與前景
        canvas.drawBitmap(bg, 0, 0, null);
        canvas.drawBitmap(fg, left, top, null);

        return combined;
    }
    /**
     * Opens a chooser for several URIs with a single MIME type for all of them. The result comes
     * back to the activity's onActivityResult under MESSAGE_SHARE_FILE. The URIs must already be
     * readable by the receiving app, as the FileProvider URIs from decryptAndGetUris are.
     */
    public static void shareMultipleFiles(Activity activity, ArrayList<Uri> urisToShare, String sharePrompt, String fileMine) {
        DebugLog.logDebug(LOG_TAG, "sharViaByUrisFile()");
        if (activity == null) {
            DebugLog.logWarn(LOG_TAG, "sharViaByUrisFile: activity is null");
            return;
        }
        Context context =  ApplicationContextHelper.getInstance().getContext();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareIntent.setType(fileMine);
        shareIntent.putExtra(Intent.EXTRA_TITLE, sharePrompt);
        // setFlags replaces every flag added earlier, so the intent ends up carrying only the read
        // and write grants. A flag meant to survive has to be added after this call.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 將多個 URI 放入 EXTRA_STREAM
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisToShare);
        activity.startActivityForResult(Intent.createChooser(shareIntent, sharePrompt), MESSAGE_SHARE_FILE);
    }

    /**
     * Shares a copy of oriFilePath named from titleString by WalletUtils.getFileName, then deletes
     * the source, so the caller's file is used up. The order matters: the temp folder is emptied,
     * then the copy is made and checked, and only after that is the source removed. A failed copy
     * returns early and leaves the source in place.
     */
    public static void shareCacheFile(Activity activity,
                                       String titlePrompt,
                                       String oriFilePath,
                                       String titleString) {
        DebugLog.logDebug(LOG_TAG, "shareCacheFile()");
        if (activity == null) {
            DebugLog.logWarn(LOG_TAG, "shareCacheFile: activity is null or finishing");
            return;
        }
        // This wipes the same temp folder that decryptAndGetUris fills, so files shared by an
        // earlier call to either method disappear here.
        FileUtils.deleteRecursively(FileUtils.getTempFolder());
        File oriFile = new File(oriFilePath);
        if (!oriFile.exists()) {
            DebugLog.logError(LOG_TAG, "shareCacheFile: oriFile not exists");
            return;
        }
        // The copy goes into the temp folder that was just emptied, so it is the only file there
        // until another share or decrypt call clears it again.
        File renameFile = new File(FileUtils.getTempFolder(), WalletUtils.getFileName(titleString));
        copyFile(oriFile, renameFile);
        // copyFile swallows IO errors, so whether the copy exists is the only success check here.
        if (!renameFile.exists()) {
            DebugLog.logError(LOG_TAG, "shareCacheFile: rename file not exists");
            return;
        }
        if (oriFile.exists()) {
            // A failed delete is only logged. Sharing goes ahead with the copy either way.
            boolean isDeleted = oriFile.delete();
            if (!isDeleted) {
                DebugLog.logError(LOG_TAG, "shareCacheFile: oriFile file not delete");
            }
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);

        DebugLog.logDebugIfEnabled(LOG_TAG, "shareCacheFile: path = " + renameFile.getAbsolutePath());
        DebugLog.logDebugIfEnabled(LOG_TAG, "shareCacheFile: getPackageName = " + activity.getPackageName());

        Uri uriToShare;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority, package name plus ".fileprovider", must match a FileProvider declared
            // in the manifest whose paths cover the temp folder. Otherwise getUriForFile throws
            // IllegalArgumentException, and nothing in this method catches it.
            uriToShare = FileProvider.getUriForFile(
                    activity.getApplicationContext(),
                    activity.getPackageName() + ".fileprovider",
                    renameFile);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uriToShare = Uri.fromFile(renameFile);
        }
        String mimeString = "";
        if (uriToShare != null && !TextUtils.isEmpty(uriToShare.toString())) {
            ContentResolver cr = activity.getContentResolver();
            mimeString = cr.getType(uriToShare);
            DebugLog.logDebugIfEnabled(LOG_TAG, "shareFile: MimeType = " + mimeString);
        }
        shareIntent.setDataAndType(uriToShare,
                TextUtils.isEmpty(mimeString) ? "*/*" : mimeString);
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uriToShare);
        shareIntent.putExtra(Intent.EXTRA_TITLE, titlePrompt);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent originalShareIntent = Intent.createChooser(shareIntent, titlePrompt);
        // Wrapping the send in a chooser makes the system ask for a target each time instead of
        // reusing a default app.
        activity.startActivityForResult(originalShareIntent, MESSAGE_SHARE_FILE);
    }

    /**
     * Shares the file where it lies. Unlike shareCacheFile, it neither copies nor deletes the
     * file, and it starts the chooser without asking for a result.
     */
    public static void shareFile(Activity activity,
                                  String titleString,
                                  String filePath) {
        DebugLog.logDebug(LOG_TAG, "shareFile()");
        // Unlike shareCacheFile and shareMultipleFiles, this also refuses an activity that is
        // finishing.
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(LOG_TAG, "shareFile: activity is null or finishing");
            return;
        }
        File originalFile = new File(filePath);
        if (!originalFile.exists()) {
            DebugLog.logError(LOG_TAG, "shareFile: file not exists");
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);

        DebugLog.logDebugIfEnabled(LOG_TAG, "shareFile: path = " + filePath);
        DebugLog.logDebugIfEnabled(LOG_TAG, "shareFile: getPackageName = " + activity.getPackageName());

        Uri uriToShare;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uriToShare = FileProvider.getUriForFile(
                    activity.getApplicationContext(),
                    activity.getPackageName() + ".fileprovider",
                    originalFile);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uriToShare = Uri.fromFile(originalFile);
        }
        String mimeString = "";
        if (uriToShare != null && !TextUtils.isEmpty(uriToShare.toString())) {
            ContentResolver cr = activity.getContentResolver();
            mimeString = cr.getType(uriToShare);
            DebugLog.logDebugIfEnabled(LOG_TAG, "shareFile: MimeType = " + mimeString);
        }
        shareIntent.setDataAndType(uriToShare,
                TextUtils.isEmpty(mimeString) ? "*/*" : mimeString);
        shareIntent.putExtra(Intent.EXTRA_TITLE, titleString);
        // titleString goes out as EXTRA_TITLE and as EXTRA_TEXT, so apps that read the text
        // receive it as the message body next to the attachment.
        shareIntent.putExtra(Intent.EXTRA_TEXT, titleString);
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uriToShare);
        // As in the other share helpers, setFlags discards the read grant added in the N branch
        // and keeps only the two grant flags given here.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent originalShareIntent = Intent.createChooser(shareIntent, titleString);
        activity.startActivity(originalShareIntent);
    }

    /**
     * Renders a 1024-pixel square white card holding the QR code and an inviter line built from
     * prompt, then writes it as PNG. An expiry line is added when an account expiry date is
     * stored. A null or finishing activity returns at once. Any later failure, including a null
     * MediaStore insert that trips requireNonNull, is logged and swallowed, so the caller learns
     * nothing either way.
     */
    public static void saveMarketQrcode(Activity activity,
                                      Bitmap bitmap,
                                      String fileName,
                                      String prompt,
                                      int expireTime) {
        DebugLog.logDebug(LOG_TAG, "takeMarketQrcodeBitmapAndSaveExternal()");
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(LOG_TAG, "takeMarketQrcodeBitmapAndSaveExternal: activity is null or finishing");
            return;
        }
        // The activity is only checked. Resources and the ContentResolver come from the
        // application context held by ApplicationContextHelper.
        Context context = ApplicationContextHelper.getInstance().getContext();
        try {
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            // The millisecond timestamp keeps names apart only in the Downloads branch. The
            // MediaStore branch names the file fileName plus ".png" with no timestamp.
            String timestamp = mSimpleDateFormat.format(c.getTime());
            OutputStream fout;
            // On newer releases the PNG becomes a new entry in the shared Pictures collection.
            // Older releases write a File straight into the public Downloads directory and
            // overwrite any file of the same name.
            if (WalletUtils.isAndroidQOrLater()) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + FILE_PNG_EXTENSION);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                fout = resolver.openOutputStream(Objects.requireNonNull(imageUri));
            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String fileLoc = downloadsDir.getAbsolutePath();
                File imageFile = new File(fileLoc, timestamp + "-" + fileName + FILE_PNG_EXTENSION);
                fout = new FileOutputStream(imageFile, false);
            }

            final int SIZE = 640; // QR code base size

            // Scaling to 640 by 640 ignores the source aspect ratio and uses no filtering, which
            // keeps QR modules sharp. The card is 640 * 1.6 = 1024 pixels square, leaving a
            // 192-pixel margin around the centered code.
            Bitmap overlay = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, false); // 指定大小縮放
            int canvasSize = (int) (overlay.getWidth() * 1.6);
            Bitmap base = Bitmap.createBitmap(
                    canvasSize,
                    canvasSize,
                    Bitmap.Config.ARGB_8888
            );
            base.eraseColor(Color.WHITE); // 背景色白色

            Bitmap merged = overlayCentered(base, overlay);
            Bitmap promptBitmap = renderText(
                    context.getString(R.string.label_text_generated_marketing_qr_code_vip_inviter, prompt),
                    42f, Color.BLACK // 你要的文字
            );
            // The prompt's top sits at 1024 * 0.85 = 870.4, just below the code's bottom edge at
            // 192 + 640 = 832.
            merged = overlayScaled(merged, promptBitmap, 0.85f);
            // expireTime is taken as seconds and widened to long before it is multiplied by 1000.
            // A value near 1,700,000,000 times 1000 would overflow an int. The expiry line is
            // drawn at 1024 * 0.90 = 921.6, below the prompt.
            if (SharedPrefManager.getInstance().loadAccountExpiredDate() != null) {
                // Waring
                Bitmap warntext = renderText(
                        context.getString(R.string.label_text_generated_marketing_qr_code_expire, WalletUtils.formatDateTime((long)expireTime *1000)),
                        42f, Color.BLACK // 你要的文字
                );
                merged = overlayScaled(merged, warntext, 0.90f);
            }
            // PNG is lossless, so the quality argument 100 has no effect. The stream is flushed
            // and closed only on this success path.
            merged.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();
        } catch (Throwable e) {
            DebugLog.logErrorWithThrowable(LOG_TAG, "takeVipQrcodeBitmapAndSaveExternal: Couldn't save screenshot", e);
        }
    }

    public static void saveQrcodeWithAddress(Activity activity,
                                      Bitmap bitmap,
                                      String fileName,
                                      String qrPrompt,
                                      Bitmap frontbitmap,
                                      String walletAdress,
                                      String rrpoint,
                                      Bitmap backbitmap) {
        // Public entry for the card whose amount is shown in USDT. The unit's leading space
        // separates it from the rrpoint text it is appended to.
        saveQrcodeWithAddress(activity, bitmap, fileName, qrPrompt, frontbitmap, walletAdress, rrpoint, backbitmap, " USDT");
    }

    /**
     * The same card for a store paid in X Point: the amount line names that coin.
     */
    public static void saveQrcodeWithAddressForXPoint(Activity activity,
                                      Bitmap bitmap,
                                      String fileName,
                                      String qrPrompt,
                                      Bitmap frontbitmap,
                                      String walletAdress,
                                      String rrpoint,
                                      Bitmap backbitmap) {
        saveQrcodeWithAddress(activity, bitmap, fileName, qrPrompt, frontbitmap, walletAdress, rrpoint, backbitmap, " X Point");
    }

    /**
     * Shared body of the two address-card entries. unit is appended to rrpoint for the last text
     * line, and every other step is identical for both coins.
     */
    private static void saveQrcodeWithAddress(Activity activity,
                                      Bitmap bitmap,
                                      String fileName,
                                      String qrPrompt,
                                      Bitmap frontbitmap,
                                      String walletAdress,
                                      String rrpoint,
                                      Bitmap backbitmap,
                                      String unit) {
        DebugLog.logDebug(LOG_TAG, "takeQrcodeBitmapAndSaveAddressExternal()");
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(LOG_TAG, "takeQrcodeBitmapAndSaveAddressExternal: activity is null or finishing");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();
        try {
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            String timestamp = mSimpleDateFormat.format(c.getTime());
            OutputStream fout;
            if (WalletUtils.isAndroidQOrLater()) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + FILE_PNG_EXTENSION);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                fout = resolver.openOutputStream(Objects.requireNonNull(imageUri));
            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String fileLoc = downloadsDir.getAbsolutePath();
                File imageFile = new File(fileLoc, timestamp + "-" + fileName + FILE_PNG_EXTENSION);
                fout = new FileOutputStream(imageFile, false);
            }
            final int SIZE = 640; // QR code base size
            int vip1Width = 480;

            // QRcode 底圖
            Bitmap overlay = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, false); // 指定大小縮放
            Bitmap scaledFront = Bitmap.createScaledBitmap(frontbitmap, vip1Width, vip1Width, false); // 指定大小縮放
            // backbitmap is stretched to exactly 714 by 591 whatever its aspect ratio.
            // composeSixLayers draws it as the header, centered at x = (1792 - 714) / 2 = 539, y =
            // 30.
            Bitmap scaledBack = Bitmap.createScaledBitmap(backbitmap, 714, 591, false); // 指定大小縮放

            // Both canvas sides come from the summed widths of the two images, 640 + 480 = 1120.
            // That gives a width of 1120 * 1.6 = 1792 and a height of 1120 * 1.8 = 2016.
            int canvasWidth = (int) ((overlay.getWidth()+scaledFront.getWidth()) * 1.6);
            int canvasHeight = (int) ((overlay.getWidth()+scaledFront.getWidth()) * 1.8);
            Bitmap base = Bitmap.createBitmap(
                    canvasWidth,
                    canvasHeight,
                    Bitmap.Config.ARGB_8888
            );
            base.eraseColor(Color.DKGRAY); // 背景色灰色
            // back2 生成
            Bitmap merged = composeSixLayers(base,
                    scaledFront, overlay,
                    scaledBack,
                    renderText("Non R2", 48f, Color.WHITE), // 你要的文字
                    renderText("R2", 48f, Color.WHITE) // 你要的文字
            );
            // The three lines below are centered and placed by canvas height. The address (56 px,
            // gray) goes at 2016 * 0.80 = 1612.8, the prompt (72 px, white) at 1774.08, and the
            // amount (48 px, gray) at 1915.2, all under the labels at 1512.
            Bitmap walletAdresstext = renderText(
                    "Add: "+walletAdress,
                    56f, Color.GRAY // 你要的文字
            );
            // Each overlay call copies the whole canvas into a fresh bitmap, so a card of this
            // size is allocated several times before it is compressed.
            merged = overlayAtHeightRatio(merged, walletAdresstext, 0.80f);
            Bitmap qrPrompttext = renderText(
                    qrPrompt,
                    72f, Color.WHITE // 你要的文字
            );
            merged = overlayAtHeightRatio(merged, qrPrompttext, 0.88f);
            Bitmap rrpointtext = renderText(
                    rrpoint+unit,
                    48f, Color.GRAY // 你要的文字
            );
            merged = overlayAtHeightRatio(merged, rrpointtext, 0.95f);
            merged.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();
        } catch (Throwable e) {
            DebugLog.logErrorWithThrowable(LOG_TAG, "takeQrcodeBitmapAndSaveAddressExternal: Couldn't save screenshot", e);
        }
    }

    /**
     * The plainest card: a 1024-pixel white square with the QR code at (192, 192) and the prompt
     * at y = 870.4. It uses the same save path and swallow-all failure handling as
     * saveMarketQrcode.
     */
    public static void saveQrcode(Activity activity,
                                  Bitmap bitmap,
                                  String fileName,
                                  String prompt) {
        DebugLog.logDebug(LOG_TAG, "takeQrcodeBitmapAndSaveExternal()");
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(LOG_TAG, "takeQrcodeBitmapAndSaveExternal: activity is null or finishing");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();
        try {
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            String timestamp = mSimpleDateFormat.format(c.getTime());
            OutputStream fout;
            if (WalletUtils.isAndroidQOrLater()) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + FILE_PNG_EXTENSION);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                fout = resolver.openOutputStream(Objects.requireNonNull(imageUri));
            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String fileLoc = downloadsDir.getAbsolutePath();
                File imageFile = new File(fileLoc, timestamp + "-" + fileName + FILE_PNG_EXTENSION);
                fout = new FileOutputStream(imageFile, false);
            }
            final int SIZE = 640; // QR code base size

            Bitmap overlay = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, false); // 指定大小縮放
            int canvasSize = (int) (overlay.getWidth() * 1.6);
            Bitmap base = Bitmap.createBitmap(
                    canvasSize,
                    canvasSize,
                    Bitmap.Config.ARGB_8888
            );
            base.eraseColor(Color.WHITE); // 背景色白色

            Bitmap merged = overlayCentered(base, overlay);
            Bitmap promptBitmap = renderText(
                    prompt,
                    42f, Color.BLACK // 你要的文字
            );
            merged = overlayScaled(merged, promptBitmap, 0.85f);
            merged.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();
        } catch (Throwable e) {
            DebugLog.logErrorWithThrowable(LOG_TAG, "takeQrcodeBitmapAndSaveExternal: Couldn't save screenshot", e);
        }
    }

    /**
     * Captures the activity's window, writes it as PNG into the app's internal mediaFiles folder,
     * and opens the share sheet for it through shareFile. Without a file name it writes
     * screenshot.png, replacing the previous capture, since the stream opens with append set to
     * false.
     */
    public static void takeScreenShotAndShare(Activity activity,
                                  boolean autoCheck,
                                  String messageToShare,
                                  String titleString,
                                  String fileNameWithoutSubfix) {
        DebugLog.logDebug(LOG_TAG, "takeScreenShotAndShare()");
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(LOG_TAG, "takeScreenShotAndShare: activity is null or finishing");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();
        try {
            // This folder is not created here. If createAppFolders has not made mediaFiles,
            // FileOutputStream throws and the catch below only logs it.
            String destinationFolder = context.getFilesDir().getPath() +
                    File.separator + FileManager.SECRET_FILES_FOLDER + File.separator
                    + FileManager.MEDIA_FILES_FOLDER + File.separator;
            File imageFile;
            if (TextUtils.isEmpty(fileNameWithoutSubfix)) {
                imageFile = new File(destinationFolder, FILE_SOURCE_SCRENN_SHOT);
            } else {
                imageFile = new File(destinationFolder,
                        fileNameWithoutSubfix + FILE_PNG_EXTENSION); // NEED PNG
            }
            Bitmap bitmap = captureScreen(activity);
            // The capture is copied once more with Bitmap.createBitmap before it is compressed,
            // and that copy is what reaches the file.
            bitmap = Bitmap.createBitmap(bitmap);
            FileOutputStream fout = new FileOutputStream(imageFile, false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();
            // messageToShare becomes the chooser title, EXTRA_TITLE and EXTRA_TEXT in shareFile.
            shareFile(activity, messageToShare, imageFile.getAbsolutePath());
        } catch (Throwable e) {
            DebugLog.logErrorWithThrowable(LOG_TAG, "takeScreenShotAndShare: Couldn't save screenshot", e);
        }
    }

    /**
     * Same 1792 by 2016 canvas and the same three text lines as the address card, but with a
     * single centered QR code. composeFourLayers puts the code at (576, 755.2), backbitmap at
     * (539, 30) and an "R2" label at y = 1512. The amount line here always names X Point.
     */
    public static void saveV2QrcodeWithAddress(Activity activity,
                                             Bitmap bitmap,
                                             String fileName,
                                             String qrPrompt,
                                             Bitmap frontbitmap,
                                             String walletAdress,
                                             String rrpoint,
                                             Bitmap backbitmap) {
        DebugLog.logDebug(LOG_TAG, "takeV2QrcodeBitmapAndSaveAddressExternal()");
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(LOG_TAG, "takeV2QrcodeBitmapAndSaveAddressExternal: activity is null or finishing");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();
        try {
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            String timestamp = mSimpleDateFormat.format(c.getTime());
            OutputStream fout;
            if (WalletUtils.isAndroidQOrLater()) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + FILE_PNG_EXTENSION);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                fout = resolver.openOutputStream(Objects.requireNonNull(imageUri));
            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String fileLoc = downloadsDir.getAbsolutePath();
                File imageFile = new File(fileLoc, timestamp + "-" + fileName + FILE_PNG_EXTENSION);
                fout = new FileOutputStream(imageFile, false);
            }
            final int SIZE = 640; // QR code base size
            int vip1Width = 480;

            // QRcode 底圖
            Bitmap overlay = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, false); // 指定大小縮放
            Bitmap scaledFront = Bitmap.createScaledBitmap(frontbitmap, vip1Width, vip1Width, false); // 指定大小縮放
            Bitmap scaledBack = Bitmap.createScaledBitmap(backbitmap, 714, 591, false); // 指定大小縮放

            int canvasWidth = (int) ((overlay.getWidth()+scaledFront.getWidth()) * 1.6);
            int canvasHeight = (int) ((overlay.getWidth()+scaledFront.getWidth()) * 1.8);
            Bitmap base = Bitmap.createBitmap(
                    canvasWidth,
                    canvasHeight,
                    Bitmap.Config.ARGB_8888
            );
            base.eraseColor(Color.DKGRAY); // 背景色灰色
            Bitmap merged = composeFourLayers(base,
                    overlay, scaledBack,
                    renderText("R2", 48f, Color.WHITE) // 你要的文字
            );
            Bitmap walletAdresstext = renderText(
                    "Add: "+walletAdress,
                    56f, Color.GRAY // 你要的文字
            );
            merged = overlayAtHeightRatio(merged, walletAdresstext, 0.80f);
            Bitmap qrPrompttext = renderText(
                    qrPrompt,
                    72f, Color.WHITE // 你要的文字
            );
            merged = overlayAtHeightRatio(merged, qrPrompttext, 0.88f);
            Bitmap rrpointtext = renderText(
                    rrpoint+" X Point",
                    48f, Color.GRAY // 你要的文字
            );
            merged = overlayAtHeightRatio(merged, rrpointtext, 0.95f);
            merged.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();
        } catch (Throwable e) {
            DebugLog.logErrorWithThrowable(LOG_TAG, "takeV2QrcodeBitmapAndSaveAddressExternal: Couldn't save screenshot", e);
        }
    }

    /**
     * Builds a white 1024-pixel card with a red frame around the QR code, a fixed headline, a
     * title string and the prompt. For node levels above 1 it also adds a colored bar carrying the
     * node's code. A null nodeItem throws inside the try and is only logged, after the output
     * stream has already been opened.
     */
    public static void saveV2Qrcode(Activity activity,
                                  Bitmap bitmap,
                                  String fileName,
                                  String prompt,
                                  V2TreeNodeItem nodeItem
                                  ) {
        DebugLog.logDebug(LOG_TAG, "takeV2QrcodeBitmapAndSaveExternal()");
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(LOG_TAG, "takeV2QrcodeBitmapAndSaveExternal: activity is null or finishing");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();
        try {
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            String timestamp = mSimpleDateFormat.format(c.getTime());
            OutputStream fout;
            if (WalletUtils.isAndroidQOrLater()) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + FILE_PNG_EXTENSION);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                fout = resolver.openOutputStream(Objects.requireNonNull(imageUri));
            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String fileLoc = downloadsDir.getAbsolutePath();
                File imageFile = new File(fileLoc, timestamp + "-" + fileName + FILE_PNG_EXTENSION);
                fout = new FileOutputStream(imageFile, false);
            }
            final int SIZE = 640; // QR code base size

            Bitmap overlay = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, false); // 指定大小縮放
            int canvasSize = (int) (overlay.getWidth() * 1.6);
            Bitmap base = Bitmap.createBitmap(
                    canvasSize,
                    canvasSize,
                    Bitmap.Config.ARGB_8888
            );
            base.eraseColor(Color.WHITE); // 背景色白色
            // back
            Bitmap colorpad = Bitmap.createBitmap(overlay.getWidth()+50,
                    overlay.getWidth()+50, Bitmap.Config.ARGB_8888);
            colorpad.eraseColor(Color.RED);
            // The red pad is 640 + 50 = 690 pixels square, drawn at (1024 - 690) / 2 = 167. The
            // code is drawn next at 192, so 25 pixels of red show on every side.
            base = overlayCentered(base, colorpad);
            Bitmap merged = overlayCentered(base, overlay);
            Bitmap headline = renderText(
                    "開通金鑰",
                    42f, Color.BLACK // 你要的文字
            );
            // The text tops come from the width: 0.05 gives 51.2 for the headline and 0.12 gives
            // 122.88 for the title. Both lie above the red frame, which starts at 167.
            merged = overlayAtRatio(merged, headline, 0.05f);
            Bitmap title = renderText(
                    context.getString(R.string.export_activation_token_image_title_text),
                    42f, Color.BLACK // 你要的文字
            );
            merged = overlayAtRatio(merged, title, 0.12f);
            Bitmap promptBitmap = renderText(
                    prompt,
                    42f, Color.BLACK // 你要的文字
            );
            merged = overlayScaled(merged, promptBitmap, 0.85f);

            // Levels 1 and below get no bar. The bar is 1024 / 3 = 341 by 50 pixels, centered at x
            // = 341 and y = 921.6. The white code text is drawn over it at the same top, centered
            // by its own width. Levels 2, 3 and 4 each use their own color and always draw. Any
            // other level draws a gray bar only when the code is not empty.
            if (nodeItem.level > 1) {
                Bitmap levelBar = null;
                levelBar = Bitmap.createBitmap(canvasSize/3, 50,
                        Bitmap.Config.ARGB_8888);
                switch (nodeItem.level) {
                    case 2:
                        levelBar.eraseColor(context.getColor(R.color.purple_color));
                        merged = overlayScaled(merged, levelBar, 0.9f);
                        Bitmap level2CodeText = renderText(
                                nodeItem.code,
                                42f, Color.WHITE // 你要的文字
                        );
                        merged = overlayScaled(merged, level2CodeText, 0.9f);
                        break;

                    case 3:
                        levelBar.eraseColor(context.getColor(R.color.status_bar_background_group));
                        merged = overlayScaled(merged, levelBar, 0.9f);
                        Bitmap level3CodeText = renderText(
                                nodeItem.code,
                                42f, Color.WHITE // 你要的文字
                        );
                        merged = overlayScaled(merged, level3CodeText, 0.9f);
                        break;

                    case 4:
                        levelBar.eraseColor(context.getColor(R.color.v2_green));
                        merged = overlayScaled(merged, levelBar, 0.9f);
                        Bitmap level4CodeText = renderText(
                                nodeItem.code,
                                42f, Color.WHITE // 你要的文字
                        );
                        merged = overlayScaled(merged, level4CodeText, 0.9f);
                        break;

                    default:
                        if (!TextUtils.isEmpty(nodeItem.code)) {
                            levelBar.eraseColor(context.getColor(R.color.gray1_5));
                            merged = overlayScaled(merged, levelBar, 0.9f);
                            Bitmap otherLevelCodeText = renderText(
                                    nodeItem.code,
                                    42f, Color.WHITE // 你要的文字
                            );
                            merged = overlayScaled(merged, otherLevelCodeText, 0.9f);
                        }
                        break;
                }
            }
            merged.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();
        } catch (Throwable e) {
            DebugLog.logErrorWithThrowable(LOG_TAG, "takeV2QrcodeBitmapAndSaveExternal: Couldn't save screenshot", e);
        }
    }
    /**
     * Like saveV2Qrcode without the level bar. Here the title sits at 0.1 of the width (y = 102.4)
     * and the prompt at 0.9 (y = 921.6).
     */
    public static void saveVipQrcode(Activity activity,
                                             Bitmap bitmap,
                                             String fileName,
                                             String prompt) {
        DebugLog.logDebug(LOG_TAG, "takeVipQrcodeBitmapAndSaveExternal()");
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(LOG_TAG, "takeVipQrcodeBitmapAndSaveExternal: activity is null or finishing");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();
        try {
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            String timestamp = mSimpleDateFormat.format(c.getTime());
            OutputStream fout;
            if (WalletUtils.isAndroidQOrLater()) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + FILE_PNG_EXTENSION);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                fout = resolver.openOutputStream(Objects.requireNonNull(imageUri));
            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String fileLoc = downloadsDir.getAbsolutePath();
                File imageFile = new File(fileLoc, timestamp + "-" + fileName + FILE_PNG_EXTENSION);
                fout = new FileOutputStream(imageFile, false);
            }
            final int SIZE = 640; // QR code base size

            Bitmap overlay = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, false); // 指定大小縮放
            int canvasSize = (int) (overlay.getWidth() * 1.6);
            Bitmap base = Bitmap.createBitmap(
                    canvasSize,
                    canvasSize,
                    Bitmap.Config.ARGB_8888
            );
            base.eraseColor(Color.WHITE); // 背景色白色
            // back
            Bitmap colorpad = Bitmap.createBitmap(overlay.getWidth()+50,
                    overlay.getWidth()+50, Bitmap.Config.ARGB_8888);
            colorpad.eraseColor(Color.RED);
            base = overlayCentered(base, colorpad);
            Bitmap merged = overlayCentered(base, overlay);
            Bitmap headline = renderText(
                    "開通金鑰",
                    42f, Color.BLACK // 你要的文字
            );
            merged = overlayAtRatio(merged, headline, 0.05f);
            Bitmap title = renderText(
                    context.getString(R.string.export_activation_token_image_title_text),
                    42f, Color.BLACK // 你要的文字
            );
            merged = overlayAtRatio(merged, title, 0.1f);
            Bitmap promptBitmap = renderText(
                    prompt,
                    42f, Color.BLACK // 你要的文字
            );
            merged = overlayScaled(merged, promptBitmap, 0.9f);
            merged.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();
        } catch (Throwable e) {
            DebugLog.logErrorWithThrowable(LOG_TAG, "takeVipQrcodeBitmapAndSaveExternal: Couldn't save screenshot", e);
        }
    }
    // 文字轉 Bitmap
    public static Bitmap renderText(String text, float textSizePx, int color) {
        // 設定文字繪製「對像」paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 設定字型
        Typeface typeface = Typeface.create("Arial", Typeface.NORMAL);
        paint.setTypeface(typeface);
        // 字體大小
        paint.setTextSize(textSizePx);
        // 顏色設定
        paint.setColor(color);
        // 文字要向左對齊
        paint.setTextAlign(Paint.Align.LEFT);
        // 計算文字的寬度
        float baseline = -paint.ascent(); // paint 的 alcent 是一個 "負" 的數
        // The size comes from the font metrics. ascent is negative, so baseline = -ascent is the
        // drop from the top to the baseline, and height = baseline + descent. Both are rounded
        // half up by adding 0.5 before truncating: a measured width of 100.6 gives 101, and 100.3
        // gives 100. An empty string measures 0 wide, and Bitmap.createBitmap rejects a zero width
        // with IllegalArgumentException.
        int width = (int) (paint.measureText(text) + 0.5f); // 四捨五入算法
        int height = (int) (baseline + paint.descent() + 0.5f);
        // 利用寬和高建立一個 Bitmap 畫布
        Bitmap image =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(image);
        // 將文字繪製到 Bitmap 畫布
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }
    /**
     * Returns null for a null or finishing activity, and otherwise a bitmap of the decor view's
     * current size.
     */
    private static Bitmap captureScreen(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(LOG_TAG, "captureScreen: activity is null or finishing");
            return null;
        }
        View decorView = activity.getWindow().getDecorView();
        // A window that has not been laid out yet measures 0 by 0, which createBitmap rejects.
        // decorView.draw renders the view tree as it stands at the moment of the call.
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decorView.draw(canvas);
        return bitmap;
    }

    /**
     * Copies src to dst in 1 KB chunks, creating or truncating dst. Any IOException ends the copy
     * silently. A missing src fails before dst is opened, so dst is never created. Callers check
     * dst.exists() afterwards, as shareCacheFile does. try-with-resources closes both streams on
     * every path.
     */
    public static void copyFile (File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop. With a non-empty buffer it
            // does not return 0 before then.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException ex) {
            return;
        }
    }
    /**
     * Copies source to destinationPath/destinationFileName with one FileChannel.transferTo call
     * over the whole size. It returns true on success, and logs and returns false on IOException.
     * The finally block closes each channel only if it was opened, so a failure opening the output
     * still closes the input.
     */
    public static boolean copyFileToPath(File source, String destinationPath,String destinationFileName) {
        FileChannel inChannel = null, outChannel = null;

        try {
            inChannel = new FileInputStream(source).getChannel();
            File destinationFile = new File(destinationPath, destinationFileName);
            outChannel = new FileOutputStream(destinationFile).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        } catch (IOException ex) {
            Log.w(LOG_TAG, Log.getStackTraceString(ex));
            return false;
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException ioe) {
                Log.w(LOG_TAG, Log.getStackTraceString(ioe));
            }
        }
    }

    /**
     * Decrypts each item to a cache file through FileCryptoManager, copies it into the shared temp
     * folder under a name WalletUtils.getFileName derives from its encrypted path, and deletes the
     * cache copy. The collected URIs are reported once through decryptCallback.onSucceeded. Failed
     * items are counted but add no URI, so the callback still fires with a shorter list. With an
     * empty list the loop never runs and the callback is not called.
     */
    public static void decryptAndGetUris(
            Activity activity,
            List<FileItem> encryptedFiles, Callback.DecryptCallback decryptCallback) {
        DebugLog.logDebug(LOG_TAG, "decryptAndGetUris()");
        // The share screens call this and then finish at once; a finishing activity still starts the share.
        if (activity == null) {
            DebugLog.logWarn(LOG_TAG, "decryptAndGetUris: activity is null");
            return;
        }
        // The shared temp folder is wiped first, so the returned URIs point only at files written
        // by this call. Files behind URIs handed out by an earlier call here or by shareCacheFile
        // are gone after this line.
        FileUtils.deleteRecursively(FileUtils.getTempFolder());

        ArrayList<Uri> uriList = new ArrayList<>();
        // The files decrypt asynchronously: the URIs are handed on once every file has answered.
        AtomicInteger answered = new AtomicInteger();
        for (FileItem fileItem : encryptedFiles) {
            String encryptedPath = fileItem.getPath();

            // The SHA-256 of the still-encrypted file is looked up in the stored R2 block list
            // before anything is decrypted.
            String checkSum = FileUtils.sha256Checksum(encryptedPath);

            DebugLog.logDebugIfEnabled(LOG_TAG, "decryptAndGetUris, checksum =" + checkSum);

            boolean isR2FileBlockList = SharedPrefManager.getInstance().isR2FiletBlockList(checkSum);

            // A blocked file returns from the whole method, so items after it in the list are
            // neither checked nor decrypted.
            if (isR2FileBlockList) {
                DebugLog.logError(LOG_TAG, "decryptAndGetUris, getAllLogsByCheckSum checkSum is not empty");
                return;
            }
            FileCryptoManager.getInstance().decryptToFile(encryptedPath, new DecryptCallback() {
                @Override
                public void onDecrypted(String tempDecryptedPath) {
                    DebugLog.logDebugIfEnabled(LOG_TAG, "decryptAndGetUris: onDecrypted(), path = " + tempDecryptedPath);
                    // Step 1: Copy original cache file to temp folder, then rename it to its original name
                    File originalCacheFile = new File(tempDecryptedPath);

                    File tempFolder = FileUtils.getTempFolder();

                    // Items whose encrypted paths give the same file name map to one temp file,
                    // and the later copy replaces the earlier one.
                    File renameFile = new File(tempFolder, WalletUtils.getFileName(encryptedPath));

                    copyFile(originalCacheFile, renameFile);


                    Uri uriToShare;
                    // The authority must name the FileProvider declared for this package, the same
                    // one shareCacheFile and shareFile use.
                    String appId = activity.getPackageName() + ".fileprovider";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uriToShare = FileProvider.getUriForFile(
                                activity.getApplicationContext(),
                                appId,
                                renameFile);
                        DebugLog.logDebugIfEnabled(LOG_TAG, "decryptAndGetUris: onDecrypted(), authority = " + appId);
                    } else {
                        uriToShare = Uri.fromFile(renameFile);
                    }
                    // URIs are added in the order decryption callbacks arrive. A failed item is
                    // simply absent.
                    synchronized (uriList) {
                        uriList.add(uriToShare);
                    }

                    // remove the decrypted cache file
                    originalCacheFile.delete();
                    // The count goes up only after the URI is added, so when the last answer
                    // arrives every successful URI is already in uriList. Example: three items
                    // where the second fails. answered goes 1, 2, 3, and the third answer passes a
                    // list of two URIs.
                    if (answered.incrementAndGet() == encryptedFiles.size()) {
                        decryptCallback.onSucceeded(uriList);
                    }
                }

                @Override
                public void onDecrypted(byte[] data) {// doing nothing, we do it in the onDecrypted(path) instead.
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    // A failure counts as an answer so the callback can still fire. The error code
                    // and message are dropped, and the caller sees only the missing URI.
                    if (answered.incrementAndGet() == encryptedFiles.size()) {
                        decryptCallback.onSucceeded(uriList);
                    }
                }
            });
        }
    }

    /**
     * Deletes children depth first, because File.delete removes only an empty directory, and drops
     * any thumbnail of each entry along the way. The returned value reflects only the top entry's
     * delete. A child that fails to delete leaves its parent non-empty, so the parent's delete
     * fails too.
     */
    private boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);
        }
        deleteThumbnail(fileOrDirectory);
        return fileOrDirectory.delete();
    }

    private void deleteThumbnail(File file) {
        String thumbName;
        // Only paths that WalletUtils.getFileTypeFromPath classifies as 2 or 3 are looked up. A
        // missing thumbnail is not an error and is skipped silently.
        int fileType = WalletUtils.getFileTypeFromPath(file.getPath());
        // only these file types have a thumbnail
        if (fileType == 2 || fileType == 3) {
            thumbName = file.getName();
            // Thumbnails are matched by the file's bare name. Two stored files with the same name
            // in different folders share one thumbnail entry.
            File thumbFile = new File(getThumbnailsFolderPath(context) + thumbName);
            if (thumbFile.exists()) {
                boolean result = thumbFile.delete();
                DebugLog.logInfoIfEnabled(LOG_TAG, "thumbnail exists: " + thumbFile.getPath() + ", delete result: " + result);
            }
        }
    }

    /**
     * On later runs, returns the AES key stored Base64-encoded under "drive_aes_key" in the
     * "drive_settings" preferences. On the first run it generates a 256-bit key, stores it and
     * returns it. It returns null when the AES KeyGenerator is unavailable.
     */
    private SecretKey loadOrCreateAesKey() {
        SharedPreferences prefs = context.getSharedPreferences("drive_settings", Context.MODE_PRIVATE);
        // get aes Key from preference
        String aesKey = prefs.getString("drive_aes_key", null);
        if (aesKey == null) {
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(256);
                SecretKey secretKey = keyGen.generateKey();

                DebugLog.logInfoIfEnabled(LOG_TAG, "generateAESKey: length=" + secretKey.getEncoded().length + ", data=" + secretKey.toString());
                // Base64.DEFAULT may append line breaks, and decoding with the same flag below
                // accepts them, so the stored text round-trips to the same 32 bytes.
                String key = Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT);
                DebugLog.logInfoIfEnabled(LOG_TAG, "encode aes key");
                // apply() writes asynchronously, so the new key is returned and usable at once but
                // may reach disk a moment later.
                context.getSharedPreferences("drive_settings", Context.MODE_PRIVATE).edit().putString("drive_aes_key", key).apply();
                return secretKey;
            } catch (NoSuchAlgorithmException ex) {
                Log.w(LOG_TAG, Log.getStackTraceString(ex));
            }
        } else {
            DebugLog.logInfoIfEnabled(LOG_TAG, "load aes key from preferences");
            // The decoded bytes are wrapped as they are. The key length is whatever was stored: 32
            // bytes when this method generated it.
            SecretKey secretKey = new SecretKeySpec(Base64.decode(aesKey, Base64.DEFAULT), "AES");
            DebugLog.logInfoIfEnabled(LOG_TAG, "AES KEY: length= " + secretKey.getEncoded().length + ", data= " + secretKey.toString());
            return secretKey;
        }
        return null;
    }

    /**
     * Computes the same position as overlayScaled: centered horizontally, with the top at the
     * canvas width times ratio. On the 1024 square, 0.05 gives 51.2.
     */
    public static Bitmap overlayAtRatio(Bitmap bg, Bitmap fg, float ratio) {
        // 以bg為畫布基準
        Bitmap combined = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
        Canvas canvas = new Canvas(combined);

        // 計算前景圖水平置中坐標, top is the bg width times ratio
        float left = (bg.getWidth() - fg.getWidth()) / 2;
        float top = bg.getWidth() * ratio;

        // 畫上背景與前景
        canvas.drawBitmap(bg, 0, 0, null);
        canvas.drawBitmap(fg, left, top, null);

        return combined;
    }

    /**
     * Unlike overlayAtRatio, the top follows the canvas height. On the 1792 by 2016 cards, 0.80
     * gives 1612.8, where a width ratio would give 1433.6. A foreground wider than the canvas gets
     * a negative left and is cut off on both sides.
     */
    public static Bitmap overlayAtHeightRatio(Bitmap bg, Bitmap fg, float ratio) {
        // 以bg為畫布基準
        Bitmap combined = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
        Canvas canvas = new Canvas(combined);

        // 計算前景圖位置, top is the bg height times ratio
        float left = (bg.getWidth() - fg.getWidth()) / 2;
        float top = bg.getHeight() * ratio;

        // 畫上背景與前景
        canvas.drawBitmap(bg, 0, 0, null);
        canvas.drawBitmap(fg, left, top, null);

        return combined;
    }

    // Methods for fragments
    public boolean renameAllTo(List<FileItem> fileItems, String toPath) {
        // Moves every item into toPath under its display name with File.renameTo, which signals
        // failure by returning false rather than throwing. A failure does not stop the loop. The
        // method returns false if any single move failed, and the other items stay moved.
        boolean finalResult = true;
        File originalFile;
        File renameFile;

        for (FileItem fileItem : fileItems) {
            originalFile = new File(fileItem.getPath());
            renameFile = new File(toPath + "/" + fileItem.getDisplayName());
            boolean result = originalFile.renameTo(renameFile);
            if (!result) {
                finalResult = false;
            }
        }
        return finalResult;
    }

    public void removeTempFolder() {
        // Works on the encryptedFiles folder at the root of external storage, not on the internal
        // temp folder that the share helpers clear.
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + ENCRYPT_FOLDER);

        DebugLog.logDebugIfEnabled(LOG_TAG, "removeTempFolder folder = " + folder.getAbsolutePath() + ", exists = " + folder.exists());

        if (folder.exists()) {
            File[] files = folder.listFiles();
            // Only direct children are deleted. A subfolder that still holds files survives, and
            // the folder's own delete then fails. Afterwards MediaScanHelper is asked to scan the
            // folder path.
            for (File file : files) {
                DebugLog.logDebugIfEnabled(LOG_TAG, "inside temp folder file " + file.getAbsolutePath() + ", delete: " + file.delete());
            }
            DebugLog.logDebugIfEnabled(LOG_TAG, "temp folder " + folder.getAbsolutePath() + ", delete: " + folder.delete());
            new MediaScanHelper(context, folder.getPath(), "*/*").scan();
        }
    }

    /**
     * Renames in place, in the same parent folder, re-appending the item's extension. Example:
     * a.pdf with newName "b" becomes b.pdf. With an empty extension the name stays "b".
     */
    public boolean renameFile(FileItem fileItemToRename, String newName) {
        String extension = fileItemToRename.getExtension();
        File originalFile = new File(fileItemToRename.getPath());
        String newPath = originalFile.getParent() + "/" + newName;

        if (!extension.equals("")) {
            newPath += "." + extension;
        }
        return originalFile.renameTo(new File(newPath));
    }

    /**
     * toPath is joined to the file name without a separator, so it must end with "/", as the
     * folder getters do. Copying "x.txt" into ".../mediaFiles/" gives ".../mediaFiles/x.txt". An
     * existing file of that name is overwritten.
     */
    public boolean copyFileInto(File originalFile, String toPath) {
        FileChannel inChannel = null, outChannel = null;

        try {
            inChannel = new FileInputStream(originalFile).getChannel();
            File destinationFile = new File(toPath + originalFile.getName());
            outChannel = new FileOutputStream(destinationFile).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        } catch (IOException ex) {
            Log.w(LOG_TAG, Log.getStackTraceString(ex));
            return false;
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException ioe) {
                Log.w(LOG_TAG, Log.getStackTraceString(ioe));
            }
        }
    }

    /**
     * Imports files into toPath. Files that FileUtils.isIxfFile accepts are copied unchanged. The
     * rest are encrypted by FileCryptoManager.encryptList when they are smaller than maxFileSize.
     * Oversized files are skipped and reported once, with their count, before encryption starts.
     * Only onEncryptedFile reaches onImportFileCallback; completion and failures are handled here.
     */
    public void storeFiles(List<String> filePaths, String toPath, OnImportFileCallback onImportFileCallback) {
        DebugLog.logInfoIfEnabled(LOG_TAG, "storeFiles: size= " + filePaths.size());
        File originalFile;
        List<String> encryptFiles = new ArrayList<>();
        int overSize = 0;

        for (String path : filePaths) {
            boolean isIxFile = FileUtils.isIxfFile(path);
            if (isIxFile) {
                DebugLog.logInfoIfEnabled(LOG_TAG, "ix file: " + path);
                // The copy result is not checked here. A failed copy is only logged inside
                // copyFileInto.
                copyFileInto(new File(path), toPath);
            } else {
                DebugLog.logInfoIfEnabled(LOG_TAG, "not ix file: " + path);
                originalFile = new File(path);
                // The comparison is strict, so a file of exactly 1,073,741,824 bytes counts as
                // oversized. A path that does not exist has length 0 and is queued for encryption.
                if (originalFile.length() < maxFileSize) {
                    encryptFiles.add(path);
                } else {
                    DebugLog.logDebugIfEnabled(LOG_TAG, originalFile.getName() + " is over 50MB");
                    overSize++;
                }
            }
        }

        if (overSize > 0) {
            Log.i(LOG_TAG, "Oversize file(s): " + overSize);
            onImportFileCallback.onTotalOverSize(overSize);
        }

        if (encryptFiles.size() > 0) {
            FileCryptoManager.getInstance(context).encryptList(encryptFiles, toPath, new EncryptCallback2() {
                @Override
                public void onAllFileEncrypted(String encryptedFilePath) {
                    DebugLog.logInfoIfEnabled(LOG_TAG, "onAllFileEncrypted to " + encryptedFilePath);
                    // After the batch, input paths that lie in the app's cache directory are
                    // deleted. Each cache entry's absolute path is compared case-insensitively
                    // against the inputs. Inputs stored elsewhere are left alone.
                    File cacheFolder = ApplicationContextHelper.getInstance().getContext().getCacheDir();
                    File[] caches = cacheFolder.listFiles();
                    if (caches != null) {
                        for (File cacheFile : caches) {
                            for (String p : encryptFiles) {
                                if (!TextUtils.isEmpty(p) && p.equalsIgnoreCase(cacheFile.getAbsolutePath())) {
                                    cacheFile.delete();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onEncryptedFile(String encryptedFilePath) {
                    DebugLog.logInfoIfEnabled(LOG_TAG, "onEncryptedFile " + encryptedFilePath);
                    onImportFileCallback.onEncryptedFile(encryptedFilePath);
                }

                @Override
                public void onFailed(int errorCode, String errorMessage, String filePath) {
                    DebugLog.logWarnIfEnabled(LOG_TAG, "Encrypt onFailed: error= " + errorCode + ", " + errorMessage + ", failFilePath" + filePath);
                    // Deletes whatever file the failure names, if it exists. The error is logged
                    // and not passed to onImportFileCallback.
                    File caches = new File(filePath);
                    if (caches.exists()) {
                        caches.delete();
                    }
                }
            });
        }
    }


    /**
     * Uses the same filtering and size limit as storeFiles. The batch goes to
     * EncryptHelper.encryptFirstFile, and every event reaches the caller's EncryptCallback: the
     * oversize count, each file, completion and failures. Unlike storeFiles, no cache inputs are
     * deleted on completion.
     */
    public void storeFilesAsyncAll(List<String> filePaths, String toPath, EncryptCallback onImportFileCallback) {
        DebugLog.logInfoIfEnabled(LOG_TAG, "storeFilesAsyncAll: size= " + filePaths.size());
        File originalFile;
        List<String> encryptFiles = new ArrayList<>();
        int overSize = 0;

        for (String path : filePaths) {
            boolean isIxFile = FileUtils.isIxfFile(path);
            if (isIxFile) {
                DebugLog.logInfoIfEnabled(LOG_TAG, "ix file: " + path);
                copyFileInto(new File(path), toPath);
            } else {
                DebugLog.logInfoIfEnabled(LOG_TAG, "not ix file: " + path);
                originalFile = new File(path);
                if (originalFile.length() < maxFileSize) {
                    encryptFiles.add(path);
                } else {
                    DebugLog.logDebugIfEnabled(LOG_TAG, originalFile.getName() + " is over 50MB");
                    overSize++;
                }
            }
        }

        if (overSize > 0) {
            Log.i(LOG_TAG, "Oversize file(s): " + overSize);
            onImportFileCallback.onTotalOverSize(overSize);
        }

        if (encryptFiles.size() > 0) {
            EncryptHelper.create(context).encryptFirstFile(encryptFiles, toPath, new EncryptCallback2() {
                @Override
                public void onAllFileEncrypted(String encryptedFilePath) {
                    DebugLog.logInfoIfEnabled(LOG_TAG, "onAllFileEncrypted to " + encryptedFilePath);
                    onImportFileCallback.onAllFileEncrypted(encryptedFilePath);
                }

                @Override
                public void onEncryptedFile(String encryptedFilePath) {
                    DebugLog.logInfoIfEnabled(LOG_TAG, "onEncryptedFile " + encryptedFilePath);
                    onImportFileCallback.onEncryptedFile(encryptedFilePath);
                }

                @Override
                public void onFailed(int errorCode, String errorMessage, String filePath) {
                    DebugLog.logWarnIfEnabled(LOG_TAG, "Encrypt onFailed: error= " + errorCode + ", " + errorMessage + ", failFilePath" + filePath);
                    // The failed path is deleted before the caller is told, so the file is already
                    // gone when onFailed runs.
                    File caches = new File(filePath);
                    if (caches.exists()) {
                        caches.delete();
                    }
                    onImportFileCallback.onFailed(errorCode, errorMessage, filePath);
                }
            });
        }
    }


	/**
	 * Runs on BackgroundExecutor, so the caller returns before any file is gone. Names are matched
	 * case-insensitively by suffix, which has no leading dot: "A.TEMP_EXTENSION" and
	 * "xtemp_extension" both match. Files inside subfolders of the cache directory are not
	 * visited.
	 */
	public void clearCacheTempFiles() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
		        File cacheFolder = context.getCacheDir();
		        for (File file : cacheFolder.listFiles()) {
		            if (file.getName().toLowerCase().endsWith("temp_extension")) {
		                boolean result = file.delete();
		                DebugLog.logDebugIfEnabled(LOG_TAG, "delete cache name= " + file.getName() + ", result= " + result);
		            }
		        }
			}
		});
    }


    /**
     * Like copyFileInto, except it inserts the separator itself, so toPath may come with or
     * without a trailing slash. java.io.File collapses the doubled slash.
     */
    public boolean copyFileToFolder(File originalFile, String toPath) {
        File destinationFile = new File(toPath + "/" + originalFile.getName());
        FileChannel inChannel = null, outChannel = null;

        try {
            inChannel = new FileInputStream(originalFile).getChannel();
            outChannel = new FileOutputStream(destinationFile).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        } catch (IOException ex) {
            Log.w(LOG_TAG, Log.getStackTraceString(ex));
            return false;
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException ioe) {
                Log.w(LOG_TAG, Log.getStackTraceString(ioe));
            }
        }
    }

    /**
     * Copies each item to toPath under its display name with one transferTo call per item. An
     * IOException fails only that item and is logged, and the loop goes on. Returns false if any
     * item failed.
     */
    public boolean copyFilesTo(List<FileItem> fileItems, String toPath) {
        File originalFile;
        File destinationFile;
        boolean finalResult = true;

        for (FileItem fileItem : fileItems) {
            originalFile = new File(fileItem.getPath());
            destinationFile = new File(toPath + "/" + fileItem.getDisplayName());

            FileChannel inChannel = null, outChannel = null;
            try {
                inChannel = new FileInputStream(originalFile).getChannel();
                outChannel = new FileOutputStream(destinationFile).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (IOException ex) {
                Log.w(LOG_TAG, Log.getStackTraceString(ex));
                finalResult = false;
            } finally {
                try {
                    if (inChannel != null) {
                        inChannel.close();
                    }
                    if (outChannel != null) {
                        outChannel.close();
                    }
                } catch (IOException ioe) {
                    Log.w(LOG_TAG, Log.getStackTraceString(ioe));
                }
            }
        }
        return finalResult;
    }

    /**
     * mkdirs also creates any missing parent folders. The method returns false both for a folder
     * that already exists and for a failed mkdirs.
     */
    public boolean createFolder(String folderDirectory, String newFolderName) {
        DebugLog.logDebugIfEnabled(LOG_TAG, "createFolder: path= " + folderDirectory + ", name= " + newFolderName);
        File newFolder = new File(folderDirectory, newFolderName);
        if (!newFolder.exists()) {
            return newFolder.mkdirs();
        } else {
            return false;
        }
    }

    /**
     * For link items the target file is deleted, not the link entry at getPath. Paths that no
     * longer exist are skipped and do not affect the result. Any other failed delete makes the
     * method return false, while the remaining items are still tried. Thumbnails are removed
     * before their files.
     */
    public boolean deleteFiles(List<FileItem> fileItems) {
        boolean finalResult = true;
        File fileToDelete;
        for (FileItem fileItem : fileItems) {
            if (fileItem.isLink()) {
                fileToDelete = new File(fileItem.getLinkTarget());
            } else {
                fileToDelete = new File(fileItem.getPath());
            }
            if (fileToDelete.exists()) {
                if (fileToDelete.isDirectory()) {
                    if (!deleteRecursively(fileToDelete)) {
                        finalResult = false;
                    }
                } else {
                    deleteThumbnail(fileToDelete);
                    if (!fileToDelete.delete()) {
                        finalResult = false;
                    }
                }
            }
        }
        return finalResult;
    }

    /**
     * Makes sure seven folders exist. secretFiles, thumbnails and .download go directly under the
     * internal files directory; documentsFiles, mediaFiles, passwordFiles and voiceFiles go inside
     * secretFiles. An existing folder is left as it is and its entries are only logged. A path
     * that exists as a plain file is not a directory, so mkdirs is tried on it, fails, and the
     * failure is only logged.
     */
    public void createAppFolders() {
        File secretFolder = new File(context.getFilesDir(), SECRET_FILES_FOLDER);
        if (secretFolder.exists() && secretFolder.isDirectory()) {
            File[] files = secretFolder.listFiles();
            for (File inFile : files) {
                DebugLog.logDebugIfEnabled(LOG_TAG, "inFile= " + inFile.getName());
            }
        } else {
            boolean isResultReturn = secretFolder.mkdirs();
            DebugLog.logDebugIfEnabled(LOG_TAG, "create secretFiles= " + isResultReturn);
        }

        File documentFolder = new File(context.getFilesDir() + "/" + SECRET_FILES_FOLDER, DOCUMENTS_FILES_FOLDER);
        if (documentFolder.exists() && documentFolder.isDirectory()) {
            File[] files = documentFolder.listFiles();
            for (File inFile : files) {
                DebugLog.logDebugIfEnabled(LOG_TAG, "in document file= " + inFile.getName());
            }
        } else {
            boolean isResultReturn = documentFolder.mkdirs();
            DebugLog.logDebugIfEnabled(LOG_TAG, "create documentFiles= " + isResultReturn);
        }

        File mediaFolder = new File(context.getFilesDir() + "/" + SECRET_FILES_FOLDER, MEDIA_FILES_FOLDER);
        if (mediaFolder.exists() && mediaFolder.isDirectory()) {
            File[] files = mediaFolder.listFiles();
            for (File inFile : files) {
                DebugLog.logDebugIfEnabled(LOG_TAG, "in media file= " + inFile.getName());
            }
        } else {
            boolean isResultReturn = mediaFolder.mkdirs();
            DebugLog.logDebugIfEnabled(LOG_TAG, "create mediaFiles= " + isResultReturn);
        }

        File passwordFolder = new File(context.getFilesDir() + "/" + SECRET_FILES_FOLDER, PASSWORD_FILES_FOLDER);
        if (passwordFolder.exists() && passwordFolder.isDirectory()) {
            File[] files = passwordFolder.listFiles();
            for (File inFile : files) {
                DebugLog.logDebugIfEnabled(LOG_TAG, "in media file= " + inFile.getName());
            }
        } else {
            boolean isResultReturn = passwordFolder.mkdirs();
            DebugLog.logDebugIfEnabled(LOG_TAG, "create mediaFiles= " + isResultReturn);
        }

        File thumbnailFolder = new File(context.getFilesDir(), THUMBNAILS_FOLDER);
        if (thumbnailFolder.exists() && thumbnailFolder.isDirectory()) {
            File[] files = thumbnailFolder.listFiles();
            for (File inFile : files) {
                DebugLog.logDebugIfEnabled(LOG_TAG, "in thumbnailFolder = " + inFile.getName());
            }
        } else {
            boolean isResultReturn = thumbnailFolder.mkdirs();
            DebugLog.logDebugIfEnabled(LOG_TAG, "create thumbnailFolder= " + isResultReturn);
        }

        File voiceFolder = new File(context.getFilesDir().getPath() + "/" + SECRET_FILES_FOLDER, VOICE_FILES_FOLDER);
        if (voiceFolder.exists() && voiceFolder.isDirectory()) {
            File[] files = voiceFolder.listFiles();
            for (File inFile : files) {
                DebugLog.logDebugIfEnabled(LOG_TAG, "in voiceFolder = " + inFile.getName());
            }
        } else {
            boolean isResultReturn = voiceFolder.mkdirs();
            DebugLog.logDebugIfEnabled(LOG_TAG, "create voiceFolder= " + isResultReturn);
        }

        // The download folder sits beside secretFiles, not inside it, so none of the static
        // secretFiles path getters reach it.
        File downloadFolder = new File(context.getFilesDir().getPath(), DOWNLOAD_FILES_FOLDER);
        if (downloadFolder.exists() && downloadFolder.isDirectory()) {
            File[] files = downloadFolder.listFiles();
            for (File inFile : files) {
                DebugLog.logDebugIfEnabled(LOG_TAG, "in downloadFolder = " + inFile.getName());
            }
        } else {
            boolean isResultReturn = downloadFolder.mkdirs();
            DebugLog.logDebugIfEnabled(LOG_TAG, "create downloadFolder= " + isResultReturn);
        }
    }

    // region Variables
    private static final String LOG_TAG = "#_FileManager";
    private static final String FILE_PNG_EXTENSION = ".png";
    private static final String FILE_SOURCE_SCRENN_SHOT = "screenshot.png";
    /**
     * Request code for startActivityForResult in shareMultipleFiles and shareCacheFile. The
     * calling activity sees it in onActivityResult.
     */
    private static final int MESSAGE_SHARE_FILE = 1015;
    /**
     * Folder name at the external storage root, used only by removeTempFolder.
     */
    private static final String ENCRYPT_FOLDER = "encryptedFiles";

    /**
     * These are folder names under getFilesDir(), public so that other classes can build paths.
     * The static getters above spell the same names inside their own path strings.
     */
    public static final String SECRET_FILES_FOLDER = "secretFiles";

    public static final String DOCUMENTS_FILES_FOLDER = "documentsFiles";
    public static final String MEDIA_FILES_FOLDER = "mediaFiles";
    public static final String PASSWORD_FILES_FOLDER = "passwordFiles";
    /**
     * Lives directly in getFilesDir, matching getThumbnailsFolderPath, and not inside secretFiles
     * like the other content folders.
     */
    public static final String THUMBNAILS_FOLDER = "thumbnails";
    public static final String VOICE_FILES_FOLDER = "voiceFiles";
    public static final String DOWNLOAD_FILES_FOLDER = ".download";
}
