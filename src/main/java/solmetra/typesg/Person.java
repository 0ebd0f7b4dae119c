/*
 * Holds one record of twenty-five values, eight ints and seventeen Strings, as a serializable bean
 * with one getter and one setter per value and a dirty flag that every setter raises. The copy
 * constructor duplicates all values into a clean instance, isEqual compares the twenty-five values
 * in declaration order and stops at the first difference, and setClean lowers the flag so that
 * isDirty reports only setter calls made after it. The IDX_ constants number the fields in the
 * same declaration order and the LEN_ constants give a declared length per String field; nothing
 * in this class reads either set.
 */
package solmetra.typesg;

import java.io.Serializable;

public class Person implements Serializable
{
	public   Person()
	{
	}

	/**
	 * Builds a clean copy: ints are assigned, each non-null String becomes a new String with the
	 * same characters, and a null source String leaves the field null. The dirty flag is not
	 * copied, so isDirty on the copy is false even when p_object is dirty; a null p_object throws
	 * NullPointerException.
	 */
	public   Person(Person p_object)
	{
		m_nPersonID   = p_object.m_nPersonID;
		m_nHistoryID   = p_object.m_nHistoryID;

		// The guard is needed because new String(null) throws NullPointerException; every String
		// field below uses the same guard.
		if (p_object.m_strExternalID != null)
			m_strExternalID = new String(p_object.m_strExternalID);

		if (p_object.m_strSystemID != null)
			m_strSystemID = new String(p_object.m_strSystemID);

		if (p_object.m_strOtherID != null)
			m_strOtherID = new String(p_object.m_strOtherID);

		// Status is copied as is, so a source holding 0 yields a copy with 0 instead of the 1 a
		// fresh instance gets.
		m_nStatus   = p_object.m_nStatus;
		m_nUpdatedBy   = p_object.m_nUpdatedBy;
		m_nUpdatedDate   = p_object.m_nUpdatedDate;
		m_nUpdatedTime   = p_object.m_nUpdatedTime;

		if (p_object.m_strTitle != null)
			m_strTitle = new String(p_object.m_strTitle);

		if (p_object.m_strFirstName != null)
			m_strFirstName = new String(p_object.m_strFirstName);

		if (p_object.m_strSecondName != null)
			m_strSecondName = new String(p_object.m_strSecondName);

		if (p_object.m_strThirdName != null)
			m_strThirdName = new String(p_object.m_strThirdName);

		if (p_object.m_strLastName != null)
			m_strLastName = new String(p_object.m_strLastName);

		if (p_object.m_strMaidenName != null)
			m_strMaidenName = new String(p_object.m_strMaidenName);

		if (p_object.m_strNickName != null)
			m_strNickName = new String(p_object.m_strNickName);

		if (p_object.m_strNameSuffix != null)
			m_strNameSuffix = new String(p_object.m_strNameSuffix);

		if (p_object.m_strInitials != null)
			m_strInitials = new String(p_object.m_strInitials);

		// Both dates are plain ints copied without checks; an unset field holds 0.
		m_nDateOfBirth   = p_object.m_nDateOfBirth;
		m_nDateOfDeath   = p_object.m_nDateOfDeath;

		if (p_object.m_strGender != null)
			m_strGender = new String(p_object.m_strGender);

		if (p_object.m_strMaritalStatus != null)
			m_strMaritalStatus = new String(p_object.m_strMaritalStatus);

		if (p_object.m_strNationality != null)
			m_strNationality = new String(p_object.m_strNationality);

		if (p_object.m_strLanguageID != null)
			m_strLanguageID = new String(p_object.m_strLanguageID);

		if (p_object.m_strOccupation != null)
			m_strOccupation = new String(p_object.m_strOccupation);

	}

	/**
	 * Private, while the value fields are protected, so direct writes to those fields from
	 * subclasses or the same package leave this flag unchanged.
	 */
	private   boolean   m_bIsDirty = false;
	protected   int   m_nPersonID;
	protected   int   m_nHistoryID;
	protected   String   m_strExternalID;
	protected   String   m_strSystemID;
	protected   String   m_strOtherID;
	/**
	 * A new Person reports status 1; the other ints start at 0 and all Strings at null.
	 */
	protected   int   m_nStatus = 1;
	protected   int   m_nUpdatedBy;
	protected   int   m_nUpdatedDate;
	protected   int   m_nUpdatedTime;
	protected   String   m_strTitle;
	protected   String   m_strFirstName;
	protected   String   m_strSecondName;
	protected   String   m_strThirdName;
	protected   String   m_strLastName;
	protected   String   m_strMaidenName;
	protected   String   m_strNickName;
	protected   String   m_strNameSuffix;
	protected   String   m_strInitials;
	protected   int   m_nDateOfBirth;
	protected   int   m_nDateOfDeath;
	protected   String   m_strGender;
	protected   String   m_strMaritalStatus;
	protected   String   m_strNationality;
	protected   String   m_strLanguageID;
	protected   String   m_strOccupation;
	/**
	 * Declared String lengths, e.g. 64 for the name fields and 1 for Gender and MaritalStatus;
	 * setters do not compare against them.
	 */
	public   static   final short   LEN_ExternalID = 64;
	public   static   final short   LEN_SystemID = 32;
	public   static   final short   LEN_OtherID = 64;
	public   static   final short   LEN_Title = 20;
	public   static   final short   LEN_FirstName = 64;
	public   static   final short   LEN_SecondName = 64;
	public   static   final short   LEN_ThirdName = 64;
	public   static   final short   LEN_LastName = 64;
	public   static   final short   LEN_MaidenName = 64;
	public   static   final short   LEN_NickName = 64;
	public   static   final short   LEN_NameSuffix = 10;
	public   static   final short   LEN_Initials = 10;
	public   static   final short   LEN_Gender = 1;
	public   static   final short   LEN_MaritalStatus = 1;
	public   static   final short   LEN_Nationality = 3;
	public   static   final short   LEN_LanguageID = 2;
	public   static   final short   LEN_Occupation = 50;
	/**
	 * Indexes 0 to 24 match the declaration order of the value fields, so IDX_Occupation, the
	 * last, is 24.
	 */
	public   static   final short   IDX_PersonID = 0;
	public   static   final short   IDX_HistoryID = 1;
	public   static   final short   IDX_ExternalID = 2;
	public   static   final short   IDX_SystemID = 3;
	public   static   final short   IDX_OtherID = 4;
	public   static   final short   IDX_Status = 5;
	public   static   final short   IDX_UpdatedBy = 6;
	public   static   final short   IDX_UpdatedDate = 7;
	public   static   final short   IDX_UpdatedTime = 8;
	public   static   final short   IDX_Title = 9;
	public   static   final short   IDX_FirstName = 10;
	public   static   final short   IDX_SecondName = 11;
	public   static   final short   IDX_ThirdName = 12;
	public   static   final short   IDX_LastName = 13;
	public   static   final short   IDX_MaidenName = 14;
	public   static   final short   IDX_NickName = 15;
	public   static   final short   IDX_NameSuffix = 16;
	public   static   final short   IDX_Initials = 17;
	public   static   final short   IDX_DateOfBirth = 18;
	public   static   final short   IDX_DateOfDeath = 19;
	public   static   final short   IDX_Gender = 20;
	public   static   final short   IDX_MaritalStatus = 21;
	public   static   final short   IDX_Nationality = 22;
	public   static   final short   IDX_LanguageID = 23;
	public   static   final short   IDX_Occupation = 24;
	/**
	 * Counts the twenty-five value fields; the dirty flag is not part of the count.
	 */
	public   static   final short   NUM_FIELDS = 25;

	/**
	 * Compares in declaration order, so two records differing only in Occupation pass every
	 * earlier check before returning false. Strings compare exactly, case and spaces included, so
	 * "Ab" and "ab " differ. The dirty flag is ignored, Object.equals is not overridden, and a
	 * null argument throws NullPointerException.
	 */
	public   boolean   isEqual(Person p_object)
	{
		// Identifiers are checked first, so records with different PersonID or HistoryID return
		// false before any String is compared.
		if (p_object.m_nPersonID != m_nPersonID)
			return false ;

		if (p_object.m_nHistoryID != m_nHistoryID)
			return false ;

		// Fails when exactly one side is null; two nulls fall through as equal, and the next line
		// then runs equals only on two non-null strings.
		if ((p_object.m_strExternalID != null && m_strExternalID == null)
			|| (p_object.m_strExternalID == null && m_strExternalID != null))
			return false ;

		if (p_object.m_strExternalID != null && !p_object.m_strExternalID.equals(m_strExternalID))
			return false ;

		if ((p_object.m_strSystemID != null && m_strSystemID == null)
			|| (p_object.m_strSystemID == null && m_strSystemID != null))
			return false ;

		if (p_object.m_strSystemID != null && !p_object.m_strSystemID.equals(m_strSystemID))
			return false ;

		if ((p_object.m_strOtherID != null && m_strOtherID == null)
			|| (p_object.m_strOtherID == null && m_strOtherID != null))
			return false ;

		if (p_object.m_strOtherID != null && !p_object.m_strOtherID.equals(m_strOtherID))
			return false ;

		// The update stamps take part in the comparison, so two records with identical names but a
		// different UpdatedTime are unequal.
		if (p_object.m_nStatus != m_nStatus)
			return false ;

		if (p_object.m_nUpdatedBy != m_nUpdatedBy)
			return false ;

		if (p_object.m_nUpdatedDate != m_nUpdatedDate)
			return false ;

		if (p_object.m_nUpdatedTime != m_nUpdatedTime)
			return false ;

		if ((p_object.m_strTitle != null && m_strTitle == null)
			|| (p_object.m_strTitle == null && m_strTitle != null))
			return false ;

		if (p_object.m_strTitle != null && !p_object.m_strTitle.equals(m_strTitle))
			return false ;

		if ((p_object.m_strFirstName != null && m_strFirstName == null)
			|| (p_object.m_strFirstName == null && m_strFirstName != null))
			return false ;

		if (p_object.m_strFirstName != null && !p_object.m_strFirstName.equals(m_strFirstName))
			return false ;

		if ((p_object.m_strSecondName != null && m_strSecondName == null)
			|| (p_object.m_strSecondName == null && m_strSecondName != null))
			return false ;

		if (p_object.m_strSecondName != null && !p_object.m_strSecondName.equals(m_strSecondName))
			return false ;

		if ((p_object.m_strThirdName != null && m_strThirdName == null)
			|| (p_object.m_strThirdName == null && m_strThirdName != null))
			return false ;

		if (p_object.m_strThirdName != null && !p_object.m_strThirdName.equals(m_strThirdName))
			return false ;

		if ((p_object.m_strLastName != null && m_strLastName == null)
			|| (p_object.m_strLastName == null && m_strLastName != null))
			return false ;

		if (p_object.m_strLastName != null && !p_object.m_strLastName.equals(m_strLastName))
			return false ;

		if ((p_object.m_strMaidenName != null && m_strMaidenName == null)
			|| (p_object.m_strMaidenName == null && m_strMaidenName != null))
			return false ;

		if (p_object.m_strMaidenName != null && !p_object.m_strMaidenName.equals(m_strMaidenName))
			return false ;

		if ((p_object.m_strNickName != null && m_strNickName == null)
			|| (p_object.m_strNickName == null && m_strNickName != null))
			return false ;

		if (p_object.m_strNickName != null && !p_object.m_strNickName.equals(m_strNickName))
			return false ;

		if ((p_object.m_strNameSuffix != null && m_strNameSuffix == null)
			|| (p_object.m_strNameSuffix == null && m_strNameSuffix != null))
			return false ;

		if (p_object.m_strNameSuffix != null && !p_object.m_strNameSuffix.equals(m_strNameSuffix))
			return false ;

		if ((p_object.m_strInitials != null && m_strInitials == null)
			|| (p_object.m_strInitials == null && m_strInitials != null))
			return false ;

		if (p_object.m_strInitials != null && !p_object.m_strInitials.equals(m_strInitials))
			return false ;

		// Dates compare as raw ints, with no conversion between forms.
		if (p_object.m_nDateOfBirth != m_nDateOfBirth)
			return false ;

		if (p_object.m_nDateOfDeath != m_nDateOfDeath)
			return false ;

		if ((p_object.m_strGender != null && m_strGender == null)
			|| (p_object.m_strGender == null && m_strGender != null))
			return false ;

		if (p_object.m_strGender != null && !p_object.m_strGender.equals(m_strGender))
			return false ;

		if ((p_object.m_strMaritalStatus != null && m_strMaritalStatus == null)
			|| (p_object.m_strMaritalStatus == null && m_strMaritalStatus != null))
			return false ;

		if (p_object.m_strMaritalStatus != null && !p_object.m_strMaritalStatus.equals(m_strMaritalStatus))
			return false ;

		if ((p_object.m_strNationality != null && m_strNationality == null)
			|| (p_object.m_strNationality == null && m_strNationality != null))
			return false ;

		if (p_object.m_strNationality != null && !p_object.m_strNationality.equals(m_strNationality))
			return false ;

		if ((p_object.m_strLanguageID != null && m_strLanguageID == null)
			|| (p_object.m_strLanguageID == null && m_strLanguageID != null))
			return false ;

		if (p_object.m_strLanguageID != null && !p_object.m_strLanguageID.equals(m_strLanguageID))
			return false ;

		if ((p_object.m_strOccupation != null && m_strOccupation == null)
			|| (p_object.m_strOccupation == null && m_strOccupation != null))
			return false ;

		if (p_object.m_strOccupation != null && !p_object.m_strOccupation.equals(m_strOccupation))
			return false ;

		// Reached only after all twenty-five checks pass.
		return true ;
	}

	/**
	 * Reports that a setter ran, not that a value changed: setTitle(null) on a new instance leaves
	 * the title null but makes this true.
	 */
	public   boolean   isDirty()
	{
		return (m_bIsDirty);
	}

	/**
	 * Nothing else in the class lowers the flag, so clearing it after the changes are handled is
	 * up to the caller.
	 */
	public   void   setClean()
	{
		m_bIsDirty = false;
	}

	public   int   getPersonID()
	{
		return (m_nPersonID);
	}

	/**
	 * Every setter assigns its argument without validation and then marks the record dirty; zero
	 * or negative ids are accepted.
	 */
	public   void   setPersonID(int p_nPersonID)
	{
		m_nPersonID = p_nPersonID;
		m_bIsDirty = true;
	}

	public   int   getHistoryID()
	{
		return (m_nHistoryID);
	}

	public   void   setHistoryID(int p_nHistoryID)
	{
		m_nHistoryID = p_nHistoryID;
		m_bIsDirty = true;
	}

	public   String   getExternalID()
	{
		return (m_strExternalID);
	}

	/**
	 * String setters keep the caller's reference, null included, with no trimming or length check;
	 * only the copy constructor creates new String instances.
	 */
	public   void   setExternalID(String p_strExternalID)
	{
		m_strExternalID = p_strExternalID;
		m_bIsDirty = true;
	}

	public   String   getSystemID()
	{
		return (m_strSystemID);
	}

	public   void   setSystemID(String p_strSystemID)
	{
		m_strSystemID = p_strSystemID;
		m_bIsDirty = true;
	}

	public   String   getOtherID()
	{
		return (m_strOtherID);
	}

	public   void   setOtherID(String p_strOtherID)
	{
		m_strOtherID = p_strOtherID;
		m_bIsDirty = true;
	}

	public   int   getStatus()
	{
		return (m_nStatus);
	}

	/**
	 * Overwrites the initial 1; setting 1 again still marks the record dirty.
	 */
	public   void   setStatus(int p_nStatus)
	{
		m_nStatus = p_nStatus;
		m_bIsDirty = true;
	}

	public   int   getUpdatedBy()
	{
		return (m_nUpdatedBy);
	}

	public   void   setUpdatedBy(int p_nUpdatedBy)
	{
		m_nUpdatedBy = p_nUpdatedBy;
		m_bIsDirty = true;
	}

	public   int   getUpdatedDate()
	{
		return (m_nUpdatedDate);
	}

	public   void   setUpdatedDate(int p_nUpdatedDate)
	{
		m_nUpdatedDate = p_nUpdatedDate;
		m_bIsDirty = true;
	}

	public   int   getUpdatedTime()
	{
		return (m_nUpdatedTime);
	}

	public   void   setUpdatedTime(int p_nUpdatedTime)
	{
		m_nUpdatedTime = p_nUpdatedTime;
		m_bIsDirty = true;
	}

	public   String   getTitle()
	{
		return (m_strTitle);
	}

	public   void   setTitle(String p_strTitle)
	{
		m_strTitle = p_strTitle;
		m_bIsDirty = true;
	}

	public   String   getFirstName()
	{
		return (m_strFirstName);
	}

	public   void   setFirstName(String p_strFirstName)
	{
		m_strFirstName = p_strFirstName;
		m_bIsDirty = true;
	}

	public   String   getSecondName()
	{
		return (m_strSecondName);
	}

	public   void   setSecondName(String p_strSecondName)
	{
		m_strSecondName = p_strSecondName;
		m_bIsDirty = true;
	}

	public   String   getThirdName()
	{
		return (m_strThirdName);
	}

	public   void   setThirdName(String p_strThirdName)
	{
		m_strThirdName = p_strThirdName;
		m_bIsDirty = true;
	}

	public   String   getLastName()
	{
		return (m_strLastName);
	}

	public   void   setLastName(String p_strLastName)
	{
		m_strLastName = p_strLastName;
		m_bIsDirty = true;
	}

	public   String   getMaidenName()
	{
		return (m_strMaidenName);
	}

	public   void   setMaidenName(String p_strMaidenName)
	{
		m_strMaidenName = p_strMaidenName;
		m_bIsDirty = true;
	}

	public   String   getNickName()
	{
		return (m_strNickName);
	}

	public   void   setNickName(String p_strNickName)
	{
		m_strNickName = p_strNickName;
		m_bIsDirty = true;
	}

	public   String   getNameSuffix()
	{
		return (m_strNameSuffix);
	}

	public   void   setNameSuffix(String p_strNameSuffix)
	{
		m_strNameSuffix = p_strNameSuffix;
		m_bIsDirty = true;
	}

	public   String   getInitials()
	{
		return (m_strInitials);
	}

	public   void   setInitials(String p_strInitials)
	{
		m_strInitials = p_strInitials;
		m_bIsDirty = true;
	}

	public   int   getDateOfBirth()
	{
		return (m_nDateOfBirth);
	}

	/**
	 * No range check: any int is stored, and isEqual later compares it exactly.
	 */
	public   void   setDateOfBirth(int p_nDateOfBirth)
	{
		m_nDateOfBirth = p_nDateOfBirth;
		m_bIsDirty = true;
	}

	public   int   getDateOfDeath()
	{
		return (m_nDateOfDeath);
	}

	public   void   setDateOfDeath(int p_nDateOfDeath)
	{
		m_nDateOfDeath = p_nDateOfDeath;
		m_bIsDirty = true;
	}

	public   String   getGender()
	{
		return (m_strGender);
	}

	/**
	 * Accepts any String although LEN_Gender is 1; a two-character value is stored unchanged.
	 */
	public   void   setGender(String p_strGender)
	{
		m_strGender = p_strGender;
		m_bIsDirty = true;
	}

	public   String   getMaritalStatus()
	{
		return (m_strMaritalStatus);
	}

	public   void   setMaritalStatus(String p_strMaritalStatus)
	{
		m_strMaritalStatus = p_strMaritalStatus;
		m_bIsDirty = true;
	}

	public   String   getNationality()
	{
		return (m_strNationality);
	}

	public   void   setNationality(String p_strNationality)
	{
		m_strNationality = p_strNationality;
		m_bIsDirty = true;
	}

	public   String   getLanguageID()
	{
		return (m_strLanguageID);
	}

	public   void   setLanguageID(String p_strLanguageID)
	{
		m_strLanguageID = p_strLanguageID;
		m_bIsDirty = true;
	}

	public   String   getOccupation()
	{
		return (m_strOccupation);
	}

	/**
	 * Like every other setter, changes only its own field and raises the flag.
	 */
	public   void   setOccupation(String p_strOccupation)
	{
		m_strOccupation = p_strOccupation;
		m_bIsDirty = true;
	}


}
