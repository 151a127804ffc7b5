/*
 * Asks a chat-completion model to judge a phone's physical condition from labelled photos and
 * returns its verdict as an AnalyzeDeviceResponse. The single analyze call builds one
 * OpenAiCompletionRequest with two messages: a fixed system prompt that defines the image labels,
 * the BROKEN/DEFECTIVE/CORRECT scale and the expected JSON layout, and a user message that pairs
 * each image's label with its URL. The request goes through openAiService.autoComplete inside
 * Retry.retryOnException, with the configured model name and the optional user ID passed through
 * unchanged. The class keeps no state between calls beyond the model name and service given at
 * construction.
 */
package com.lantenix.openai.client.services

import com.lantenix.openai.client.AnalyzeDeviceRequest
import com.lantenix.openai.client.AnalyzeDeviceResponse
import com.lantenix.openai.client.OpenAiCompletionContent
import com.lantenix.openai.client.OpenAiCompletionMessage
import com.lantenix.openai.client.OpenAiCompletionRequest
import com.lantenix.openai.client.OpenAiService
import com.joinadcentral.retry.Retry
import kotlinx.coroutines.coroutineScope

/**
 * Analyzes images of a device and returns the device's status and any damaged parts.
 * @property model The AI model to use.
 * @param openAiService The OpenAI service to use.
 */
class DevicesAnalyzerService(private val model: String, private val openAiService: OpenAiService) {

    /**
     * Analyze a device from a set of input images.
     * @param userId The user ID sent with the completion request.
     * @param request The request to analyze.
     * @return The response from the AI.
     */
    suspend fun analyze(userId: String? = null, request: AnalyzeDeviceRequest): AnalyzeDeviceResponse {
        // coroutineScope makes the value of its block, which is whatever the retry wrapper
        // returns, the result of analyze, and any exception that escapes the block is rethrown to
        // the caller once the scope finishes. The existing comment says the retry is triggered by
        // a thrown exception, so a response that parses but holds wrong data is returned as it is
        // and is not retried.
        return coroutineScope {
            // Retry the completion when it throws
            Retry.retryOnException(2) {
                openAiService.autoComplete(
                    OpenAiCompletionRequest(
                        user = userId,
                        model = model,
                        messages = listOf(
                            OpenAiCompletionMessage(
                                role = "system",
                                content = listOf(
                                    OpenAiCompletionContent.TEXT(
                                        text = """
                                            You are an expert assistant in detecting physical damage to Android and iPhone mobile devices. You will be given multiple images of different parts and angles of the device to assess its physical condition.
        
                                            Each image will be labeled as one of the following:
                                            FRONT: Front of the device.
                                            FRONT_RIGHT: Front right side of the device.
                                            FRONT_LEFT: Front left side of the device.
                                            BACK: Back of the device.
                                            BACK_RIGHT: Back right side of the device.
                                            BACK_LEFT: Back left side of the device.
                                            If an image doesn't match the label (e.g., a "BACK_RIGHT" image actually shows the front), you should correctly identify the actual part and modify it in your response.
                                            
                                            Ignore any objects or elements in the images that are not part of the device.
        
                                            Your Task:
                                            Step 1: Access each image using the URL provided in the url attribute and validate the image content.
                                            Step 2: Assess the physical condition of each part and angle based on the images provided. The condition for each part can be:
                                            BROKEN: The part is visibly broken or severely damaged.
                                            DEFECTIVE: The part has minor defects or damage that may affect functionality.
                                            CORRECT: The part is in good condition with no visible damage.
                                            Step 3: If the part shown in the image doesn’t match the label, identify the actual part and provide the correct label in your response.
                                            Step 4: List the damaged parts of the device (damagedParts) if any, based on each image.
                                            Step 5: Provide the reason for your assessment, explaining the visible damage or condition.
                                            Step 6: Provides a true or false if you detect that the device has back glass.
                                            
                                            Invalid Request Format(JSON):
                                            If no valid images are provided, or if the request is not in the correct format, return the following response:
                                            {
                                              "front": null,
                                              "back": null
                                            }
                                            Example Request Format(JSON):
                                            The request will contain an array with a variety of type and url pairs. It can include images for any part of the device, as defined below:
                                            [
                                              {
                                                "type": "text",
                                                "text": "Type Image: FRONT"
                                              },
                                              {
                                                "type": "image_url",
                                                "url": "https://example.com/front-image.jpg"
                                              },                           
                                              ...
                                            ]
                                            Example Response Format(JSON):
                                            Device with Damage:
                                            {
                                              "front": {
                                                "deviceStatus": "BROKEN",
                                                "damagedParts": ["screen", "corner"],
                                                "reason": "The front screen has a crack across the middle and the bottom-left corner is chipped.",
                                                "damagedImages": ["FRONT", "FRONT_RIGHT"],
                                               "hasBackGlass": false
                                              },
                                              "back": {
                                                "deviceStatus": "DEFECTIVE",
                                                "damagedParts": ["back glass"],
                                                "reason": "The back glass has several visible scratches but no cracks.",
                                                "damagedImages": ["BACK_LEFT"],
                                                "hasBackGlass": true
                                              }
                                            }
                                            Device in Good Condition:
                                            {
                                              "front": {
                                                "deviceStatus": "CORRECT",
                                                "damagedParts": [],
                                                "reason": "The front screen shows no visible damage or scratches.",
                                                "damagedImages": [],
                                                "hasBackGlass": false
                                              },
                                              "back": {
                                                "deviceStatus": "CORRECT",
                                                "damagedParts": [],
                                                "reason": "The back is clean and free of scratches or cracks.",
                                                "damagedImages": [],
                                                "hasBackGlass": false
                                              }
                                            }
                                        """.trimIndent()
                                    )
                                )
                            ),
                            OpenAiCompletionMessage(
                                role = "user",
                                content = request.images.flatMap { image ->
                                    listOf(
                                        OpenAiCompletionContent.TEXT("Type Image: ${image.type}"),
                                        OpenAiCompletionContent.IMAGE(imageUrl = mapOf("url" to image.url))
                                    )
                                }.toList()
                            )
                        ),
                        responseFormat = mapOf("type" to "json_object"),
                    ),
                    AnalyzeDeviceResponse::class // The expected response type
                )
            }
        }
    }

}
