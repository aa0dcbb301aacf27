/*
 * Sends one counting event as an HTTPS GET and reports the outcome as a Result instead of
 * throwing. Each instance builds one Ktor client on the Android engine, with INFO logging and a
 * default User-Agent taken from the constructor. sendEvent runs on Dispatchers.IO and lets
 * CounterRequestLambda fill in the URL, Referer and query. It then maps the status code to success
 * or to an IOException carrying that code.
 */
package net.elnovel.sdk

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.elnovel.sdk.model.Event
import java.io.IOException

/**
 * Client for sending counting requests to the HTTP endpoint.
 */
class CounterClient(
    private val userAgent: String
) {
    private companion object {
        /**
         * The success range is 200 to 299 because the check uses until, so 204 succeeds and 300
         * fails.
         */
        private const val SuccessMin = 200
        private const val SuccessMax = 300

        /**
         * Joined with the numeric status, so a 503 gives "API call failed with status: 503".
         */
        private const val FailedStatusPrefix = "API call failed with status: "

        /**
         * Masks Authorization, Cookie and Set-Cookie values written as name=value. The names match
         * case-insensitively, and each value runs up to the next comma, semicolon or whitespace.
         */
        fun redactSecrets(value: String): String {
            val sensitiveHeaderPatterns = listOf(
                Regex("(?i)Authorization=[^,;\\s]*") to "Authorization=[REDACTED]",
                Regex("(?i)Cookie=[^,;\\s]*") to "Cookie=[REDACTED]",
                Regex("(?i)Set-Cookie=[^,;\\s]*") to "Set-Cookie=[REDACTED]"
            )

            // Each pattern runs on the previous result, so "cookie=abc; x=1" becomes
            // "Cookie=[REDACTED]; x=1".
            return sensitiveHeaderPatterns.fold(value) { redacted, (pattern, replacement) ->
                redacted.replace(pattern, replacement)
            }
        }
    }



    /**
     * HTTP client for making requests.
     */
    private val httpClient = HttpClient(Android) {
        configureLogging()
        configureDefaultRequest()
    }

    private fun HttpClientConfig<*>.configureLogging() {
            install(Logging) {
                logger = ElnovelHttpLogger(false, "Counter-HTTP")
                // INFO logs the request line and the response status, not headers or bodies.
                level = LogLevel.INFO
            }
        }

    private fun HttpClientConfig<*>.configureDefaultRequest() {
            install(DefaultRequest) {
                // Every request from this client carries the User-Agent passed to the constructor.
                header("User-Agent", userAgent)
            }
        }

    /**
     * Send a counting event.
     *
     * @param event The event data to send
     * @return Result.success(Unit) or Result.failure with error details
     */
    suspend fun sendEvent(
        event: Event
    ): Result<Unit> = withContext(Dispatchers.IO) {
            try {
                val response = httpClient.request {
                    url {
                        // The url block's receiver and its argument are the same URLBuilder.
                        // this@request is passed as well so the helper can also set the Referer
                        // header and the query parameters.
                        CounterRequestLambda.buildCounterRequest(event, this@request, this, it)
                    }
                    method = HttpMethod.Get
                }
                if (response.status.value in SuccessMin until SuccessMax) {
                    Result.success(Unit)
                } else {
                    redactSecrets(response.headers.toString())
                    try {
                        response.bodyAsText()
                    } catch (e: Exception) {
                        // The failure body is only read; errors while reading it are ignored.
                    }
                    Result.failure(
                        IOException("$FailedStatusPrefix${response.status.value}")
                    )
                }
            } catch (e: IOException) {
                // Network errors and any other exception become a failed Result, so callers
                // inspect the Result rather than catch.
                Result.failure(e)
            } catch (e: Exception) {
                Result.failure(e)
            }
    }
}
