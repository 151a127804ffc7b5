/*
 * Gives the HTTP status code, or null for network failures.
 */
@file:JvmName("ServiceExceptionKt")

package com.lantenix.openai.client

fun ServiceException.exceptionStatusCode(): Int? = when (this) {
    is ServiceException.Http -> statusCode
    is ServiceException.Network -> null
}
