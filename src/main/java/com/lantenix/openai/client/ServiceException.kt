/*
 * Sealed runtime error with two cases: an HTTP failure that carries its status code and body, or a
 * network failure that carries neither.
 */
package com.lantenix.openai.client

sealed class ServiceException(message: String?, cause: Throwable?) :
    RuntimeException(message, cause) {

    class Http(
        val statusCode: Int,
        val body: String?,
        message: String? = null,
        cause: Throwable? = null,
    ) : ServiceException(message, cause)

    class Network(message: String? = null, cause: Throwable? = null) :
        ServiceException(message, cause)
}
