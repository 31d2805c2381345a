/*
 * Holds one program's id, name and urn; each Playlist references one.
 */
package com.selbetra.mediafin.data.model

data class Program(val id: String, val name: String, val urn: String)
