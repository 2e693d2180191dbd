/*
 * Yields characters from first toward last, moving by step on each call. An empty range starts
 * with hasNext false. Returning finalElement clears hasNext, so any further next call throws
 * NoSuchElementException.
 */
package app.obnelia.chars

import java.util.NoSuchElementException

class CharProgressionIterator(first: Char, last: Char, private val step: Int) : Iterator<Char> {
    private val finalElement: Int = last.code
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    private var next: Int = if (hasNext) first.code else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun next(): Char {
        val value = next
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value.toChar()
    }
}
