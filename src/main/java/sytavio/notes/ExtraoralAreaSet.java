package sytavio.notes;

import java.awt.Point;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Iterator;

import sytavio.enums.ExtraoralAreaType;

/**
 * Represents the set of extraoral areas, with the point clicked on each area if any. The
 * counterpart of MucosalAreaSet; in a note's selection attribute both are stored in one string,
 * "mucosal:extraoral".
 */
public final class ExtraoralAreaSet implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * These are the bounds that area numbers read from a stored string must lie within.
	 */
	private final static int m_Min = ExtraoralAreaType.minInt(ExtraoralAreaType.class);
	private final static int m_Max = ExtraoralAreaType.maxInt(ExtraoralAreaType.class);

	/** Bit i set means the area whose intValue is i is selected */
	private BitSet m_Set;

	/** Optional click point per selected area, keyed by intValue */
	private Hashtable<Integer,Point> m_Points;

	/**
	 * Constructs an empty set.
	 */
	public ExtraoralAreaSet()
	{
		// The size is only a hint; the BitSet grows when a higher bit is set.
		m_Set=new BitSet(m_Max+2);
		m_Points=new Hashtable<Integer,Point>();
	}

	/**
	 * Constructs a set of one area with its point (may be null).
	 */
	public ExtraoralAreaSet(ExtraoralAreaType area, Point pInfo)
	{
		this();
		m_Set.set(area.intValue());
		if (pInfo!=null)
			m_Points.put(area.intValue(), pInfo);
	}

	/**
	 * Constructs a set from the string a note stores, "mucosal:extraoral", reading the part after
	 * the ':' written by asByteString: "area.x.y," per area. A null string or missing part gives an
	 * empty set.
	 */
	public ExtraoralAreaSet(String arrStr)
	{
		this();
		if (arrStr==null)
			return;

		// sections[0], the mucosal part, is ignored. "x:3.10.20,5.0.0," gives areas 3 and 5 with
		// points (10,20) and (0,0).
		String[] sections=arrStr.split(":");
		if (sections.length<2)
			return;

		// split drops the empty entry after the trailing comma. Entries with fewer than three
		// parts are skipped.
		for (String str:sections[1].split(","))
		{
			String[] values=str.split("\\.");
			if (values.length<3)
				continue;

			// A part that is not a number throws NumberFormatException out of the constructor.
			int area=Integer.parseInt(values[0]);
			if (area<m_Min || area>m_Max)
			{
				System.out.println("ExtraoralAreaSet:invalid extraoral area read from db");
				continue;
			}
			m_Set.set(area);
			// An area written without a point ("0.0") is read back with point (0,0), not null.
			m_Points.put(area, new Point(Integer.parseInt(values[1]), Integer.parseInt(values[2])));
		}
	}

	public Point getPoint(int key)
	{
		return m_Points.get(key);
	}

	/**
	 * This is the live BitSet, so changes to it change this set, unlike add and remove, which work
	 * on copies.
	 */
	public BitSet getSet()
	{
		return m_Set;
	}

	/**
	 * Returns 0 if both sets hold the same areas, otherwise the difference of the area counts.
	 */
	public int compareTo(Object a)
	{
		if (a==null || !(a instanceof ExtraoralAreaSet))
			throw new IllegalArgumentException();
		ExtraoralAreaSet a1=(ExtraoralAreaSet)a;
		if (m_Set.equals(a1.m_Set))
			return 0;
		return m_Set.cardinality()-a1.m_Set.cardinality();
	}

	/**
	 * Iterates over the selected ExtraoralAreaTypes in ascending intValue order.
	 */
	public Iterator iterator()
	{
		return new Iterator()
		{
			// The iterator works on a clone, so iterating leaves the set unchanged.
			BitSet left=(BitSet)m_Set.clone();
			public boolean hasNext()
			{ return !left.isEmpty(); }
			public Object next()
			{
				int i=left.nextSetBit(0);
				left.clear(i);
				return ExtraoralAreaType.fromInt(ExtraoralAreaType.class, i);
			}
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Two sets are equal if they hold the same areas.
	 */
	public boolean equals(Object o)
	{
		if (o==null || !(o instanceof ExtraoralAreaSet))
			return false;
		return m_Set.equals(((ExtraoralAreaSet)o).m_Set);
	}

	public int hashCode()
	{
		return m_Set.hashCode();
	}

	/**
	 * Returns a set with the area (and its point, if not null) added; this set if the area is
	 * already in it.
	 */
	public ExtraoralAreaSet add(ExtraoralAreaType area, Point pInfo)
	{
		// An area already in the set keeps its old point, and the new one is dropped.
		if (m_Set.get(area.intValue()))
			return this;
		ExtraoralAreaSet a=copy();
		a.m_Set.set(area.intValue());
		if (pInfo!=null)
			a.m_Points.put(area.intValue(), pInfo);
		return a;
	}

	/**
	 * Returns a set without the area; this set if the area is not in it.
	 */
	public ExtraoralAreaSet remove(ExtraoralAreaType area)
	{
		if (!m_Set.get(area.intValue()))
			return this;
		ExtraoralAreaSet a=copy();
		a.m_Set.clear(area.intValue());
		a.m_Points.remove(area.intValue());
		return a;
	}

	private ExtraoralAreaSet copy()
	{
		ExtraoralAreaSet a=new ExtraoralAreaSet();
		a.m_Set=(BitSet)m_Set.clone();
		// The map is copied but the Point objects are shared with this set.
		a.m_Points=new Hashtable<Integer,Point>(m_Points);
		return a;
	}

	public boolean contains(ExtraoralAreaType area)
	{
		return m_Set.get(area.intValue());
	}

	public boolean isEmpty()
	{
		return m_Set.isEmpty();
	}

	/**
	 * Returns the names of the areas, comma separated, e.g. "scalp left,nose right".
	 */
	public String asString()
	{
		StringBuilder s=new StringBuilder(128);
		for (int i=m_Set.nextSetBit(0); i>=0; i=m_Set.nextSetBit(i+1))
		{
			ExtraoralAreaType area=ExtraoralAreaType.fromInt(ExtraoralAreaType.class, i);
			if (s.length()>0)
				s.append(',');
			s.append(area.toString(0));
		}
		return s.toString();
	}

	/**
	 * Returns the areas as "area.x.y," per area (0.0 for an area without point), null for an empty
	 * set; read back by the string constructor.
	 */
	public String asByteString()
	{
		if (m_Set.isEmpty())
			return null;
		StringBuilder s=new StringBuilder();
		for (int i=m_Set.nextSetBit(0); i>=0; i=m_Set.nextSetBit(i+1))
		{
			Point p=m_Points.get(i);
			s.append(i).append('.');
			if (p!=null)
				s.append(p.x).append('.').append(p.y).append(',');
			else
				s.append("0.0,");
		}
		return s.toString();
	}
}
