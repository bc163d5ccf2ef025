package com.dormetor.util.doc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * An OpenDocument text (.odt) or OpenOffice.org 1 text (.sxw): a zip whose content.xml holds the
 * text. Its merge fields are the mail-merge fields (text:database-display, named by their column)
 * and the user fields (text:user-field-get). Fields in headers and footers (styles.xml) are not
 * handled.
 */
public class OpenOfficeDoc implements Doc {

	private static final String CONTENT = "content.xml";
	private static final String XLINK = "http://www.w3.org/1999/xlink";
	private static final String ODF_OFFICE = "urn:oasis:names:tc:opendocument:xmlns:office:1.0";
	private static final String[] FIELDS = { "database-display", "user-field-get" };
	/**
	 * Children of the body that come before or after the text itself and must not be repeated.
	 */
	private static final List<String> NOT_TEXT = Arrays.asList("forms", "tracked-changes", "alphabetical-index-auto-mark-file",
			"calculation-settings", "content-validations", "label-ranges", "named-expressions", "database-ranges",
			"data-pilot-tables", "consolidation", "dde-links");

	/**
	 * Every entry of the zip in its order, content.xml included.
	 */
	private LinkedHashMap<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
	private Document content;

	@Override
	public void load(InputStream input) throws Exception {
		entries.clear();
		ZipInputStream zip = new ZipInputStream(input);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			entries.put(entry.getName(), zip.readAllBytes());
		}
		if (!entries.containsKey(CONTENT)) {
			throw new Exception("Fichier illisible");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// an sxw content.xml names a DTD (office.dtd) that is not in the file
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		content = factory.newDocumentBuilder().parse(new ByteArrayInputStream(entries.get(CONTENT)));
	}

	@Override
	public void load(File file) throws Exception {
		try (FileInputStream input = new FileInputStream(file)) {
			load(input);
		}
	}

	@Override
	public void save(File file) throws Exception {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(content), new StreamResult(xml));
		entries.put(CONTENT, xml.toByteArray());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				byte[] data = entry.getValue();
				ZipEntry zipEntry = new ZipEntry(entry.getKey());
				// The package format wants the mimetype entry stored, not compressed.
				if (entry.getKey().equals("mimetype")) {
					CRC32 crc = new CRC32();
					crc.update(data);
					zipEntry.setMethod(ZipEntry.STORED);
					zipEntry.setSize(data.length);
					zipEntry.setCrc(crc.getValue());
				}
				zip.putNextEntry(zipEntry);
				zip.write(data);
				zip.closeEntry();
			}
		}
	}

	@Override
	public List<String> getMergeFields() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Element field : getElements(content.getDocumentElement(), FIELDS)) {
			names.add(field.getAttributeNS(field.getNamespaceURI(), getNameAttribute(field)));
		}
		return names;
	}

	/**
	 * Like Aspose's merge without regions: the text is repeated once per row, each copy on a new
	 * page, and each field whose name is in the source becomes the text of its value (an empty
	 * text for a null value). Fields not in the source are left as they are. Region sources are
	 * not used.
	 */
	@Override
	public void merge(MergeSource src) throws Exception {
		List<String> names = Arrays.asList(src.getNames());
		Element body = getBody();
		List<Node> nodes = getText(body);
		// The copies for the next rows are taken before the first row fills its fields.
		List<Node> model = new ArrayList<Node>();
		for (Node node : nodes) {
			model.add(node.cloneNode(true));
		}
		Node end = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).getNextSibling();
		String pageBreak = src.getNumRow() > 1 ? addPageBreakStyle() : null;
		for (int i = 0; i < src.getNumRow(); i++) {
			if (i > 0) {
				Element p = createText(body, "p");
				p.setAttributeNS(p.getNamespaceURI(), "text:style-name", pageBreak);
				body.insertBefore(p, end);
				nodes = new ArrayList<Node>();
				for (Node node : model) {
					nodes.add(body.insertBefore(node.cloneNode(true), end));
				}
			}
			for (Node node : nodes) {
				for (Element field : getElements(node, FIELDS)) {
					String name = field.getAttributeNS(field.getNamespaceURI(), getNameAttribute(field));
					if (names.contains(name)) {
						replace(field, src.get(i, name));
					}
				}
			}
		}
	}

	/**
	 * Puts the value in place of the field, its line breaks as text:line-break.
	 */
	private void replace(Element field, String value) {
		Node parent = field.getParentNode();
		String[] lines = (value == null ? "" : value).split("\r?\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				parent.insertBefore(createText(field, "line-break"), field);
			}
			parent.insertBefore(content.createTextNode(lines[i]), field);
		}
		parent.removeChild(field);
	}

	/**
	 * Adds an automatic paragraph style starting a new page and returns its name.
	 */
	private String addPageBreakStyle() {
		Element root = content.getDocumentElement();
		String styleNs = root.lookupNamespaceURI("style");
		Element style = content.createElementNS(styleNs, "style:style");
		style.setAttributeNS(styleNs, "style:name", "MergePageBreak");
		style.setAttributeNS(styleNs, "style:family", "paragraph");
		// OpenOffice.org 1 has a single properties element for every style family.
		Element properties = content.createElementNS(styleNs,
				ODF_OFFICE.equals(root.getNamespaceURI()) ? "style:paragraph-properties" : "style:properties");
		properties.setAttributeNS(root.lookupNamespaceURI("fo"), "fo:break-before", "page");
		style.appendChild(properties);
		content.getElementsByTagNameNS(root.getNamespaceURI(), "automatic-styles").item(0).appendChild(style);
		return "MergePageBreak";
	}

	/**
	 * Renames the mail-merge fields and user fields (with their declaration) named oldName,
	 * ignoring case, as AsposeWordDoc does.
	 */
	@Override
	public void renameMergeField(String oldName, String newName) throws Exception {
		for (Element field : getElements(content.getDocumentElement(), "database-display", "user-field-get", "user-field-decl")) {
			String attribute = getNameAttribute(field);
			String name = field.getAttributeNS(field.getNamespaceURI(), attribute);
			if (name.equalsIgnoreCase(oldName)) {
				field.setAttributeNS(field.getNamespaceURI(), field.getPrefix() + ":" + attribute, newName);
				// a mail-merge field shows its name until merged
				if (field.getLocalName().equals("database-display")) {
					field.setTextContent("<" + newName + ">");
				}
			}
		}
	}

	/**
	 * Adds one paragraph per URL at the end of the text, the URL being both the shown text and the
	 * link target.
	 */
	@Override
	public void insertLinks(List<URL> urls) {
		Element body = getBody();
		List<Node> nodes = getText(body);
		Node end = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).getNextSibling();
		for (URL url : urls) {
			Element p = createText(body, "p");
			Element a = createText(body, "a");
			a.setAttributeNS(XLINK, "xlink:type", "simple");
			a.setAttributeNS(XLINK, "xlink:href", url.toString());
			a.setTextContent(url.toString());
			p.appendChild(a);
			body.insertBefore(p, end);
		}
	}

	/**
	 * office:text in an OpenDocument, office:body itself in an OpenOffice.org 1 document.
	 */
	private Element getBody() {
		String office = content.getDocumentElement().getNamespaceURI();
		Element body = (Element) content.getElementsByTagNameNS(office, "body").item(0);
		NodeList text = body.getElementsByTagNameNS(office, "text");
		return text.getLength() > 0 ? (Element) text.item(0) : body;
	}

	/**
	 * The children of the body that make the text, without the declarations before it and the
	 * lists after it.
	 */
	private static List<Node> getText(Element body) {
		List<Node> nodes = new ArrayList<Node>();
		for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element) || !NOT_TEXT.contains(node.getLocalName()) && !node.getLocalName().endsWith("-decls")) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/**
	 * The elements under node with one of the local names, in document order.
	 */
	private static List<Element> getElements(Node node, String... localNames) {
		List<Element> elements = new ArrayList<Element>();
		if (node instanceof Element) {
			List<String> names = Arrays.asList(localNames);
			NodeList all = ((Element) node).getElementsByTagNameNS("*", "*");
			for (int i = 0; i < all.getLength(); i++) {
				if (names.contains(all.item(i).getLocalName())) {
					elements.add((Element) all.item(i));
				}
			}
		}
		return elements;
	}

	private static String getNameAttribute(Element field) {
		return field.getLocalName().equals("database-display") ? "column-name" : "name";
	}

	/**
	 * A new element of the text namespace, as used by the document.
	 */
	private Element createText(Node context, String localName) {
		String text = context.lookupNamespaceURI("text");
		return content.createElementNS(text, "text:" + localName);
	}
}
