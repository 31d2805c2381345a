package com.selbetra.mediafin.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.selbetra.mediafin.R

/**
 * Home-screen widget listing recent news; its items come from [RecentNewsWidgetService], and a tap
 * merges the item's fill-in intent (the article deep link) into the list's template.
 */
class RecentNewsWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val adapter = Intent(context, RecentNewsWidgetService::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // A distinct data URI per widget keeps the system from sharing one factory between them
            adapter.data = Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME))
            val views = RemoteViews(context.packageName, R.layout.recent_news_widget).apply {
                setRemoteAdapter(R.id.recentNewsList, adapter)
                setPendingIntentTemplate(R.id.recentNewsList, PendingIntent.getActivity(context, 0,
                    Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.recentNewsList)
    }
}

class RecentNewsWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = ListRemoteViewsFactory(applicationContext, intent)
}
