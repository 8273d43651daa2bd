/*
 * Stand-in for the W3C SMIL DOM interface org.w3c.dom.smil.SMILDocument (SMIL Boston DOM), which
 * neither the JDK nor the Android framework ships: a SMIL presentation as an XML DOM Document.
 * Only what the app uses: the Document itself.
 */
package org.w3c.dom.smil;

import org.w3c.dom.Document;

/**
 * A SMIL document: the DOM Document whose root is the smil element.
 */
public interface SMILDocument extends Document {
}
