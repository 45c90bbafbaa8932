/*
 * Polls a closure at a fixed interval until it succeeds or a wall-clock deadline passes. until
 * counts any throw as failure and returns the first value produced without throwing; untilTrue
 * counts a Groovy-false result as failure and lets throws escape at once.
 */
package au.com.ixvonia.groovy.util.time

/**
 * Helper class to bridge the gap between imperative and asynchronous programming using retries with a timeout.
 */
class Try {

    /**
     * Try a closure until it doesn't throw an Exception or Throwable, within the specified timeout period. The closure
     * will be repeatedly tried until no error is thrown, with failures being ignored until the timeout is exceeded.
     * If the timeout if exceeded then it will rethrow the last exception that was caught.
     * @param timeout timeout in MS before exiting with an exception
     * @param interval time in MS to wait between attempts
     * @param closure closure with the expression to "try" until the timeout is exceeded
     * @return value returned by the closure at the end of its run
     * @throws java.lang.Throwable the last Throwable thrown by the closure, or anything it calls
     */
    static def until(long timeout = 5000, long interval = 100, Closure closure) {
        Throwable lastThrowable = null
        long time = System.currentTimeMillis()
        // Elapsed time is checked only before each attempt, so one can overrun the deadline; with
        // defaults 5000 and 100, an instantly failing closure gets about 50 tries.
        while ((System.currentTimeMillis() - time) < timeout) {
            try {
                // The closure's return value, including null, ends the loop immediately.
                return closure.call()
            } catch (Throwable t) {
                lastThrowable = t
                Thread.sleep(interval)
            }
        }
        throw lastThrowable
    }

    /**
     * Try a closure until it returns true within the specified timeout period. The closure
     * will be repeatedly tried until it is true, with false results being ignored until the timeout is exceeded.
     * If the timeout if exceeded then it will either throw an exception or return false based on the failOnError
     * paramter.
     *
     * @param timeout timeout in MS before giving up
     * @param failOnError whether to throw an exception if the expression fails to evaluate as true
     * @param interval time in MS to wait between attempts
     * @param closure closure with the expression to "try" until the timeout is exceeded
     * @return whether the closure evaluated true
     */
    static boolean untilTrue(long timeout = 5000, boolean failOnError = true, long interval = 100, Closure closure) {
        long time = System.currentTimeMillis()
        while ((System.currentTimeMillis() - time) < timeout) {
            // Uses Groovy truth, so null, zero, empty strings and empty collections count as
            // false; a throw from the closure is not caught here and ends polling.
            if (closure.call()) {
                return true
            }
            Thread.sleep(interval)
        }
        if (failOnError) {
            // Reached only after the deadline passes with every attempt false.
            throw new RuntimeException("Expression was not true within the timeout of ${timeout}ms")
        } else {
            return false
        }
    }

}
