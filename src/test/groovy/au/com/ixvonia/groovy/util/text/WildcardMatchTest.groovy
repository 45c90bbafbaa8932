/*
 * Checks that WildcardMatch matches whole strings where '*' spans any characters, '/' included,
 * with a case-sensitive and a case-insensitive form.
 */
package au.com.ixvonia.groovy.util.text

import org.junit.Test

class WildcardMatchTest {

    @Test
    void matchesLiteralsAndWildcards() {
        assert WildcardMatch.matches('root/item', 'root/item')
        assert !WildcardMatch.matches('root/item', 'root/items')
        assert WildcardMatch.matches('root/*/sub', 'root/item/sub')
        // Matching is anchored at the start, so 'b*' rejects 'ab'.
        assert !WildcardMatch.matches('b*', 'ab')
        assert !WildcardMatch.matches('Root*', 'root/item')
        assert WildcardMatch.matchesIgnoreCase('Root*', 'root/item')
    }

    @Test
    void lastSegmentAfterWildcardMustEndTheString() {
        // The segment after the last '*' must match at the end, not at its first occurrence.
        assert WildcardMatch.matches('*b', 'abab')
        assert WildcardMatch.matches('r*t', 'root/item/st')
        assert WildcardMatch.matchesIgnoreCase('*B', 'abab')
        assert !WildcardMatch.matches('a*c', 'abcx')
    }
}
