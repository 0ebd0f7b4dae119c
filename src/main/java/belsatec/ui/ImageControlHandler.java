package belsatec.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;

import sellemex.tools.ImageView;

/**
 * This class maintains the external mouse listeners and the paint listeners of an image control, delegating them to
 * a default image control mouse listener and a default paint listener, and keeps track of them so they can all be
 * unregistered at once.
 * 
 */
public class ImageControlHandler {

	// Member variables
	private ImageControlPaintListener m_PaintListener = null;
	/**
	 * Every registration is forwarded to this delegate and also recorded in the lists below, so
	 * unregisterAll can undo them all.
	 */
	private ImageControlMouseListener m_MouseListener = null;
	private List<MouseMotionListener> m_MouseMotionListenerList = Collections
			.synchronizedList(new ArrayList<MouseMotionListener>());
	private List<MouseListener> m_MouseListenerList = Collections
			.synchronizedList(new ArrayList<MouseListener>());
	/**
	 * Paint listeners grouped by priority in ascending key order; a listener is stored at most
	 * once per priority, but it may appear under several priorities.
	 */
	private SortedMap<Integer, ArrayList<IImageControlPaintListener>> m_PaintListeners = new TreeMap<Integer, ArrayList<IImageControlPaintListener>>();

	/**
	 * Set up the painting listener and the listener for processing mouse events.
	 */
	public ImageControlHandler() {

		m_PaintListener = new ImageControlPaintListener();
		m_MouseListener = new ImageControlMouseListener();
	}

	/**
	 * Sets the image view used by the mouse listener.
	 * 
	 * @param imageView
	 *            the image view
	 * 
	 * 
	 */
	public void setImageView(ImageView imageView) {
		m_MouseListener.setImageView(imageView);
	}

	/**
	 * Forwards a paint request to the paint listener.
	 * 
	 * @param data
	 *            The image control paint event information.
	 */
	public void imageContolPaint(IImageControlPaintListener.ImageControlPaintData data) {
		if (m_PaintListener != null) {
			m_PaintListener.imageContolPaint(data);
		}
	}

	/**
	 * Sets the image zoom (scale) to a new value at the paint listener.
	 * 
	 * @param scale
	 *            the new zoom value
	 */
	public void setImageVewScale(double scale) {
		if (m_PaintListener != null) {
			m_PaintListener.imageContolScale(scale);
		}
	}

	/**
	 * Registers an external mouse event listener.
	 * 
	 * @param listener
	 *            The listener which gets registered.
	 */
	public void registerExternalMouseListener(MouseListener listener) {
		m_MouseListener.registerExternalMouseListener(listener);
		m_MouseListenerList.add(listener);
	}

	/**
	 * Registers an external mouse motion event listener.
	 * 
	 * @param listener
	 *            The motion listener which gets registered.
	 */
	public void registerExternalMouseListener(MouseMotionListener listener) {
		m_MouseListener.registerExternalMouseListener(listener);
		m_MouseMotionListenerList.add(listener);
	}

	/**
	 * Unregisters a mouse event listener previously registered and removes it.
	 * 
	 * @param listener
	 *            The listener which gets unregistered.
	 */
	public void unregisterExternalMouseListener(MouseListener listener) {
		m_MouseListener.unregisterExternalMouseListener(listener);
		m_MouseListenerList.remove(listener);
	}

	/**
	 * Unregisters a mouse motion event listener previously registered and removes it.
	 * 
	 * @param listener
	 *            The motion listener which gets unregistered.
	 */
	public void unregisterExternalMouseListener(MouseMotionListener listener) {
		m_MouseListener.unregisterExternalMouseListener(listener);
		m_MouseMotionListenerList.remove(listener);
	}

	/**
	 * Registers a paint listener with the given priority.
	 * 
	 * @param listener
	 *            The listener which gets registered.
	 * @param priority
	 *            the priority 
	 */
	public void registerPaintListener(IImageControlPaintListener listener,
			int priority) {
		m_PaintListener.registerPaintListener(listener, priority);

		// A new priority gets a list holding the listener; for an existing priority the listener
		// is added only if missing, so duplicate registrations are ignored here.
		Integer _priority = new Integer(priority);
		if (!m_PaintListeners.containsKey(_priority)) {
			m_PaintListeners.put(_priority,
					new ArrayList<IImageControlPaintListener>());
			m_PaintListeners.get(_priority).add(listener);
		} else if (!m_PaintListeners.get(_priority).contains(listener)) {
			m_PaintListeners.get(_priority).add(listener);
		}
	}

	/**
	 * Unregisters a paint listener previously registered and removes it.
	 * 
	 * @param listener
	 *            The listener to be unregistered.
	 */
	public void unregisterPaintListener(IImageControlPaintListener listener) {
		m_PaintListener.unregisterPaintListener(listener);
		removePaintListener(listener);
	}

	/**
	 * Passes a MouseEvent on to the mouse listener.
	 * 
	 * @param e
	 *            the initial mouse event
	 */
	public void processMouseEvent(MouseEvent e) {
		m_MouseListener.processMouseEvent(e);
	}

	/**
	 * Removes a paint listener from the kept priority lists, dropping lists that become empty.
	 * 
	 * @param listener
	 *            The listener which should be removed.
	 */
	private void removePaintListener(IImageControlPaintListener listener) {
		// Removes the listener from every priority and drops lists that end up empty, so no empty
		// priority keys remain.
		Set<Map.Entry<Integer, ArrayList<IImageControlPaintListener>>> entries = m_PaintListeners.entrySet();
		for (Iterator<Map.Entry<Integer, ArrayList<IImageControlPaintListener>>> it = entries.iterator(); it.hasNext();) {
			Map.Entry<Integer, ArrayList<IImageControlPaintListener>> entry = it.next();
			if (entry.getValue().contains(listener))
				entry.getValue().remove(listener);

			if (entry.getValue().size() == 0)
				it.remove();
		}

	}

	/**
	 * Unregisters all mouse listeners and paint listeners maintained so far.
	 */
	public void unregisterAll() {
		// Iterating synchronized lists requires holding their own lock; locking this object does
		// not do that, so other threads registering at the same time can still clash with these
		// loops.
		synchronized (this) {
			for (MouseListener mL : m_MouseListenerList) {
				m_MouseListener.unregisterExternalMouseListener(mL);
			}

			for (MouseMotionListener mML : m_MouseMotionListenerList) {
				m_MouseListener.unregisterExternalMouseListener(mML);
			}

			Set<Map.Entry<Integer, ArrayList<IImageControlPaintListener>>> entries = m_PaintListeners.entrySet();
			for (Iterator<Map.Entry<Integer, ArrayList<IImageControlPaintListener>>> it = entries.iterator(); it.hasNext();) {
				Map.Entry<Integer, ArrayList<IImageControlPaintListener>> entry = it.next();

				// Each listener is unregistered from the delegate once per priority it was stored
				// under.
				for (IImageControlPaintListener listener : entry.getValue()) {
					m_PaintListener.unregisterPaintListener(listener);
				}
			}

			// The local records are cleared only after the delegate has been told about every
			// listener.
			m_MouseListenerList.clear();
			m_MouseMotionListenerList.clear();
			m_PaintListeners.clear();
		}
	}
}
