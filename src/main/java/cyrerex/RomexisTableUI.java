/*
 * Table delegate that applies the look-and-feel font after the standard installation.
 */
package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;

public class RomexisTableUI extends BasicTableUI 
{
  // installUI
  public void installUI(JComponent l_Component)
	{
  	super.installUI(l_Component);
		RomexisLookAndFeel.setFont(l_Component);
	}
}
