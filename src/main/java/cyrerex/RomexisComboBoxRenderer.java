/*
 * Renders combo box list cells through BasicComboBoxRenderer, painting text with the
 * look-and-feel's antialiasing hint and giving every unselected cell a white background, while
 * selected cells keep the colours the superclass sets.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * The Class RomexisComboBoxRenderer.
 */
public class RomexisComboBoxRenderer extends BasicComboBoxRenderer 
{
	
	/** The no focus border. */
	protected static Border noFocusBorder;
	
	/**
	 * Instantiates a new romexis combo box renderer.
	 */
	public RomexisComboBoxRenderer () 
	{
	    super();
	    
	    // Builds a one-pixel raised edge, white on top and left and grey (171, 171, 159) on bottom
	    // and right; the field is static, so each new renderer replaces the shared border.
	    noFocusBorder = BorderFactory.createCompoundBorder ( 
	    		BorderFactory.createMatteBorder ( 1, 1, 0, 0, Color.WHITE ),
	    		BorderFactory.createMatteBorder ( 0, 0, 1, 1, new java.awt.Color ( 171, 171, 159 ) ) );
	}

    /* (non-Javadoc)
     * @see javax.swing.JComponent#paint(java.awt.Graphics)
     */
    @Override
	public void paint ( Graphics g ) 
    {
    	((Graphics2D)g).setRenderingHint( 
    			RenderingHints.KEY_TEXT_ANTIALIASING, 
    			RomexisLookAndFeel.getTextAntialias () );
    	// The hint is set on the Graphics before the label paints its text; the cast assumes a
    	// Graphics2D.
    	super.paint(g);
	}
    
    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicComboBoxRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
     */
    public Component getListCellRendererComponent ( JList list, Object value, int index,
                                                   boolean isSelected, boolean cellHasFocus )
    {
          Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          // Only unselected cells are forced to white; a selected cell keeps the selection
          // background chosen by the superclass.
          if ( !isSelected )
          {
        	  ret.setBackground ( new Color(255,255,255) );
          }
          return ret;
    }
}
