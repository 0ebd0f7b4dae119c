package sytavio.menueditor;

import java.io.Serializable;

/**
 * Top of the user interface tree; it is a TabDesc named "User Interface" and cannot be deleted.
 */
public class UIRoot  extends TabDesc implements Serializable, XMLInterface
{
	private static final String XML_NAME = "ui-root";

	/** Add a tab. This is used while reading an older version of xml.
	 * @param _Tab the tab to add
	 */
	public void oldRegisterTab(TabDesc _Tab)
	{
		super.add(_Tab);
	}

	public UIRoot()
    {
		super("User Interface");
	}

	@Override
	public String cannotBeDeleted(DragableTree _Tree, DragableNode _Node)
	{
		return "User Interface Root cannot be deleted";
	}
}
