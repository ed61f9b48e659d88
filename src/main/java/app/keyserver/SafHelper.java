/*
 * Opens documents through the Storage Access Framework on behalf of a Fragment. The constructor
 * registers two result launchers for the fragment. openFile then starts the system picker, and the
 * picked document's URI reaches the ResultListener through handleOpenResult. Results are dropped
 * while no listener is set.
 */
package app.keyserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import app.util.DebugLog;

public class SafHelper {
  private static final String TAG = DebugLog.getTagPrefix() + "SAFHelper";

  private final Fragment fragment;
  private final Context context;

  private ActivityResultLauncher<Intent> openLauncher;
  private ActivityResultLauncher<Intent> createLauncher;
  private ResultListener listener;

  public interface ResultListener {
    void onFileOpened(Uri uri);
    void onFileCreated(Uri uri);
  }

  /**
   * Must run before the fragment is started, since registerForActivityResult throws
   * IllegalStateException after that; requireContext also throws if the fragment is not attached.
   */
  public SafHelper(Fragment fragment) {
    this.fragment = fragment;
    this.context = fragment.requireContext();

    registerLaunchers();
  }

  private void registerLaunchers() {
    openLauncher = fragment.registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> handleOpenResult(result)
    );

    createLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        result -> handleCreateResult(result)
    );
  }

  /**
   * A cancelled result, or one with no data Intent, is ignored. The URI from data.getData() is
   * passed on as is and may be null.
   */
  private void handleOpenResult(ActivityResult result) {
    if (result.getResultCode() == Activity.RESULT_OK) {
      Intent data = result.getData();
      if (data != null && listener != null) {
        listener.onFileOpened(data.getData());
      }
    }
  }

  private void handleCreateResult(ActivityResult result) {
    if (result.getResultCode() == Activity.RESULT_OK) {
      Intent data = result.getData();
      if (data != null && listener != null) {
        listener.onFileCreated(data.getData());
      }
    }
  }


  public void openFile(String mimeType) {
    DebugLog.logDebugIfEnabled(TAG, "openFile()");
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(mimeType != null ? mimeType : "*/*");
    openLauncher.launch(intent);
  }

  public void setListener(ResultListener listener) {
    this.listener = listener;
  }
}
