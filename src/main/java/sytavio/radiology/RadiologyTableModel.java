/*
 * Turns imaging notes, images and studies into the rows of the radiology table. setData and
 * setImagesAndStudies call regenerateRowData, which builds header rows (study, image, stack) and
 * lists of note rows keyed by study ID and by image ID. updateListData then filters those lists by
 * the display flags and the current selection into m_listData, and notifies the table. Images that
 * share a stack UID are grouped under one stack header. Every column of a row returns the same
 * NoteRow, and the renderer decides what to show per column.
 */
package sytavio.radiology;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Icon;

import belsatec.res.ResBase;
import belsatec.uikit.RxTableModel;

import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;

import ralradex.tools.RxDebug;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;

public class RadiologyTableModel extends RxTableModel {

	public static final String COL_TITLE_DATE = "Date";
	public static final String COL_TITLE_APPROVED_ICON = "A";
	public static final String COL_TITLE_SITE = "Site";
	public static final String COL_TITLE_NOTES = "Notes";
	public static final String COL_TITLE_IMAGE_LINK = "Image";
	public static final String COL_TITLE_COLLAPSE_BTN = "Collapse";
	
    public static final int COL_INDEX_NOTE = 0;
    public static final int COL_INDEX_ICON = 1;
	
    protected static Icon m_ApprovedIcon = ResDR.loadIcon("i_ch_approved.png");
    protected static Icon m_RequiresApprovalIcon = ResDR.loadIcon("i_ch_requires_approval.png");

	/**
	 * Column widths keyed by column title; it must be filled before createColumns runs in the
	 * constructor, which reads it.
	 */
	private Hashtable<String, Integer> m_widthMap = new Hashtable<String, Integer>();
	
    private boolean m_showAllImages = false;
    private boolean m_showStudies = false;
    private boolean m_show3dImages = false;
    
    private LinkedList<ImageInfo> m_selectedImages = new LinkedList<ImageInfo>();
    private CStudy m_selectedStudy = null;
    
	private LinkedList<CImage> m_allImages = new LinkedList<CImage>();
	private ArrayList<CStudy> m_allStudies = new ArrayList<CStudy>();
	private ArrayList<ADentalNote> m_notes = new ArrayList<ADentalNote>();
	
	/**
	 * Built by regenerateRowData and read by updateListData: note rows per study or image ID, the
	 * stack UID of each image that has one, and every header row.
	 */
	private Hashtable<Integer, ArrayList> m_rowsPerImageId = new Hashtable<Integer, ArrayList>();
	private Hashtable<Integer, ArrayList> m_rowsPerStudyId = new Hashtable<Integer, ArrayList>();
	private Hashtable<Integer, String> m_stackIdPerImageId = new Hashtable<Integer, String>();
	/**
	 * Header rows outlive updateListData calls, so their collapse state persists until the next
	 * regeneration replaces them.
	 */
	private LinkedList<NoteRow> m_headers = new LinkedList<NoteRow>();
	
    RootDesc m_rootDesc;
	

	public RadiologyTableModel(DentalRecord dr) {
		m_rootDesc = dr.getClinicalContent();
		
		m_widthMap.put("DEFAULT", 100);
		m_widthMap.put(COL_TITLE_NOTES, 400);
		m_widthMap.put(COL_TITLE_COLLAPSE_BTN, 20);

		// Column order must match COL_INDEX_NOTE (0) and COL_INDEX_ICON (1).
		createColumns(new String[] {COL_TITLE_NOTES, COL_TITLE_COLLAPSE_BTN});
		
	}


	public void setModelProperties(ModelProperties props) {
		this.m_showAllImages = props.showAllImages;
		this.m_showStudies = props.showStudies;
		this.m_show3dImages = props.show3dImages;
		
		// Showing all images expands only the headers of the selection and collapses the rest, so
		// the full list does not open everything.
		if (m_showAllImages)
			this.collapseAllButSelected();
		
		this.updateListData();
	}

	public void showAllImages(boolean toAllImages) {
		if (toAllImages) {
			this.collapseAllButSelected();
		}

		// The rows are rebuilt only when the flag actually changes.
		if (toAllImages != m_showAllImages) {
			m_showAllImages = toAllImages;
			updateListData();
		}
	}

	public boolean isShowingAllImages() {
		return m_showAllImages;
	}
	
	public void setSelectedImages(LinkedList<ImageInfo> lst, CStudy study) {
		this.m_selectedImages = lst;
		// A null selection becomes an empty list, so isSelected can always iterate over it.
		if (this.m_selectedImages == null)
			m_selectedImages = new LinkedList<ImageInfo>();
		
		this.m_selectedStudy = study;
		
		updateListData();
	}

	public void refresh() {
		updateListData();
	}
	
	
	public void setImagesAndStudies(LinkedList<CImage> list, ArrayList<CStudy> studyList) {
		this.m_allStudies = studyList;
		if (this.m_allStudies == null) {
			m_allStudies = new ArrayList<CStudy>();
		}
		
		this.m_allImages = list;
		if (m_allImages == null)
			this.m_allImages = new LinkedList<CImage>();

		// Rows are rebuilt against the notes already held, so the call order between this and
		// setData does not matter.
		regenerateRowData(this.m_notes, m_allImages, m_allStudies);
		updateListData();
	}


	@SuppressWarnings("unchecked")
	@Override
	public void setData(AbstractList data) {
		// Only imaging notes are kept; they are sorted by image ID before being stored.
		ArrayList<ADentalNote> noteList = RadiologyTools.keepOnlyImagingNotes(data);
		RadiologyTools.sortNotesByImageID(noteList);

		m_notes = noteList;
		regenerateRowData(m_notes, m_allImages, m_allStudies);
		
		updateListData();
	}

	@Override
	public boolean removeRow(Object object) {
		return false;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Class getColumnClass(int col) {
		return getValueAt(0,col).getClass();
	}

	@Override
	public void sortData() {
	}
	
	
	/**
	 * Every column is built with justify 2; a title mapped to 0 falls back to the DEFAULT width.
	 */
	@Override
	protected void createColumns(String[] identifiers) {
	    ColumnData[] columns = new ColumnData[identifiers.length];
	    
	    String title = null;
	    Object obj = null;
	    
	    for (int i = 0; i < identifiers.length; i++) {
	    	int justify = 2;
	    	title = identifiers[i];
	    	int width = m_widthMap.get(title);
	    	
	    	if (width == 0)
	    		width = m_widthMap.get("DEFAULT");

	    	columns[i] = new ColumnData(title, width, justify);
	    }
	    
	    m_columns = columns;
	}

	/**
	 * Rebuilds all header and note rows from scratch, and does not touch m_listData. If an
	 * exception occurs, it is logged and the maps keep whatever was filled before the failure.
	 */
	private void regenerateRowData(ArrayList<ADentalNote> allNotes,
			LinkedList<CImage> allImgList,
			ArrayList<CStudy> allStudyList) {

		try {
			int imgCount = (allImgList != null ? allImgList.size() : 0);
			int noteCount = (allNotes != null ? allNotes.size() : 0);
			int studyCount = (allStudyList != null ? allStudyList.size() : 0);
			
			RxDebug.print("--> regenerating notes, notecount = " + noteCount + " ; imgCount = " + imgCount + " ; studyCount = " + studyCount);

			m_rowsPerImageId.clear();
			m_rowsPerStudyId.clear();
			m_headers.clear();
			
			fillStackIdMap(allImgList);
			
			
			
			// sort notes by study ID and divide notes per study ID. All notes not associated with any study
			// are put in item with key = 0
			Hashtable<Integer, ArrayList<ADentalNote>> ht_notesPerStudyID = divideNotesPerStudyID(allNotes);

			
			for (Iterator iterator = allStudyList.iterator(); iterator.hasNext();) {
				CStudy cst = (CStudy) iterator.next();
				Study s = cst.getStudy();
				int studyId = (s == null ? 0 : s.getStudyID());
				
				// Study ID 0 is the key for notes without a study, so such studies get no header;
				// those notes are handled per image below.
				if (studyId == 0)
					continue;
				
				// The header text is the study label, template description and formatted study
				// date, with the study comment appended when present.
				String studyDateRaw = RxTimeTools.formatDate(s.getStudyDate());
				String text = ResBase.T_STUDY + ": " + cst.getCTemplate().getDescription() + "  " + studyDateRaw;
				if (cst.getStudy().getStudyComment() != null) {
					text += " " + cst.getStudy().getStudyComment();
				}
				
				NoteRow nhd = NoteRow.createStudyHeader(text, studyId);
				m_headers.add(nhd);

				ArrayList<ADentalNote> notesForStudy = ht_notesPerStudyID.get(studyId);
				ArrayList<NoteRow> nrList = new ArrayList<NoteRow>();
				
				if (notesForStudy != null) {
					if (notesForStudy.size() > 0) {
						for (ADentalNote note : notesForStudy) {
							NoteRow nr = NoteRow.createRow(note);
							nrList.add(nr);
						}
					}
				}
				
				m_rowsPerStudyId.put(studyId, nrList);
			}
			
			
			// Only notes with no study are grouped per image; if there are none, get(0) is null
			// and an empty table comes back.
			Hashtable<Integer, ArrayList<ADentalNote>> ht_notesPerImageID = divideNotesPerImageID(ht_notesPerStudyID.get(0));
			LinkedList<String> lst_StackId = new LinkedList<String>();

			for (Iterator iterator = allImgList.iterator(); iterator.hasNext();) {
				CImage img = (CImage) iterator.next();
	            int imgId = img.getImageID();

	            ArrayList<ADentalNote> notesForImage = ht_notesPerImageID.get(imgId);
	            NoteRow imgHeader = createImgHeaderRow(img.getImageInfo(), notesForImage);
	            m_headers.add(imgHeader);
	            
	            String stackUid = m_stackIdPerImageId.get(imgId);
	            // The stack header is created once, at the first image of the stack in list order,
	            // and carries that image's ID; later images of the same stack still get their own
	            // image header.
	            if (stackUid != null && !lst_StackId.contains(stackUid)) {
	            	NoteRow stackHeader = NoteRow.createStackHeader(RadiologyTools.getHeaderString(img.getImageInfo(), true, true), imgId, stackUid);
	            	m_headers.add(stackHeader);
	            	lst_StackId.add(stackUid);
	            }
	            
				ArrayList<NoteRow> nrList = new ArrayList<NoteRow>();
				
				if (notesForImage != null) {
					if (notesForImage.size() > 0) {
						for (ADentalNote note : notesForImage) {
							NoteRow nr = NoteRow.createRow(note);
							nrList.add(nr);
						}
					}
				}
				
				m_rowsPerImageId.put(imgId, nrList);
			}
			
			// New headers start from their default collapse state, so the selection-based
			// collapsing is applied again.
			if (m_showAllImages)
				collapseAllButSelected();
			
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RadiologyTableModel: regenerateRowData: exception: ", e);
			RxLogWriter.writeAllStackTraces();
		}
	}

	/**
	 * Expands the headers for the current selection and collapses every other header; header types
	 * not listed below stay collapsed.
	 */
	private void collapseAllButSelected() {
		if (m_headers == null)
			return;

		for (Iterator iterator = m_headers.iterator(); iterator.hasNext();) {
			NoteRow nr = (NoteRow) iterator.next();
			
			boolean hdrCollapsed = true;
			int type = nr.getType();
				
				if (type == NoteRow.TYPE_HEADER_IMAGE) {
					hdrCollapsed = (isSelected(nr.getImageId(), null) == true ? false : true);
				} else if (type == NoteRow.TYPE_HEADER_STACK) {
					// A stack header opens when any selected image shares this stack UID, even if
					// its own image is not selected.
					hdrCollapsed = (isSelected(nr.getImageId(), nr.getStackUID()) == true ? false : true);
					
				} else if (type == NoteRow.TYPE_HEADER_STUDY) {
					if (m_selectedStudy != null && m_selectedStudy.getStudyID() == nr.getStudyId())
						hdrCollapsed = false;
					else
						hdrCollapsed = true;
				}
				
				nr.setCollapsed(hdrCollapsed);
		}
	}


	/**
	 * Images without the stack attribute are left out of the map and are treated as standalone
	 * images everywhere else.
	 */
	private void fillStackIdMap(AbstractList<CImage> allImgList) {
		m_stackIdPerImageId.clear();
		
		if (allImgList == null)
			return;
		
		for (Iterator iterator = allImgList.iterator(); iterator.hasNext();) {
			CImage ci = (CImage) iterator.next();
			// stack instance UID attribute
			String uid = ci.getStringAttrib(171);
			if (uid != null)
				m_stackIdPerImageId.put(ci.getImageID(), uid);
		}
	}

	private Hashtable<Integer, ArrayList<ADentalNote>> divideNotesPerImageID(ArrayList<ADentalNote> allNotes) {
		if (allNotes == null)
			return new Hashtable<Integer, ArrayList<ADentalNote>>();
		
		// divideNotesPerID only groups consecutive equal IDs, so the list is handed to the sort
		// first.
		RadiologyTools.sortNotesByImageID(allNotes);
		return divideNotesPerID(allNotes, false);
	}


	private Hashtable<Integer, ArrayList<ADentalNote>> divideNotesPerStudyID(ArrayList<ADentalNote> allNotes) {
		if (allNotes == null)
			return new Hashtable<Integer, ArrayList<ADentalNote>>();

		RadiologyTools.sortNotesByStudyID(allNotes);
		return divideNotesPerID(allNotes, true);
	}

	/**
	 * Splits a list already ordered by the chosen ID into one list per ID. If equal IDs were not
	 * adjacent, a later run would overwrite an earlier one: IDs 3,3,5,3 would leave key 3 holding
	 * only the last note.
	 */
	private Hashtable<Integer, ArrayList<ADentalNote>> divideNotesPerID(ArrayList<ADentalNote> allNotes, boolean byStudy) {
		Hashtable<Integer, ArrayList<ADentalNote>> ht = new Hashtable<Integer, ArrayList<ADentalNote>>();
		
		try {
			int curId = -1;
			int id = -1;
			ArrayList<ADentalNote> oneIdList = null;
			
			for (Iterator iterator2 = allNotes.iterator(); iterator2.hasNext();) {
				ADentalNote adn = (ADentalNote) iterator2.next();
				
				id = -1;
				if (byStudy)
					id = adn.getStudyID();
				else
					id = adn.getImageID();
				
				if (curId != id) { // starting new list
					if (oneIdList != null) // put old list to hashtable
						ht.put(curId, oneIdList);

					oneIdList = new ArrayList<ADentalNote>();
					curId = id;
				}
				
				if (oneIdList != null)
					oneIdList.add(adn);
			}

			if (oneIdList != null) {
				ht.put(curId, oneIdList); // put last list to hashtable
			}
		} catch (Exception e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("RadiologyTableModel: divideNotesPerID: ", e);
		}
		
		return ht;
	}
	
	private NoteRow createImgHeaderRow(ImageInfo imgInfo, ArrayList<ADentalNote> notesForImage) {
		// The header is marked 2D unless the image info describes a 3D volume, and its text is
		// built to match.
		boolean is2dImg = !RadiologyTools.is3dVolume(imgInfo);
		String text = null;
		
		if (text == null)
			text = RadiologyTools.getHeaderString(imgInfo, is2dImg, false);
		
		return NoteRow.createImgHeader(text, is2dImg, imgInfo.getImageID());
	}


	/**
	 * Builds the visible rows: selected or all studies with their note rows first, then images in
	 * ascending ID order, each with its header and note rows. It replaces m_listData in one step
	 * and fires a full data change. On an exception, the old rows stay in place.
	 */
	private void updateListData() {
		try {
			ArrayList<NoteRow> updatedList = new ArrayList<NoteRow>();
		    
			if (this.m_showStudies) {
				// put studies here
				LinkedList<Integer> lst_studyIds = new LinkedList<Integer>(m_rowsPerStudyId.keySet());
				
				// order studies by id
				Collections.sort(lst_studyIds);
				
				for (Iterator iterator = lst_studyIds.iterator(); iterator.hasNext();) {
					Integer studyId = (Integer) iterator.next();
					
					// Unless all images are shown, only the selected study is listed, and with no
					// selected study none is.
					if (!m_showAllImages && (m_selectedStudy == null || (m_selectedStudy.getStudyID() != studyId)))
						continue;
					
					NoteRow studyHdr = getStudyHeader(studyId);
					if (studyHdr == null) {
						RxLogWriter.writeLogMsg("RadiologyTableModel: updateListData: INTERNAL ERROR: cannot find header for study: " + studyId);
						continue;
					}

					updatedList.add(studyHdr);
					
					// add study note rows here...
					ArrayList<NoteRow> lst_studyNoteRows = (ArrayList<NoteRow>) m_rowsPerStudyId.get(studyId);
					if (lst_studyNoteRows != null) {
						for (Iterator iterator2 = lst_studyNoteRows.iterator(); iterator2
								.hasNext();) {
							NoteRow strdy = (NoteRow) iterator2.next();
							strdy.setParent(studyHdr);
							
							if (!strdy.isCollapsed(true)) 
								updatedList.add(strdy);
						}
					}
				}
			}
			
			// When studies are shown for a selected study in selection mode, the image section is
			// left out entirely.
			boolean _skipImages = false;
			if (m_showStudies) {
				if (!this.m_showAllImages && m_selectedStudy != null) {
					_skipImages = true;
				}
			}
			
			if (!_skipImages) {
				
				LinkedList<Integer> lst_imgIds = new LinkedList<Integer>(m_rowsPerImageId.keySet());

				// order images by image id
				Collections.sort(lst_imgIds);
				
				LinkedList<String> lst_StackId = new LinkedList<String>();

				for (Iterator iterator = lst_imgIds.iterator(); iterator.hasNext();) {
					Integer integer = (Integer) iterator.next();
					
					ImageInfo imgInfo = getImageInfo(integer);
					if (imgInfo == null) {
						RxLogWriter.writeLogMsg("RadiologyTableModel: updateListData: IMAGEINFO IS NULL!");
						continue;
					}
					
					boolean is3d = RadiologyTools.is3dVolume(imgInfo);
					// 3D volumes are hidden unless enabled, and selection is checked only when not
					// showing all images.
					if (!m_show3dImages && is3d)
						continue;

					String stackUid = m_stackIdPerImageId.get(integer);
					if (!this.m_showAllImages) {
						if (isSelected(integer, stackUid) == false)
							continue;
					}
					
					NoteRow imgHdr = null;
					boolean addImgHdr = true;
					
					if (stackUid == null) {
						imgHdr = getImageHeader(integer);
						
					} else {
						// Images of one stack share the stack header, added only for the first one
						// met in ID order. With images 5 and 7 in stack S and image 6 alone, the
						// rows come out as: S header, notes of 5, header of 6, notes of 6, notes
						// of 7.
						if (!lst_StackId.contains(stackUid)) {
							lst_StackId.add(stackUid);
							addImgHdr = true;
						} else {
							addImgHdr = false;
						}
						imgHdr = getStackHeader(stackUid);
					}
					
					if (imgHdr == null) {
						RxLogWriter.writeLogMsg("RadiologyTableModel: updateListData: INTERNAL ERROR: cannot find header for image: " + integer);
						continue;
					}
					
					if (addImgHdr)
						updatedList.add(imgHdr);

					// add image note rows here...
					ArrayList<NoteRow> lst_imgNoteRows = m_rowsPerImageId.get(integer);
					if (lst_imgNoteRows != null) {
						for (Iterator iterator2 = lst_imgNoteRows.iterator(); iterator2
								.hasNext();) {
							NoteRow imgNrw = (NoteRow) iterator2.next();
							// Note rows are re-parented on every update, to the stack header for
							// stacked images and to the image header otherwise.
							imgNrw.setParent(imgHdr);
							
							if (!imgNrw.isCollapsed(true)) 
								updatedList.add(imgNrw);
						}
					}
				}
			}
			
			m_listData = updatedList;
			
			fireTableDataChanged();
			
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RadiologyTableModel: updateListData: ", e);
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search over the loaded images; returns null for an ID that is not loaded.
	 */
	private ImageInfo getImageInfo(int imageId) {
		for (Iterator iterator = m_allImages.iterator(); iterator.hasNext();) {
			CImage ci = (CImage) iterator.next();
			if (ci.getImageID() == imageId)
				return ci.getImageInfo();
		}
		
		return null;
	}

	/**
	 * An image counts as selected if its ID is in the selection, or if chkStackUid is given and
	 * equals the stack UID of any selected image.
	 */
	private boolean isSelected(int imgId, String chkStackUid) {
		for (Iterator iterator = m_selectedImages.iterator(); iterator.hasNext();) {
			ImageInfo ii = (ImageInfo) iterator.next();
			
			if (ii.getImageID() == imgId)
				return true;

			// check for stack instance UID
			String selStackUid = m_stackIdPerImageId.get(ii.getImageID());
			if (selStackUid != null) {
				if (chkStackUid != null) {
					if (selStackUid.equals(chkStackUid)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null for an index outside the current list or for an entry that is not a NoteRow.
	 */
	public NoteRow getNoteRowAt(int rw) {
		NoteRow nr = null;
		
		if (m_listData == null || rw >= m_listData.size() || rw < 0)
			return nr;
		
		Object obj = m_listData.get(rw);
		if (obj instanceof NoteRow)
			nr = (NoteRow) obj;
		
		return nr;
	}
	
	private NoteRow getStudyHeader(int studyId) {
		return getHeader(studyId, null, 0);
	}
	
	private NoteRow getImageHeader(int imgId) {
		return getHeader(0, null, imgId);
	}
	
	private NoteRow getStackHeader(String stackId) {
		return getHeader(0, stackId, 0);
	}
	
	/**
	 * Exactly one selector is expected: a positive studyId finds a study header, otherwise a
	 * non-null stackId finds a stack header, otherwise a positive imgId finds an image header.
	 * Returns null if no header matches.
	 */
	private NoteRow getHeader(int studyId, String stackId, int imgId) {
		for (Iterator iterator = m_headers.iterator(); iterator.hasNext();) {
			NoteRow nr = (NoteRow) iterator.next();
			
			if (studyId > 0) {
				if (nr.getType() == NoteRow.TYPE_HEADER_STUDY)
					if (nr.getStudyId() == studyId)
						return nr;
				
			} else if (stackId != null && nr.getStackUID() != null) {
				if (nr.getType() == NoteRow.TYPE_HEADER_STACK) {
					if (stackId.equals(nr.getStackUID())) {
						return nr;
					}
				}
			} else {
			
				if (imgId > 0)
					if (nr.getType() == NoteRow.TYPE_HEADER_IMAGE)
						if (nr.getImageId() == imgId)
							return nr;
			}
		}
		
		return null;
	}
	

	@Override
	public Object getValueAt(int row, int col) {
		// Every column of a row returns the same NoteRow, and the renderer picks what to show from
		// the column index.
		if (row < 0 || row >= m_listData.size())
			return null;

		return getNoteRowAt(row);
	}

	
	/**
	 * Display flags passed to setModelProperties, which copies them into the model and rebuilds
	 * the rows.
	 */
	public static class ModelProperties {
		public boolean showViews = false;
		public boolean showAllImages = false;
		public boolean show3dImages = false;
		public boolean showStudies = false;
	}

}
