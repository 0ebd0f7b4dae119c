package com.lansazo.dicom;

/**
 * Stand-in for the DICOM toolkit's information entities of the DICOM model of the real world
 * (PS3.3 section 7), the levels of a query.
 */
public class InformationEntity implements Comparable<InformationEntity> {

	public static final InformationEntity PATIENT = new InformationEntity("Patient", 1);
	public static final InformationEntity STUDY = new InformationEntity("Study", 2);
	public static final InformationEntity PROCEDURESTEP = new InformationEntity("Procedure Step", 3);
	public static final InformationEntity SERIES = new InformationEntity("Series", 4);
	public static final InformationEntity CONCATENATION = new InformationEntity("Concatenation", 5);
	public static final InformationEntity INSTANCE = new InformationEntity("Instance", 6);
	public static final InformationEntity FRAME = new InformationEntity("Frame", 7);

	private final String m_Name;
	private final int m_Depth;

	private InformationEntity(String name, int depth) {
		m_Name = name;
		m_Depth = depth;
	}

	/** @return the Query/Retrieve Level value (0008,0052) of this entity, or null */
	public String getQueryRetrieveLevel() {
		if (this == PATIENT) return "PATIENT";
		if (this == STUDY) return "STUDY";
		if (this == SERIES) return "SERIES";
		if (this == INSTANCE) return "IMAGE";
		return null;
	}

	@Override
	public int compareTo(InformationEntity o) {
		return Integer.compare(m_Depth, o.m_Depth);
	}

	@Override
	public String toString() { return m_Name; }
}
