/*
 * Watches mouse activity on the image view's parent component and converts each event into image
 * coordinates before passing it on to externally registered listeners. setImageView stores the
 * view and attaches this object to the view's parent, replacing any earlier attachment. Each
 * incoming callback runs toView, which subtracts the view offset and divides by the zoom factor.
 * The converted event then goes to every listener in the matching list. One lock, m_Sync,
 * serializes attaching, registering, unregistering and dispatching, so a registration from another
 * thread waits until a running dispatch ends.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sellemex.tools.ImageView;

public class ImageControlMouseListener implements MouseListener, MouseMotionListener {
	private ImageView view;
	
	/**
	 * All six dispatch methods call this method, so changing its delegate changes the coordinates
	 * that every external listener sees.
	 */
	public MouseEvent toView(MouseEvent e) {
		return toView2(e);
	}
	/**
	 * Dispatch loops hold this lock while iterating. A listener must not register or unregister
	 * from inside its own callback, because the list would change during the for-each and its
	 * iterator would fail.
	 */
	private final Object m_Sync = new Object();
	private List<MouseListener> m_MouseListenerList = 
			Collections.synchronizedList(new ArrayList<MouseListener>());
	private List<MouseMotionListener> m_MouseMotionListenerList =
			Collections.synchronizedList(new ArrayList<MouseMotionListener>());
	/**
	 * The view and its parent must be non-null, since setComponent calls methods on the parent
	 * directly.
	 */
	public void setImageView(ImageView view) {
		this.view = view;
		setComponent(this.view.getParent());
	}
	/**
	 * Removing before adding keeps this listener attached only once when the same component is
	 * passed again.
	 */
	public void setComponent(Component component) {
		synchronized (m_Sync) {
			component.removeMouseListener(this);
			component.removeMouseMotionListener(this);
			component.addMouseMotionListener(this);
			component.addMouseListener(this);
		}
		
	}
	public MouseEvent toView0(MouseEvent e) {
		return e;
	}
	/**
	 * Adds the bounds offsets of the enclosing ImageControl and of its parent; for example,
	 * e.getX() 5, ImageControl x 10 and parent x 20 give 35. The source must be an
	 * ImageControl.ImagePanel, or the cast throws.
	 */
	public MouseEvent toView3(MouseEvent e) {
		ImageControl.ImagePanel panel = (ImageControl.ImagePanel) e.getSource();
		ImageControl ic = (ImageControl) panel.getParent();
		
		int x = e.getX() + ic.getBounds().x + ic.getParent().getBounds().x;
		int y = e.getY() + ic.getBounds().y + ic.getParent().getBounds().y;
		
		MouseEvent e2 = new MouseEvent(
				(Component) e.getSource(),
				e.getID(),
				e.getWhen(),
				e.getModifiers(),
				x,
				y,
				1,
				true				
			);
		
		
		return e2;
	}
	/**
	 * Example: x 250, offset.x 50 and zoom 2.0 give (250 - 50) / 2 = 100. The int cast truncates
	 * toward zero, so -1.5 becomes -1. Screen coordinates, click count, popup flag and button are
	 * copied unchanged.
	 */
	public MouseEvent toView2(MouseEvent e) {
		if(view == null) {
			System.out.println("ImageControlMouseListener::toView2() - view is null");
			return e;
		}
		
		double x = e.getX();
		double y = e.getY();
		double scale = view.getZoomFactor();
		Point offset = view.getOffset();
		int x2 = (int) ((x - offset.x)/scale);
		int y2 = (int) ((y - offset.y)/scale);
		
		double xos = e.getXOnScreen();
		double yos = e.getYOnScreen();
		
		
		MouseEvent e2 = new MouseEvent(
				e.getComponent(),
				e.getID(),
				e.getWhen(),
				e.getModifiers(),
				x2,
				y2,
				(int)xos,
				(int)yos,
				e.getClickCount(),
				e.isPopupTrigger(),
				e.getButton()
			);
		
		return e2;
	}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		synchronized (m_Sync) {
			MouseEvent ne = toView(e);
			for(MouseMotionListener mml : m_MouseMotionListenerList) {
				mml.mouseDragged(ne);
			}
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
		synchronized (m_Sync) {
			MouseEvent ne = toView(e);
			for(MouseMotionListener mml : m_MouseMotionListenerList) {
				mml.mouseMoved(ne);
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		synchronized (m_Sync) {
			MouseEvent ne = toView(e);
			for(MouseListener ml : m_MouseListenerList) {
				ml.mouseClicked(ne);
			}
		}		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		synchronized (m_Sync) {
			MouseEvent ne = toView(e);
			for(MouseListener ml : m_MouseListenerList) {
				ml.mousePressed(ne);
			}
		}		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		synchronized (m_Sync) {
			MouseEvent ne = toView(e);
			for(MouseListener ml : m_MouseListenerList) {
				ml.mouseReleased(ne);
			}
		}		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		synchronized (m_Sync) {
			MouseEvent ne = toView(e);
			for(MouseListener ml : m_MouseListenerList) {
				ml.mouseEntered(ne);
			}
		}		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		synchronized (m_Sync) {
			MouseEvent ne = toView(e);
			for(MouseListener ml : m_MouseListenerList) {
				ml.mouseExited(ne);
			}
		}		
	}

	/**
	 * All entries equal to ml are removed and ml is then appended, so it appears once and moves to
	 * the end of the dispatch order; for example, [a, b] plus a gives [b, a].
	 */
	public void registerExternalMouseListener(MouseListener ml) {
		synchronized (m_Sync) {
			
			List<MouseListener> remlist = new ArrayList<MouseListener>();
			for(MouseListener oml : m_MouseListenerList) {
				if(oml.equals(ml)) {
					remlist.add(oml);
				}
			}
			for(MouseListener rml : remlist) {
				m_MouseListenerList.remove(rml);
			}
			remlist.clear();
			if(m_MouseListenerList.contains(ml) == false) {
				m_MouseListenerList.add(ml);
			}
		}
	}
	public void registerExternalMouseListener(MouseMotionListener mml) {
		synchronized (m_Sync) {
			
			List<MouseMotionListener> remlist = new ArrayList<MouseMotionListener>();
			for(MouseMotionListener omml : m_MouseMotionListenerList) {
				if(omml.equals(mml)) {
					remlist.add(omml);
				}
			}
			for(MouseMotionListener rml : remlist) {
				m_MouseMotionListenerList.remove(rml);
			}
			remlist.clear();
			if(m_MouseMotionListenerList.contains(mml) == false) {
				m_MouseMotionListenerList.add(mml);
			}
		}
				

	}
	
	/**
	 * Because registration keeps at most one equal entry, this single remove clears it completely.
	 */
	public void unregisterExternalMouseListener(MouseListener ml) {
		synchronized (m_Sync) {
			m_MouseListenerList.remove(ml);
		}
	}
	public void unregisterExternalMouseListener(MouseMotionListener mml) {
		synchronized (m_Sync) {
			m_MouseMotionListenerList.remove(mml);
		}
	}
	
	/**
	 * Routes by event ID to this object's own handlers, so the event is converted and forwarded.
	 * Motion and wheel IDs match no case and are ignored.
	 */
	public void processMouseEvent(MouseEvent e) {
	    MouseListener listener = (MouseListener)this;
	    if (listener != null) {
			switch(e.getID()) {
			case MouseEvent.MOUSE_CLICKED:
			    listener.mouseClicked(e);
			    break;
			case MouseEvent.MOUSE_PRESSED:
			    listener.mousePressed(e);
			    break;
			case MouseEvent.MOUSE_RELEASED:
			    listener.mouseReleased(e);
			    break;
			case MouseEvent.MOUSE_ENTERED:
			    listener.mouseEntered(e);
			    break;
			case MouseEvent.MOUSE_EXITED:
			    listener.mouseExited(e);
			    break;
			}
	    }
	}
	

}
