/*
 * Holds a serializable function name, with an optional description and a parameter map whose
 * values are strings.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class AssistantFunction(
  val name: String,
  val description: String? = null,
  val parameters: Map<String, String>? = null
)
