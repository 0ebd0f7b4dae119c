package sytavio.notes;

import java.awt.Point;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Iterator;

import sytavio.enums.MucosalAreaType;

/**
 * Represents the set of mucosal areas.
 */
public final class MucosalAreaSet implements Serializable 
{  
	static final long serialVersionUID = 1L;
	
	
	/**
	 * Valid area numbers are taken from the enum's range; asString walks from m_Min to m_Max, and
	 * the string constructor accepts 1 to m_Max.
	 */
	private final static int m_Min = MucosalAreaType.minInt(MucosalAreaType.class);
	private final static int m_Max = MucosalAreaType.maxInt(MucosalAreaType.class);

	/**
	 * Bit i set means the area whose intValue is i is selected. add and remove hand this same
	 * BitSet to the returned set, so both objects change together.
	 */
	private BitSet m_Set;
	
	/**
	 * Optional click point per selected area, keyed by intValue. An area can be selected and have
	 * no entry here.
	 */
	private Hashtable<Integer,Point> m_Points;
	
	public Point getPoint(int key)
	{
		return m_Points.get(key);
	}
	
	public BitSet getSet()
	{
		return m_Set;
	}
	
	/**
	 * Compares this selection with another one. if the selection lists contain the same entries the method
	 * will return 0. Otherwise it returns the difference of the entry counts, i.e. a positive value if this
	 * selection contains more entries and a negative value if the passed selection contains more entries.
	 * this can be used to sort MucosalAreaSets.
	 */
	public int compareTo(Object a)
	{
		if (a==null || !(a instanceof MucosalAreaSet))
			throw new IllegalArgumentException();
						
		MucosalAreaSet a1=(MucosalAreaSet)a;
				
		//the data in the selection 
		if (m_Set.equals(a1.m_Set))
			return 0;
		
		// Sets with equal counts but different members also give 0 here, so a 0 result does not
		// mean the sets are equal.
		return m_Set.cardinality()-a1.m_Set.cardinality();
	}
	
	/**
	 * Allows to iterate over the selection set.
	 */
	public Iterator iterator()
	{ 
		return new Iterator() 
		{ 
			int i; 
			// The iterator walks a copy, so a later change to m_Set does not change what is left
			// to visit. Areas come out in ascending intValue order.
			BitSet left=(BitSet)m_Set.clone(); 
			public boolean hasNext() 
			{ return !left.isEmpty(); } 
			public Object next() 
			{ 
				i=left.nextSetBit(0); 
				left.clear(i); 
				return MucosalAreaType.fromInt(MucosalAreaType.class, i); 
			} 
			public void remove() 
			{ 
				/* not implemented */ 
			} 
		};
	}
	
	public MucosalAreaSet()
	{
		m_Set=new BitSet(m_Max+2);
		m_Points=new Hashtable<Integer,Point>();
	}
	
	public MucosalAreaSet(MucosalAreaType nMucosal, Point pInfo)
	{
		m_Set=new BitSet(m_Max+2);
		m_Set.clear();
		m_Set.set(nMucosal.intValue());
		m_Points=new Hashtable<Integer,Point>();
		if (pInfo!=null)
			m_Points.put(nMucosal.intValue(), pInfo);
	}
	
	/**
	 * Compares this selection with o. The method will return true only if both sets share the same
	 * underlying selection data.
	 */
	public boolean equals(Object o)
	{
		if (o==null || !(o instanceof MucosalAreaSet))
			return false;
		// This compares identity, not content: two sets with the same bits are unequal unless they
		// hold the very same BitSet, as sets made by add or remove do.
		return this.m_Set==((MucosalAreaSet)o).m_Set;
	}
	
	/**
	 * Returns a hash code for this Object.
	 */
	public int hashCode()
	{
		return System.identityHashCode(m_Set);
	}
	
	/**
	 * Returns a MucosalAreaSet with the additional MucosalAreaType added. The returned set shares its
	 * selection data and points with this one.
	 * If MucosalAreaType is already in MucosalAreaSet, original MucosalAreaSet is returned.
	 */
	public MucosalAreaSet add(MucosalAreaType MucosalArea, Point pInfo)
	{
		if(m_Set.get(MucosalArea.intValue()))
			return this;
		else
		{
			MucosalAreaSet a=new MucosalAreaSet();
			a.m_Set=m_Set;
			a.m_Points=m_Points;
			// This changes m_Set of this object as well, because a.m_Set is the same BitSet.
			a.m_Set.set(MucosalArea.intValue());
			if (pInfo!=null)
				a.m_Points.put(MucosalArea.intValue(), pInfo);
			return a;
		}
	}
	
	/**
	 * Returns a MucosalAreaSet without the removed MucosalAreaType. The returned set shares its selection
	 * data and points with this one. If MucosalAreaType does not exist before removal, then
	 * original MucosalAreaSet is returned.
	 */
	public MucosalAreaSet remove(MucosalAreaType MucosalArea)
	{
		if(!m_Set.get(MucosalArea.intValue()))
			return this;
		else
		{
			// The new set shares the point table, so the points of every area still
			// selected are carried over to it; the removed area's point is dropped.
			MucosalAreaSet a=new MucosalAreaSet();
			a.m_Set=m_Set;
			a.m_Points=m_Points;
			a.m_Set.clear(MucosalArea.intValue());
			a.m_Points.remove(MucosalArea.intValue());
			return a;
		}
	}
	
	private String getSetAsString()
	{
		return m_Set.toString();
	}
	
	public boolean contains(MucosalAreaType nMucosal)
	{
		return m_Set.get(nMucosal.intValue());
	}
	
	public boolean isEmpty()
	{
		return m_Set.isEmpty();
	}
	
	/**
	 * Returns a string representation of this MucosalAreaSet.
	 */
	public String asString()
	{
		StringBuilder s=new StringBuilder(128);
		for(int i=m_Min; i<=m_Max; i++)
			if (m_Set.get(i))
			{
				MucosalAreaType nMucosal=MucosalAreaType.fromInt(MucosalAreaType.class, i);
				if(s.length()>0)
					s.append(',');
				s.append(nMucosal.toString(0));
			}
		return s.toString();
	}
	
	public String asByteString()
	{
		if (m_Set.isEmpty())
			return null;
		
		String arrStr="";
		// Output looks like "3.10.20,5.0.0," with one "area.x.y," group per selected area and a
		// trailing comma. An area with no point is written as 0.0.
		for(int i=0; i<m_Max+1; i++)
		{
			if (m_Set.get(i))
			{
				arrStr+=(i+".");
				if (m_Points.get(i)!=null)
				{
					Point p=m_Points.get(i);
					arrStr+=(p.x+".");
					arrStr+=(p.y+",");
				}
				else
					arrStr+=("0.0,");
			}
		}
		
		return arrStr;
	}
	
	/**
	 * Constructs a MucosalAreaSet from the passed string.
	 */
	public MucosalAreaSet(String arrStr)
	{
		m_Set=new BitSet(m_Max + 2);
		m_Points=new Hashtable<Integer,Point>();
		m_Set.clear();
		
		if (arrStr==null)
			return;
	
		// Only the text before the first ':' is read. Groups with fewer than three dot-separated
		// fields are skipped. A non-numeric field throws NumberFormatException out of the
		// constructor.
		String[] sections=arrStr.split(":");
		if (sections.length<1)
			return;
		
		String[] mucosalArr=sections[0].split(",");
		if (mucosalArr.length<1)
			return;
		
		for (String str:mucosalArr)
		{
			String[] mucosalValues=str.split("\\.");
			if (mucosalValues.length<3)
				continue;
			
			int mucosal=Integer.parseInt(mucosalValues[0]);
			if (mucosal<1 || mucosal>m_Max)
			{
				System.out.println("MucosalAreaSet:invalid mucosal area read from db");
				continue;
			}
			int x=Integer.parseInt(mucosalValues[1]);
			int y=Integer.parseInt(mucosalValues[2]);
			
			// Every area read back gets a Point, even 0,0, so a round trip through asByteString
			// adds points that were absent before.
			m_Set.set(mucosal);
			Point p=new Point(x,y);
			m_Points.put(mucosal, p);
		}
	}
}
