package torrotor.ui;

import java.util.HashMap;

public class SliceViewOptionsGroup
{
	// view options of each individually set image by position;
	// options set to all images are in the common options
	protected HashMap<Integer,SliceViewOptions> m_ViewOpts;
	protected SliceViewOptions m_CommonViewOpts;
	
	String m_ModuleKey;	// for debugging purpose
	public SliceViewOptionsGroup(String moduleKey)
	{
		m_ModuleKey = moduleKey;
		
		// map of individual image view options
		m_ViewOpts = new HashMap<Integer, SliceViewOptions>();

		// common view options for all images in sub-slice group
		m_CommonViewOpts = new SliceViewOptions();
	}
	
	boolean m_Debug = false;

	/** Removes the given attribute from all individual image options.
	 * This is the way to erase individual changes one by one.
	 * 
	 * @param attribId
	 */
	public void clearSliceImageOptions(int attribId)
	{
		for(SliceViewOptions imageOpts: m_ViewOpts.values())
		{
			if(imageOpts != null)
				imageOpts.clear( attribId );
		}
		
	    if(m_Debug) System.out.println("clearSliceImageOptions" + " attribId:" + attribId + "\n" + this.toString());
	}
	
	public void setPanoramicAutofocus( boolean on ) {
		m_CommonViewOpts.setRenderMode( on ? RenderMode.REND_AUTOFOCUS : RenderMode.REND_NOREND );
		// Setting the common mode resets listed attributes of every image, so per-image overrides
		// do not mask it.
		clearSubSliceViewOptions();
	}
	public void setSubPanoramicAutofocus(int pos, boolean on ) {
		setSubRendMode(pos, on ? RenderMode.REND_AUTOFOCUS.ordinal() : RenderMode.REND_NOREND.ordinal());
	}
	public boolean getPanoramicAutofocus() {
		return m_CommonViewOpts.isRendModeOn(RenderMode.REND_AUTOFOCUS);
	}
	
	public void setSubRendMode(int pos, int rendMode)
	{
		// A missing entry is created and stored, so later lookups for this position return
		// non-null options.
		Integer posInteger = new Integer(pos);
		SliceViewOptions opts = m_ViewOpts.get(posInteger);
		if (opts==null)
		{
			opts = new SliceViewOptions();
		}
		opts.setRenderMode(rendMode);
		m_ViewOpts.put(posInteger, opts);
		if(m_Debug) System.err.println("setSubRendMode " + this.toString());
	}
	
	/** Clears the view attributes of every individual image option (m_ViewOpts)
	 * 
	 */
	private void clearSubSliceViewOptions()
	{
		for(SliceViewOptions imageOpts: m_ViewOpts.values())
		{
			if(imageOpts != null)
				imageOpts.clearViewAttribs();
		}
		return;
	}
		
	/** Common thickness for entire slice set
	 */
	public void setThickness(double thickness)
	{
		m_CommonViewOpts.setViewAttrib(45, thickness);
	}
	
	// thickness for specific image
	public void setSubThickness(int pos, double thickness)
	{
		Integer posInteger = new Integer(pos);
		SliceViewOptions opts = m_ViewOpts.get(posInteger);
		if (opts==null)
		{
			opts = new SliceViewOptions();
		}
		opts.setViewAttrib(45, thickness);
		m_ViewOpts.put(posInteger, opts);	
		if(m_Debug) System.err.println("setSubThickness " + this.toString());
	}
	
	/** Adds any value to sub-slice-map, more exact, to it's right slice view options class
	 * This won't affect common parameters.
	 * 
	 * @param pos
	 * @param attrib
	 * @param value
	 */
	public void setStoredSubViewValue(int pos, int attrib, double value)
	{
		Integer posInteger = new Integer(pos);
		SliceViewOptions opts = m_ViewOpts.get(posInteger);
		if (opts==null)
		{
			opts = new SliceViewOptions();
		}
		opts.setViewAttrib(attrib, value);
		m_ViewOpts.put(posInteger, opts);
		if(m_Debug) System.err.println("setStoredSubViewValue " + this.toString());
	}
	
	/** Sets a value in the options of the given sub-view, only if that sub-view
	 * already has attributes of its own
	 */
	public void adjustSubRend( int pos, int attrib, double value ) {
		SliceViewOptions opts = m_ViewOpts.get(pos);
		if ( opts!=null && opts.hasAttribs() )
		{
			opts.setViewAttrib(attrib, value);
		}
		// When no options exist for pos this stores a null value under that key; callers of
		// getSubSliceViewOptions must handle null.
		m_ViewOpts.put(pos, opts);
		if(m_Debug) System.err.println("adjustSubRend " + this.toString());
	}
	
	
	/**
	 * Returns the live object, or null when the position was never set.
	 */
	public SliceViewOptions getSubSliceViewOptions(int pos)
	{
		SliceViewOptions opts = m_ViewOpts.get( new Integer(pos) );
		if(m_Debug) System.err.println("SliceViewOptionsGroup:getSubSliceViewOptions id " + pos + " " + 
				(opts == null?"opts is NULL":opts.toString()
			) + "\n" + this.toString());
		return opts;
	}

	/**
	 * @return uniform view options
	 */
	public SliceViewOptions getSliceViewOptions()
	{
		// Returns the shared common object itself; changes made by the caller affect the group.
		return m_CommonViewOpts;
	}
	
	/** Compares current option group's unified parameters and individual parameters
	 * 
	 * @param index
	 * @return attributes of the given index's individual options that differ from the uniform ones
	 */
	public HashMap<Integer,Double> getAttribsDifferentFromCommon(int index)
	{
		SliceViewOptions opts = m_ViewOpts.get( index );
		// With no options for the index the result is an empty map.
		return m_CommonViewOpts.getAttribsDifferentFromThis(opts);
	}

	@Override
	public String toString()
	{
		String str="SliceViewOptionsGroup of module "+m_ModuleKey+"\n";
		str+="Common opts "+m_CommonViewOpts.toString()+"\n";
		for(Integer pos: m_ViewOpts.keySet())
		{
			SliceViewOptions sub = m_ViewOpts.get(pos);
			if(sub!=null)
				str+="position "+pos+"\n"+sub.toString();				
		}
		return str;
	}

}
