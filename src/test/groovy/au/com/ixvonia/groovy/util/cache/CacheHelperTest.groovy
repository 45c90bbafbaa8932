/*
 * Tests CacheHelper.load, which returns an object from a static memory cache, or else reads it
 * from an XML file, or else runs the generator closure and writes the result to that file. They
 * also cover regeneration when the source timestamp is newer, recovery from a file that cannot be
 * read, and least-recently-used eviction. The shared runs counter shows when the generator
 * actually ran.
 */
package au.com.ixvonia.groovy.util.cache

import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CacheHelperTest {

    static class Point {
        int x
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    int runs = 0

    /**
     * The generator counts its calls in runs, so a test can tell a fresh generation from a cache
     * hit.
     */
    Closure point = { runs++; new Point(x: 7) }

    /**
     * The memory cache is static and shared by every test, so its size is set back to 20 after
     * each one.
     */
    @After
    void resetCache() {
        CacheHelper.setMemoryCacheSize(20)
    }

    @Test
    void loadGeneratesThenHitsMemoryThenDisk() {
        // The a/b directories do not exist yet, so the later file.exists() check shows that load
        // writes the file anyway.
        File file = new File(folder.root, 'a/b/point.xml')
        Point first = CacheHelper.load(Point, file, point)
        assert first.x == 7 && file.exists() && runs == 1

        assert CacheHelper.load(Point, file, point).is(first)

        CacheHelper.flushMemoryCache()
        // After the flush the value is read from disk, so it is equal but a distinct object, and
        // the generator does not run again.
        Point read = CacheHelper.load(Point, file, point)
        assert read.x == 7 && !read.is(first)
        assert runs == 1
    }

    @Test
    void newerSourceOrUnreadableFileRegenerates() {
        File file = new File(folder.root, 'point.xml')
        CacheHelper.load(Point, file, point)
        // With the file stamped 1000, a source time of 1000 is not newer and the disk copy is
        // kept, while 2000 forces regeneration.
        file.lastModified = 1000
        CacheHelper.flushMemoryCache()
        CacheHelper.load(Point, file, 1000, point)
        assert runs == 1

        CacheHelper.flushMemoryCache()
        CacheHelper.load(Point, file, 2000, point)
        assert runs == 2

        // Content that does not parse makes load regenerate the value and rewrite the file as XML.
        file.text = 'not xml'
        CacheHelper.flushMemoryCache()
        assert CacheHelper.load(Point, file, point).x == 7
        assert runs == 3
        assert file.text.contains('<x>7</x>')
    }

    @Test
    void memoryCacheSizeEvictsTheLeastRecentlyUsed() {
        CacheHelper.setMemoryCacheSize(2)
        File a = new File(folder.root, 'a.xml'), b = new File(folder.root, 'b.xml'), c = new File(folder.root, 'c.xml')
        // With size 2, the order a, b, a makes b least recent, so loading c evicts b.
        [a, b, a, c].each { CacheHelper.load(Point, it, point) }
        assert CacheHelper.memoryCache.keySet() as Set == [a, c] as Set

        // A size of 0 leaves a maximum of 20.
        CacheHelper.setMemoryCacheSize(0)
        assert CacheHelper.memoryCache.maxSize() == 20
    }
}
