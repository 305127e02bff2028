package app.regex

/** The ranges between the delimiters getNextMatch finds in input, from startIndex, at most limit of them. */
internal class DelimitedRangesSequence(
    val input: CharSequence,
    val startIndex: Int,
    val limit: Int,
    val getNextMatch: (CharSequence, Int) -> Pair<Int, Int>?
)
