/*
 * Defines the public SDK surface and its companion object, which is the singleton that callers use
 * directly. init must run first: it creates the single ElnovelClient stored in instance, and a
 * second call fails with SdkAlreadyActivatedError without replacing it. Sub-account tags are
 * written onto that client. Each send variant checks initialisation, wraps the matching sendEvent
 * call in an OperationCallbacks and hands it to the shared OperationQueue. send returns
 * success(true) right after queuing, so its result never depends on what sendEvent does.
 */
package net.elnovel.sdk

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import net.elnovel.sdk.operation.OperationCallbacks
import net.elnovel.sdk.operation.OperationQueue

/**
 * Affiche les méthodes utilisables pour appeler le SDK
 */
@Keep
interface Elnovel {
    @Keep
    fun init(context: Context, account: String): Result<Unit>

    @Keep
    fun isInit(): Boolean

    @Keep
    fun setSubAccounts(subAccounts: List<String>)

    @Keep
    fun clearSubAccounts()

    /**
     * Expose les différentes manières d'effectuer un appel
     */
    @Keep
    fun send(page: String): Result<Boolean>

    @Keep
    fun send(page: String, subAccounts: List<String>): Result<Boolean>

    @Keep
    fun send(page: String, counterExtranet: String): Result<Boolean>

    @Keep
    fun send(page: String, counterExtranet: String, subAccounts: List<String>): Result<Boolean>


    /**
     * Ce compagnon sera le vrai SDK à utiliser. Il sera utilisé comme une bibliothèque statique
     */
    @Keep
    companion object : Elnovel {
        const val limiteStock = 500
        // One queue is shared by every send overload, and each queued lambda reads instance when
        // it runs.
        private val executionQueue = OperationQueue()

        // Because this is lateinit, reading it before init throws, so every method here checks
        // isInitialized first. Volatile makes the assignment in init visible to other threads.
        @SuppressLint("StaticFieldLeak")
        @Keep
        @Volatile
        lateinit var instance: ElnovelClient

        @Keep
        override fun init(context: Context, account: String) = if (::instance.isInitialized) {
            Result.failure(SdkAlreadyActivatedError.INSTANCE)
        } else {
            instance = ElnovelClient(context, account)
            Result.success(Unit)
        }

        @Keep
        override fun isInit() = ::instance.isInitialized

        @Keep
        override fun setSubAccounts(subAccounts: List<String>) {
            // Each entry becomes "1;<name>", joined by commas: ["a","b"] gives "1;a,1;b", and an
            // empty list gives "". Before init there is no client, so nothing is set.
            if (!::instance.isInitialized) return
            instance.subAccountTags = subAccounts.joinToString(",") { "1;$it" }
        }

        @Keep
        override fun clearSubAccounts() {
            // The empty string is the same value setSubAccounts produces for an empty list.
            if (!::instance.isInitialized) return
            instance.subAccountTags = ""
        }

        @Keep
        override fun send(page: String): Result<Boolean> {

            // On failure nothing is queued, and no exception is thrown, so callers must check the
            // returned Result.
            if (!::instance.isInitialized) {
                return Result.failure(SdkNotInitializedError.INSTANCE)
            }
            val opc = OperationCallbacks {
                instance.sendEvent(page)
            }
            executionQueue.addOperation(opc)


            return Result.success(true)
        }

        @Keep
        override fun send(page: String, subAccounts: List<String>): Result<Boolean> {
            if (!::instance.isInitialized) {
                return Result.failure(SdkNotInitializedError.INSTANCE)
            }
            val opc = OperationCallbacks {
                // The list goes to sendEvent as given, unlike setSubAccounts, which formats the
                // names into subAccountTags on the client.
                instance.sendEvent(page = page, subAccounts = subAccounts)
            }
            executionQueue.addOperation(opc)

            return Result.success(true)
        }

        @Keep
        override fun send(page: String, counterExtranet: String): Result<Boolean> {
            if (!::instance.isInitialized) {
                return Result.failure(SdkNotInitializedError.INSTANCE)
            }
            val opc = OperationCallbacks {
                instance.sendEvent(page = page, counterExtranet = counterExtranet)
            }
            executionQueue.addOperation(opc)

            return Result.success(true)
        }

        @Keep
        override fun send(page: String, counterExtranet: String, subAccounts: List<String>): Result<Boolean> {
            if (!::instance.isInitialized) {
                return Result.failure(SdkNotInitializedError.INSTANCE)
            }
            val opc = OperationCallbacks {
                instance.sendEvent(page = page, subAccounts = subAccounts, counterExtranet = counterExtranet)
            }
            executionQueue.addOperation(opc)

            return Result.success(true)
        }
    }
}
