/*
 * Renders a table cell for a cloud case. Each call builds a fresh left-flowing panel, styled by
 * setCellPanelStyle, and adds either a status label or, for cases in one of two transfer states, a
 * progress bar. While a bar is shown, the renderer registers itself as a listener on that case. A
 * change event with id 6 then repaints the last rendered table, which calls the render method
 * again and reads the new progress.
 */
package belsatec.cloud;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import cyrerex.LAFConstants;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;
import sellemex.types.CCloudCase;

@SuppressWarnings("serial")

public class ProgressCellRenderer extends javax.swing.JPanel implements javax.swing.table.TableCellRenderer, CloudChangeListener{
	
   
	/**
	 * Last table passed to the render method. It stays null until the first cell is rendered, and
	 * until then change events repaint nothing.
	 */
	JTable thistable;
	
    /**
     * Expects the value to be a CCloudCase, since the status column returns the case object
     * itself; a null value yields an empty styled panel.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
    	
      JPanel thisPanel= null;
      try {
    	  thisPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    	  setCellPanelStyle(table,thisPanel, isSelected, hasFocus, row, column,false);
    	  // Sizes the new panel from this renderer panel's own preferred size, not from the
    	  // panel's contents.
    	  Dimension dim = getPreferredSize();
    	  thisPanel.setPreferredSize(dim);
    	  thisPanel.setMinimumSize(dim);
    	  thisPanel.setSize(dim);
    	  Integer i = 0;
    	  // Kept so cloudChangeActionPerformed can repaint; only the most recently rendered table
    	  // is remembered.
    	  thistable = table;
    	  CCloudCase ccc=null;
    	  int status = 0;
    	  if(value!=null)
    		  ccc = (CCloudCase)value;
    	  if(ccc!=null)
    		  status = ccc.getInternalStatus();
          if(ccc!=null) {
        	 String status_str = ccc.getFileStatusStr();
        	 
        	 JLabel thisLabel = new JLabel(status_str);
        	 setCellLabelStyle(table,thisLabel, isSelected, hasFocus, row, column,false);
                                  
             // Cases in a transfer state get a progress bar.
             if (status==26 || status==22) {
           	  // The renderer is removed and re-added on every paint of a transfer-state cell, and
           	  // the status text becomes the bar's tooltip.
           	  ccc.removeListener(this);
           	  JProgressBar pb = new JProgressBar();
           	  // The bar keeps JProgressBar's default 0 to 100 range, so getProgress is read on
           	  // that scale; for example, 45 paints as 45%.
           	  pb.setValue(ccc.getProgress());
           	  pb.setStringPainted(true);
           	  pb.setToolTipText(status_str);             	               	  
           	  thisPanel.add(pb);
           	  pb.setVisible(true);
           	  ccc.addListener(this);
             }
             else
           	  // add just regular text label instead of progress bar
           	  thisPanel.add(thisLabel);
                         
          }
          
        } catch(Exception e) {
      	  // Any failure, such as a value that is not a CCloudCase, is printed to standard output,
      	  // and the partly built panel is still returned, so the table paints an empty or partial
      	  // cell.
      	  e.printStackTrace(System.out);
        }

        return( thisPanel );
    }
    
    
	@Override
	public void cloudChangeActionPerformed(CloudChangeEvent obj) {
		  // Only id 6 triggers a repaint. Repainting makes the table call the renderer again for
		  // each visible cell, so each cell picks up its case's current progress.
		  if(obj.getId() == 6)
		  {
			  if(thistable!=null)
				  thistable.repaint();
		  }
		
	}
	
    /**
     * Sets the cell panel style.
     *
     * @param table the table
     * @param component the component
     * @param isSelected the is selected
     * @param hasFocus the has focus
     * @param row the row
     * @param column the column
     * @param bChanged the b changed
     */
    public static void setCellPanelStyle(javax.swing.JTable table, JPanel component, boolean isSelected, boolean hasFocus, int row, int column, boolean bChanged)
    {
        
        // Chooses between two palettes: bChanged true gives light text on dark grey and black
        // stripes, false gives black text on white and the look-and-feel table background.
        Color colorFore= bChanged ? Color.WHITE : Color.BLACK;
        Color colorOdd = bChanged ? Color.DARK_GRAY.darker() : Color.WHITE;
        Color colorEven = bChanged ? Color.BLACK : LAFConstants.TABLE_BACKGROUND;
    	Color colorBgSelected = bChanged ? Color.BLACK : Color.WHITE;
        Color colorForeSelected = bChanged ? Color.LIGHT_GRAY : new Color(81, 129, 209);
        Color colorSelectedBorder = bChanged ? Color.GRAY : new Color(51, 99, 179);
        Color colorBorder = bChanged ? Color.GRAY : new Color(220, 220, 220);
        Color colorSelectedBorderAbove = bChanged ? Color.DARK_GRAY : new Color(101, 149, 229);
        
     	
        if(bChanged && !component.getFont().isBold())
            component.setFont(component.getFont().deriveFont(Font.BOLD));

        // Unselected rows are striped by index: row 0 uses colorOdd (white in the default
        // palette), row 1 uses colorEven, and so on alternately.
        if(!isSelected) {
            component.setForeground(colorFore);
            if(row%2==0) component.setBackground(colorOdd);
            else component.setBackground(colorEven);
        }
        else {
            // Selected cells draw text in colorBgSelected over colorForeSelected, which in the
            // default palette is white text on blue.
            component.setForeground(colorBgSelected);
    		component.setBackground(colorForeSelected);
        }

        Border borderBottom = null, borderTop = null;
    	// A 1-pixel right-hand line separates this cell from the next column; its colour follows
    	// selection.
    	Border borderRight = BorderFactory.createMatteBorder(-2,0,0,1, isSelected ? colorSelectedBorder : colorBorder);
    	Border borderInsets = BorderFactory.createEmptyBorder(-2, 2, 0, 2);
    	
    	// Set selected border on last row above
    	if(isSelected && row>0) {
    	
	    	boolean bOneAbove = false;
	    	// Adds a top line only when the row directly above is also selected. For example, with
	    	// rows 3 and 4 selected, row 4 gets the line, and row 3 gets it only if row 2 is
	    	// selected too; row 0 never does.
	    	for(int rowAbove: table.getSelectedRows())
				if(rowAbove==row-1) { bOneAbove=true; break; }
    	
    		if(bOneAbove)
    			borderTop = BorderFactory.createMatteBorder(1,0,0,0, colorSelectedBorderAbove);
    	}
    	
        // Leaves out the right-hand separator for the last column, so no line is drawn at the
        // table's edge.
        if(column == table.getColumnCount() - 1) {
            if(borderTop==null)
            	component.setBorder(borderInsets);
            else
            	component.setBorder(BorderFactory.createCompoundBorder(borderTop, borderInsets));
  		
        } else    {	
        	if(borderTop==null)
        		component.setBorder(BorderFactory.createCompoundBorder(borderRight, borderInsets));
        	else
        		component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(borderTop,borderRight), borderInsets));                        	
        }

    }

    /**
     * Sets the cell label style.
     *
     * @param table the table
     * @param component the component
     * @param isSelected the is selected
     * @param hasFocus the has focus
     * @param row the row
     * @param column the column
     * @param bCloud the b cloud
     */
    public static void setCellLabelStyle(javax.swing.JTable table, JLabel component, boolean isSelected, boolean hasFocus, int row, int column, boolean bCloud)
    {
        
        // Uses the same striping and border scheme as setCellPanelStyle, except that the
        // unselected right-hand line is white in the default palette and the insets have no top
        // offset.
        Color colorFore= bCloud ? Color.WHITE : Color.BLACK;
        Color colorOdd = bCloud ? Color.DARK_GRAY.darker() : Color.WHITE;
        Color colorEven = bCloud ? Color.BLACK : LAFConstants.TABLE_BACKGROUND;
    	Color colorBgSelected = bCloud ? Color.BLACK : Color.WHITE;
        Color colorForeSelected = bCloud ? Color.LIGHT_GRAY : new Color(81, 129, 209);
        Color colorSelectedBorder = bCloud ? Color.GRAY : new Color(81, 129, 209);
        Color colorBorder = bCloud ? Color.GRAY : Color.WHITE;
        Color colorSelectedBorderAbove = bCloud ? Color.DARK_GRAY : new Color(101, 149, 229);
        
     	
        // The bold font is derived only when the current font is not already bold, so repeated
        // calls keep one font.
        if(bCloud && !component.getFont().isBold())
            component.setFont(component.getFont().deriveFont(Font.BOLD));

        if(!isSelected) {
            component.setForeground(colorFore);
            if(row%2==0) component.setBackground(colorOdd);
            else component.setBackground(colorEven);
        }
        else {
            component.setForeground(colorBgSelected);
    		component.setBackground(colorForeSelected);
        }

        Border borderBottom = null, borderTop = null;
    	Border borderRight = BorderFactory.createMatteBorder(0,0,0,1, isSelected ? colorSelectedBorder : colorBorder);
    	Border borderInsets = BorderFactory.createEmptyBorder(0, 2, 0, 2);                        
    	
    	// Set selected border on last row above
    	if(isSelected && row>0) {
    	
	    	boolean bOneAbove = false;
	    	for(int rowAbove: table.getSelectedRows())
				if(rowAbove==row-1) { bOneAbove=true; break; }
    	
    		if(bOneAbove)
    			borderTop = BorderFactory.createMatteBorder(1,0,0,0, colorSelectedBorderAbove);
    	}
    	
        if(column == table.getColumnCount() - 1) {
            if(borderTop==null)
            	component.setBorder(borderInsets);
            else
            	component.setBorder(BorderFactory.createCompoundBorder(borderTop, borderInsets));
  		
        } else    {	
        	if(borderTop==null)
        		component.setBorder(BorderFactory.createCompoundBorder(borderRight, borderInsets));
        	else
        		component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(borderTop,borderRight), borderInsets));                        	
        }

    }
    



}
