package belsatec.implant;

import javax.swing.event.EventListenerList;

import sellemex.types.CImplant;

/**
 * Keeps the implant selected in a 2D image and tells the model change listeners (the image
 * controls and the implant dialogs) when it changes: IMPLANT_FOCUS_CHANGED when another implant
 * is selected, MODEL_FOCUS_LOST when none is, IMPLANT_MODEL_CHANGED when its values changed. The
 * events have this as source.
 */
public class ImplantControl implements IImplantStateNotifier
{
	/** The selected implant, or null */
	protected CImplant m_CurrentImplant;

	private EventListenerList m_ModelListeners = new EventListenerList();

	/**
	 * Adds a listener of the implant model changes.
	 */
	public void addModelChangeListener(ModelChangeListener ml)
	{
		m_ModelListeners.add(ModelChangeListener.class, ml);
	}

	/**
	 * Removes a listener of the implant model changes.
	 */
	public void removeModelChangeListener(ModelChangeListener ml)
	{
		m_ModelListeners.remove(ModelChangeListener.class, ml);
	}

	/**
	 * Sends a model change event of the given id (see ModelChangeEvent) to the listeners, the
	 * last added first.
	 */
	protected void fireModelChangeEvent(int id)
	{
		ModelChangeEvent event = new ModelChangeEvent(this, id);
		Object[] listeners = m_ModelListeners.getListenerList();
		// Walks the pairs of listener class and listener from the end.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ModelChangeListener.class)
			{
				((ModelChangeListener)listeners[i + 1]).modelChangePerformed(event);
			}
		}
	}

	/**
	 * Returns the implant now selected, or null.
	 */
	public CImplant getCurrentImplant()
	{
		return m_CurrentImplant;
	}

	/**
	 * Selects the implant (null: none) and tells the listeners.
	 */
	public void setCurrentImplant(CImplant implant)
	{
		m_CurrentImplant = implant;
		// The event is sent even when the same implant is selected again. A null implant sends
		// MODEL_FOCUS_LOST.
		fireModelChangeEvent(implant != null ? ModelChangeEvent.IMPLANT_FOCUS_CHANGED : ModelChangeEvent.MODEL_FOCUS_LOST);
	}
}
