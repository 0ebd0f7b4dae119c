package sytavio.medicalhistory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

/**
 * The DocumentCellEditor is used for editing tables, and trees.
 * It can be constructed with a JTextField, a JCheckBox or a JComboBox
 * as the actual editing component; edits of a text field are logged
 * to standard output.
 *
 * @see JTable
 * @see JTree
 *
 */
public class DocumentCellEditor extends DefaultCellEditor {
	
	/**
	 * These fields hide the same-named superclass fields, so every CellEditor method that uses
	 * them is overridden below to read these copies.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	protected transient ChangeEvent changeEvent = null;
	protected JComponent editorComponent;
	protected EditorDelegate delegate;
	protected int clickCountToStart = 1;

	JTextField textField=null;

	/**
	 * Constructs a DocumentCellEditor that uses a text field.
	 *
	 * @param textField  an instance of JTextField
	 */
	public DocumentCellEditor(final JTextField textField) {
		super(textField);
		editorComponent = textField;
		// A text field needs a double click to start editing; the check box and combo box keep the
		// default of one click.
		this.clickCountToStart = 2;
		delegate = new EditorDelegate() {
			public void setValue(Object value) {
				// Null is shown as empty text rather than the string "null".
				textField.setText((value != null) ? value.toString() : "");
				System.out.println("DocumentCellEditor:EditorDelegate:setValue:"+value);
			}

			public Object getCellEditorValue() {
				return textField.getText();
			}
		};
		textField.addActionListener(delegate);
		// The document listener only logs the text as it changes; it does not stop editing.
		textField.getDocument().addDocumentListener(delegate);
		
		// textField is set only by this constructor and stays null for the check box and combo
		// box, so the delegate must check it before use.
		this.textField=textField;
	}

	/**
	 * Constructs a DocumentCellEditor that uses a check box.
	 *
	 * @param checkBox  an instance of JCheckBox
	 */
	public DocumentCellEditor(final JCheckBox checkBox) {
		super(checkBox);
		editorComponent = checkBox;
		delegate = new EditorDelegate() {
			public void setValue(Object value) {
				boolean selected = false;
				if (value instanceof Boolean) {
					selected = ((Boolean) value).booleanValue();
				} else if (value instanceof String) {
					// Only the exact string "true" checks the box; other strings and other types
					// leave it unchecked.
					selected = value.equals("true");
				}
				checkBox.setSelected(selected);
			}

			public Object getCellEditorValue() {
				return checkBox.isSelected();
			}
		};
		checkBox.addActionListener(delegate);
		// Clicking does not pull focus onto the check box, so focus stays on the table.
		checkBox.setRequestFocusEnabled(false);
	}

	/**
	 * Constructs a DocumentCellEditor that uses a combo box.
	 *
	 * @param comboBox  an instance of JComboBox
	 */
	public DocumentCellEditor(final JComboBox comboBox) {
		super(comboBox);
		editorComponent = comboBox;
		// Tells the combo box UI that it is working as a table cell editor.
		comboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
		delegate = new EditorDelegate() {
			public void setValue(Object value) {
				comboBox.setSelectedItem(value);
			}

			public Object getCellEditorValue() {
				return comboBox.getSelectedItem();
			}

			public boolean shouldSelectCell(EventObject anEvent) {
				if (anEvent instanceof MouseEvent) {
					MouseEvent e = (MouseEvent) anEvent;
					// Dragging over the combo box does not change the table's cell selection.
					return e.getID() != MouseEvent.MOUSE_DRAGGED;
				}
				return true;
			}

			public boolean stopCellEditing() {
				// An editable combo box may still hold typed text; firing its action first makes
				// that text the selected item before editing stops.
				if (comboBox.isEditable()) {
					// Commit edited value.
					comboBox.actionPerformed(new ActionEvent(DocumentCellEditor.this, 0, ""));
				}
				return super.stopCellEditing();
			}
		};
		// Picking an item fires actionPerformed on the delegate, which stops editing at once.
		comboBox.addActionListener(delegate);
	}

	/**
	 * Returns a reference to the editor component.
	 *
	 * @return the editor component
	 */
	public Component getComponent() {
		return editorComponent;
	}

	//
	// Modifying
	//
	/**
	 * Specifies the number of clicks needed to start editing.
	 * @param count  an int specifying the number of clicks needed to start editing
	 * @see #getClickCountToStart
	 */
	public void setClickCountToStart(int count) {
		clickCountToStart = count;
	}

	/**
	 * Returns the number of clicks needed to start editing.
	 * @return the number of clicks needed to start editing
	 *
	 * @see #setClickCountToStart
	 */
	public int getClickCountToStart() {
		return clickCountToStart;
	}

	//
	// Override the implementations of the superclass, forwarding all methods
	// from the CellEditor interface to our delegate.
	//
	public Object getCellEditorValue() {
		return delegate.getCellEditorValue();
	}

	/**
	 * Forwards the message from the <code>CellEditor</code> to
	 * the <code>delegate</code>.
	 * @see #cancelCellEditing
	 */
	public boolean isCellEditable(EventObject anEvent) {
		return delegate.isCellEditable(anEvent);
	}

	/**
	 * Forwards the message from the <code>CellEditor</code> to
	 * the <code>delegate</code>.
	 * @see #cancelCellEditing
	 */
	public boolean shouldSelectCell(EventObject anEvent) {
		return delegate.shouldSelectCell(anEvent);
	}

	/**
	 * Forwards the message from the <code>CellEditor</code> to
	 * the <code>delegate</code>.
	 * @see #cancelCellEditing
	 */
	public boolean stopCellEditing() {
		return delegate.stopCellEditing();
	}

	/**
	 * Forwards the message from the <code>CellEditor</code> to
	 * the <code>delegate</code>.
	 * @see #stopCellEditing
	 */
	public void cancelCellEditing() {
		delegate.cancelCellEditing();
	}

	//
	// Implementing the TreeCellEditor Interface
	//
	/** Implements the <code>TreeCellEditor</code> interface. */
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
		// A tree cell is edited through its display text, not the node object itself.
		String stringValue = tree.convertValueToText(value, isSelected, expanded, leaf, row, false);
		delegate.setValue(stringValue);
		return editorComponent;
	}

	//
	// Implementing the CellEditor Interface
	//
	/** Implements the <code>TableCellEditor</code> interface. */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		
		System.out.println("WHAT!");
		delegate.setValue(value);
		
		return editorComponent;
	}

	//
	// protected EditorDelegate class
	//
	protected class EditorDelegate implements DocumentListener,ActionListener,ItemListener, Serializable {

		protected Object value;

		public Object getCellEditorValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}


		public boolean isCellEditable(EventObject anEvent) {
			if (anEvent instanceof MouseEvent) {
				// A mouse event starts editing only after clickCountToStart clicks; keyboard and
				// other events always start it.
				return ((MouseEvent) anEvent).getClickCount() >= clickCountToStart;
			}
			return true;
		}

		public boolean shouldSelectCell(EventObject anEvent) {
			return true;
		}

		public boolean startCellEditing(EventObject anEvent) {
			return true;
		}

		public boolean stopCellEditing() {
			fireEditingStopped();
			return true;
		}

		public void cancelCellEditing() {
			fireEditingCanceled();
		}

		
		/**
		 * Enter in the text field, or a choice in the check box or combo box, ends editing.
		 */
		public void actionPerformed(ActionEvent e) {
			// textField is only set by the text field constructor
			if (textField != null) {
				System.out.println("textfield1:"+textField.getText());
			}
			stopCellEditing();
		}

		
		public void insertUpdate(DocumentEvent e) {
			// These document callbacks are registered only by the text field constructor, so
			// textField is set whenever they run.
			System.out.println("textfield2:"+textField.getText());
		}

		
		public void removeUpdate(DocumentEvent e) {
			System.out.println("textfield3:"+textField.getText());
		}

		
		public void changedUpdate(DocumentEvent e) {
			System.out.println("textfield4:"+textField.getText());
		}
		
		public void itemStateChanged(ItemEvent e) {
			stopCellEditing();
		}
	}

	/**
	 * Notifies all listeners that have registered interest for
	 * notification on this event type.
	 *
	 * @see EventListenerList
	 */
	protected void fireEditingStopped() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			// The array holds pairs of listener class and listener, so only CellEditorListener
			// entries are called, and all of them share one lazily made event.
			if (listeners[i] == CellEditorListener.class) {
				// Lazily create the event:
				if (changeEvent == null)
					changeEvent = new ChangeEvent(this);
				((CellEditorListener)listeners[i + 1]).editingStopped(changeEvent);
			}
		}
	}

	/**
	 * Notifies all listeners that have registered interest for
	 * notification on this event type.
	 *
	 * @see EventListenerList
	 */
	protected void fireEditingCanceled() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == CellEditorListener.class) {
				// Lazily create the event:
				if (changeEvent == null)
					changeEvent = new ChangeEvent(this);
				((CellEditorListener)listeners[i + 1]).editingCanceled(changeEvent);
			}
		}
	}

	public void addCellEditorListener(CellEditorListener l) {
		// Listeners go into this class's list, which is the one the fire methods above walk.
		listenerList.add(CellEditorListener.class, l);
	}

	public void removeCellEditorListener(CellEditorListener l) {
		listenerList.remove(CellEditorListener.class, l);
	}

	public CellEditorListener[] getCellEditorListeners() {
		// Returns an empty array when no listener is registered.
		return listenerList.getListeners(CellEditorListener.class);
	}

}
