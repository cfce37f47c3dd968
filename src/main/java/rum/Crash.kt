/*
 * A crash count, held as a single Long value.
 */
package rum

data class Crash(val count: Long)
