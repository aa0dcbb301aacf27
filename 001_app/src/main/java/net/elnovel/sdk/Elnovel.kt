/*
 * Static entry point of the SDK: the companion object implements the interface itself and holds
 * one shared ElnovelClient that init creates. Until init succeeds, setSubAccounts and
 * clearSubAccounts silently do nothing and every send returns a failure. Each send overload wraps
 * a CallbackPair, which posts the page to the client, in a SenderLauncher on the shared EventBus.
 * It runs this with runBlocking, which blocks the calling thread.
 */
package net.elnovel.sdk

import android.content.Context
import app.flow.CallbackPair
import app.flow.EventBus
import app.flow.SenderLauncher
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

interface Elnovel {
    fun init(context: Context, account: String): Result<Unit>
    fun isInit(): Boolean
    fun setSubAccounts(subAccounts: List<String>)
    fun clearSubAccounts()
    fun send(page: String): Result<Boolean>
    fun send(page: String, subAccounts: List<String>): Result<Boolean>
    fun send(page: String, counterExtranet: String): Result<Boolean>
    fun send(page: String, counterExtranet: String, subAccounts: List<String>): Result<Boolean>

    /**
     * Companion object implementing the static part of the API.
     */
    companion object : Elnovel {
        const val limiteStock = 500
        // A single queue is shared by every send overload, so all of them hand their work to the
        // same EventBus.
        private val executionQueue = EventBus()
        // Set only by init. Other methods test it with isInitialized, so they never touch it
        // before it exists.
        @Volatile
        internal lateinit var instance: ElnovelClient

        // A second call fails with AlreadyActivatedError and keeps the first client, so a later
        // context or account is ignored.
        override fun init(context: Context, account: String): Result<Unit> {
            if (this::instance.isInitialized) {
                return Result.failure(AlreadyActivatedError.INSTANCE)
            }
            instance = ElnovelClient(context, account)
            return Result.success(Unit)
        }

         override fun isInit(): Boolean {
             return this::instance.isInitialized
        }

        override fun setSubAccounts(subAccounts: List<String>) {
            // each sub-account is sent as "1;<name>"
            if (!isInit()) return
            // For example, ["a", "b"] becomes "1;a,1;b", and an empty list stores "", the same
            // value clearSubAccounts sets.
            instance.extraParam = subAccounts.map { "1;$it" }.joinToString(",")
        }

        override fun clearSubAccounts() {
            if (!isInit()) return
            instance.extraParam = ""
        }

        override fun send(page: String): Result<Boolean> = safeSend {
            runBlocking(block = SenderLauncher(executionQueue, CallbackPair { instance.postEvent(page) }))
        }

        override fun send(page: String, subAccounts: List<String>): Result<Boolean> = safeSend {
            runBlocking(block = SenderLauncher(executionQueue, CallbackPair { instance.postEvent(page, subAccounts = subAccounts) }))
        }

        override fun send(page: String, counterExtranet: String): Result<Boolean> = safeSend {
            runBlocking(block = SenderLauncher(executionQueue, CallbackPair { instance.postEvent(page, counterExtranet = counterExtranet) }))
        }

        override fun send(page: String, counterExtranet: String, subAccounts: List<String>): Result<Boolean> = safeSend {
            runBlocking(block = SenderLauncher(executionQueue, CallbackPair { instance.postEvent(page, counterExtranet = counterExtranet, subAccounts = subAccounts) }))
        }

        // When the SDK is not initialized, block never runs and NotInitializedError is returned.
        // Otherwise success(true) comes back as soon as block returns, and the returned Job is
        // discarded, so the result says nothing about whether the request later succeeded.
        private inline fun safeSend(block: () -> Job): Result<Boolean> {
            return when {
                !isInit() -> Result.failure(NotInitializedError.INSTANCE)
                else -> {
                    block()
                    Result.success(true)
                }
            }
        }
    }
}
