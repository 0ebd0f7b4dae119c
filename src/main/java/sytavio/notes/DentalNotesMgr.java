package sytavio.notes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.tools.DbTools;

import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Perio;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import sytavio.ui.PerioButtonsPanel;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;

import sellemex.iclient.IPlanChangeListener;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Manager for Dental Notes. Updates the various listeners when DentalNotes
 * are added or replayed.
 *
 * <p>
 * Note that DentalNotes may be added in two ways:
 *
 * <ul>
 * <li>From the CaseHistory, via {@link #replaceNote(ADentalNote)} </li>
 * <li>When the Patient is opened, via {@link #readFromDatabase()}</li>
 * </ul>
 *
 */
public class DentalNotesMgr implements IPatientChangeListener,IPlanChangeListener{

	private static boolean DEBUG_READ = System.getProperty("DEBUG_NOTES_READ") != null;
	/**
	 * {@link ADentalNote}s managed by the DentalNotesMgr.
	 */
	private LinkedList<ADentalNote> m_Notes = new LinkedList();
	/**
	 * Flags that Notes have been added since the Notes were last cleared or set.
	 */
	private boolean m_Dirty;
	/**
	 * Reference to the DentalRecordModule.
	 */
	private static DentalRecord m_DR;
	/**
	 * Current group identifier for notes.
	 */
	private int m_NextGroup = 0;
	/**
	 * All objects which want to receive DentalNotes.
	 */
	private LinkedList m_DentalNoteListeners = new LinkedList();

	private IDentalRecordProxy m_DentalRecordProxy;
	private static IResourceProxy m_ResourceProxy;
	private static Random m_GroupGenerator = new Random(System.currentTimeMillis());
	private boolean m_Standalone;
	private static Hashtable<Integer, String> m_Names;
	private DentalSession m_Session;
	LinkedList<ADentalNote> m_ProvisionalPerio;

	public LinkedList<ADentalNote> getDentalNotes() {
		return m_Notes;
	}
        /**
         * Creates the manager and starts a timer that checks for expired approvals every minute.
         *
         * @param standalone true when running without a database
         * @param dr reference to the DentalRecordModule
         */
        public DentalNotesMgr(boolean standalone,DentalRecord dr) {
             m_Standalone = standalone;
             m_DR = dr;
             m_DR.addPatientChangeListener(this);
             ActionListener alSec = new ActionListener() {
                 @Override
                 public void actionPerformed(ActionEvent evt) {
                     checkExpiredApprovals();
                 }
             };
             // A Swing Timer fires on the event dispatch thread every 60000 ms (one minute). It is
             // never stopped, so it keeps running for the life of this manager.
             Timer tt = new Timer(60000,alSec);
             tt.start();
         }
	/**
	 * The Image Evaluation abbreviations are derived from the DentalNotes of type
	 * IMAGE_EVALUATION and stored for each image, so that the association between
	 * the Image and the DentalNote is preserved.
	 *
	 * @param force flag that the abbreviations should be stored,even if they are the
	 * same as before.
         *
	 */
	public void checkImageEvaluations(boolean force) {
		// Abbreviations are kept only when the DentalRecord is backed by a database.
		if (m_DR.inStandAloneMode()) {
			return;
		}
		Hashtable htEvals = m_DR.getDentalRecordServices().getAbbreviations();
		Hashtable htThisEType = new Hashtable();

		for (ADentalNote note : m_Notes) {
			// Only IMAGE_EVALUATION notes that still apply give abbreviations. A note tied to a
			// study labels every topmost decoded image of that study; otherwise it labels its own
			// image ID. When two notes hit the same image, the one later in m_Notes wins.
			if (note.getNoteType() == NoteTypeType.IMAGE_EVALUATION) {
				if (!note.getNoLongerApplies()){
				  if (note.getStudyID() != 0) {
					// note is from plan
					CStudy cStudy = null;
					ArrayList<CStudy> studies = m_DR.getImaginServices().getStudies();
					if (studies != null) {
						for (CStudy s : studies) {
							if (s.getStudy().getStudyID() == note.getStudyID()) {
								cStudy = s;
								break;
							}
						}
					}
					if (cStudy != null) {
						MenuPath menuPath = note.getMenuPath();
						for (CTemplateImage ci : cStudy.getCTemplateImages()) {
							CStudyImage si = ci.getTopmostStudyImage();
							if (si != null && si.getCDecodedImage() != null) {
								int nImageID = si.getCDecodedImage().getImageID();
								// A menu path of one element or fewer, or one that does not
								// resolve to a menu item, gives the placeholder "?".
								if (menuPath != null && menuPath.size() > 1) {
									DentalMenuItem dmi = menuPath.getFinalNode(m_DR.getClinicalContent());
									if (dmi != null) {
										String evalCode = dmi.getAbbreviation(note.getApprovalState());
										htThisEType.put(nImageID, evalCode);
									} else {
										htThisEType.put(nImageID, "?");
									}
								} else {
									htThisEType.put(nImageID, "?");
								}
							}
						}
					}
				} else if (note.getImageID() != 0) {
					MenuPath menuPath = note.getMenuPath();
					if (menuPath != null && menuPath.size() > 1) {
						DentalMenuItem dmi = menuPath.getFinalNode(m_DR.getClinicalContent());
						if (dmi != null) {
							String evalCode = dmi.getAbbreviation(note.getApprovalState());
							htThisEType.put(note.getImageID(), evalCode);
						} else {
							htThisEType.put(note.getImageID(), "?");
						}
					} else {
						htThisEType.put(note.getImageID(), "?");
					}
				}
				}
			}
		}


		// Equal counts are taken as "no change" unless forced, so a changed abbreviation on the
		// same set of images is not written here without force.
		if (htEvals.size() == htThisEType.size() && !force) {
			return;
		}

		for (Iterator it = htEvals.keySet().iterator(); it.hasNext();) {
			Integer imageKey = (Integer) it.next();
			String thisOne = (String) htThisEType.get(imageKey);
			// Images whose stored abbreviation already matches are skipped, unless forced. An
			// image with a blank abbreviation ends the whole loop, leaving later images unwritten.
			if (thisOne != null && htEvals.get(imageKey).equals(thisOne) && !force) {
				continue;
			} else if (thisOne != null && thisOne.trim().length() < 1) {
				break;
			}
			// Images with a stored abbreviation but no current evaluation note are reset to "?".
			if (thisOne == null) {
				thisOne = "?";
			}
			if (m_DR.getDRImaginServices() != null) {
				m_DR.getDRImaginServices().setImageEvaluationAbbrevation(imageKey,thisOne);
			}
			m_DR.getDentalRecordServices().updateEvaluation(imageKey,thisOne);
		}
	}
        public void checkExpiredApprovals(){
            RxDateTime rdtNow = m_DR.getServerTime();
            boolean bAny = false;
            for(ADentalNote note:m_Notes){
                // |= is used so that every note is checked, even after one has already reported an
                // expiry.
                bAny |= note.checkIfImageApprovalExpired(m_DR, rdtNow.m_Date,rdtNow.m_Time);
            }
            if(bAny){
               updateDatabase();
              replayNotes(null);
            }
            
        }
	/**
	 * Get the Patient, if any.
	 *
	 * @return reference to the CPatient
	 */
	public CPatient getPatient() {
		return m_DR.getCPatient();
	}

	public int getPatientID() {
		if (m_DR.getCPatient() == null) {
			return -1;
		}

		return m_DR.getCPatient().getPersonID();
	}

	public int getAccessReason() {
		if (m_DR.getCPatient() == null) {
			return 0;
		}
		return getPatient().getAccessReason();
	}

	public int getUserID() {
		if (m_DR.getCUser() == null) {
			return -1;
		}

		return m_DR.getCUser().getUser().getPersonID();
	}
	public CUser getUser() {
		return m_DR.getCUser();
	}

	public DentalSession getSession() {
		return m_Session;
	}

	public void setSession(DentalSession session) {
		m_Session = session;
	}

	/**
	 * Set the new Patient, reading the corresponding DentalNotes
	 * from the database.
	 *
	 * @param patient
	 */
	@Override
	public void setPatient(CPatient patient) {
		// Any session from the previous patient is dropped; a null patient only empties the list
		// without replaying.
		m_Session = null;
		if (patient != null) {
			readFromDatabase();
			checkImageEvaluations(true);
			replayNotes(null);

		} else {
			m_Notes.clear();
		}
	}
        public boolean notesAreDirty(){
            return m_Dirty;
        }
	/**
	 * Enter the web services interface to the database.
	 *
	 */
	public void connectViaProxy(IDentalRecordProxy drp,IResourceProxy rp) {
		m_DentalRecordProxy = drp;
		m_ResourceProxy = rp;
	}
	/**
	 * Add the DentalNote to the list of notes and mark the notes as dirty.
	 *
	 * @param note
	 */
	public void addDentalNote(ADentalNote note) {
		m_Notes.add(note);
		m_Dirty = true;
	}

	public void addInitializationNote() {
		int nDoB = getPatient().getPerson().getDateOfBirth();
System.out.println("DentalNotesMgr:addInitializationNote:dob:" + nDoB);
		// No initialization note is written when the date of birth is 0 or negative.
		if (nDoB > 0) {
			int ageAtLastEvent = RxTimeTools.getAgeInMonths(nDoB);
			ADentalNote note = new ADentalNote(m_DR, 0, null,
					NoteTypeType.NONE, ActionType.RESET_TEETH,
					null, null, NumericInputType.NONE,
					ageAtLastEvent,
					"",
					null,
					new PlainSelection(), new MenuPath(),
					0, "",null,
					false,
					false,
                                        false);

			addNote(note);
			updateDatabase();
		}
	}

	/**
	 * Read the {@link ADentalNote}s from the database.
	 *
	 */
	public void readFromDatabase() {
		m_Notes.clear();
		if (m_Standalone) {
			return;
		}
		try {

			int personID = m_DR.getCPatient().getPerson().getPersonID();
			/* read with a template session, so we get all dental sessions */
			DentalSession template = new DentalSession();
			template.setPatientID(personID);
			long t0 = System.nanoTime();
			LinkedList ll = m_DentalRecordProxy.selectDentalNotes(personID);
			LinkedList notes = m_DentalRecordProxy.selectDentalNoteAttrs(personID);
			Hashtable htNoteAttrsForNote = new Hashtable();
			for (Object m_DentalNoteAttr : notes) {
				DentalNoteAttr attr = (DentalNoteAttr) m_DentalNoteAttr;
				LinkedList ll2 = (LinkedList) htNoteAttrsForNote.get(attr.getNoteID());
				if (ll2 == null) {
					ll2 = new LinkedList();
				}
				ll2.add(attr);
				htNoteAttrsForNote.put(attr.getNoteID(), ll2);
			}

			LinkedList llSessions = m_DentalRecordProxy.selectDentalSessions(template);
			Hashtable htSessionsForID = new Hashtable();
			for (Object llSession : llSessions) {
				DentalSession ses = (DentalSession) llSession;
				htSessionsForID.put(ses.getSessionID(), ses);
			}
			int nMissingAttrs = 0;
			for (Object oNote : ll) {
				DentalNote note = (DentalNote) oNote;
				// Only notes with status 1 become notes. Notes with any other status are used
				// below only as extra approval records for their session.
				if (note.getStatus() != 1) {
					continue;
				}
				int nUpdatedBy = -1, nUpdatedDate = -1, nUpdateTime = -1;
				int nRecordedBy = note.getRecordedBy();
				// Updater, date and time are taken only for approved notes; otherwise they stay
				// -1, and the updater's name is looked up for -1.
				if (note.getApprovalStatus() == ApprovalStatus.APPROVED.intValue()) {
					nUpdatedBy = note.getUpdatedBy();
					nUpdatedDate = note.getUpdatedDate();
					nUpdateTime = note.getUpdatedTime();
				}
				String sRecordedBy = getName(nRecordedBy);
				String sUpdatedBy = getName(nUpdatedBy);

				LinkedList attrsForNote = (LinkedList) htNoteAttrsForNote.get(note.getNoteID());
				// A note with no attribute rows is dropped and only counted.
				if (attrsForNote == null) {
					nMissingAttrs++;
					continue;
				}
				ADentalNote dn = new ADentalNote(m_DR,
						(DentalSession) htSessionsForID.get(note.getSessionID()),
						note,
						attrsForNote,
						sRecordedBy, sUpdatedBy, nUpdatedDate, nUpdateTime, nUpdatedBy);
				// The listener is registered once per note that has an imaging plan; whether
				// repeats are ignored depends on CImagingPlan.
				if (dn.getImagingPlan() != null) {
					CImagingPlan.addPlanChangeListener(this);
				}
				int nThisGroup = 0;
				// Every approved, non-status-1 note in the same session adds one approval entry to
				// this note. The list is scanned in full for each note, so the cost grows with the
				// square of the note count.
				for (Object oNoteAprroval : ll) {
					DentalNote noteApproval = (DentalNote) oNoteAprroval;
					if (noteApproval.getSessionID() == note.getSessionID()
						&& noteApproval.getStatus() != 1
						&& noteApproval.getApprovalStatus() == ApprovalStatus.APPROVED.intValue()) {
						int nAddedBy = noteApproval.getUpdatedBy();
						String sAddedBy = getName(nAddedBy);
						dn.addApprovedDateTimeByName(noteApproval.getUpdatedDate(), noteApproval.getUpdatedTime(), nAddedBy, sAddedBy);
						nThisGroup++;
					}
				}
				m_Notes.add(dn);
			}
			checkNoLongerAppliesRefs();
			// A patient with no stored notes gets a RESET_TEETH initialization note, which is
			// written at once. Sorting then orders the notes by recorded date and time.
			if (m_Notes.isEmpty()) {
				addInitializationNote();
			}
			sortNotes();
		} catch (Exception e) {
			System.out.println("DentalNotesMgr:readFromDatabase:" + e);
			e.printStackTrace(System.out);
		}
	}
        @Override
        public void imagingPlanChanged(CImagingPlan plan){
            boolean bChange = false;
            for(ADentalNote note:m_Notes){
              CImagingPlan planMe = note.getImagingPlan();
              if(planMe != null && (planMe.getPlan().getPlanID() == plan.getPlan().getPlanID())){
                planMe.setPlan(plan.getPlan());
                note.setImagingPlan(plan);
                note.m_ImagingPlanUsed = plan.getImageCount();
                bChange = true;
              }
            }
            if(bChange){
                // The replay is posted to the Swing event thread, because this notification may
                // arrive on another thread.
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        replayNotes(null);
                    }
                });
            }
        }

	public void checkNoLongerAppliesRefs() {
		/*
		 * Link up the NO_LONGER_APPLIES DentalNotes with the corresponding
		 * actual entry, if it is available.
		 *
		 * NB also handle the first case of CONSULTATION and FREE_TEXT_NOTE, which
		 * subordinate themselves to a NO_LONGER_APPLIES DentalNote,so that they
		 * may be added to the corresponding screen history.
		 *
		 */

		/* give them a chance to refresh themselves when we replay */
		for (ADentalNote note : m_Notes) {
			// Pass 1 clears the earlier links on every note, so repeated calls rebuild them rather
			// than piling them up.
			note.clearNoLongerApplies();
			note.clearConsults();
			note.clearFreeTexts();
		}

		for (ADentalNote note : m_Notes) {
			// Pass 2 marks the note a NO_LONGER_APPLIES note refers to, matching either its note
			// ID or its history entry ID, and uses only the first match.
			if (note.getNoteType() == NoteTypeType.NO_LONGER_APPLIES) {
				int nRefID = note.getNoLongerAppliesRef();
				if (nRefID > 0) {
					for (ADentalNote noteCorr : m_Notes) {
						/*
						 * the reference may be either the note ID or the
						 * History Log Entry (ID) of the note
						 */
						if (noteCorr.getNoteID() == nRefID || (noteCorr.getNote().getHistoryID() == nRefID)) {
							noteCorr.setNoLongerApplies(true, false);
							noteCorr.setNoLongerAppliesDate(note.getNote().getRecordDate());
							noteCorr.setNoLongerAppliesTime(note.getNote().getRecordTime());
							noteCorr.setNoLongerAppliesBy(note.getNote().getRecordedBy());
							String sName = getName(note.getNote().getRecordedBy());
							noteCorr.setNoLongerAppliesName(sName);
							noteCorr.setNoLongerAppliesReason(note.getInputText());
							break;
						}
					}
				}
			}
		}

		for (ADentalNote note : m_Notes) {
			// Pass 3 attaches consultation and free text notes to the note they refer to. A text
			// recorded on the same date as its target is merged into it; a text from a later date
			// is also kept as a separate reference.
			if (note.getNoteType() == NoteTypeType.CONSULTATION && !note.getNoLongerApplies()) {
				int nRefID = note.getNoLongerAppliesRef();
				if (nRefID > 0) {
					for (ADentalNote noteCorr : m_Notes) {
						/*
						 * the reference may be either the note ID or the
						 * History Log Entry (ID) of the note
						 */
						if (noteCorr.getNoteID() == nRefID || (noteCorr.getNote().getHistoryID() == nRefID)) {
							if (noteCorr.getRecordedDate() == note.getRecordedDate()) {
								noteCorr.setConsult(note.getInputText().trim());
							} else {
								noteCorr.setConsult(note.getInputText().trim());
								noteCorr.addConsultRef(note);
							}
							break;
						}
					}
				}
			}
			if (note.getNoteType() == NoteTypeType.FREE_TEXT_NOTE && !note.getNoLongerApplies()) {
				int nRefID = note.getNoLongerAppliesRef();
				if (nRefID > 0) {
					for (ADentalNote noteCorr : m_Notes) {
						/*
						 * the reference may be either the note ID or the
						 * History Log Entry (ID) of the note
						 */
						if (noteCorr.getNoteID() == nRefID || (noteCorr.getNote().getHistoryID() == nRefID)) {
							if (noteCorr.getRecordedDate() == note.getRecordedDate()) {
								/* actual Note is the corresponding Free Text */
								if (note.getInputText() != null) {
									noteCorr.setFreeText(note.getInputText().trim());
								} else {
									noteCorr.setFreeText("");
								}
							} else {
								/* Note is separate,but applies to the corresponding Note */
								if (note.getInputText() != null) {
									noteCorr.setFreeText(note.getInputText().trim());
								} else {
									noteCorr.setFreeText("");
								}
								noteCorr.addFreeTextRef(note);
							}
							break;
						}
					}
				}
			}
		}

	}

	public static String getName(int personID) {
		return DbTools.getName(personID);
	}
        /**
         * Update the database with the Notes, then remove the notes that have been
         * marked 'deleted' from the list.
         */
	public void updateDatabase() {
		long t0 = System.nanoTime();
		try {
			boolean bDirty = false;
			// The dirty check must happen before each note writes itself, because a replay follows
			// only if some note was dirty.
			for (ADentalNote note : m_Notes) {
				if (note.getDirty()) {
					bDirty = true;
				}

				/* If we haven't got provisional perio notes, then just do it. */
				if (m_ProvisionalPerio == null) {
					note.updateDatabase(m_DR);
				} else {
                            /*
                             * If we do have provisional perio notes, then don't write the database for
                             * notes we have committed provisionally.
                             */
                            if (!m_ProvisionalPerio.contains(note)) {
                                note.updateDatabase(m_DR);
                            }
				}
			}
			/*
			 * Remove the deleted notes from the list.
			 */
			for(;;){
			  // Rescans from the head after each removal, because removing from m_Notes while its
			  // for-each iterator is live would throw ConcurrentModificationException on the next
			  // step; the loop ends only after a full pass finds no deleted note.
			  boolean bDone = true;
			  for (ADentalNote delnote : m_Notes) {
				if (delnote.hasBeenDeleted()) {
				  m_Notes.remove(delnote);
				  bDone = false;
				  break;
				}
			  }
			  if(bDone){
				break;
			  }
			}
			if (bDirty) {
				checkNoLongerAppliesRefs();
				replayNotes(null);
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace(System.out);
		}
		System.out.println("DentalNotesMgr:updateDatabase:" + ((System.nanoTime() - t0) / 1000000L));
	}

	public void commitPerioMeasurements(boolean bProvisional) {
		// The group ID is borrowed for the notes built here and restored at the end, so later
		// notes keep the caller's group.
		int oldGroup = getGroupID();
		/*
		 * Handle PROVISIONAL measurements
		 */
		if (bProvisional) {
			// All provisional notes share the group of the first one; a fresh positive group is
			// made only when no provisional notes exist.
			if (m_ProvisionalPerio == null || m_ProvisionalPerio.isEmpty()) {
				m_ProvisionalPerio = new LinkedList();
				setGroupID(generateFreeGroupID());
			} else {
				setGroupID(m_ProvisionalPerio.getFirst().getGroup());
			}
		} else {
			/*
			 * Handle COMMIT of perio measurements
			 */
			/* Now remove all provisional perio notes */
			if (m_ProvisionalPerio == null || m_ProvisionalPerio.isEmpty()) {
				setGroupID(generateFreeGroupID());
			} else {
				setGroupID(m_ProvisionalPerio.getFirst().getGroup());
				// A real commit drops the provisional notes from m_Notes and ends the provisional
				// session; the notes are then rebuilt from the model below.
				for (ADentalNote note : m_ProvisionalPerio) {
					m_Notes.remove(note);
				}
			}
			m_ProvisionalPerio = null;
		}

		/*
		 * Build the notes to add to the system
		 */
		LinkedList llNotes = new LinkedList();
		for (ToothSiteType tst = ToothSiteType.FIRST; tst != ToothSiteType.END; tst = (ToothSiteType) tst.next()) {
			Perio perio = m_DR.getModel().getTooth(tst).getPerio();
			if (perio.hasPerioData()) {
				/*
				 * Take the ToothSiteType and select the corresponding
				 * DentalNote
				 */
				MenuPath mp = new MenuPath();

				mp.addToMenuPath(MenuRoot.ORAL_STATUS_UPDATE_ID);
				mp.addToMenuPath(MenuRoot.DISCIPLINE_PERIODONTIC);
				mp.addToMenuPath(MenuRoot.PERIO_UPDATE_MENU_ID);

				PlainSelection sel = new PlainSelection();
				sel.add(m_DR.getModel().getTooth(tst).isPrimary(), tst, AreaType.PERIO);

				// create the DentalNote
				ADentalNote note = ADentalNote.createPerioNote(
						m_DR,
						sel,
						mp,
						perio);

				/*
				 * Replace any provisional perio note for the same tooth site
				 * by the new note.
				 */
				if (bProvisional) {
					ADentalNote noteSpecial = null;
					for (Object m_ProvisionalPerio1 : m_ProvisionalPerio) {
						ADentalNote dnp = (ADentalNote) m_ProvisionalPerio1;
						ToothSiteType thisTst = null;
						PlainSelection selNew = dnp.getSelection();
						for (SelectionEntry entry : selNew) {
							thisTst = entry.getToothSite();
						}

						// Each tooth site keeps at most one provisional note: the newest one
						// replaces any earlier one. thisTst is the last site in the note's
						// selection.
						if (tst != null && (tst.intValue() == thisTst.intValue())) {
							noteSpecial = dnp;
							break;
						}
					}
					if (noteSpecial != null) {
						m_ProvisionalPerio.remove(noteSpecial);
					}
					m_ProvisionalPerio.add(note);
				}
				/*
				 * Collect the note, so that we can notify the various listeners.
				 */
				llNotes.add(note);
			}
		}

		/*
		 * Now add or replace the notes
		 */
		for (Object oNewNote : llNotes) {
			ADentalNote newNote = (ADentalNote) oNewNote;
			// Committed notes go to every listener and are saved; provisional notes only replace
			// unsaved entries in the case history.
			if (!bProvisional) {
				addNote(newNote);
			} else {
				replaceNote(newNote);
			}
		}
		if (!bProvisional) {
			updateDatabase();
			replayNotes(m_DR.getCaseHistoryPanel());
		}
		setGroupID(oldGroup);
	}

	public void addDentalNoteListener(DentalNoteListener observer) {
		if (observer == null) {
			throw new IllegalArgumentException("DentalNoteObserver can't be null.");
		}
		if (!m_DentalNoteListeners.contains(observer)) {
			m_DentalNoteListeners.add(observer);
		} else {
			System.out.println("DentalNotesMgr:addDentalNoteListener:" + observer.getClass().getName() + " already a listener");
		}
	}

	public void removeDentalNoteListener(DentalNoteListener observer) {
		if (observer == null) {
			throw new IllegalArgumentException("DentalNoteObserver can't be null.");
		}
		if (m_DentalNoteListeners.contains(observer)) {
			m_DentalNoteListeners.remove(observer);
		}
	}

	/*
	 * An update note through a menu has been created. We will add the note in
	 * the DentalNotes list, replacing an unsaved note with the same action and
	 * selection, and tell the case history panel.
	 */
	public void replaceNote(ADentalNote note) {
		ADentalNote oldNote = null;
		/*
		 * handle simple replacement of values
		 */
		for (ADentalNote noteOld : m_Notes) {
			// Only an unsaved note, one with note ID 0, having the same action and an equal
			// selection string, is replaced; saved notes are never displaced.
			if (noteOld.getActionID() == note.getActionID()
				&& note.getSelection().asString().equals(noteOld.getSelection().asString())
				&& noteOld.getNoteID() == 0) {
				oldNote = noteOld;
				break;
			}
		}

		if (oldNote != null) {
			m_Notes.remove(oldNote);
		}

		addDentalNote(note);
		m_DR.getCaseHistoryPanel().replaceNote(note, oldNote);
	}

	public void addNote(ADentalNote note) {
		// add the note to the list being kept by the client
		addDentalNote(note);
		// present the note to various listeners
		for (Iterator it = m_DentalNoteListeners.iterator(); it.hasNext();) {
			DentalNoteListener listener = (DentalNoteListener) it.next();
			// NO_LONGER_APPLIES notes are stored but not pushed to listeners here. They surface
			// only through replayNotes.
			if (note.getNoteType() != NoteTypeType.NO_LONGER_APPLIES) {
				listener.addNote(note);
				listener.addedLastNote();
			}
		}
	}

	public void clearNotes() {
		m_Dirty = false;
		m_Notes.clear();
		replayNotes(null);
	}

	public LinkedList<ADentalNote> getNotes() {
		return m_Notes;
	}

	/**
	 * The list is taken by reference, not copied; later changes by the caller show up here.
	 */
	public void setNotes(LinkedList note) {
		m_Notes = note;
		m_Dirty = false;
		replayNotes(null);
	}

	public static int generateFreeGroupID() {
		int nID = 0;
		// The loop repeats until it draws a strictly positive int, so 0 and negative values are
		// never used as a group.
		for (;;) {
			if (nID > 0) {
				break;
			}
			nID = m_GroupGenerator.nextInt();
		}
		return nID;
	}

	public void setGroupID(int nGroup) {
		m_NextGroup = nGroup;
	}

	public int getGroupID() {
		return m_NextGroup;
	}
        long m_HistoryLimit = -1;
        public void setHistoryLimit(long limit){
            m_HistoryLimit = limit;
        }
	/**
	 * Start all the Listeners ,or one of them.
	 *
         * @param dlFilter optional filter to update only one object
	 *
	 */
	public void replayNotes(sytavio.notes.DentalNoteListener dlFilter) {
		if (m_ProvisionalPerio != null && !m_ProvisionalPerio.isEmpty()) {
			System.out.println("DentalNotesMgr:replayNotes:provisional perio notes:" + m_ProvisionalPerio.size());

		}

		// Replaying first re-checks expired approvals, which can itself call updateDatabase and
		// replayNotes when any approval expired, so this method may re-enter itself.
		checkExpiredApprovals();
                // Passing false stores abbreviations only when the per-image count or a value
                // differs from what is already held.
                checkImageEvaluations(false);
long t0 = System.currentTimeMillis();
        Iterator itF = m_DentalNoteListeners.iterator();
        while(itF.hasNext()){
            long t1 = System.currentTimeMillis();
            t0 = t1;
            DentalNoteListener dl = (DentalNoteListener)itF.next();
            // With a filter only that one listener is replayed, compared by identity; with null
            // every registered listener is replayed.
            if(dlFilter != null && dlFilter != dl){
                continue;
            }
            /* give the listener a chance to prepare */
            int count = 0;
        loop:
            for (;;) {
            // A ConcurrentModificationException while walking m_Notes restarts this listener's
            // replay from clearNotes, after a 100 ms pause. After ten failed attempts the note
            // loop is given up and the code falls through to the provisional perio notes and
            // addedLastNote, so the listener may hold a partial list.
            try{
			dl.clearNotes();
			for (ADentalNote note : m_Notes) {
                                /*
                                 * filter the replay of notes by the history limit
                                 */
                                if (m_HistoryLimit > 0
                                        && note.getRecordedDateTime() > m_HistoryLimit) {
                                    continue;
                                }
				// A NO_LONGER_APPLIES note, and any note marked as no longer applying, reaches
				// only listeners that accept such notes; every other note goes to every listener.
				if (note.getNoteType() != NoteTypeType.NO_LONGER_APPLIES) {
					if (note.getNoLongerApplies()) {
						/* a NoLongerApplies note for this Note is available */
						if (dl.receivesNoLongerAppliesNotes()) {
							try {
								dl.addNote(note);
							} catch (Exception e) {
								System.out.println("DentalNotesMgr:replayNotes:addNote:" + dl.getClass().getName());
								e.printStackTrace(System.out);
							}
						}
					} else {
						try {
							dl.addNote(note);
						} catch (Exception e) {
							System.out.println("DentalNotesMgr:replayNotes:addNote:" + dl.getClass().getName());
							e.printStackTrace(System.out);
						}
					}
				} else {
					if (dl.receivesNoLongerAppliesNotes()) {
						try {
							dl.addNote(note);
						} catch (Exception e) {
							System.out.println("DentalNotesMgr:replayNotes:addNote:" + dl.getClass().getName());
							e.printStackTrace(System.out);
						}
					}
				}
			}
                } catch (ConcurrentModificationException cme) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                    count++;
                    if (count < 10) {
                        continue;
                    }

                }
                        // check if provisional perios are present that need to be replayed
                        if(m_ProvisionalPerio != null && !m_ProvisionalPerio.isEmpty()){
                           for (Object m_ProvisionalPerio1 : m_ProvisionalPerio) {
                               ADentalNote note = (ADentalNote) m_ProvisionalPerio1;
                               /*
                                * filter the replay of notes by the history limit
                                */
                               if (m_HistoryLimit > 0
                                       && note.getRecordedDateTime() > m_HistoryLimit) {
                                   continue;
                               }
                               dl.addNote(note);
                           }
                       }
			try {
				dl.addedLastNote();
			} catch (Exception e) {
				System.out.println("DentalNotesMgr:replayNotes:addedLastNote:" + dl.getClass().getName());
				e.printStackTrace(System.out);
			}
                        break loop;
            }
        }
	}
        /**
         * We can only detach if there are no Unapproved Notes left, unless the Unapproved Note
         * Dialog has been disabled from the Menu.
         * @return true if the Patient Record may be closed
         */
        @Override
        public boolean canClose(){
            PerioButtonsPanel ppb = m_DR.getMenuPanel().getPerioButtonsPanel();
            // Open perio entry is committed before closing, so a provisional session is not lost.
            if(!PerioButtonsPanel.m_StartButtons){
              m_DR.getMenuPanel().getPerioButtonsPanel().closeAndCommit();
            }
            if(m_DR.m_UnapprovedNotesWarningEnabled){
                // check if there are unapproved notes for the current User
               if(m_DR.getCUser() != null){
                 int nUnapproved = 0;
                 for(ADentalNote note:m_Notes){
                  if(note.getNote().getRecordedBy() == m_DR.getCUser().getPersonID()){
                    if(note.getApprovalState() == ApprovalStatus.REQUIRES_APPROVAL){
                        // plans with an expiry date are not counted
                        if(note.getImagingPlan() != null){
                           if(note.getImagingPlan().getPlan().getExpiryDate() > 0){
                               continue;
                           }
                           nUnapproved++;
                        } else {
                           nUnapproved++;
                        }
                     }
                  }
                }
                if(nUnapproved > 0){
                    // warn the user
                    int ans = JOptionPane.showConfirmDialog(m_DR.getMainPanel(),"You have " + nUnapproved + " Unapproved Case History Notes.\n"
                            + "Are you sure you still want to close the Patient Record?","Unapproved Case Notes Found",
                            JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
                    // Only an explicit "No" blocks closing; closing the dialog returns
                    // CLOSED_OPTION and closing goes ahead.
                    if(ans == JOptionPane.NO_OPTION){
                        return false;
                    }
                }
              }
            }
            return true;
        }
        public void sortNotes() {
       Collections.sort(m_Notes, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
             // The difference is compared by sign, not cast to int, so large time gaps cannot
             // overflow the result. The sort is stable, so notes with equal times keep their
             // order.
             long diff = ((ADentalNote)o1).getRecordedDateTime()
                - ((ADentalNote)o2).getRecordedDateTime();
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                }
                return 0;
             }
            });
       }
}
