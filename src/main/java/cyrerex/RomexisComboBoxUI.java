/*
 * Gives combo boxes a white background while enabled and LAFConstants.COMPONENT_BACKGROUND while
 * disabled, kept current by the static instance, which createUI registers as a property listener
 * on every combo it sets up, while each combo still gets its own new delegate. The delegate
 * supplies an icon-only arrow button, the RomexisComboBoxRenderer for cells, text antialiasing
 * when painting, and a popup with a custom border. The popup records its bounds in
 * computePopupBounds, and its setVisible reads them to capture the screen strips below and to the
 * right of the popup, paints the window's own content over them and stores them as client
 * properties for the shadows.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import cyrerex.borders.RomexisPopupMenuBorder;
import cyrerex.borders.RomexisShadowPopup;
import cyrerex.borders.RomexisShadowPopupFactory;
import cyrerex.icons.Icons;

/**
 * The Class RomexisComboBoxUI.
 */
public class RomexisComboBoxUI extends BasicComboBoxUI implements PropertyChangeListener
{

    /** The m_popup arrow l. */
    public static ImageIcon m_popupArrowL = new ImageIcon ( Icons.class.getResource("popuparrow_l.png") );

    /** The m_popup arrow d. */
    public static ImageIcon m_popupArrowD = new ImageIcon ( Icons.class.getResource("popuparrow_d.png") );

    /** The m_popup arrow r. */
    public static ImageIcon m_popupArrowR = new ImageIcon ( Icons.class.getResource("popuparrow_rollover.png") );
    
    /** Unused counter. */
    private static int createCount = 0;
    
    /** The button. */
    private static JButton button;
    
    /** The instance. */
    private static RomexisComboBoxUI instance = new RomexisComboBoxUI ();
    
    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange ( PropertyChangeEvent e )
    {
        String propName = e.getPropertyName ();
        // Only enabled changes are handled; the source is the combo box this shared listener was
        // added to in createUI.
        if ( propName.equals ( "enabled" ) )
        {
            Boolean enabled = ( Boolean ) e.getNewValue ();
            Boolean oldValue = (Boolean)e.getOldValue();
            	if ( enabled != oldValue )
            	{
	            	JComponent c = ( JComponent ) e.getSource ();
	            	if ( c != null )
	            	{
	            		// Enabled combos get white and disabled ones the shared component
	            		// background, the same rule createUI applies on install.
	            		if ( enabled )
	            		{
	                		c.setBackground ( new java.awt.Color ( 255, 255, 255 ) );
	            		} else
	            		{
	            			c.setBackground ( LAFConstants.COMPONENT_BACKGROUND );
	            		}
	            	}
            	}
        }
    }
    
    /**
     * Instantiates a new romexis combo box ui.
     */
    public RomexisComboBoxUI ()
    {
    }

    
    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicComboBoxUI#createArrowButton()
     */
    protected JButton createArrowButton ()
    {
        // The arrow button shows only icons: the left arrow normally and the rollover arrow while
        // the mouse is over it.
        JButton res = new JButton ( m_popupArrowL );
        
        res.setRolloverEnabled  ( true );
        res.setRolloverIcon ( m_popupArrowR );
        // A plain BasicButtonUI is set directly, so this button is not painted by the
        // look-and-feel's own button delegate; being non-opaque, it fills no background.
        res.setUI ( ( ButtonUI ) BasicButtonUI.createUI ( res ) );
        res.setName ( "ComboBox.arrowButton" );
        res.setOpaque ( false );
        res.setBackground ( LAFConstants.COMPONENT_BACKGROUND );

        return res;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicComboBoxUI#getMinimumSize(javax.swing.JComponent)
     */
    public Dimension getMinimumSize ( JComponent c )
    {
        Dimension d = super.getMinimumSize ( c );

        // Adds two pixels of width, e.g. a minimum width of 120 becomes 122.
        d.width += 2;

        return d;
    }    

    /**
     * Creates the ui.
     *
     * @param c the c
     * @return the component ui
     */
    public static ComponentUI createUI ( JComponent c )
    {
        // Runs before the delegate is installed; the background chosen here is later kept current
        // by propertyChange.
        if ( c.isEnabled() )
        {
            c.setBackground ( new java.awt.Color ( 255, 255, 255 ) );
        }
        else
        {
            c.setBackground ( LAFConstants.COMPONENT_BACKGROUND );
        }
        
        // The static instance, not the delegate returned below, listens to this combo.
        c.addPropertyChangeListener ( instance );
        
        RomexisLookAndFeel.setFont ( c );
        c.setBorder ( RomexisBorderFactory.createRoundedBorder () );
        return new RomexisComboBoxUI ();
    }



    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicComboBoxUI#createRenderer()
     */
    protected ListCellRenderer createRenderer()
    {
        return new RomexisComboBoxRenderer ();
    }

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicComboBoxUI#paint(java.awt.Graphics, javax.swing.JComponent)
     */
    public void paint ( Graphics g, JComponent c )
    {
    	((Graphics2D)g).setRenderingHint( 
    			RenderingHints.KEY_TEXT_ANTIALIASING, 
    			RomexisLookAndFeel.getTextAntialias () );
        // The antialiasing hint is set on g before the basic painting, so the displayed value's
        // text is drawn with it.
        super.paint ( g, c );
    }

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicComboBoxUI#createPopup()
     */
    protected ComboPopup createPopup ()
    {
        return new BasicComboPopup ( comboBox )
        {
            // Bounds from the most recent computePopupBounds call, relative to the combo box, read
            // by setVisible to locate the popup on screen.
            Rectangle m_Size;
            
            protected void configurePopup ()
            {
                setLayout ( new BoxLayout ( this, BoxLayout.Y_AXIS ) );
                setBorderPainted ( true );
                setBorder ( new RomexisPopupMenuBorder () );
                setOpaque ( false );

                add ( scroller );
                setDoubleBuffered ( true );
                // Non-focusable so keyboard focus stays with the combo box while the list is open.
                setFocusable ( false );
            }
            
            /* (non-Javadoc)
             * @see javax.swing.plaf.basic.BasicComboPopup#computePopupBounds(int, int, int, int)
             */
            protected Rectangle computePopupBounds(int px,int py,int pw,int ph)
            {
                Rectangle p = super.computePopupBounds ( px, py, pw, ph );
                // Widens the popup by 8 pixels, then, for a border whose left inset is above 1,
                // moves it right by half that inset and narrows it by half of each side inset;
                // e.g. x 0, width 100 and insets 4/4 give width 108, then x 2 and width 104.
                // Halves round down, so an inset of 3 shifts by 1.
                p.width += 8;
                
                Insets i = comboBox.getBorder ().getBorderInsets ( comboBox );
                if ( i.left > 1 )
                {
                	p.x += i.left / 2;
                    p.width -= ( i.left / 2 + i.right / 2 );
                }
                
                // A copy is kept, so later changes to the returned rectangle do not alter the
                // stored bounds.
                m_Size = new Rectangle ( p );
                return p;
            }
            
            public void setVisible(boolean b)
            {
                // getLocationOnScreen needs the combo on screen, so a combo that is not showing
                // skips the shadow capture.
                if ( !comboBox.isShowing() )
                {
                	super.setVisible ( b );
                	return;
                }
                
                // Captures the background below and right of the popup for its shadows
                try
                {
                	// The combo's screen position plus the popup's offset from the combo gives the
                	// popup's screen corner.
                	Point p = comboBox.getLocationOnScreen();
                	int x = p.x + m_Size.x;
                	int y = p.y + m_Size.y;
                	int h = m_Size.height;
                	int w = m_Size.width;

        	        // Creating the Robot or capturing may throw; any Throwable is caught below and
        	        // printed, and super.setVisible still runs.
        	        Robot robot = new Robot();
        	        
        	        java.awt.Rectangle screenRect = new java.awt.Rectangle ();
        	        
        	        // Bottom strip: starts at the popup's left edge, 16 pixels tall and 16 wider
        	        // than the popup; e.g. a popup at screen (100, 200), 150 by 300, gives a
        	        // capture at (100, 500) of 166 by 16.
        	        screenRect.setBounds ( x, y + h, w + 16, 16 );
        	        BufferedImage b1 = robot.createScreenCapture ( screenRect );

        	        // Right strip: 16 pixels wide from the popup's right edge and h + 8 tall; for
        	        // the same popup, a capture at (250, 200) of 16 by 308.
        	        screenRect.setBounds ( x + w, y, 16, h + 8 );
        	        BufferedImage b2 = robot.createScreenCapture ( screenRect );

        	        // Stored under RomexisShadowPopupFactory's keys; the same image objects are
        	        // painted over below, so the stored strips include that painting.
        	        putClientProperty(RomexisShadowPopupFactory.PROP_HORIZONTAL_BACKGROUND, b1 );
                	putClientProperty(RomexisShadowPopupFactory.PROP_VERTICAL_BACKGROUND, b2 );

                	Container layeredPane = RomexisShadowPopup.getLayeredPane ( comboBox );
                	if ( layeredPane == null )
                	{
                		return;
                	}
                	
                	int SHADOW_SIZE = 16;
                	
        	        int layeredWidth = layeredPane.getWidth ();
        	        int layeredHeight = layeredPane.getHeight ();
        	        
        	        Point pg = new Point();
        	        pg.x = x;
        	        pg.y = y;
        	        
                	// The popup's corner is converted from screen to layered pane coordinates so
                	// each strip can be matched with the pane's own painting.
                	SwingUtilities.convertPointFromScreen ( pg, layeredPane );

        	        //------------ bottom
        	        
        	        screenRect.x = pg.x;
                	screenRect.y = pg.y + h;
                	screenRect.width = w + SHADOW_SIZE;
                	screenRect.height = SHADOW_SIZE;
        	        
        	        // Clips the strip to the layered pane; e.g. pane width 400, x 300 and width
        	        // 166 reduce the width to 100. A strip wholly outside gets a zero or negative
        	        // size and is skipped by isEmpty.
        	        if ( screenRect.x + screenRect.width > layeredWidth )
        	        {
        	           screenRect.width = layeredWidth - screenRect.x;
        	        }
        	        
        	        if ( screenRect.y + screenRect.height > layeredHeight )
        	        {
        	           screenRect.height = layeredHeight - screenRect.y;
        	        }
        	        
        	        if ( !screenRect.isEmpty() )
        	        {
	            	    Graphics g = b1.createGraphics();
	            	    // Translating by the strip's origin maps that pane point onto the image's
	            	    // (0, 0), and the clip limits painting to the strip.
	            	    g.translate ( -screenRect.x, -screenRect.y );
	            	    g.setClip ( screenRect );
	            	    
        	            if ( layeredPane instanceof JComponent ) 
        	            {
        	                JComponent jc = (JComponent)layeredPane;
        	                // Double buffering is switched off only for this paintAll and then set
        	                // back to its previous value.
        	                boolean flg = jc.isDoubleBuffered();
        	                jc.setDoubleBuffered( false );
        	                jc.paintAll( g );
        	                jc.setDoubleBuffered( flg );
        	            }
        	            else 
        	            {
        	                layeredPane.paintAll( g );
        	            }

        	            g.dispose();
        	        }

        	        //-------------------- right
        	        
        	        screenRect.x = pg.x + w;
        	        // Right strip in pane coordinates: 16 wide from the popup's right edge and h +
        	        // 16 tall, clipped to the pane the same way as the bottom strip.
        	        screenRect.y = pg.y;
        	        screenRect.width = SHADOW_SIZE;
        	        screenRect.height = h + SHADOW_SIZE;
        	        
        	        if ( screenRect.x + screenRect.width > layeredWidth )
        	        {
        	           screenRect.width = layeredWidth - screenRect.x;
        	        }
        	        
        	        if ( screenRect.y + screenRect.height > layeredHeight )
        	        {
        	           screenRect.height = layeredHeight - screenRect.y;
        	        }

        	        if ( !screenRect.isEmpty() )
        	        {
        	    	    Graphics g = b2.createGraphics();
        	    	    // Same mapping as for the bottom strip: the strip's origin lands on the
        	    	    // right image's (0, 0).
        	    	    g.translate ( -screenRect.x, -screenRect.y );
        	    	    g.setClip ( screenRect );

                        if ( layeredPane instanceof JComponent ) 
        	            {
        	                JComponent jc = (JComponent)layeredPane;
        	                boolean flg = jc.isDoubleBuffered();
        	                jc.setDoubleBuffered( false );
        	                jc.paintAll( g );
        	                jc.setDoubleBuffered( flg );
        	            }
        	            else 
        	            {
        	                layeredPane.paintAll( g );
        	            }

        	            g.dispose();
        	        }
                	
                }
                catch ( Throwable t )
                {
                	t.printStackTrace(System.out);
                }
                // Visibility changes only after the captures, so the strips show the screen
                // without this popup.
                super.setVisible ( b );
            }
        };
    }
}
