package sellemex.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Holds one stored 3D view (View3d) with its attributes, its sub views (child views stored with
 * this view's id as parent) and the views of other images of a group shown with it (sub image
 * views, by position). Status 1 is active, 3 deleted.
 */
public class CView3d implements Serializable
{
	private View3d m_View3d;
	private LinkedList<ViewAttrib> m_ViewAttributes = new LinkedList<ViewAttrib>();
	/**
	 * Both stay null until the first add or set, so getSubViews can return null; hasSubViews and
	 * the lookups allow for that.
	 */
	private LinkedList<CView3d> m_SubViews;
	private HashMap<Integer, CView3d> m_SubImageViews;

	public CView3d(View3d _view3d)
	{
		m_View3d = _view3d;
	}

	public View3d getView3d()
	{
		return m_View3d;
	}

	/** True when the view, an attribute or a sub view changed since it was stored. */
	public boolean isDirty()
	{
		// Sub views are checked recursively, but the sub image views are not checked.
		if (m_View3d.isDirty())
			return true;
		for (ViewAttrib a : m_ViewAttributes)
		{
			if (a.isDirty())
				return true;
		}
		if (m_SubViews != null)
		{
			for (CView3d v : m_SubViews)
			{
				if (v.isDirty())
					return true;
			}
		}
		return false;
	}

	/** True when the view has an id from the database. */
	public boolean storedToDB()
	{
		// An id of 0 or less means the view was never stored.
		return m_View3d.getViewID() > 0;
	}

	/** Marks the view deleted (status 3). */
	public void setDeleted()
	{
		m_View3d.setStatus(3);
	}

	public int getViewID()
	{
		return m_View3d.getViewID();
	}

	public void setImageID(int _imageID)
	{
		m_View3d.setImageID(_imageID);
	}

	public int getStatus()
	{
		return m_View3d.getStatus();
	}

	public void setStatus(int _status)
	{
		m_View3d.setStatus(_status);
	}

	public String getViewName()
	{
		return m_View3d.getViewName();
	}

	public void setViewName(String _name)
	{
		m_View3d.setViewName(_name);
	}

	public int getViewType()
	{
		return m_View3d.getViewType();
	}

	public void setViewType(int _type)
	{
		m_View3d.setViewType(_type);
	}

	public int getGroupID()
	{
		return m_View3d.getGroupID();
	}

	public void setGroupID(int _groupID)
	{
		m_View3d.setGroupID(_groupID);
	}

	public double getViewGamma()
	{
		return m_View3d.getViewGamma();
	}

	public void setViewGamma(double _gamma)
	{
		m_View3d.setViewGamma(_gamma);
	}

	public void setSliceX(int _slice)
	{
		m_View3d.setSliceX(_slice);
	}

	public void setSliceY(int _slice)
	{
		m_View3d.setSliceY(_slice);
	}

	public void setSliceZ(int _slice)
	{
		m_View3d.setSliceZ(_slice);
	}

	// ---- attributes --------------------------------------------------------------------------

	public LinkedList<ViewAttrib> getViewAttributes()
	{
		return m_ViewAttributes;
	}

	/** Replaces the attributes; null leaves the view without any. */
	public void setViewAttributes(LinkedList<ViewAttrib> _attributes)
	{
		// Never null afterwards, so the loops over the attributes need no null check.
		m_ViewAttributes = _attributes != null ? _attributes : new LinkedList<ViewAttrib>();
	}

	public void addViewAttribute(ViewAttrib _attribute)
	{
		m_ViewAttributes.add(_attribute);
	}

	/**
	 * First attribute of the given type, or null.
	 */
	public ViewAttrib getViewAttribute(int _type)
	{
		for (ViewAttrib a : m_ViewAttributes)
		{
			if (a.getAttribType() == _type)
				return a;
		}
		return null;
	}

	/**
	 * First attribute of the given type stored under the given module key, or null.
	 */
	public ViewAttrib getViewAttribute(int _type, String _moduleKey)
	{
		for (ViewAttrib a : m_ViewAttributes)
		{
			// A null module key matches only attributes without one. equals is called on the given
			// key, so a null stored key cannot throw.
			if (a.getAttribType() == _type && (_moduleKey == null ? a.getModuleKey() == null : _moduleKey.equals(a.getModuleKey())))
				return a;
		}
		return null;
	}

	/**
	 * All attributes of the given type, in stored order (empty list when none).
	 */
	public LinkedList<ViewAttrib> getViewAttributeList(int _type)
	{
		LinkedList<ViewAttrib> list = new LinkedList<ViewAttrib>();
		for (ViewAttrib a : m_ViewAttributes)
		{
			if (a.getAttribType() == _type)
				list.add(a);
		}
		return list;
	}

	// ---- sub views ---------------------------------------------------------------------------

	/** Sub views, or null when there are none. */
	public LinkedList<CView3d> getSubViews()
	{
		return m_SubViews;
	}

	public boolean hasSubViews()
	{
		return m_SubViews != null && !m_SubViews.isEmpty();
	}

	public void addSubView(CView3d _view)
	{
		if (m_SubViews == null)
			m_SubViews = new LinkedList<CView3d>();
		m_SubViews.add(_view);
	}

	/** First sub view of the given view type, or null. */
	public CView3d getSubView(int _viewType)
	{
		if (m_SubViews != null)
		{
			for (CView3d v : m_SubViews)
			{
				if (v.getViewType() == _viewType)
					return v;
			}
		}
		return null;
	}

	public boolean hasSubView(int _viewType)
	{
		return getSubView(_viewType) != null;
	}

	/**
	 * Removes the sub views of the given view type; the stored ones are kept, marked deleted, so
	 * the deletion can be stored.
	 */
	public void deleteSubViews(int _viewType)
	{
		if (m_SubViews == null)
			return;
		// Views are collected first and taken out after the loop, because removing inside the
		// for-each would throw ConcurrentModificationException.
		LinkedList<CView3d> remove = new LinkedList<CView3d>();
		for (CView3d v : m_SubViews)
		{
			if (v.getViewType() != _viewType)
				continue;
			if (v.storedToDB())
				v.setDeleted();
			else
				remove.add(v);
		}
		// removeAll drops every entry equal to a collected view, duplicates included.
		m_SubViews.removeAll(remove);
	}

	// ---- sub image views ---------------------------------------------------------------------

	/** The view of another image shown at the given position with this view, or null. */
	public CView3d getSubImageView(int _position)
	{
		// Positions are map keys, so they need not be contiguous; a position never set gives null.
		return m_SubImageViews == null ? null : m_SubImageViews.get(_position);
	}

	public boolean hasSubImageViews(int _position)
	{
		return getSubImageView(_position) != null;
	}

	public void setSubImageView(int _position, CView3d _view)
	{
		if (m_SubImageViews == null)
			m_SubImageViews = new HashMap<Integer, CView3d>();
		m_SubImageViews.put(_position, _view);
	}

	/**
	 * True when the given view of another image belongs with this one: both in the same image
	 * group (non-zero group id) under the same view name.
	 */
	public boolean isSubImageViewOfThisView(View3d _view)
	{
		// Group id 0 means no group, so two ungrouped views never match. A null view name never
		// matches either.
		return _view.getGroupID() != 0 && _view.getGroupID() == m_View3d.getGroupID()
				&& _view.getViewName() != null && _view.getViewName().equals(m_View3d.getViewName());
	}
}
