/*
 * Describes a menu-editor node that appears at runtime as a button opening a non-modal,
 * always-on-top dialog, which holds the buttons built from its child nodes. Children are
 * ButtonDesc or ColumnDesc nodes kept in m_Children and saved as XML together with an "autoclose"
 * attribute. Pressing the button records the dialog, its descriptor, its button type and the
 * record in static fields that every instance shares. closePopup then acts on whichever popup was
 * opened last, so a button must have been pressed before closePopup can hide anything.
 */
package sytavio.menueditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.xml.sax.Attributes;

import belsatec.uikit.PanelFactory;

import sytavio.enums.SpecialButtonType;
import sytavio.res.ResDR;
import sytavio.ui.ButtonFactory;
import sytavio.ui.DentalRecord;

public class PopupDesc extends ButtonDesc
{
	private static final long serialVersionUID = 2L;
	
	private static final String XML_NAME = "popup-button";
	private static Image m_Icon = ResDR.loadIcon("i_me_popup.gif").getImage();
	private static final int BORDER_WIDTH = 8;
	
	
	
	/**
	 * Assigned together with m_PopupDesc each time a popup button is pressed, so it holds only the
	 * most recently opened dialog across all instances.
	 */
	public static Dialog m_Popup = null;
	private static PopupDesc m_PopupDesc = null;
	/**
	 * Defaults to true, but readXMLAttributes replaces it on every load.
	 */
	private boolean m_AutoClose = true;
	/**
	 * Reassigned by every createComponent call; closePopup uses it to unfreeze the selection after
	 * a bridge popup closes.
	 */
	private static transient DentalRecord m_DR;
	/**
	 * Button type of the popup opened last, copied from m_ButtonType when its button is pressed.
	 */
	public static SpecialButtonType m_BType;
	
	public PopupDesc()
	{
		super();
	}
	
	@Override
	public XMLInterface getXMLElement(int index) {
		if (index >=0 && index < m_Children.size())
			return (XMLInterface) m_Children.get(index);
		return null;
	}
	
	@Override
	public void addXMLElement(int tagid, XMLInterface e) {
			// tagid is ignored, so children are appended in the order the reader delivers them;
			// the parent back-reference is set so each child knows its owning popup.
			m_Children.add((DragableNode)e);
		((Descriptor)e).m_Parent = this;
	}
	
	@Override
	public void writeXMLAttributes(XMLOutputStream xos) {
		super.writeXMLAttributes(xos);
		xos.writeAttribute("autoclose", m_AutoClose);
	}
	
	@Override
	public void readXMLAttributes(Attributes attrs) {
		super.readXMLAttributes(attrs);
		// Boolean.parseBoolean returns false for a missing attribute, so a file without
		// "autoclose" turns auto-close off despite the default of true.
		m_AutoClose = Boolean.parseBoolean(attrs.getValue("autoclose"));
	}
	
	/**
	 * Hides the last shown popup when its owner has auto-close set. Without auto-close it is hidden
	 * only once none of its buttons is enabled; the popup otherwise stays open.
	 */
	public static void closePopup()
	{
		if (m_Popup != null)
			{
				if (m_PopupDesc.m_AutoClose)
					{
						System.out.println("Is AutoClose");
						m_Popup.setVisible(false);
						return;
					}
				else if (!PopupDesc.anythingEnabled(m_Popup))
					{
						System.out.println("Is !anythingEnabled");
						m_Popup.setVisible(false);
						if(m_BType == SpecialButtonType.BRIDGE_BUTTON)
							m_DR.getModel().unfreezeInitialSelection();
						return;
					}
				
			}
	}
	
	/**
	 * Depth-first search that stops at the first enabled JButton found; a JButton is also a
	 * Container, so its own children are searched before the button itself is tested.
	 */
	private static boolean anythingEnabled(Component c)
	{
		if (c instanceof Container)
			{
				Container co = (Container)c;
			
				for (int ii=0; ii < co.getComponentCount(); ii++)
					if (anythingEnabled(co.getComponent(ii)))
						return true;
			}
		return c instanceof JButton && c.isEnabled();
	}

	@Override
	public Image getNodeIcon()
	{
		return m_Icon;
	}

	@Override
	public boolean canInsert(Object node) {
		// Instances are reduced to their class and compared exactly, so subclasses of ButtonDesc,
		// PopupDesc among them, are not accepted.
		if (!(node instanceof Class)) node = node.getClass();
		return node.equals(ButtonDesc.class) || node.equals(ColumnDesc.class);
	}

	
	@Override
	public void createComponent(DentalRecord dr, Descriptor root, JComponent parent, boolean shorty, boolean autoupdate, boolean ro, boolean applyIDRule) {
		final JDialog menu;
		
		final String name = m_Name;
		m_DR = dr;
		// A null owner and modal set to false keep the main window usable while the popup is open,
		// and always-on-top keeps the popup above it.
		menu = new JDialog((JFrame)null, name, false);
		menu.setAlwaysOnTop(true);
		JPanel p = PanelFactory.createEmptyPanel(0);
		menu.getContentPane().add(p);
		// The border takes the dialog's background colour, so it shows as a 16-pixel margin around
		// the child buttons.
		p.setBorder(BorderFactory.createLineBorder(menu.getBackground(),16));

		final JButton main = ButtonFactory.createButton(m_Name, null, null);
		AbstractAction action = new AbstractAction() {
			public void actionPerformed(ActionEvent e)
			{
					// Bridge popups store their name and adjust the abutment and pontic selection
					// before the dialog appears.
					if(m_ButtonType == SpecialButtonType.BRIDGE_BUTTON)
					{
						m_BridgeName = m_Name;
						addjustSelectionForAbutmentsPontics(dr);
					}
					m_BType = m_ButtonType;
					// Packing comes before positioning so that the size reflects the child
					// buttons; the dialog is then placed 80 pixels left of the button's screen
					// position.
					menu.pack();
					Point pp = main.getLocationOnScreen();
					menu.setLocation(new Point(pp.x-80, pp.y));
					m_Popup = menu;
					m_PopupDesc = PopupDesc.this;
					// Closing the dialog from its window frame unfreezes the initial selection
					// whatever the button type is.
					menu.addWindowListener(new WindowAdapter()
					{
						@Override
						public void windowClosing(WindowEvent e)
							{
								dr.getModel().unfreezeInitialSelection();
							}
					});
					menu.setVisible(true);
			}
		};
		ButtonFactory.configAction(action, m_Name, m_IconFileName);
		main.setAction(action);
		
		// Child buttons are built into the panel once, here, with autoupdate, ro and applyIDRule
		// forced to false; the button action later only packs and shows the dialog.
		createChildren(dr, this, p,shorty,false,false,false);
		parent.add(main);
	}
	
	public PopupDesc(DragableNode root)
	{
		// The root argument is not used; every popup made this way starts with the same default
		// name.
		super("New Popup");
	}


	
	public PopupDesc(String name)
	{
		super(name);
	}
	
	
	public void insert(DragableTree t, DragableNode nn, int at)
	{
		super.insert(t,nn,at);
	}

	public void remove(DragableTree t, DragableNode nn)
	{
		super.remove(t,nn);
	}
	
}
