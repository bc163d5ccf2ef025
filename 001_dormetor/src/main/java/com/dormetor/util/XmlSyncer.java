/*
 * Base for SAX handlers that each take over parsing of one element and then hand the reader back
 * to the handler that installed them. A parent installs a child with the reader and itself, and
 * when the child sees the end tag named by getElementName, it resets the reader's content handler
 * to the parent. The static read method parses a file with a given syncer as the first handler.
 */
package com.dormetor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlSyncer extends DefaultHandler {
	protected XMLReader reader;
	protected DefaultHandler parent;
	
	public void install(XMLReader reader, DefaultHandler parent) {
		this.reader = reader;
		this.parent = parent;
	}
	
	@Override
	public void endElement (String uri, String localName, String qName) {
		// Without install the reader is null and the handoff is skipped, so parsing stays with
		// this handler.
		if (qName.equals(getElementName()) && reader != null)
			reader.setContentHandler(parent);
	}
	
	public abstract String getElementName();
	
	public void write(XmlWriter xml) {
	}

	public static void read(XmlSyncer syncer, File file) throws Exception {
		InputStream is = new FileInputStream(file);
		try {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// external entities and DTDs are never loaded
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = factory.newSAXParser();
		XMLReader xmlreader = parser.getXMLReader();
		xmlreader.setContentHandler(syncer);
		xmlreader.parse(new InputSource(is));
		} finally {
			// The input stream is closed here whether parsing succeeds or throws.
			is.close();
		}
	}

}
