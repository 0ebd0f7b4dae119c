/*
 * Dialog with a single base panel that setPanel fills with a caller's panel and titles, plus a
 * Close button.
 */
package torrotor.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.Box;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

public class FloatingDlg extends RxDialog
{
	private JPanel m_BasePanel;
	
	public FloatingDlg(Frame parent)
	{
		super(parent, "", false, false);
		
		createGUI();
	}
	
	public void createGUI()
	{	
		Container outer = getContentPane();
		
	    outer.add(PanelFactory.createFillerY());
	    m_BasePanel = PanelFactory.createEmptyPanel(0);
	    m_BasePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	    add(m_BasePanel);
	    add(Box.createVerticalStrut(20));
		        
		addOkCancelPanel();
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText("Close");
		pack();
	}
	
	public void setPanel(String name, JPanel panel)
	{
		setTitle(name);
		// Panels pile up if setPanel is called again before Close, since nothing is removed here;
		// the pack that follows sizes the dialog to its contents.
		m_BasePanel.add(panel);
		Dimension d = m_BasePanel.getSize();
		setSize((int) d.getWidth(), (int) (d.getHeight() + 30));
		pack();
		m_BasePanel.validate();
	}
	
	
	@Override
	public void onOK()
	{
		// Removing the content frees the caller's panel for reuse, because a Swing component can
		// belong to only one parent.
		m_BasePanel.removeAll();
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	
	
}
