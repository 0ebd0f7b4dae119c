/*
 * Abstract field editor for DentalMenuItem fields that shows the value in a disabled, read-only
 * text field and opens the popup built by the subclass's createMenu when the field is pressed. The
 * FieldProxy made in createControl moves values between the item and the text field and reports
 * each fetched value to onValueChanged, which does nothing unless overridden.
 */
package sytavio.menueditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import sytavio.auxs.AuxStuff;
import sytavio.menus.DentalMenuItem;

public abstract class FieldEditorWithPopup extends FieldEditor {

    FieldEditor.FieldProxy m_Proxy;
    JTextField             m_TextField;

    public FieldEditorWithPopup(final DragableTree tree, final String title, final String caption) {
        super(tree, title, DentalMenuItem.class, caption);
    }

    protected abstract JPopupMenu createMenu();
    protected void onValueChanged(final Object o1) {
    }

    @Override
    protected JComponent createControl() {
        final JPanel panel = AuxStuff.createHorizontalBox();
        panel.setAlignmentY(Component.CENTER_ALIGNMENT);
        m_TextField = new JTextField();
        m_TextField.setEnabled(false);
        m_TextField.setEditable(false);
        m_Proxy = new FieldProxy() {

            @Override
            protected void putValutToControl(final Object value, final boolean isEnabled) {
                // Shows '<NA>' when disabled; an enabled value is cast to String, so it must be a
                // String or null.
                m_TextField.setEnabled(isEnabled);
                m_TextField.setText((!isEnabled) ? "<NA>" : (String) value);
            }

            @Override
            protected Object fetchValueFromControl(final Object container) {
                onValueChanged(m_TextField.getText());
                return m_TextField.getText();
            }
        };
        panel.add(m_TextField);
        m_TextField.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(final MouseEvent me) {
                // A new menu is built on every press and shown at the field's top-left corner.
                final JPopupMenu jpm = createMenu();
                jpm.show(m_TextField, 0, 0);
            }
        });
        // Minimum, maximum and preferred size are all set, pinning the panel at 300 by 20 pixels
        // in the layout.
        final Dimension dim = new Dimension(300, 20);
        panel.setMaximumSize(dim);
        panel.setMinimumSize(dim);
        panel.setPreferredSize(dim);
        return panel;
    }

}
