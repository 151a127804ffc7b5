/*
 * Holds an analyzer's serializable verdict on a device: its status, names of damaged parts, a
 * reason, and the images showing damage.
 */
package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input without a hasBackGlass key decodes to false through its default, while an explicit null
 * stays null.
 */
@Serializable
data class AnalyzerDeviceInfo(
    val deviceStatus: DeviceImageStatusAi,
    @SerialName("damagedParts") val damagedParts: List<String>,
    val reason: String,
    val damagedImages: List<DeviceImagePositionAi>,
    val hasBackGlass: Boolean? = false
)
