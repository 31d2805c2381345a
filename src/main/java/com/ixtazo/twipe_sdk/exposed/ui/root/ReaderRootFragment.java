/*
 * Hosts the reader's screens in one child container. onCreateView sets up preferences and returns
 * a bare FrameLayout with a fixed id. Each open method adds a new fragment into that id and
 * records it on the child back stack under a tag, so popFragment removes the screen added most
 * recently. Screens are added rather than replaced, so the ones below stay alive and show again
 * when the top one is popped.
 */
package com.ixtazo.twipe_sdk.exposed.ui.root;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.ixtazo.twipe_sdk.R;
import com.ixtazo.twipe_sdk.internal.ui.image.root.ImageViewerFragment;
import com.ixtazo.twipe_sdk.internal.ui.image.root.ImageViewerFragmentArguments;
import com.ixtazo.twipe_sdk.internal.ui.lightbox.root.ArticleLightBoxFragment;
import com.ixtazo.twipe_sdk.internal.ui.lightbox.root.ArticleLightBoxFragmentArguments;
import com.ixtazo.twipe_sdk.internal.ui.web.ArticleWebViewArguments;
import com.ixtazo.twipe_sdk.internal.ui.web.ArticleWebViewFragment;
import com.ixtazo.twipe_sdk.old.data.preferences.helper.TWPreferencesHelper;

/**
 * The reader's root screen, which the library's caller puts in its activity. The lightbox, web
 * views and images it opens are stacked on its own back stack, each over the one before.
 */
public class ReaderRootFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preference setup runs first, on every view creation, so it has run before any child
        // screen can be added.
        TWPreferencesHelper.init(requireContext());
        FrameLayout layout = new FrameLayout(requireContext());
        // openFragment adds into this id. Without it, the child transactions would find no view to
        // add their fragments to.
        layout.setId(R.id.reader_root_container);
        return layout;
    }

    public void openArticleLightBox(ArticleLightBoxFragmentArguments arguments) {
        // The lightbox always gets the fixed tag "lightbox", while web views and images take the
        // tag their caller passes.
        openFragment(ArticleLightBoxFragment.newInstance(arguments), "lightbox");
    }

    public void openWebView(ArticleWebViewArguments arguments, String tag) {
        openFragment(ArticleWebViewFragment.newInstance(arguments), tag);
    }

    public void openImage(ImageViewerFragmentArguments arguments, String tag) {
        openFragment(ImageViewerFragment.newInstance(arguments), tag);
    }

    /**
     * Closes the screen opened last.
     */
    public void popFragment() {
        // The pop is queued rather than run at once. With an empty back stack it does nothing.
        getChildFragmentManager().popBackStack();
    }

    private void openFragment(Fragment fragment, String tag) {
        // add keeps the screens below in place, and addToBackStack lets Back or popFragment undo
        // exactly this transaction. commit runs later, not at once, and throws if it is called
        // after the host has saved its state.
        getChildFragmentManager().beginTransaction()
                .add(R.id.reader_root_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }
}
