/*
 * Feeds a ViewPager with one ArticleWebView per article in the given list. A view is created when
 * the pager asks for a position and removed when the pager discards it. Live views are tracked by
 * position, so refresh can reload the ones around the current page. getArticleAt maps a position
 * back to its article.
 */
package com.ixtazo.twipe_sdk.internal.ui.lightbox;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.ixtazo.twipe_sdk.internal.ui.lightbox.web.ArticleWebView;
import com.ixtazo.twipe_sdk.old.data.database.model.PublicationPageContent;

import java.util.List;

/**
 * One article web view a page of the lightbox's pager.
 */
public class ArticleViewPagerAdapter extends PagerAdapter {

    private final List<PublicationPageContent> mArticles;
    private final ArticleWebView.ArticleWebViewListener mListener;
    /**
     * Holds entries only for positions the pager currently has. destroyItem removes them, so
     * refresh never touches a discarded view.
     */
    private final SparseArray<ArticleWebView> mViews = new SparseArray<>();

    public ArticleViewPagerAdapter(List<PublicationPageContent> articles, ArticleWebView.ArticleWebViewListener listener) {
        mArticles = articles;
        mListener = listener;
    }

    /**
     * The article at the position, or null when there is none.
     */
    public PublicationPageContent getArticleAt(int position) {
        // Bounds check. For a list of 5 articles, positions 0 to 4 give an article, while -1 and 5
        // give null.
        return position >= 0 && position < mArticles.size() ? mArticles.get(position) : null;
    }

    /**
     * Shows the current article and its neighbours (the pages the pager keeps) again, e.g. at a
     * new font size.
     */
    public void refresh(int currentItem) {
        // Covers currentItem - 1 through currentItem + 1; for example, 3 checks 2, 3 and 4. At
        // position 0 it also checks -1, which has no entry and is skipped.
        for (int position = currentItem - 1; position <= currentItem + 1; position++) {
            ArticleWebView view = mViews.get(position);
            if (view != null) {
                view.loadArticle();
            }
        }
    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view receives only the content id and loads the article itself. One listener is
        // shared by every page.
        ArticleWebView view = new ArticleWebView(container.getContext(), mArticles.get(position).getContentID(), mListener);
        container.addView(view);
        mViews.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mViews.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity comparison is
        // enough.
        return view == object;
    }
}
