/*
 * Bold 14-point label drawn as white text on a gray rounded rectangle that fills the whole
 * component, with anti-aliasing on.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

import cyrerex.RomexisLookAndFeel;

/**
 * Label with a round background
 */
public class TagLabel extends JLabel 
{
    public TagLabel(String text)
    {
        super(text);
        setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 14.0f));
    }
        
    @Override
    public void paintComponent(Graphics g)
    {
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Set on each paint, so any foreground set from outside is overwritten with white.
        setForeground(Color.WHITE);
        g.setColor(Color.GRAY);
        // The background is drawn before super.paintComponent so the text lands on top; corner
        // arcs are 16 pixels.
        g.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 16, 16);
        super.paintComponent(g);
    }
}
