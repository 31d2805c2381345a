/*
 * Shows a link's page by building a white web view each time the view is created. The URL comes
 * from the arguments bundle that newInstance filled.
 */
package com.ixtazo.twipe_sdk.internal.ui.web;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows the page a link in an article points to, over the lightbox.
 */
public final class ArticleWebViewFragment extends Fragment {

    /**
     * newInstance and onCreateView both use this key, so they must agree on it.
     */
    private static final String KEY_ARGUMENTS = ".ArticleWebViewFragment.KEY_ARGUMENTS";

    public static ArticleWebViewFragment newInstance(ArticleWebViewArguments arguments) {
        ArticleWebViewFragment fragment = new ArticleWebViewFragment();
        Bundle bundle = new Bundle();
        // Kept in the arguments bundle so the URL survives the system recreating the fragment.
        bundle.putParcelable(KEY_ARGUMENTS, arguments);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArticleWebViewArguments arguments = requireArguments().getParcelable(KEY_ARGUMENTS);
        WebView webView = new WebView(requireContext());
        webView.setBackgroundColor(Color.WHITE);
        // Further links stay in this web view
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(arguments.getUrl());
        return webView;
    }
}
