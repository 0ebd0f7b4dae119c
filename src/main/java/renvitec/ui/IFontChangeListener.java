package renvitec.ui;

import java.awt.Color;
import java.awt.Font;

/**
 * Call when the font in font selector pane changes
 */
public interface IFontChangeListener {
    /**
     * Receives the full current state: font, background and foreground.
     */
    public void fontChanged(Font f, Color bg, Color fg);
}
