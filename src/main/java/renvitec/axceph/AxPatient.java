package renvitec.axceph;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The patient of the session: the id shown outside, the name, the birth date (yyyymmdd), the
 * gender and a free comment.
 */
@Root(name = "Patient", strict = false)
public class AxPatient {

	@Attribute(required = false, name = "id")
	private String m_PIDOutside;

	@Attribute(required = false, name = "name")
	private String m_NameOfPatient;

	/**
	 * A date such as 19850412 held as an int. A file without birthDate reads as 0.
	 */
	@Attribute(required = false, name = "birthDate")
	private int m_BirthDate;

	@Attribute(required = false, name = "gender")
	private String m_Gender;

	@Attribute(required = false, name = "comment")
	private String m_Comment;

	/**
	 * simple-xml needs the no-argument constructor to read the element.
	 */
	public AxPatient() {
	}

	public AxPatient(String aPIDOutside, String aNameOfPatient, int aBirthDate, String aGender, String aComment) {
		m_PIDOutside = aPIDOutside;
		m_NameOfPatient = aNameOfPatient;
		m_BirthDate = aBirthDate;
		m_Gender = aGender;
		m_Comment = aComment;
	}

	public String getPIDOutside() {
		return m_PIDOutside;
	}

	public String getNameOfPatient() {
		return m_NameOfPatient;
	}

	public int getBirthDate() {
		return m_BirthDate;
	}

	public String getGender() {
		return m_Gender;
	}

	public String getComment() {
		return m_Comment;
	}
}
