package net.elnovel.sdk.model

/**
 * One counter hit, as CounterRequestLambda sends it and the pending list stores it; timeStamp is
 * set when the hit is stored.
 */
data class Event(
    val account: String,
    val widthSize: Int,
    val cookie: Cookie,
    val page: String,
    val frame: String,
    val counterSpecial: String,
    val counterExtranet: String,
    val roi: String,
    val profil: String,
    val paraCompte: String,
    val time: String,
    val dejaId: Int,
    val diffView: Int,
    val subAccounts: String? = null,
    var timeStamp: Long? = null
) {
    /**
     * The timestamp in whole seconds, or null when unset.
     */
    val timeStampFormat: Long?
        get() = timeStamp?.let { it / 1000 }
}
