/*
 * The same fields as EventOs: name, version and major version are required, and build may be null.
 */
package rum

data class Os(val name: String, val version: String, val build: String?, val versionMajor: String)
