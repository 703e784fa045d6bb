package analytics

/**
 * Usage statistics (written from its callers). report() starts an upload of the queued events.
 */
object Analytics {
    @JvmStatic
    fun report() {
    }
}
