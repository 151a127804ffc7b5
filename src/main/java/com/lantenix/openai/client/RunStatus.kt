/*
 * Maps serialized run status strings to enum constants and sorts each status into terminal or
 * successful.
 */
package com.lantenix.openai.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RunStatus {
    @SerialName("queued") QUEUED,
    @SerialName("in_progress") IN_PROGRESS,
    @SerialName("completed") COMPLETED,
    @SerialName("requires_action") REQUIRES_ACTION,
    @SerialName("expired") EXPIRED,
    @SerialName("cancelling") CANCELLING,
    @SerialName("cancelled") CANCELLED,
    @SerialName("incomplete") INCOMPLETE,
    @SerialName("failed") FAILED;

    /**
     * Returns false only for QUEUED, IN_PROGRESS, REQUIRES_ACTION and CANCELLING.
     */
    fun isTerminal(): Boolean =
        this == CANCELLED || this == FAILED || this == EXPIRED || this == INCOMPLETE ||
            this == COMPLETED

    /**
     * INCOMPLETE counts as terminal but not as a success.
     */
    fun isSuccess(): Boolean = this == COMPLETED
}
