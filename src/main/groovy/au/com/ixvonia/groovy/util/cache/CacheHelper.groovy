/*
 * Caches the results of expensive closures in a shared static LRU map keyed by File, backed by
 * XStream XML files on disk. load checks memory first, then deletes the file if the caller's
 * timestamp is later than its modification time, reads the file if it is still there, and
 * otherwise runs the closure and writes the result out. Whatever was read or generated goes into
 * the memory map, so later calls with the same File skip the disk.
 */
package au.com.ixvonia.groovy.util.cache

import com.thoughtworks.xstream.XStream
import org.apache.commons.collections.map.LRUMap
import org.apache.commons.io.FileUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Simple helper class to help cache expensive to calculate objects
 * Loading objects goes through three stages reading from memory cache wins over disk win over recalculation
 * The memory cache uses a LRU algorithm is the default cache size is 20 objects can be changed by calling
 * {@link CacheHelper#setMemoryCacheSize} for all {@link CacheHelper#load} calls
 *
 * Example of loading an object that normally takes a while to calculate
 * <code>
 *  Object x = CacheHelper.load (Object.class, VERY_LARGE_OBJECT_CACHE, {doSomeExpensiveCalcs()})
 * </code>
 */
class CacheHelper {
    private static Logger log = LoggerFactory.getLogger(CacheHelper)
    /**
     * Simple LRU cache
     */
    static LRUMap memoryCache = new LRUMap(20)

    /**
     * Load the cache file if it's newer or regenerate the cache by calling supplied closure
     * @param classToLoad the class of the object we are loading
     * @param cacheFile file to use as a cache
     * @param lastChanged timestamp of the parent data source last updated. If it's newer than cache then cacheFile
     *  is removed
     * @param closure expensive operation used to generate cache contents
     */
    public static <T> T load (
            Class<T> classToLoad,
            File cacheFile,
            long lastChanged,
            Closure closure) {

        // A memory hit returns at once without checking lastChanged, so a stale file is only
        // noticed after eviction or a flush.
        def cachedResult = memoryCache.get (cacheFile)

        if (cachedResult == null) {
            boolean problem=false

            // The comparison is strict: for a file modified at 1000, lastChanged 2000 deletes it,
            // while lastChanged 1000 keeps it.
            if (cacheFile.exists() && (lastChanged > cacheFile.lastModified()) ) {
                FileUtils.forceDelete (cacheFile)
            }

            if (cacheFile.exists()) {
                try {
                    log.debug ("Loading cache file ${cacheFile}")
                    cachedResult = new XStream().fromXML(cacheFile)
                } catch (Exception e) {
                    log.debug ("Error reading cache file: ${e.message}")
                    // An unreadable file is removed so that the regeneration below rewrites it;
                    // problem only changes the log wording.
                    FileUtils.forceDelete(cacheFile)
                    cachedResult = null
                    problem = true
                }
            }

            // This is reached both when no file existed and when reading it failed.
            if (cachedResult == null) {
                log.info ("${problem?"Reg":"G"}enerating cache file ${cacheFile}")
                cachedResult =  closure.call()
                // The parent directories must exist before the stream is opened.
                FileUtils.forceMkdir(cacheFile.parentFile)
                cacheFile.withOutputStream { OutputStream os ->
                    new XStream().toXML(cachedResult, os)
                }
            }

            // A null result is stored too, but a null from get looks like a miss, so the next call
            // runs the file and closure stages again.
            memoryCache.put (cacheFile, cachedResult)
        }

        return cachedResult

    }

    /**
     * Clears the memory cache
     * Cannot be called concurrently with any <code>load</code>
     */
    public static void flushMemoryCache () {
        // Only the in-memory entries go; cache files stay on disk and are read back by the next
        // load.
        memoryCache.clear ()
    }

    /**
     * Set the memory cache size, replacing the current memory cache
     * Cannot be called concurrently with any <code>load</code>
     */
    public static void setMemoryCacheSize (int size) {
        // LRUMap rejects sizes below 1, so fall back to the default size then
        memoryCache = new LRUMap(size > 0 ? size : 20)
    }

    /**
     * Shortcut version of load that does doesn't compare cacheTimestamps for age and always loads the cached file.
     * Use this if you have no other source to compare
     * @see #load(Class, File, long, groovy.lang.Closure)
     */
    public static <T> T load (Class<T> classToLoad, File cacheFile, Closure closure) {
        // -1 is below any normal modification time, so the age check does not delete the file.
        return load (classToLoad, cacheFile, -1, closure)
    }

}
