/*
 * Maps provider kinds to fixed int codes and back, with one lookup that returns null and one that
 * throws for unknown codes.
 */
package ixdanex.types;

import java.util.HashMap;

public enum ProviderType {
	ANY_TYPE(0),
	DOCTOR(1),
	HYGIENIST(2),
	STUDENT(3),
	OTHER(4);

	private final int m_Value;
	/**
	 * Has no initializer because the constants' constructors fill it through register before the
	 * enum's static initializers run; an initializer here would replace the filled map.
	 */
	private static HashMap<Integer, ProviderType> m_Instances;

	private ProviderType(int value) {
		m_Value = value;
		register(this);
	}

	public int intValue() {
		return m_Value;
	}

	public static ProviderType fromInt(int value) {
		return m_Instances.get(Integer.valueOf(value));
	}

	private static void register(ProviderType instance) {
		if (m_Instances == null)
			m_Instances = new HashMap<>();
		if (m_Instances.containsKey(instance.intValue()))
			throw new IllegalArgumentException("ProviderType: duplicate int value, " + instance.intValue());
		m_Instances.put(Integer.valueOf(instance.intValue()), instance);
	}

	/**
	 * Unlike fromInt, which returns null for an unknown code, this throws
	 * IllegalArgumentException, e.g. for 5.
	 */
	public static ProviderType valueOf(int value) {
		if (!m_Instances.containsKey(value))
			throw new IllegalArgumentException("BasicResourceType: no instance for int value, " + value);
		return m_Instances.get(value);
	}
}
