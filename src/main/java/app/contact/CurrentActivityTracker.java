/*
 * Holds a weak reference to whichever Activity callers last registered, and answers whether that
 * activity is a given screen type that is not finishing. The single instance is created eagerly
 * when the class loads. The is*Active checks all read through getActivity, so they depend on
 * setActivity having been called with the current screen.
 */
package app.contact;

import android.app.Activity;

import bramevio.trueme.example.NFCExampleActivity;
import bramevio.trueme.ui.main.AccountDisableActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.main.R2AppExitActivity;
import bramevio.trueme.ui.main.RootDetectedActivity;

import java.lang.ref.WeakReference;

public class CurrentActivityTracker {
    private static CurrentActivityTracker instance = new CurrentActivityTracker();
    /**
     * Weak, so the tracker never keeps a destroyed activity alive; null until setActivity is first
     * called.
     */
    private WeakReference activityRef;

    private CurrentActivityTracker(){}

    //Get the only object available
    public static CurrentActivityTracker getInstance(){
        return instance;
    }

    /**
     * Returns null both before any setActivity call and after the referenced activity has been
     * garbage collected.
     */
    public Activity getActivity(){
        if(activityRef != null){
            return (Activity)activityRef.get();
        }else{
            return null;
        }
    }

    public boolean isLocked(){
        return false;
    }

    public boolean isAccountDisableActive() {
        Activity activity = this.getActivity();
        // True only for a matching, non-finishing activity; a null activity fails instanceof and
        // yields false, as in every sibling check.
        return activity instanceof AccountDisableActivity ? !activity.isFinishing() : false;
    }

    public boolean isMainActivityActive() {
        Activity activity = this.getActivity();
        return activity instanceof MainActivity ? !activity.isFinishing() : false;
    }

    public boolean isNfcExampleActive() {
        Activity activity = this.getActivity();
        return activity instanceof NFCExampleActivity ? !activity.isFinishing() : false;
    }

    public boolean isR2AppExitActive() {
        Activity activity = this.getActivity();
        return activity instanceof R2AppExitActivity ? !activity.isFinishing() : false;
    }

    public boolean isRootDetectedActive() {
        Activity activity = this.getActivity();
        return activity instanceof RootDetectedActivity ? !activity.isFinishing() : false;
    }

    public void setActivity(Activity activity){
        // Each call replaces the previous reference; there is no unregister step.
        activityRef = new WeakReference<>(activity);
    }

}
