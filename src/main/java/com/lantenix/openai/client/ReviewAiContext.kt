/*
 * Serializable holder of optional identifiers and status strings; every field defaults to null, so
 * any may be left out.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class ReviewAiContext(
    val threadId: String? = null,
    val conversationId: String? = null,
    val contextType: String? = null,
    val storeId: Int? = null,
    val organizationId: Int? = null,
    val synchronizationStatus: String? = null,
)
