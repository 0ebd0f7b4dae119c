package renvitec.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.LinkedList;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;

import vallanix.res.ResResource;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudyImage;
import sellemex.types.ImgContext;
import sellemex.types.ToothMask;

import solmetra.types.CPatient;

public final class ImgPrintEditor extends RxDialog 
	implements IImgOverviewListener, IFontChangeListener, IPrintImage {

    private ImgContext				m_ImgContext;
    private XRayModule				m_Module;
    private	CPatient				m_CPatient;
    LinkedList<ImgPrintEditorPage>	m_Pages				= new LinkedList<ImgPrintEditorPage>();
    private int						m_PageNumber;
    LayoutObject					m_Selected;
    protected EditorPane            editorPane;
    ContentTablePanel			m_ContentPanel;
    private Hashtable<Integer,Double>m_StackDAPCache		= new Hashtable<Integer, Double>();
    
    
    /**
     * @parameter s		String to wrap
     * @parameter g		Graphics object to calculate string width
     * @parameter max	maximum line width
     * @parameter breakAtSpace	indicates, that string shoud be wrapped in last space before max width is reached
     */
    private String [] lineWrap(String s, Graphics g, int max, boolean breakAtSpace) {
    	FontMetrics fm = g.getFontMetrics();
    	
    	// A string narrower than max is returned as a single-element array without being scanned.
    	// An empty string therefore yields one empty line.
    	if (fm.stringWidth(s) >= max) {
        	char [] chars = s.toCharArray();
        	int p = 0;
        	LinkedList<String> contentTokens = new LinkedList<String>();
        	int startOffset = 0;
        	int lastSpaceOffset = -1;
        	// Walks the string one character at a time and measures the pending line up to, but
        	// not including, the current character. A break is taken once that width reaches max,
        	// so each emitted line stays just under the limit unless a single character is wider
        	// than max.
        	while (true) {
        		if (p > 0) {
		    		if (fm.stringWidth(s.substring(startOffset, p)) >= max) {
		    			// With breakAtSpace set, the line ends at the last recorded whitespace,
		    			// which is trimmed. The next line starts after that space, so the
		    			// characters already scanned past it carry over. With no space recorded,
		    			// or breakAtSpace off, the line is cut hard at p.
		    			if (lastSpaceOffset > 0 && breakAtSpace) {
		    				// Since lastSpaceOffset must be greater than 0, a leading space at
		    				// offset 0 never serves as a break point.
		    				contentTokens.add(s.substring(startOffset, lastSpaceOffset).trim());
		    				startOffset = lastSpaceOffset+1;
		    				lastSpaceOffset = -1;
		    			}
		    			else {
		    				contentTokens.add(s.substring(startOffset, p));
		    				startOffset = p;
		    			}
		    		}
        		}
        		
        		if (Character.isWhitespace(chars[p])) {
    				if (p < 1) {
    					// First char is a space, don't ignore
    					lastSpaceOffset = p;
    				}
    				else if (!Character.isWhitespace(chars[p-1])) {
    					// Of several spaces in a row only the first is recorded
    					lastSpaceOffset = p;
    				}    				
    			}
        		
        		
        		p++;
        		if (p >= chars.length)
        			break;
        	}
        	// Whatever is left after the last break becomes the final line. This part is never
        	// measured, so it may be as wide as max.
        	if (startOffset < chars.length)
        		contentTokens.add(s.substring(startOffset, chars.length));
        	
        	return (String[]) contentTokens.toArray(new String[0]);
    	}
    	
    	return new String [] { s };
    }
    
    private void resetContentTable() {
    	// Keeps the selected row so the same row can be selected again after the model is replaced
    	// for the current selection.
    	int pos = m_ContentPanel.m_ContentTable.getSelectedRow();
		editorPane.m_TableModel  = new ContentTableModel(m_Selected.m_TextBoxContents, m_Selected.m_TextBoxLineBreaks, m_Selected.m_CustomTexts);
		m_ContentPanel.setModel(editorPane.m_TableModel);
		editorPane.m_TableModel.addTableModelListener(editorPane);
		if (pos >= 0)
			m_ContentPanel.m_ContentTable.getSelectionModel().setSelectionInterval(pos, pos);
		m_ContentPanel.setSelected(m_Selected);
    }
    
    /**
     * Appends the value of placeholder ID for layout object o to s. Most fields leave s unchanged
     * when their value is missing or not positive. Case 22 is the exception: it returns only the
     * image accession number, dropping the s prefix.
     */
    private String addPar(String s, int ID, LayoutObject o) {
   		CDecodedImage decImg 	= o.m_Image;
		final CImage cimg		= (decImg != null ? decImg.getCImage() : null);
		Double kv				= 0d;
		Double mA				= 0d;
		Double ms				= 0d;
		Double dap				= 0d;
		
		if (cimg != null) {
			// Parameter 1003 holds the image type and decides which parameter block the exposure
			// values come from.
			int imageType = (int)cimg.getDoubleParam(1003);
			// Image types 2..5 keep their exposure values in the 11xx parameters
			if (imageType > 1 && imageType <= 5) {
				kv	= new Double(cimg.getDoubleParam(1100));
				mA	= new Double(cimg.getDoubleParam(1101));
				ms	= new Double(cimg.getDoubleParam(1102));
			}
			else {
				kv	= new Double(cimg.getDoubleParam(100));
				mA	= new Double(cimg.getDoubleParam(101));
				ms	= new Double(cimg.getDoubleParam(102));
			}
			dap = new Double(cimg.getDoubleParam(107));

			// A negative parameter value means it is absent, so the code falls back to the
			// matching string attribute. When parsing fails, the value stays negative, and the
			// cases below treat it as missing.
			try {
				if (kv < 0)
					kv 	= new Double(Double.parseDouble(cimg.getStringAttrib(11)));
			}
			catch (Exception ex) {
			}

			try {
				if (mA < 0)
					mA 	= new Double(Double.parseDouble(cimg.getStringAttrib(12)));
			}
			catch (Exception ex) {
			}

			try {
				if (ms < 0)
					ms 	= new Double(Double.parseDouble(cimg.getStringAttrib(13)));
			}
			catch (Exception ex) {
			}

			try {
				if (dap < 0)
					dap = new Double(Double.parseDouble(cimg.getStringAttrib(14)));
			}
			catch (Exception ex) {
			}
		}
		
		// Most values use one decimal, for example 66 is shown as 66.0. Times below 1 use three
		// decimals, so 0.125 keeps its precision.
		DecimalFormat formatSV = new DecimalFormat("0.0");
		DecimalFormat formatmS = new DecimalFormat("0.000");
		
    	switch (ID) {
    	case 1:
    		if (decImg != null)
    			s += RxTimeTools.formatDate(decImg.getCImage().getImageInfo().getImageDate());
    		break;
    	case 2:
    		if (decImg != null)
    			s += RxTimeTools.formatTime(decImg.getCImage().getImageInfo().getImageTime());
    		break;
    	case 3:
    		if (kv > 0)
    			s += formatSV.format(kv);
    		else
    			return s;
    		break;
    	case 4:
    		if (mA > 0)
    			s += formatSV.format(mA);
    		else
    			return s;
    		break;
    	case 5:
    		if (ms > 0) {
    			if (ms < 1.0)
	    			s += formatmS.format(ms);
    			else
	    			s += formatSV.format(ms);
    		}
    		else
    			return s;
    		break;
    	case 6:
    		// When the image has no DAP of its own, the value is looked up from a related stack
    		// image. With no image at all, 0.0 is printed.
    		if (dap > 0 || decImg == null)
    			s += formatSV.format(dap);
    		else {
    			Double dapStack = getStackDAP(decImg);
    			if (dapStack > 0) {
    				s += formatSV.format(dapStack);
    			}
    		}
    		break;
    	case 7:
    		if (decImg != null)
    			s += (int)(o.m_Scale*100.0);
    		break;
    	case 8:
    		if (decImg != null) {
    			String oText = decImg.getCImage().getStringAttrib(2);
    			if (oText != null && oText.length() > 0)
    				s += oText;
    		}
    		break;
    	case 9:
    		if (decImg != null) {
    			String t = decImg.getEvaluationText();
    			if (t != null && t.length() > 0) {
    				s += t;
    			}
    			break;
    		}
    		break;
    	case 10:
    		if (decImg != null) {
    			String diag = decImg.getCImage().getDiagnose();
    			if (diag != null && diag.length() > 0)
    				s += diag;
    		}
    		break;
    	case 11:
    		if (m_CPatient != null)
    			s += m_CPatient.getName(RxSettings.getGN(51, 0));
    		else
    			return s;
    		break;
    	case 12:
    		if (m_CPatient != null)
    			s += m_CPatient.getDispID(RxSettings.getGN(52, 0));
    		else
    			return s;
    		break;
    	case 13:
    		if (m_CPatient != null)
    			s += m_CPatient.getBirthDate();
    		else
    			return s;
    		break;
    	case 17:
    		if (o.m_CropRec != null)
    			s += formatSV.format(o.m_CropRec.width * o.m_PixelSize_mm);
    		break;
    	case 18:
    		s += RxTimeTools.formatDate(RxTimeTools.getDateInt());
    		break;
    	case 19:
    		s += RxTimeTools.formatTime(RxTimeTools.getTimeInt());
    		break;
    	case 20:
    		if (m_CPatient != null)
    			s += m_CPatient.getAge();
    		else
    			return s;
    		break;
    	case 21:
    		if (m_CPatient != null) {
    			if (m_CPatient.getPerson().getGender() != null)
	    			s += UITools.getTextForCode(m_CPatient.getPerson().getGender(), ResResource.GENDER_CODES, ResResource.GENDER_STRINGS);
    		}
    		else
    			return s;
    		break;
    	case 22:
    		if (m_Module.m_WorklistEntry != null)
    			s += m_Module.m_WorklistEntry.getAccessionNumber();
    		else if (decImg != null) {
    			String accessionNumber = decImg.getCImage().getStringAttrib(5);
    			if (accessionNumber != null)
    				return accessionNumber;
    		}
    		else
    			return s;
    		break;
    	case 23:
    		// m_PageNumber is zero-based, while the printed page number starts at 1.
    		s += (m_PageNumber+1);
    		break;
    	case 24:
    		s += (m_Pages.size());
    		break;
    	case 25:
    		if (decImg != null) {
    			int snapshotType = decImg.getCImage().getIntAttrib(190);
    			if (snapshotType < 1) {
	    			// The image type from the image info is used directly as an index into this
	    			// label array. Only values 0 to 5 are handled; index 0 yields a blank.
	    			s += new String[] { " ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT }[decImg.getCImage().getImageInfo().getImageType()];
    				break;
    			}
    			else {
    				s += snapshotTypeToString(snapshotType);
    			}
    		}
    		break;
    	case 26:
    		if (decImg != null) {
    			double sliceThickness = decImg.getCImage().getDoubleAttrib(191);
    			if (sliceThickness > 0)
    				s += formatSV.format(sliceThickness);
    		}
    		break;
    	case 27:
    		if (decImg != null) {
    			double sliceIntersection = decImg.getCImage().getDoubleAttrib(192);
    			if (sliceIntersection > 0)
    				s += formatSV.format(sliceIntersection);
    		}
    		break;
    	case 28:
    		if (m_CPatient != null) {
       			s += m_CPatient.getAttribString(106);
    		}
    		else
    			return s;
    		break;
    	case 29:
    		if (decImg != null) {
    			ToothMask tm = new ToothMask(decImg.getCImage().getImageInfo().getToothMask());
    			s += tm.makeQuadString(RxSettings.getGN(100, 0));
    		}
    		break;
    	default:
    		break;
    	}
    	return s;
    }
    
    /**
     * Looks up the dose area product of a stack image from the stack images in the local context
     * that share its stack attribute or, failing that, its study. Results are cached per image id.
     */
    private double getStackDAP(CDecodedImage img) {
		// The cache is keyed by image id and also stores a result of 0.0. A miss is therefore
		// searched only once per editor, even if matching images are added to the context later.
		Double dapStack = m_StackDAPCache.get(img.getImageID());
		if (dapStack == null) {
			dapStack = new Double(0.0);
			
			if (img.getImageType() == 1) {
				String studyUID = img.getCImage().getStringAttrib(171);
				System.out.println("Finding DAP for STACK:" + studyUID);
				if (studyUID != null) {
					// The first pass looks for images whose attribute 171 equals this image's. For
					// each one it tries parameter 107 and then attribute 14, stopping at the first
					// positive value. Note that img itself matches its own attribute.
					for (CDecodedImage decImg : m_ImgContext.getImages()) {
						if (decImg.getImageType() == 1) {
							String w = decImg.getCImage().getStringAttrib(171);
							if (studyUID.equals(w)) {
								dapStack = new Double(decImg.getCImage().getDoubleParam(107));
								if (dapStack > 0)
									break;
								
								try {
									w = decImg.getCImage().getStringAttrib(14);
									if (w != null)
										dapStack = new Double(Double.parseDouble(w));
								}
								catch (NumberFormatException ex) {
									
								}
								if (dapStack > 0)
									break;
							}
						}
					}
				}
				
				// The second pass runs only when the first found nothing positive. It matches
				// stack images by study id instead.
				if (dapStack <= 0) {
					// Different approach. Check if image is part of a study, and if the stack is part of the same study

					if (img.getIsInStudy()) {
						CStudyImage thisStudy = img.getCStudy();
						
						for (CDecodedImage decImg : m_ImgContext.getImages()) {
							if (decImg.getImageType() == 1) {
								CStudyImage studyImg = decImg.getCStudy();

								// Study ids are compared with ==, so this relies on getStudyID
								// returning a primitive type.
								if (studyImg != null && studyImg.getStudyImage().getStudyID() == thisStudy.getStudyImage().getStudyID()) {
									dapStack = new Double(decImg.getCImage().getDoubleParam(107));
									if (dapStack > 0)
										break;
									
									try {
										studyUID = decImg.getCImage().getStringAttrib(14);
										if (studyUID != null)
											dapStack = new Double(Double.parseDouble(studyUID));
									}
									catch (NumberFormatException ex) {
										
									}
									if (dapStack > 0)
										break;
								}
							}
						}
					}
				}
			}
			
			m_StackDAPCache.put(img.getImageID(), dapStack);
		}
		
    	return dapStack;
    }
    
    public static String snapshotTypeToString(int snapshotType) {
		// Codes outside 1 to 13 give an empty string.
		String snapshotDesc = "";
		
		switch (snapshotType) {
		case 1:
			snapshotDesc += RxText.L_SNAPSHOT_EXPLORER_CORONAL;
			break;
		case 2:
			snapshotDesc += RxText.L_SNAPSHOT_EXPLORER_SAGITTAL;
			break;
		case 3:
			snapshotDesc += RxText.L_SNAPSHOT_EXPLORER_AXIAL;
			break;
		case 4:
			snapshotDesc += RxText.L_SNAPSHOT_PANORAMIC_SAGITTAL;
			break;
		case 5:
			snapshotDesc += RxText.L_SNAPSHOT_PANORAMIC_AXIAL;
			break;
		case 6:
			snapshotDesc += RxText.L_SNAPSHOT_PANORAMIC_PANORAMIC;
			break;
		case 7:
			snapshotDesc += RxText.L_SNAPSHOT_IMPLANT_AXIAL;
			break;
		case 8:
			snapshotDesc += RxText.L_SNAPSHOT_IMPLANT_PANORAMIC;
			break;
		case 9:
			snapshotDesc += RxText.L_SNAPSHOT_IMPLANT_SECTIONAL;
			break;
		case 10:
			snapshotDesc += RxText.L_SNAPSHOT_TMJ_AXIAL;
			break;
		case 11:
			snapshotDesc += RxText.L_SNAPSHOT_TMJ_RIGHT_SECTIONAL;
			break;
		case 12:
			snapshotDesc += RxText.L_SNAPSHOT_TMJ_LEFT_SECTIONAL;
			break;
		case 13:
			snapshotDesc += RxText.L_SNAPSHOT_RENDERING;
			break;
		default:
			break;
		}
		
		return snapshotDesc;
    }

	@Override
	public void fontChanged(Font font, Color bg, Color fg) {
		// Font and color changes apply only to the selected object. With nothing selected, the
		// call is ignored and nothing is repainted.
		if (m_Selected != null) {
			m_Selected.m_Font		= font;
			m_Selected.m_Background	= bg;
			m_Selected.m_Foreground	= fg;
			editorPane.repaint();
		}
	}
	
}
