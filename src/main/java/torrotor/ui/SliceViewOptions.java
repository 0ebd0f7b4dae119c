/*
 * Keeps view attributes as a map from integer attribute id to Double, where a missing key means
 * the attribute is unset. Attribute 53 holds the render mode as an enum ordinal, so the
 * render-mode methods are shortcuts over setViewAttrib and getViewAttrib. The two id arrays choose
 * which keys clearViewAttribs removes and which keys renderingIsEqual compares.
 */
package torrotor.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SliceViewOptions
{
	public static final int[] SLICEVIEWOPTS = {
												45,
												46,
												48,
												49,
												51,
												52,
												53 };
	/**
	 * Subset of SLICEVIEWOPTS without 45 and 46, so those two ids never affect renderingIsEqual.
	 */
	public static final int[] RENDERING_SLICEVIEWOPTS = {
		48,
		49,
		51,
		52,
		53 };
	
	protected HashMap<Integer,Double> m_viewAttribs;
		
	public SliceViewOptions()
	{
		m_viewAttribs = new HashMap<Integer, Double>();
	}
	
	@Override
	public SliceViewOptions clone()
	{
		SliceViewOptions cl = new SliceViewOptions();
		// HashMap.clone copies the entries but shares the Double values; Doubles are immutable, so
		// the copy can be changed without touching this object.
		cl.m_viewAttribs = (HashMap<Integer, Double>) this.m_viewAttribs.clone();
		return cl;
	}

	/** Compares the other view options with this and returns attribute
	 * 
	 * @param sliceViewOptions
	 * @return Attributes different from ``this`` SliceViewOptions
	 */
	public HashMap<Integer,Double> getAttribsDifferentFromThis(SliceViewOptions sliceViewOptions)
	{
		// Only the argument's non-null entries are reported, so keys set only in this are ignored.
		// Example: this {45:1.0} and argument {45:2.0, 48:0.0} give {45:2.0, 48:0.0}.
		HashMap<Integer,Double> diffAttribs = new HashMap<Integer, Double>();
		
		if(sliceViewOptions == null)
		{
			return diffAttribs;
		}
		
		for (Map.Entry<Integer, Double> item : sliceViewOptions.m_viewAttribs.entrySet() )
		{
	         Integer key = item.getKey();
	         Double value = item.getValue();

	         if (value != null)
	         {
	        	Double val = m_viewAttribs.get(key);
	        	if (val != null)
	        	{
	        		if (!value.equals(val))
	        			diffAttribs.put(key, value);

	        	}
	        	else
	        	{
	        		diffAttribs.put(key, value);
	        	}
	         }
	    }

		return diffAttribs;
	}
	
	public void setRenderMode( RenderMode mode ) {
		setViewAttrib(53, (double)mode.ordinal());
	}
	public void setRenderMode( int mode ) {
		setViewAttrib(53, (double)mode);
	}

	public RenderMode getRenderMode() {
		Double val = getViewAttrib(53);
		// When attribute 53 is unset, the result is REND_NOREND; a stored value is truncated to
		// int before RenderMode.fromIndex.
		return val != null ? RenderMode.fromIndex((int)val.doubleValue()) : RenderMode.REND_NOREND;
	}
	
	public void setViewAttrib(int attrib, double value){
		m_viewAttribs.put(new Integer(attrib), value);
	}

	public Double getViewAttrib(int attrib){
		if (m_viewAttribs.containsKey(new Integer(attrib)))
			return m_viewAttribs.get(new Integer(attrib));
		else
			return null;
	}
	
	public boolean isRendModeOn( RenderMode mode ) {
		return ( getRenderMode() == mode );
	}
	
	/**
	 * Tells whether the rendering related attributes of both options are equal
	 */
	public boolean renderingIsEqual(SliceViewOptions other)
	{
		for(int i: RENDERING_SLICEVIEWOPTS)
		{
			// Objects.equals treats an id unset on both sides as equal.
			if(!Objects.equals(this.getViewAttrib(i), other.getViewAttrib(i)))
				return false;
		}
		
		return true;
	}
	
	public void clearViewAttribs()
	{
		// Ids outside SLICEVIEWOPTS stay in the map, unlike clear(), which empties it.
		for(int attribId: SLICEVIEWOPTS)
		{
			clear(attribId);
		}
		return;
	}
	
	public boolean hasAttribs()
	{
		return !m_viewAttribs.isEmpty();
	}
	
	public void clear(int attribId)
	{
		m_viewAttribs.remove( attribId );
	}
	
	public void clear()
	{
		m_viewAttribs.clear();
	}

	@Override
	public String toString()
	{
		String str="SliceViewOptions\n";
		for (Map.Entry<Integer, Double> item : m_viewAttribs.entrySet() )
		{
	        Integer key = item.getKey();
	        Double value = item.getValue();
			str+="key "+key+" value "+value+"\n";
	    }
		return str;
	}

}
