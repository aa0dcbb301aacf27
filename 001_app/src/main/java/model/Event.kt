package model

/**
 * One counter hit, as SendRequestLambda sends it and the stock stores it; timestamp is set when
 * the hit is stored.
 */
data class Event(
    val account: String,
    val screenWidth: Int,
    val cookie: Cookie,
    val page: String,
    val frame: String,
    val counterSpecial: String,
    val counterExtranet: String,
    val roi: String,
    val profiling: String,
    val paraAccount: String = "0",
    val time: String,
    val dejaId: Int,
    val vuDiffJour: Int,
    val subAccounts: String?,
    var timestamp: Long? = null
)
