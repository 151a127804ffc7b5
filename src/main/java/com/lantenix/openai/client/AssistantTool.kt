/*
 * Serializable tool entry that pairs a type string with an optional AssistantFunction.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class AssistantTool(
  val type: String,
  val function: AssistantFunction? = null
)
