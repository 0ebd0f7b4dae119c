/*
 * Menu-tree descriptor for a separator. It may always be deleted, shows its own icon, and renders
 * as a resized plain label of its name.
 */
package sytavio.menueditor;

import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.JLabel;

import sytavio.res.ResDR;
import sytavio.ui.ButtonFactory;
import sytavio.ui.DentalRecord;

public class SeparatorDesc extends Descriptor
{
	static final long serialVersionUID = 2;

	private static final String XML_NAME = "separator";

	private static Image m_Icon = ResDR.loadIcon("i_me_separator.gif").getImage();

	public SeparatorDesc(){}

	/**
	 * The retrieved child is ignored, so the separator starts with an empty name and no children.
	 */
	public SeparatorDesc(DragableNode _RetrievedChild)
    {
		super("");
	}

	@Override
	public String cannotBeDeleted(DragableTree _Tree, DragableNode _Node)
	{
		return null;
	}

	@Override
	public Image getNodeIcon()
	{
		return m_Icon;
	}

	@Override
	public void createComponent( DentalRecord _DentalRecord, Descriptor _Descriptor, JComponent _Comp
        , boolean _UseButtons, boolean _WithNotes, boolean _IsProgessTab, boolean _AllowEdits)
	{
		JLabel label = new JLabel(m_Name);
		ButtonFactory.resizeComponent(label);
		_Comp.add(label);
	}
}
