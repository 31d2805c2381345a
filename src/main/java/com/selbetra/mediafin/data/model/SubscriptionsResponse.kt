/*
 * Wraps an array of Subscription records in one subscriptions field.
 */
package com.selbetra.mediafin.data.model

data class SubscriptionsResponse(val subscriptions: Array<Subscription>)
