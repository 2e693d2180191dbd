/*
 * Checks CharRange iteration, emptiness, equality, hash code and text form, and that its iterator
 * throws once it is exhausted.
 */
package app.obnelia.chars

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test

class CharRangeTest {
    @Test
    fun iteratesItsCharactersInOrderAndAnEmptyOneNone() {
        assertEquals("abcde", CharRange('a', 'e').joinToString(""))
        assertEquals(emptyList<Char>(), CharRange.EMPTY.toList())
        // A start after the end, such as z to b, iterates nothing.
        assertEquals(emptyList<Char>(), CharRange('z', 'b').toList())
    }

    @Test
    fun equalityHashAndText() {
        assertEquals(CharRange('a', 'c'), CharRange('a', 'c'))
        assertEquals(CharRange('a', 'c').hashCode(), CharRange('a', 'c').hashCode())
        assertNotEquals(CharRange('a', 'c'), CharRange('a', 'd'))
        // All empty ranges are equal and hash like EMPTY whatever their bounds, so c..a equals
        // z..b.
        assertEquals(CharRange('c', 'a'), CharRange('z', 'b'))
        assertEquals(CharRange('c', 'a').hashCode(), CharRange.EMPTY.hashCode())
        assertEquals("a..c", CharRange('a', 'c').toString())
    }

    @Test(expected = NoSuchElementException::class)
    fun iteratorThrowsAfterTheLastElement() {
        val iterator = CharRange('x', 'y').iterator()
        assertEquals('x', iterator.next())
        assertEquals('y', iterator.next())
        assertFalse(iterator.hasNext())
        // A third next after hasNext turned false must throw NoSuchElementException, which the
        // annotation expects.
        iterator.next()
    }
}
