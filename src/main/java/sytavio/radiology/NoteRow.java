/*
 * Describes one row of a note listing: either a note row holding a dental note and its image,
 * study and 3D-view ids, or a header row with text for an image, study, group or stack. Rows come
 * only from the static factories, since the constructor is private. A row may point to a parent
 * row, and isCollapsed(true) reads the collapse flag of the topmost ancestor in that chain.
 */
package sytavio.radiology;

import sytavio.notes.ADentalNote;

public class NoteRow
{
	public static int TYPE_NOTE = 0;
	public static int TYPE_HEADER_IMAGE = 1;
	public static int TYPE_HEADER_STUDY = 2;
	public static int TYPE_HEADER_GROUP = 3;
	public static int TYPE_HEADER_STACK = 4;
	
	ADentalNote m_note;
	boolean m_isHeader = false;
	boolean m_hasLink = false;
	int m_type = TYPE_NOTE;
	int m_imgId = 0;
	int m_studyId = 0;
	int m_view3dID = 0;
	String m_text = null;
	String m_stackUID = null;
	boolean m_isCollapsed = false;
	NoteRow m_parent = null;
	
	private NoteRow(ADentalNote note, boolean isHeader, int type, String text, boolean hasLink, int imgId, int studyId, int view3dId, String stackUID)
	{
		m_note = note;
		m_isHeader = isHeader;
		m_type = type;
		m_text = text;
		m_hasLink = hasLink;
		m_imgId = imgId;
		m_studyId = studyId;
		m_view3dID = view3dId;
		m_stackUID = stackUID;
	}
	
	/**
	 * The stack header keeps the parent image id in its image id slot and always has a link.
	 */
	public static NoteRow createStackHeader(String stackName, int parentImgId, String stackUID)
	{
		return createHeader(NoteRow.TYPE_HEADER_STACK, stackName, true, parentImgId, 0, stackUID);
	}
	
	public static NoteRow createImgHeader(String imgName, boolean hasLink, int imgId)
	{
		return createHeader(NoteRow.TYPE_HEADER_IMAGE, imgName, hasLink, imgId, 0, null);
	}
	
	public static NoteRow createStudyHeader(String studyName, int studyId)
	{
		return createHeader(NoteRow.TYPE_HEADER_STUDY, studyName, true, 0, studyId, null);
	}
	
	/**
	 * Header rows carry no note and a 3D view id of 0; any type code is accepted, including
	 * TYPE_HEADER_GROUP, which has no factory of its own.
	 */
	public static NoteRow createHeader(int type, String name, boolean hasLink, int imgId, int studyId, String stackUID)
	{
		return new NoteRow(null, true, type, name, hasLink, imgId, studyId, 0, stackUID);
	}
	
	/**
	 * A null note gives a row whose ids are all 0 and which has no link; otherwise a link exists
	 * only when the note's 3D view id is positive, so 5 gives a link and 0 does not.
	 */
	public static NoteRow createRow(ADentalNote note)
	{
		int imgId = 0;
		int studyId = 0;
		int view3dId = 0;
		if (note != null)
		{
			imgId = note.getImageID();
			studyId = note.getStudyID();
			view3dId = note.getView3dID();
		}
		
		return new NoteRow(note, false, TYPE_NOTE, null, view3dId > 0, imgId, studyId, view3dId, null);
	}
	
	public boolean isHeader()
	{
		return m_isHeader;
	}
	
	public boolean hasLink()
	{
		return m_hasLink;
	}
	
	public int getType()
	{
		return m_type;
	}
	
	public int getImageId()
	{
		return m_imgId;
	}
	
	public int getStudyId()
	{
		return m_studyId;
	}
	
	public int getView3dId()
	{
		return m_view3dID;
	}
	
	public void setParent(NoteRow parent)
	{
		m_parent = parent;
	}
	
	public void setCollapsed(boolean collapsed)
	{
		m_isCollapsed = collapsed;
	}
	
	/**
	 * With checkParent true and a parent set, the result comes from the topmost ancestor and this
	 * row's own flag is ignored.
	 */
	public boolean isCollapsed(boolean checkParent)
	{
		if (checkParent && (m_parent != null))
		{
			return m_parent.isCollapsed(checkParent);
		}
		else
		{
			return m_isCollapsed;
		}
	}
	
	public ADentalNote getNote()
	{
		return m_note;
	}
	
	public String getText()
	{
		return m_text;
	}
	
	public String getStackUID()
	{
		return m_stackUID;
	}
}
