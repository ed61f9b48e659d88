/*
 * Static helpers that put a fragment into a container with a replace transaction, optionally on
 * the back stack, and print rather than rethrow any exception.
 */
package app.filelist;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.DebugLog;

public abstract class FragmentUtils {

    public static void addFragment(int id, FragmentManager fragmentManager, Fragment fragment, boolean addTag) {

        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(id, fragment);
            // addTag only decides whether the transaction goes on the back stack.
            if (addTag) {
                transaction.addToBackStack(null);
            }

            // commitAllowingStateLoss lets the commit run after the activity has saved its state,
            // where commit would throw; the change may then be lost on restore.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only when savedInstanceState is non-null, as after a re-creation: it looks up the
     * fragment already in container id and replaces it with itself, so a first launch does
     * nothing.
     */
    public static void setRotateFragment(int id, FragmentManager fragmentManager, boolean addTag, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            DebugLog.logDebug("#_FragmentUtils", "setRotateFragment: savedInstanceState != null");
            Fragment fragment = fragmentManager.findFragmentById(id);

            try {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(id, fragment);
                if (addTag) {
                    transaction.addToBackStack(null);
                }

                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
