// Stand-in for Play services' common-internal preconditions helper: g is a not-null check.
package com.google.android.gms.common.internal

object I_2 {
    @JvmStatic
    fun <T> g(value: T?): T = value ?: throw NullPointerException("null reference")
}
