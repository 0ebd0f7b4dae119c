/*
 * Edits a rule's expression list in a four-column table of condition, attribute, equality type and
 * logic operation. The condition column opens a popup of clinical conditions grouped by category.
 * The attribute column lists only the attributes of the condition named in the same row. Row edits
 * are copy-on-write: the model clones the list, changes the copy and fires m_Proxy, whose fetch
 * returns that new list, while a value put into the control loads a list into the model.
 */
package sytavio.menueditor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AttributeType;
import sytavio.enums.AttributeValueType;
import sytavio.enums.LogicOperationType;

import cyrerex.datatips.DataTipManager;

public class PreconditionLogicEditor extends FieldEditor
	{
	public PreconditionLogicEditor(DragableTree tree, String name, Class cl,  String text)
		{
			super(tree,name,cl, text);
		}
	
		/**
		 * Created in createControl; the model's edit methods call fireAction on it, so no row can
		 * be edited before the control exists.
		 */
		FieldProxy m_Proxy;
		
		private void refreshConditions(JComboBox cond, JComboBox val)
			{
				val.removeAll();
				// Walks the enum-like sequence from FIRST through next() and stops before END, so
				// END itself is never added.
				for (AttributeType a = AttributeType.FIRST; a != AttributeType.END; a = (AttributeType)a.next())
					val.addItem(a.asString());
				
			}
		
		@Override
		protected JComponent createControl()
		{
			JPanel container = AuxStuff.createVerticalBox();
			JPanel actions = AuxStuff.createHorizontalBox();
			JPanel ret = AuxStuff.createHorizontalBox();
			final AttributeTableModel model = new AttributeTableModel();
			final JTable table =  new JTable(model);
			DataTipManager.get().register(table);
			
			
			table.setAlignmentY(0);
			
			final JComboBox cond = new JComboBox();
	
			table.getColumnModel().getColumn(0).setCellEditor(new CellEditorWithPopupMenu()
				{
					@Override
					protected JPopupMenu createMenu(JTable repainter, int row, int column)
						{
							JPopupMenu m = new JPopupMenu();
							for (ClinicalConditionCategory cat : ((RootDesc)m_Tree.getRoot()).getClinicalConditionRoot())
								{
									JMenu sub = new JMenu(cat.getNodeText());
									m.add(sub);
									addSubMenu(sub, cat);
								}
							return m;
						}
				});
			final JComboBox val = new JComboBox();
			table.getColumnModel().getColumn(1).setCellEditor(new CellEditorWithPopupMenu()
				{
					@Override
					protected JPopupMenu createMenu(JTable table, int row, int column)
						{
							JPopupMenu m = new JPopupMenu();
							Object o = table.getModel().getValueAt(row,0);
							// The row's column-0 text is looked up as a clinical condition; if no
							// condition has that name, as with the empty condition of a new row,
							// the menu is empty.
							ClinicalConditionDesc c = ((RootDesc) m_Tree.getRoot()).getClinicalConditionRoot().getClinicalCondition((String)o);
							if (c != null) for (AttributeType r : c.getAttributes())
							{
								final String text = r.asString();
								final JMenuItem item = new JMenuItem(text);
								m.add(item);
								item.addActionListener(new ActionListener(){
									@Override
									public void actionPerformed(ActionEvent e)
										{
											// The chosen text becomes the editor value, and
											// stopping the edit makes the table write it back
											// through setValueAt for column 1.
											m_EditorValue = text;
											fireEditingStopped();
										}
								});
							}
							return m;
						}
				});
			 
			final JComboBox eq = new JComboBox();
			for (AttributeValueType a = AttributeValueType.FIRST; a != AttributeValueType.END; a = (AttributeValueType)a.next())
				eq.addItem(a.asString());
			table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(eq));

			final JComboBox l = new JComboBox();
			for (LogicOperationType a = LogicOperationType.FIRST; a != LogicOperationType.END; a = (LogicOperationType)a.next())
				l.addItem(a.asString());
			table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(l));

			
			JButton add = new JButton("Add");
			JButton del = new JButton("Del");
			add.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
						{
							model.addRow();
						}
				});
			del.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
						{
							model.delRow(table.getSelectedRow());
						}
				});
			
			JScrollPane scroll = new JScrollPane(table);
			ret.add(scroll);
			ret.add(container);
			container.add(actions);
			container.add(Box.createVerticalGlue());
			actions.add(add);
			actions.add(del);
			add.setAlignmentY(0);
			del.setAlignmentY(0);
			
			// Connects the field to the table: fetching returns the model's current list, and
			// putting a value refreshes the combo box and loads the new list into the model.
			m_Proxy = new FieldProxy()
			{
				@Override
				protected Object fetchValueFromControl(Object old)
				{
					return model.getTarget();
				}
				
				@Override
				protected void putValutToControl(Object v, boolean refit)
				{
					refreshConditions(cond, val);
					model.targetChanged(v);
				}
			};
			table.setPreferredScrollableViewportSize(new Dimension(300,100));
			scroll.setAlignmentY(0);
			return ret;
		}
	
	class AttributeTableModel extends AbstractTableModel
		{
			private LinkedList<PreconditionSpecifier> m_Preconditions;

			public LinkedList<PreconditionSpecifier> getTarget()
				{
					return m_Preconditions;
				}
			
			public void targetChanged(Object v)
				{
					// The list is shown as given without a copy; the first edit clones it, so the
					// object passed in is never changed by this table.
					m_Preconditions = (LinkedList<PreconditionSpecifier>)v;
					fireTableDataChanged();
				}
			
			
			
			public void addRow()
				{
					// The clone is shallow, so the specifiers are shared, but edits always replace
					// a specifier and never alter one, which leaves the earlier list intact.
					m_Preconditions = (LinkedList<PreconditionSpecifier>)m_Preconditions.clone();
					int row = m_Preconditions.size();
					// A new row starts with an empty condition, no attribute, SET and ENTER, the
					// same logic operation used as the fallback in setValueAt.
					m_Preconditions.add(new PreconditionSpecifier("",null,AttributeValueType.SET, LogicOperationType.ENTER));
					fireTableRowsInserted(row,row);
					m_Proxy.fireAction();
				}
			
			public void delRow(int r)
				{
					if (r > 0 && r < m_Preconditions.size())
					{
					m_Preconditions = (LinkedList<PreconditionSpecifier>)m_Preconditions.clone();
					m_Preconditions.remove(r);
					fireTableRowsDeleted(r,r);
					m_Proxy.fireAction();
					}
				}
			
			@Override
			public int getRowCount() { 
				if (m_Preconditions == null) return 0;
				return m_Preconditions.size();
			}

			@Override
			public int getColumnCount() { return 4;}

			@Override
			public Object getValueAt(int row, int column)
			{
				// A null list or a null field ends in the catch, and any column outside 0..3
				// misses the switch; both cases show "?".
				try {
					PreconditionSpecifier u = m_Preconditions.get(row);
					switch (column)
						{
							case 0: return u.getClinicalCondition();
							case 1: return (u.getAttribute() != null) ? u.getAttribute().asString() : "";
							case 2: return (u.getAttributeValueType()).asString();
							case 3: return (u.getLogicOperation().asString());
						}
				}
				catch(NullPointerException exc) {
					System.out.println("Oops!" + exc.getMessage());
					exc.printStackTrace();
				}
				return "?";
			}
			@Override
			public String getColumnName(int column)
				{
					// The four names match getColumnCount and the cases 0..3 used in getValueAt
					// and setValueAt.
					String names[] = new String[]{"Condition","Attribute","Equals","Logic Op"};
					return names[column];
				}
			
			@Override
			public void setValueAt(Object value, int row, int column)
				{
					// The row is rebuilt as a new PreconditionSpecifier with one field replaced,
					// such as the attribute for column 1, and the other three fields are copied
					// from the old one.
					m_Preconditions = (LinkedList<PreconditionSpecifier>)m_Preconditions.clone();
					
					PreconditionSpecifier u = m_Preconditions.get(row);
					String s = u.getClinicalCondition();
					AttributeType p = u.getAttribute();
					AttributeValueType w = u.getAttributeValueType();
					LogicOperationType m = u.getLogicOperation();
					
					switch (column)
					{
						case 0: s = (String)value; break;
						case 1: p = AttributeType.fromString((String)value); break;
						case 2: w = AttributeValueType.fromString((String)value); break;
						// An unknown logic operation falls back to ENTER, while the other columns
						// store whatever fromString returns.
						case 3: m = LogicOperationType.fromString((String)value); 
										if (m== null) m=LogicOperationType.ENTER; break;
					}
					m_Preconditions.set(row,new PreconditionSpecifier(s,p,w,m));
					m_Proxy.fireAction();
				}


			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex)
				{
					return true;
				}
		}
	}
