package obrera.types;

import java.util.HashMap;

public enum PermissionCode {
	/* File creation permissions */
	CREATE_LICENSE_FILES(1),
	/* Client listing and editing permissions */
	CREATE_AND_EDIT_LICENSES(2),
	/* Client analytics permissions */
	RETRIEVE_LEAN_DATA(3),
	/* User creation and editing permissions */
	CREATE_AND_EDIT_USERS(4),
	/* Client deletion permissions */
	DELETE_LICENSES(5);

	private final int m_Value;
	/**
	 * This field deliberately has no initializer. Enum constants are built before static field
	 * initializers run, so an initializer would wipe the entries registered by the constructors.
	 */
	private static HashMap<Integer, PermissionCode> m_Instances;

	/**
	 * 
	 * @param value
	 * @return PermissionCode
	 * @throws IllegalArgumentException
	 */
	public static PermissionCode valueOf(final int value) {
		// Throws for unknown values. fromInt returns null instead.
		if (!m_Instances.containsKey(value))
		throw new IllegalArgumentException("PermissionCode: no instance for int value, " + value);

		return m_Instances.get(value);
	}

	/**
	 * 
	 * @param value
	 * @return PermissionCode
	 */
	public static PermissionCode fromInt(final int value) { return m_Instances.get(value); }

	/**
	 * Returns the integer represented by this enum constant.
	 * 
	 * @return int
	 */
	public int intValue() { return m_Value; }

	/**
	 * 
	 * @param value
	 */
	private PermissionCode(int value) {
		m_Value = value;
		// Registration happens inside the constructor, once per constant, in declaration order.
		register(this);
	}

	/**
	 * 
	 * @param instance
	 */
	private static void register(PermissionCode instance) {
		// Creates the map lazily because the first constant registers before any static
		// initialization of this class.
		if (m_Instances == null)
		m_Instances = new HashMap<Integer, PermissionCode>();
		// Two constants with the same int value fail class initialization.
		if (m_Instances.containsKey(instance.intValue()))
		throw new IllegalArgumentException("PermissionCode: duplicate int value, " + instance.intValue());

		m_Instances.put(instance.intValue(), instance);
	}
}
