/*
 * Drives XmlFilter over a small document in several ways. Rules collect values into its data map,
 * and open and close rules are keyed by paths, some with wildcards. The filter reads several input
 * kinds and edits elements into an output file. It also splits items into separate files that
 * share a header, and deletes its outputs on abort. Every output file is expected to start with a
 * UTF-8 declaration and to parse as XML.
 */
package au.com.ixvonia.groovy.util.xml

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import javax.xml.namespace.QName
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.stream.XMLEventFactory

class XmlFilterTest {

    static final String DECLARATION = '<?xml version="1.0" encoding="UTF-8"?>'

    /**
     * Two items share id "a" and one quantity is a decimal, so the list, set and sum collectors
     * give different results.
     */
    static final String ITEMS = '<?xml version="1.0" encoding="ISO-8859-1"?>' +
            '<root><item id="a" qty="2">one</item><item id="b" qty="1.5">two</item>' +
            '<item id="a" qty="3"><subitem/></item></root>'

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    /**
     * A DOM parse makes any malformed output fail the test.
     */
    private static void assertWellFormed(File file) {
        assert file.text.startsWith(DECLARATION)
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
    }

    @Test
    void collectsValuesAndRunsOpenAndCloseRules() {
        XmlFilter filter = new XmlFilter()
        // Paths inside the block are relative to root, since 'root/item/@id' used directly in the
        // next test gives the same ids.
        filter.with('root') {
            collectList('ids', 'item/@id')
            collectSet('unique', 'item/@id')
            // The sum is 2 + 1.5 + 3 = 6.5.
            collectSum('qty', 'item/@qty')
            // With true the first text is kept ('one'), and without it the last value wins.
            collectText('firstText', 'item', true)
            collectText('lastId', 'item/@id')
        }
        filter.onOpen { data.wild = []; data.closed = 0 }
        // '*item' also matches root/item/subitem, giving four names for three items.
        filter.onOpen('*item') { data.wild << event.asStartElement().name.localPart }
        filter.onClose('root/item') { data.closed++ }

        assert filter.process(ITEMS)
        // A second run gives the same data, so values do not pile up across calls to process.
        assert filter.process(ITEMS)
        assert filter.data == [ids: ['a', 'b', 'a'], unique: ['a', 'b'] as Set, qty: 6.5, firstText: 'one',
                               lastId: 'a', wild: ['item', 'item', 'item', 'subitem'], closed: 3]
    }

    @Test
    void processReadsFileStreamStringAndReader() {
        File input = folder.newFile('in.xml')
        input.text = ITEMS
        XmlFilter filter = new XmlFilter()
        filter.collectList('ids', 'root/item/@id')
        // The same filter is reused for each kind of input, and each run yields only that run's
        // ids.
        [input, new ByteArrayInputStream(ITEMS.bytes), ITEMS, new StringReader(ITEMS)].each {
            assert filter.process(it)
            assert filter.data.ids == ['a', 'b', 'a']
        }
    }

    @Test
    void editsElementsIntoTheOutputFile() {
        File out = folder.newFile('out.xml')
        XmlFilter filter = new XmlFilter()
        filter.outputFile = out
        filter.with('root') {
            // A buffer closure returning true keeps the element and false drops it. It may also
            // edit the buffered events, where index 1 is the text after the start tag.
            buffer('keep') { true }
            buffer('drop') { false }
            buffer('edit') { List events -> events[1] = XMLEventFactory.newInstance().createCharacters('EDITED'); true }
            discard('gone')
            // The inserted element takes the default namespace and is followed by a newline, as
            // the expected output shows.
            insertAfter('keep') { added(k: 'v', 'text') { child() } }
            replaceWith('old') { fresh(0) }
        }

        assert filter.process('<root xmlns="urn:r"><keep>k</keep><drop>d</drop>' +
                '<edit>e</edit> <gone><x/></gone><old/></root>')
        assertWellFormed(out)
        // The whitespace after edit survives, while gone and its child vanish.
        assert out.text == DECLARATION + '<root xmlns="urn:r"><keep>k</keep><added xmlns="urn:r" k="v">text' +
                '<child></child></added>\n<edit>EDITED</edit> <fresh xmlns="urn:r">0</fresh>\n</root>'
    }

    @Test
    void splitsItemsIntoFilesWithTheHeader() {
        XmlFilter filter = new XmlFilter()
        File all = new File(folder.root, 'all.xml')
        // Events before the first item are held as a header and written to each output file once
        // headerComplete is called.
        filter.onOpen { bufferHeader() }
        filter.onOpen('root/item') {
            headerComplete()
            String id = event.asStartElement().getAttributeByName(new QName('id')).value
            // Each item goes to its own id file and to all.xml, so a.xml gets both "a" items.
            setOutputFiles([new File(folder.root, "${id}.xml"), all])
        }
        // Switching to all files before root closes gives each file its closing tag, which the
        // well-formedness check needs.
        filter.onClose('root') { setAllOutputFiles() }

        assert filter.process(ITEMS)
        // Files are listed once each, in the order they were first used.
        assert filter.allOutputFiles*.name == ['a.xml', 'all.xml', 'b.xml']
        filter.allOutputFiles.each { assertWellFormed(it) }
        assert new File(folder.root, 'a.xml').text.count('<item') == 2
        assert new File(folder.root, 'b.xml').text.count('<item') == 1
        assert all.text.count('<item') == 3
    }

    @Test
    void abortDeletesEveryOutputFile() {
        File first = folder.newFile('first.xml'), second = new File(folder.root, 'second.xml')
        XmlFilter filter = new XmlFilter()
        filter.outputFile = first
        filter.onOpen('root/item') {
            setOutputFile(second)
            // Abort makes process return false and removes both the file that existed beforehand
            // and the one switched to.
            abort()
        }

        assert !filter.process(ITEMS)
        assert !first.exists() && !second.exists()
    }
}
