package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * Request body for creating an empty thread; it is sent as an empty JSON object.
 */
@Serializable
class CreateThread
