/*
 * An action target's selector and size; each field may be null.
 */
package rum

data class DdActionTarget(val selector: String?, val width: Long?, val height: Long?)
