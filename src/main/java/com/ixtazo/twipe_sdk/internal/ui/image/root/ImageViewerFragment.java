/*
 * Shows an image by building a fresh black web view each time the view is created. The image URL
 * comes from the arguments bundle that newInstance filled.
 */
package com.ixtazo.twipe_sdk.internal.ui.image.root;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * Shows an article's image full screen, over the lightbox. A web view loads the image and lets
 * the reader zoom it.
 */
public final class ImageViewerFragment extends Fragment {

    /**
     * newInstance writes the arguments under this key and onCreateView reads them back, so both
     * must use the same string.
     */
    private static final String KEY_ARGUMENTS = ".ImageViewerFragment.KEY_ARGUMENTS";

    public static ImageViewerFragment newInstance(ImageViewerFragmentArguments arguments) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle bundle = new Bundle();
        // The arguments live in the fragment's bundle rather than a field, so they survive the
        // system recreating the fragment.
        bundle.putParcelable(KEY_ARGUMENTS, arguments);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageViewerFragmentArguments arguments = requireArguments().getParcelable(KEY_ARGUMENTS);
        WebView webView = new WebView(requireContext());
        webView.setBackgroundColor(Color.BLACK);
        // Built-in zoom lets the reader pinch to enlarge the image.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.loadUrl(arguments.getImageUrl());
        return webView;
    }
}
