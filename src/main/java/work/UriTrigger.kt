/*
 * Holds a URI together with an enter flag, compared by value.
 */
package work

import android.net.Uri

data class UriTrigger(val enter: Boolean, val uri: Uri)
