/*
 * Shows a PDF inside a fragment, taking the bytes either from the arguments or by decrypting the
 * file at a given path on a background executor. A weakly-referenced handler created in onCreate
 * drives the work: onViewCreated posts the first step, decryption posts LOAD_BUFFER_TO_VIEW, and
 * failures post FAIL_MESSAGE, so view updates run on the handler's thread. Before a path is
 * decrypted, remote file infos are checked, and a removed copy shows a dialog instead of the
 * document. The PDFView callbacks size a page counter, ask for a password on a password error, and
 * reveal a share button that picks a contact and sends the file after ownership and block-list
 * checks.
 */
package app.filelist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3FileQuota;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SecureFileManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.X3Manager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.clans.fab.FloatingActionButton;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import util.FileUtils;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;
import crypto.FileCryptoManager;
import callback.DecryptCallback;

public class PdfViewerFragment extends BaseFragment implements OnLoadCompleteListener, OnPageChangeListener, OnErrorListener,
                                                               OnRenderListener, OnPageScrollListener {

    private static final String TAG_CLASS = "#_PdfViewerFragment";

    private PDFView pdfView;
    private TextView openFailedText;

    private TextView pageCountText;

    /**
     * Its visibility is set in loadComplete from shareEnabled.
     */
    private FloatingActionButton floatingButton;

    /**
     * Message codes handled by MessageHandler; each code runs one fragment method on the handler's
     * thread.
     */
    private static class MessageId {
        static final int FAIL_MESSAGE = 1;
        static final int LOAD_FILE_TO_BUFFER = 2;
        static final int LOAD_BUFFER_TO_VIEW = 3;
        static final int HIDE_PAGE_NUMBER = 4;
    }

    private MessageHandler handler;

    /**
     * Holds the fragment through a WeakReference, so queued or delayed messages don't keep it
     * reachable; a message that arrives after the fragment is gone is logged and dropped.
     */
    private static class MessageHandler extends Handler {
        private WeakReference activityRef;

        MessageHandler(PdfViewerFragment fragment) {
            activityRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final PdfViewerFragment fragment = (PdfViewerFragment) activityRef.get();
            if (fragment == null || msg == null) {
                DebugLog.logWarn(TAG_CLASS, "MsgHandler: fragment or msg is null");
                return;
            }
            // Also drops messages once the host activity is missing or finishing, so queued work
            // doesn't touch a dead view.
            if (fragment.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG_CLASS, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }

            DebugLog.logDebugFormat(TAG_CLASS, "MsgHandler: msg = %d", msg.what);
            // Codes outside MessageId fall through the switch with no effect.
            switch (msg.what) {
                case MessageId.FAIL_MESSAGE:
                    fragment.showFailMsg();
                    break;
                case MessageId.LOAD_FILE_TO_BUFFER:
                    fragment.openFileToBuffer();
                    break;
                case MessageId.LOAD_BUFFER_TO_VIEW:
                    fragment.loadBufferToView();
                    break;
                case MessageId.HIDE_PAGE_NUMBER:
                    fragment.hidePageNumber();
                    break;
            }
        }
    }

    /**
     * Read from the share_button_status argument; loadComplete uses it to show or hide the share
     * button.
     */
    private boolean shareEnabled;


    /**
     * First page number shown by the counter; it stays 1 and is the base that onPageScrolled adds
     * to its computed offset.
     */
    private int startPage = 1;

    /**
     * Page count set by onInitiallyRendered; -1 until then.
     */
    private int pageTotal = -1;
    /**
     * Share of the scroll position that one page takes, computed in onInitiallyRendered; -1 until
     * then.
     */
    private float positionBaseOffset = -1;
    /**
     * Path of the file inside the app; null when the PDF arrives only as bytes through the
     * arguments.
     */
    private String filePath;
    /**
     * PDF bytes fed to PDFView; set in onCreate from the byte-array map or by the decrypt callback
     * on the background thread, then read on the handler's thread.
     */
    private byte[] buffer;

    /**
     * Built on a password error; onDestroy dismisses it and onPause clears the text typed into
     * passwordInput.
     */
    private AlertDialog passwordDialog;
    private EditText passwordInput;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pdf_viewer_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG_CLASS, "onCreate()");

        super.onCreate(savedInstanceState);

        FabricEvents.openPdfEvent();

        // Created here, before onViewCreated posts to it, so the handler is bound to the looper of
        // the thread that runs the lifecycle.
        this.handler = new MessageHandler(this);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            this.filePath = bundle.getString("file_original_path");
            this.shareEnabled = bundle.getBoolean("share_button_status");

            // A non-empty map key means the caller left the PDF bytes in SecureFileManager's
            // byte-array map, and they are taken from there.
            final String mapKey = bundle.getString("extra_data_byte_array_map_key");
            if (!TextUtils.isEmpty(mapKey)) {
                DebugLog.logDebugFormatIfEnabled(TAG_CLASS, "onCreate: mapKey = %s", mapKey);
                this.buffer = SecureFileManager.getInstance().getFileDataFromByteArrayMap(mapKey);
                if (this.buffer != null) {
                    Log.d(TAG_CLASS, "onCreate: pdf file data is not null");
                } else {
                    Log.e(TAG_CLASS, "onCreate: pdf file data should not be null");
                }
            }

            // A null path makes the bytes the only source; onViewCreated branches on this same
            // test.
            if (this.filePath == null) {
                Log.i(TAG_CLASS, "original file path is null => view outer app source case");
            } else {
                Log.i(TAG_CLASS, "original file path is not null => view inner app source case");
            }
        } else {
            DebugLog.logError(TAG_CLASS, "onCreate: bundle should not be null");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.openFailedText = (TextView) view.findViewById(R.id.open_failed_text);

        this.pageCountText = (TextView) view.findViewById(R.id.page_count_text);

        final FloatingActionButton button = (FloatingActionButton) view.findViewById(R.id.pdf_floating_button);
        // Share flow: an empty contact list ends with a toast; a file with an owner link hash is
        // checked remotely before the contact picker opens; any other file only gets the
        // block-list check, which shows the ownership dialog when its SHA-256 is listed.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final List<ContactShortcut> contactList = SwitchboardManager.getInstance(getActivity()).getValidContactList();
                if (contactList == null || contactList.size() == 0) {
                    DebugLog.logWarn(TAG_CLASS, "pdf floating button: onClick: contact list is empty");
                    showToastFromResource(R.string.contact_list_empty);
                    return;
                }

                final String originalPath = PdfViewerFragment.this.filePath;
                // The link-to-parent hash names the remote record queried below; empty means the
                // file has none.
                String tempFileName = SwitchboardManager.getInstance().getX3FileOwnerLinkToParentHash(originalPath);
                if (!TextUtils.isEmpty(tempFileName)) {

                    final String fileName = tempFileName;
                    final List<String> list = new ArrayList<>();
                    list.add(fileName);
                    X3Manager.getInstance().getX3FileInfos(list, new DefaultCallback() {
                        @Override
                        public void onSucceeded(Object result) {
                            DebugLog.logDebugIfEnabled(TAG_CLASS, "getX3FileInfos: onSucceeded()");

                            boolean existCannotDecryptOut = false;

                            final GetFileInfoResp getFilesResp = (GetFileInfoResp) result;
                            if (getFilesResp != null && getFilesResp.files != null && getFilesResp.files.length > 0) {
                                final X3FileQuota[] files = getFilesResp.files;
                                // Primary entries are skipped; the first other entry without
                                // decryptOut blocks sharing and stops the loop.
                                for (final X3FileQuota item : files) {
                                    if (SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(item.fileSha1)) {
                                        continue;
                                    }
                                    if (!item.decryptOut) {
                                        existCannotDecryptOut = true;
                                        break;
                                    }
                                }
                            }

                            // A null or empty response leaves the flag false, so the picker still
                            // opens; its result returns to onActivityResult with request code
                            // 1002.
                            if (existCannotDecryptOut) {
                                showDialogFragment(createCannotShareDialog(fileName));
                            } else {
                                final Intent intent = new Intent(getActivity(), ContactPickerActivity.class);
                                intent.putExtra("contact_picker_type", "forward_file");
                                startActivityForResult(intent, 1002);
                            }
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            DebugLog.logDebugIfEnabled(TAG_CLASS, "getX3FileInfos: onFailed()");

                            // When the lookup fails the picker is not opened; the ownership dialog
                            // appears only if the file's SHA-256 is on the block list.
                            final String sha = FileUtils.sha256Checksum(filePath);
                            if (!TextUtils.isEmpty(sha) && SharedPrefManager.getInstance().isR2FiletBlockList(sha)) {
                                Context context = ApplicationContextHelper.getInstance().getContext();
                                showDialogFragment(createGenericFailDialog(null,
                                        context.getString( R.string.dialog_title_file_ownership),
                                        context.getString(R.string.dialog_message_file_ownership)));
                            }
                        }
                    });

                    // Returning here means the block-list check below runs only for files with no
                    // link hash.
                    return;
                }

                final String sha = FileUtils.sha256Checksum(PdfViewerFragment.this.filePath);
                if (!TextUtils.isEmpty(sha) && SharedPrefManager.getInstance().isR2FiletBlockList(sha)) {
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    showDialogFragment(createGenericFailDialog(null,
                            context.getString( R.string.dialog_title_file_ownership),
                            context.getString(R.string.dialog_message_file_ownership)));
                }
            }
        });

        this.floatingButton = button;

        this.pdfView = (PDFView) view.findViewById(R.id.pdf_view);

        // Tints the file icon red when the file matches remote info by name prefix, or by file
        // name or link hash.
        if (!TextUtils.isEmpty(this.filePath)) {
            final ImageView fileIcon = (ImageView) view.findViewById(R.id.file_item_x3);

            final String fileName = WalletUtils.getFileName(this.filePath);
            S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(fileName);
            if (s3P2PFileInfo != null) {
                fileIcon.setVisibility(View.VISIBLE);
                fileIcon.setColorFilter(getContext().getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                DebugLog.logInfo(TAG_CLASS, "onViewCreated: s3P2PFileInfo = " + new Gson().toJson(s3P2PFileInfo));
            } else {
                fileIcon.setVisibility(View.GONE);
            }

            String tempFileName = SwitchboardManager.getInstance().getX3FileOwnerLinkToParentHash(this.filePath);
            // Looks up by file name first and falls back to the link hash when that finds nothing.
            X3FileQuota x3FileQuota = SwitchboardManager.getInstance().getX3FileInfoByPath(WalletUtils.getFileName(this.filePath));
            if (x3FileQuota == null) {
                x3FileQuota = SwitchboardManager.getInstance().getX3FileInfo(tempFileName);
            }
            if (x3FileQuota != null) {
                fileIcon.setVisibility(View.VISIBLE);
                fileIcon.setColorFilter(getContext().getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                DebugLog.logInfo(TAG_CLASS, "onViewCreated: x3FileQuota = " + new Gson().toJson(x3FileQuota));
            }
        }

        // Each branch posts a message instead of calling directly, so loading starts from the
        // handler after view creation returns.
        if (this.filePath == null) {
            if (this.buffer != null) {
                this.handler.sendEmptyMessage(MessageId.LOAD_BUFFER_TO_VIEW);
            } else {
                DebugLog.logError(TAG_CLASS, "mOriginalFilePath is null and mBuffer is null. Open failed");
                this.handler.sendEmptyMessage(MessageId.FAIL_MESSAGE);
            }
        } else {
            this.handler.sendEmptyMessage(MessageId.LOAD_FILE_TO_BUFFER);
        }
    }

    /**
     * Creates the dialog shown when the file may not be shared.
     */
    private MessageDialogFragment createCannotShareDialog(String tag) {
        final Context context = ApplicationContextHelper.getInstance().getContext();
        DebugLog.logDebug(TAG_CLASS, "getCannotDecryptOutDialogFragment()");

        // Returns null when the application context is missing; the caller hands the result
        // straight to showDialogFragment.
        if (context == null) {
            DebugLog.logError(TAG_CLASS, "context should not be");
            return null;
        }

        final MessageDialogFragment dialogFragment = new MessageDialogFragment();
        // Confirm hides the dialog and finishes the host activity, and the two-argument confirm
        // delegates to it; the cancel button only hides the dialog; cancelling the dialog itself
        // only logs.
        dialogFragment.setListener(new MessageDialogFragment.DialogListener() {
            @Override
            public void onClickConfirmButton(String tag) {
                DebugLog.logDebug(TAG_CLASS, "HideDialog: onClickConfirmButton()");
                hideDialog();
                finishHostActivity();
            }

            @Override
            public void onClickConfirmButton(String tag, String email) {
                onClickConfirmButton(tag);
            }

            @Override
            public void onCancelButton(String tag) {
                DebugLog.logDebug(TAG_CLASS, "HideDialog: onCancelButton()");
                hideDialog();
            }

            @Override
            public void onCancelDialog(String tag) {
                DebugLog.logDebug(TAG_CLASS, "HideDialog: onCancelDialog()");
            }
        });

        final Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", tag);
        bundle.putBoolean("support_description", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_cannot_share_file));
        bundle.putString("description_text", context.getString(R.string.dialog_message_cannot_share_file));
        // With a known owner hash the dialog asks for no cancel button and an OK confirm;
        // otherwise it asks for a cancel button and a dismiss confirm.
        if (SwitchboardManager.getInstance().hasX3FileOwnerHash(tag)) {
            bundle.putBoolean("support_cancel_button", false);
            bundle.putString("confirm_button_text", context.getString(R.string.ok));
        } else {
            bundle.putBoolean("support_cancel_button", true);
            bundle.putString("confirm_button_text", context.getString(R.string.button_dismiss));
        }
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Creates the dialog shown when the copy of this file has been removed.
     */
    private MessageDialogFragment createRemoveCopyDialog(String tag) {
        final Context context = ApplicationContextHelper.getInstance().getContext();
        DebugLog.logDebug(TAG_CLASS, "getRemoveCopyDialogFragment()");

        if (context == null) {
            DebugLog.logError(TAG_CLASS, "context should not be");
            return null;
        }

        final MessageDialogFragment dialogFragment = new MessageDialogFragment();
        // Uses cancelListener, so confirm and the cancel button both finish the host activity.
        dialogFragment.setListener(this.cancelListener);

        final Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", tag);
        bundle.putBoolean("support_description", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_cannot_share_file));
        bundle.putString("description_text", context.getString(R.string.dialog_message_x3_file_deleted));
        // Asks for no cancel button here, though the cancel text is still supplied below.
        bundle.putBoolean("support_cancel_button", false);
        bundle.putString("confirm_button_text", context.getString(R.string.ok));

        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Shared listener in which confirm and the cancel button both hide the dialog and finish the
     * host activity; cancelling the dialog itself only logs.
     */
    private MessageDialogFragment.DialogListener cancelListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onClickConfirmButton(String tag, String email) {
            onClickConfirmButton(tag);
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG_CLASS, "HideDialog: onClickConfirmButton()");
            hideDialog();
            finishHostActivity();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG_CLASS, "HideDialog: onCancelDialog()");
        }

        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG_CLASS, "HideDialog: onCancelButton()");
            onClickConfirmButton(tag);
        }
    };

    @Override
    public void onPause() {
        Log.i(TAG_CLASS, "onDestroy()");

        // No password prompt has been shown yet, so there is nothing to clear.
        if (this.passwordInput == null) {
            super.onPause();
            return;
        }

        // When the password field has focus, the keyboard is hidden and the typed password is
        // cleared so it isn't left in the field while paused.
        if (this.passwordInput.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            passwordInput.clearFocus();
            passwordInput.getText().clear();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG_CLASS, "onDestroy()");
        // Passing null removes every pending message, including a delayed HIDE_PAGE_NUMBER, so
        // none reach the fragment after destroy.
        this.handler.removeCallbacksAndMessages(null);
        if (this.passwordDialog != null) {
            this.passwordDialog.dismiss();
        }
        super.onDestroy();
    }

    private void openFileToBuffer() {
        DebugLog.logDebug(TAG_CLASS, "openFileToBuffer()");

        // An empty path does nothing here.
        if (!TextUtils.isEmpty(this.filePath)) {
            DebugLog.logDebugIfEnabled(TAG_CLASS, "originalPath = " + this.filePath);

            // The link hash is the key that getX3FileInfos is asked about below.
            String tempFileName = SwitchboardManager.getInstance().getX3FileOwnerLinkToParentHash(this.filePath);

            if (TextUtils.isEmpty(tempFileName)) {
                loadPdfToBuffer();
            }



            List<String> list = new ArrayList();
            list.add(tempFileName);

            X3Manager.getInstance().getX3FileInfos(list, new DefaultCallback() {
                @Override
                public void onSucceeded(Object result) {
                    DebugLog.logDebug(TAG_CLASS, "getX3FileInfos()");
                    boolean canOpen = true;

                    X3FileQuota optX3FileQuota = null;

                    GetFileInfoResp getFilesResp = (GetFileInfoResp) result;
                    if (getFilesResp != null && getFilesResp.files != null && getFilesResp.files.length > 0) {
                        X3FileQuota[] files;
                        // Any non-primary entry flagged removeCopy forbids opening; when several
                        // match, the last one is kept for deletion.
                        for (X3FileQuota item : files = getFilesResp.files) {
                            if (!SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(item.fileSha1) && item.removeCopy) {
                                canOpen = false;
                                optX3FileQuota = item;
                            }
                        }
                    }
                    // A removed copy shows the remove-copy dialog, whose buttons finish the
                    // activity, and asks X3Manager to delete that entry; otherwise decryption
                    // starts.
                    if (!canOpen) {
                        showDialogFragment(createRemoveCopyDialog(tempFileName));
                        if (optX3FileQuota != null) {
                            X3Manager.getInstance().deleteRemoveCopyFile(optX3FileQuota);
                        }
                    } else {
                        loadPdfToBuffer();
                    }
                }

                @Override
                public void onFailed(RestfulError error) {
                    // A failed lookup still goes on to decrypt and open the file.
                    loadPdfToBuffer();
                }
            });
        }
    }

    @Override
    public void onError(Throwable t) {
        Log.w(TAG_CLASS, "onError: " + t.getMessage());
        // A password error from the PDF library opens a password prompt; any other error shows the
        // failure text through the handler.
        if (t.getMessage().contains("Password required or incorrect password")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pdf_password);

            passwordInput = new EditText(getActivity());
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInput.setSelection(passwordInput.getText().length());
            builder.setView(passwordInput);
            builder.setCancelable(false);
            // Reloads the same buffer with the typed password and the same listeners; a wrong
            // password comes back through onError and builds a new prompt.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (PdfViewerFragment.this.buffer != null) {
                        DebugLog.logInfoIfEnabled(TAG_CLASS, "buffer not null");
                        pdfView.fromBytes(buffer).password(passwordInput.getText().toString())
                                .onLoad(PdfViewerFragment.this)
                                .onPageChange(PdfViewerFragment.this)
                                .onPageScroll(PdfViewerFragment.this).onError(PdfViewerFragment.this)
                                .onRender(PdfViewerFragment.this).load();

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                    }
                }
            });
            // Cancel only hides the keyboard; no load is attempted.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(TAG_CLASS, "cancel on clicked");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                }
            });

            // show() returns the dialog, which is kept so onDestroy can dismiss it.
            this.passwordDialog = builder.show();
            this.passwordInput.requestFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the keyboard open for the focused password field.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        } else {
            DebugLog.logError(TAG_CLASS, "onError: open file failed");
            this.handler.sendEmptyMessage(MessageId.FAIL_MESSAGE);
        }
    }

    @Override
    public void loadComplete(int nbPages) {
        Log.i(TAG_CLASS, "loadComplete: pages = " + nbPages);
        // Runs once the document has loaded; it reveals the view and applies shareEnabled to the
        // share button.
        this.pdfView.setVisibility(View.VISIBLE);
        if (this.shareEnabled) {
            floatingButton.setVisibility(View.VISIBLE);
        } else {
            floatingButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        Log.i(TAG_CLASS, "onPageChanged: page = " + page + ", pageCount = " + pageCount);
    }

    @Override
    public void onPageScrolled(int page, float position) {
        Log.i(TAG_CLASS, "onPageScrolled: page = " + page + ", positionOffset = " + position + ", mPositionBaseOffset = " + this.positionBaseOffset);

        final String pageNumber;
        // The ends 0 and 1 map straight to the first and last page; between them the page is
        // startPage plus position divided by positionBaseOffset, truncated. With an offset of 1/3
        // and 5 pages, position 0.5 gives 1.5 + 1 = 2.5, shown as 2/5.
        if (position == 0.0) {
            pageNumber = " " + String.valueOf(startPage) + "/" + pageTotal + " ";
        } else if (position == 1.0) {
            pageNumber = " " + String.valueOf(pageTotal) + "/" + pageTotal + " ";
        } else {
            int currentPage = (int) (position / positionBaseOffset + startPage);
            pageNumber = " " + String.valueOf(currentPage) + "/" + pageTotal + " ";
        }

        this.pageCountText.setVisibility(View.VISIBLE);
        this.pageCountText.setText(pageNumber);

        // Restarts the five-second timer that hides the counter, so it stays up while scrolling
        // continues.
        this.handler.removeMessages(MessageId.HIDE_PAGE_NUMBER);
        this.handler.sendEmptyMessageDelayed(MessageId.HIDE_PAGE_NUMBER, 5000L);
    }

    @Override
    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
        Log.i(TAG_CLASS, "onInitiallyRendered: pages = " + nbPages + ", pageWidth = " + pageWidth + ", pageHeight = " + pageHeight);

        // The display height in pixels is compared with the rendered page height.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        this.pageTotal = nbPages;

        // base estimates how many pages fit on screen, and the offset is 1 over the pages left to
        // scroll. With a screen of 2000, a page height of 1000 and 5 pages, base is 2, then 5 - 2
        // = 3, so the offset is 1/3. When more pages fit than exist, such as 4 for 2 pages, base
        // becomes 1 and the offset 1.
        float base = height / pageHeight;
        if (base > nbPages) {
            base = 1;
        } else {
            base = nbPages - base;
        }
        this.positionBaseOffset = 1 / base;

        // The counter starts at startPage over the new total.
        String pageNumber = " " + String.valueOf(startPage) + "/" + pageTotal + " ";
        this.pageCountText.setText(pageNumber);
        this.pageCountText.setVisibility(View.VISIBLE);
    }

    private void showFailMsg() {
        DebugLog.logDebug(TAG_CLASS, "showFailMsg()");
        this.openFailedText.setVisibility(View.VISIBLE);
    }

    private void hidePageNumber() {
        DebugLog.logDebug(TAG_CLASS, "hidePageNumber()");
        // INVISIBLE keeps the counter's layout space, so showing it again doesn't shift the
        // layout.
        this.pageCountText.setVisibility(View.INVISIBLE);
    }

    private void loadPdfToBuffer() {
        DebugLog.logDebug(TAG_CLASS, "loadPdfToBuffer()");

        // Decryption runs on the background executor; results come back through the handler, so
        // the view is touched on the handler's thread.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG_CLASS, "loadPdfToBuffer: exeRunnable");
                FileCryptoManager.getInstance(getActivity()).decryptFile(PdfViewerFragment.this.filePath, new DecryptCallback() {
                    // A temp-path result is only logged; the view loads only from a byte-array
                    // result.
                    @Override
                    public void onDecrypted(String tempFilePath) {
                        Log.d(TAG_CLASS, "loadPdfToBuffer: onDecrypted, tempPath");
                    }

                    @Override
                    public void onDecrypted(byte[] data) {
                        Log.i(TAG_CLASS, "loadPdfToBuffer: onDecrypted, buf size = " + data.length);
                        // The buffer is stored before the message is posted, so loadBufferToView
                        // finds it.
                        PdfViewerFragment.this.buffer = data;
                        PdfViewerFragment.this.handler.sendEmptyMessage(MessageId.LOAD_BUFFER_TO_VIEW);
                    }

                    @Override
                    public void onFailed(int errorCode, String reason) {
                        Log.i(TAG_CLASS, "loadPdfToBuffer: onFailed, error = " + errorCode + ", reason = " + reason);
                        // Decryption failure shows the failure text through the handler.
                        PdfViewerFragment.this.handler.sendMessage(PdfViewerFragment.this.handler.obtainMessage(MessageId.FAIL_MESSAGE));
                    }
                });
            }
        });
    }

    private void loadBufferToView() {
        DebugLog.logDebug(TAG_CLASS, "loadBufferToView()");

        // A missing view or buffer stops loading with only a log entry.
        if (this.pdfView == null) {
            DebugLog.logError(TAG_CLASS, "loadBufferToView: PDFView should not be null");
            return;
        }
        if (this.buffer == null) {
            DebugLog.logError(TAG_CLASS, "loadBufferToView: Buffer should not be null");
            return;
        }
        // Registers this fragment for load, page, scroll, error and render callbacks; the password
        // retry in onError repeats the same chain with a password added.
        this.pdfView.fromBytes(this.buffer).onLoad(this).onPageChange(this)
                .onPageScroll(this)
                .onError(this)
                .onRender(this).load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG_CLASS, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);

        switch (requestCode) {
            // 1002 is the contact picker opened by the share button.
            case 1002:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    DebugLog.logInfo(TAG_CLASS, "onActivityResult: contact picked");

                    // The picked SIP account is resolved to a contact and the file at filePath is
                    // sent to it; the toast with the username appears only when the contact was
                    // found.
                    final String sipAccount = data.getStringExtra("selected_sip_account");
                    final ContactShortcut receiverContact = SwitchboardManager.getInstance(getContext()).getContactBySipAccountFromMap(sipAccount);

                    SecureFileManager.getInstance().sendSecureFileV2(receiverContact, this.filePath, null);

                    if (receiverContact == null) {
                        DebugLog.logError(TAG_CLASS, "onActivityResult: receiverContact is null");
                    } else {
                        showToast(getString(R.string.file_sent_to) + " " + receiverContact.getUsername());
                    }
                }
                break;

            // Other request codes go to the base class.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
