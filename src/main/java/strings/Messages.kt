/*
 * Joins a prefix and a number, e.g. withValue(3, "n=") gives "n=3".
 */
package strings

object Messages {
    @JvmStatic
    fun withValue(value: Int, prefix: String): String = prefix + value
}
