package lish.backend.sync.opentrans;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.function.Consumer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.minimalj.util.StringUtils;

/**
 * Base of the readers of xml files. The read methods descend the elements: handle gives every
 * child element of the current element to a consumer, which must read or skip it.
 */
public abstract class AbstractXmlReader implements AutoCloseable {

	/**
	 * One event stream is shared by all read methods and each call consumes events, so reads must
	 * follow the document order.
	 */
	private final XMLEventReader xmlEventReader;

	protected AbstractXmlReader(InputStream source) {
		try {
			xmlEventReader = createFactory().createXMLEventReader(source);
		} catch (XMLStreamException x) {
			throw new RuntimeException(x);
		}
	}

	protected AbstractXmlReader(Reader source) {
		try {
			xmlEventReader = createFactory().createXMLEventReader(source);
		} catch (XMLStreamException x) {
			throw new RuntimeException(x);
		}
	}

	private static XMLInputFactory createFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// With DTD support and external entities off, DOCTYPE declarations and references to
		// outside resources are not processed.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return factory;
	}

	public abstract void read();

	/**
	 * Gives the local name of every child element to the consumer, until the end of the current
	 * element (or of the document).
	 */
	protected void handle(Consumer<String> consumer) {
		handleElement(element -> consumer.accept(name(element)));
	}

	/**
	 * Returns after the end tag of the current element. The consumer must consume each child fully
	 * (read or skip), or the child's end tag ends this loop early.
	 */
	protected void handleElement(Consumer<StartElement> consumer) {
		try {
			while (xmlEventReader.hasNext()) {
				XMLEvent event = xmlEventReader.nextEvent();
				if (event.isStartElement()) {
					consumer.accept(event.asStartElement());
				} else if (event.isEndElement() || event.isEndDocument()) {
					return;
				}
			}
		} catch (XMLStreamException x) {
			throw new RuntimeException(x);
		}
	}

	protected static String name(StartElement element) {
		return element.getName().getLocalPart();
	}

	/**
	 * Looks up an attribute without namespace; null if it is absent.
	 */
	protected static String attribute(StartElement element, String name) {
		Attribute attribute = element.getAttributeByName(new QName(name));
		return attribute != null ? attribute.getValue() : null;
	}

	/**
	 * Skips the rest of the current element including its children.
	 */
	protected void skip() {
		// Recursive: every child is skipped the same way, so the nesting depth sets the call
		// depth.
		handle(element -> skip());
	}

	/**
	 * Reads the text of the current element (text of child elements is left out), trimmed.
	 */
	protected String readString() {
		StringBuilder s = new StringBuilder();
		try {
			while (xmlEventReader.hasNext()) {
				XMLEvent event = xmlEventReader.nextEvent();
				if (event.isCharacters()) {
					s.append(event.asCharacters().getData());
				} else if (event.isStartElement()) {
					// A nested child is skipped whole, so its end tag does not end this string.
					skip();
				} else if (event.isEndElement()) {
					// The current element's end tag is consumed here, so the caller goes on at the
					// next sibling.
					break;
				}
			}
		} catch (XMLStreamException x) {
			throw new RuntimeException(x);
		}
		return s.toString().trim();
	}

	protected BigDecimal readBigDecimal() {
		String s = readString();
		// Empty or blank text gives null; other non-numeric text throws NumberFormatException.
		return !StringUtils.isEmpty(s) ? new BigDecimal(s) : null;
	}

	/**
	 * Reads a date like 2024-03-31, a time after the date is ignored.
	 */
	protected LocalDate readDate() {
		String s = readString();
		// Only the first 10 characters are parsed; text in another format throws
		// DateTimeParseException.
		return !StringUtils.isEmpty(s) ? LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s) : null;
	}

	@Override
	public void close() {
		try {
			xmlEventReader.close();
		} catch (XMLStreamException x) {
			throw new RuntimeException(x);
		}
	}

	/**
	 * Reads only the first element, to tell what kind of document a file is.
	 */
	public static class FirstTagReader extends AbstractXmlReader {
		private String firstTag, namespaceURI;

		public FirstTagReader(InputStream source) {
			super(source);
		}

		@Override
		public void read() {
			try {
				// Declaration and comments before the first element are passed over; everything
				// after it stays unread. Without any element both fields stay null.
				while (super.xmlEventReader.hasNext()) {
					XMLEvent event = super.xmlEventReader.nextEvent();
					if (event.isStartElement()) {
						firstTag = name(event.asStartElement());
						namespaceURI = event.asStartElement().getName().getNamespaceURI();
						return;
					}
				}
			} catch (XMLStreamException x) {
				throw new RuntimeException(x);
			}
		}

		public String getFirstTag() {
			return firstTag;
		}

		public String getNamespaceURI() {
			return namespaceURI;
		}
	}
}
