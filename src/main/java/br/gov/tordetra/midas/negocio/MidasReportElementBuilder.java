/*
 * Parses an XML stream once in the constructor, then turns the DOM tree into MidasReportElement
 * nodes on each call to build(). Conversion recurses from the document element through
 * createComponent and addChildren. Elements holding only text or nothing become leaves, other
 * elements become parents, and whitespace-only text is dropped. The static helpers copy a node's
 * name and value onto a new node under a given parent.
 */
package br.gov.tordetra.midas.negocio;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MidasReportElementBuilder {

	Document doc;

	Logger log = LoggerFactory.getLogger(this.getClass());	
	
	/**
	 * Parsing happens here, so malformed XML fails at construction and build() only walks the
	 * already parsed document.
	 */
	public MidasReportElementBuilder(InputStream in) throws Exception {
		doc = createDocumentBuilder().parse(in);		
	}

	/**
	 * Create a non-validating document builder that ignores comments.
	 */
	private DocumentBuilder createDocumentBuilder() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setIgnoringComments (true);
		// Entity references stay as their own nodes instead of being replaced by their text, and
		// the features below stop the parser from fetching anything outside the stream.
		dbf.setExpandEntityReferences(false);
		try {
			// external entities and DTDs are never loaded
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new Exception("Failed to create a document builder factory",e);
		}
	}


	public MidasReportElement build() {
		Element rootElement = doc.getDocumentElement();		
		// The root has no parent, and each call returns a newly built tree.
		return createComponent(rootElement,null);
	}

	private void addChildren(MidasReportElement midasReportElementParent,NodeList children) {
		// go through the children and create equivalents
		for (int i=0;i<children.getLength();i++) {
			Node childNode = children.item(i);
			MidasReportElement childComponent = createComponent(childNode,midasReportElementParent);
			if (childComponent != null)
				midasReportElementParent.add(childComponent);
		}
		
	}

	/**
	 * Returns null only for blank text nodes, which addChildren then skips. Attributes are not
	 * among getChildNodes, so they are not carried over.
	 */
	private MidasReportElement createComponent(Node node,MidasReportElement parent) {
		short nodeType = node.getNodeType();
		String nodeValue = StringUtils.trimToNull(node.getNodeValue());
		
		// nodeValue is already trimmed, so a text node of only spaces and newlines is dropped
		// here.
		if (Node.TEXT_NODE == nodeType && StringUtils.trimToNull(nodeValue)==null)
			return null;		

		// it has only text
		NodeList childNodes = node.getChildNodes();
		// For example <code> 42 </code> has one text child and becomes a leaf named code with
		// value " 42 ", untrimmed, because first.getNodeValue() is used directly.
		if (childNodes.getLength() == 1) {
			Node first = node.getFirstChild();
			if (first.getNodeType()== Node.TEXT_NODE) {
				return new MidasReportElementLeaf(node.getNodeName(),first.getNodeValue(),parent);
			}
		}
			
		// Reached by empty elements, which give a leaf with a null value, and by non-blank text
		// inside mixed content, which gives a leaf named #text holding the trimmed text.
		if (childNodes.getLength() == 0) {
			return new MidasReportElementLeaf(node.getNodeName(),nodeValue,parent);
		}
		
		// Any other node becomes a parent with no value: <a> <b>1</b> <c/> </a> gives parent a
		// with leaves b and c, and the whitespace between them is dropped.
		MidasReportElementParent parentElement = new MidasReportElementParent(node.getNodeName(),null,parent);
		addChildren(parentElement, childNodes);
		return parentElement;
	}

	public static MidasReportElement cloneToEmptyParentNode(MidasReportElement element,MidasReportElement parent){
		// Copies only the name and value; none of element's children are added.
		return new MidasReportElementParent(element.getName(), element.getValue(), parent);
	}
	
	public static MidasReportElement cloneNode(MidasReportElement element, MidasReportElement parent) {
		// A node without children, including a parent that has none, is copied as a leaf, so the
		// copy then rejects add.
		if (element.isEmpty())
			return new MidasReportElementLeaf(element.getName(), element.getValue(), parent);

		MidasReportElement newElement = cloneToEmptyParentNode(element, parent);
		// Children are shared, not copied: the same objects are added to the copy, and their
		// parent() still returns the original node.
		for (MidasReportElement child : element.getAll()) {
			newElement.add(child);
		}

		return newElement;
	}
}
