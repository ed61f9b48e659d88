package app.listener;

/**
 * Tells the host whether any file of a file list is selected.
 */
public interface FileFragmentListener {
    void onFileSelected(boolean selected);
}
