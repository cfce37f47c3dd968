/*
 * Wraps the reply side of one method call in a single field.
 */
package methodcall

import messaging.MethodResult

class MethodChannelHolder(@JvmField val result: MethodResult)
