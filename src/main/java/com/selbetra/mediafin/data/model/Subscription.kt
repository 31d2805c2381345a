/*
 * One subscription described by four non-null strings, including product and type.
 */
package com.selbetra.mediafin.data.model

data class Subscription(val subscriptionUrn: String, val product: String, val type: String, val typeName: String)
