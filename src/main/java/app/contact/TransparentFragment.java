/*
 * Inflates the fragment_transparent layout and keeps no state of its own. Most lifecycle callbacks
 * only log their name under logTag and then defer to BaseFragment.
 */
package app.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bramevio.trueme.ui.widget.BaseFragment;

import app.util.DebugLog;

import com.fiziico.r2.R;

public class TransparentFragment extends BaseFragment {
    private static final String logTag = DebugLog.getTagPrefix() + "TransparentFragment";

    /**
     * Public no-argument constructor that Android uses to recreate the fragment.
     */
    public TransparentFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, leaving that to the fragment manager.
        return inflater.inflate(R.layout.fragment_transparent, container, false);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(logTag, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.logDebug(logTag, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        DebugLog.logDebug(logTag, "onPause()");
        super.onPause();
    }
    @Override
    public void onResume() {
        DebugLog.logDebug(logTag, "onResume()");
        super.onResume();
    }
    @Override
    public void onStart() {
        DebugLog.logDebug(logTag, "onStart()");
        super.onStart();
    }
    @Override
    public void onStop() {
        DebugLog.logDebug(logTag, "onStop()");
        super.onStop();
    }

    /**
     * Adds nothing to the base class; no views in the layout are looked up.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
