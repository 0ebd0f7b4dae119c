/*
 * Descriptor for a medical-history category node, created with the title 'New Medical Category',
 * that reuses its parent's XML attribute handling and accepts only medical-history items as
 * children.
 */
package sytavio.menueditor;

import org.xml.sax.Attributes;

public class MedHistCategoryDesc extends Descriptor {

    private static final long  serialVersionUID = 2L;
    private static final String XML_NAME = "mdh-category";

    public MedHistCategoryDesc() {}
    public MedHistCategoryDesc(final DragableNode parent) {
        super("New Medical Category");
    }

    public boolean isHidden() {
        return m_Hidden;
    }

    @Override
    public void readXMLAttributes(final Attributes attributes) {
        super.readXMLAttributes(attributes);
    }

    @Override
    public void writeXMLAttributes(final XMLOutputStream out) {
        super.writeXMLAttributes(out);
    }

    @Override
    public boolean canInsert(final Object obj) {
        Class cls = null;
        if ( !(obj instanceof Class) ) cls = obj.getClass();
        else cls = (Class) obj;
        if ( cls.equals(MedHistItemDesc.class) ) return true;
        return false;
    }

    @Override
    public String cannotBeDeleted(final DragableTree tree, final DragableNode node) {
            return null;
    }
}
