package sytavio.notes;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import sytavio.enums.AreaType;
import sytavio.enums.ToothSiteType;

/**
 * The set of areas (surfaces, root, crown, jaw ...) selected on one tooth site. AreaType values
 * are bit flags, so the set is kept as their OR-ed int, the form a note stores in its selection
 * attributes. A set is not changed once made: add and remove return a new set.
 */
public final class AreaSet implements Serializable, Comparable, Iterable<AreaType>
{
	/**
	 * Serialized sets written with another value can no longer be read back.
	 */
	static final long serialVersionUID = 1L;

	/** Order in which the crown surfaces are written, e.g. "MOD" */
	private static final AreaType[] m_SurfaceOrder = {
		AreaType.CROWN_MESIAL, AreaType.CROWN_OCCLUSAL, AreaType.CROWN_DISTAL,
		AreaType.CROWN_BUCCAL, AreaType.CROWN_LINGUAL };

	/** The OR-ed int values of the areas in the set */
	private int m_Set;

	/**
	 * Constructs an empty set.
	 */
	public AreaSet()
	{
		m_Set = 0;
	}

	/**
	 * Constructs a set of the one area.
	 */
	public AreaSet(AreaType area)
	{
		m_Set = area.intValue();
	}

	/**
	 * Constructs a set from OR-ed area values, as returned by asInt.
	 */
	public AreaSet(int areas)
	{
		m_Set = areas;
	}

	/**
	 * Returns the OR-ed int values of the areas in the set.
	 */
	public int asInt()
	{
		return m_Set;
	}

	public boolean isEmpty()
	{
		return m_Set == 0;
	}

	/**
	 * Returns true if all bits of the area are in the set.
	 */
	public boolean contains(AreaType area)
	{
		// An area whose value is 0 is never contained. Adding it returns a new set equal to this
		// one.
		return area.intValue() != 0 && (m_Set & area.intValue()) == area.intValue();
	}

	/**
	 * Returns a set with the area added; this set if the area is already in it.
	 */
	public AreaSet add(AreaType area)
	{
		if (contains(area))
			return this;
		return new AreaSet(m_Set | area.intValue());
	}

	/**
	 * Returns a set without the area; this set if the area is not in it.
	 */
	public AreaSet remove(AreaType area)
	{
		// Unlike contains, this clears any overlapping bits. For set 0b010 and area 0b110 the
		// result is 0.
		if ((m_Set & area.intValue()) == 0)
			return this;
		return new AreaSet(m_Set & ~area.intValue());
	}

	/**
	 * Iterates over the areas of the set, one per set bit, lowest bit first.
	 */
	public Iterator<AreaType> iterator()
	{
		return new Iterator<AreaType>()
		{
			int left = m_Set;
			public boolean hasNext()
			{ return left != 0; }
			public AreaType next()
			{
				if (left == 0)
					throw new NoSuchElementException();
				// For left 0b1010 this returns 0b0010, and then 0b1000 on the next call.
				int bit = Integer.lowestOneBit(left);
				left &= ~bit;
				return toArea(bit);
			}
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Returns the AreaType of a single bit; a bit without a constant gets a new AreaType.
	 */
	private static AreaType toArea(int bit)
	{
		try
		{
			// fromInt throws IllegalArgumentException for a value without a constant. Such bits
			// are still iterated and printed instead of failing.
			return (AreaType) AreaType.fromInt(AreaType.class, bit);
		}
		catch (IllegalArgumentException e)
		{
			return new AreaType(bit);
		}
	}

	/**
	 * Returns the letters of the areas on the given tooth, crown surfaces first in the order
	 * M, O, D, B, L (e.g. "MOD"), then the other areas that have a letter or name (AreaType's
	 * toString). Whole tooth, crown and root give no letter; the letters are the same on every
	 * tooth.
	 */
	public String asString(ToothSiteType tooth)
	{
		StringBuilder sb = new StringBuilder(8);
		int left = m_Set;
		for (AreaType surface : m_SurfaceOrder)
			if (contains(surface))
			{
				sb.append(surface.toString());
				// The written surface bits are cleared so that the loop below does not append them
				// again.
				left &= ~surface.intValue();
			}
		while (left != 0)
		{
			int bit = Integer.lowestOneBit(left);
			left &= ~bit;
			sb.append(toArea(bit).toString());
		}
		return sb.toString();
	}

	/**
	 * Orders sets by their int value; 0 only for equal sets.
	 */
	public int compareTo(Object a)
	{
		if (a == null || !(a instanceof AreaSet))
			throw new IllegalArgumentException();
		// Integer.compare is used because a subtraction could overflow when the high bit is set.
		return Integer.compare(m_Set, ((AreaSet)a).m_Set);
	}

	/**
	 * Two sets are equal if they hold the same areas.
	 */
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof AreaSet))
			return false;
		return m_Set == ((AreaSet)o).m_Set;
	}

	public int hashCode()
	{
		// This stays consistent with equals, which compares only m_Set.
		return m_Set;
	}

	public String toString()
	{
		return asString(ToothSiteType.NONE);
	}
}
