package com.ixtazo.twipe_sdk.internal.ui.orientation;

import android.content.pm.ActivityInfo;

import androidx.fragment.app.Fragment;

import com.ixtazo.twipe_sdk.old.utils.TWUtils;

/**
 * A reader screen that keeps phones in portrait and lets tablets turn.
 */
public abstract class OrientedFragment extends Fragment {

    protected void setOrientation() {
        requireActivity().setRequestedOrientation(TWUtils.isTablet(requireContext())
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
