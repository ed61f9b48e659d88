/*
 * Declares what a file list screen must offer its presenter and adapter: loading files by type and
 * subfolder, selection and edit mode, sorting, opening and importing items, popup menu actions,
 * messages, and attaching or releasing a video player.
 */
package app.filelist;

import androidx.recyclerview.widget.RecyclerView;

import base.BaseView;

import bramevio.trueme.model.listeners.OnImportFileCallback;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.util.List;

public interface FileListView extends BaseView {
    void loadFiles(int fileType, String subFolder);
    void destroy();
    void onRegisterReceiver();
    /**
     * Called while a row is bound, so the view fills holder from item at the given adapter
     * position.
     */
    void bindViewHolder(RecyclerView.ViewHolder holder, FileItem item, int position);
    void clearSelection();
    void dismissDialog();
    void refreshList();
    void releasePlayer();
    void selectItem(FileItem item);
    void setSortOrder(int sort);
    void showMessage(int what, String msg);
    boolean isEditMode();
    List getSelectedItems();
    void importFiles(List files, String where, OnImportFileCallback callback);
    void openItem(FileItem item, int position, String callerActivity);
    void onMenuAction(FileGridFragment.FileItemViewHolder holder, FileItem fileItem, int popId);
    void attachPlayer(SimpleExoPlayer videoPlayer, SimpleExoPlayerView exoPlayer);
}
