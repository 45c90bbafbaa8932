/*
 * Formats a millisecond duration as milliseconds, fractional seconds, minutes with seconds, or
 * hours with minutes. It picks the unit by size and drops finer remainders.
 */
package au.com.ixvonia.groovy.util.time

/**
 * Format time as something more human readable
 */
class HumanTime {
    private static final long MILLIS_IN_SECOND = 1000
    private static long MILLIS_IN_MINUTE = MILLIS_IN_SECOND * 60
    private static long MILLIS_IN_HOUR = MILLIS_IN_MINUTE * 60

    static String format(long millis) {
        if (millis < MILLIS_IN_SECOND) {
            return millis + 'ms'
        } else if (millis < MILLIS_IN_MINUTE) {
            int seconds = millis / MILLIS_IN_SECOND
            int mils = millis % MILLIS_IN_SECOND
            // The remainder is zero-padded to three digits: 1050 gives "1.050s" and 2000 gives
            // "2s".
            return seconds + (mils != 0 ? '.' + mils.toString().padLeft(3, '0') : '') + 's'
        } else if (millis < MILLIS_IN_HOUR) {
            int minutes = millis / MILLIS_IN_MINUTE
            int seconds = (millis % MILLIS_IN_MINUTE) / MILLIS_IN_SECOND
            // Leftover milliseconds are dropped, so 90500 gives "1min 30s".
            return pluralize(minutes, 'min')+ (seconds != 0 ? " ${seconds}s" : '')
        } else {
            int hours = millis / MILLIS_IN_HOUR
            int minutes = (millis % MILLIS_IN_HOUR) / MILLIS_IN_MINUTE
            return pluralize(hours, 'hr') + (minutes != 0 ? ' ' + pluralize(minutes, 'min') : '')
        }
    }

    private static String pluralize(int amount, String name) {
        // Only an amount of exactly 1 stays singular, e.g. "1hr" but "2hrs".
        amount + name + (amount != 1 ? 's': '')
    }
}
