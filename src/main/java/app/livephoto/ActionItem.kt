/*
 * Immutable caption with an optional action string, printed as Item(...).
 */
package app.livephoto

data class ActionItem @JvmOverloads constructor(
    val caption: String,
    val action: String? = null
) {
    override fun toString(): String = "Item(caption=$caption, action=$action)"
}
