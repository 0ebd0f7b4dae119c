/*
 * Reuses RomexisMenuItemUI for check box menu items, with its own property prefix and its own
 * mouse handling: a release inside the item clicks it, and moving out of an armed item deselects
 * just that item.
 */
package cyrerex;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.plaf.ComponentUI;

/**
 * The Class RomexisCheckBoxMenuItemUI.
 */
public class RomexisCheckBoxMenuItemUI extends RomexisMenuItemUI 
{

    /**
	 * Creates the ui.
	 *
	 * @param c the c
	 * @return the component ui
	 */
	public static ComponentUI createUI(JComponent c) 
    {
	return new RomexisCheckBoxMenuItemUI();
    }

    /* (non-Javadoc)
     * @see javax.swing.plaf.metal.MetalMenuItemUI#getPropertyPrefix()
     */
    protected String getPropertyPrefix() 
    {
	// Prefix for the UIManager keys read when the item's defaults are installed, so the
	// CheckBoxMenuItem entries are used instead of the MenuItem ones.
	return "CheckBoxMenuItem";
    }

    /* (non-Javadoc)
     * @see javax.swing.plaf.metal.MetalMenuItemUI#processMouseEvent(javax.swing.JMenuItem, java.awt.event.MouseEvent, javax.swing.MenuElement[], javax.swing.MenuSelectionManager)
     */
    public void processMouseEvent(JMenuItem item,MouseEvent e,MenuElement path[],MenuSelectionManager manager) 
    {
        Point p = e.getPoint();
        // The bounds test uses the item's own coordinates, so x must lie in 0..width-1 and y in
        // 0..height-1.
        if (p.x >= 0 && p.x < item.getWidth() && p.y >= 0 && p.y < item.getHeight()) 
        {
            if (e.getID() == MouseEvent.MOUSE_RELEASED) 
            {
                // Clearing the selected path first closes the open menus; doClick(0) then fires
                // the item with no visible press delay.
                manager.clearSelectedPath();
                item.doClick(0);
            } 
            else 
            {
                manager.setSelectedPath(path);
            }
        } 
        else if (item.getModel().isArmed()) 
        {
            // Copies all but the last path element, e.g. a path of four elements becomes its first
            // three, so the parent menu stays open with no item selected.
            MenuElement newPath[] = new MenuElement[path.length-1];
            int i;

            for(i=0;i < path.length-1;i++) 
            {
                    newPath[i] = path[i];
            }
            manager.setSelectedPath(newPath);
        }
    }
    
}
