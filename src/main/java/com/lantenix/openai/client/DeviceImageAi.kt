package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * One photo of a device, labeled with the side it shows.
 */
@Serializable
data class DeviceImageAi(
    val type: DeviceImagePositionAi,
    val url: String,
)
