/*
 * Captures one pointer action: position, left and right buttons, Ctrl, Alt and Shift, click count,
 * a cube id and an optional map of named extra values. An instance is built from a Swing
 * MouseEvent or filled through setters, and readers then query this snapshot instead of the event.
 */
package torrotor.panoramic.tools;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.SwingUtilities;

public class UserActionAdapter
{
	private boolean m_LeftDown;
	private boolean m_RightDown;
	private boolean m_CTRLDown;
	private boolean m_ALTDown;
	private boolean m_ShiftDown;
	/**
	 * Defaults to one so a hand-built instance reads as a single click; the MouseEvent constructor
	 * overwrites it.
	 */
	private int m_ClickCnt = 1;	
	
	private Point m_Point;
	
	private int m_CubeId = 0;

	
	// special application extra params
	private HashMap<String, Object> extraParams;

	
	public UserActionAdapter()
	{
		m_Point = new Point();
	}

	/**
	 * Copies the event's state once; the cube id stays 0 and the extra params stay null.
	 */
	public UserActionAdapter(MouseEvent e)
	{
		m_Point = e.getPoint();
		m_LeftDown = SwingUtilities.isLeftMouseButton(e);
		m_RightDown = SwingUtilities.isRightMouseButton(e);
		m_CTRLDown = e.isControlDown();
		m_ALTDown	= e.isAltDown();
		m_ShiftDown	= e.isShiftDown();
		m_ClickCnt = e.getClickCount();
	}
	
	public void setCubeId(int n)
	{
		m_CubeId = n;
	}
	
	public int getCubeId()
	{
		return m_CubeId;
	}
	
	/**
	 * Keeps the given reference, so a later setPoint(x, y) also changes the caller's Point,
	 * whereas getPoint always returns a copy.
	 */
	public void setPoint(Point pt)
	{
		m_Point = pt;
	}
	
	public void setPoint(int x, int y)
	{
		m_Point.x = x;
		m_Point.y = y;
	}
	
	public Point getPoint()
	{
		return new Point(m_Point);
	}
	
	public int getX()
	{
		return m_Point.x;
	}
	
	public int getY()
	{
		return m_Point.y;
	}
	
	public void setLeftDown(boolean down)
	{
		m_LeftDown = down;
	}
	
	public boolean isLeftDown()
	{
		return m_LeftDown;
	}

	public void setRightDown(boolean down)
	{
		m_RightDown = down;
	}
	
	public boolean isRightDown()
	{
		return m_RightDown;
	}

	public void setControlDown(boolean down)
	{
		m_CTRLDown = down;
	}
	
	public boolean isControlDown()
	{
		return m_CTRLDown;
	}
	
	public void setAltDown(boolean down)
	{
		m_ALTDown = down;
	}
	
	public boolean isAltDown()
	{
		return m_ALTDown;
	}
	
	public void setShiftDown(boolean down)
	{
		m_ShiftDown = down;
	}
	
	public boolean isShiftDown()
	{
		return m_ShiftDown;
	}
	
	public void setClickCount(int ClickCnt)
	{
		m_ClickCnt = ClickCnt;
	}
	
	public int getClickCount()
	{
		return m_ClickCnt;
	}
	
	/**
	 * Shift state, click count, cube id and extra params are left out.
	 */
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("x:");
		s.append(m_Point.x);		
		s.append(" y: ");
		s.append(m_Point.y);
		s.append(" ML:");
		s.append(m_LeftDown);
		s.append(" MR:");
		s.append(m_RightDown);
		s.append(" ALT:");
		s.append(m_ALTDown);
		s.append(" CTRL:");
		s.append(m_CTRLDown);
				
		return s.toString();
	}

	public HashMap<String, Object> getExtraParams() {
		return extraParams;
	}

	public void setExtraParams(HashMap<String, Object> extraParams) {
		this.extraParams = extraParams;
	}
	
	public Object getExtraParam(String key)
	{
		return (extraParams == null ? null : extraParams.get(key));
	}

	/**
	 * Creates the map on first use, so getExtraParams returns null until a value is stored here or
	 * a map is passed in.
	 */
	public void setExtraParam(String key, Object param)
	{
		if (extraParams == null) {
			extraParams = new HashMap<String, Object>();
		}
		
		extraParams.put(key, param);
	}
	
	/**
	 * Returns false when there is no map, when the key is missing or maps to null, and when the
	 * value is not a Boolean, such as the string "true".
	 */
	public boolean getBooleanExtraParam(String key)
	{
		if(extraParams == null)
			return false;
		else if(extraParams.get(key) == null)
			return false;
		else {			
			Object o = extraParams.get(key);
			if(o instanceof Boolean)
				return (((Boolean)o).booleanValue());
			else
				return false;
		}
	}
	
}
