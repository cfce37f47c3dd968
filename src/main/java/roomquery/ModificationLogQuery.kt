package roomquery

/** A query on the modification log; [code] is kept as the caller gives it (the SQL binds nothing). */
class ModificationLogQuery(@JvmField val sql: String, @JvmField val code: Int)
