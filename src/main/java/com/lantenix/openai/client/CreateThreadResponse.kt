package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * The created thread; only its id is read.
 */
@Serializable
data class CreateThreadResponse(val id: String)
