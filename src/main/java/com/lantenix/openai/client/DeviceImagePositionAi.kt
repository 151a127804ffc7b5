package com.lantenix.openai.client

import kotlinx.serialization.Serializable

/**
 * The side of a device that a photo shows.
 */
@Serializable
enum class DeviceImagePositionAi {
    /**
     * Values serialize by name, so renaming one changes the wire value.
     */
    FRONT,
    FRONT_RIGHT,
    FRONT_LEFT,
    BACK,
    BACK_RIGHT,
    BACK_LEFT,
}
