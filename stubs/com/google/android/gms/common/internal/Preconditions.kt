// Stand-in for Play services' common-internal Preconditions: checkNotNull throws on a null value.
package com.google.android.gms.common.internal

object Preconditions {
    @JvmStatic
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException("null reference")
}
