/*
 * A text field editor whose popup lets the user pick a precondition rule by name. The menu holds a
 * "Clear" entry followed by one submenu per category, each listing that category's rules, and it
 * is rebuilt from the current tree whenever createMenu runs. Choosing an entry writes the text
 * into the field and passes the change on through m_Proxy.
 */
package sytavio.menueditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PreconditionFieldEditor  extends FieldEditorWithPopup
	{

	public PreconditionFieldEditor(DragableTree tree, String name, String text)
	{
		super(tree,name,text);
	}


	@Override
	protected JPopupMenu createMenu()
		{
			JPopupMenu ret = new JPopupMenu();
			final JMenuItem own = new JMenuItem("Clear");
			ret.add(own);
			own.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
					{
						m_TextField.setText("");
						// The event is not needed, so null is passed; the proxy takes the new,
						// empty text from the field.
						m_Proxy.actionPerformed(null);
					}
			});
			
			for (PreconditionCategory cat : ((RootDesc)m_Tree.getRoot()).getPreconditionRoot())
			{
				JMenu sub = new JMenu(cat.getNodeText());
				ret.add(sub);
				for (final PreconditionDesc expr : cat)
				{
					final String n = expr.getNodeText();
					JMenuItem it = new JMenuItem(n);
					sub.add(it);
					it.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent e)
								{
									m_TextField.setText(n);
									m_Proxy.actionPerformed(null);
								}
						});
				}
			}
		return ret;
		}
}
