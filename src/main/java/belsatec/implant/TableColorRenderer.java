package belsatec.implant;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a Color cell as a swatch of that colour, framed with the table's background (or
 * selection colour) when bordered.
 */
public class TableColorRenderer extends DefaultTableCellRenderer {
    Border unselectedBorder = null;

    Border selectedBorder = null;

    boolean isBordered = true;

    public TableColorRenderer(boolean isBordered) {
	this.isBordered = isBordered;
	setOpaque(true); // MUST do this for background to show up.
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object color,
	    boolean isSelected, boolean hasFocus, int row, int column) {

	// Only the swatch shows, never the value's text.
	setText("");
	// A value that is not a Color, null included, shows the table background, so the cell looks
	// empty.
	setBackground(color instanceof Color ? (Color) color : table.getBackground());
	if (isBordered) {
	    if (isSelected) {
		// Each border is built once, from the table's colours at first use, and then kept. It is 2
		// wide at top and bottom and 5 at the sides.
		if (selectedBorder == null) {
		    selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5,
			    table.getSelectionBackground());
		}
		setBorder(selectedBorder);
	    } else {
		if (unselectedBorder == null) {
		    unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5,
			    table.getBackground());
		}
		setBorder(unselectedBorder);
	    }
	}
	return this;
    }
}
