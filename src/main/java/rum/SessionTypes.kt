/*
 * Turns a session type into its JSON name, e.g. 2 gives synthetics; values outside 1..3 throw.
 */
package rum

object SessionTypes {
    @JvmStatic
    fun jsonValue(type: Int): String = arrayOf("user", "synthetics", "ci_test")[type - 1]
}
