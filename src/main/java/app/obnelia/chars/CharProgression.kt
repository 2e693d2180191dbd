/*
 * An iterable span of characters whose iterator always steps forward by one, from start to
 * endInclusive.
 */
package app.obnelia.chars

// start 부터 endInclusive 까지 한 글자씩 나아간다.
open class CharProgression(val start: Char, val endInclusive: Char) : Iterable<Char> {
    override fun iterator(): Iterator<Char> = CharProgressionIterator(start, endInclusive, 1)
}
