/*
 * For each widget id, onUpdate hands a fresh RemoteViews to updateMorningPodcastWidget on a new
 * thread. That thread makes blocking API calls: it fetches the agency's playlists, takes the first
 * whose title contains "De 7", fetches that playlist's clips and picks the one with the greatest
 * publishedUtc. That clip fills the widget's texts, Glide loads its image into the widget, and a
 * tap opens a deep link with the clip id. A null body, list or match at any step ends the update,
 * leaving the widget unchanged.
 */
package com.selbetra.mediafin.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.AppWidgetTarget
import com.selbetra.mediafin.R
import com.selbetra.mediafin.data.api.ApiClient
import kotlin.concurrent.thread

/**
 * Home-screen widget with the newest clip of the morning playlist; each update runs off the main
 * thread.
 */
class MorningPodcastWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.morning_podcast_widget)
            // The threads are not joined, so onUpdate returns before any network work completes.
            thread { updateMorningPodcastWidget(context, views, appWidgetId, appWidgetManager) }
        }
    }
}

internal fun updateMorningPodcastWidget(
    context: Context,
    views: RemoteViews,
    appWidgetId: Int,
    appWidgetManager: AppWidgetManager
) {
    val apiClient = ApiClient(context)
    try {
        // get playlist, then get last clip and update widget
        apiClient.getAuthApiService().run {
            // execute() is synchronous, which is why this runs on a worker thread.
            getPlaylists(context.resources.getString(R.string.agency)).execute().body()?.let { playlistsResponse ->
                playlistsResponse.playlists?.let { playlists ->
                    playlists.find {
                        // find returns the first matching playlist in response order.
                        it.title.contains("De 7")
                    }?.let { playlist ->
                        apiClient.getAuthApiService().run {
                            getPlaylist(playlist.id).execute().body()?.let { clipsResponse ->
                                clipsResponse.clips?.let { clips ->
                                    clips.maxByOrNull {
                                        // An empty clip list gives null here, so nothing is
                                        // updated.
                                        it.publishedUtc
                                    }?.let { radio7LastClip ->
                                        views.setTextViewText(R.id.valuePlaylist, playlist.title)
                                        views.setTextViewText(R.id.valueClip, radio7LastClip.title)
                                        // AppWidgetTarget pushes the bitmap into views and updates
                                        // the widget itself once the image arrives. That can
                                        // happen after the text update below.
                                        val target = AppWidgetTarget(context, R.id.logoPlaylist, views, appWidgetId)
                                        Glide.with(context.applicationContext)
                                        .asBitmap()
                                            .load(radio7LastClip.imageUrl)
                                            .into(target)

                                        // on item click
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.data = Uri.parse("widget-deeplink://podcast?clipId=${radio7LastClip.id}")
                                        // FLAG_IMMUTABLE is required for apps targeting Android 12
                                        // or later.
                                        views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_IMMUTABLE))
                                        appWidgetManager.updateAppWidget(appWidgetId, views)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    catch (e: Exception) {
        // Exceptions from the API calls are only printed; Glide's asynchronous load failures do
        // not reach this catch.
        e.printStackTrace()
    }
}
