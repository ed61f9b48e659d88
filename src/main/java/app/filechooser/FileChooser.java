/*
 * Lets the user pick one or more files through the system document picker, then turns the returned
 * URIs into readable local File objects. showFileChooser or showFileChooserFromFragment starts the
 * picker with request code 1003. The host then passes its result to onActivityResult or
 * onActivityResultUri, which resolve each URI through getFileFromUri and store the outcome in
 * selectedFiles. Each URI becomes a direct file path, a path found through the provider's "_data"
 * column, or a copy in a cache directory. getSelectedFiles and getSelectedFilePaths read that
 * stored selection afterwards, so they only return data after a successful result call.
 */
package app.filechooser;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.util.DebugLog;
import app.util.WalletUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.FileUtils;

public class FileChooser
{
    private static final String logTag = DebugLog.getTagPrefix() + "FileChooser";

    /**
     * Replaced whole on each successful result call; an entry is null wherever its URI could not
     * be turned into a readable file.
     */
    private File[] selectedFiles;

    /**
     * Keeps only the last path component of a provider-supplied display name, so "a/b/report.pdf"
     * gives "report.pdf"; empty, "." and ".." give null.
     */
    private static String toPlainFileName(String name)
    {
        if (name == null)
        {
            return null;
        }
        String baseName = new File(name).getName();
        if (baseName.isEmpty() || ".".equals(baseName) || "..".equals(baseName))
        {
            return null;
        }
        return baseName;
    }

    /**
     * Returns the absolute File only when the path is non-null and canRead() passes after trying
     * to mark it readable; any exception is logged and also yields null.
     */
    private File createFileFromPath(String path)
    {
        try
        {
            if(path != null)
            {
                File file = new File(path);
                file.setReadable(true);
                if (!file.canRead())
                {
                    DebugLog.logDebugIfEnabled(logTag, "createFileObjFromPath(): !canRead");
                    return null;
                }
                return file.getAbsoluteFile();
            } else
            {
                return null;
            }
        } catch (Exception ex)
        {
            DebugLog.logDebugIfEnabled(logTag, "createFileObjFromPath(): ex" + ex.toString());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Four entries, the last looked up from MimeTypeMap for "pdf"; that lookup returns null when
     * the map has no entry for the extension.
     */
    public static String[] getDocumentMimeTypes()
    {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType_pdf = mimeTypeMap.getMimeTypeFromExtension("pdf");

        DebugLog.logDebugFormat(logTag, "getDocumentMimeTypes(): pdf = %s", mimeType_pdf);

        return new String[] {
                "application/octet-stream",
                "application/*",
                "video/*",
                mimeType_pdf
        };
    }

    /**
     * Returns two entries, the jpg and png types from MimeTypeMap, suitable as the mimeTypes
     * argument of the show methods; the mp4 lookup is only logged.
     */
    public static String[] getMediaMimeTypes()
    {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType_jpg     = mimeTypeMap.getMimeTypeFromExtension("jpg");
        String mimeType_png     = mimeTypeMap.getMimeTypeFromExtension("png");
        String mimeType_mp4     = mimeTypeMap.getMimeTypeFromExtension("mp4");

        DebugLog.logDebugFormat(logTag, "getMediaMimeTypes(): jpg = %s, png = %s, mp4 = %s",
                mimeType_jpg, mimeType_png, mimeType_mp4);

        return new String[] {
                mimeType_jpg,
                mimeType_png
        };
    }

    /**
     * request: File Picker Intent
     * result:  File object set
     */
    private File getFileFromUri(Context context, Uri uri)
    {
        // A null URI yields a null entry in the array built by getFilesFromUris.
        if(uri == null)
        {
            DebugLog.logError(logTag, "getFileFromUri(): uri is null");
            return null;
        }

        String filePath = null;

        // Document URIs are resolved per provider authority; any other URI falls through to the
        // generic content/file handling below.
        if (DocumentsContract.isDocumentUri(context, uri))
        {

            // On Android Q and later every document URI goes to getFileFromUriApiQ, which copies
            // content instead of resolving a path.
            if (WalletUtils.isAndroidQOrLater()) {
                return getFileFromUriApiQ(uri, context);
            }

            // ExternalStorageProvider
            if("com.android.externalstorage.documents".equals(uri.getAuthority()))
            {
                DebugLog.logDebugIfEnabled(logTag, "getFileFromUri(): com.android.externalstorage.documents");
                // Document ids have the form "<volume>:<relative path>", e.g.
                // "primary:Download/a.pdf" becomes the external storage directory plus
                // "/Download/a.pdf".
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equals(type))
                {
                    filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        .concat("/")
                        .concat(split[1]);

                    return createFileFromPath(filePath);
                } else
                {
                    // A non-primary volume maps under /storage, so "1234-5678:Docs/x.pdf" becomes
                    // "/storage/1234-5678/Docs/x.pdf".
                    filePath = "/storage/"
                            .concat(type)
                            .concat("/")
                            .concat(split[1]);
                    return createFileFromPath(filePath);
                }
            }
            // DownloadsProvider
            else if("com.android.providers.downloads.documents".equals(uri.getAuthority()))
            {
                DebugLog.logDebugIfEnabled(logTag, "getFileFromUri(): com.android.providers.downloads.documents");
                String documentId = DocumentsContract.getDocumentId(uri);
                // A "raw:" id carries an absolute path after the colon, e.g.
                // "raw:/storage/emulated/0/Download/a.pdf" gives that path.
                if (documentId.startsWith("raw:"))
                {
                    filePath = null;
                    String[] split = documentId.split(":");
                    if (split != null && split.length > 1)
                    {
                        filePath = split[1];
                        return createFileFromPath(filePath);
                    } else
                    {
                        return null;
                    }
                } else
                {
                    // Other download ids are copied into a uniquely named file in the documents
                    // cache directory; if no file can be created, filePath stays null and the
                    // result is null.
                    String fileName = toPlainFileName(FileUtils.getDisplayName(context, uri));
                    File file;
                    File cacheDir = FileUtils.getDocumentsCacheDir(context);
                    file = FileUtils.createUniqueFile(fileName, cacheDir);
                    if (file != null)
                    {
                        filePath = file.getAbsolutePath();
                        FileUtils.copyUriToFile(context, uri, filePath);
                    }
                    return createFileFromPath(filePath);
                }
            }
            // MediaProvider
            else if("com.android.providers.media.documents".equals(uri.getAuthority()))
            {
                DebugLog.logDebugIfEnabled(logTag, "getFileFromUri(): com.android.providers.media.documents");
                // Ids look like "image:42": the prefix picks the MediaStore table and the number
                // becomes the row id whose "_data" path is queried.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri = null;
                if ("image".equals(type))
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type))
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type))
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // An unknown prefix leaves contentUri null, so withAppendedId throws; that and a
                // non-numeric id are both caught here and give null.
                try
                {
                    final long id = Long.parseLong(split[1]);
                    Uri fileUri = ContentUris.withAppendedId(contentUri, id);
                    filePath = queryDataPath(context, fileUri);
                } catch (Exception e)
                {
                    DebugLog.logError(logTag, "NumberFormatException: " + e);
                    return null;
                }
                return createFileFromPath(filePath);
            } else
            {
                // Document URIs from any other authority are not supported and yield null.
                return null;
            }
        }

        // MediaStore (and general)
        DebugLog.logDebugIfEnabled(logTag, "getFileFromUri(): content://");

        // A content URI is looked up through its "_data" column and a file URI uses its path; any
        // other scheme leaves filePath null, so the result is null.
        String scheme = uri.getScheme();
        if ("content".equals(scheme))
        {
            filePath = queryDataPath(context, uri);
        } else if (ContentResolver.SCHEME_FILE.equals(scheme))
        {
            filePath = uri.getPath();
        }

        return createFileFromPath(filePath);
    }

    /**
     * request: File Picker Intent result
     * result:  File array
     */
    private File[] getFilesFromUris(Context context, Uri[] uris)
    {
        // Returns an array of the same length and order as uris, with null where a URI failed;
        // invalid arguments give null instead of an empty array.
        DebugLog.logDebug(logTag, "getFilesFromUris()");

        if(context == null || uris == null || uris.length == 0)
        {
            DebugLog.logError(logTag, "getFilesFromUris: argument is invalid");
            return null;
        }

        int count = uris.length;
        File[] files = new File[count];

        for(int index = 0; index < count; index++)
        {
            Uri uri = uris[index];
            File file = getFileFromUri(context, uri);
            files[index] = file;
        }
        return files;
    }

    /**
     * Returns null rather than an empty list when nothing usable is selected; the raw List holds
     * absolute path strings.
     */
    public List getSelectedFilePaths()
    {
        File[] files = getSelectedFiles();
        if(files == null || files.length == 0)
        {
            DebugLog.logWarn(logTag, "getSelectedFilePaths: files is null or empty");
            return null;
        }

        List<String> paths = new ArrayList<String>();
        for(File file : files)
        {
            String path = file.getAbsolutePath();
            paths.add(path);
        }
        return paths;
    }

    /**
     * Builds a new array without the null entries, e.g. [a, null, b] gives [a, b]; before any
     * selection it returns an empty array.
     */
    public File[] getSelectedFiles()
    {
        if(selectedFiles == null)
        {
            DebugLog.logWarn(logTag, "getSelectedFiles: mSelectedFiles is null");
            return new File[0];
        }

        ArrayList<File> fileList = new ArrayList<>();

        for(File file : selectedFiles)
        {
            if(file != null)
            {
                fileList.add(file);
            }
        }

        File[] sourceFiles = new File[fileList.size()];
        fileList.toArray(sourceFiles);
        return sourceFiles;
    }

    /**
     * Checks run in order: context, then request code 1003 (used by both show methods), then
     * RESULT_OK; each failure returns false and keeps the previous selection.
     */
    public boolean onActivityResult(Context context, int requestCode, int resultCode, Intent resultData)
    {
        DebugLog.logDebugFormat(logTag, "onActivityResult(): requestCode = %d, resultCode = %d",
                requestCode, resultCode);

        if(context == null)
        {
            DebugLog.logError(logTag, "context should not be null");
            return false;
        }

        if(requestCode != 1003)
        {
            DebugLog.logWarn(logTag, "requestCode is not the file chooser");
            return false;
        }

        if(resultCode != Activity.RESULT_OK)
        {
            DebugLog.logWarnFormat(logTag, "result is not OK. code = %d", resultCode);
            return false;
        }

        Uri uri = resultData.getData();

        // A single pick arrives in getData and takes precedence; multiple picks arrive only in the
        // ClipData.
        if(uri != null)
        {

            Uri[] uris = new Uri[] { uri };
            this.selectedFiles = getFilesFromUris(context, uris);
            return true;
        }
        else
        {
            ClipData clipData = resultData.getClipData();
            if(clipData != null)
            {
                int count = clipData.getItemCount();
                if(count > 0)
                {
                    Uri[] uris = new Uri[count];
                    for(int i = 0; i < count; i++)
                    {
                        ClipData.Item item = clipData.getItemAt(i);
                        // An item without a URI still gets a slot, which getFileFromUri turns into
                        // a null entry.
                        uri = item.getUri();
                        uris[i] = uri;
                    }
                    // true means the selection was replaced, even if every entry failed to
                    // resolve.
                    this.selectedFiles = getFilesFromUris(context, uris);
                    return true;
                }
            }
        }

        // Neither data nor a non-empty ClipData was present, so selectedFiles is left unchanged.
        return false;
    }

    /**
     * Same checks as onActivityResult, for a caller that has already taken the URI out of the
     * result intent.
     */
    public boolean onActivityResultUri(Context context, int requestCode, int resultCode,
                                       Uri uri)
    {
        DebugLog.logDebugFormat(logTag, "onActivityResult(): requestCode = %d, resultCode = %d",
                requestCode, resultCode);

        if(context == null)
        {
            DebugLog.logError(logTag, "context should not be null");
            return false;
        }

        if(requestCode != 1003)
        {
            DebugLog.logWarn(logTag, "requestCode is not the file chooser");
            return false;
        }

        if(resultCode != Activity.RESULT_OK)
        {
            DebugLog.logWarnFormat(logTag, "result is not OK. code = %d", resultCode);
            return false;
        }

        // Only a single URI is handled here; a null URI keeps the previous selection.
        if(uri != null)
        {
            Uri[] uris = new Uri[] { uri };
            this.selectedFiles = getFilesFromUris(context, uris);
            return true;
        }
        else
        {
            DebugLog.logWarn(logTag, "get selected files fail");
            return false;
        }
    }

    public boolean showFileChooser(Context context, String title, String[] mimeTypes,
                                    boolean allowMultiple)
    {
        DebugLog.logDebugFormatIfEnabled(logTag, "showFileChooser(): chooserTitle = %s", title);

        // A null context, empty title or empty type list aborts before any intent is built.
        if(context == null || TextUtils.isEmpty(title) ||
            mimeTypes == null || mimeTypes.length == 0)
        {
            DebugLog.logError(logTag, "argument is invalid");
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // before Android Q, make sure some app can handle the picker intent
        if (!WalletUtils.isAndroidQOrLater()) {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> cameraApps   = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if(cameraApps.size() == 0)
            {
                DebugLog.logError(logTag, "No any File Picker App");
                return false;
            }
        }

        // context must be an Activity; the result comes back to its onActivityResult with request
        // code 1003, which must then be forwarded to onActivityResult here.
        Activity activity = (Activity) context;
        activity.startActivityForResult(Intent.createChooser(intent, title),
                1003);
        return true;
    }

    /**
     * Unlike showFileChooser, always allows multiple selection, and the result is delivered to the
     * fragment's own onActivityResult.
     */
    public boolean showFileChooserFromFragment(Fragment fragment, String title, String[] mimeTypes)
    {
        DebugLog.logDebugFormat(logTag, "showFileChooser(): chooserTitle = %s", title);

        if(fragment == null || TextUtils.isEmpty(title) ||
                mimeTypes == null || mimeTypes.length == 0)
        {
            DebugLog.logError(logTag, "argument is invalid");
            return false;
        }

        FragmentActivity activity = fragment.getActivity();
        // A detached fragment or a finishing activity cannot start the picker, so false is
        // returned.
        if(activity == null || activity.isFinishing())
        {
            DebugLog.logWarn(logTag, "activity is null or finishing");
            return false;
        } else {

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            // before Android Q, make sure some app can handle the picker intent
            if (!WalletUtils.isAndroidQOrLater()) {
                PackageManager packageManager = activity.getPackageManager();
                List<ResolveInfo> cameraApps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (cameraApps.size() == 0) {
                    DebugLog.logError(logTag, "No any File Picker App");
                    return false;
                }
            }
            fragment.startActivityForResult(Intent.createChooser(intent, title),
                    1003);
            return true;
        }
    }

    /**
     * Returns the "_data" value of the first row matching the selection, or null when there is no
     * row, no cursor or any exception.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs)
    {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try
        {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst())
            {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        }
        catch(Exception ex)
        {
            return null;
        }
        finally
        {
            // The finally block closes the cursor on every path, including the early return of the
            // found value.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Same lookup as getDataColumn without a selection; failures print the stack trace and give
     * null, which createFileFromPath then passes through as null.
     */
    private String queryDataPath(Context context, Uri uri)
    {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try
        {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * On Q and later, resolves a URI by copying its content instead of relying on a storage path;
     * any other scheme, or an exception during the copy, gives null.
     */
    public File getFileFromUriApiQ(Uri uri, Context context) {
        DebugLog.logDebugIfEnabled(logTag, "getFileFromUri: uriToFileApiQ()");

        File file = null;

        //check uri format to avoid null
        if (uri != null) {
            // A file URI is returned directly, without the readability check of
            // createFileFromPath.
            if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                //If scheme is a File
                file = new File(uri.getPath());


            } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                //If scheme is a content: copy it into the cache directory
                try {
                    String fileName = toPlainFileName(FileUtils.getDisplayName(context, uri));
                    // Copies go to the app cache directory, not the documents cache directory used
                    // by the download branch in getFileFromUri.
                    File cacheDir = context.getCacheDir().getAbsoluteFile();
                    File fileCreated = FileUtils.createUniqueFile(fileName, cacheDir);
                    String filePath = null;
                    if (fileCreated != null) {
                        filePath = fileCreated.getAbsolutePath();
                        FileUtils.copyUriToFile(context, uri, filePath);
                    }
                    file = createFileFromPath(filePath);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return file;
    }
}
