package com.ixtazo.twipe_sdk.exposed;

/**
 * The reader's behaviour: whether the article lightbox can read articles aloud, and whether it
 * reads an article's subtitle before its title.
 */
public final class ReplicaReaderConfiguration {

    private final boolean mAlbVoiceOverEnabled;
    private final boolean mAlbVoiceOverShouldSpeakSubtitleFirst;

    public ReplicaReaderConfiguration(boolean albVoiceOverEnabled, boolean albVoiceOverShouldSpeakSubtitleFirst) {
        mAlbVoiceOverEnabled = albVoiceOverEnabled;
        mAlbVoiceOverShouldSpeakSubtitleFirst = albVoiceOverShouldSpeakSubtitleFirst;
    }

    public boolean isAlbVoiceOverEnabled() {
        return mAlbVoiceOverEnabled;
    }

    public boolean albVoiceOverShouldSpeakSubtitleFirst() {
        return mAlbVoiceOverShouldSpeakSubtitleFirst;
    }
}
