/*
 * Holds the state of one crown: two sets of five surfaces, crown type and kind that start as
 * NORMAL, overdenture abutment, abutment and pontic types that start as NONE, and missing and
 * defect flags. The fields and constructor are package-private, so only classes in this package
 * create and change a crown, while other code reads it through the getters.
 */
package sytavio.model;

import sytavio.enums.AbutmentType;
import sytavio.enums.AreaType;
import sytavio.enums.CrownKindType;
import sytavio.enums.CrownType;
import sytavio.enums.OverdentureAbutmentType;
import sytavio.enums.PonticType;

public class Crown {
	
	/**
	 * Each slot gets its own new Surface, so indexes 0 to 4 are never null at construction and
	 * neither array shares objects with the other.
	 */
	Surface[] m_Surfaces = new Surface[] { new Surface(), new Surface(), new Surface(), new Surface(), new Surface() };
	Surface[] m_SoftTissueSurfaces = new Surface[] { new Surface(), new Surface(), new Surface(), new Surface(), new Surface() };

	CrownType m_CrownType = CrownType.NORMAL;
	CrownKindType m_CrownKind = CrownKindType.NORMAL;
	OverdentureAbutmentType m_OverdentureAbutmentType = OverdentureAbutmentType.NONE;
	AbutmentType m_AbutmentType = AbutmentType.NONE;
	PonticType m_PonticType = PonticType.NONE;

	boolean m_Missing;
	boolean m_Defect;
    AreaType m_Jalla;

	
	public		boolean		isMissing()						{	return m_Missing; }
	public		boolean		isDefect()						{	return m_Defect; }
	public		CrownType	getCrownType()					{	return m_CrownType; }
	public		CrownKindType	getCrownKind()				{	return m_CrownKind; }
	public		OverdentureAbutmentType getOverdentureAbutmentType() {	return m_OverdentureAbutmentType; }
	public		AbutmentType	getAbutmentType()			{	return m_AbutmentType; }
	public		PonticType	getPonticType()					{	return m_PonticType; }
	
	
	Crown() {	}
}
