// Stand-in for the shaded helper com.google.crypto.tink.shaded.protobuf.o0_2: c(set) freezes a set
// built by add and returns that same set.
package com.google.crypto.tink.shaded.protobuf

import idsets.IdSet

object o0_2 {
    @JvmStatic
    fun <T> c(set: IdSet<T>): IdSet<T> {
        set.freeze()
        return set
    }
}
