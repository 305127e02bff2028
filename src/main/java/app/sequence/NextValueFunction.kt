package app.sequence

/** Computes the value that follows the given one in a generated sequence. */
fun interface NextValueFunction {
    fun nextValue(value: Any): Any?
}
