/*
 * Paints check box icons from an ImageSet built with the "checkbox" prefix and ".gif" suffix,
 * choosing the image from the button's model.
 */
package cyrerex;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.plaf.metal.MetalCheckBoxIcon;

/**
 * The Class RomexisCheckBoxIcon.
 */
public class RomexisCheckBoxIcon extends MetalCheckBoxIcon
{
    
    /** The m_ image set. */
    private ImageSet m_ImageSet = new ImageSet ( "checkbox", ".gif" );
    
    /* (non-Javadoc)
     * @see javax.swing.plaf.metal.MetalCheckBoxIcon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
     */
    public void paintIcon ( Component c, Graphics g, int x, int y ) 
    {
        AbstractButton b = ( AbstractButton ) c;
        ButtonModel m = b.getModel ();
        // The model's current state decides which image is drawn, and the image is drawn at its
        // natural size with its corner at (x, y).
        Image i = m_ImageSet.getImage ( m );
        g.drawImage ( i, x, y, null );
    }
}
