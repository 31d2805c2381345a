/*
 * Holds relative endpoint paths whose braced segments, such as {id} and {agency}, are filled in by
 * Retrofit path parameters. Some paths also fix query values, for example a page size of 10.
 */
package com.selbetra.mediafin.data.api

object ApiConstants {
    public const val CLIP_URL = "content/omny/clips/urn:clip:{id}"
    public const val CLIPS_URL =
        "content/omny/{agency}/clips?includeSponsoredAudioSlots=true&size=10"
    public const val PLAYLIST_URL = "content/omny/playlist/urn:playlist:{id}/clips?size=10"
    public const val PLAYLISTS_URL = "content/omny/{agency}/playlists"
    public const val MORNING_PODCAST_URL = "content/omny/{agency}/MORNING/clip"
    public const val AUTH_URL = "oktaproxy/oauth/token"
    public const val HOME_FEED_URL = "app/tijd-echo/feed/homepage/urn:homepage:{agency}_mobile"
    public const val SUBSCRIPTION_URL = "user/current/subscription?includeInactiveSubscriptions=false"

}
