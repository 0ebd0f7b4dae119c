package cyrerex;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalCheckBoxUI;

/**
 * The Class RomexisCheckBoxUI.
 */
public class RomexisCheckBoxUI extends MetalCheckBoxUI
{
    
    /** The check box ui. */
    private final static RomexisCheckBoxUI checkBoxUI = new RomexisCheckBoxUI ();
    
    /**
     * Creates the ui.
     *
     * @param b the b
     * @return the component ui
     */
    public static ComponentUI createUI(JComponent b) 
    {
        // One shared instance serves every check box, so the icon set here is shared too.
        return checkBoxUI;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicRadioButtonUI#installDefaults(javax.swing.AbstractButton)
     */
    public void installDefaults ( AbstractButton b )
    {
        super.installDefaults ( b );
        
        RomexisLookAndFeel.setFontAndColor ( b );
        // Not opaque, so the parent's background shows behind the check box.
        b.setOpaque ( false );
        icon = new RomexisCheckBoxIcon ();

        b.setRolloverEnabled ( true );
        
    }
}
