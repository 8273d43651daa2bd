/*
 * Walks a SMIL DOM tree from its root element and writes it as UTF-8 markup by hand. serialize
 * sets up a buffered UTF-8 writer. writeElement then recurses through child elements, writing
 * attributes and text through writeEscaped. Only elements, text and CDATA are written.
 */
package com.almero.app.mms.dom.smil.parser;

import com.almero.app.mms.util.Log;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.smil.SMILDocument;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a SMIL document as UTF-8 XML markup (no XML declaration), the form a SMIL part carries.
 */
public class SmilXmlSerializer {
    private static final String TAG = "SmilXmlSerializer";

    private SmilXmlSerializer() {
    }

    /**
     * Writes the document's root element and everything under it. A write error is logged; what
     * was written before it stays in the stream.
     */
    public static void serialize(SMILDocument smilDoc, OutputStream out) {
        try {
            // The writer is flushed but never closed, so the caller's stream stays open; the
            // 2048-character buffer limits how often out is written to.
            Writer writer = new BufferedWriter(
                    new OutputStreamWriter(out, StandardCharsets.UTF_8), 2048);
            // A document without a root writes nothing at all, giving empty output.
            Element root = smilDoc.getDocumentElement();
            if (root != null) {
                writeElement(writer, root);
            }
            writer.flush();
        } catch (IOException e) {
            // Only IOException is caught; a null document or stream throws NullPointerException to
            // the caller.
            Log.e(TAG, "serialize: write failed", e);
        }
    }

    private static void writeElement(Writer writer, Element element) throws IOException {
        writer.write('<');
        writer.write(element.getTagName());

        NamedNodeMap attributes = element.getAttributes();
        // Attributes come out in the NamedNodeMap's order, which DOM does not tie to their order
        // in parsed markup.
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            writer.write(' ');
            writer.write(attr.getName());
            writer.write("=\"");
            writeEscaped(writer, attr.getValue(), true);
            writer.write('"');
        }

        // An element with no children is self-closed, e.g. <par/>; one holding even an empty text
        // node gets a separate closing tag.
        if (!element.hasChildNodes()) {
            writer.write("/>");
            return;
        }
        writer.write('>');
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            switch (child.getNodeType()) {
                case Node.ELEMENT_NODE:
                    writeElement(writer, (Element) child);
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    // CDATA is written as escaped text, not as a CDATA section: "a<b" becomes
                    // a&lt;b.
                    writeEscaped(writer, child.getNodeValue(), false);
                    break;
                default:
                    // Comments and processing instructions are not part of the presentation.
                    break;
            }
        }
        writer.write("</");
        writer.write(element.getTagName());
        writer.write('>');
    }

    private static void writeEscaped(Writer writer, String value, boolean inAttribute)
            throws IOException {
        if (value == null) {
            return;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': writer.write("&lt;"); break;
                case '>': writer.write("&gt;"); break;
                case '&': writer.write("&amp;"); break;
                // Double quotes are escaped only inside attribute values, because those are
                // written between double quotes; in text they are written as they are.
                case '"':
                    if (inAttribute) {
                        writer.write("&quot;");
                    } else {
                        writer.write(c);
                    }
                    break;
                // Apostrophes and non-ASCII characters are written unchanged and encoded as UTF-8
                // by the writer.
                default: writer.write(c);
            }
        }
    }
}
