/*
 * Wraps a closure with wall-clock timing, printing the elapsed milliseconds on both normal return
 * and exception, then passing the result or the throwable on unchanged.
 */
package au.com.ixvonia.groovy.util.time

class Timing {

    /**
     * Runs the closure and prints how long it took, whether or not it threw.
     */
    static <T> T time(String name, Class<T> returnClass = Object, Closure c) {
        long time = System.currentTimeMillis()
        def o
        try {
            o = c.call()
        } catch (Throwable e) {
            println "${name} completed in ${System.currentTimeMillis() - time}ms"
            throw e
        }
        println "${name} completed in ${System.currentTimeMillis() - time}ms"
        return o
    }
}
