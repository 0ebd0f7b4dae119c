/*
 * Renders table cells as text, showing "N/A" for negative Doubles and for any value that is not a
 * Double, including null.
 */
package belsatec.implant;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class TableDoubleRenderer extends DefaultTableCellRenderer {
    Border unselectedBorder = null;

    Border selectedBorder = null;

    boolean isBordered = true;

    public TableDoubleRenderer(boolean isBordered) {
	this.isBordered = isBordered;
	setOpaque(true); // MUST do this for background to show up.
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object color,
	    boolean isSelected, boolean hasFocus, int row, int column) {

	// A negative double is treated as a missing-value marker and swapped for "N/A" before the
	// default renderer draws the value as text.
	if (color instanceof Double) {
	    if ((Double) color <0.0) color = new String("N/A");
	    
	    return super.getTableCellRendererComponent(table, color,
		    isSelected, hasFocus, row, column);
	} else {
	    return super.getTableCellRendererComponent(table, "N/A",
		    isSelected, hasFocus, row, column);
	}
    }
}
