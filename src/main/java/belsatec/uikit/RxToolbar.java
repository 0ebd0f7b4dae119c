/*
 * Toolbar whose minimum size keeps the preferred height but reports a fixed width of 100.
 */
package belsatec.uikit;

import java.awt.Dimension;

import javax.swing.JToolBar;

public class RxToolbar extends JToolBar
{
    public RxToolbar(int orientation) 
    {
        super(orientation);
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension dim = this.getPreferredSize();
        dim.width = 100;
        return dim;
    }
}
