/*
 * Paints toggle buttons with a stretched bitmap background chosen from the model's rollover,
 * selected and pressed state and from client properties that mark a button as the left, center or
 * right piece of a group. One shared instance serves every button: installDefaults makes the
 * button transparent with a 2/4-pixel empty border and rollover on, and paint picks and draws the
 * background, rewrites HTML text to add or remove white lettering, then lays out and draws icon
 * and text through superPaint. paint sets the whitetext flag that paintText reads later in the
 * same pass, and superPaint fills layout rectangles held in static fields.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

public class RomexisToggleButtonUI extends BasicButtonUI {

	/**
	 * Unsuffixed images serve buttons with no group-position property; each state also has left,
	 * center and right variants below.
	 */
	private static Image m_UnselectedE = ImageFactory.loadImage("toggle_unselected_enabled.png");
	private static Image m_SelectedE = ImageFactory.loadImage("toggle_selected_enabled.png");
	private static Image m_RolloverP = ImageFactory.loadImage("toggle_pressed_rollover.png");
	private static Image m_RolloverU = ImageFactory.loadImage("toggle_unselected_rollover.png");
	
	/**
	 * These variants are used only when CYREREX_TOGGLE_BUTTON_LEFT, _CENTER or _RIGHT holds
	 * exactly Boolean.TRUE.
	 */
	private static Image m_UnselectedER = ImageFactory.loadImage("toggle_unselected_enabled_right.png");
	private static Image m_UnselectedEC = ImageFactory.loadImage("toggle_unselected_enabled_center.png");
	private static Image m_UnselectedEL = ImageFactory.loadImage("toggle_unselected_enabled_left.png");
	private static Image m_SelectedER = ImageFactory.loadImage("toggle_selected_enabled_right.png");
	private static Image m_SelectedEC = ImageFactory.loadImage("toggle_selected_enabled_center.png");
	private static Image m_SelectedEL = ImageFactory.loadImage("toggle_selected_enabled_left.png");
	private static Image m_RolloverPR = ImageFactory.loadImage("toggle_pressed_rollover_right.png");
	private static Image m_RolloverPC = ImageFactory.loadImage("toggle_pressed_rollover_center.png");
	private static Image m_RolloverPL = ImageFactory.loadImage("toggle_pressed_rollover_left.png");
	private static Image m_RolloverUR = ImageFactory.loadImage("toggle_unselected_rollover_right.png");
	private static Image m_RolloverUC = ImageFactory.loadImage("toggle_unselected_rollover_center.png");
	private static Image m_RolloverUL = ImageFactory.loadImage("toggle_unselected_rollover_left.png");
	
    /**
     * Returned by createUI for every component, so the instance field whitetext is shared by all
     * buttons using this UI.
     */
    private final static RomexisToggleButtonUI buttonUI = new RomexisToggleButtonUI();
    	
    /**
     * Adds 8 pixels in each direction to the basic size, so a 60x20 basic size becomes 68x28.
     */
    public Dimension getPreferredSize(JComponent c) {
    	Dimension dim = super.getPreferredSize(c);
    	return new Dimension(dim.width+8, dim.height+8);
    }
        	
    public void installUI(JComponent c) {
    	super.installUI(c);
    	RomexisHTML.updateRenderer(c, ((AbstractButton)c).getText());
    }
    
	protected BasicButtonListener createButtonListener(AbstractButton b) {
	    return new RomexisButtonListener(b);
	}
	
	 /**
	  * The margin is set and then read back to build the empty border, so the border insets are
	  * 2,4,2,4. A zero defaultTextShiftOffset keeps the text from shifting when the button is
	  * pressed.
	  */
	 public void installDefaults(AbstractButton b){
	 	super.installDefaults(b);
	 	b.setOpaque(false);
	 	b.setMargin(new Insets(2, 4, 2, 4));
	    Insets insets = b.getMargin();	    
	    b.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
	    RomexisLookAndFeel.setFontAndColor(b);
	    defaultTextShiftOffset = 0;
	    b.setRolloverEnabled(true);
	}

    public static ComponentUI createUI(JComponent c) {
    	return buttonUI;
    }
    
    public void paint(Graphics g, final JComponent c) {
    	AbstractButton b = (AbstractButton)c;
    	final ButtonModel model = b.getModel();
    	
    	// CYREREX_PLAIN_BUTTON counts when it holds any non-null value, while the three position
    	// properties count only when they are exactly Boolean.TRUE.
    	boolean isPlainButton = c.getClientProperty("CYREREX_PLAIN_BUTTON") != null;
    	boolean isToggleButtonLeft = c.getClientProperty("CYREREX_TOGGLE_BUTTON_LEFT") == Boolean.TRUE;
    	boolean isToggleButtonCenter = c.getClientProperty("CYREREX_TOGGLE_BUTTON_CENTER") == Boolean.TRUE;
    	boolean isToggleButtonRight = c.getClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT") == Boolean.TRUE;
    	
    	if (isPlainButton) {
    		super.paint(g, c);
    		return;
    	}
    		
    	// The position checks run left, right, center, so when several are set center wins, then
    	// right. Rollover is tested before selection, so a selected button under the mouse gets
    	// the pressed-rollover image rather than the selected one.
    	Image img = null;
    	if (!isPlainButton) {
    		img = m_UnselectedE;
	    	if (isToggleButtonLeft) {img = m_UnselectedEL;}
	    	if (isToggleButtonRight) {img = m_UnselectedER;}
	    	if (isToggleButtonCenter) {img = m_UnselectedEC;}
	    	if( model.isRollover() ) {
	    		if (model.isSelected() || model.isPressed()) {
	    			img = m_RolloverP;
	    			if (isToggleButtonLeft) {img = m_RolloverPL;}
	    			if (isToggleButtonRight) {img = m_RolloverPR;}
	    			if (isToggleButtonCenter) {img = m_RolloverPC;}
	    		} else {
	    			img = m_RolloverU;
	    			if (isToggleButtonLeft) {img = m_RolloverUL;}
	    			if (isToggleButtonRight) {img = m_RolloverUR;}
	    			if (isToggleButtonCenter) {img = m_RolloverUC;}
	    		}
	    	} else if (model.isSelected() || model.isPressed()) {
	    		img = m_SelectedE;
	    		if (isToggleButtonLeft) {img = m_SelectedEL;}
	    		if (isToggleButtonRight) {img = m_SelectedER;}
	    		if (isToggleButtonCenter) {img = m_SelectedEC;}
	    	}
	    	// The chosen image is stretched to the component's current width and height, so it
	    	// covers the whole button at any size.
	    	img = ImageFactory.strechImage(img, 2, 2, 2, 2, c.getWidth(), c.getHeight(), true, null, null);
    	}
    	
    	// A toolbar button with null or empty text draws no background unless the mouse is over
    	// it.
    	if (b.isRolloverEnabled() && !model.isRollover() && RomexisLAFUtil.isToolBarButton(b)) {
    		String txt = b.getText();
    		if (txt == null || txt.equals("")) {img = null;}
    	}
    	if (img != null) {g.drawImage(img, 0, 0, null);}
    	
    	String text = ((AbstractButton)c).getText();
    	
    	// For an unpressed, unselected button, enabled buttons shift all later drawing one pixel
    	// up and left, and any white wrapper added earlier is removed.
    	if ((!model.isPressed() && !model.isSelected()) && (!isPlainButton)) {
        	if (model.isEnabled()) {
        		g.translate(-1, -1);
        	}
        	whitetext = false;
        	// strip the white font wrapper added while selected
        	if (text != null && text.startsWith("<html><font color=\"white\">") && text.endsWith("</font></html>")) {
        		// 26 is the length of the opening wrapper and 14 the length of the closing one, so
        		// `<html><font color="white">Zoom</font></html>` becomes `<html>Zoom</html>`.
        		String textx = text.substring(26, text.length()-14);
    			text = "<html>" + textx + "</html>";
        		((AbstractButton)c).setText(text);
        	}
        } else {
        	whitetext = true;
        	// wrap html text in a white font while selected or pressed
        	if (text != null && text.length() > 0 && (text.toUpperCase().startsWith("<HTML>")) && (text.toUpperCase().endsWith("</HTML>"))) {
        		String textx = text.substring(6, text.length()-7);
        		if (!textx.startsWith("<font")) {
        			text = "<html>" +"<font color=\"white\">"+ textx + "</font></html>";
        			((AbstractButton)c).setText(text);
        		}
        	}
        }
    	
    	// The text passed on is the possibly rewritten string, not re-read from the button.
    	superPaint(g, c, text);
    }
    
    /**
     * Follows the basic button paint sequence but takes the text as an argument. The static
     * rectangles are reset on each call because layoutCompoundLabel fills them in place.
     */
    public void superPaint(Graphics g, JComponent c, String text) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel model = b.getModel();
        FontMetrics fm = g.getFontMetrics();
        Insets i = c.getInsets();

        viewRect.x = i.left;
        viewRect.y = i.top;
        // viewRect is the area inside the border: a 68x28 button with insets 2,4,2,4 gives a 60x24
        // area at (4,2).
        viewRect.width = b.getWidth() - (i.right + viewRect.x);
        viewRect.height = b.getHeight() - (i.bottom + viewRect.y);

        textRect.height = 0;
        textRect.width = 0;
        textRect.y = 0;
        textRect.x = 0;

        iconRect.height = 0;
        iconRect.width = 0;
        iconRect.y = 0;
        iconRect.x = 0;

        g.setFont(c.getFont());
        // layout the text and icon
        String tmpText = SwingUtilities.layoutCompoundLabel( c, fm, text, b.getIcon(), b
                .getVerticalAlignment(), b.getHorizontalAlignment(), b
                .getVerticalTextPosition(), b.getHorizontalTextPosition(),
                viewRect, iconRect, textRect, b.getText() == null ? 0 : b
                        .getIconTextGap());

        // The offset is cleared and never set again here, so getTextShiftOffset in paintText
        // returns 0.
        clearTextShiftOffset();

        // perform UI specific press action
        if (model.isArmed() && model.isPressed()) {
            paintButtonPressed(g, b);
                    
        }

        // Paint the Icon
        if (b.getIcon() != null) {
            paintIcon(g, c, iconRect);
        }

        if (tmpText != null && !tmpText.equals("")) {
        	// HTML text has a View stored under BasicHTML.propertyKey and paints itself into
        	// textRect; paintText handles plain text only.
        	View v = (View) c.getClientProperty(BasicHTML.propertyKey);
            if (v != null) {
                v.paint(g, textRect);
            } else {
            	paintText(g, b, textRect, tmpText);
            }
        }

        if (b.isFocusPainted() && b.hasFocus()) {
            // paint UI specific focus
            paintFocus(g, b, viewRect, textRect, iconRect);
        }
        
    }
    
	/**
	 * Set by paint just before superPaint and read by paintText in the same pass, so it reflects
	 * the button currently being painted.
	 */
	private boolean whitetext = false;
	/**
	 * Enabled text is drawn once in the foreground color, or in white while selected or pressed.
	 * Disabled text is drawn twice: in a brighter background color at the layout position, then in
	 * gray one pixel up and left.
	 */
	protected void paintText(Graphics g, AbstractButton b,
			Rectangle textRect, String text)
	{
	    ButtonModel model = b.getModel();
	    FontMetrics fm = g.getFontMetrics();
	    int mnemIndex = b.getDisplayedMnemonicIndex();

       	if(model.isEnabled()) {
           	if (!whitetext) {
          		g.setColor(b.getForeground());
           	} else {
           		g.setColor(Color.white);
           	}
       		RomexisButtonUI.drawStringUnderlineCharAt(b, g,text, mnemIndex,
                               textRect.x + getTextShiftOffset(),
                               textRect.y + fm.getAscent() + getTextShiftOffset());
       	}
       	else {
        	   g.setColor(b.getBackground().brighter());
        	   RomexisButtonUI.drawStringUnderlineCharAt(b, g,text, mnemIndex,
        			   				textRect.x, textRect.y + fm.getAscent());
        	   g.setColor(Color.GRAY);
        	   RomexisButtonUI.drawStringUnderlineCharAt(b, g,text, mnemIndex,
		   				textRect.x-1, textRect.y + fm.getAscent()-1);

       	}

	}	
	     
    
	/**
	 * Shared by every button painted through this class; superPaint overwrites all three before
	 * use.
	 */
	private static Rectangle viewRect = new Rectangle();
    private static Rectangle textRect = new Rectangle();
    private static Rectangle iconRect = new Rectangle();
    
}
