/*
 * Answers the IDentalRecordServices calls by delegating to the current DentalRecord. When no
 * record is set, it asks the DRModule to build its UI, so setDRModule must have been called before
 * that happens. It caches image evaluation abbreviations per image id, filling the cache from the
 * record's notes and clearing it with resetAbbreviations. It also records printed and exported
 * images as case history notes, approving them when a user is given. Note selection and pregnancy
 * lookups go through the record's note and medical history managers.
 */
package sytavio.menus;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;

import sytavio.enums.ApprovalStatus;
import sytavio.enums.NoteTypeType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.model.Mouth;
import sytavio.module.DRModule;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuViewItem;

import evronia.iclient.IDentalRecordServices;

import sellemex.types.CImage;
import sellemex.types.CStudy;

import solmetra.types.CUser;

/* * * *
 * Provides services our DR module requires from a DentalRecord instance
 * 
 * * * */
public class DentalRecordServices implements IDentalRecordServices
{
	private DentalRecord m_DR;
	private DRModule m_DRModule;
	/**
	 * Maps image id to evaluation abbreviation; "?" is stored when no usable note exists, while
	 * blank or null results are never stored.
	 */
	private Hashtable<Integer,String> m_Abbreviations = new Hashtable<Integer, String>();
	
	public DentalRecordServices(DentalRecord dr)
	{
		m_DR = dr;
	}

	public void setDR(DentalRecord dr)
	{
		m_DR = dr;
	}
	
	public void setDRModule(DRModule drModule)
	{
		m_DRModule = drModule;
	}
	
	public void resetAbbreviations()
	{
		m_Abbreviations = new Hashtable<Integer, String>();
	}
	
	/* * * *
	 * Gives access to the cached image evaluation abbreviations
	 * * * */
	public Hashtable<Integer,String> getAbbreviations()
	{
		return m_Abbreviations;
	}
	
	public void updateEvaluation(int imageID, String abbreviation )
	{
		m_Abbreviations.put(imageID,abbreviation );
	}
	
	@Override
	public RootDesc getClinicalContent()
	{
		return m_DR.getClinicalContent();
	}
	
	@Override
	public DentalRecord getDentalRecord()
	{
		// m_DR changes only through the constructor or setDR, so it stays null unless building the
		// module's UI calls setDR.
		if(m_DR == null)
		{
			tryToInitDR();
		}
		return m_DR;
	}
	
	public void tryToInitDR()
	{
		System.out.println("******************************* GET DENTAL RECORD FROM DENTALRECORDSERVICES");
		m_DRModule.createUILazy();
	}
	
	@Override
	public void addAttachment()
	{
		if(m_DR == null)
		{
			tryToInitDR();
		}
		if(m_DR != null)
		{
			m_DR.getCaseHistoryPanel().attach();
		}
	}
	
	@Override
	public void setSelectedWith(CImage selectedImage)
	{
		if(m_DR != null)
		{
			ADentalNote select = null;
			System.out.println("DentalRecordServices:setSelectedWith:" + selectedImage.getImageID());
			//Find the first note that refers to or links the image
			notes:
			for(ADentalNote dentalNote : m_DR.getDentalNotesMgr().getDentalNotes())
			{
				// A direct image match breaks the note loop; a match among the linked ids uses the
				// labelled break to leave both loops, so the first matching note in list order
				// wins.
				if(dentalNote.getImageID() == selectedImage.getImageID())
				{
					select = dentalNote;
					break;
				}
				else
				{
					for(int id : dentalNote.getImageLinkIds())
					{
						if(id == selectedImage.getImageID())
						{
							select = dentalNote;
							break notes;
						}
					}
				}
			}
			if(select != null)
			{
				System.out.println("DentalRecordServices:setSelectedWith:note found");
				 this.m_DR.getCaseHistoryPanel().selectNote(select);
			}
		}
	}

	@Override
	public String getImageEvaluationAbbreviation(int imageID, ArrayList<CStudy> studies)
	{
		String abbrimage = m_Abbreviations.get(imageID);
		
		if(abbrimage != null)
		{
			return abbrimage;
		}
		
		// If the note list changes during iteration, the scan restarts after a 100 ms sleep. After
		// 10 attempts, about one second, it gives up with a "?" that is not cached.
		int nTry = 0;
		while(nTry < 10)
		{
			try
			{
				for(ADentalNote dentalNote : m_DR.getDentalNotesMgr().getDentalNotes() )
				{
					if(dentalNote.getNoteType() == NoteTypeType.IMAGE_EVALUATION && !dentalNote.getNoLongerApplies())
					{
						boolean valid = false;
						// A non-zero study id marks a study note, valid only if the passed studies
						// contain that study and it holds the image; otherwise the note must name
						// the image directly and have no treatment plan id.
						if(dentalNote.getStudyID() != 0)
						{
							//This is a study note, and we need to go through the study to 
							//determine if the image is part of it.
							CStudy studyMatch = null;
							if(studies != null)
							{
								for(CStudy study : studies)
								{
									if(study.getStudy().getStudyID() == dentalNote.getStudyID())
									{
										studyMatch = study;
										break;
									}
								}
							}
								
							if(studyMatch != null)
							{
								if(studyMatch.findImageByID(imageID) != null)
								{
									valid = true;
								}
							}
						}
						else if(dentalNote.getImageID() == imageID && dentalNote.getTreamentPlanID() == 0)
						{
							valid = true;
						}

						if(valid)
						{
							// The first valid note whose menu path resolves decides the result; a
							// valid note whose path resolves to null is skipped and the scan goes
							// on.
							DentalMenuItem menu = dentalNote.getMenuPath().getFinalNode(m_DR.getClinicalContent());
							if(menu != null)
							{
								String abbreviation = menu.getAbbreviation(dentalNote.getApprovalState());
								// A whitespace-only abbreviation is returned as is and, like null,
								// is not cached, so the next call scans the notes again.
								if(abbreviation != null && abbreviation.trim().length() < 1)
								{
									System.out.println("DentalRecordServices:getImageEvaluationAbbreviation:bad eval string");
									return abbreviation;
								}
								if(abbreviation == null)
								{
									System.out.println("DentalRecordServices:getImageEvaluationAbbreviation:null eval string");
								}
								else
								{
									m_Abbreviations.put(imageID, abbreviation);
								}
								return abbreviation;
							}
						}
					}
				}
				
				m_Abbreviations.put(imageID, "?");
				return "?";
			}
			catch(ConcurrentModificationException e)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException f) {}
				nTry++;
			}
		}
		
		return "?";
	}
	
	@Override
	public void insertImagePrintedCaseHistoryNote( CImage image, CUser user)
	{
		if(!DentalRecord.m_CreatePrintoutNote)
		{
			return;
		}
		
		ADentalNote dentalNote = ADentalNote.createImagingNote(m_DR,
				NoteTypeType.IMAGE_PRINTED,
				new MenuPath(MenuRoot.IMAGE_PRINTED_MENU_ID),
				image.getImageID(),
				MenuViewItem.formImageRefString(image));
		
		// The note is saved before approval, so it is stored even without a user; the approval
		// under the user's person id is saved by a second update.
		m_DR.getDentalNotesMgr().addNote(dentalNote);
		m_DR.getDentalNotesMgr().updateDatabase();
		if(user != null)
		{
			dentalNote.setApproved(m_DR, ApprovalStatus.APPROVED, user.getPersonID());
			m_DR.getDentalNotesMgr().updateDatabase();
		}
	}
	
	@Override
	public void insertImageExportedCaseHistoryNote( CImage image, CUser user)
	{
		if(!DentalRecord.m_CreateExportNote)
		{
			return;
		}
		
		// The same steps as for the printed image note, with the exported note type and menu id.
		ADentalNote dentalNote = ADentalNote.createImagingNote(m_DR,
				NoteTypeType.IMAGE_EXPORTED,
				new MenuPath(MenuRoot.IMAGE_EXPORTED_MENU_ID),
				image.getImageID(),
				MenuViewItem.formImageRefString(image));
		
		m_DR.getDentalNotesMgr().addNote(dentalNote);
		m_DR.getDentalNotesMgr().updateDatabase();
		if(user != null)
		{
			dentalNote.setApproved(m_DR, ApprovalStatus.APPROVED, user.getPersonID());
			m_DR.getDentalNotesMgr().updateDatabase();
		}
	}
	
	/* * * *
	 * Checks if the patient currently is pregnant
	 * * * */
	@Override
	public boolean isPatientPregnant()
	{
		if(m_DR != null)
		{
			if(m_DR.getMedicalHistoryMgr() != null)
			{
				return m_DR.getMedicalHistoryMgr().isPregnant();
			}
		}
		return false;
	}
	
	/* * * *
	 * Returns a bit mask with bits set for primary teeth
	 * Can be used together with tooth numbers to check if a tooth is primary 
	 * * * */
	@Override
	public int getPrimaryTeethMask()
	{
		int mask = 0;
		if(m_DR == null) return mask;
		
		Mouth mouth = m_DR.getModel();
		for(ToothSiteType s = ToothSiteType.FIRST; s != ToothSiteType.END; s = (ToothSiteType)s.next())
		{
			if(mouth.getTooth(s).isPrimary())
			{
				// Subtraction binds tighter than the shift, so this is 1 << (intValue-1): intValue
				// 1 sets bit 0 (mask 1) and intValue 3 sets bit 2 (value 4). For an int, Java
				// takes the shift count modulo 32.
				mask |= (1<<s.intValue()-1);
			}
		}
		
		return mask;
	}
}
