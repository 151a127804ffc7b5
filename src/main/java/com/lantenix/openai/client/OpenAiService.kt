/*
 * Runs review requests in one of two modes and decodes the JSON text reply into a caller-supplied
 * class. In Assistants mode a message is posted to a thread, a run is created and polled until it
 * ends, and the run's text is read back. In Responses mode a response is created inside a
 * conversation. A review context holds a thread ID, a conversation ID or both. With dual write on,
 * both stores are created and each exchange is copied to the store of the other mode; copy
 * failures are logged and passed to the handler instead of failing the caller. Conversation writes
 * and response creation share one retry policy and reuse one idempotency key across all attempts.
 */
package com.lantenix.openai.client

import com.devit.logger.Logger
import com.joinadcentral.retry.Backoff
import com.joinadcentral.retry.Retry
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Client for interacting with the OpenAI Assistants, Conversations and Responses APIs.
 *
 * Requests are serialized to JSON and the text returned by OpenAI is decoded into
 * the requested Kotlin response class.
 */
class OpenAiService internal constructor(
    private val client: HttpClient,
    // By default a mirror failure is only logged: the handler ignores it and does not rethrow.
    private val mirrorFailureHandler: suspend (ReviewAiContext, Throwable) -> Unit = { _, _ -> },
    reviewResponsesModel: String? = null,
    private val reviewDualWriteEnabled: Boolean = false,
) {
    private val logger = Logger(OpenAiService::class.simpleName!!)
    // A blank or whitespace-only model becomes null, so Responses calls keep the profile's own
    // model. For example, "  " gives null and " x " gives "x".
    private val reviewResponsesModel = reviewResponsesModel?.trim()?.takeIf(String::isNotEmpty)
    // Builds the HTTP client from the URL and key and passes every other argument to the primary
    // constructor unchanged.
    constructor(
        apiUrl: String = "https://api.openai.com/",
        apiKey: String,
        mirrorFailureHandler: suspend (ReviewAiContext, Throwable) -> Unit = { _, _ -> },
        reviewResponsesModel: String? = null,
        reviewDualWriteEnabled: Boolean = false,
    ) : this(
        createHttpClient(apiUrl, apiKey),
        mirrorFailureHandler,
        reviewResponsesModel,
        reviewDualWriteEnabled,
    )

    /**
     * JSON serializer configuration for OpenAI API communication
     */
    private val json = Json {
        // Fields in OpenAI output that the response class does not declare are skipped instead of
        // failing decoding.
        ignoreUnknownKeys = true
        coerceInputValues = true // Allow coercion of invalid values to defaults
    }

    /**
     * HTTP service for the OpenAI API endpoints
     */
    internal val openAiHttpService by lazy { OpenAiHttpService(client) }

    /**
     * Create a new thread for communication with an OpenAI assistant
     * @return The ID of the created thread
     */
    suspend fun createThread(): String =
        openAiHttpService.createThread(
            createThread = CreateThread(),
        ).id

    /** Retrieves the assistant's configuration, retrying transient failures, and logs its model. */
    suspend fun retrieveAssistantConfiguration(assistantId: String): AssistantConfigurationResponse {
        // A blank ID fails with IllegalArgumentException before any request or retry.
        require(assistantId.isNotBlank()) { "Assistant ID is required." }
        val clock = TimeSource.Monotonic.markNow()
        // An attempt is repeated only while the predicate's retry count is below 3 and the error
        // passes isRetryableOpenAiFailure. The clock starts before the first attempt, so the
        // logged duration includes all retries and delays.
        return Retry.retryOnException(initialDelay = 1.seconds, maxDelay = 8.seconds, exponentialBase = Backoff.EXPONENTIAL, predicate = { error, retries -> retries < 3 && error.isRetryableOpenAiFailure() }) { _, _ ->
            openAiHttpService.retrieveAssistantConfiguration(assistantId)
        }.also { result ->
            logger.i { "operation=review_assistant_configuration_export model=${result.value.model} request_id=${result.requestId ?: "unknown"} duration_ms=${clock.elapsedNow().inWholeMilliseconds} status=completed" }
        }.value
    }

    suspend fun createConversation(
        metadata: Map<String, String> = emptyMap(),
        idempotencyKey: String? = null,
    ): String {
        // The key is fixed before retrying, so every attempt sends the same key. Without a caller
        // key, the source is owner_id, then context_type, then "review". For example,
        // {"context_type":"store"} gives "review-conversation-create-store-" plus random hex.
        val key = idempotencyKey ?: newIdempotencyKey("conversation-create", metadata["owner_id"] ?: metadata["context_type"] ?: "review")
        return retryConversationWrite {
            openAiHttpService.createConversation(CreateConversationRequest(metadata = metadata), key)
        }.id
    }

    /** Reads a Conversation by its ID. */
    suspend fun getConversation(conversationId: String): ConversationResponse =
        openAiHttpService.getConversation(conversationId)

    suspend fun createReviewContext(
        mode: ReviewAiApiMode,
        metadata: Map<String, String> = emptyMap(),
    ): ReviewAiContext = if (reviewDualWriteEnabled) {
        // Dual write ignores mode and creates both stores, the thread first and then the
        // conversation.
        ReviewAiContext(
            threadId = createThread(),
            conversationId = createConversation(metadata),
        )
    } else when (mode) {
        ReviewAiApiMode.ASSISTANTS -> ReviewAiContext(threadId = createThread())
        ReviewAiApiMode.RESPONSES -> ReviewAiContext(conversationId = createConversation(metadata))
    }

    suspend fun ensureReviewContext(
        mode: ReviewAiApiMode,
        context: ReviewAiContext,
        metadata: Map<String, String> = emptyMap(),
    ): ReviewAiContext = if (reviewDualWriteEnabled) {
        // Only missing IDs are created, so calling this on a context that already has both IDs
        // makes no request.
        context.copy(
            threadId = context.threadId ?: createThread(),
            conversationId = context.conversationId ?: createConversation(metadata),
        )
    } else when (mode) {
        // Outside dual write, only the ID for the selected mode is filled, and the other ID is
        // left as it was.
        ReviewAiApiMode.ASSISTANTS -> context.copy(threadId = context.threadId ?: createThread())
        ReviewAiApiMode.RESPONSES -> context.copy(conversationId = context.conversationId ?: createConversation(metadata))
    }

    suspend fun appendConversationItems(
        conversationId: String,
        items: List<ConversationMessageInput>,
        idempotencyKey: String? = null,
    ) {
        val baseKey = idempotencyKey ?: newIdempotencyKey("conversation-items", conversationId)
        // Items go in batches of 20, each with its own key base-index. For example, 45 items give
        // batches of 20, 20 and 5 keyed base-0, base-1 and base-2. An empty list sends nothing. A
        // batch that still fails after retries stops the later batches, but earlier batches stay
        // written.
        items.chunked(20).forEachIndexed { index, chunk ->
            val key = "$baseKey-$index"
            retryConversationWrite {
                openAiHttpService.createConversationItems(conversationId, CreateConversationItemsRequest(chunk), key)
            }
        }
    }

    suspend fun appendThreadMessages(
        threadId: String,
        items: List<ConversationMessageInput>,
        idempotencyKey: String? = null,
    ) {
        // Each item is a separate request with no retry and no batching. A key is sent only when
        // the caller gives one, suffixed with the item index.
        items.forEachIndexed { index, item ->
            openAiHttpService.createMessage(
                threadId = threadId,
                createThreadMessage = CreateThreadMessage(item.content, item.role),
                idempotencyKey = idempotencyKey?.let { "$it-$index" },
            )
        }
    }

    suspend fun getAllConversationItems(conversationId: String): List<ConversationItem> {
        val result = mutableListOf<ConversationItem>()
        var after: String? = null
        do {
            // Reads pages of 100 in ascending order, so the result runs from oldest to newest.
            // Paging stops when hasMore is false or the page has no lastId.
            val page = openAiHttpService.getConversationItems(conversationId, 100, after, "asc")
            result += page.data
            after = page.lastId
        } while (page.hasMore && after != null)
        return result
    }

    suspend fun getAllThreadMessages(threadId: String): List<ThreadMessage> {
        val result = mutableListOf<ThreadMessage>()
        var after: String? = null
        do {
            // Pages the same way as getAllConversationItems, but over thread messages.
            val page = openAiHttpService.getThreadMessages(threadId = threadId, limit = 100, after = after, order = "asc")
            result += page.data
            after = page.lastId
        } while (page.hasMore && after != null)
        return result
    }

    /**
     * Runs a Review operation in the selected API mode. When dual write is enabled, the exchange
     * is mirrored to the store of the other mode.
     */
    suspend fun <T : Any, R : Any> executeReviewOperation(
        mode: ReviewAiApiMode,
        context: ReviewAiContext,
        assistantId: String,
        profile: ReviewAiProfile,
        request: T,
        requestClass: KClass<T>,
        responseClass: KClass<R>,
    ): R {
        // The request is encoded once, and the same string goes to the primary store and to the
        // mirror.
        val encodedRequest = json.encodeToString(requestClass.serializer(), request)
        val content = when (mode) {
            ReviewAiApiMode.ASSISTANTS -> {
                // A context whose status is "out_of_sync" is refused with IllegalStateException
                // before any request.
                check(context.synchronizationStatus != "out_of_sync") { "Assistants rollback is blocked for this Review context until its mirrored history is repaired." }
                val threadId = requireNotNull(context.threadId) { "Assistants mode requires a legacy Thread ID." }
                val output = try {
                    executeAssistantText(assistantId, threadId, encodedRequest)
                } catch (exception: OpenAiResponseException) {
                    // When the primary call fails, only the user message is mirrored, then the
                    // original exception is rethrown. Exceptions of other types skip mirroring.
                    context.conversationId?.takeIf { reviewDualWriteEnabled }?.let { conversationId ->
                        mirror(context) { appendConversationItems(conversationId, listOf(ConversationMessageInput(encodedRequest, "user")), newIdempotencyKey("assistant-mirror", conversationId)) }
                    }
                    throw exception
                }
                context.conversationId?.takeIf { reviewDualWriteEnabled }?.let { conversationId ->
                    mirror(context) {
                        // On success, the request and reply are appended together in one call with
                        // a new random key.
                        appendConversationItems(conversationId, listOf(ConversationMessageInput(encodedRequest, "user"), ConversationMessageInput(output, "assistant")), newIdempotencyKey("assistant-mirror", conversationId))
                    }
                }
                output
            }
            ReviewAiApiMode.RESPONSES -> {
                // The profile must pass requireExported. The configured review model, if set,
                // replaces the profile's model.
                val exportedProfile = profile.requireExported().let { exported ->
                    reviewResponsesModel?.let { model -> exported.copy(model = model) } ?: exported
                }
                val conversationId = requireNotNull(context.conversationId) { "Responses mode requires a Conversation ID." }
                val output = try {
                    // A fresh key is made for each operation call and reused by every retry inside
                    // executeResponseText.
                    executeResponseText(conversationId, exportedProfile, encodedRequest, newIdempotencyKey(exportedProfile.operation, conversationId))
                } catch (exception: OpenAiResponseException) {
                    context.threadId?.takeIf { reviewDualWriteEnabled }?.let { threadId ->
                        mirror(context) {
                            // No reply exists on failure, so only the user message is copied to
                            // the thread.
                            openAiHttpService.createMessage(threadId, CreateThreadMessage(encodedRequest, role = "user"))
                        }
                    }
                    throw exception
                }
                context.threadId?.takeIf { reviewDualWriteEnabled }?.let { threadId ->
                    mirror(context) {
                        // The two messages are sent one after another. If the second fails, the
                        // first stays in the thread and the failure goes to the mirror handler.
                        openAiHttpService.createMessage(threadId, CreateThreadMessage(encodedRequest, role = "user"))
                        openAiHttpService.createMessage(threadId, CreateThreadMessage(output, role = "assistant"))
                    }
                }
                output
            }
        }
        return try {
            // Decoding happens after mirroring, so malformed output has already been copied to the
            // other store. A SerializationException is logged, with "legacy_assistant" when the
            // model is blank, and wrapped in OpenAiResponseException.
            json.decodeFromString(responseClass.serializer(), content)
        } catch (exception: SerializationException) {
            logger.e { "operation=${profile.operation} model=${profile.model.ifBlank { "legacy_assistant" }} request_id=unknown duration_ms=0 status=malformed_output error=SerializationException" }
            throw OpenAiResponseException("OpenAI returned malformed structured output for ${profile.operation}.", exception)
        }
    }

    /**
     * Execute a request on an assistant and return the structured response
     *
     * The request is serialized to JSON, posted to the thread as a user message and the
     * assistant's text reply is decoded into [R].
     *
     * @param T The request type (must be @Serializable)
     * @param R The response type (must be @Serializable)
     * @param assistantId The ID of the assistant to use
     * @param threadId The ID of the thread for the conversation
     * @param request The request object to send to the assistant
     * @param requestClass The KClass used to serialize the request
     * @param responseClass The KClass of the expected response type
     * @return The assistant's response deserialized to type R
     */
    suspend fun <T : Any, R : Any> executeAssistant(
        assistantId: String,
        threadId: String,
        request: T,
        requestClass: KClass<T>,
        responseClass: KClass<R>
    ): R {
        // Unlike executeReviewOperation, there is no out_of_sync check and no mirroring, and
        // decode errors propagate as SerializationException.
        val requestJson = json.encodeToString(requestClass.serializer(), request)
        val responseDeserializer = responseClass.serializer()
        val outputString = executeAssistantText(assistantId, threadId, requestJson)

        return json.decodeFromString(responseDeserializer, outputString)
    }

    suspend fun <R : Any> executeAssistant(
        assistantId: String,
        threadId: String,
        request: List<OpenAiCompletionContent>,
        responseClass: KClass<R>,
    ): R {
        // The content list is encoded as a JSON array and sent as a single user message.
        val requestJson = json.encodeToString(ListSerializer(OpenAiCompletionContent.serializer()), request)
        val responseDeserializer = responseClass.serializer()
        val outputString = executeAssistantText(assistantId, threadId, requestJson)

        return json.decodeFromString(responseDeserializer, outputString)
    }

    private suspend fun executeAssistantText(assistantId: String, threadId: String, requestJson: String): String {
        // The message must be posted before the run is created so that the run sees it.
        openAiHttpService.createMessage(
            threadId = threadId,
            createThreadMessage = CreateThreadMessage(
                content = requestJson,
                role = "user"
            )
        )

        // Holds the latest run snapshot, which the polling loop below replaces on each refresh.
        val run = AtomicReference<RunResponse?>(
            openAiHttpService.createRun(
                threadId = threadId,
                createRun = RunRequest(
                    assistantId = assistantId
                )
            )
        )

        // No overall timeout is set: the loop ends only on a terminal status or on an exception
        // from a refresh.
        withContext(Dispatchers.Default) {
            // Polls the run until it reaches a terminal status, refreshing it with retries.
            // Requires run to hold a non-null response before the first check; a null throws
            // NullPointerException.
            while (!run.get()!!.status.isTerminal()) {
                // Waits one second before each refresh.
                delay(1.seconds)
                run.set(
                    Retry.retryOnException(
                        3,
                        5.seconds,
                        7.seconds,
                        Backoff.LINEAR
                    ) {
                        // A refresh that still fails after its retries ends the polling and
                        // propagates to the caller.
                        openAiHttpService.getRun(threadId, run.get()!!.id)
                    }
                )
            }

            // A run that ended without success becomes an exception carrying the last error code,
            // which prints as null when absent.
            if (!run.get()!!.status.isSuccess()) {
                throw OpenAiResponseException(
                    "Assistant run ${run.get()!!.id} ended with ${run.get()!!.status}: ${run.get()!!.lastError?.code}"
                )
            }
        }

        // Only messages of this run are fetched.
        val runMessages = openAiHttpService.getThreadMessages(threadId = threadId, runId = run.get()!!.id)

        // Takes the first listed message and its first content part. An empty message list throws
        // NoSuchElementException from first(); a missing text becomes OpenAiResponseException.
        return runMessages.data.first().content.firstOrNull()?.text?.value
            ?: throw OpenAiResponseException("Assistant run ${run.get()!!.id} returned no text output.")
    }

    private suspend fun executeResponseText(
        conversationId: String,
        profile: ReviewAiProfile,
        input: String,
        idempotencyKey: String,
    ): String {
        val clock = TimeSource.Monotonic.markNow()
        // A failure that survives all retries is logged with its class name, then rethrown
        // unchanged by getOrThrow.
        val result = runCatching {
            Retry.retryOnException(initialDelay = 1.seconds, maxDelay = 8.seconds, exponentialBase = Backoff.EXPONENTIAL, predicate = { error, retries -> retries < 3 && error.isRetryableOpenAiFailure() }) { _, _ ->
        val request = CreateResponseRequest(
                model = profile.model,
                instructions = profile.instructions,
                input = input,
                conversation = conversationId,
                text = ResponseTextConfig(ResponseTextFormat(name = profile.responseFormatName, schema = profile.responseSchema)),
                metadata = mapOf("review_operation" to profile.operation),
                tools = profile.tools,
                temperature = profile.temperature,
                topP = profile.topP,
                maxOutputTokens = profile.maxOutputTokens,
            )
            // The request is rebuilt on each attempt with the same content and the same
            // idempotency key.
            openAiHttpService.createResponse(request, idempotencyKey)
            }
        }.onFailure {
            logger.e { "operation=${profile.operation} model=${profile.model} request_id=unknown duration_ms=${clock.elapsedNow().inWholeMilliseconds} status=error error=${it::class.simpleName ?: "OpenAiError"}" }
        }.getOrThrow()
        val response = result.value
        // Usage counts that are missing are logged as 0.
        logger.i { "operation=${profile.operation} model=${response.model} request_id=${result.requestId ?: "unknown"} duration_ms=${clock.elapsedNow().inWholeMilliseconds} input_tokens=${response.usage?.inputTokens ?: 0} output_tokens=${response.usage?.outputTokens ?: 0} total_tokens=${response.usage?.totalTokens ?: 0} status=${response.status}" }
        // The message gives the error code if present, else the keys of incompleteDetails joined
        // together, else the status itself.
        if (response.status != "completed") throw OpenAiResponseException("OpenAI response ${response.id} did not complete: ${response.error?.code ?: response.incompleteDetails?.keys?.joinToString() ?: response.status}")
        // Refusal is checked across all output items before text is searched, so a refusal wins
        // even when text is also present.
        response.output.flatMap { it.content }.firstOrNull { it.type == "refusal" || it.refusal != null }?.let { throw OpenAiResponseException("OpenAI response ${response.id} was refused.") }
        // Returns the first non-blank output_text part from assistant message items, in output
        // order.
        return response.output.asSequence().filter { it.type == "message" && it.role == "assistant" }.flatMap { it.content.asSequence() }.firstOrNull { it.type == "output_text" && !it.text.isNullOrBlank() }?.text
            ?: throw OpenAiResponseException("OpenAI response ${response.id} returned no output_text item.")
    }

    /**
     * Runs [block]; failures other than cancellation are logged and passed to
     * [mirrorFailureHandler] instead of failing the caller.
     */
    private suspend fun mirror(context: ReviewAiContext, block: suspend () -> Unit) {
        try {
            // Any mirroring failure ends the block early, so later steps inside it are skipped.
            block()
        } catch (exception: Throwable) {
            // Cancellation is rethrown so that coroutine cancellation still propagates through
            // mirroring.
            if (exception is CancellationException) throw exception
            // The owner field uses storeId, then organizationId, then "unknown".
            logger.e { "operation=review_context_mirror model=unknown request_id=unknown duration_ms=0 status=out_of_sync context_type=${context.contextType ?: "unknown"} owner=${context.storeId ?: context.organizationId ?: "unknown"} error=${exception::class.simpleName ?: "MirrorError"}" }
            try {
                mirrorFailureHandler(context, exception)
            } catch (auditException: Throwable) {
                // Cancellation raised inside the handler is rethrown too; other handler errors are
                // only logged.
                if (auditException is CancellationException) throw auditException
                // Failures of the handler itself are only logged.
                logger.e { "operation=review_context_mirror_audit model=unknown request_id=unknown duration_ms=0 status=error context_type=${context.contextType ?: "unknown"} owner=${context.storeId ?: context.organizationId ?: "unknown"} error=${auditException::class.simpleName ?: "MirrorAuditError"}" }
            }
        }
    }

    // The key is "review-", then the operation, then the last 16 characters of the context ID,
    // then random hex. A shorter ID is used whole: "c1" gives "review-conversation-items-c1-" plus
    // hex. The random value may be negative, which adds a "-" before the hex.
    private fun newIdempotencyKey(operation: String, contextId: String): String =
        "review-$operation-${contextId.takeLast(16)}-${Random.nextLong().toString(16)}"

    // Uses the same retry policy as response creation and configuration retrieval.
    internal suspend fun <T : Any> retryConversationWrite(block: suspend () -> T): T =
        Retry.retryOnException(initialDelay = 1.seconds, maxDelay = 8.seconds, exponentialBase = Backoff.EXPONENTIAL, predicate = { error, retries -> retries < 3 && error.isRetryableOpenAiFailure() }) { _, _ ->
            // Every attempt runs the same block.
            block()
        }

    /**
     * Automatically complete a structured request
     *
     * Similar to [executeAssistant], but uses a single completion call instead of Assistants and Threads.
     *
     * The content of the first choice's message is decoded into [responseClass].
     *
     * @param request The completion request to send.
     * @param responseClass The response type used to decode the completion.
     */
    suspend fun <R : Any> autoComplete(request: OpenAiCompletionRequest, responseClass: KClass<R>): R {
        // A single call with no retry.
        val result = openAiHttpService.autoComplete(request)

        // Only choices[0] is used. An empty choice list throws IndexOutOfBoundsException.
        return json.decodeFromString(
            responseClass.serializer(),
            result.choices[0].message.content
        )
    }
}
