/*
 * Maps the two resource kinds, rooms and providers, to int codes 1 and 2 and back, registering
 * each constant in a static map as it is built.
 */
package ixdanex.types;

import java.util.HashMap;

public enum ResourceType {
	ROOM(1),
	PROVIDER(2);

	private final int m_Value;
	/**
	 * Created lazily in register, because the constructors run before the enum's static
	 * initializers.
	 */
	private static HashMap<Integer, ResourceType> m_Instances;

	private ResourceType(int value) {
		m_Value = value;
		register(this);
	}

	public int intValue() {
		return m_Value;
	}

	public static ResourceType fromInt(int value) {
		return m_Instances.get(Integer.valueOf(value));
	}

	private static void register(ResourceType instance) {
		if (m_Instances == null)
			m_Instances = new HashMap<>();
		if (m_Instances.containsKey(instance.intValue()))
			throw new IllegalArgumentException("ResourceType: duplicate int value, " + instance.intValue());
		m_Instances.put(Integer.valueOf(instance.intValue()), instance);
	}

	/**
	 * Throws for unknown codes such as 0, while fromInt returns null for them.
	 */
	public static ResourceType valueOf(int value) {
		if (!m_Instances.containsKey(value))
			throw new IllegalArgumentException("BasicResourceType: no instance for int value, " + value);
		return m_Instances.get(value);
	}
}
