/*
 * Serializable holder grouping strings into positive, neutral and negative lists.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzedData(val positive: List<String>, val neutral: List<String>, val negative: List<String>)
