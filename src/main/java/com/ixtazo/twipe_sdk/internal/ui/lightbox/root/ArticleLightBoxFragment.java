/*
 * Shows a publication's articles in a swipeable lightbox, opening at a requested article. It
 * offers back and forward buttons, font-size cycling, optional text-to-speech, a category header,
 * an enrichment badge and a fading dim background. onCreateView reads the parcelled arguments and
 * then runs the setup steps in a fixed order, because updateLayout depends on the adapter that
 * setupAdapter builds. Each page change stops speech, refreshes the header and buttons, and
 * broadcasts the new page id to the hybrid reader through its static flag. It also sends
 * analytics. Closing pops the fragment from its parent ReaderRootFragment, and onDestroyView
 * cancels the fade, shuts down speech and tracks the close.
 */
package com.ixtazo.twipe_sdk.internal.ui.lightbox.root;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixtazo.twipe_sdk.R;
import com.ixtazo.twipe_sdk.databinding.ArticleDialogLayoutBinding;
import com.ixtazo.twipe_sdk.exposed.ReplicaReaderConfigurator;
import com.ixtazo.twipe_sdk.exposed.model.analytics.ArticleViewEvent;
import com.ixtazo.twipe_sdk.exposed.ui.root.ReaderRootFragment;
import com.ixtazo.twipe_sdk.internal.analytics.ReaderAnalyticsManager;
import com.ixtazo.twipe_sdk.internal.ui.image.root.ImageViewerFragmentArguments;
import com.ixtazo.twipe_sdk.internal.ui.lightbox.ArticleViewPagerAdapter;
import com.ixtazo.twipe_sdk.internal.ui.lightbox.web.ArticleWebView;
import com.ixtazo.twipe_sdk.internal.ui.orientation.OrientedFragment;
import com.ixtazo.twipe_sdk.internal.ui.web.ArticleWebViewArguments;
import com.ixtazo.twipe_sdk.internal.view.listener.OnPageSelectedListener;
import com.ixtazo.twipe_sdk.old.api.helper.ContentHelper;
import com.ixtazo.twipe_sdk.old.api.helper.PublicationHelper;
import com.ixtazo.twipe_sdk.old.api.helper.PublicationPageHelper;
import com.ixtazo.twipe_sdk.old.api.helper.TWLoginHelper;
import com.ixtazo.twipe_sdk.old.api.manager.TWAppManager;
import com.ixtazo.twipe_sdk.old.data.database.helper.ContentPackageHelper;
import com.ixtazo.twipe_sdk.old.data.database.model.ContentItem;
import com.ixtazo.twipe_sdk.old.data.database.model.ContentPackagePublication;
import com.ixtazo.twipe_sdk.old.data.database.model.PublicationPage;
import com.ixtazo.twipe_sdk.old.data.database.model.PublicationPageContent;
import com.ixtazo.twipe_sdk.old.data.preferences.helper.TWPreferencesHelper;
import com.ixtazo.twipe_sdk.old.ui.reader.TWHybridReaderFragment;
import com.ixtazo.twipe_sdk.old.utils.FontSizeManager;
import com.ixtazo.twipe_sdk.old.utils.HtmlUtils;
import com.ixtazo.twipe_sdk.old.utils.TWUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class ArticleLightBoxFragment extends OrientedFragment {

    /**
     * Bundle key under which newInstance stores the parcelable arguments and onCreateView reads
     * them back.
     */
    private static final String KEY_ARGUMENTS = ".ArticleLightBoxFragment.KEY_ARGUMENTS";

    private static final String TAG = "ArticleLightBox";

    /**
     * Inflated in onCreateView; every setup and update method reads views from it, so none of them
     * can run before inflation.
     */
    private ArticleDialogLayoutBinding mViewBinding;

    /**
     * Built by setupAdapter; stays null when the fragment has no arguments.
     */
    private ArticleViewPagerAdapter mPagerAdapter;

    /**
     * Created only when voice-over is enabled in the reader configuration; stopVoice checks the
     * same flag before touching it.
     */
    private TextToSpeech mTextToSpeech;
    /**
     * Kept so onDestroyView can cancel a fade that is still running.
     */
    private ValueAnimator mDimAnimator;

    private ArticleLightBoxFragmentArguments mArguments;

    /**
     * External reference of the article on screen, refreshed by updateLayout on every page change;
     * starts empty.
     */
    private String mArticleOpenedRef = "";

    /**
     * The arguments go into a Bundle through setArguments so the framework can restore them when
     * it recreates the fragment.
     */
    public static ArticleLightBoxFragment newInstance(ArticleLightBoxFragmentArguments articleViewFragmentArguments) {
        ArticleLightBoxFragment fragment = new ArticleLightBoxFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_ARGUMENTS, articleViewFragmentArguments);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mViewBinding = ArticleDialogLayoutBinding.inflate(inflater, container, false);

        boolean albVoiceOverEnabled = ReplicaReaderConfigurator.getInstance().getReplicaReaderConfiguration().isAlbVoiceOverEnabled();
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without a bundle, mArguments stays null and setupAdapter returns before creating the
            // adapter.
            mArguments = arguments.getParcelable(KEY_ARGUMENTS);
        }

        setOrientation();

        // The same flag decides whether the engine exists and whether setupViews shows the read
        // button.
        if (albVoiceOverEnabled) {
            setupTextToSpeech();
        }
        setupViews(albVoiceOverEnabled);
        // Must run before setupListeners, so that its initial setCurrentItem fires no
        // page-selected callback.
        setupAdapter();
        setupListeners();
        setupStyle();

        // Fills the header and button states for the opened article, since the page listener only
        // reacts to later swipes.
        updateLayout();
        animateDim();

        return mViewBinding.getRoot();
    }

    private void setupTextToSpeech() {
        // Engine start-up is asynchronous; the callback sets the reader locale once the engine is
        // ready, and any failure is only logged.
        mTextToSpeech = new TextToSpeech(getContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                int result = mTextToSpeech.setLanguage(TWAppManager.getReadLocale(getContext()));
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e(TAG, "TTS error: Language not supported");
                }
            } else {
                Log.e(TAG, "TTS error: Init failed");
            }
        });

        // Progress callbacks arrive off the main thread, so icon changes are posted to the
        // button's view.
        mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                Log.d(TAG, "TTS: Utterance start");
            }

            @Override
            public void onDone(String utteranceId) {
                Log.d(TAG, "TTS: Utterance done");
                // Puts the play icon back when the id-carrying final utterance finishes.
                mViewBinding.buttonRead.post(() -> mViewBinding.buttonRead.setImageResource(R.drawable.ic_action_playing));
            }

            @Override
            public void onError(String utteranceId) {
                Log.e(TAG, "TTS: Utterance error");
                mViewBinding.buttonRead.post(() -> mViewBinding.buttonRead.setImageResource(R.drawable.ic_action_playing));
            }
        });
    }

    private void setupViews(boolean albVoiceOverEnabled) {
        boolean tablet = TWUtils.isTablet(getContext());
        boolean fontSizeInArticleEnabled = TWAppManager.fontsizeInArticleEnabled(getContext());
        boolean displayArticleLightboxCategory = TWAppManager.displayArticleLightboxCategory(getContext());

        // Set visibility
        mViewBinding.txtCategory.setVisibility(tablet && displayArticleLightboxCategory ? View.VISIBLE : View.GONE);
        mViewBinding.buttonFontChange.setVisibility(fontSizeInArticleEnabled ? View.VISIBLE : View.GONE);
        mViewBinding.buttonRead.setVisibility(albVoiceOverEnabled ? View.VISIBLE : View.GONE);
    }

    private void setupStyle() {
        // Set button tints
        int mainColor = ReplicaReaderConfigurator.getInstance().getReplicaReaderStyle().getMainColor();
        // Both blend modes paint the main color only where the icon has pixels, so each button
        // keeps its shape.
        mViewBinding.buttonBack.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        mViewBinding.buttonForward.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        mViewBinding.buttonFontChange.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
        mViewBinding.buttonClose.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
        mViewBinding.buttonRead.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
    }

    private void setupAdapter() {
        if (mArguments == null) {
            return;
        }

        // When set, only articles of the page the lightbox was opened from are collected.
        boolean showArticlesForCurrentPage = TWAppManager.showArticlesForCurrentPageOnly(getContext());

        // Get the list of articles to display in the LightBox
        List<PublicationPage> pages = ContentPackageHelper.publicationPagesForPublicationId(mArguments.getPublicationId(), getContext());
        List<PublicationPageContent> articles = new ArrayList<>();
        // Pages are walked in the helper's order, and that order becomes the pager positions.
        for (PublicationPage publicationPage : pages) {
            if (showArticlesForCurrentPage && publicationPage.getPublicationPageID() != mArguments.getPublicationPageId()) {
                continue;
            }

            for (PublicationPageContent content : publicationPage.getPagecontent()) {
                // Duplicates are judged by PublicationPageContent equality; an article on two
                // pages appears once, at its first occurrence.
                if (!articles.contains(content)) {
                    articles.add(content);
                }
            }
        }
        // Search for the index of the article to open
        int positionToOpen = 0;
        for (PublicationPageContent content : articles) {
            if (content.getContentID() == mArguments.getContentId()) {
                break;
            }
            positionToOpen++;
        }

        // Link and image taps inside an article are routed to the parent ReaderRootFragment; under
        // any other parent they are ignored.
        mPagerAdapter = new ArticleViewPagerAdapter(articles, new ArticleWebView.ArticleWebViewListener() {
            @Override
            public void onArticleWebViewOpenNewWebView(ArticleWebViewArguments webViewArguments) {
                // Open new web view in root fragment
                Fragment parentFragment = getParentFragment();
                if(parentFragment instanceof ReaderRootFragment) {
                    ((ReaderRootFragment) parentFragment).openWebView(webViewArguments, "imageviewer");
                }
            }

            @Override
            public void onArticleWebViewImageClicked(ImageViewerFragmentArguments arguments) {
                // Open new image viewer in root fragment
                Fragment parentFragment = getParentFragment();
                if(parentFragment instanceof ReaderRootFragment) {
                    ((ReaderRootFragment) parentFragment).openImage(arguments, "imageviewer");
                }
            }
        });
        mViewBinding.viewPager.setAdapter(mPagerAdapter);
        // This call happens before the page listener is registered, so the opening article's
        // analytics is sent explicitly on the next line.
        mViewBinding.viewPager.setCurrentItem(positionToOpen);

        sendOpenedAlbAnalytics(positionToOpen);
    }

    private void setupListeners() {
        mViewBinding.btnEnrichment.setOnClickListener(v -> onEnrichmentButtonClicked());

        mViewBinding.buttonFontChange.setOnClickListener(v -> onFontSizeButtonClicked());

        mViewBinding.buttonBack.setOnClickListener(v -> onBackButtonClicked());

        mViewBinding.buttonForward.setOnClickListener(v -> onForwardButtonClicked());

        mViewBinding.buttonClose.setOnClickListener(v -> onCloseButtonClicked());

        // Taps on the areas beside the article close the lightbox the same way the close button
        // does.
        mViewBinding.cliclableLeft.setOnClickListener(v -> onCloseButtonClicked());

        mViewBinding.clickableRight.setOnClickListener(v -> onCloseButtonClicked());

        mViewBinding.buttonRead.setOnClickListener(v -> onTextToSpeechButtonClicked());


        mViewBinding.viewPager.addOnPageChangeListener(new OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                // Speech is stopped without shutting the engine down, so it can read the newly
                // selected article.
                stopVoice(false);

                // Update layout
                updateLayout();
                // Announces to the background reader which page the new article belongs to.
                updatePage(position);

                // Send analytics
                sendSwipedAlbAnalytics(position);
            }
        });
    }

    private void onFontSizeButtonClicked() {
        Context context = getContext();
        // Cycle to the next font size
        int nextFontSizeIndex = (FontSizeManager.getSelectedFontIndex(context) + 1) % FontSizeManager.getSizeValues(context).length;
        FontSizeManager.setAndBroadcastFont(context, nextFontSizeIndex);

        // Trigger refresh of all web views / articles
        refreshAdapter();
    }

    private void onEnrichmentButtonClicked() {
    }

    private void onBackButtonClicked() {
        // Does nothing on the first article; updateLayout also disables the button there.
        int currentItem = mViewBinding.viewPager.getCurrentItem();
        if (currentItem > 0) {
            mViewBinding.viewPager.setCurrentItem(currentItem - 1);
        }
    }

    private void onForwardButtonClicked() {
        // Stops at the last index, getCount() - 1, matching the forward button's disabled state.
        int nextItem = mViewBinding.viewPager.getCurrentItem() + 1;

        if (nextItem < mPagerAdapter.getCount()) {
            mViewBinding.viewPager.setCurrentItem(nextItem);
        }
    }

    private void onTextToSpeechButtonClicked() {
        // Acts as a toggle: while speaking it stops and restores the play icon, otherwise it
        // builds and queues the current article.
        if (mTextToSpeech.isSpeaking()) {
            mTextToSpeech.stop();
            mViewBinding.buttonRead.setImageResource(R.drawable.ic_action_playing);
        } else {
            // The text comes from the stored text content item looked up by the article's content
            // id at the current pager position.
            int contentId = mPagerAdapter.getArticleAt(mViewBinding.viewPager.getCurrentItem()).getContentID();
            ContentItem itemToSpeak = ContentHelper.getTextContentItem(contentId, getContext());

            List<String> speakingLines = new ArrayList<>();

            String title = HtmlUtils.fromHtml(itemToSpeak.getTitle());
            String subTitle = HtmlUtils.fromHtml(itemToSpeak.getSubTitle());

            boolean shouldSpeakSubtitleFirst = ReplicaReaderConfigurator.getInstance()
                    .getReplicaReaderConfiguration()
                    .albVoiceOverShouldSpeakSubtitleFirst();

            // Depending on config property, add the title and subtitle in the correct order
            if (shouldSpeakSubtitleFirst) {
                speakingLines.add(subTitle);
                speakingLines.add(title);
            } else {
                speakingLines.add(title);
                speakingLines.add(subTitle);
            }

            speakingLines.add(HtmlUtils.fromHtml(itemToSpeak.getIntroText()));
            String inaudibleClasses = getResources().getString(R.string.voiceover_inaudible_classes);
            // The body HTML goes through HtmlUtils with a limit of 2000 and the class list from
            // the voiceover_inaudible_classes resource, and the pieces are appended after the
            // intro.
            speakingLines.addAll(HtmlUtils.fromHtmlNullSafeSplitWithCharLimitAndAvoid(itemToSpeak.getHtmlText(), 2000, inaudibleClasses));
            // Drops every empty and null entry, so a missing subtitle or intro adds neither an
            // empty utterance nor an extra pause.
            speakingLines.removeAll(Arrays.asList("", null));

            // The first line uses QUEUE_FLUSH to discard anything queued; each later line gets a
            // 750 ms pause first, so three lines play as speak, pause, speak, pause, speak.
            for (int i = 0; i < speakingLines.size(); i++) {
                if (i == 0) {
                    mTextToSpeech.speak(speakingLines.get(i), TextToSpeech.QUEUE_FLUSH, null);
                } else {
                    // playSilentUtterance exists from API 21; older devices use playSilence with
                    // the same timing and queue mode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mTextToSpeech.playSilentUtterance(750, TextToSpeech.QUEUE_ADD, null);
                    } else {
                        mTextToSpeech.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                    }
                    mTextToSpeech.speak(speakingLines.get(i), TextToSpeech.QUEUE_ADD, null);
                }
            }

            // Trailing silent utterance with an id, so onDone is reported at the end
            String utteranceId = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mTextToSpeech.playSilentUtterance(50, TextToSpeech.QUEUE_ADD, utteranceId);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID:" + utteranceId);
                mTextToSpeech.playSilence(50, TextToSpeech.QUEUE_ADD, params);
            }

            // Switches to the stop icon at once, while the speech itself begins asynchronously.
            mViewBinding.buttonRead.setImageResource(R.drawable.ic_action_stop);
        }
    }


    private void onCloseButtonClicked() {
        // Clears the static flag that updatePage sets while the user swipes between articles.
        TWHybridReaderFragment.mPageChangedInBackground = false;

        // Shuts the engine down as well, because the lightbox is leaving.
        stopVoice(true);

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ReaderRootFragment) {
            ((ReaderRootFragment) parentFragment).popFragment();
        }
    }

    private void updateLayout() {
        // Relies on mPagerAdapter from setupAdapter and on the pager's current item.
        int articleContentId = mPagerAdapter.getArticleAt(mViewBinding.viewPager.getCurrentItem()).getContentID();
        PublicationPageContent publicationPageContent = mPagerAdapter.getArticleAt(mViewBinding.viewPager.getCurrentItem());
        PublicationPage publicationPage = PublicationPageHelper.getPublicationPageForId(publicationPageContent.getPublicationPageID(), getContext());
        ContentPackagePublication pub = PublicationHelper.publicationForPublicationId(publicationPage.getPublicationID(), getContext());
        ContentPackageHelper.contentPackageForContentPackageId(pub.getContentPackageID(), getContext());

        // The text content item supplies the external reference kept in mArticleOpenedRef.
        ContentItem itemToSpeak = ContentHelper.getTextContentItem(publicationPageContent.getContentID(), getContext());

        // Set the reference
        if (!mArticleOpenedRef.equalsIgnoreCase(HtmlUtils.fromHtml(itemToSpeak.getExternalContentItemReference()))) {
            mArticleOpenedRef = HtmlUtils.fromHtml(itemToSpeak.getExternalContentItemReference());
        }

        // Example: prefix "Section", divider ": " and category "Sport" give "Section: Sport"; the
        // category spans indexes 9 to 14, and that range is colored in the upper-cased "SECTION:
        // SPORT".
        String fullTitle = createFullTitle(publicationPage);
        int startIndex = fullTitle.indexOf(publicationPage.getPageCategory());
        int endIndex = startIndex + publicationPage.getPageCategory().length();
        String upperCaseTitle = fullTitle.toUpperCase();
        SpannableString highlightedTitle = new SpannableString(upperCaseTitle);
        int color = getResources().getColor(R.color.alb_category_color);
        highlightedTitle.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mViewBinding.txtCategory.setText(highlightedTitle);

        // The back button is disabled and half transparent on the first item, and the forward
        // button on the last; with a single article both are.
        mViewBinding.buttonBack.setEnabled(mViewBinding.viewPager.getCurrentItem() > 0);
        mViewBinding.buttonBack.setAlpha(mViewBinding.viewPager.getCurrentItem() > 0 ? 1.0f : 0.5f);

        mViewBinding.buttonForward.setEnabled(mViewBinding.viewPager.getCurrentItem() < mPagerAdapter.getCount() - 1);
        mViewBinding.buttonForward.setAlpha((mViewBinding.viewPager.getCurrentItem() >= mPagerAdapter.getCount() - 1) ? 0.5f : 1.0f);

        // When enrichments are unavailable, both the badge and its count are hidden.
        if (!TWAppManager.isReplicaEnrichmentAvailable(getContext())) {
            mViewBinding.btnEnrichment.setVisibility(View.GONE);
            mViewBinding.txtNumberEnrichments.setVisibility(View.GONE);
        } else {
            // Looks up the extra items for this article on its page; a null or empty result hides
            // the badge.
            List<ContentItem> enrichments = PublicationPageHelper.getExtraContentItemsForContentID(articleContentId, null, getContext(), publicationPageContent.getPublicationPageID());
            if (enrichments != null && enrichments.size() > 0) {
                mViewBinding.btnEnrichment.setVisibility(View.VISIBLE);
                mViewBinding.txtNumberEnrichments.setVisibility(View.VISIBLE);
                mViewBinding.txtNumberEnrichments.setText(enrichments.size() + "");

                // Every type is compared with the first one, which never changes; image/url and
                // ContentItemImageEnrichment count as one kind. For example, [image/url,
                // ContentItemImageEnrichment] shows the image icon, while [image/url, video/url]
                // shows the plus icon.
                String previousType = enrichments.get(0).getContentType();
                boolean hasMultipleDifferentTypes = false;
                for (int i = 0; i < enrichments.size(); ++i) {
                    String type = enrichments.get(i).getContentType();
                    if (!previousType.equalsIgnoreCase(type)) {
                        // Different image types still count as the same kind
                        if (("image/url".equalsIgnoreCase(type) || "ContentItemImageEnrichment".equalsIgnoreCase(type))
                                && (previousType.equalsIgnoreCase("image/url") || previousType.equalsIgnoreCase("ContentItemImageEnrichment"))) {
                            continue;
                        } else {
                            hasMultipleDifferentTypes = true;
                            break;
                        }
                    }
                }
                if (hasMultipleDifferentTypes) {
                    mViewBinding.btnEnrichment.setBackgroundDrawable(getResources().getDrawable(R.drawable.enrichment_plus));
                } else {
                    // For a single kind, the icon is picked from the first type; any unlisted type
                    // keeps the current background.
                    if (previousType.equalsIgnoreCase("image/url") || previousType.equalsIgnoreCase("ContentItemImageEnrichment")) {
                        mViewBinding.btnEnrichment.setBackgroundDrawable(getResources().getDrawable(R.drawable.enrichment_image));
                    } else if (previousType.equalsIgnoreCase("video/url")) {
                        mViewBinding.btnEnrichment.setBackgroundDrawable(getResources().getDrawable(R.drawable.enrichment_video));
                    } else if (previousType.equalsIgnoreCase("ad/url")) {
                        mViewBinding.btnEnrichment.setBackgroundDrawable(getResources().getDrawable(R.drawable.enrichment_link));
                    }
                }
            } else {
                mViewBinding.btnEnrichment.setVisibility(View.GONE);
                mViewBinding.txtNumberEnrichments.setVisibility(View.GONE);
            }
        }
        // The share button is hidden whatever the article.
        mViewBinding.buttonShare.setVisibility(View.GONE);
    }

    private void animateDim() {
        int transparent = getResources().getColor(android.R.color.transparent);
        int dim = getResources().getColor(R.color.lightbox_dim_color);

        // ArgbEvaluator interpolates each color channel, fading the root background from
        // transparent to the dim color over 300 ms.
        mDimAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), transparent, dim);
        mDimAnimator.setDuration(300);
        mDimAnimator.addUpdateListener(animation -> mViewBinding.layoutRoot.setBackgroundColor((Integer) animation.getAnimatedValue()));
        mDimAnimator.start();
    }

    private void updatePage(int position) {
        PublicationPageContent content = mPagerAdapter.getArticleAt(position);
        long pageId = content.getPublicationPageID();
        // The flag is raised before the broadcast and cleared again when the close button is
        // pressed.
        TWHybridReaderFragment.mPageChangedInBackground = true;
        TWHybridReaderFragment.broadcastUpdatePage(getContext(), pageId);
    }

    private void sendSwipedAlbAnalytics(int position) {
        PublicationPageContent articleContent = mPagerAdapter.getArticleAt(position);
        // No analytics is sent when the position yields no article.
        if (articleContent == null) {
            return;
        }

        ReaderAnalyticsManager.getInstance().trackSwipedToAlbArticle(articleContent);
        trackArticleView(articleContent);
    }

    private void refreshAdapter() {
        mPagerAdapter.refresh(mViewBinding.viewPager.getCurrentItem());
    }

    private void sendOpenedAlbAnalytics(int position) {
        PublicationPageContent articleContent = mPagerAdapter.getArticleAt(position);
        if (articleContent == null) {
            return;
        }

        ReaderAnalyticsManager.getInstance().trackOpenedAlbArticle(articleContent);
        trackArticleView(articleContent);
    }

    /**
     * A view event needs the page, the text item and the publication; if the context is gone or
     * any lookup returns null, nothing is tracked.
     */
    private void trackArticleView(PublicationPageContent articleContent) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Prepare required objects
        PublicationPage publicationPage = PublicationPageHelper.getPublicationPageForId(articleContent.getPublicationPageID(), context);
        ContentItem contentItem = ContentHelper.getTextContentItem(articleContent.getContentID(), context);

        // If any of them is null, return so we don't fire the view
        if (publicationPage == null || contentItem == null) {
            return;
        }

        ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationPage.getPublicationID(), context);
        if (publication == null) {
            return;
        }

        // The region token comes from the stored download token, and the article title is
        // converted from HTML before it is sent.
        ReaderAnalyticsManager.getInstance().trackReplicaArticleViewEvents(
                new ArticleViewEvent.Builder()
                        .date(PublicationHelper.getPublicationDateForPublication(publication, context))
                        .editionName(publication.getPublicationName())
                        .regionToken(TWPreferencesHelper.getDownloadToken())
                        .publicationTitleFormat(publication.getPublicationTitleFormat())
                        .publicationType(publication.getPublicationType())
                        .subscriptionReference(TWLoginHelper.getSubscriptionReference(context))
                        .pageReference(publicationPage.getExternalPageReference())
                        .articleTitle(HtmlUtils.fromHtml(contentItem.getTitle()))
                        .articleReference(contentItem.getExternalContentItemReference())
                        .publicationSection(publicationPage.getPageCategory())
                        .build()
        );
    }

    /**
     * Returns early when voice-over is off, because setupTextToSpeech created no engine then;
     * shutdown true releases the engine, false only silences it.
     */
    private void stopVoice(boolean shutdown) {
        boolean albVoiceOverEnabled = ReplicaReaderConfigurator.getInstance().getReplicaReaderConfiguration().isAlbVoiceOverEnabled();
        if (!albVoiceOverEnabled) {
            return;
        }

        // Stop voice and reset button drawable
        mTextToSpeech.stop();
        mViewBinding.buttonRead.setImageResource(R.drawable.ic_action_playing);

        if (shutdown) {
            mTextToSpeech.shutdown();
        }
    }

    private String createFullTitle(PublicationPage publicationPage) {
        // An empty prefix resource makes the header just the category; otherwise it is prefix,
        // divider and category joined.
        String categoryPrefix = getString(R.string.alb_category_prefix_text);
        if (categoryPrefix.equals("")) {
            return publicationPage.getPageCategory();
        } else {
            return categoryPrefix + getString(R.string.alb_category_prefix_divider) + publicationPage.getPageCategory();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelled so the update listener stops writing colors into the view being destroyed.
        if (mDimAnimator != null && mDimAnimator.isRunning()) {
            mDimAnimator.cancel();
        }
        // Close tracking and speech shutdown both happen before super.onDestroyView.
        onAlbClosed();

        stopVoice(true);
        super.onDestroyView();
    }

    private void onAlbClosed() {
        stopVoice(true);

        // Reports the close of the lightbox to the analytics manager.
        ReaderAnalyticsManager.getInstance().trackClosedAlbArticle();
    }

}
