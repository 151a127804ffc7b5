/*
 * Serializable record carrying a testing review's identifier, its text and the integer
 * testingReviewCal.
 */
package com.lantenix.openai.client

import kotlinx.serialization.Serializable

@Serializable
data class TrainingReviewAi(
    val testingReviewId : String,
    val testingReview:String,
    val testingReviewCal:Int
)
