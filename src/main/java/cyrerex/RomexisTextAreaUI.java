/*
 * Text-area delegate that applies the look-and-feel font once the basic installation has finished.
 */
package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTextAreaUI;

public class RomexisTextAreaUI extends BasicTextAreaUI
{
  // installUI
  public void installUI(JComponent l_Component)
	{
  	super.installUI(l_Component);
		RomexisLookAndFeel.setFont(l_Component);
	}
}
