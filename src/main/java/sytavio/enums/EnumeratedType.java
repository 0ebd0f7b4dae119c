/*
 * Builds typesafe enumerations from plain classes: each subclass constant, as it is constructed
 * during that subclass's static initialization, registers itself in a per-class EnumerationClass
 * held in a static map. That registry links the constants in declaration order for next(), tracks
 * the lowest and highest int, and answers lookups by int and, through reflection over declared
 * field names, by name. Serialization writes both the int and the field name, and readResolve maps
 * each read copy back onto the registered instance.
 */
package sytavio.enums;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;

public class EnumeratedType implements Serializable, Comparable {
	private static final long serialVersionUID = 2L;

	/**
	 * Replaces a deserialized copy with the registered instance, so == keeps working: the one of
	 * the written name, else the one of the int. It throws IllegalArgumentException if the int is
	 * not registered.
	 */
	Object readResolve() throws ObjectStreamException {
		// A name with no matching field, such as the "?" written for an instance held by no field,
		// makes fromString return null, so the int decides.
		EnumeratedType named = (m_Name != null) ? fromString(this.getClass(), m_Name) : null;
		return (named != null) ? named : fromInt(this.getClass(), this.m_Value);
	}

	/** Writes the constant's name beside the int, as constants of a class may share an int. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		ObjectOutputStream.PutField fields = out.putFields();
		fields.put("m_Value", m_Value);
		// asString gives the first declared field that holds this instance, or "?" when none does.
		fields.put("m_Name", asString());
		out.writeFields();
	}

	@Override
	public int hashCode() {
		// Equal ints give equal hashes, but equals is not overridden, so two constants sharing an
		// int stay distinct map keys.
		return m_Value;
	}

	/**
	 * Reading a static field through reflection runs the class's static initializer, which
	 * constructs and registers its constants; the class must declare serialVersionUID, otherwise
	 * only a stack trace is printed and nothing registers.
	 */
	private static final void initClass(Class cl) {
		try {
			final Field field = cl.getDeclaredField("serialVersionUID");//so class would be initialized
			final boolean accessible = field.isAccessible();
			field.setAccessible(true);
			field.getLong(null);
			field.setAccessible(accessible);

		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The registry fills only when the class's constants are constructed, so a missing entry
	 * forces initialization and a second lookup; for CrownStateType this returns 3 and minInt
	 * returns 1.
	 */
	public static final int maxInt(Class c) {
		EnumerationClass ec = (EnumerationClass) m_EnumClasses.get(c);
		if (ec == null) {
			initClass(c);
			ec = (EnumerationClass) m_EnumClasses.get(c);
		}
		return ec.m_MaxInt;
	}

	public static final int minInt(Class c) {
		EnumerationClass ec = (EnumerationClass) m_EnumClasses.get(c);
		if (ec == null) {
			initClass(c);
			ec = (EnumerationClass) m_EnumClasses.get(c);
		}
		return ec.m_MinInt;
	}

	public static final EnumeratedType first(Class c) {
		EnumerationClass ec = (EnumerationClass) m_EnumClasses.get(c);
		if (ec == null) {
			initClass(c);
			ec = (EnumerationClass) m_EnumClasses.get(c);
		}
		return ec.m_First;
	}

	public final int intValue() {
		return m_Value;
	}

	/**
	 * Follows declaration order, not int order, and is null after the last constant registered.
	 */
	public final EnumeratedType next() {
		return m_Next;
	}

	/**
	 * Creates an empty registry on first use; the name and int lookups call this too, and
	 * constants constructed later join that same registry.
	 */
	private static EnumerationClass getEnumerationClass(Class c) {
		EnumerationClass ec = (EnumerationClass) m_EnumClasses.get(c);
		if (ec == null) {
			ec = new EnumerationClass(c);
			m_EnumClasses.put(c, ec);
		}
		return ec;
	}

	protected EnumeratedType(int p_value) {
		EnumerationClass ec = getEnumerationClass(this.getClass());
		// Must be set before register, which reads the int to index the constant and update the
		// bounds.
		this.m_Value = p_value;
		ec.register(this);
	}

	protected EnumeratedType() {
		EnumerationClass ec = getEnumerationClass(this.getClass());
		// Takes one past the highest int registered so far: in TestEnum, V0 gets 0, and V3, after
		// V2 with 2, gets 3.
		this.m_Value = ec.nextFreeValue();
		ec.register(this);
	}

	public String asString() {
		EnumerationClass ec = getEnumerationClass(this.getClass());
		return ec.asString(this);
	}

	public static EnumeratedType fromString(Class c, String p_name) {
		EnumerationClass ec = getEnumerationClass(c);
		return ec.fromString(p_name);
	}

	@Override
	public int compareTo(Object p_s) {
		int o;
		if (p_s == null) {
			throw new NullPointerException();
		}
		if (p_s instanceof EnumeratedType) {
			o = ((EnumeratedType) p_s).m_Value;
		}
		else {
			throw new IllegalArgumentException();
		}
		// Returns -1 when the argument's int is smaller, so FULL_CAST (1) compared with CERAMIC
		// (2) gives 1, and a sort by this order puts higher ints first.
		if (o < m_Value) {
			return -1;
		}
		if (o > m_Value) {
			return 1;
		}
		/* 0 means equal value, can have instancess distinct by name ... */
		return 0;
	}

	/**
	 * Throws IllegalArgumentException, with the int as its message, when no constant of class c
	 * was registered with v.
	 */
	protected static EnumeratedType fromInt(Class c, int v) {
		EnumerationClass ec = getEnumerationClass(c);
		return ec.fromInt(v);
	}

	/**
	 * Transient because readResolve replaces the stream copy with the registered instance, which
	 * already holds its link.
	 */
	private transient EnumeratedType m_Next;/* next declared value of the same enumerated type */
	private int m_Value;

	/** The constant's name as read from a stream; null in a stream written without it. */
	private String m_Name;

	/**
	 * Only prints on failure and never throws, so main carries on past a failed check.
	 */
	private static void Assert(boolean p_Condition) {
		if (!p_Condition) {
			System.out.println("Test failure" + p_Condition);
		}
	}

	/**
	 * One registry per concrete class, keyed by getClass(), so ints of different enumerations
	 * never collide.
	 */
	static private HashMap m_EnumClasses = new HashMap(32, 0.75F);

	private static class TestEnum extends EnumeratedType {

		public static final TestEnum V0 = new TestEnum();

		public static final TestEnum V1 = new TestEnum(1);

		public static final TestEnum V2 = new TestEnum(2);

		public static final TestEnum V3 = new TestEnum();

		public static final TestEnum V4 = new TestEnum(4);

		private TestEnum() {
		}

		private TestEnum(int v) {
			super(v);
		}
	}

	private static final class EnumerationClass {

		int m_MaxInt = Integer.MIN_VALUE;

		int m_MinInt = Integer.MAX_VALUE;

		/**
		 * Head and tail of the declaration-order list that register extends through m_Next.
		 */
		EnumeratedType m_First;

		EnumeratedType m_Last;

		Class m_Class;

		HashMap m_EnumToStringCache = new HashMap(64, 0.75F);

		HashMap m_intToEnumCache = new HashMap(64, 0.75F);

		HashMap m_StringToEnumCache = new HashMap(64, 0.75F);

		int m_NextFreeInt = 0;

		public EnumerationClass(Class c) {
			this.m_Class = c;
		}

		public EnumeratedType fromString(String p_value) {
			EnumeratedType et;
			try {
				et = (EnumeratedType) m_StringToEnumCache.get(p_value);

				if (et != null) {
					return et;
				}

				// Matches any declared field name, so an alias such as ConditionLocationType.FIRST
				// resolves to the constant it holds.
				Field[] fields = this.m_Class.getDeclaredFields();

				for (int i = 0; i < fields.length; i++) {
					Field f = fields[i];
					if (f.getName().equals(p_value)) {
						et = (EnumeratedType) f.get(null);

						m_StringToEnumCache.put(p_value, et);

						return et;
					}
				}
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			return null;
		}

		public String asString(Object p_o) {
			String s;
			try {
				s = (String) m_EnumToStringCache.get(p_o);

				if (s != null) {
					return s;
				}

				Field[] fields = this.m_Class.getDeclaredFields();

				// get ignores its object argument for static fields, so each field's value is
				// compared by identity; when two fields hold the instance, the one reflection
				// lists first wins, and reflection promises no order.
				for (int i = 0; i < fields.length; i++) {
					Field f = fields[i];

					boolean accessible = f.isAccessible();
					f.setAccessible(true);
					Object o = f.get(p_o);

					if (o == p_o) {
						s = f.getName();

						m_EnumToStringCache.put(p_o, s);
						return s;
					}
					f.setAccessible(accessible);
				}
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			// An instance that no declared field holds gets "?", and that result is not cached.
			return "?";
		}

		private int nextFreeValue() {
			return m_NextFreeInt;
		}

		public EnumeratedType fromInt(int p_value) {
			Object p_key = new Integer(p_value);

			Object p_Enum = m_intToEnumCache.get(p_key);

			if (p_Enum == null) {
				throw new IllegalArgumentException(new Integer(p_value).toString());
			}

			return (EnumeratedType) p_Enum;
		}

		public void register(EnumeratedType p_et) {

			Object p_key = new Integer(p_et.m_Value);

			Object p_ignore = m_intToEnumCache.get(p_key);
			if (p_ignore != null) {

			}

			// For CrownKindType, TEMPORARY (8) raises the next free int from 1 to 9, and FULL_CAST
			// (1) then leaves it at 9.
			if (p_et.m_Value >= m_NextFreeInt) {
				m_NextFreeInt = p_et.m_Value + 1;
			}

			if (p_et.m_Value < m_MinInt) {
				m_MinInt = p_et.m_Value;
			}
			if (p_et.m_Value > m_MaxInt) {
				m_MaxInt = p_et.m_Value;
			}

			// A repeated int replaces the earlier constant here, yet both stay linked through
			// next(); ClipRootType's 41 thus resolves to PERM_FILLING_FULL_DISTAL.
			m_intToEnumCache.put(p_key, p_et);
			/*
			 * can't help that class EnumeratedType is extendable and we can't detect its end
			 */

			if (m_Last != null) {
				// Links the previous constant to this one, so next() of the newest constant stays
				// null until another one registers.
				m_Last.m_Next = p_et;
			}

			if (m_First == null) {
				m_First = p_et;
			}

			m_Last = p_et;
		}

		@Override
		public int hashCode() {
			return m_Class.hashCode();
		}

		@Override
		public boolean equals(Object p_other) {
			return this == p_other;
		}
	}

	/**
	 * Checks int assignment, declaration-order linking, lookup by int and a serialization round
	 * trip that must return the same instances; a failure prints a line instead of stopping.
	 */
	public static void main(final String[] argv) {
		final EnumeratedType.TestEnum v1 = EnumeratedType.TestEnum.V1;
		final EnumeratedType.TestEnum v2 = EnumeratedType.TestEnum.V2;
		final EnumeratedType.TestEnum v3 = EnumeratedType.TestEnum.V3;
		final EnumeratedType.TestEnum newV1 = EnumeratedType.TestEnum.V1;

		EnumeratedType.Assert(v1 != v2);
		EnumeratedType.Assert(v1 == newV1);

		EnumeratedType.Assert(EnumeratedType.TestEnum.V0.intValue() == 0);
		EnumeratedType.Assert(EnumeratedType.TestEnum.V1.intValue() == 1);
		EnumeratedType.Assert(EnumeratedType.TestEnum.V2.intValue() == 2);
		EnumeratedType.Assert(EnumeratedType.TestEnum.V3.intValue() == 3);
		EnumeratedType.Assert(EnumeratedType.TestEnum.V4.intValue() == 4);

		EnumeratedType.Assert(EnumeratedType.TestEnum.V0.next() == EnumeratedType.TestEnum.V1);
		EnumeratedType.Assert(EnumeratedType.TestEnum.V1.next() == EnumeratedType.TestEnum.V2);
		EnumeratedType.Assert(EnumeratedType.TestEnum.V2.next() == EnumeratedType.TestEnum.V3);
		EnumeratedType.Assert(EnumeratedType.TestEnum.V3.next() == EnumeratedType.TestEnum.V4);
		EnumeratedType.Assert(EnumeratedType.TestEnum.V4.next() == null);
		EnumeratedType.Assert(EnumeratedType.TestEnum.V4 == EnumeratedType.fromInt(
				EnumeratedType.TestEnum.class, 4));

		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
			final ObjectOutputStream os = new ObjectOutputStream(baos);
			os.writeObject(v1);
			os.writeObject(v2);
			os.writeObject(v3);
			os.close();

			final ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
			// Holds because readResolve swaps each read copy for the registered constant found by
			// its written name.
			EnumeratedType.Assert(is.readObject() == v1);
			EnumeratedType.Assert(is.readObject() == v2);
			EnumeratedType.Assert(is.readObject() == v3);
			is.close();
		}
		catch (Exception ex) {
			EnumeratedType.Assert(false);
		}

		System.out.println("EnumeratedType passed tests.");
	}
}
