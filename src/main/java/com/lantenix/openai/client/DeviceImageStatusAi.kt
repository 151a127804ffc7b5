package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * The condition found for one side of a device.
 */
@Serializable
enum class DeviceImageStatusAi {
    /**
     * Serialized by name; a value outside these three fails decoding.
     */
    BROKEN,
    DEFECTIVE,
    CORRECT,
}
