/*
 * Shows the text-box entries of one LayoutObject in a single-selection table, with add, remove, up
 * and down buttons underneath. Each button edits the selected object's four parallel arrays
 * (custom texts, contents, line breaks, positions) at the same index, then updateModel builds a
 * new ContentTableModel from those arrays and moves the old model's listeners onto it. Both
 * setModel and setSelected must have been given non-null values before the buttons change
 * anything, because every handler checks both. The selection is set again through invokeLater
 * after each edit.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;
import cyrerex.datatips.DataTipManager;

public class ContentTablePanel extends JPanel {
	
	
	JTable 							m_ContentTable;
	/**
	 * Object whose arrays the buttons edit; add and remove replace its arrays with new ones, while
	 * up and down swap entries in place.
	 */
	LayoutObject 					m_Selected;
	/**
	 * The model most recently installed; updateModel reads its listeners before replacing it.
	 */
	ContentTableModel 				m_TableModel;
	
	/**
	 * JTable.setModel rebuilds the columns from the model, which drops earlier widths and editors,
	 * so both are set again on every call, including each call from updateModel. The model must
	 * have at least three columns or getColumn fails.
	 */
	public void setModel(ContentTableModel model){
		
		m_TableModel = model;
		m_ContentTable.setModel( m_TableModel );
		m_ContentTable.getColumnModel().getColumn( 0 ).setPreferredWidth( 100 );
		m_ContentTable.getColumnModel().getColumn( 0 ).setCellEditor(new MyComboBoxEditor(ImgPrintEditor.get_reordered_item_strings()));
		m_ContentTable.getColumnModel().getColumn( 1 ).setPreferredWidth( 70 );
		m_ContentTable.getColumnModel().getColumn( 2 ).setPreferredWidth( 25 );
		m_ContentTable.getColumnModel().getColumn( 2 ).setCellEditor(new OneClickEditor());
		// Typing while a cell is selected moves focus into that cell's editor.
		m_ContentTable.setSurrendersFocusOnKeystroke(true);
	}
	
	/**
	 * Only stores the object; it does not refresh the table, so the caller supplies the matching
	 * model through setModel.
	 */
	public void setSelected(LayoutObject selected){
		m_Selected = selected;
	}
	
	public JTable getTable(){
		return m_ContentTable;
	}
	
	/**
	 * Builds the table in a scroll pane above a centred row of buttons. Add starts enabled;
	 * remove, up and down wait until a row is selected.
	 */
	public ContentTablePanel(){
		
		super();
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(JFormattedTextField.CENTER_ALIGNMENT);
		setAlignmentY(JFormattedTextField.TOP_ALIGNMENT);
		setBackground(LAFConstants.BACKGROUND);
		
		m_ContentTable = new JTable();
		DataTipManager.get().register(m_ContentTable);
		
		JScrollPane scrollPane = new JScrollPane(m_ContentTable);
		
		add(scrollPane);
		scrollPane.setAlignmentX(JScrollPane.CENTER_ALIGNMENT);
		
		final JPanel buttonsPanel = PanelFactory.createEmptyPanel(0);
		buttonsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttonsPanel.setOpaque(false);
		
		final JButton add 	 = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_ADD);
		final JButton remove = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_DEL);
		final JButton up 	 = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_UP);
		final JButton down 	 = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_DOWN);
		
		buttonsPanel.add(Box.createHorizontalGlue());
		buttonsPanel.add(add);
		buttonsPanel.add(Box.createHorizontalStrut(2));
		buttonsPanel.add(remove);
		buttonsPanel.add(Box.createHorizontalStrut(2));
		buttonsPanel.add(up);
		buttonsPanel.add(Box.createHorizontalStrut(2));
		buttonsPanel.add(down);
		buttonsPanel.add(Box.createHorizontalGlue());
		
		add(Box.createVerticalStrut(4));
		add(buttonsPanel);
		add(Box.createVerticalStrut(2));
		
		remove.setEnabled(false);
		up.setEnabled(false);
		down.setEnabled(false);
		
		// With single selection, getSelectedRow names the one entry that remove, up and down act
		// on.
		m_ContentTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_ContentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Remove is enabled for any selected row, up only when row > 0, and down only when
				// the row is not the last. For example, with 3 rows and row 2 selected, remove and
				// up are enabled but the down test 2 < 2 fails. With no selection, all three are
				// disabled.
				int row = m_ContentTable.getSelectedRow();
				if (row >= 0 ){
					remove.setEnabled(true);
					if (row > 0)
					up.setEnabled(true);
					if (row < m_ContentTable.getRowCount() - 1)
					down.setEnabled(true);
				}
				else
				{
					remove.setEnabled(false);
					up.setEnabled(false);
					down.setEnabled(false); 
				}
			}
		});
		
		remove.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				final int row = m_ContentTable.getSelectedRow();
				if (row >= 0){
					//Remove the row:
					if (m_Selected != null && m_TableModel != null){
						// An empty list has nothing to remove, and this check also avoids creating
						// arrays of length -1.
						if (m_Selected.m_CustomTexts.length > 0){
							
							// The four arrays are expected to have equal lengths, because the loop
							// below indexes all of them by the length of m_TextBoxContents.
							String[] newST = new String[ m_Selected.m_CustomTexts.length - 1 ];
							int[] newTBC   = new int[ m_Selected.m_TextBoxContents.length - 1 ];
							boolean[] newLB = new boolean[ m_Selected.m_TextBoxLineBreaks.length - 1 ];
							int[] newTBP = new int[ m_Selected.m_TextBoxPos.length - 1 ];
							int j = 0;
							// Copies every entry except the one at row. For example, with length 3
							// and row 1, old entries 0 and 2 go to new slots 0 and 1.
							for (int i = 0; i < m_Selected.m_TextBoxContents.length; i++){
								if (i == row) continue;
								newST[ j ] = m_Selected.m_CustomTexts[ i ];
								newTBC[ j ] = m_Selected.m_TextBoxContents[ i ];
								newLB[ j ] = m_Selected.m_TextBoxLineBreaks[ i ];
								newTBP[ j ] = m_Selected.m_TextBoxPos[ i ];
								++j;
							}
							
							
							m_Selected.m_CustomTexts = newST;
							m_Selected.m_TextBoxContents = newTBC;
							m_Selected.m_TextBoxLineBreaks = newLB;
							m_Selected.m_TextBoxPos = newTBP;
							

							updateModel();
							
							// Selects the row above the removed one once the rebuilt model is in
							// place.
							SwingUtilities.invokeLater(new Runnable() {
								
								@Override
								public void run() {
									m_ContentTable.getSelectionModel().setSelectionInterval(row - 1, row - 1);
								}
							});
							
						}
					}
					
				}
			}
		});
		
		// Appends one new entry at the end of each array, keeping the four arrays the same length.
		add.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_Selected != null && m_TableModel != null){
					String[] newST = new String[ m_Selected.m_CustomTexts.length + 1 ];
					int[] newTBC   = new int[ m_Selected.m_TextBoxContents.length + 1 ];
					boolean[] newLB = new boolean[ m_Selected.m_TextBoxLineBreaks.length + 1 ];
					int[] newTBP = new int[ m_Selected.m_TextBoxPos.length + 1 ];
					// The old length is also the index of the new row, which is used for selection
					// and editing below.
					final int oldlen = m_Selected.m_TextBoxContents.length;
					for (int i = 0; i < oldlen; i++){
						newST[ i ] = m_Selected.m_CustomTexts[ i ];
						newTBC[ i ] = m_Selected.m_TextBoxContents[ i ];
						newLB[ i ] = m_Selected.m_TextBoxLineBreaks[ i ];
						newTBP[ i ] = m_Selected.m_TextBoxPos[ i ];
					}
					// The new entry gets no custom text, content 0, no line break and position 10.
					newST[ oldlen ] = null;
					newTBC[ oldlen ] = 0;
					newLB[ oldlen ] = false;
					newTBP[ oldlen ] = 10;
					
					m_Selected.m_CustomTexts = newST;
					m_Selected.m_TextBoxContents = newTBC;
					m_Selected.m_TextBoxLineBreaks = newLB;
					m_Selected.m_TextBoxPos = newTBP;
					
					updateModel();
					
					// Deferred so that it runs after the new model is installed. It selects the
					// new row and opens the combo-box editor in column 0, so the user picks the
					// content straight away.
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							m_ContentTable.getSelectionModel().setSelectionInterval(oldlen, oldlen);
							m_ContentTable.setEditingColumn(0);
							m_ContentTable.setEditingRow(oldlen);
							m_ContentTable.editCellAt(oldlen, 0);
						}
					});
				}
			}
		});
		
		// Swaps the selected entry with the one above it in all four arrays; the array lengths do
		// not change.
		up.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				final int row = m_ContentTable.getSelectedRow();
				// Row 0 has nothing above it, so it is ignored.
				if (row >= 1){
					if (m_Selected != null && m_TableModel != null){
						String tmpST = m_Selected.m_CustomTexts[ row - 1 ];
						int tmpTBC   = m_Selected.m_TextBoxContents[ row - 1 ];
						boolean tmpLB = m_Selected.m_TextBoxLineBreaks[ row - 1 ];
						int tmpTBP = m_Selected.m_TextBoxPos[ row - 1 ];
						
						m_Selected.m_CustomTexts[ row - 1 ] = m_Selected.m_CustomTexts[ row ];
						m_Selected.m_TextBoxContents[ row - 1 ] = m_Selected.m_TextBoxContents[ row ];
						m_Selected.m_TextBoxLineBreaks[ row - 1 ] = m_Selected.m_TextBoxLineBreaks[ row ];
						m_Selected.m_TextBoxPos[ row - 1 ] = m_Selected.m_TextBoxPos[ row ];
						
						m_Selected.m_CustomTexts[ row ] = tmpST;
						m_Selected.m_TextBoxContents[ row ] = tmpTBC;
						m_Selected.m_TextBoxLineBreaks[ row ] = tmpLB;
						m_Selected.m_TextBoxPos[ row ] = tmpTBP;
						
						updateModel();
						
						// The selection moves with the entry to its new index, row - 1.
						SwingUtilities.invokeLater(new Runnable() {
							
							@Override
							public void run() {
								m_ContentTable.getSelectionModel().setSelectionInterval(row - 1, row - 1);
							}
						});
					}
				}
			}
		});
		
		// Mirror of the up handler; swaps the selected entry with the one below it.
		down.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				final int row = m_ContentTable.getSelectedRow();
				final int rowCount = m_ContentTable.getRowCount();
				// The last row has nothing below it. For example, with 4 rows, row 3 fails the
				// test 3 < 3.
				if ( row >= 0 && row < rowCount - 1 ){
					if (m_Selected != null && m_TableModel != null){
						String tmpST = m_Selected.m_CustomTexts[ row + 1 ];
						int tmpTBC   = m_Selected.m_TextBoxContents[ row + 1 ];
						boolean tmpLB = m_Selected.m_TextBoxLineBreaks[ row + 1 ];
						int tmpTBP = m_Selected.m_TextBoxPos[ row + 1 ];
						
						m_Selected.m_CustomTexts[ row + 1 ] = m_Selected.m_CustomTexts[ row ];
						m_Selected.m_TextBoxContents[ row + 1 ] = m_Selected.m_TextBoxContents[ row ];
						m_Selected.m_TextBoxLineBreaks[ row + 1 ] = m_Selected.m_TextBoxLineBreaks[ row ];
						m_Selected.m_TextBoxPos[ row + 1 ] = m_Selected.m_TextBoxPos[ row ];
						
						m_Selected.m_CustomTexts[ row ] = tmpST;
						m_Selected.m_TextBoxContents[ row ] = tmpTBC;
						m_Selected.m_TextBoxLineBreaks[ row ] = tmpLB;
						m_Selected.m_TextBoxPos[ row ] = tmpTBP;
						
						updateModel();
						
						SwingUtilities.invokeLater(new Runnable() {
							
							@Override
							public void run() {
								m_ContentTable.getSelectionModel().setSelectionInterval(row + 1, row + 1);
							}
						});
					}
				}
			}
		});
	
	}
	
	/**
	 * The listeners have to be read first, because setModel replaces m_TableModel. The new model
	 * is built from the contents, line-break and custom-text arrays; positions are not passed to
	 * it.
	 */
	private void updateModel() {
		
		TableModelListener[] listeners = m_TableModel.getTableModelListeners(); 
		
		setModel(new ContentTableModel(m_Selected.m_TextBoxContents, m_Selected.m_TextBoxLineBreaks, m_Selected.m_CustomTexts)); 
		
		// Adding the old listeners to the new model keeps any outside observers informed after the
		// rebuild.
		for (TableModelListener tmml : listeners)
			m_TableModel.addTableModelListener(tmml);
		
		// Tells all listeners on the new model that every row may have changed.
		m_TableModel.fireTableDataChanged();
	} 
}
