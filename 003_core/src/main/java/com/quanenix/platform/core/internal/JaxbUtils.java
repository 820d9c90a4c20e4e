package com.quanenix.platform.core.internal;

import java.io.File;
import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.util.ValidationEventCollector;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;

/**
 * Reads JAXB objects from XML; a DOCTYPE is refused.
 */
public class JaxbUtils {

	/**
	 * Validates against the schema when one is given. Any validation event or parse error ends in
	 * an exception naming the source, so a malformed file is refused as a whole.
	 */
	public static Object readObject(Class<?> type, Reader reader, File schema, ValidationEventCollector collector,
			String sourceName) throws Exception {
		try {
			Unmarshaller unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
			if (schema != null) {
				unmarshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema));
			}
			unmarshaller.setEventHandler(collector);
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parserFactory.setNamespaceAware(true);
			SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(reader));
			Object result = unmarshaller.unmarshal(source, type).getValue();
			if (collector.hasEvents()) {
				ValidationEvent event = collector.getEvents()[0];
				throw new Exception(sourceName + ": " + event.getMessage());
			}
			return result;
		} catch (javax.xml.bind.UnmarshalException e) {
			Throwable cause = e.getLinkedException() != null ? e.getLinkedException() : e;
			throw new Exception(sourceName + ": " + cause.getMessage(), e);
		} finally {
			reader.close();
		}
	}
}
