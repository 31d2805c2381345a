package com.selbetra.mediafin.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.AppWidgetTarget
import com.selbetra.mediafin.R
import com.selbetra.mediafin.data.api.ApiClient

/**
 * Makes blocking network calls through execute(), so callers must stay off the main thread.
 */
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
            getPlaylists(context.resources.getString(R.string.agency)).execute().body()?.let { playlistsResponse ->
                playlistsResponse.getPlaylists()?.let { playlists ->
                    playlists.find {
                        // Takes the first playlist whose title contains "De 7", matching case
                        // exactly.
                        it.getTitle().contains("De 7")
                    }?.let { playlist ->
                        apiClient.getAuthApiService().run {
                            getPlaylist(playlist.getId()).execute().body()?.let { clipsResponse ->
                                clipsResponse.getClips()?.let { clips ->
                                    clips.maxByOrNull {
                                        // The newest clip is the one with the greatest publish
                                        // time.
                                        it.getPublishedUtc()
                                    }?.let { radio7LastClip ->
                                        views.setTextViewText(R.id.valuePlaylist, playlist.getTitle())
                                        views.setTextViewText(R.id.valueClip, radio7LastClip.getTitle())
                                        // Glide pushes the bitmap into the widget by itself once
                                        // loaded, which may be after the update below.
                                        val target = AppWidgetTarget(context, R.id.logoPlaylist, views, appWidgetId)
                                        Glide.with(context.applicationContext)
                                        .asBitmap()
                                            .load(radio7LastClip.getImageUrl())
                                            .into(target)

                                        // on item click
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.data = Uri.parse("widget-deeplink://podcast?clipId=${radio7LastClip.getId()}")
                                        views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_IMMUTABLE))
                                        // Reached only when every lookup succeeds. A null
                                        // anywhere, or a thrown exception, leaves the widget
                                        // unchanged.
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
        e.printStackTrace()
    }
}
