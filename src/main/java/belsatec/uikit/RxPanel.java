/*
 * Base panel that tracks a subclass-filled array of input fields and labels by index. It offers
 * dirty tracking, clearing, text access, focus and editability over those fields, plus an optional
 * OK/Cancel row. Dirty state combines a flag set by toggle-button actions with the text fields'
 * own dirty flags, which isDirty reads and setClean resets.
 */
package belsatec.uikit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import ralradex.res.RxText;

public abstract class RxPanel extends JPanel {
	protected boolean m_bIsDirty = false;
	/**
	 * Subclasses fill this array; the indices used by the text, label, focus and edit methods
	 * refer to its positions, and null entries are skipped.
	 */
	protected JComponent[] m_Fields = null; // Reihenfolge ist wichtig...
	protected String[] m_LabelStrings = null;
	
	protected JButton m_ButtonOK;
	protected JButton m_ButtonCancel;

	public RxPanel(int orientation, String title) {
		setLayout(new BoxLayout(this, orientation));
		if (title != null)
			setBorder(BorderFactory.createTitledBorder(title));

		setAlignmentX(LEFT_ALIGNMENT);
		setAlignmentY(TOP_ALIGNMENT);
	}

	public boolean isDirty() {
		if (m_Fields != null) {
			// Stops at the first dirty text field and latches the flag, so it stays true until
			// setClean.
			for (int i = 0; i < m_Fields.length && !m_bIsDirty; i++) {
				if (m_Fields[i] != null && m_Fields[i] instanceof RxTextField) {
					if (((RxTextField) m_Fields[i]).isDirty())
						m_bIsDirty = true;
				}
			}
		}
		return m_bIsDirty;
	}

	public void setClean() {
		if (m_Fields != null) {
			for (int i = 0; i < m_Fields.length; i++) {
				if (m_Fields[i] != null && m_Fields[i] instanceof RxTextField) {
					((RxTextField) m_Fields[i]).setClean();
					m_bIsDirty = true;
				}
			}
		}
		m_bIsDirty = false;
	}

	public void clearFields() {
		if (m_Fields != null) {
			for (int i = 0; i < m_Fields.length; i++) {
				if (m_Fields[i] != null) {
					if (m_Fields[i] instanceof JTextComponent)
						((JTextComponent) m_Fields[i]).setText("");
					else if (m_Fields[i] instanceof JComboBox)
						((JComboBox) m_Fields[i]).setSelectedIndex(-1);
					else if (m_Fields[i] instanceof DateComboBox)
						((DateComboBox) m_Fields[i]).setDateInt(0);
					// TODO: JRadioButton fehlt
				}
			}
		}
	}

	public String getFieldText(int nIndex) {
		// Returns a diagnostic text instead of throwing for a missing array, a too-large index or
		// a non-text field; a null slot gives an empty string.
		if (m_Fields == null)
			return "fields == null";
		else if (nIndex >= m_Fields.length)
			return "invalid index (" + nIndex + ")";
		else if (m_Fields[nIndex] == null)
			return "";
		else if (!(m_Fields[nIndex] instanceof JTextComponent))
			return "invalid field type at index " + nIndex;
		else
			return ((JTextComponent) m_Fields[nIndex]).getText();
	}

	public void setFieldText(int nIndex, String value) {
		if (m_Fields != null && nIndex < m_Fields.length && m_Fields[nIndex] != null) {
			// The slot must hold a JTextComponent, since it is cast without a check; a null value
			// clears the text.
			if (value != null)
				((JTextComponent) m_Fields[nIndex]).setText(value);
			else
				((JTextComponent) m_Fields[nIndex]).setText("");
		}
	}

	public String getFieldLabel(int index) {
		if (m_LabelStrings != null && m_LabelStrings.length > index)
			return m_LabelStrings[index];
		else
			return "";
	}

	public void setInitialFocus() {
		// Focuses the panel first, then the first non-null field, e.g. with fields {null, name}
		// the name field.
		requestFocusInWindow();
		// focus the first existing field
		if (m_Fields != null) {
			for (int i = 0; i < m_Fields.length; i++) {
				if (m_Fields[i] != null) {
					m_Fields[i].requestFocusInWindow();
					break;
				}
			}
		}
	}

	public void setInitialFocus(int fieldIndex) {
		requestFocusInWindow();
		if (m_Fields != null && m_Fields[fieldIndex] != null)
			m_Fields[fieldIndex].requestFocusInWindow();
	}

	public void setEditable(boolean flag) {
		if (m_Fields != null) {
			for (int i = 0; i < m_Fields.length; i++) {
				setEditable(i, flag);
			}
		}
	}

	public void setEditable(int nIndex, boolean flag) {
		if (m_Fields != null && nIndex < m_Fields.length && m_Fields[nIndex] != null) {
			if (m_Fields[nIndex] instanceof JTextComponent)
				((JTextComponent) m_Fields[nIndex]).setEditable(flag);
			else if (m_Fields[nIndex] instanceof JComboBox)
				m_Fields[nIndex].setEnabled(flag);
			else if (m_Fields[nIndex] instanceof DateComboBox)
				((DateComboBox) m_Fields[nIndex]).setEditable(flag);
			// TODO: JRadioButton
		}
	}

	// fuer ein Toggelbutton, mit dem der Panel Status auf 'ungespeichert' gesetzt
	// werden
	// kann
	protected Action createToggleButtonAction(String name) {
		return new AbstractAction(name) {
			public void actionPerformed(ActionEvent e) {
				// Each firing marks the panel dirty; only setClean clears it.
				m_bIsDirty = true;
			}
		};
	}

	protected JRadioButton createRb(String name) {
		Action a = createToggleButtonAction(name);
		return new JRadioButton(a);
	}

	protected void onOK() {
	}

	protected void onCancel() {
	}

	// convenience methode
	final protected JPanel addOkCancelPanel(String okString) {
		// A null label falls back to RxText.L_OK.
		if(okString==null) okString = RxText.L_OK;
		AbstractAction okAction = new AbstractAction(okString) {
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		};
		AbstractAction cancelAction = new AbstractAction(RxText.L_CANCEL) {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		};
		m_ButtonOK = new JButton(okAction);
		m_ButtonCancel = new JButton(cancelAction);
		JPanel panel = PanelFactory.createButtonPanel(new JComponent[] { m_ButtonOK, m_ButtonCancel });
		// Added at the end of the BoxLayout, so calling this after adding fields places the
		// buttons below them; the buttons run the onOK and onCancel hooks, which are empty unless
		// overridden.
		add(panel);
		return panel;
	}

}
