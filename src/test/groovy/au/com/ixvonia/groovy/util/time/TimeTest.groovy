/*
 * Tests three timing helpers. HumanTime turns milliseconds into readable units, and Timing.time
 * prints a duration line while passing through the closure's result or exception. Try repeatedly
 * calls a closure until it succeeds or a timeout, given in milliseconds as the first argument,
 * passes.
 */
package au.com.ixvonia.groovy.util.time

import org.junit.Test

class TimeTest {

    @Test
    void humanTimeFormatsEachUnit() {
        assert HumanTime.format(999) == '999ms'
        // Part seconds show three decimals, while whole seconds drop the fraction.
        assert HumanTime.format(1050) == '1.050s'
        assert HumanTime.format(2000) == '2s'
        assert HumanTime.format(60000) == '1min'
        // 150500ms is 2 minutes and 30.5 seconds, and the extra 500ms is not shown.
        assert HumanTime.format(150500) == '2mins 30s'
        assert HumanTime.format(3600000) == '1hr'
        assert HumanTime.format(7260000) == '2hrs 1min'
    }

    /**
     * Redirects System.out while the closure runs and restores it in the finally block, even when
     * the closure throws, so later output is not lost.
     */
    private static String printed(Closure closure) {
        PrintStream original = System.out
        ByteArrayOutputStream bytes = new ByteArrayOutputStream()
        System.out = new PrintStream(bytes, true)
        try {
            closure()
        } finally {
            System.out = original
        }
        bytes.toString()
    }

    @Test
    void timingReturnsTheValueAndPrintsTheDuration() {
        def value
        assert printed { value = Timing.time('job', Integer) { 42 } } ==~ /job completed in \d+ms\s*/
        assert value == 42
    }

    @Test
    void timingPrintsAndRethrows() {
        def thrown
        String out = printed {
            try {
                Timing.time('failing') { throw new IllegalStateException('boom') }
            } catch (IllegalStateException e) {
                thrown = e
            }
        }
        assert thrown.message == 'boom'
        // The duration line is printed even though the closure threw.
        assert out ==~ /failing completed in \d+ms\s*/
    }

    @Test
    void untilReturnsTheFirstValueWithoutAThrow() {
        int attempts = 0
        // The first two calls throw, so the third call's value is returned.
        assert Try.until(1000, 1) { if (++attempts < 3) throw new IOException(); 'done' } == 'done'
        assert attempts == 3
    }

    @Test(expected = IllegalStateException)
    void untilRethrowsTheLastThrowableAfterTheTimeout() {
        Try.until(30, 5) { throw new IllegalStateException() }
    }

    @Test
    void untilTrueWaitsForATruthyResult() {
        int attempts = 0
        // The second argument decides what happens on timeout: true makes it throw, false makes it
        // return false.
        assert Try.untilTrue(1000, true, 1) { ++attempts == 3 }
        assert !Try.untilTrue(30, false, 5) { 0 }
        try {
            // A null result is never truthy, so after 30ms this throws with a message naming the
            // timeout.
            Try.untilTrue(30, true, 5) { null }
            assert false
        } catch (RuntimeException e) {
            assert e.message == 'Expression was not true within the timeout of 30ms'
        }
    }
}
