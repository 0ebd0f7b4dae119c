package sytavio.txplan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;

/**
 * A tree that paints a single table row at a time, so one tree can act as the renderer for the
 * tree column of a JTreeTable.
 */
public class TreeTableCellRenderer extends DNDTree implements TableCellRenderer {
	/** Last table/tree row asked to renderer. */
	protected int visibleRow;

	/** Border to draw around the tree, if this is non-null, it will be painted. */
	protected Border highlightBorder;

	protected JTreeTable m_TreeTable;

	/**
	 * Creates a TreeTableCellRenderer.
	 */
	public TreeTableCellRenderer( DNDTree tree ) {
		super( tree.getModel() );
		// The row height is fixed at 19. m_TreeTable is still null here, so nothing is passed on
		// to the table yet.
		setRowHeight( 19 );
	}

	public TreeTableCellRenderer( TreeModel model ) {
		super( model );
		setRowHeight( 19 );
		ToolTipManager.sharedInstance().registerComponent( this );
	}

	/**
	 * updateUI is overridden to set the colors of the Tree's renderer to match that of the table.
	 */
	public void updateUI() {
		super.updateUI();
		// Make the tree's cell renderer use the table's cell selection
		// colors.
		TreeCellRenderer tcr = getCellRenderer();
		if( tcr instanceof DefaultTreeCellRenderer ) {
			DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer) tcr;
			dtcr.setTextSelectionColor( UIManager.getColor( "Table.selectionForeground" ) );
			dtcr.setBackgroundSelectionColor( UIManager.getColor( "Table.selectionBackground" ) );
		}
	}

	/**
	 * Sets the row height of the tree, and forwards the row height to the table.
	 */
	public void setRowHeight( int rowHeight ) {
		// Values of zero or less are ignored. The table is updated only when its height differs,
		// which keeps the two from calling each other without end.
		if( rowHeight > 0 ) {
			super.setRowHeight( rowHeight );
			if( m_TreeTable != null && m_TreeTable.getRowHeight() != rowHeight ) {
				m_TreeTable.setRowHeight( getRowHeight() );
			}
		}
	}

	/**
	 * This is overridden to set the height to match that of the JTable.
	 */
	public void setBounds( int x, int y, int w, int h ) {
		if( m_TreeTable != null ) {
			// Inside a table the tree is given the full table height and y = 0, so that paint can
			// shift to any row.
			super.setBounds( x, 0, w, m_TreeTable.getHeight() );
		}
		else {
			super.setBounds( x, y, w, h );
		}
	}

	/**
	 * Subclassed to translate the graphics such that the last visible row will be drawn at 0,0.
	 */
	public void paint( Graphics g ) {
		if( m_TreeTable != null ) {
			// Shifts the tree up so the requested row lands at the cell origin; for example row 3
			// at height 19 translates by -57.
			g.translate( 0, -visibleRow * getRowHeight() );
		}
		super.paint( g );

		// Draw the highlight border if one is set.
		if( highlightBorder != null ) {
			highlightBorder.paintBorder( this, g, 0, visibleRow * getRowHeight(), getWidth(), getRowHeight() );
		}
	}

	/**
	 * Forwards the selection to the table when used inside one.
	 */
	public void setSelectionRow( int row ) {
		if( m_TreeTable != null ) {
			m_TreeTable.setRowSelectionInterval( row, row );
		}
		else {
			super.setSelectionRow( row );
		}
	}

	/**
	 * Sets the row identified by path to be in edit mode.
	 */
	public void startEditingAtPath( TreePath path ) {
		if( m_TreeTable != null ) {
			// update the selected row, then have the table start editing
			// the right cell
			int row = getRowForPath( path );
			m_TreeTable.setRowSelectionInterval( row, row );
			m_TreeTable.scrollRectToVisible( m_TreeTable.getCellRect( row, 0, true ) );
			m_TreeTable.requestFocus();
			m_TreeTable.editCellAt( row, 0 );
		}
		else {
			super.startEditingAtPath( path );
		}
	}

	// End of TreeCellRenderer override

	/**
	 * TableCellRenderer method, colors the row by its node type and selection state.
	 */
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
		Color background;
		Color foreground;
		if( isSelected ) {
			background = table.getSelectionBackground();
			foreground = table.getSelectionForeground();
		}
		else {
			// Unselected rows are coloured by node type. Phase title strings, with any
			// "<approved>" prefix removed, are shaded like options and visits; top-level
			// treatments get a blue tint.
			final Object lastPathComponent2 = m_TreeTable.getTree().getPathForRow( row ).getLastPathComponent();
			int phaseRow = 0;

			if( lastPathComponent2 instanceof String ) {
				String s = (String) lastPathComponent2;
				// The literal "<approved>" is 10 characters long, which is the substring offset.
				if( s.startsWith( "<approved>" ) )
					s = s.substring( 10, s.length() );

				if( s.equals( Node.intToPhaseTitle( 1, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType ) ) )
					phaseRow = 1;
				if( s.equals( Node.intToPhaseTitle( 2, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType ) ) )
					phaseRow = 1;
				if( s.equals( Node.intToPhaseTitle( 3, TreatmentPlanDataModel.m_IsShort, TreatmentPlanDataModel.m_PlanType ) ) )
					phaseRow = 1;
			}

			if( lastPathComponent2 instanceof Option || lastPathComponent2 instanceof Visit || phaseRow != 0 ) {
				background = new Color( 235, 235, 235 );
			}
			else if( lastPathComponent2 instanceof Treatment ) {
				if( ( (Treatment) lastPathComponent2 ).m_TParent == null )
					background = new Color( 235, 235, 255 );
				else
					background = table.getBackground();
			}
			else {
				background = table.getBackground();
			}

			foreground = table.getForeground();
		}

		highlightBorder = null;
		// The cell being edited takes the focus colours over the selection and type colours.
		if( m_TreeTable.realEditingRow() == row && m_TreeTable.getEditingColumn() == column ) {
			background = UIManager.getColor( "Table.focusCellBackground" );
			foreground = UIManager.getColor( "Table.focusCellForeground" );
		}

		// Update the visible row for the table.
		visibleRow = row;

		// Color the tree, more specifically the renderer.
		setBackground( background );
		TreeCellRenderer tcr = getCellRenderer();
		if( tcr instanceof DefaultTreeCellRenderer ) {
			DefaultTreeCellRenderer dtcr = ( (DefaultTreeCellRenderer) tcr );
			if( isSelected ) {
				dtcr.setTextSelectionColor( foreground );
				dtcr.setBackgroundSelectionColor( background );
			}
			else {
				dtcr.setTextNonSelectionColor( foreground );
				dtcr.setBackgroundNonSelectionColor( background );
			}
		}

		return this;
	}
}
