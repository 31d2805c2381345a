/*
 * Supplies the rows of a home-screen collection widget showing recent articles. onDataSetChanged
 * fetches the news feed synchronously and stores up to five article entries in widgetItems.
 * getCount, getViewAt and getItemId then read that list by position, so they reflect whatever the
 * latest refresh left there. Each row downloads its image inside getViewAt and carries a fill-in
 * deep-link intent with the article urn. onDestroy empties the list.
 */
package com.selbetra.mediafin.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.selbetra.mediafin.R
import com.selbetra.mediafin.data.api.ApiClient
import com.selbetra.mediafin.data.model.APIRecentItem
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat

class ListRemoteViewsFactory(private val context: Context, intent: Intent) :
    RemoteViewsService.RemoteViewsFactory {

    private val appWidgetId: Int = intent
        .getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
    private val apiClient: ApiClient = ApiClient(context)
    private var widgetItems: List<APIRecentItem> = emptyList()
    /**
     * Both formats use the default locale and time zone, so the hour shown matches the string. For
     * example, a value ending in T14:05:30 is shown as 14:05.
     */
    private val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    private val formatter = SimpleDateFormat("HH:mm")

    override fun onCreate() {
        // no op
    }

    /**
     * On a failed call or response, or a missing body, the previous items stay in place.
     */
    override fun onDataSetChanged() {
        // execute() blocks the calling thread until the call finishes; onDataSetChanged is the
        // place where the widget framework allows such synchronous work.
        val response = try {
            apiClient.getAuthApiService().getHomeNewsFeed(context.resources.getString(
                R.string.agency_name)).execute()
        } catch (e: IOException) {
            Log.e("API Error", "Failed to fetch recent news", e)
            return
        }

        if (response.isSuccessful) {
            // A feed entry is kept only when its urn contains ":article:"; a null urn counts as no
            // match. The kept entries are mapped to their article and capped at five.
            widgetItems = response.body()?.feed?.filter {
                it.urn?.contains(":article:") ?: false
            }?.map {
                it.article
            }?.take(5) ?: widgetItems
        } else {
            Log.e("API Error", "Failed to fetch recent news: ${response.code()}")
        }
    }

    override fun onDestroy() {
        widgetItems = emptyList()
    }

    override fun getCount(): Int = widgetItems.size

    override fun getViewAt(index: Int): RemoteViews {
        return RemoteViews(
            context.packageName,
            R.layout.recent_news_list_item
        ).apply {
            setTextViewText(R.id.articleTitle, widgetItems[index].content.mobile.title)
            setTextViewText(R.id.timestamp, formatter.format(parser.parse(widgetItems[index].changeTracking.updatedOn)))
            val urn = widgetItems[index].mainAsset.urn
            // The chosen image is the embedded image whose urn equals the main asset's urn, using
            // the second entry of its "4/3" list. If any step yields null, URL(null) throws
            // MalformedURLException, which the catch below absorbs, and the row keeps the layout's
            // own image.
            val imageUrl = widgetItems[index].embedded.images.find {
                it.urn == urn
            }?.aspectRatios?.get("4/3")?.get(1)?.url
            try {
                val stream = URL(imageUrl).openStream()
                if (stream != null) {
                    // use closes the stream even when decoding fails.
                    val bitmap = stream.use { BitmapFactory.decodeStream(it) }
                    setImageViewBitmap(R.id.articleImage, bitmap)
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }

            // on item click
            val intent = Intent(Intent.ACTION_VIEW)
            // A fill-in intent only supplies this row's data. It takes effect when merged with the
            // pending intent template set on the collection view.
            intent.data = Uri.parse("widget-deeplink://recent-news?articleUrn=${widgetItems[index].urn}")
            setOnClickFillInIntent(R.id.recentNewsListItem, intent)
        }
    }

    override fun getLoadingView(): RemoteViews =
        RemoteViews(context.packageName, R.layout.recent_news_loading_widget)

    /**
     * With hasStableIds true, the same urn maps to the same id across refreshes. Two urns with
     * equal hashes would share an id.
     */
    override fun getItemId(position: Int): Long = widgetItems[position].urn.hashCode().toLong()

    override fun getViewTypeCount(): Int = 1

    override fun hasStableIds(): Boolean = true
}
