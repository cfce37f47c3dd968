/*
 * Gives MethodResult a second name for use in the plugin package.
 */
package plugin

import messaging.MethodResult

typealias ResultSink = MethodResult
