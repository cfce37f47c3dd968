package text

object TextFormat {
    @JvmStatic
    fun format(value: Int, prefix: String, suffix: String): String = prefix + value + suffix

    // Log statuses are held as ordinal + 1, see EnumIndex.
    @JvmStatic
    fun statusName(status: Int): String =
        arrayOf("critical", "error", "warn", "info", "debug", "trace", "emergency")[status - 1]
}
