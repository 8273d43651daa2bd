/*
 * Wraps a DOM Document that newBuilder's parser makes, either empty (newDocument) or from markup
 * (parse). The private constructor is the only way in, so every instance holds such a document.
 * getHead and getBody both go through getSmilElement, which adds a smil root on demand. Calling
 * either on an empty document therefore builds the root first and then the element, and head is
 * placed before body whichever is asked for first. Every Document and Node method forwards to the
 * wrapped document, so nodes made through this object belong to that document.
 */
package com.almero.app.mms.dom.smil;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.smil.SMILDocument;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The app's SMILDocument: a DOM Document of the platform's XML parser that it forwards to, plus
 * the smil/head/body skeleton that SMIL documents share.
 */
public class SmilDocumentImpl implements SMILDocument {
    public static final String SMIL_TAG = "smil";
    public static final String HEAD_TAG = "head";
    public static final String BODY_TAG = "body";

    /**
     * The forwarded methods and the skeleton builders all work on this one document; it is fixed
     * for the object's life.
     */
    private final Document mDocument;

    private SmilDocumentImpl(Document document) {
        mDocument = document;
    }

    /**
     * An empty document, without even the smil element.
     */
    public static SmilDocumentImpl newDocument() {
        // The new document has no root, so getDocumentElement returns null until getSmilElement or
        // appendChild adds one.
        return new SmilDocumentImpl(newBuilder().newDocument());
    }

    /**
     * Parses SMIL markup. A DOCTYPE's external DTD is never fetched; markup that is not well-formed
     * throws IOException.
     */
    public static SmilDocumentImpl parse(InputStream input) throws IOException {
        try {
            // Only SAXException is wrapped, so callers handle one checked type; an IOException
            // from reading the stream passes through as it is.
            return new SmilDocumentImpl(newBuilder().parse(input));
        } catch (SAXException e) {
            throw new IOException("Bad SMIL document", e);
        }
    }

    private static DocumentBuilder newBuilder() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace handling a prefixed tag keeps its prefix in getNodeName, so "x:body"
        // would not match findChild's "body".
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        // Entity references stay in the tree as EntityReference nodes instead of being replaced by
        // their text.
        factory.setExpandEntityReferences(false);
        try {
            // This is a Xerces feature name; a factory that does not know it throws
            // ParserConfigurationException, which is caught so the builder is still made.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
        } catch (ParserConfigurationException e) {
            // A parser without this feature resolves the DTD through the resolver below.
        }
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Any external entity, the DTD included, is read as empty input instead of being
            // loaded from its system id.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder;
        } catch (ParserConfigurationException e) {
            // Unchecked, so newDocument and parse need not declare it; it is thrown only when no
            // builder can be made with the settings above.
            throw new IllegalStateException("No XML parser", e);
        }
    }

    /**
     * The smil root element, made when the document has none.
     */
    public Element getSmilElement() {
        // A parsed document keeps whatever root element it has, even one not named smil; only a
        // document with no root gets a new one.
        Element root = mDocument.getDocumentElement();
        if (root == null) {
            root = mDocument.createElement(SMIL_TAG);
            // A document holds at most one element child, and this branch runs only when there is
            // none, so the append cannot clash with an existing root.
            mDocument.appendChild(root);
        }
        return root;
    }

    /**
     * The head element of the smil root, made (before the body) when missing.
     */
    public Element getHead() {
        Element smil = getSmilElement();
        Element head = findChild(smil, HEAD_TAG);
        if (head == null) {
            head = mDocument.createElement(HEAD_TAG);
            // insertBefore with a null reference appends, so with no body the head goes last; with
            // a body, <smil><body/></smil> becomes <smil><head/><body/></smil>.
            smil.insertBefore(head, findChild(smil, BODY_TAG));
        }
        return head;
    }

    /**
     * The body element of the smil root, made when missing.
     */
    public Element getBody() {
        Element smil = getSmilElement();
        Element body = findChild(smil, BODY_TAG);
        if (body == null) {
            body = mDocument.createElement(BODY_TAG);
            // Appended after every existing child, so a head made earlier stays ahead of the body.
            smil.appendChild(body);
        }
        return body;
    }

    /**
     * The first child element of parent with the given tag (in any case), or null.
     */
    public static Element findChild(Element parent, String tag) {
        // Looks only at direct children, not deeper descendants; with two matching children the
        // first one wins, and a null parent throws NullPointerException.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && tag.equalsIgnoreCase(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    // Document and Node: forwarded to the parser's document.

    @Override
    public DocumentType getDoctype() {
        return mDocument.getDoctype();
    }

    @Override
    public DOMImplementation getImplementation() {
        return mDocument.getImplementation();
    }

    @Override
    public Element getDocumentElement() {
        return mDocument.getDocumentElement();
    }

    @Override
    public Element createElement(String name) throws DOMException {
        // The element is owned by the wrapped document, so it can be appended under
        // getSmilElement, getHead or getBody without importing it.
        return mDocument.createElement(name);
    }

    @Override
    public DocumentFragment createDocumentFragment() {
        return mDocument.createDocumentFragment();
    }

    @Override
    public Text createTextNode(String name) {
        return mDocument.createTextNode(name);
    }

    @Override
    public Comment createComment(String name) {
        return mDocument.createComment(name);
    }

    @Override
    public CDATASection createCDATASection(String name) throws DOMException {
        return mDocument.createCDATASection(name);
    }

    @Override
    public ProcessingInstruction createProcessingInstruction(String name, String value) throws DOMException {
        return mDocument.createProcessingInstruction(name, value);
    }

    @Override
    public Attr createAttribute(String name) throws DOMException {
        return mDocument.createAttribute(name);
    }

    @Override
    public EntityReference createEntityReference(String name) throws DOMException {
        return mDocument.createEntityReference(name);
    }

    @Override
    public NodeList getElementsByTagName(String name) {
        return mDocument.getElementsByTagName(name);
    }

    @Override
    public Node importNode(Node node, boolean flag) throws DOMException {
        // The copy is owned by the wrapped document and has no parent until it is inserted.
        return mDocument.importNode(node, flag);
    }

    @Override
    public Element createElementNS(String name, String value) throws DOMException {
        return mDocument.createElementNS(name, value);
    }

    @Override
    public Attr createAttributeNS(String name, String value) throws DOMException {
        return mDocument.createAttributeNS(name, value);
    }

    @Override
    public NodeList getElementsByTagNameNS(String name, String value) {
        return mDocument.getElementsByTagNameNS(name, value);
    }

    @Override
    public Element getElementById(String name) {
        return mDocument.getElementById(name);
    }

    @Override
    public String getInputEncoding() {
        return mDocument.getInputEncoding();
    }

    @Override
    public String getXmlEncoding() {
        return mDocument.getXmlEncoding();
    }

    @Override
    public boolean getXmlStandalone() {
        return mDocument.getXmlStandalone();
    }

    @Override
    public void setXmlStandalone(boolean flag) throws DOMException {
        mDocument.setXmlStandalone(flag);
    }

    @Override
    public String getXmlVersion() {
        return mDocument.getXmlVersion();
    }

    @Override
    public void setXmlVersion(String name) throws DOMException {
        mDocument.setXmlVersion(name);
    }

    @Override
    public boolean getStrictErrorChecking() {
        return mDocument.getStrictErrorChecking();
    }

    @Override
    public void setStrictErrorChecking(boolean flag) {
        mDocument.setStrictErrorChecking(flag);
    }

    @Override
    public String getDocumentURI() {
        return mDocument.getDocumentURI();
    }

    @Override
    public void setDocumentURI(String name) {
        mDocument.setDocumentURI(name);
    }

    @Override
    public Node adoptNode(Node node) throws DOMException {
        // On success the node moves to the wrapped document and is removed from its old parent.
        return mDocument.adoptNode(node);
    }

    @Override
    public DOMConfiguration getDomConfig() {
        return mDocument.getDomConfig();
    }

    @Override
    public void normalizeDocument() {
        mDocument.normalizeDocument();
    }

    @Override
    public Node renameNode(Node node, String name, String value) throws DOMException {
        return mDocument.renameNode(node, name, value);
    }

    @Override
    public String getNodeName() {
        // For a Document node DOM gives the fixed name "#document".
        return mDocument.getNodeName();
    }

    @Override
    public String getNodeValue() throws DOMException {
        return mDocument.getNodeValue();
    }

    @Override
    public void setNodeValue(String name) throws DOMException {
        mDocument.setNodeValue(name);
    }

    @Override
    public short getNodeType() {
        return mDocument.getNodeType();
    }

    @Override
    public Node getParentNode() {
        return mDocument.getParentNode();
    }

    @Override
    public NodeList getChildNodes() {
        return mDocument.getChildNodes();
    }

    @Override
    public Node getFirstChild() {
        return mDocument.getFirstChild();
    }

    @Override
    public Node getLastChild() {
        return mDocument.getLastChild();
    }

    @Override
    public Node getPreviousSibling() {
        return mDocument.getPreviousSibling();
    }

    @Override
    public Node getNextSibling() {
        return mDocument.getNextSibling();
    }

    @Override
    public NamedNodeMap getAttributes() {
        return mDocument.getAttributes();
    }

    @Override
    public Document getOwnerDocument() {
        // DOM returns null here for a Document node, so a node's owner is reached through the node
        // itself, not through this method.
        return mDocument.getOwnerDocument();
    }

    @Override
    public Node insertBefore(Node node, Node node2) throws DOMException {
        return mDocument.insertBefore(node, node2);
    }

    @Override
    public Node replaceChild(Node node, Node node2) throws DOMException {
        return mDocument.replaceChild(node, node2);
    }

    @Override
    public Node removeChild(Node node) throws DOMException {
        return mDocument.removeChild(node);
    }

    @Override
    public Node appendChild(Node node) throws DOMException {
        // DOM lets a document hold only one element child; appending a second element throws
        // DOMException once a root exists.
        return mDocument.appendChild(node);
    }

    @Override
    public boolean hasChildNodes() {
        return mDocument.hasChildNodes();
    }

    @Override
    public Node cloneNode(boolean flag) {
        // The result is a plain DOM document from the parser, not a SmilDocumentImpl, so getHead,
        // getBody and getSmilElement are not on the copy.
        return mDocument.cloneNode(flag);
    }

    @Override
    public void normalize() {
        mDocument.normalize();
    }

    @Override
    public boolean isSupported(String name, String value) {
        return mDocument.isSupported(name, value);
    }

    @Override
    public String getNamespaceURI() {
        return mDocument.getNamespaceURI();
    }

    @Override
    public String getPrefix() {
        return mDocument.getPrefix();
    }

    @Override
    public void setPrefix(String name) throws DOMException {
        mDocument.setPrefix(name);
    }

    @Override
    public String getLocalName() {
        return mDocument.getLocalName();
    }

    @Override
    public boolean hasAttributes() {
        return mDocument.hasAttributes();
    }

    @Override
    public String getBaseURI() {
        return mDocument.getBaseURI();
    }

    @Override
    public short compareDocumentPosition(Node node) throws DOMException {
        return mDocument.compareDocumentPosition(node);
    }

    @Override
    public String getTextContent() throws DOMException {
        return mDocument.getTextContent();
    }

    @Override
    public void setTextContent(String name) throws DOMException {
        mDocument.setTextContent(name);
    }

    @Override
    public boolean isSameNode(Node node) {
        return mDocument.isSameNode(node);
    }

    @Override
    public String lookupPrefix(String name) {
        return mDocument.lookupPrefix(name);
    }

    @Override
    public boolean isDefaultNamespace(String name) {
        return mDocument.isDefaultNamespace(name);
    }

    @Override
    public String lookupNamespaceURI(String name) {
        return mDocument.lookupNamespaceURI(name);
    }

    @Override
    public boolean isEqualNode(Node node) {
        return mDocument.isEqualNode(node);
    }

    @Override
    public Object getFeature(String name, String value) {
        return mDocument.getFeature(name, value);
    }

    @Override
    public Object setUserData(String name, Object data, UserDataHandler handler) {
        // The data is kept on the wrapped document, so it can also be read through that document
        // directly.
        return mDocument.setUserData(name, data, handler);
    }

    @Override
    public Object getUserData(String name) {
        return mDocument.getUserData(name);
    }
}
