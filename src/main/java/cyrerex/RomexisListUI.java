/*
 * List UI delegate that creates a fresh instance for each list and applies the look-and-feel font
 * at install time. Otherwise it keeps BasicListUI behaviour, including cell painting, which is
 * passed straight through.
 */
package cyrerex;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicListUI;

public class RomexisListUI extends BasicListUI
{

	@Override
	public void installUI(JComponent c)
	{
		super.installUI(c);
		RomexisLookAndFeel.setFont(c);
	}

	public static ComponentUI createUI(JComponent c)
	{
		return new RomexisListUI();
	}

	@Override
	protected void paintCell(Graphics g, int row, Rectangle rowBounds, ListCellRenderer cellRenderer, ListModel dataModel,
			ListSelectionModel selModel, int leadIndex)
	{
		super.paintCell(g, row, rowBounds, cellRenderer, dataModel, selModel, leadIndex);

	}
}
