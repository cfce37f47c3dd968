/*
 * Groups session, configuration and SDK details; every field, including plan, may be null.
 */
package rum

data class Dd(
    val session: Session?,
    val configuration: Configuration?,
    val browserSdkVersion: String?,
    val discarded: Boolean?,
) {
    data class Session(val plan: Number?)
}
