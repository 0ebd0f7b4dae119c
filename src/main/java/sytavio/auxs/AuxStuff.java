/*
 * Factory helpers that return plain panels with a vertical or horizontal BoxLayout, top-left
 * aligned and allowed to grow up to 10000 by 10000 pixels inside their parent.
 */
package sytavio.auxs;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class AuxStuff {

    public static JPanel createVerticalBox()
    {
        JPanel _panel = new JPanel();
        _panel.setAlignmentX(0);
        _panel.setAlignmentY(0);
        _panel.setLayout(new BoxLayout(_panel,BoxLayout.Y_AXIS));
        _panel.setMaximumSize(new Dimension(10000,10000));
        return _panel;
    }
    
    public static JPanel createHorizontalBox(){
        JPanel _panel = new JPanel();
        _panel.setAlignmentX(0);
        _panel.setAlignmentY(0);
        _panel.setLayout(new BoxLayout(_panel,BoxLayout.X_AXIS));
        _panel.setMaximumSize(new Dimension(10000,10000));
        return _panel;        
    }
}
