// Stand-in for the OpenAI API, for tests and the example: it serves the endpoints this library
// calls on 127.0.0.1, keeps its state in memory and answers from the input it is sent; no model
// runs (see StandInAnswers).
package com.lantenix.openai.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Serves the stand-in on 127.0.0.1 at [port], or on a free port when it is 0; [baseUrl] is what
 * the library's apiUrl points at.
 */
class OpenAiStandInServer(port: Int = 0) {
    private class Answer(val status: Int, val body: JsonElement)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val assistants = mutableMapOf<String, JsonObject>()
    private val threads = mutableMapOf<String, MutableList<JsonObject>>()
    private val runs = mutableMapOf<String, JsonObject>()
    private val conversations = mutableMapOf<String, JsonObject>()
    private val conversationItems = mutableMapOf<String, MutableList<JsonObject>>()
    private val idempotentAnswers = mutableMapOf<String, Answer>()
    private var lastId = 0

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/", ::handle)
    }

    fun start(): OpenAiStandInServer = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun createAssistant(id: String, model: String) {
        assistants[id] = buildJsonObject {
            put("id", id)
            put("object", "assistant")
            put("model", model)
        }
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val answer = try {
            route(exchange)
        } catch (exception: Exception) {
            error(400, "Malformed request: ${exception.message}", "invalid_request")
        }
        val bytes = answer.body.toString().toByteArray()
        exchange.responseHeaders.add("x-request-id", newId("req"))
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Answer {
        val headers = exchange.requestHeaders
        val authorization = headers.getFirst("Authorization").orEmpty()
        // Any non-blank Bearer token is accepted here; the real API answers this 401 for keys it
        // does not recognise.
        if (!authorization.startsWith("Bearer ") || authorization.removePrefix("Bearer ").isBlank()) {
            return error(401, "Incorrect API key provided.", "invalid_api_key")
        }
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trim('/').split('/').drop(1)
        val resource = path.firstOrNull()
        if (resource in setOf("assistants", "threads") && headers.getFirst("OpenAI-Beta") != "assistants=v2") {
            return error(400, "The assistants and threads endpoints need the header 'OpenAI-Beta: assistants=v2'.", "invalid_beta")
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter(String::isNotEmpty)
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val body = if (method == "POST") Json.parseToJsonElement(exchange.requestBody.reader().readText()).jsonObject else JsonObject(emptyMap())
        val idempotencyKey = headers.getFirst("Idempotency-Key")?.let { "$method ${exchange.requestURI.path} $it" }
        idempotencyKey?.let(idempotentAnswers::get)?.let { return it }
        val id = path.getOrNull(1)
        val answer = when {
            method == "POST" && path == listOf("assistants") -> newId("asst").let { assistantId ->
                createAssistant(assistantId, body.string("model").orEmpty())
                ok(assistants.getValue(assistantId))
            }
            resource == "assistants" && id != null -> assistants[id]?.let(::ok) ?: error(404, "No assistant found with id '$id'.", null)
            method == "POST" && path == listOf("threads") -> newId("thread").let { threadId ->
                threads[threadId] = mutableListOf()
                ok(buildJsonObject { put("id", threadId); put("object", "thread") })
            }
            resource == "threads" && id !in threads -> error(404, "No thread found with id '$id'.", null)
            resource == "threads" && method == "POST" && path.getOrNull(2) == "messages" -> message(id!!, body.string("role").orEmpty(), body.string("content").orEmpty(), null).let { message ->
                threads.getValue(id) += message
                ok(message)
            }
            resource == "threads" && method == "GET" && path.getOrNull(2) == "messages" ->
                page(threads.getValue(id!!).filter { message -> query["run_id"]?.let { it == message.string("run_id") } ?: true }, query)
            resource == "threads" && method == "POST" && path.getOrNull(2) == "runs" && path.size == 3 -> {
                val assistantId = body.string("assistant_id")
                if (assistantId !in assistants) return error(404, "No assistant found with id '$assistantId'.", null)
                val run = buildJsonObject {
                    put("id", newId("run"))
                    put("object", "thread.run")
                    put("thread_id", id)
                    put("assistant_id", assistantId)
                    put("status", "queued")
                }
                runs[run.string("id")!!] = run
                ok(run)
            }
            // Each GET moves a run one status on: a new run is queued, the first GET gives
            // in_progress and the second gives completed or failed. The real API advances runs
            // over time, however often they are polled.
            resource == "threads" && method == "GET" && path.getOrNull(2) == "runs" && path.size == 4 -> {
                val run = runs[path[3]]?.takeIf { it.string("thread_id") == id } ?: return error(404, "No run found with id '${path[3]}'.", null)
                ok(advance(run).also { runs[path[3]] = it })
            }
            method == "POST" && path == listOf("conversations") -> newId("conv").let { conversationId ->
                conversations[conversationId] = buildJsonObject {
                    put("id", conversationId)
                    put("object", "conversation")
                    put("metadata", body["metadata"] ?: JsonObject(emptyMap()))
                }
                conversationItems[conversationId] = body.array("items").map { item(it.string("role").orEmpty(), it.string("content").orEmpty()) }.toMutableList()
                ok(conversations.getValue(conversationId))
            }
            resource == "conversations" && id !in conversations -> error(404, "Conversation with id '$id' not found.", null)
            resource == "conversations" && method == "GET" && path.size == 2 -> ok(conversations.getValue(id!!))
            resource == "conversations" && method == "POST" && path.getOrNull(2) == "items" -> {
                val items = body.array("items").map { item(it.string("role").orEmpty(), it.string("content").orEmpty()) }
                if (items.size > 20) return error(400, "At most 20 items can be added at a time.", "too_many_items")
                conversationItems.getValue(id!!) += items
                page(items, mapOf("order" to "asc", "limit" to "${items.size}"))
            }
            resource == "conversations" && method == "GET" && path.getOrNull(2) == "items" -> page(conversationItems.getValue(id!!), query)
            method == "POST" && path == listOf("responses") -> respond(body) ?: return error(404, "Conversation with id '${body.string("conversation")}' not found.", null)
            // With no computed answer this returns 400, where the real API would return a
            // completion written by the model.
            method == "POST" && path == listOf("chat", "completions") -> complete(body) ?: return error(400, "The stand-in has no answer for this input.", "no_answer")
            else -> error(404, "Unknown request: $method ${exchange.requestURI.path}", "unknown_url")
        }
        if (idempotencyKey != null && answer.status == 200) idempotentAnswers[idempotencyKey] = answer
        return answer
    }

    /** Moves a run on one status: queued, in_progress, then completed with an answer, or failed. */
    private fun advance(run: JsonObject): JsonObject = when (run.string("status")) {
        "queued" -> JsonObject(run + ("status" to JsonPrimitive("in_progress")))
        "in_progress" -> {
            val messages = threads.getValue(run.string("thread_id")!!)
            val question = messages.lastOrNull { it.string("role") == "user" }
            val reply = question?.get("content")?.jsonArray?.firstOrNull()?.jsonObject?.get("text")?.jsonObject?.string("value")?.let(StandInAnswers::answer)
            if (reply != null) {
                messages += message(run.string("thread_id")!!, "assistant", reply.toString(), run.string("id"))
                JsonObject(run + ("status" to JsonPrimitive("completed")))
            } else {
                // A run with no computed answer fails here, where the real API would have a model
                // reply.
                JsonObject(run + mapOf("status" to JsonPrimitive("failed"), "last_error" to buildJsonObject {
                    put("code", "server_error")
                    put("message", "The stand-in has no answer for this input.")
                }))
            }
        }
        else -> run
    }

    /** A response in a conversation, or null when the conversation is unknown. */
    private fun respond(body: JsonObject): Answer? {
        val conversationId = body.string("conversation")
        val items = conversationId?.let { conversationItems[it] ?: return null }
        val input = body.string("input").orEmpty()
        val reply = StandInAnswers.answer(input)?.let { item("assistant", it.toString()) }
        items?.add(item("user", input))
        reply?.let { items?.add(it) }
        return ok(buildJsonObject {
            put("id", newId("resp"))
            put("object", "response")
            put("status", if (reply != null) "completed" else "incomplete")
            put("model", body.string("model"))
            put("output", JsonArray(listOfNotNull(reply)))
            // The reason no_answer exists only here; real incomplete responses give reasons such
            // as max_output_tokens.
            if (reply == null) putJsonObject("incomplete_details") { put("reason", "no_answer") }
            // Usage counts words split on non-word characters, not the tokenizer tokens the real
            // API reports; for example "Great food, slow." counts 3.
            val inputTokens = words(input)
            val outputTokens = reply?.let { words(it.toString()) } ?: 0
            putJsonObject("usage") {
                put("input_tokens", inputTokens)
                put("output_tokens", outputTokens)
                put("total_tokens", inputTokens + outputTokens)
            }
        })
    }

    /** A chat completion answering the last user message, or null where there is no answer. */
    private fun complete(body: JsonObject): Answer? {
        val content = body.array("messages").lastOrNull { it.string("role") == "user" }?.jsonObject?.get("content") ?: return null
        val reply = (if (content is JsonArray) StandInAnswers.answer(content) else StandInAnswers.answer(content.jsonPrimitive.content)) ?: return null
        return ok(buildJsonObject {
            put("id", newId("chatcmpl"))
            put("object", "chat.completion")
            put("model", body.string("model"))
            put("choices", JsonArray(listOf(buildJsonObject {
                put("index", 0)
                putJsonObject("message") {
                    put("role", "assistant")
                    put("content", reply.toString())
                }
                put("finish_reason", "stop")
            })))
        })
    }

    private fun message(threadId: String, role: String, text: String, runId: String?) = buildJsonObject {
        put("id", newId("msg"))
        put("object", "thread.message")
        put("thread_id", threadId)
        put("role", role)
        put("content", JsonArray(listOf(buildJsonObject {
            put("type", "text")
            putJsonObject("text") { put("value", text) }
        })))
        put("run_id", runId)
    }

    private fun item(role: String, text: String) = buildJsonObject {
        put("id", newId("item"))
        put("type", "message")
        put("status", "completed")
        put("role", role)
        put("content", JsonArray(listOf(buildJsonObject {
            put("type", if (role == "assistant") "output_text" else "input_text")
            put("text", text)
        })))
    }

    /** A list page: newest first unless order is asc, from after the `after` id and before the `before` id. */
    private fun page(all: List<JsonObject>, query: Map<String, String>): Answer {
        val ordered = if (query["order"] == "asc") all else all.reversed()
        val from = query["after"]?.let { after -> ordered.indexOfFirst { it.string("id") == after } + 1 } ?: 0
        val until = query["before"]?.let { before -> ordered.indexOfFirst { it.string("id") == before }.takeIf { it >= 0 } } ?: ordered.size
        val limit = query["limit"]?.toIntOrNull() ?: 20
        val data = ordered.subList(from, until.coerceAtLeast(from)).take(limit)
        return ok(buildJsonObject {
            put("object", "list")
            put("data", JsonArray(data))
            put("first_id", data.firstOrNull()?.string("id"))
            put("last_id", data.lastOrNull()?.string("id"))
            put("has_more", until - from > limit)
        })
    }

    private fun ok(body: JsonElement) = Answer(200, body)

    private fun error(status: Int, message: String, code: String?) = Answer(status, buildJsonObject {
        putJsonObject("error") {
            put("message", message)
            put("type", if (status == 401) "authentication_error" else "invalid_request_error")
            put("code", code)
        }
    })

    private fun newId(prefix: String) = "${prefix}_${++lastId}"

    private fun words(text: String) = text.split(Regex("\\W+")).count(String::isNotEmpty)

    private fun JsonElement.string(key: String): String? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.array(key: String): List<JsonElement> = get(key) as? JsonArray ?: emptyList()
}

/**
 * Serves the stand-in on 127.0.0.1 at the port in the first argument (8089 by default); each
 * further `ID=MODEL` argument creates an assistant with that id first.
 */
fun main(args: Array<String>) {
    val server = OpenAiStandInServer(args.firstOrNull()?.toInt() ?: 8089)
    args.drop(1).forEach { server.createAssistant(it.substringBefore('='), it.substringAfter('=')) }
    server.start()
    println("OpenAI API stand-in serving at ${server.baseUrl}")
}
