package com.netease.cc.cclivehelper.utils;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Fragment transactions in one place. Commits allow state loss, so a dialog asked for by a
 * callback that comes after the host saved its state is still shown instead of throwing.
 */
public class FragmentUtils {

    /**
     * A fragment that wants the back key first; return true when it has handled it.
     */
    public interface OnBackClickListener {
        boolean onBackClick();
    }

    /**
     * containerId 0 adds a fragment with no view container, which is how a DialogFragment shows
     * itself.
     */
    public static void add(FragmentManager fragmentManager, Fragment fragment, int containerId) {
        String tag = fragment.getClass().getName();
        if (containerId == 0) {
            fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        } else {
            fragmentManager.beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss();
        }
    }

    public static void replace(FragmentManager fragmentManager, Fragment fragment, int containerId) {
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, fragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    public static void showDialog(FragmentManager fragmentManager, DialogFragment dialogFragment) {
        add(fragmentManager, dialogFragment, 0);
    }

    /**
     * Offers the back key to the shown fragments, the last added first; true when one of them
     * handled it, so the activity must not go back itself.
     */
    public static boolean dispatchBackPress(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isResumed() && !fragment.isHidden()
                    && fragment instanceof OnBackClickListener
                    && ((OnBackClickListener) fragment).onBackClick()) {
                return true;
            }
        }
        return false;
    }
}
