package app.sequence

import app.generator.GeneratorSequence
import app.initial.InitialValueSupplier

/**
 * Yields a chain of values: the first comes from the initial-value supplier and each later one
 * from the next-value function applied to the previous one, until one of them gives null.
 */
internal class GeneratorIterator(private val source: GeneratorSequence) : Iterator<Any> {
    var value: Any? = null

    // -2 -> not started, -1 -> next value needed, 0 -> done, 1 -> value ready
    private var state = -2

    private fun computeNext() {
        val current = value
        val nextVal = if (state == -2) {
            InitialValueSupplier.instance.initialValue()
        } else {
            (source.getNextValue as NextValueFunction).nextValue(current!!)
        }
        value = nextVal
        state = if (nextVal == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override fun next(): Any {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        val result = value
        // Setting -1 leaves the successor uncomputed until the next hasNext or next call.
        state = -1
        return result!!
    }

}
