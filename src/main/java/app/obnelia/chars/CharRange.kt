/*
 * Inclusive character range with value equality. All empty ranges (start after end) are equal and
 * hash to -1. Otherwise both endpoints decide equality and the hash. For example, 'a'..'c' hashes
 * to 31*97+99 = 3106.
 */
package app.obnelia.chars

class CharRange(start: Char, endInclusive: Char) : CharProgression(start, endInclusive) {
    override fun equals(other: Any?): Boolean {
        if (other is CharRange) {
            if (start > endInclusive && other.start > other.endInclusive)
                return true
            return start == other.start && endInclusive == other.endInclusive
        }
        return false
    }

    override fun hashCode(): Int {
        if (start > endInclusive) return -1
        return 31 * start.code + endInclusive.code
    }

    override fun toString(): String = "$start..$endInclusive"

    companion object {
        val EMPTY: CharRange = CharRange(1.toChar(), 0.toChar())
    }
}
