/*
 * Holds one media item's display and playback fields as an immutable value, plus a DiffUtil
 * callback through which list adapters work out which rows were added, removed, moved or changed
 * between two item lists.
 */
package com.selbetra.mediafin.media

import androidx.recyclerview.widget.DiffUtil

/**
 * The compiler generates equals from all ten constructor properties, and diffCallback's content
 * check depends on that equality.
 */
data class MediaItemData(
        val mediaId: String,
        val title: String,
        val subtitle: String,
        val description: String,
        val descriptionHtml: String,
        val albumArtUri: String,
        val duration: Number,
        val sponsored: Boolean,
        val publishedAt: String?,
        val shareUrl: String?
) {
    companion object {

        const val PLAYBACK_RES_CHANGED = 1

        /**
         * Items count as the same when their mediaId matches, and as having the same contents
         * when all their fields match.
         */
        val diffCallback: DiffUtil.ItemCallback<MediaItemData> = object : DiffUtil.ItemCallback<MediaItemData>() {
            override fun areItemsTheSame(oldItem: MediaItemData, newItem: MediaItemData): Boolean {
                return oldItem.mediaId == newItem.mediaId
            }

            override fun areContentsTheSame(oldItem: MediaItemData, newItem: MediaItemData): Boolean {
                // Data-class equality means a change in any single field, such as duration or
                // shareUrl, marks the row as changed.
                return oldItem == newItem
            }
        }
    }
}
