package sytavio.menueditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JMenuItem;

/** Class for keeping track of and executing undo/redo actions of
  * editor modifications.
  */
public class UndoManager
{
	private LinkedList m_Undoables = new LinkedList(); // of Undoable objects
	private LinkedList m_Redoables = new LinkedList(); // of Undoable objects

	private JMenuItem m_UndoMenuItem;
	private JMenuItem m_RedoMenuItem;

	public UndoManager(JMenuItem _UndoMenuEntry, JMenuItem _RedoMenuEntry)
    {
		m_UndoMenuItem = _UndoMenuEntry;
		m_UndoMenuItem.addActionListener(new ActionListener()
        {
			public void actionPerformed(ActionEvent _Event)
            {
				doUndo();
			}
		});

		m_RedoMenuItem = _RedoMenuEntry;
		m_RedoMenuItem.addActionListener(new ActionListener()
        {
			public void actionPerformed(ActionEvent _Event)
            {
				doRedo();
			}
		});

		updateMenuItems();
	}

	private void doRedo()
	{
		// Only the menu items call this; they are disabled when the list is empty, because
		// removeFirst would throw on an empty list.
		Undoable undoable = (Undoable)m_Redoables.removeFirst();

		m_Undoables.addFirst(undoable);

		// The menus are updated before the action runs, so the labels already show the next entry
		// even if the action throws.
		updateMenuItems();

		undoable.reDo();
	}

	private void doUndo()
	{
		Undoable undoable = (Undoable)m_Undoables.removeFirst();

		m_Redoables.addFirst(undoable);

		updateMenuItems();

		undoable.unDo();
	}

	private void updateMenuItem(String _Name, LinkedList _List, JMenuItem _MenuItem)
	{
		if(_List.isEmpty())
        {
			_MenuItem.setEnabled(false);
			_MenuItem.setText(_Name);
		}
        else
        {
			_MenuItem.setEnabled(true);
			_MenuItem.setText(_Name + " " + ((Undoable)_List.getFirst()).getName());
		}
	}

	private void updateMenuItems()
	{
		updateMenuItem("Undo", m_Undoables, m_UndoMenuItem);
		updateMenuItem("Redo", m_Redoables, m_RedoMenuItem);
	}

	/** can be called on a new modification, doing and registering an undoable
	 *
	 * @param _Undoable the undoable to be done + registered in the manager queue
	 */
	public void doIt(Undoable _Undoable)
	{
		// Any new edit drops the redo history, since it no longer follows from the current state.
		m_Redoables.clear();
		m_Undoables.addFirst(_Undoable);
		updateMenuItems();
		_Undoable.doIt();
	}
}
