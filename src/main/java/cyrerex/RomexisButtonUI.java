package cyrerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.PrintGraphics;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.print.PrinterGraphics;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;

import sun.print.ProxyPrintGraphics;
import sun.swing.PrintColorUIResource;

/**
 * The Class RomexisButtonUI.
 */
public class RomexisButtonUI extends BasicButtonUI
{
	
	/** The m_ image set. */
	private static ImageSet m_ImageSet = new ImageSet ( "button", ".gif" );

	/** The m_ disabled. */
	public static Image m_Disabled = ImageFactory.loadImage("button_unselected_disabled.png");

	/** The m_ enabled. */
	public static Image m_Enabled = ImageFactory.loadImage("button_unselected_enabled.png");

	/** The m_ selected. */
	public static Image m_Selected = ImageFactory.loadImage("button_selected_enabled.png");

	/** The m_ border e. */
	public static Image m_BorderE = ImageFactory.loadImage("button_border_enabled.png");

	/** The m_ border d. */
	public static Image m_BorderD = ImageFactory.loadImage("button_border_disabled.png");

	/** The m_ rollover. */
	public static Image m_Rollover = ImageFactory.loadImage("button_rollover.png");

	/** The m_ focused. */
	public static Image m_Focused = ImageFactory.loadImage("button_focused.png");

	/** The m_ rollover focused. */
	public static Image m_RolloverFocused = ImageFactory.loadImage("button_rollover_focused.png");

	/** The m_ selected muted. */
	public static Image m_SelectedMuted = ImageFactory.loadImage("button_selected_enabled_muted.png");

	/** The m_ selected muted2. */
	public static Image m_SelectedMuted2 = ImageFactory.loadImage("button_selected_enabled_muted2.png");

	/** The m_ rollover muted. */
	public static Image m_RolloverMuted = ImageFactory.loadImage("button_rollover_muted.png");

	/** The m_ drop shadow1. */
	public static Image m_DropShadow1 = ImageFactory.loadImage("drop_shadow_1.png");

	/** The m_ drop shadow2. */
	public static Image m_DropShadow2 = ImageFactory.loadImage("drop_shadow_2.png");

	/** The m_ drop shadow3. */
	public static Image m_DropShadow3 = ImageFactory.loadImage("drop_shadow_3.png");
	
	/** The button ui. */
	private static final  RomexisButtonUI buttonUI = new RomexisButtonUI();

	/** The DEFAUL t_ frc. */
	private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, false, false);	
	
	/** The a a_ text. */
	private static final boolean AA_TEXT = true;
	
	/** The a a_ tex t_ defined. */
	private static final boolean AA_TEXT_DEFINED = true;
	
	/** The A a_ tex t_ property key. */
	public static final Object AA_TEXT_PROPERTY_KEY =
		new StringBuffer("AATextPropertyKey");	


    /* (non-Javadoc)
     * @see javax.swing.plaf.ComponentUI#getPreferredSize(javax.swing.JComponent)
     */
    public Dimension getPreferredSize ( JComponent c )
    {
        // Adds 10 pixels of width and 6 of height to the basic size so the stretched background
        // image has room around the text, e.g. 60x20 becomes 70x26.
        Dimension res = super.getPreferredSize ( c );
        return new Dimension ( res.width + 10, res.height + 6 );
    }

	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicButtonUI#installUI(javax.swing.JComponent)
	 */
	public void installUI ( JComponent c )
	{
		super.installUI ( c );
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicButtonUI#createButtonListener(javax.swing.AbstractButton)
	 */
	protected BasicButtonListener createButtonListener ( AbstractButton b )
	{
		return new RomexisButtonListener ( b );
	}

	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicButtonUI#installDefaults(javax.swing.AbstractButton)
	 */
	public void installDefaults ( AbstractButton b )
	{
		super.installDefaults ( b );
		// The border is rebuilt from the margin just set, so the 2/3 pixel insets are the only
		// padding; the basic border is replaced.
		b.setMargin ( new Insets ( 2, 3, 2, 3 ) );
		Insets in = b.getMargin ();
		b.setBorder ( BorderFactory.createEmptyBorder ( in.top, in.left, in.bottom, in.right ) );

        RomexisLookAndFeel.setFontAndColor ( b );
        // With a zero shift the text does not move when the button is pressed.
        defaultTextShiftOffset = 0;

        // Rollover must be on, or paint never sees a rollover state and the rollover images are
        // never chosen.
        b.setRolloverEnabled ( true );
	}
	
	/**
	 * Creates the ui.
	 *
	 * @param c the c
	 * @return the component ui
	 */
	public static ComponentUI createUI ( final JComponent c )
	{
		// One shared instance serves every button, so this class must keep no per-button state in
		// fields.
		return buttonUI;
	}	
	
	/**
	 * Starts a timer that clears the rollover state once the mouse leaves the button.
	 *
	 * @param g the g
	 * @param c the c
	 */
	private void rolloverTimer ( final Graphics g, final JComponent c )
	{
		// Each call starts a new 50 ms timer, and paint calls this on every repaint while the
		// model is in rollover, so several timers can run at once until each sees the pointer
		// outside.
		final AbstractButton b = ( AbstractButton ) c;
		final ButtonModel m = b.getModel ();
		
		class TimerListener implements ActionListener
		{
			Timer m_Timer;
			
			/* (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed ( ActionEvent e ) 
			{
				// A hidden button has no screen location; the timer is stopped instead of polling
				// it.
				if ( !b.isShowing () )
				{
					m_Timer.removeActionListener ( this );
					m_Timer.stop ();
					return;
				}
				
				try 
				{
					PointerInfo ptri = MouseInfo.getPointerInfo ();
					if ( ptri != null )
					{
						Point pt = ptri.getLocation ();
						// The pointer and the button bounds are both in screen coordinates, so the
						// test holds wherever the button sits.
						Rectangle rect = new Rectangle ( b.getLocationOnScreen(), b.getSize() );
						if ( !rect.contains ( pt ) )
						{
							m_Timer.removeActionListener ( this );
							m_Timer.stop ();
							// Clearing rollover by hand covers the case where the mouse left
							// without an exit event reaching the button.
							m.setRollover ( false );
							b.setModel ( m );
							b.repaint ();
						}
					}
					
				} catch ( Exception e2 )
				{
					// Any failure, such as getLocationOnScreen on a component that has just gone
					// from the screen, stops the timer so it does not fire forever.
					m_Timer.removeActionListener ( this );
					m_Timer.stop ();
				}
			}
		}
		
		final TimerListener listener = new TimerListener ();
		Timer tim = new javax.swing.Timer( 50, listener );
		listener.m_Timer = tim;
		tim.start ();
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicButtonUI#paint(java.awt.Graphics, javax.swing.JComponent)
	 */
	public void paint ( final Graphics g, final JComponent c ) 
	{
		// Components with this client property set to any non-null value get the basic painting
		// only.
		if ( c.getClientProperty("CYREREX_PLAIN_BUTTON") != null )
		{
			super.paint ( g, c );
			return;
		}		
		
		AbstractButton b = ( AbstractButton ) c;
		// Icon-only buttons with a rollover icon are painted by the basic UI with no background
		// image.
		if ( b.isRolloverEnabled() && b.getRolloverIcon () != null &&
			( b.getText () == null || b.getText ().equals ( "" ) ) )
		{
			super.paint ( g, c );
			return;
		}
		
		Image i = null;
		
		ButtonModel model = b.getModel();
		
		// A focused button that is not pressed shows a focus image even when disabled; the pressed
		// image is only reached through the unfocused branch.
		if ( b.hasFocus () && !model.isPressed() ) 
		{
			if ( model.isRollover() ) 
			{
				i = m_RolloverFocused;
				rolloverTimer ( g, c );
			} else
			{
				i = m_Focused;
			}
		} else
		{
			if ( c.isEnabled() )
			{
				if ( model.isPressed() )
				{
					i = m_Selected;
				} else if ( model.isRollover() )
				{
					i = m_Rollover;
					rolloverTimer ( g, c );
				} else
				{
					i = m_Enabled;
				}
				
			} else
			{
				i = m_Disabled;
			}
		}		
		
        // The 4-pixel edges of the source image are kept and the middle stretched to the component
        // size.
        i = ImageFactory.strechImage ( i, 4, 4, 4, 4, c.getWidth (), c.getHeight (), true, null, null );
        
		if ( b.isRolloverEnabled() && b.getRolloverIcon () != null &&
			( b.getText () == null || b.getText ().equals ( "" ) ) )
		{
			i = null;
		}
        
        // The image is drawn over the nearest opaque ancestor's background, so transparent corners
        // of the image blend with what surrounds the button.
        Color col = c.getBackground();
        if ( i != null )
        {
        	if ( c.getParent () != null )
        	{
        		Component p = c.getParent ();
        		while ( !p.isOpaque () && p.getParent() != null )
        		{
        			p = p.getParent();
        		}
        		col = p.getBackground ();
        	} else
        	{
        		col = c.getBackground();
        	}
        	
        	g.drawImage ( i, 0, 0, col, null );
        }
		
		// The basic paint runs after the background so that text and icon land on top of it.
		super.paint ( g, c );
		
		if ( i != null )
		{
			Image border;
            if ( c.isEnabled() ) 
            {
                border = m_BorderE;

            } else 
			{
            	border = m_BorderD;
            }
            
            border = ImageFactory.strechImage ( border, 4, 4, 4, 4, c.getWidth (), c.getHeight (), true, null, null );
            // The outer rectangle in the background colour is only drawn on buttons exactly 70
            // pixels wide; the border image on every button.
            if ( c.getWidth () == 70 )
            {
            	g.setColor ( col );
            	g.drawRect ( 0, 0, c.getWidth ()-1, c.getHeight ()-1  );
            }
            g.drawImage ( border, 0, 0, null );
		}
        
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicButtonUI#paintText(java.awt.Graphics, javax.swing.JComponent, java.awt.Rectangle, java.lang.String)
	 */
    protected void paintText ( Graphics g, JComponent c, Rectangle textRect, String text ) 
    {
    	AbstractButton b = ( AbstractButton ) c;
        ButtonModel model = b.getModel();
        FontMetrics fm = g.getFontMetrics();
        int mnemIndex = b.getDisplayedMnemonicIndex();

        /* Draw the Text */
        if( model.isEnabled() )
        {
            /****  paint the text normally */
           g.setColor ( b.getForeground() );
           
           // The text shift offset is zero here because installDefaults sets the default shift to
           // zero.
           drawStringUnderlineCharAt ( c, g,text, mnemIndex,
                                      textRect.x + getTextShiftOffset(),
                                      textRect.y + fm.getAscent() + getTextShiftOffset() );
           
        } else 
        {
            /****  paint the text disabled ****/
	        g.setColor( b.getBackground().brighter () );
	        // Disabled text is drawn twice: a lighter copy, then a gray copy one pixel up and
	        // left, giving an engraved look.
	        drawStringUnderlineCharAt ( c, g, text, mnemIndex, textRect.x, textRect.y + fm.getAscent() );
	        g.setColor( Color.GRAY );
	        drawStringUnderlineCharAt ( c, g, text, mnemIndex, textRect.x - 1, textRect.y + fm.getAscent() - 1 );
        }
    }
    
    /**
     * Draw string underline char at.
     *
     * @param c the c
     * @param g the g
     * @param text the text
     * @param underlinedIndex the underlined index
     * @param x the x
     * @param y the y
     */
    public static void drawStringUnderlineCharAt ( JComponent c, Graphics g, String text, int underlinedIndex, int x, int y ) 
    {
        drawString ( c, g, text, x, y );
        // Indices outside the text, such as -1 for no mnemonic, draw the text without an
        // underline.
        if( underlinedIndex >= 0 && underlinedIndex < text.length() ) 
        {
        	FontMetrics fontMetrics = g.getFontMetrics();
            int underlineRectX = x + stringWidth( c, fontMetrics,text.substring(0, underlinedIndex));
            // The underline is one pixel high, one pixel below the baseline, as wide as the
            // mnemonic character.
            int underlineRectY = y + 1;
            int underlineRectWidth = fontMetrics.charWidth(text.charAt(underlinedIndex));
            int underlineRectHeight = 1;
            g.fillRect(underlineRectX, underlineRectY, underlineRectWidth, underlineRectHeight);
        }
    }    
    
    /**
     * String width.
     *
     * @param c the c
     * @param fm the fm
     * @param string the string
     * @return the int
     */
    public static int stringWidth(JComponent c, FontMetrics fm, String string) 
    {
        
        return fm.stringWidth(string);
    }    
    
    /**
     * Draw string.
     *
     * @param c the c
     * @param g the g
     * @param text the text
     * @param x the x
     * @param y the y
     */
    public static void drawString ( JComponent c, Graphics g, String text, int x, int y )
    {
    	// Null or empty text draws nothing, which also keeps the later TextLayout from receiving
    	// empty text.
    	if ( text == null || text.length () <= 0 )
    	{
    		return;
    	}
        
        // When printing, text is laid out with a fixed render context so glyph widths do not
        // depend on the screen, and a print colour replaces the screen colour.
        if ( isPrinting ( g ) )

        {
            Graphics2D g2d = getGraphics2D(g);
            if (g2d != null) 
            {
	            TextLayout layout = new TextLayout(text, g2d.getFont(),
                                                   DEFAULT_FRC);
	            Color col = g2d.getColor();
                if (col instanceof PrintColorUIResource) 
                {
                    g2d.setColor(((PrintColorUIResource)col).getPrintColor());
                }
	            layout.draw(g2d, x, y);
	            // The caller's colour is restored after printing so following drawing is
	            // unaffected.
	            g2d.setColor(col);
	            return;
            }
        }
        
        if ( drawTextAntialiased ( c ) )
        {
        	if ( g instanceof Graphics2D )
        	{
        		Graphics2D g2 = ( Graphics2D ) g;
        		// The previous antialiasing hint is put back afterward, so the setting only
        		// affects this string.
        		Object old = g2.getRenderingHint ( RenderingHints.KEY_TEXT_ANTIALIASING );
        		g2.setRenderingHint ( RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias () );
        		g.drawString ( text, x, y );
        		g2.setRenderingHint ( RenderingHints.KEY_TEXT_ANTIALIASING, old );
        		return;
        	}
        }
        
        g.drawString ( text, x, y );
    }    
    
    /**
     * Draw text antialiased.
     *
     * @param c the c
     * @return true, if successful
     */
    private static boolean drawTextAntialiased ( JComponent c )
    {
        return AA_TEXT;
    }    
    
    /**
     * Checks if is printing.
     *
     * @param g the g
     * @return true, if is printing
     */
    static boolean isPrinting ( Graphics g )
    {
	    return ( g instanceof PrinterGraphics || g instanceof PrintGraphics );
    }    
    
    /**
     * Gets the graphics2 d.
     *
     * @param g the g
     * @return the graphics2 d
     */
	 public static Graphics2D getGraphics2D ( Graphics g )
	 {
        // Returns null for a graphics that is neither a Graphics2D nor a print proxy; drawString
        // then falls back to plain drawing.
        if ( g instanceof Graphics2D )
        {
            return ((Graphics2D)g);
        } else if ( g instanceof ProxyPrintGraphics )
        {
            return ((Graphics2D)((ProxyPrintGraphics)g).getGraphics());
        }
        return null;
	 }    
    
    /* Delegates to the JComponent variant of paintText.
     * @see javax.swing.plaf.basic.BasicButtonUI#paintText(java.awt.Graphics, javax.swing.AbstractButton, java.awt.Rectangle, java.lang.String)
     */
    @Override
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text)
    {
    	paintText ( g, ( JComponent ) b, textRect, text );
    }
    
    /* The focus is not painted.
     * @see javax.swing.plaf.basic.BasicButtonUI#paintFocus(java.awt.Graphics, javax.swing.AbstractButton, java.awt.Rectangle, java.awt.Rectangle, java.awt.Rectangle)
     */
    @Override
	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect)
	{
	}
    
    
}
