package sytavio.medicalhistory;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import belsatec.uikit.RxTable;

/**
 * A table that focuses the editor and selects the text of a text field editor
 * when editing starts, and shows a separate tooltip for each row.
 */
public class FocussedTable extends RxTable {
	/**
	 * When true, starting an edit moves focus to the editor and selects the text of a text field
	 * editor.
	 */
	private boolean m_SelectCellContents = true;

	public FocussedTable(TableModel tableModel, boolean selectCellContents) {
		super(tableModel);
		m_SelectCellContents = selectCellContents;
	}
	public FocussedTable(TableModel tableModel) {
		super(tableModel);
	}
	
	public boolean editCellAt(int row, int column, EventObject e) {
		// editorComp is set by the superclass only when editing starts, so it is read only when
		// result is true.
		boolean result = super.editCellAt(row, column, e);
		if (result && m_SelectCellContents ) {
			// Selecting the text is put to the end of the event queue so
			// that it isn't being undone by a later event
			editorComp.requestFocus();
			if (editorComp instanceof JTextField) {
				final JTextField tf = (JTextField)editorComp;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						tf.selectAll();
					}
				});
			}
		}
		return result;
	}
	
	/**
	 * Returns the tooltip of the row under the mouse pointer for models that
	 * keep a tooltip per row, and null for other models.
	 */
	public String getToolTipText(MouseEvent event) {
		// Only these four model types keep tooltips per row; any other model shows no tooltip.
		TableModel m=this.getModel();
		if(!(m instanceof OverStrikeTableModel)
				&& !(m instanceof HistoryTableModel)
				&& !(m instanceof TableModelOverstrike)
				&& !(m instanceof TableModelMedication)) {
			return null;
		}

		String tipText = null;
		Point lastMousePos=event.getPoint();
		int rowIndex = this.rowAtPoint(lastMousePos);
		int colIndex = this.columnAtPoint(lastMousePos);
		this.convertColumnIndexToModel(colIndex);

		if(m instanceof OverStrikeTableModel) {			    
			OverStrikeTableModel model =  (OverStrikeTableModel) m;
			if(model!=null) {
				// A row past the end of the tooltip list shows the text ERROR.
				if (rowIndex < model.m_ToolTips.size()) {
					tipText = model.m_ToolTips.get(rowIndex);
				} 
				else {
					tipText = "ERROR";
				}
			}
		}

		if(m instanceof HistoryTableModel) {	    		    
			HistoryTableModel model = (HistoryTableModel) m;
			if(model!=null) {
				if (rowIndex < model.m_ToolTips.size()) {
					tipText = model.m_ToolTips.get(rowIndex);
				} 
				else {
					tipText = "ERROR";
				}
			}
		}

		if(m instanceof TableModelOverstrike) {  
			TableModelOverstrike model = (TableModelOverstrike) m;
			if(model!=null) {
				tipText = model.getTooltipAt(rowIndex);
			}
		}
		
		if(m instanceof TableModelMedication) {	    		    
			TableModelMedication model = (TableModelMedication) m;
			if(model!=null) {
				tipText = model.getTooltipAt(rowIndex);
			}
		}
		return tipText;
	}
}
