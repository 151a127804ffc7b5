/*
 * Pairs a configuration digest with a profile count as one value.
 */
package com.lantenix.openai.client

data class ReviewAiAssistantConfigurationVerification(
    val configurationDigest: String,
    val profileCount: Int,
)
