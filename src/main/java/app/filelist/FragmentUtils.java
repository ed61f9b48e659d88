package app.filelist;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.l_2;
import androidx.fragment.app.v_2;

import app.util.DebugLog;

/**
 * Fragment transaction helpers. Any exception from building or committing a transaction is printed
 * and swallowed, so callers get no failure signal.
 */
public abstract class FragmentUtils {

    public static void addFragment(int id, l_2 fragmentManager, Fragment fragment, boolean addTag) {

        try {
            v_2 transaction = fragmentManager.m();
            transaction.q(id, fragment);
            // addTag only decides whether g(null) is called before the commit.
            if (addTag) {
                transaction.g(null);
            }

            transaction.j();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing on first creation, when the state is null. On recreation it reuses the fragment
     * already registered at id.
     */
    public static void setRotateFragment(int id, l_2 fragmentManager, boolean addTag, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            DebugLog.logDebug("#_FragmentUtils", "setRotateFragment: savedInstanceState != null");
            Fragment fragment = fragmentManager.h0(id);

            try {
                v_2 transaction = fragmentManager.m();
                transaction.q(id, fragment);
                if (addTag) {
                    transaction.g(null);
                }

                transaction.j();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
