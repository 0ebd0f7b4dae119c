/*
 * Radio-button menu item that reuses the menu-item painter with the RadioButtonMenuItem defaults
 * prefix and handles the mouse itself. A release inside the item closes the menu and clicks it,
 * and other events inside select its path.
 */
package cyrerex;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.plaf.ComponentUI;

public class RomexisRadioButtonMenuItemUI extends RomexisMenuItemUI {

	public static ComponentUI createUI(JComponent c) {
		return new RomexisRadioButtonMenuItemUI();
	}

	@Override
	protected String getPropertyPrefix() {
		return "RadioButtonMenuItem";
	}

	public void processMouseEvent(JMenuItem item, MouseEvent e,
				      MenuElement path[],MenuSelectionManager manager) {
	  Point p = e.getPoint();
	  if(p.x >= 0 && p.x < item.getWidth() &&
	     p.y >= 0 && p.y < item.getHeight()) {
	    if(e.getID() == MouseEvent.MOUSE_RELEASED) {
	      manager.clearSelectedPath();
				// A zero press time fires the action without a visible pressed delay.
				item.doClick(0);
				item.setArmed(false);
	    } else
	      manager.setSelectedPath(path);
	  } else if(item.getModel().isArmed()) {
	    // Dropping the last element takes this item out of the selection but leaves its parent
	    // menus open; e.g. a path of 3 becomes 2.
	    MenuElement newPath[] = new MenuElement[path.length-1];
	    int i,c;
	    for(i=0,c=path.length-1;i<c;i++)
	      newPath[i] = path[i];
	    manager.setSelectedPath(newPath);
	  }
	}
}
