/*
 * Serializable request body that wraps the list of device images to be analyzed.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeDeviceRequest(
    val images: List<DeviceImageAi>,
)
