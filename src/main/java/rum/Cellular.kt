/*
 * A RUM event's cellular details: technology and carrier name, either may be null.
 */
package rum

data class Cellular(val technology: String?, val carrierName: String?)
