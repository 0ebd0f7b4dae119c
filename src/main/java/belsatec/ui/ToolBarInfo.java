/*
 * Holds one toolbar group's state in public fields that other code fills in; the constructor only
 * builds the mini panel, a hidden horizontal strip holding one icon button sized to its icon.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ToolBarInfo
{
	public String title;
	public AbstractAction action;
	public LinkedList<AbstractButton> buttons;
	public int count;
	public JPanel main;
	public JPanel mini;
	public JPanel panel;
	public ArrayList<JPanel> panels;
	public int subID;// aux
	public int mainID;// aux
	public int perRow;
	public JLabel titleLabel;

	public ToolBarInfo()
	{
		mini = new JPanel();
		mini.setAlignmentY(Component.TOP_ALIGNMENT);
		mini.setLayout(new BoxLayout(mini, BoxLayout.X_AXIS));
		mini.setOpaque(false);
		final JButton but = new JButton(RomexisToolBar.iup);
		but.setRolloverIcon(RomexisToolBar.iup_h);
		but.setSelectedIcon(RomexisToolBar.iup_s);
		but.setPressedIcon(RomexisToolBar.iup_s);
		// A click becomes a synthetic button-3 release, flagged as a popup trigger with a click
		// count of 1 at the button's position, sent to every mouse listener of main. This means
		// main must be assigned before the first click; each listener's class is logged to
		// standard output.
		but.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				System.out.println("ToolBarInfo:getting mouse listeners");
				MouseListener mls[] = main.getMouseListeners();
				for (MouseListener ml : mls)
				{
					System.out.println("ToolBarInfo:signaling:" + ml.getClass().getName());
					ml.mouseReleased(new MouseEvent(but, arg0.getID(), arg0.getWhen(), arg0.getModifiers(), but.getX(), but.getY(), 1, true, MouseEvent.BUTTON3));
				}
			}
		});
		// Setting every size to the icon's dimensions keeps the button exactly as large as its
		// icon.
		Dimension dim = new Dimension(RomexisToolBar.iup.getIconWidth(), RomexisToolBar.iup.getIconHeight());
		but.setMaximumSize(dim);
		but.setMinimumSize(dim);
		but.setPreferredSize(dim);
		but.setSize(dim);

		but.putClientProperty("CYREREX_PLAIN_BUTTON", true);

		but.setOpaque(false);
		mini.add(but);
		// The strip starts hidden; it is up to other code to show it.
		mini.setVisible(false);
	}
}
