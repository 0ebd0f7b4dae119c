/*
 * Builds one labelled row of a property panel that edits a single declared field of whichever node
 * is selected in a DragableTree, reading and writing that field by reflection. The constructor
 * picks a control from the field's type through createControl and, for a few field names, adds a
 * side button. Each control is wrapped in a FieldProxy, which loads the selected node's value into
 * the control when the selection changes and writes user edits back as undoable steps through the
 * tree's UndoManager. Every editor joins a static list, so fireEditableObjectChanged can notify
 * all of them after any write.
 */
package sytavio.menueditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import sytavio.enums.AcceptType;
import sytavio.enums.EnumeratedType;
import sytavio.menus.DentalMenuItem;
import sytavio.res.ResDR;

public class FieldEditor extends JPanel {
	/**
	 * Every constructed editor is appended at the end of the constructor and nothing here removes
	 * it; fireEditableObjectChanged walks this list.
	 */
	static LinkedList<FieldEditor> m_Editors = new LinkedList<FieldEditor>();
	
	/**
	 * The edited field is looked up with getDeclaredField, so it must be declared on this class
	 * itself, not inherited from a superclass.
	 */
	private Class m_Class;
	/**
	 * Element type for LinkedList fields, read by the set-of-enumerated control; the short
	 * constructor passes null.
	 */
	private Class m_FieldClass;
	private String m_FieldName;
	private String m_UserName;
	private Field m_Field;
	protected DragableTree m_Tree;
	private UndoManager m_UndoManager;
	private JLabel m_Label;
	/**
	 * When true, no listener is attached to the control, so changes made in it never reach the
	 * node.
	 */
	private boolean m_ReadOnly;
	private boolean m_IsBoolean = false;
	
	/**
	 * Editable editor with no element class, suitable for fields that are not lists.
	 */
	public FieldEditor (DragableTree tree, String name, Class cls, String fieldName){
		this(tree, name, cls, fieldName, null, false);
	}
		
	public Class getEditableObjectClass() {
		return m_Class;
	}
	
	public Class getFieldClass() {
		return m_FieldClass;
	}
	
	/**
	 * The label is created before createControl because the boolean control blanks and shrinks it,
	 * and m_Field must be resolved first because createControl dispatches on its type.
	 */
	public FieldEditor (DragableTree tree, String name, Class cls, String fieldName, Class fieldClass, boolean readOnly){
		setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		// Caps the row at 20 pixels high, leaving width practically unlimited, so stacked rows
		// keep a fixed height.
		setMaximumSize(new Dimension(10000, 20));

		m_ReadOnly = readOnly;
		m_Tree = tree; 
		m_UndoManager = tree.getUndoManager();
		m_Class = cls;
		m_FieldClass = fieldClass;
		m_FieldName = fieldName;
		m_UserName = name;
		try {
			// A missing field is rethrown unchecked, so the constructor fails instead of building
			// a row with no field.
			m_Field = m_Class.getDeclaredField(m_FieldName);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
		m_Label = new JLabel(m_UserName + ":  ");
		m_Label.setHorizontalAlignment(SwingConstants.RIGHT);
		m_Label.setAlignmentY(JLabel.TOP_ALIGNMENT);
		Dimension d = new Dimension (150, 20);
		m_Label.setMaximumSize(d);
		m_Label.setMinimumSize(d);
		m_Label.setPreferredSize(d);
		add(m_Label);
		
		final JComponent control = createControl();
		control.setAlignmentY(JComponent.TOP_ALIGNMENT);
		add(control);
		// The Remap button appears only for a read-only m_MenuID field. Example: remapping 12 to
		// 40 sets the menu whose ID is 12 to 40, then every ButtonDesc whose menu ID, prefix1 or
		// prefix2 equals 12 gets 40, each such field adding one to touch.
		if(fieldName.equals("m_MenuID") && readOnly == true){
			AbstractAction remapAction = new AbstractAction("Remap"){
				@Override
				public void actionPerformed (ActionEvent arg0){
					JTextField text = (JTextField)control;
					// The current ID comes from the field's displayed text; zero and negative IDs
					// are refused.
					int menuID = Integer.parseInt(text.getText());
					if (menuID <= 0) {
						JOptionPane.showMessageDialog(FieldEditor.this, "Can not remap internal (<0) menu IDs!", "Unable To Remap", JOptionPane.ERROR_MESSAGE);
					} else {
						// The root's child at index 1 is cast to MenuRoot and the one at index 2
						// to UIRoot, so the remap relies on that child order.
						MenuRoot mroot = (MenuRoot) m_Tree.getRoot().getChildAt(m_Tree, 1);
						String defText = "First Free ID:" + mroot.getFreeID();
						String entry = JOptionPane.showInputDialog(FieldEditor.this, defText, "Enter New Menu ID", JOptionPane.PLAIN_MESSAGE);
						// A null entry means the dialog was cancelled, and nothing is changed.
						if (entry == null) {
							return;
						}
						// A non-numeric entry makes parseInt throw, ending the action before any
						// ID has been changed.
						int newID = Integer.parseInt(entry);
						if (newID <= 0) {
							JOptionPane.showMessageDialog(FieldEditor.this, "Invalid menu ID!", "Unable To Remap", JOptionPane.ERROR_MESSAGE);
							return;
						} 
						else {
							// The in-use check runs over all menus before anything is modified, so
							// a rejected ID leaves the tree untouched.
							for (DentalMenuItem item : mroot.getMenus()) {
								if (item.getID() == newID) {
									JOptionPane.showMessageDialog(FieldEditor.this, "Menu ID " + newID + " already in use:" + item.getNodeText(), "Unable To Remap", JOptionPane.ERROR_MESSAGE);
									return;
								}
							}
						}
						// Resets the counter so the closing message reports only this remap.
						touch = 0;
						// change the ID of the menu item itself
						DentalMenuItem targetItem = null;
						// Only the first menu with the old ID is renumbered; the break stops the
						// search there.
						for (DentalMenuItem item : mroot.getMenus()) {
							if (item.getID() == menuID){
								item.setID(newID);
								targetItem = item;
								break;
							}
						}
						if (targetItem != null) {
							mroot.remapID(targetItem, menuID, newID);
						}
						
						// changed referenced ids in sub menues
						UIRoot uiRoot = (UIRoot) m_Tree.getRoot().getChildAt(m_Tree, 2);
						// Walks each top-level UI child; remapChildren recurses from there through
						// the whole subtree.
						for (DragableNode r : uiRoot.m_Children) {
							remapChildren(m_Tree, r, menuID, newID);
						}
						
						m_Tree.repaint();
						// The field is read-only here, so no FieldProxy listener is attached and
						// this only refreshes the display; the ID itself was already changed
						// through setID.
						text.setText(Integer.toString(newID));
						JOptionPane.showMessageDialog(FieldEditor.this, "Remapped " + touch + " references.", "Menu ID Remapped", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			};
			JButton remapButton = new JButton(remapAction);
			remapButton.setAlignmentY(JComponent.TOP_ALIGNMENT);
			Dimension rd = new Dimension(remapButton.getPreferredSize().width, 20);
			remapButton.setPreferredSize(rd);
			add(Box.createHorizontalStrut(2));
			add(remapButton);
		}
		// For m_FeeRule, FeeGuide.editRule gets the current text and the owning window and returns
		// the rule text; on an editable row setText then fires the document listener, which stores
		// it as an undoable change.
		if (fieldName.equals("m_FeeRule")) {
			AbstractAction a = new AbstractAction("Edit") {
				public void actionPerformed(ActionEvent e) {
					JTextField tf = (JTextField) control;
					String rule = FeeGuide.editRule(tf
							.getText(), SwingUtilities
							.getWindowAncestor(FieldEditor.this));
					tf.setText(rule);
					m_Tree.repaint();
				}
			};

			JButton editRule = new JButton(a);
			editRule.setAlignmentY(JComponent.TOP_ALIGNMENT);
			Dimension rd = new Dimension(editRule
					.getPreferredSize().width, 20);
			editRule.setPreferredSize(rd);
			add(Box.createHorizontalStrut(2));
			add(editRule);
		}
		// Each popup entry writes a fixed value into the text field; on an editable row the
		// resulting document events store it through the FieldProxy exactly as typed text would
		// be.
		if (fieldName.equals("m_Prefix1MenuID")) {
			AbstractAction a = new AbstractAction("...") {
				public void actionPerformed(ActionEvent e) {
					JPopupMenu menu = new JPopupMenu();
					AbstractAction ab;

					ab = new AbstractAction("Examination") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-1");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Radiography") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-31");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Diagnosis") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-11");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Progress Notes") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-13");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					// An x offset equal to the control's width opens the popup at its right edge.
					menu.show(control, control.getWidth(), 0);
				}
			};

			JButton edit = new JButton(a);
			edit.setAlignmentY(JComponent.TOP_ALIGNMENT);
			Dimension rd = new Dimension(edit
					.getPreferredSize().width, 10);
			edit.setPreferredSize(rd);
			add(Box.createHorizontalStrut(2));
			add(edit);
		}
		// Same pattern as the prefix-1 button, with a longer list split into groups by separators.
		if (fieldName.equals("m_Prefix2MenuID")) {
			AbstractAction a = new AbstractAction("...") {
				public void actionPerformed(ActionEvent e) {
					JPopupMenu menu = new JPopupMenu();
					AbstractAction ab;

					ab = new AbstractAction("General Exam") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-30");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Orthodontic Exam") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-32");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Endodontic Exam") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-33");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Periodontic Exam") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-34");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("TMJ Exam") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-35");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("IntraOral Exam") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-36");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("ExtraOral Exam") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-37");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Occlusion Exam") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-38");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					menu.addSeparator();
					ab = new AbstractAction("General Diagnosis") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-50");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Orthodontic Diagnosis") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-52");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Endodontic Diagnosis") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-53");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Periodontic Diagnosis") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-54");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					menu.addSeparator();
					ab = new AbstractAction("General Prognosis") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-60");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Orthodontic Prognosis") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-62");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Endodontic Prognosis") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-63");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Periodontic Prognosis") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-64");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					menu.addSeparator();
					ab = new AbstractAction("General Etiological Factors") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-70");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Orthodontic Etiological Factors") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-72");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Endodontic Etiological Factors") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-73");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					ab = new AbstractAction("Periodontic Etiological Factors") {
						@Override
						public void actionPerformed(ActionEvent e) {
							((JTextField) control).setText("-74");
							m_Tree.repaint();
						}
					};

					menu.add(new JMenuItem(ab));
					menu.show(control, control.getWidth(), 0);
				}
			};

			JButton edit = new JButton(a);
			edit.setAlignmentY(JComponent.TOP_ALIGNMENT);
			Dimension rd = new Dimension(edit
					.getPreferredSize().width, 10);
			edit.setPreferredSize(rd);
			add(Box.createHorizontalStrut(2));
			add(edit);
		}
		// Registered only after the controls and buttons have been built.
		m_Editors.add(this);
	}
	/**
	 * Counts references rewritten by the current remap; reset before each remap and raised in
	 * remapChildren.
	 */
	private int touch = 0;
	
	/**
	 * Recursive method iterating all referenced menu IDs
	 * in node
	 * @param tree 
	 * @param node 
	 * @param oldID 
	 * @param newID 
	 */
	private void remapChildren(DragableTree tree, DragableNode node, int oldID, int newID) {
		
		if (node == null) return; 
		
		// The three fields are tested separately, so one button can add up to three to touch.
		if (node instanceof ButtonDesc) {
			ButtonDesc btn = (ButtonDesc) node;
			if (btn.getMenuID() == oldID) {
				btn.setMenuID(newID);
				touch++;
			}
			if (btn.getPrefix1() == oldID) {
				btn.setPrefix1(newID);
				touch++;
			}
			if (btn.getPrefix2() == oldID) {
				btn.setPrefix2(newID);
				touch++;
			}
		}
		
		// Depth-first recursion over every child, fetched through the tree with getChildAt.
		int numChild = node.getChildCount();
		for (int i = 0; i < numChild; i++) {
			DragableNode r = node.getChildAt(tree, i);
			remapChildren(tree, r, oldID, newID);
		}
		
	}

	/**
	 * Called when editable object is changed due to external reasons
	 * (such undo/redo).
	 * Default implementation does nothing. 
	 * @param editable
	 */
	protected void editableObjectChanged(Object editable){
	}
		
	/**
	 * Calls the hook on every registered editor, including those for other fields, passing the
	 * node that changed; the undoable steps call it after each write.
	 */
	public static void fireEditableObjectChanged(Object editable){
		for(FieldEditor r: m_Editors){
			r.editableObjectChanged(editable);
		}
	}	
	
	/**
	 * Dispatch order: exactly int, String or boolean first, then any LinkedList type, then any
	 * EnumeratedType subclass; any other field type yields null.
	 */
	protected JComponent createControl(){
		Class c = m_Field.getType();
		try {
			// Class.forName loads and initializes the field's class by name; a failure is only
			// printed and dispatch continues.
			if (!c.isPrimitive()) Class.forName(c.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For a primitive class isAssignableFrom holds only for the same class, so an Integer
		// field does not match here.
		if (int.class.isAssignableFrom(c)){
			return createIntegerControl();
		} else 
		if (String.class.isAssignableFrom(c)){
			return createStringControl();
		} else
		if (boolean.class.isAssignableFrom(c)){
			return createBooleanControl();
		} 
		if (LinkedList.class.isAssignableFrom(c)){
			return createSetOfEnumeratedTypeControl();
		} else
		if (EnumeratedType.class.isAssignableFrom(c)){
			return createEnumeratedTypeControl(c);
		
		}
		return null;
	}
	
	/**
	 * Hook that subclasses can override; when it returns false, editAction puts the old value back
	 * into the control instead of recording a change.
	 */
	protected boolean validateValue(Object value){
		return true;
	}
	
	/**
	 * Starts disabled until a selection supplies a node; on a read-only row the text is shown but
	 * cannot be edited.
	 */
	private JComponent createIntegerControl(){
		final JTextField tf = new JTextField();
		tf.setEnabled(false);
		tf.setEditable(!m_ReadOnly);
		Dimension d  = new Dimension(FIELD_WIDTH,20);
		tf.setMaximumSize(d);
		tf.setMinimumSize(d);
		tf.setPreferredSize(d);
		FieldProxy ln = new FieldProxy(){ 
			@Override
			protected Object fetchValueFromControl(Object oldValue) {
				// Text that is not a whole number, such as an empty field mid-typing, throws
				// NumberFormatException, a subclass of IllegalArgumentException that editAction
				// ignores, so the node keeps its old value.
				return Integer.parseInt(tf.getText());
			}
			@Override
			protected void putValutToControl(Object value, boolean enabled) {
				tf.setEnabled(enabled);
				// Shows "<NA>" when there is no value or no applicable node; the setText events
				// are ignored because selectionChanged raises the guard first.
				tf.setText(value==null||!enabled ? "<NA>" : Integer.toString(((Number)value).intValue()));
			}
		}; 
		if (!m_ReadOnly) tf.getDocument().addDocumentListener(ln);
		return tf;
	}
	
	/**
	 * Shared width for the text fields and combo boxes.
	 */
	static final int FIELD_WIDTH = 300;
		
	private JComponent createStringControl(){
		final JTextField tf = new JTextField();
		tf.setEnabled(false);
		tf.setEditable(!m_ReadOnly);
		Dimension d  = new Dimension(FIELD_WIDTH,20);
		tf.setMaximumSize(d);
		tf.setMinimumSize(d);
		tf.setPreferredSize(d);
		FieldProxy ln = new FieldProxy(){ 
			@Override
			protected Object fetchValueFromControl(Object oldValue) {
				return tf.getText();
			}
			@Override
			protected void putValutToControl(Object value, boolean enabled) {
				tf.setEnabled(enabled);
				tf.setText(!enabled ? "<NA>" : (String)value);
			}
		}; 
		if (!m_ReadOnly) tf.getDocument().addDocumentListener(ln);
		return tf;
	}
	

	public boolean isBooleanEditor() {
		return m_IsBoolean;
	}
	
	/**
	 * The check box carries the user name itself, so the label is blanked and shrunk to 10 pixels,
	 * and isBooleanEditor reports this kind of row.
	 */
	private JComponent createBooleanControl(){
		m_IsBoolean = true;
		m_Label.setText("");
		m_Label.setMaximumSize(new Dimension(10,m_Label.getMaximumSize().height));
		final JCheckBox cb = new JCheckBox(m_UserName);
		cb.setEnabled(false);
		FieldProxy ln = new FieldProxy(){ 
			@Override
			protected Object fetchValueFromControl(Object oldValue) {
				return cb.isSelected();
			}
			@Override
			protected void putValutToControl(Object value, boolean enabled) {
				cb.setEnabled(enabled);
				// A null value leaves the check box in whatever state it had before.
				if (value != null) {
					cb.setSelected(((Boolean) value)
							.booleanValue());
				}
			}
		}; 
		if (!m_ReadOnly) cb.addActionListener(ln);
		return cb;
	}
	
	/**
	 * Lists every constant reached from EnumeratedType.first through next, sorted by its string
	 * form; a chosen string is turned back into a constant with fromString.
	 */
	private JComponent createEnumeratedTypeControl(Class c){
		final Class enumClass = c;
		Vector<String> v = new Vector<String>();
		for (EnumeratedType et = EnumeratedType.first(c); et != null; et = et.next()) {
			v.add(et.asString());
		}
		Collections.sort(v);
		final JComboBox cb = new JComboBox(v); 
		cb.setMaximumSize(new Dimension(FIELD_WIDTH,cb.getPreferredSize().height));
		cb.setPreferredSize(new Dimension(FIELD_WIDTH,cb.getPreferredSize().height));
		cb.setMaximumRowCount(30);				
		cb.setEnabled(false);
		cb.setBackground(Color.LIGHT_GRAY);
		FieldProxy ln = new FieldProxy(){
			@Override
			protected Object fetchValueFromControl(Object oldValue) {
				return EnumeratedType.fromString(enumClass,(String) cb.getSelectedItem());
			}
			@Override
			protected void putValutToControl(Object value, boolean enabled) {
				// setSelectedItem fires the action listener, which the guard raised by
				// selectionChanged or unDo suppresses.
				cb.setEnabled(enabled);
				if (value != null) {
					cb.setSelectedItem(((EnumeratedType) value)
							.asString());
				}
			}
		}; 
		if (!m_ReadOnly) cb.addActionListener(ln);
		return cb;
	}
	
	/**
	 * Element constants come from m_FieldClass and, unlike the single-value combo, keep their
	 * chain order unsorted.
	 */
	private JComponent createSetOfEnumeratedTypeControl(){
		Vector<String> v = new Vector<String>();
		for (EnumeratedType et = EnumeratedType.first(m_FieldClass); et != null; et = et.next()) {
			v.add(et.asString());
		}
		return createSetOfTypeControl(v, FIELD_WIDTH);
	}

	/**
	 * Draws each combo entry as a menu item with a check mark when its string is in the shared
	 * selected set. Index below zero is the closed box: with two or more selected it shows the
	 * current item plus " (etc)", with exactly one it shows that one, with none "<EMPTY>".
	 * Example: selected {A, B}, current C gives "C (etc)".
	 */
	static class ComboBoxRenderer
	  extends JMenuItem
	  implements ListCellRenderer
	{
		private static Icon m_MarkIcon =
			 ResDR.loadIcon("i_me_checkmark.gif");
		private static Icon m_NullIcon =
			 ResDR.loadIcon("i_me_nullmark.gif");
		/**
		 * Same set object the FieldProxy in createSetOfTypeControl clears and refills, so a
		 * repaint reflects its latest contents.
		 */
		private HashSet m_Selected;
		
		public ComboBoxRenderer(HashSet selected) {
			m_Selected = selected;
		}
		
		public Component getListCellRendererComponent(
		                                          JList list,
		                                          Object value,
		                                          int    index,
		                                          boolean isSelected,
		                                          boolean cellHasFocus)
		   {
		      if(index < 0){
		    	  String s = null;
		    	  if(m_Selected.size() > 1) s = (String)value +  " (etc)";
		    	  if(m_Selected.size() == 1) s = (String)m_Selected.iterator().next();
		    	  if(s==null) s = "<EMPTY>";
		    	  setText(s);
				  setIcon(m_NullIcon);
		      } else {
				  setText((String)value);
				  setIcon(m_Selected.contains(value) ? m_MarkIcon : m_NullIcon);
		      }
		
		      if (isSelected) {
		         setBackground(list.getSelectionBackground());
		         setForeground(list.getSelectionForeground());
		      } else {
		         setBackground(list.getBackground());
		         setForeground(list.getForeground());
		      }
	
		      return this;
		   }
	}
	
	/**
	 * Each choice in the combo toggles that constant in the field's list. The old list is cloned
	 * first, so the old value kept for undo is not altered. Choosing INHERITED clears the list
	 * before toggling; choosing anything else removes INHERITED first. Example: old [INHERITED],
	 * pick X gives [X]; pick X again gives [].
	 */
	public JComponent createSetOfTypeControl(Vector v,int width){
		final JComboBox cb = new JComboBox(v); 
		cb.setMaximumSize(new Dimension(width,cb.getPreferredSize().height));
		cb.setMaximumRowCount(30);
		final HashSet selected = new HashSet();
		cb.setRenderer(new ComboBoxRenderer(selected));
		cb.setBackground(Color.LIGHT_GRAY);
		cb.setEnabled(false);
		FieldProxy ln = new FieldProxy(){
			@Override
			protected Object fetchValueFromControl(Object oldValue) {
				LinkedList set = oldValue==null ? new LinkedList() : 
					(LinkedList)((LinkedList)oldValue).clone();
				String s = (String)cb.getSelectedItem();
				if(s!=null){
					// The check-mark set is rebuilt from the new list so the renderer matches what
					// will be stored.
					selected.clear();
					EnumeratedType target = EnumeratedType.fromString(m_FieldClass,s);
					if(target == AcceptType.INHERITED){
						set.clear();
					} else {
						set.remove(AcceptType.INHERITED);
					}
					if (set.contains(target)) {
						set.remove(target);
					} else {
						set.add(target);
					}
					for(Object o : set){
						if(o!= null) {
							selected.add(((EnumeratedType)o).asString());
						}
					}
				}
				// Repaint so the renderer redraws the check marks from the updated set.
				cb.repaint();
				return set;
			}
			@Override
			protected void putValutToControl(Object value, boolean enabled) {
				cb.setEnabled(enabled);
				// Cleared even when value is null, so a node without a list shows no check marks.
				selected.clear();
				if (value != null) {
					for(Object o : (LinkedList)value){
						if(o!= null) {
							selected.add(((EnumeratedType)o).asString());
						}
					}
					cb.repaint();
				}
			}
		}; 
		if (!m_ReadOnly) cb.addActionListener(ln);
		return cb;
	}
	
	
	/**
	 * Funnels document edits, action events and tree selection into one field, and registers with
	 * the tree when created. m_ActionPerformedInProgress is a reentrancy guard: while it is above
	 * zero control events are ignored, so values pushed into the control by selectionChanged, unDo
	 * or reDo are not recorded as new edits.
	 */
	protected abstract class FieldProxy 
	implements  DragableTree.SelectionListener, ActionListener, DocumentListener{
				
		public FieldProxy() {
			m_Tree.addSelectionListener(this);
		}
		/**
		 * Sends a synthetic action event so the control's current content is stored as an edit.
		 */
		public void fireAction(){
			actionPerformed(new ActionEvent(this,0,null));
		}
		
		@Override
		public void changedUpdate(DocumentEvent e) {
			editAction();
		}
		
		@Override
		public void removeUpdate(DocumentEvent e) {
			editAction();
		}
		
		@Override
		public void insertUpdate(DocumentEvent e) {
			editAction();
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editAction();
		}
		
		private int m_ActionPerformedInProgress;
		/**
		 * Reads the node's old value, asks the subclass for the new one, validates it, and either
		 * restores the control or hands an Undoable to the UndoManager. Each reflective access
		 * restores the previous accessible flag afterwards.
		 */
		private void editAction() {
			if(m_ActionPerformedInProgress>0) return;
			m_ActionPerformedInProgress++;
			DragableTree.Path p = m_Tree.getSelection();
			// With no selection there is no node to write, so the guard is released and nothing
			// happens.
			if(p==null) {
				m_ActionPerformedInProgress--;
				return;
			}
			final DragableNode node = p.node;
			try {
				boolean oa = m_Field.isAccessible();
				m_Field.setAccessible(true);
				// If the selected node is not an instance of the field's class, get throws
				// IllegalArgumentException, caught below and ignored, so the edit is dropped.
				final Object oldValue = m_Field.get(node);
				m_Field.setAccessible(oa);
				final Object newValue = fetchValueFromControl(oldValue);
				if(!validateValue(newValue)){
					// Restoring is deferred because Swing does not allow a document to be changed
					// from inside its own listener notification.
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
							putValutToControl(oldValue,true);
						}
					});
					
				} else {
					// The new and old values are captured once, so undo and redo always write
					// these same two objects.
					Undoable ub = new Undoable("Change Field"){
						public void doIt() {
							try {
								boolean oa = m_Field.isAccessible();
								m_Field.setAccessible(true);
								m_Field.set(node,newValue);
								m_Field.setAccessible(oa);
								fireEditableObjectChanged(node);
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
							m_Tree.repaint();
						}
						public void unDo() {
							// Raises the guard so putting the old value back into the control does
							// not record a fresh edit.
							m_ActionPerformedInProgress++;
							
							try {
								boolean oa = m_Field.isAccessible();
								m_Field.setAccessible(true);
								m_Field.set(node,oldValue);
								m_Field.setAccessible(oa);
								fireEditableObjectChanged(node);
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
							putValutToControl(oldValue,true);
							m_ActionPerformedInProgress--;
							m_Tree.repaint();
						}
						
						// Same guard as unDo; doIt writes the field, then the control is updated
						// to match.
						public void reDo() {
							m_ActionPerformedInProgress++;
							doIt();
							putValutToControl(newValue,true);
							m_ActionPerformedInProgress--;
						}
					};
					m_UndoManager.doIt(ub);
				}
				m_Tree.repaint();
			} catch (IllegalArgumentException e) {
				// ignore
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			// Releases the guard taken at the start; the early return above releases it on its
			// own.
			m_ActionPerformedInProgress--;
		}	
		
		/**
		 * The argument is the field's current value; the set control needs it to toggle a single
		 * element.
		 */
		abstract protected Object fetchValueFromControl(Object controlValue);
		
		/**
		 * Raises the guard so filling the control does not write back; enabled becomes true only
		 * when the field could be read from the newly selected node.
		 */
		public void selectionChanged(DragableTree tree) {
			m_ActionPerformedInProgress++;
			DragableTree.Path p = tree.getSelection();
			boolean enabled = false;
			Object value = null;
			if(p!=null){
				try {
					final DragableNode node = p.node;
					final Field f = m_Field;
					boolean oa = f.isAccessible();
					f.setAccessible(true);
					value = f.get(node);
					f.setAccessible(oa);
					enabled = true;
				} catch (IllegalArgumentException e) {
					// ignore
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
			putValutToControl(value,enabled);
			m_ActionPerformedInProgress--;
		}
		/**
		 * Value may be null; enabled false means there is no node whose field this row can edit.
		 */
		abstract protected void putValutToControl(Object value,boolean enabled);
	}
}
