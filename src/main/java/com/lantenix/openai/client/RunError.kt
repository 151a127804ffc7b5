/*
 * A serializable error with a code and a message, both required non-null strings.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class RunError(val code: String, val message: String)
