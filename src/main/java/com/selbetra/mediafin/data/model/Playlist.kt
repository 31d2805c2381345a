/*
 * Immutable playlist record tying identifiers, display text and optional artwork to its owning
 * Program.
 */
package com.selbetra.mediafin.data.model

/**
 * Only artworkUrl and both string maps are nullable.
 */
data class Playlist(val id: String,
                    val urn: String,
                    val title: String,
                    val description: String,
                    val artworkUrl: String?,
                    val directoryLinks: Map<String,String>?,
                    val program: Program,
                    val customFieldData: Map<String,String>?)
