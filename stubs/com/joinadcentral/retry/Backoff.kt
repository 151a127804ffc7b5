// Stand-in for the private com.joinadcentral.retry library, which Maven Central does not serve.
package com.joinadcentral.retry

/** How the wait between attempts grows: by the first delay each retry, or doubling. */
enum class Backoff {
    LINEAR,
    EXPONENTIAL,
}
