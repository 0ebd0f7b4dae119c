/*
 * Label UI delegate shared by all labels: createUI tags each label with an anti-aliasing client
 * property and refreshes its HTML renderer before returning the single instance. installUI applies
 * the default font, and enabled text is painted in the foreground colour with the mnemonic
 * underlined.
 */
package cyrerex;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalLabelUI;

public class RomexisLabelUI extends MetalLabelUI
{

	private static final RomexisLabelUI labelUI = new RomexisLabelUI();
	public static final Object AA_TEXT_PROPERTY_KEY = new StringBuffer("AATextPropertyKey");

	public static ComponentUI createUI(JComponent c)
	{
		c.putClientProperty(AA_TEXT_PROPERTY_KEY, Boolean.TRUE);
		RomexisHTML.updateRenderer(c, ((JLabel) c).getText());
		return labelUI;
	}

	@Override
	public void installUI(JComponent c)
	{
		super.installUI(c);
		RomexisLookAndFeel.setDefaultFont(c);
	}

	@Override
	protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY)
	{

		int accChar = l.getDisplayedMnemonicIndex();

		g.setColor(l.getForeground());
		RomexisButtonUI.drawStringUnderlineCharAt(l, g, s, accChar, textX, textY);
	}
}
