// Stand-in for the private com.devit.logger library, which Maven Central does not serve: only the
// members this library calls, printing level, tag and message (errors to standard error).
package com.devit.logger

class Logger(private val tag: String) {
    fun d(message: String) = println("D/$tag: $message")

    fun i(message: () -> String) = println("I/$tag: ${message()}")

    fun e(message: () -> String) = System.err.println("E/$tag: ${message()}")
}
