package app.viewer;

import android.os.Bundle;

/**
 * Both take the source bundle unchanged; the presenter decides which one is called.
 */
public interface FileViewerView {

    // Input data into activity
    void loadDocument(Bundle data);
    void loadImage(Bundle data);
}
