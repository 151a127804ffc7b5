/*
 * Wraps an injected Ktor HttpClient with one suspend method per OpenAI REST call. Each method
 * builds a GET or POST on a relative v1 path, adds a JSON body, optional headers or query
 * parameters, and decodes the response into the method's return type. Assistant, thread, message
 * and run calls also invoke assistantsV2() on the request, while conversation, response and chat
 * completion calls do not. The class keeps no state beyond the client, so calls can be made in any
 * order. Only retrieveAssistantConfiguration and createResponse also hand back the response's
 * x-request-id header.
 */
package com.lantenix.openai.client

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * The client is passed in rather than created here, so its configuration and lifetime belong to
 * the caller. The paths below are relative, so the host comes from that client.
 */
internal class OpenAiHttpService(
    private val client: HttpClient,
) {

    suspend fun createAssistant(createAssistant: CreateAssistant): CreateAssistantResponse {
        val responseBody = client.post("v1/assistants") {
            assistantsV2()
            contentType(ContentType.Application.Json)
            setBody(createAssistant)
        }
        // body() picks its target type from the declared return type, here
        // CreateAssistantResponse.
        return responseBody.body()
    }

    suspend fun retrieveAssistantConfiguration(assistantId: String): OpenAiHttpResult<AssistantConfigurationResponse> {
        val responseBody = client.get("v1/assistants/${assistantId}") {
            assistantsV2()
        }

        // headers[...] returns the first value, or null when the server omits the header, so
        // requestId may be null.
        return OpenAiHttpResult(
            value = responseBody.body(),
            requestId = responseBody.headers["x-request-id"],
        )
    }

    suspend fun createThread(createThread: CreateThread): CreateThreadResponse {
        val responseBody = client.post("v1/threads") {
            assistantsV2()
            contentType(ContentType.Application.Json)
            setBody(createThread)
        }
        return responseBody.body()
    }

    suspend fun createMessage(threadId: String, createThreadMessage: CreateThreadMessage, idempotencyKey: String? = null): ThreadMessage {
        val responseBody = client.post("v1/threads/${threadId}/messages") {
            assistantsV2()
            // The header is left out entirely when no key is given, rather than being sent empty.
            if (idempotencyKey != null) {
                header("Idempotency-Key", idempotencyKey)
            }
            contentType(ContentType.Application.Json)
            setBody(createThreadMessage)
        }
        return responseBody.body()
    }

    suspend fun createRun(threadId: String, createRun: RunRequest): RunResponse {
        val responseBody = client.post("v1/threads/${threadId}/runs") {
            assistantsV2()
            contentType(ContentType.Application.Json)
            setBody(createRun)
        }
        return responseBody.body()
    }

    suspend fun getRun(threadId: String, runId: String): RunResponse {
        val responseBody = client.get("v1/threads/${threadId}/runs/${runId}") {
            assistantsV2()
        }
        return responseBody.body()
    }

    suspend fun getThreadMessages(
        threadId: String,
        limit: Int = 20,
        after: String? = null,
        before: String? = null,
        runId: String? = null,
        order: String? = null,
    ): ApiList<ThreadMessage> {
        val response = client.get("v1/threads/${threadId}/messages") {
            assistantsV2()
            // limit is always sent and defaults to 20. Ktor's parameter skips null values, so
            // after, before, run_id and order appear only when supplied. For example, threadId "t"
            // with after "m1" requests v1/threads/t/messages?limit=20&after=m1.
            parameter("limit", limit)
            parameter("after", after)
            parameter("before", before)
            parameter("run_id", runId)
            parameter("order", order)
        }
        return response.body()
    }

    suspend fun createConversation(
        request: CreateConversationRequest,
        idempotencyKey: String? = null,
    ): ConversationResponse {
        val response = client.post("v1/conversations") {
            if (idempotencyKey != null) {
                header("Idempotency-Key", idempotencyKey)
            }
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return response.body()
    }

    suspend fun getConversation(conversationId: String): ConversationResponse {
        // There is no request block here, so only the client's defaults apply, and assistantsV2()
        // is not called.
        val response = client.get("v1/conversations/${conversationId}")
        return response.body()
    }

    suspend fun createConversationItems(
        conversationId: String,
        request: CreateConversationItemsRequest,
        idempotencyKey: String? = null,
    ): ConversationItemList {
        val response = client.post("v1/conversations/${conversationId}/items") {
            contentType(ContentType.Application.Json)
            if (idempotencyKey != null) {
                header("Idempotency-Key", idempotencyKey)
            }
            setBody(request)
        }
        return response.body()
    }

    suspend fun getConversationItems(
        conversationId: String,
        limit: Int = 20,
        after: String? = null,
        order: String? = null,
    ): ConversationItemList {
        val response = client.get("v1/conversations/${conversationId}/items") {
            // This follows the same rule as getThreadMessages: limit is always present, and after
            // and order are added only when they are non-null.
            parameter("limit", limit)
            parameter("after", after)
            parameter("order", order)
        }
        return response.body()
    }

    suspend fun createResponse(
        request: CreateResponseRequest,
        idempotencyKey: String,
    ): OpenAiHttpResult<CreateResponseResponse> {
        val response = client.post("v1/responses") {
            contentType(ContentType.Application.Json)
            // Here idempotencyKey is a required parameter, so every create-response request
            // carries the header, unlike the optional keys elsewhere.
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }

        // Bundling the decoded value with the request id lets callers report which server request
        // produced a given response.
        return OpenAiHttpResult(
            value = response.body(),
            requestId = response.headers["x-request-id"],
        )
    }

    suspend fun autoComplete(request: OpenAiCompletionRequest): ChatCompletion {
        // This call sends no idempotency key and does not call assistantsV2(). The request is
        // posted as JSON and the body is decoded as a ChatCompletion.
        val responseBody = client.post("v1/chat/completions") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return responseBody.body()
    }
}
