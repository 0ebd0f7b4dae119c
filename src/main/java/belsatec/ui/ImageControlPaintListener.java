/*
 * Keeps image-control paint listeners grouped by integer priority and broadcasts paint and scale
 * notifications to them. Because the map is a TreeMap, lower priority values are called first, and
 * within one priority listeners run in registration order. Registering and unregistering lock
 * m_Sync, but broadcasts iterate without that lock. An exception thrown by any listener is printed
 * and ends the rest of that broadcast.
 */
package belsatec.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;

public class ImageControlPaintListener {
	private final Object m_Sync = new Object();
	/**
	 * Unregistering removes buckets that become empty, so every key present has at least one
	 * listener.
	 */
	private SortedMap<Integer, ArrayList<IImageControlPaintListener>> m_PaintListeners;
	public ImageControlPaintListener() {
		m_PaintListeners = new TreeMap<Integer, ArrayList<IImageControlPaintListener>>();
	}
	/**
	 * Uses the default priority 0.
	 */
	public void registerPaintListener(IImageControlPaintListener listener) {
		registerPaintListener(listener,0);
	}
	/**
	 * A null listener is ignored. The same listener may sit under several priorities, but it is
	 * added only once per priority.
	 */
	public void registerPaintListener(IImageControlPaintListener listener, int iPriority) {
		if(listener == null) {
			return;
		}
		synchronized (m_Sync) {
			Integer iPrio = new Integer(iPriority);
			if(m_PaintListeners.containsKey(iPrio) == false) {
				m_PaintListeners.put(iPrio, new ArrayList<IImageControlPaintListener>());
				m_PaintListeners.get(iPrio).add(listener);
			}
			else {
				if(m_PaintListeners.get(iPrio).contains(listener) == false) {
					m_PaintListeners.get(iPrio).add(listener);
				}
			}
		}	
	}
	/**
	 * Removes the listener from every priority bucket, and deletes a bucket through the iterator
	 * once it is empty.
	 */
	public void unregisterPaintListener(IImageControlPaintListener listener) {
		if(listener == null) {
			return;
		}
		synchronized (m_Sync) {
			Iterator<Map.Entry<Integer, ArrayList<IImageControlPaintListener>>> it = m_PaintListeners.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, ArrayList<IImageControlPaintListener>> next = it.next();
				if(next.getValue().contains(listener)) {
					next.getValue().remove(listener);
				}
				if(next.getValue().size() == 0) {
					it.remove();
				}
				
			}
		}	
	}
	
	/**
	 * Example: listeners at priorities -1 and 5 are called in that order. The catch is outside
	 * both loops, so a listener that throws stops delivery to all later ones for this call.
	 */
	public void imageContolPaint(IImageControlPaintListener.ImageControlPaintData data) {
		try {
			Set<Integer> keys = m_PaintListeners.keySet();
			for (Integer p : keys){
			    for (IImageControlPaintListener listener : m_PaintListeners.get(p)) {
			    	if(listener == null) {
			    		RuntimeException rex = new RuntimeException("imageContolPaint null listener");
			    	}
					if(listener != null) {
						listener.imageContolPaint(data);
					}
				}
			}	
			
			
		}
		catch (Exception ex) {
			System.out.println(ex);
		}
	}
	
	/**
	 * Uses the same ordering and the same stop-on-exception rule as the paint broadcast, but
	 * passes the scale value.
	 */
	public void imageContolScale(double d) {
		try {
			Set<Integer> keys = m_PaintListeners.keySet();
			for (Integer p : keys){
			    for (IImageControlPaintListener listener : m_PaintListeners.get(p)) {
			    	if(listener == null) {
			    		RuntimeException rex = new RuntimeException("imageContolPaint null listener");
			    	}
					if(listener != null) {
						listener.imageContolScale(d);
					}
				}
			}	
		}
		catch (Exception ex) {
			System.out.println(ex);
		}
	}
}
