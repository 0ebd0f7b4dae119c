/*
 * Contract for XML objects: reading and writing their attributes, and positional access to child
 * elements.
 */
package sytavio.menueditor;

import org.xml.sax.Attributes;

public interface XMLInterface
{
	public void writeXMLAttributes(XMLOutputStream _OutputStream);
	public void readXMLAttributes(Attributes _Attrs);
	public XMLInterface getXMLElement(int _Idx);
	public void addXMLElement(int _Idx, XMLInterface _Element);
}
