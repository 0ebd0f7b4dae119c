/*
 * Applies undo, redo and revert to every non-null image in the current list and reports each
 * operation to the registered IUndoListener objects. The single-step methods notify once for each
 * image that changed, while the counted ones notify at most once per call. notifyListeners sends
 * nothing while the list is null or empty.
 */
package belsatec.ui;

import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CDecodedImage;

public class UndoController
{

	private enum Operation
	{ UNDO, REDO, REVERT };

	private ArrayList<CDecodedImage> m_Images = null;

	private LinkedList<IUndoListener> m_Listeners = new LinkedList<IUndoListener>();

	/**
	 * The previous list is emptied in place before being replaced, so any other holder of that
	 * list also sees it empty.
	 */
	public void setViewImage(ArrayList<CDecodedImage> imgs)
	{
		if (m_Images != null)
		{
			m_Images.clear();
			m_Images = null;
		}

		m_Images = imgs;
	}

	/**
	 * With three images that each undo, listeners receive undoDone three times.
	 */
	public void undo()
	{
		if (m_Images != null)
		{
			for (CDecodedImage img : m_Images)
			{
				if (img != null)
					if (img.undo())
						notifyListeners(Operation.UNDO);
			}
		}
	}

	/**
	 * Makes step passes over all images and notifies once if any undo succeeded; a step of zero or
	 * less does nothing.
	 */
	public void undo(int step)
	{
		boolean operation = false;
		if (m_Images != null)
		{
			while (step > 0)
			{
				step--;

				for (CDecodedImage img : m_Images)
				{
					if (img != null)
						if (img.undo())
							operation = true;
				}
			}
		}
		if (operation)
			notifyListeners(Operation.UNDO);
	}

	public void redo()
	{
		if (m_Images != null)
		{
			for (CDecodedImage img : m_Images)
			{
				if (img != null)
					if (img.redo())
						notifyListeners(Operation.REDO);
			}
		}

	}

	public void redo(int step)
	{
		boolean operation = false;
		if (m_Images != null)
		{
			while (step > 0)
			{
				step--;

				for (CDecodedImage img : m_Images)
				{
					if (img != null)
						if (img.redo())
							operation = true;
				}
			}
		}
		if (operation)
			notifyListeners(Operation.REDO);
	}

	/**
	 * Listeners are told of a revert even when every entry is null, as long as the list is not
	 * empty.
	 */
	public void revertToOriginal()
	{
		if (m_Images != null)
		{
			for (CDecodedImage img : m_Images)
				if (img != null)
					img.revertoToOriginal();

			notifyListeners(Operation.REVERT);
		}
	}

	/**
	 * Duplicate registrations are ignored, so each listener hears an event once.
	 */
	public void addListener(IUndoListener ul)
	{
		if (!m_Listeners.contains(ul))
			m_Listeners.add(ul);
	}

	public void removeListener(IUndoListener ul)
	{
		m_Listeners.remove(ul);
	}

	/**
	 * Tells every listener except origin that a redo happened, without redoing anything; with a
	 * null origin, all listeners are told.
	 */
	public void redoUpdate(IUndoListener origin)
	{
		if (m_Images == null || m_Images.isEmpty())
			return;
		else
		{
			for (IUndoListener l : m_Listeners)
				if (l != origin)
					l.redoDone();
		}
	}

	private void notifyListeners(Operation op)
	{
		if (m_Images == null || m_Images.isEmpty())
			return;

		for (IUndoListener l : m_Listeners)
			if (op == Operation.UNDO)
				l.undoDone();
			else if (op == Operation.REDO)
				l.redoDone();
			else if (op == Operation.REVERT)
				l.revertToOriginalDone();
	}
}
