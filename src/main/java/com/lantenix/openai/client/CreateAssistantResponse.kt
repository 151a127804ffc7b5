package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * The created assistant; only its id is read.
 */
@Serializable
data class CreateAssistantResponse(val id: String)
