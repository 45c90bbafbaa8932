/*
 * Turns Groovy builder calls into StAX events and writes each event straight to an XmlFilter as
 * soon as it is made, without building a tree. BuilderSupport calls createNode when a node opens,
 * which writes a start element and optional text, and calls nodeCompleted when it closes, which
 * writes the matching end element. A shared depth counter tracks how many elements are open, so
 * only the root start element declares the namespace.
 */
package au.com.ixvonia.groovy.util.xml

import groovy.util.BuilderSupport
import javax.xml.namespace.QName
import javax.xml.stream.XMLEventFactory
import javax.xml.stream.events.Attribute
import javax.xml.stream.events.Characters
import javax.xml.stream.events.EndElement
import javax.xml.stream.events.Namespace
import javax.xml.stream.events.StartElement

/**
 * Groovy Builder that uses StAX event objects
 * to generate XML nodes and sends the events directly to a filter writer.
 *
 */
class XmlEventBuilder extends BuilderSupport {

    /**
     * Shared empty iterator for events that declare no namespaces; being empty, it can be reused
     * without being used up.
     */
    final static Iterator EMPTY_NAMESPACE = [ : ].iterator()

    final XMLEventFactory eventFactory = XMLEventFactory.newInstance()

    XmlFilter xmlFilter

    String prefix

    String namespace

    /**
     * Count of open elements; 0 means the next start element is the root.
     */
    int depth = 0

    XmlEventBuilder(XmlFilter xmlFilter, String prefix, String namespace) {
        this.xmlFilter = xmlFilter
        this.prefix = prefix
        this.namespace = namespace
    }

    protected Object createNode(Object name) {
        createNode(name, null, null)
    }

    protected Object createNode(Object name, Object value) {
        createNode(name, null, value)
    }

    protected Object createNode(Object name, Map attributes) {
        createNode(name, attributes, null)
    }

    /**
     * Keys and values become strings via toString; only a null value writes no text, so 0 and
     * false are written.
     */
    protected Object createNode(Object name, Map attributes, Object value) {

        List<Attribute> elementAttributes = []
        if (attributes) {
            attributes.each { k,v -> elementAttributes << createAttribute(k.toString(), v.toString()) }
        }

        xmlFilter.writeEvent(createStartElement(name.toString(), elementAttributes))

        // Create text node for value
        if (value != null) xmlFilter.writeEvent(createCharacters(value.toString()))


        // Depth rises only after the start element is built, so the root sees depth 0 and declares
        // the namespace; the returned name comes back as node in nodeCompleted.
        this.depth += 1
        name
    }

    protected void setParent(Object parent, Object child) {
        // NO-OP
    }

    /**
     * Runs after a node's children finish, so a { b() } writes start a, start b, end b, end a.
     */
    protected void nodeCompleted(Object parent, Object node) {
        this.depth -= 1
        xmlFilter.writeEvent(createEndElement(node))
    }

    /** Create Attribute event */
    Attribute createAttribute(String attributeName, String attributeValue) {
        return eventFactory.createAttribute(attributeName, attributeValue)
    }


    /** Create StartElement event; the root element also declares the namespace */
    StartElement createStartElement(String elementName, List attributes) {

        Iterator namespaces = EMPTY_NAMESPACE

        if (depth==0) {
            Namespace namespace = eventFactory.createNamespace(prefix, this.namespace)
            namespaces = [ namespace ].iterator()
        }

        // Every element gets the same namespace URI and prefix.
        return eventFactory.createStartElement(new QName(this.namespace, elementName, prefix), attributes.iterator(), namespaces)
    }

    /** Create EndElement event */
    EndElement createEndElement(String elementName) {
        return eventFactory.createEndElement(new QName(this.namespace, elementName, prefix), EMPTY_NAMESPACE)
    }

    /** Create Characters event */
    Characters createCharacters(String text) {
        return eventFactory.createCharacters(text)
    }

}
