/*
 * Splits the input into the ranges between successive delimiter matches and computes each range
 * lazily. hasNext and next call computeNext only when nextState is -1, so repeated hasNext calls
 * do not advance. The last range runs from the end of the last match to the end of the text.
 */
package app.regex

internal class MatchRangeIterator(private val input: DelimitedRangesSequence) : Iterator<IntRange> {
    private var matchCount: Int = 0

    // 0 -> missing, 1 -> ready, -1 -> unknown
    private var nextState = -1

    private var nextItem: IntRange? = null
    private var nextSearchIndex = input.startIndex.coerceIn(0, input.input.length)
    private var nextIndex = nextSearchIndex

    private fun computeNext() {
        if (nextSearchIndex < 0) {
            nextState = 0
            nextItem = null
            return
        }

        val newLimit = input.limit
        val text = input.input
        // Once matchCount reaches a positive limit, the rest of the text becomes the final range,
        // so a limit of 2 gives at most two ranges. For a,b split on a comma, the ranges are 0..0
        // and then 2..2.
        if (newLimit > 0 && ++matchCount >= newLimit || nextSearchIndex > text.length) {
            nextItem = nextIndex..text.lastIndex
            nextSearchIndex = -1
        } else {
            val match = input.getNextMatch(text, nextSearchIndex)
            if (match == null) {
                nextItem = nextIndex..text.lastIndex
                nextSearchIndex = -1
            } else {
                val (index, length) = match
                nextItem = nextIndex until index
                nextIndex = index + length
                // Step past an empty match so the search always advances.
                nextSearchIndex = nextIndex + (if (length == 0) 1 else 0)
            }
        }

        nextState = 1
    }

    override fun hasNext(): Boolean {
        if (nextState == -1) computeNext()
        return nextState == 1
    }

    override fun next(): IntRange {
        if (nextState == -1) computeNext()
        if (nextState == 0) throw NoSuchElementException()
        val result = nextItem!!
        nextItem = null
        nextState = -1
        return result
    }
}
