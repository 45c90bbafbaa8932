/*
 * Tests strings against patterns where '*' matches any run of characters and everything else is
 * literal. The match methods start the recursive find with both flags off. Each recursion consumes
 * one literal segment, then allows skipped text before the next one.
 */
package au.com.ixvonia.groovy.util.text

/**
 * Wildcard/glob pattern utilities
 */
class WildcardMatch {

    /**
     * Perform a case insensitive match of the test string against the given pattern with wildcard support
     * @param pattern The pattern containing matching expression
     * @param testString The string to test for
     * @return true if the testString matches the pattern, otherwise false
     */
    static boolean matchesIgnoreCase(String pattern, String testString) {
        // Upper-casing both sides makes the match ignore case, while null inputs pass through as
        // null.
        matches(pattern?.toUpperCase(), testString?.toUpperCase())
    }

    /**
     * Perform a case sensitive match of the test string against the given pattern with wildcard support
     * @param pattern The pattern containing matching expression
     * @param testString The string to test for
     * @return true if the testString matches the pattern, otherwise false
     */
    static boolean matches(String pattern, String testString) {
        return find(pattern, testString, false, false)
    }

    // Matches the text before the first wildcard, then recurses on the rest of the pattern and string
    static boolean find(String pattern, String testString, boolean allowPrefix = false, boolean allowSuffix = false) {
        // Once the text is used up, only a remaining pattern that is empty or all wildcards
        // succeeds, e.g. "ab*" against "ab" recurses to two empty strings, and "*" matches "".
        if (!testString) return !pattern?.replace('*', '')

        int wildcard = pattern.indexOf('*')
        String firstMatch = wildcard == -1 ? pattern : pattern.substring(0, wildcard)
        // After a '*' the last segment is looked up from the end, as it has to end the string
        int matchIndex = (wildcard == -1 && allowPrefix) ? testString.lastIndexOf(firstMatch) : testString.indexOf(firstMatch)

        // Instant fail rather than recursing
        if (matchIndex == -1 || (!allowPrefix && matchIndex > 0)) {
            return false
        }

        if (wildcard == -1) {
            // The last segment must end at the string's end: "*b" against "abab" finds its last
            // "b" at 3 == 4 - 1, while "a*c" against "abcx" finds "c" in "bcx" at 1, not 3 - 1.
            // An empty segment after a '*' accepts any remaining text.
            return (allowSuffix || matchIndex == testString.length() - pattern.length()) || (pattern.length() == 0 && allowPrefix)
        } else {
            return find(
                    pattern.substring(wildcard + 1),
                    testString.substring(matchIndex + firstMatch.length()),
                    true,
                    allowSuffix
            )
        }
    }
}
