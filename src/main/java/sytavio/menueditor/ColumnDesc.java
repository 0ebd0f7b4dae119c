/*
 * Editor node for a menu column that accepts buttons, separators and popups. createComponent
 * places a vertical box between two 2-pixel struts in a horizontal box, fills it through the
 * inherited filtered createChildren, and adds the result to the container.
 */
package sytavio.menueditor;

import java.awt.Component;
import java.awt.Image;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

import sytavio.auxs.AuxStuff;
import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;

public class ColumnDesc extends Descriptor
{
	private static final long serialVersionUID = 2L;
	private static final String XML_NAME = "column";
	
	/**
	 * Loaded once with the class and shared by every column.
	 */
	private static Image m_Icon = ResDR.loadIcon("i_me_column.gif").getImage();

	public ColumnDesc()
	{
	}
	
	@Override
	public Image getNodeIcon()
	{
		return m_Icon;
	}

	@Override
	public boolean canInsert(Object item)
	{
		// A Class or an instance may be passed; only these exact classes match.
		if (item instanceof Class == false)
			item = item.getClass();
		return 
			   item.equals(ButtonDesc.class) 
			|| item.equals(SeparatorDesc.class)
			|| item.equals(PopupDesc.class)
			;
	}

	public ColumnDesc(String name, DragableNode ... nodes)
	{
		super(name, nodes);
	}

	/**
	 * The node argument is ignored; the column starts empty, named "New Column".
	 */
	public ColumnDesc(DragableNode node)
	{
		super("New Column");
	}

	@Override
	public String cannotBeDeleted(DragableTree tree, DragableNode node)
	{
		return null;
	}
	
	@Override
	public void createComponent(	DentalRecord 	record, 
									Descriptor 		owner, 
									JComponent 		container,
									boolean			isMenu,
									boolean			isMenuHT,
									boolean			isMenuPX,
									boolean			isMenuLT)
	{
		JPanel column 			= AuxStuff.createVerticalBox();
		JComponent wrapper 		= AuxStuff.createHorizontalBox();
		Component left_filler 	= Box.createHorizontalStrut(2);
		Component right_filler 	= Box.createHorizontalStrut(2);
		wrapper.add (left_filler);
		wrapper.add (column);
		wrapper.add (right_filler);
		
		// Children go into the inner column, so the struts keep 2 pixels on each side of them.
		createChildren(record, this, column,
					   isMenu, isMenuHT, isMenuPX, isMenuLT);

		container.add(wrapper);
	}
}
