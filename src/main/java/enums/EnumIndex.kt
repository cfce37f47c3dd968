package enums

// Enum values are held as ordinal + 1, so 0 can stand for "no value".
object EnumIndex {
    /**
     * For count 3 this gives [1, 2, 3], and 0 never appears.
     */
    @JvmStatic
    fun values(count: Int): IntArray = IntArray(count) { it + 1 }

    // A 0 is an unset enum; reading its ordinal fails as it would on a null enum.
    @JvmStatic
    fun ordinal(value: Int): Int = if (value == 0) throw NullPointerException() else value - 1
}
