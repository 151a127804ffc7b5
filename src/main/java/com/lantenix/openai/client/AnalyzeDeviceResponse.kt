/*
 * Holds the decoded analysis result for a device's front and back sides.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so JSON without either key still decodes.
 */
@Serializable
data class AnalyzeDeviceResponse(
    val front: AnalyzerDeviceInfo? = null,
    val back: AnalyzerDeviceInfo? = null,
)
