/*
 * XmlFilter streams an XML document through a StAX event reader, tracks the current element path
 * as local names joined by '/', and runs closures registered against exact or wildcard paths when
 * start and end tags are read. Rules are registered first through with, onOpen, onClose and the
 * helpers built on them, and then process is called; the null path key stands for the document
 * itself and runs before the first event and after the last. Every event goes through writeEvent,
 * which appends it to the top buffer of a stack or sends it to every current writer, and can also
 * record it as a header that is replayed into files opened later. Handlers share the fields event
 * (setting it to null drops it), data, the output selection and aborted.
 */
package au.com.ixvonia.groovy.util.xml

import org.apache.commons.io.FileUtils
import au.com.ixvonia.groovy.util.text.WildcardMatch

import javax.xml.namespace.QName
import javax.xml.stream.XMLEventFactory
import javax.xml.stream.XMLEventReader
import javax.xml.stream.XMLEventWriter
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLOutputFactory
import javax.xml.stream.events.XMLEvent

/**
 * An XML filter that processes XML documents as a stream of events.
 *
 * XmlFilter is a higher-level abstraction on top of {@link javax.xml.stream.XMLEventReader}, making it easier to process
 * documents.
 */
class XmlFilter {

	/**
	 * Current path prefix for nested {@link #with} closures.
	 */
	String pathPrefix

	/**
	 * XMLEventWriters for each output file, keyed by file. A writer is created the first time its file is set with
	 * {@link #setOutputFile(java.io.File)} or {@link #setOutputFiles(java.util.List)}.
	 */
	Map<File, XMLEventWriter> writers = [:]

	/**
	 * The list of currently used {@link XMLEventWriter}'s. This list is always a subset of the writers map, and
	 * changes as {@link #setOutputFile(java.io.File)}, {@link #setOutputFiles(java.util.List)} and
	 * {@link #setAllOutputFiles()} are called.
	 */
	List<XMLEventWriter> currentWriters = []

	/**
	 * The output streams opened for the output files, closed once processing is done.
	 */
	Set outputStreams = []

	/**
	 * Event to perform an action when an open tag is encountered.
	 */
	Map<String, List<Closure>> openActions = [:]

	/**
	 * Event to perform an action when close tag is encountered.
	 */
	Map<String, List<Closure>> closeActions = [:]

	/**
	 * Event to perform an action when an open tag that matches a wildcard is encountered.
	 */
	Map<String, List<Closure>> openWildcardActions = [:]

	/**
	 * Event to perform an action when close tag that matches a wildcard is encountered.
	 */
	Map<String, List<Closure>> closeWildcardActions = [:]

	/**
	 * Use a stack of buffers (in the form of lists of events), that collect the elements.
	 */
	Stack<List<XMLEvent>> buffers = new Stack<List<XMLEvent>>()

	/**
	 * The events recorded between {@link #bufferHeader()} and {@link #headerComplete()}, replayed into each new
	 * output file.
	 */
	List<XMLEvent> header

	/**
	 * When true, written events are also recorded in header.
	 */
	boolean bufferHeader

	/**
	 * The reader of the document being processed.
	 */
	XMLEventReader xmlEventReader

	/**
	 * Used to store information during the parsing, such as doing sums, counting elements, etc...
	 */
	Map data

	/**
	 * The current event.
	 */
	XMLEvent event

	/**
	 * Used to store the original event read from the file (prior to setting it to something else).
	 */
	XMLEvent originalEvent

	/**
	 * Checked before each read in process and never reset here, so once set, any later process
	 * call on this instance reads nothing, skips the root close actions, deletes the output files
	 * and returns false.
	 */
	boolean aborted = false

	/**
	 * Specify which path in the XML document the rules encompassed in this closure should apply to.
	 *
	 * @param path element path relative to the current prefix (element names separated by '/')
	 */
	void with(String path, Closure closure) {
		with([path], closure)
	}

	/**
	 * Specify which paths in the XML document the rules encompassed in this closure should apply to - the closure
	 * is run once for each path.
	 */
	void with(List<String> paths, Closure closure) {
		// The prefix is restored after each path, so nested calls compose. For example, with('a'){
		// with('b'){ onOpen('c'){} } } registers 'a/b/c'.
		String oldPrefix = pathPrefix
		paths.each { String path ->
			pathPrefix = fullPath(path)
			// The delegate is set so that onOpen, collectText and the other rule methods called
			// inside the closure resolve against this filter.
			closure.delegate = this
			closure.call()
			pathPrefix = oldPrefix
		}
	}

	/*
	 * The remaining utility functions and specify manipulation actions on the event stream.
	 */

	/**
	 * Collect all matching values of path into a list.
	 */
	void collectList(String variable, String path) {
		onOpen {
			// This is registered under the document key, so it runs before the first event of
			// every process call, which has just replaced data with an empty map.
			data[variable] = []
		}
		
		onOpen(path) {
			String text = extractText(path)

			// Text is null only when a named attribute is absent, so those matches are skipped. An
			// empty element adds ''.
			if (text != null) {
				data[variable] << text
			} else {
				null
			}
		}
	}

	/**
	 * Collect all matching values of path into a unique set.
	 */
	void collectSet(String variable, String path) {
		onOpen {
			// A HashSet keeps one copy of each repeated value.
			data[variable] = new HashSet()
		}

		onOpen(path) {
			String text = extractText(path)

			if (text != null) {
				data[variable] << text
			} else {
				null
			}
		}
	}

	/**
	 * Collect all the values of path into a sum.
	 */
	void collectSum(String variable, String path) {
		onOpen {
			data[variable] = 0
		}

		onOpen(path) {
			String text = extractText(path)

			// given it is a numeric... An empty element or a missing attribute adds nothing.
			if (!text) {
				null
			} else if (text.indexOf('.') == -1) {
				// Text without a dot is added as an Integer, otherwise as a Double. For example,
				// '3' followed by '1.5' gives 4.5.
				data[variable] += Integer.parseInt(text)
			} else {
				data[variable] += Double.parseDouble(text)
			}
		}
	}

	/**
	 * Finds path and sets variable to the value of the element specified by path or atttribute. If first = true,
	 * the variable will not be overriden if already specified, otherwise, it will be each time path is matched in
	 * the document at the point collectText is specified.
	 */
	void collectText(String variable, String path, boolean first) {
		onOpen { data[variable] = null }

		if (first) {
			onOpen(path) {
				// Groovy truth treats both null and '' as unset, so an empty first match is
				// replaced by the next match.
				if (!data[variable]) {
					data[variable] = extractText(path)
				} else {
					null
				}
			}
		} else {
			onOpen(path) {
				data[variable] = extractText(path)
			}
		}
	}

	void collectText(String variable, String path) {
		collectText(variable, path, false)
	}

	/**
	 * Buffer the processing of this path's element, to allow for the user not to return the buffer, and therefore
	 * discard the path's element.
	 */
	void buffer(String path, Closure action) {

		// push a new buffer onto the stack when the path is opened
		onOpen(path) {
			// Open actions run before process writes the start tag, so the start tag itself lands
			// in this new buffer.
			buffers.push([])
		}

		// when the path is closed, we need to either discard the buffer or output it to the writer
		onClose(path) {

			// read in all the characters now into the buffer before we modify currentWriter
			readCharacters()

			// pop the buffer off the stack, and run the action
			List bufferedEvents = buffers.pop()
			// The list holds the start tag, the content, and also the end tag when text follows
			// it. A truthy result replays the list, which the action may have edited, into the
			// enclosing buffer or the writers. Otherwise event becomes null, so process writes
			// nothing for the end tag or for the last text event read after it.
			if (action.call(bufferedEvents)) {
				bufferedEvents.each {
					writeEvent(it)
				}
			} else {
				event = null
			}
		}
	}

	/**
	 * Inside with, a null path means the prefix element itself; outside any with, the rule
	 * attaches to the document key.
	 */
	void buffer(Closure action) {
		buffer(null, action)
	}
	
	/**
	 * Read in all characters following the current event into the current buffer so we can set a new current writer
	 */
	void readCharacters() {
		// The peek does not consume the event. Each pass writes the current event and advances, so
		// the last characters event read stays in event and is written later by process.
		while (xmlEventReader.hasNext() && xmlEventReader.peek().isCharacters()) {
			writeEvent(event)
			event = xmlEventReader.next()
		}
	}

	/**
	 * Writes an event to either the current buffer or currentWriter (if there is no existing buffer).
	 */
	void writeEvent(XMLEvent e) {

		// skip null events
		if (!e) { return }

		// While any buffer is open, events skip the header and the writers until the buffer is
		// popped and replayed.
		if (!buffers.empty()) {

			// buffers behave like a stack, so write to the top of the stack
			buffers.peek() << e

		} else {

			// Only events that reach the writers directly are recorded into the header.
			if (bufferHeader)
			{
				header << e
			}

			// replay the event to the writer
			currentWriters.each { writer ->
				writer.add(e)
			}
		}
	}

	/**
	 * Returns the value of the attribute named after '@' in path, or otherwise the character data directly following
	 * the current event.
	 */
	private String extractText(String path) {

		// if @att, then pull attribute from current opened tag
		int at = path.lastIndexOf('@')
		// For example, 'item/@id' gives 'id', while 'item' gives null and falls through to the
		// text branch.
		String attr = (at != -1) ? path.substring(at + 1) : null

		if (attr) {
			// The QName has no namespace, so only unqualified attribute names match.
			return event.asStartElement().getAttributeByName(new QName(attr))?.value
		} else {

			// otherwise take the text directly following the current event
			XMLEvent peek = xmlEventReader.peek()
			// Only the next characters event is returned. Anything other than text, such as a
			// child start tag or an end tag, gives ''.
			if (peek.isCharacters()) {
				return peek.asCharacters().data
			}

			'' // empty tag
		}
	}

	/**
	 * Expand path to an absolute path given the current {@link pathPrefix}.
	 */
	private String fullPath(String path) {
		// this removes /@attr from path
		path = path?.replaceAll('/?@.*$', '')

		// The regex drops everything from the '@' on, so 'a/@id' becomes 'a', and '@id' becomes ''
		// and then null.
		if (path == '') {
			path = null
		}

		// For example, prefix 'root' with 'item' gives 'root/item', and prefix 'root' with '@id'
		// gives 'root'.
		if (pathPrefix && path) {
			return pathPrefix + '/' + path
		} else if (pathPrefix) {
			return pathPrefix
		} else {
			return path
		}
	}

	/*
	 * Onopen event handler code.
	 */

	/**
	 * Runs the closure each time the start tag for path is read.
	 */
	void onOpen(String path, Closure closure) {
		addAction(fullPath(path), openActions, openWildcardActions, closure)
	}

	void onOpen(Closure closure) {
		onOpen(null, closure)
	}

	private void addAction(String fullPath, Map fullActions, Map wildcardActions, Closure closure) {
		closure.delegate = this
		// Any '*' sends the rule to the wildcard map, which is tested against every element. A
		// null path stays in the exact map.
		Map actions = (fullPath && fullPath.indexOf('*') != -1) ? wildcardActions : fullActions
		// Several closures can share a path and run in the order they were registered.
		if (!actions.containsKey(fullPath)) {
			actions[fullPath] = [closure]
		} else {
			actions[fullPath] << closure
		}
	}

	/**
	 * Runs the closure each time the end tag for path is read (path may be wildcarded).
	 */
	void onClose(String path, Closure closure) {
		path = fullPath(path)
		addAction(path, closeActions, closeWildcardActions, closure)
	}

	void onClose(Closure closure) {
		onClose(null, closure)
	}
	
	/*
	 * Element manipulation methods.
	 */

	/**
	 * Replace the node at path with a new subtree of nodes described.
	 *
	 * It works as {@link insertAfter} (below), with the exception that it removes the currently read element
	 * to be replaced.
	 */
	void replaceWith(String path, Closure closure) {
		// The discard close handler is registered first, so it runs first and nulls event. The
		// insertAfter handler then finds nothing left to flush, and its new events take the old
		// element's place.
		discard(path)
		insertAfter(path, closure)
	}

	void replaceWith(Closure closure) {
		replaceWith(null, closure)
	}

	/**
	 * Deletes the node and all its children from the event stream, function passed to buffer that always returns
	 * false.
	 */
	void discard(String path) {
		buffer(path) { false }
	}

	void discard() {
		discard(null)
	}

	/**
	 * Builds a new branch of the document tree after the node matched by path via {@link XmlEventBuilder} passed to the
	 * closure.
	 */
	void insertAfter(String path, Closure closure) {
		
		onClose(path) {

			// the inserted events use the namespace of the closed element
			QName type = originalEvent.asEndElement().name
			// Flushing the end tag and the text after it first makes the built events follow them
			// in the output.
			readCharacters()
			writeEvent(event)

			// The builder gets the closed element's prefix and namespace URI, so new elements
			// share the closed element's namespace.
			XmlEventBuilder builder = new XmlEventBuilder(this, type.prefix, type.namespaceURI)
			closure.delegate = builder
			closure.call()

			// process writes this newline after the handlers return, ending the inserted block.
			event = builder.createCharacters('\n')
		}
	}
	
	void insertAfter(Closure closure) {
		insertAfter(null, closure)
	}

	/*
	 * Document processing methods.
	 */

	/**
	 * Given a file, filter it and send it to the {@link OutputStream}s setup with {@link setOutputFile}
	 * or {@link setOutputFiles}.
	 * @param inputFile The input file.
	 */
	boolean process(File inputFile) {
		// withReader closes the reader once processing returns.
		inputFile.withReader { Reader reader ->
			process(reader)
		}
	}

	/**
	 * Given an {@link InputStream}, filter it and send it to the {@link OutputStream}s setup with {@link setOutputFile}
	 * or {@link setOutputFiles}.
	 */
	boolean process(InputStream inputStream) {
		// The stream is decoded with the platform default charset.
		process(new InputStreamReader(inputStream))
	}

	/**
	 * Given an XML String, filter it and send it to the {@link OutputStream}s setup with {@link setOutputFile}
	 * or {@link setOutputFiles}.
	 */
	boolean process(String xmlString) {
		process(new StringReader(xmlString))
	}

	/**
	 * Given a Reader stream containing XML, filter it and send it to the {@link OutputStream}s setup with {@link setOutputFile}
	 * or {@link setOutputFiles}.
	 */
	boolean process(Reader reader) {
		XMLInputFactory inputFactory = XMLInputFactory.newInstance()
		// external entities are not resolved
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
		xmlEventReader = inputFactory.createXMLEventReader(reader)
		data = [:]
		List path = []
		String fullPath = ''

		// at the root node...
		openActions[null].each { it() }

		// abort called from a handler lets the current event be written, then stops before the
		// next read.
		while (xmlEventReader.hasNext() && !aborted) {
			event = xmlEventReader.next()
			originalEvent = event

			if (event.startDocument) {
				// The declaration is rewritten to UTF-8 to match the encoding the writers are
				// created with.
				event = XMLEventFactory.newInstance().createStartDocument('UTF-8')
				writeEvent(event)

			} else if (event.startElement) {
				// Paths use local names only, so <ns:a><b> is matched as 'a/b'.
				String elementName = event.asStartElement().name.localPart
				path << elementName
				fullPath = path.join('/')

				// Actions run before the write so they can replace or null event, or push a buffer
				// that captures this tag.
				processActions(fullPath, openActions, openWildcardActions)
				writeEvent(event)

			} else if (event.endElement) {
				// fullPath still holds the closing element's path during close actions. For
				// example, </b> under 'a' fires 'a/b', and fullPath is then recomputed to 'a'.
				assert event.asEndElement().name.localPart == path.pop()

				processActions(fullPath, closeActions, closeWildcardActions)
				writeEvent(event)

				// recalculate the full path
				fullPath = path.join('/')

			} else {
				writeEvent(event)
			}
		}

		if (!aborted) {
			// at the root node...
			closeActions[null].each { it() }
		}

		// close all writers
		writers.values().each { XMLEventWriter writer ->
			writer.flush()
			// Closing an XMLEventWriter does not close its underlying stream, so the streams are
			// closed separately below.
			writer.close()
		}
		outputStreams.each { OutputStream os -> os.close() }

		// if aborted, delete the output files
		if (aborted) {
			// Every file opened during the run is deleted, including files that were not current
			// at the time of the abort.
			writers.keySet().each { File file ->
				FileUtils.forceDelete(file)
			}
		}

		xmlEventReader.close()

		// Returns true only when the whole document was read.
		return !aborted
	}

	private void processActions(
		String fullPath, Map<String, List<Closure>> actions, Map<String, List<Closure>> wildcardActions) {

		// Exact matches run before wildcard matches. A path with no rules gives null, and each on
		// null does nothing.
		actions[fullPath].each { it() }
		// Every wildcard key is tested, so one element can fire several wildcard rules.
		wildcardActions.each { String wildcardPath, List<Closure> actionsList ->
			if (WildcardMatch.matches(wildcardPath, fullPath)) {
				actionsList.each { it() }
			}
		}
	}

	/**
	 * Sets the current output file to outputFile, copying across the header and adding it to the {@link currentWriters}
	 * collection, if not already set. If null, the list of current writers is left empty.
	 */
	void setOutputFile(File outputFile) {
		if (outputFile) {
			setOutputFiles([outputFile])
		} else {
			setOutputFiles([])
		}
	}

	/**
	 * Sets the current output files to outputFiles, copying across the header and adding them to the
	 * {@link currentWriters} collection, if not already set.
	 */
	void setOutputFiles(List<File> outputFiles) {
		// Only the selection is cleared; writers already opened stay open in writers and keep
		// their files.
		currentWriters.clear()
		outputFiles?.each { File outputFile ->

			XMLEventWriter writer = writers.get(outputFile)
			// A file is truncated and started only the first time it is selected; selecting it
			// again reuses the same writer and appends.
			if (!writer) {
				FileOutputStream stream = new FileOutputStream(outputFile)
				outputStreams << stream
				writer = XMLOutputFactory.newInstance().createXMLEventWriter(stream, 'UTF-8')

				writers.put(outputFile, writer)

				// as this is the first time this writer has been accessed, ensure the header is written to it
				if (header != null) {
					// The header goes straight to the new writer, so each file starts with the
					// same recorded events.
					header.each { writer.add(it) }
				}
			}

			currentWriters << writer
		}
	}

	/**
	 * Setting aborted to true will bring {@link process} to a halt before the next event is read.
	 */
	void abort() {
		this.aborted = true
	}

	/**
	 * Set all outputfiles as the current output file.
	 */
	void setAllOutputFiles() {
		currentWriters.clear()
		// This selects only the files opened so far; files opened later must be selected again.
		currentWriters.addAll(writers.values())
	}

	/**
	 * Returns the list of all output files opened so far.
	 */
	List<File> getAllOutputFiles() {
		// The map literal is a LinkedHashMap, so files are listed in the order they were opened.
		return writers.keySet() as List
	}

	/**
	 * Start buffering the header in an internal buffer so it can later be written when creating new instance of files.
	 */
	void bufferHeader() {
		// A fresh list discards any header recorded earlier.
		header = []
		bufferHeader = true
	}

	/**
	 * Set a flag to stop recording the header.
	 */
	void headerComplete() {
		// The recorded header is kept and still replayed into files opened afterwards.
		bufferHeader = false
	}
}
