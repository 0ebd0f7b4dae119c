package sytavio.radiology;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import sytavio.enums.NoteTypeType;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.ui.MenuViewItem;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/**
 * Common radiology-related tools
 *
 */
public class RadiologyTools {

	private RadiologyTools() {
		// prohibit create instance
	}

	/**
	 * Create the statement string for the given {@link ADentalNote}.
	 * If 'asHtml' is true, then we return the text as HTML
	 * @param note the note to process
	 * @param rootDesc the menu structure
	 * @param asHtml whether HTML formatting is added
	 * @return the statement string, empty if the note has no menu path
	 */
	public static String getNoteString(ADentalNote note, RootDesc rootDesc, boolean asHtml) {
		MenuPath menuPath = note.getMenuPath();
		String ret = "";

		if (menuPath != null) {
			//---------------------------
			// Add HTML start sequence
			//---------------------------
			if (asHtml) {
				if ((note.isAlert()) || (note.getNoteType() == NoteTypeType.CONSULTATION)) {
					ret += "<b>";
				}
				if (note.getNoLongerApplies()) {
					ret += "<font style=\"text-decoration:line-through\">";
				}
				// Only one colour applies per note, because the first menu id on the path decides
				// it. The tags opened here are never closed, so the caller must close them or
				// accept the open markup at the end of the string.
				if (menuPath.getMenuIDat(0) == MenuRoot.MAIN_EXAMINATION) {
					ret += "<font color=green>";
				}
				if (menuPath.getMenuIDat(0) == MenuRoot.MAIN_RADIOGRAPHIC) {
					ret += "<font color=#800080>";
				}
				if (menuPath.getMenuIDat(0) == MenuRoot.MAIN_DIAGNOSIS) {
					ret += "<font color=#FF8C00>";
				}
				if (menuPath.getMenuIDat(0) == MenuRoot.MAIN_PROGRESS_NOTES) {
					ret += "<font color=blue>";
				}
			}
			//-----------------------
			// ADD MENU STRINGS
			//-----------------------
			for (int i = 0; i < menuPath.size() - 1; i++) { // we pass over the last
															// item because it is
															// added later as string
															// with the $x tags
				String str = StrTools.stripTags(menuPath.getMenuText(rootDesc, i), asHtml);
				// stripTags runs a second time on a value that was already stripped. Any change to
				// stripTags has to give the same result when applied twice.
				ret += StrTools.stripTags(str, asHtml);
				ret += " ";
			}
			//---------------------------------------------------------------------
			// Add the last part, which is possibly a Note with $x placeholders
			//---------------------------------------------------------------------
			String lastString = note.asString(rootDesc, true);
			// The text of the note itself is stripped the same way as the path parts, so HTML and
			// plain output treat every segment alike.
			ret += StrTools.stripTags(lastString, asHtml);
		}

		return ret;
	}

	/**
	 * Create a statement for the 'header links' part
	 * of the imaging statement, containing mainly references
	 * to the images.
	 * @param note the {@link ADentalNote} to process
	 * @param rootDesc the menu structure
	 * @return the string, or null if rootDesc is null
	 */
	public static String getHeaderLinkString(ADentalNote note, RootDesc rootDesc) {
		if (rootDesc == null) {
			return null;
		}
		MenuPath menuPath = note.getMenuPath();
		boolean containsImageReference = false;
		boolean containsNoLongerAppliesHandle = false;

		if (menuPath != null) {
			for (int i = 0; i < menuPath.size(); i++) {
				String str = menuPath.getMenuText(rootDesc, i);
				// The markers are searched in every path element, the last one included. A "[i]"
				// in any element of the path is enough to add the image link.
				if (str.indexOf("[i]") >= 0) {
					containsImageReference = true;
				}
				if (str.indexOf("[dn]") >= 0) {
					containsNoLongerAppliesHandle = true;
				}
			}
		}
		// The result is always wrapped in html tags. A note with nothing to link therefore yields
		// "<html></html>", not an empty string.
		String ret = "<html>";
		if (containsImageReference) {
			// A study reference takes precedence, so when both exist the image reference is never
			// linked.
			if (note.getStudyRefString() != null) {
				ret += " " + StrTools.getLinkString(note.getStudyRefString());
			} else if (note.getImageRefString() != null) {
				ret += " " + StrTools.getLinkString(note.getImageRefString());
			}
		}
		if (containsNoLongerAppliesHandle) {
			if (note.getNoLongerAppliesRefString() != null) {
				ret += " " + StrTools.getLinkString(note.getNoLongerAppliesRefString());
			}
		}
		if (note.getImageLinksString() != null) {
			ret += " " + note.getImageLinksString();
		}
		if (note.getConsultString() != null) {
			ret += " <b>" + note.getConsultString() + "</b>";
		}
		if (note.getFreeTextString() != null) {
			ret += " <b>" + note.getFreeTextString() + "</b>";
		}
		ret += "</html>";

		return ret;
	}

	/**
	 * Create a header string for a given image.
	 * @param imageInfo the {@link ImageInfo} to process
	 * @param asLink if true, then the reference is wrapped as an HTML link
	 * @param smart if true, the reference is prefixed with "smart"
	 * @return the header string
	 */
	public static String getHeaderString(ImageInfo imageInfo, boolean asLink, boolean smart) {
		String ret = MenuViewItem.formImageRefString(imageInfo);
		if (smart) {
			ret = "smart" + ret;
		}
		if (asLink) {
			String refString = StrTools.getLinkString(ret);
			ret = "<html>" + refString + "</html>";
		}
		return ret;
	}

	/**
	 * Check if the given {@link ImageInfo} represents a 3D volume.
	 * This is determined by the image type (5) and image subtype (1).
	 * @param image the image to check
	 * @return true if image is a 3D volume
	 */
	public static boolean is3dVolume(ImageInfo image) {
		// Both the type and the subtype have to match. Type 5 with any other subtype does not
		// count as a volume.
		if ((image.getImageType() == 5) &&
				(image.getImageSubType() == 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Keep only the notes from an AbstractList which speak about a concrete image.
	 * All OTHER notes are removed.
	 * @param list the AbstractList. It is not changed, the result is a new list
	 * @param imageID the imageID we want to find notes for
	 * @return the new list of notes
	 */
	public static ArrayList<ADentalNote> keepOnlyNotesForImage(AbstractList<ADentalNote> list, int imageID) {
		return keepOnlyImagingNotes(list, 0, imageID);
	}

	/**
	 * Keep only the notes from an AbstractList which are attached to an image or a study.
	 * All OTHER notes are removed.
	 * @param list the AbstractList. It is not changed, the result is a new list
	 * @return the new list of notes
	 */
	public static ArrayList<ADentalNote> keepOnlyImagingNotes(AbstractList<ADentalNote> list) {
		return keepOnlyImagingNotes(list, 0, 0);
	}

	/**
	 * Keep only imaging notes, optionally restricted to a study or an image.
	 * @param list the AbstractList. It is not changed, the result is a new list
	 * @param studyID the wanted studyID, 0 for any
	 * @param imageID the wanted imageID, 0 for any; only used if studyID is 0
	 * @return the new list of notes
	 */
	private static ArrayList<ADentalNote> keepOnlyImagingNotes(AbstractList<ADentalNote> list,
			int studyID, int imageID) {
		// Passing both ids only gets logged and the filter still runs. The study id wins and the
		// image id is ignored.
		if ((studyID > 0) && (imageID > 0)) {
			RxLogWriter.writeLogMsg("RadiologyTools: keepOnlyImagingNotes: Internal error, wantedStudyId & wantedImageId > 0");
		}
		ArrayList<ADentalNote> newList = null;
		if (list != null) {
			// The work is done on a copy, so removing through the iterator leaves the caller's
			// list as it was. A null list gives an empty result.
			newList = new ArrayList<ADentalNote>(list);
		} else {
			newList = new ArrayList<ADentalNote>();
		}
		for (ListIterator<ADentalNote> it = newList.listIterator(); it.hasNext();) {
			ADentalNote note = it.next();
			// A note with neither id set is always dropped, even when both filter ids are 0.
			if ((note.getImageID() == 0) && (note.getStudyID() == 0)) {
				// It was a non-imaging note
				it.remove();
				continue;
			}
			if (studyID != 0) {
				if (note.getStudyID() != studyID) {
					it.remove();
				}
			} else if (imageID != 0) {
				if (note.getImageID() != imageID) {
					it.remove();
				}
			}
		}
		return newList;
	}

	/**
	 * Sort an AbstractList of {@link ADentalNote}s by the corresponding imageID.
	 * Notes with equal imageID are sorted by noteID; a note with noteID 0
	 * is placed after the others.
	 * @param list the AbstractList, which is changed (reordered)
	 */
	public static void sortNotesByImageID(AbstractList<ADentalNote> list) {
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {

				ADentalNote note0 = (ADentalNote) arg0;
				ADentalNote note1 = (ADentalNote) arg1;

				// The ids are compared by subtraction, which relies on them being small enough
				// that the difference cannot overflow an int.
				int diff = note0.getImageID() - note1.getImageID();
				if (diff == 0) {
					// Order for the noteID, if available.
					// A note without noteID goes after the others
					if (note0.getNoteID() == 0) {
						diff = 1;
					} else if (note1.getNoteID() == 0) {
						diff = -1;
					} else {
						diff = note0.getNoteID() - note1.getNoteID();
					}
				}
				return diff;
			}
		});
	}

	/**
	 * Sort an AbstractList of {@link ADentalNote}s by the corresponding studyID.
	 * Notes with equal studyID are sorted by noteID; a note with noteID 0
	 * is placed after the others.
	 * @param list the AbstractList, which is changed (reordered)
	 */
	public static void sortNotesByStudyID(AbstractList<ADentalNote> list) {
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {

				ADentalNote note0 = (ADentalNote) arg0;
				ADentalNote note1 = (ADentalNote) arg1;

				// This uses the same subtraction ordering and the same noteID-0 rule as
				// sortNotesByImageID.
				int diff = note0.getStudyID() - note1.getStudyID();
				if (diff == 0) {
					// Order for the noteID, if available.
					// A note without noteID goes after the others
					if (note0.getNoteID() == 0) {
						diff = 1;
					} else if (note1.getNoteID() == 0) {
						diff = -1;
					} else {
						diff = note0.getNoteID() - note1.getNoteID();
					}
				}
				return diff;
			}
		});
	}

	/**
	 * Creates all note statements for the image with the given imageID,
	 * without HTML formatting and with link tags removed.
	 * Image export, retake and print notes are skipped.
	 * @param inputList AbstractList with all notes
	 * @param imageID the imageID which we search. All other notes are removed
	 * @param rootDesc the menu tree, needed for handling
	 * @param lineSeparator String to add BEFORE the line, if not null
	 * @return one long string with all statements on the image with the given imageID
	 */
	public static String createStatementForImage(AbstractList<ADentalNote> inputList,
			int imageID, RootDesc rootDesc, String lineSeparator) {
		StringBuffer seq = new StringBuffer();

		ArrayList<ADentalNote> list = keepOnlyNotesForImage(inputList, imageID);
		// After filtering, every note left shares one imageID, so in practice this sort only
		// orders them by noteID.
		sortNotesByImageID(list);

		for (ADentalNote note : list) {
			NoteTypeType type = note.getNoteType();
			if (
					(type != NoteTypeType.IMAGE_EXPORTED) &&
					(type != NoteTypeType.IMAGE_RETAKE) &&
					(type != NoteTypeType.IMAGE_PRINTED))
			{
				if (lineSeparator != null) {
					seq.append(lineSeparator);
				}
				String noteString = getNoteString(note, rootDesc, false);
				// The HTML flag is false here, so only literal "<a>" and "</a>" tags are removed.
				noteString = noteString.replaceAll("<a>", "").replaceAll("</a>", "");
				seq.append(noteString);
				// Each statement ends with the platform line separator, not with the lineSeparator
				// argument, which goes before the statement.
				seq.append(System.getProperty("line.separator"));
			}
		}

		return seq.toString();
	}

	/**
	 * Create the statements of the notes attached to the LinkedList of images.
	 * It calls createStatementForImage(..) for each image contained in
	 * the given LinkedList of {@link CImage CImages} and returns the string concatenation
	 * of all results. If a note is not belonging to <i>any</i> of the images,
	 * it is ignored completely.
	 * @param list AbstractList with all notes
	 * @param stack the LinkedList of images, which is the stack
	 * @param rootDesc the menuTree
	 * @param lineSeparator String to add BEFORE the line, if not null
	 * @return the concatenated statements, empty if stack is null
	 */
	public static String createStatementForStack(AbstractList<ADentalNote> list,
			LinkedList<CImage> stack, RootDesc rootDesc, String lineSeparator) {
		StringBuffer stmnt = new StringBuffer();

		if (stack != null) {
			for (CImage image : stack) {
				// The full note list is filtered again for each image. A note that belongs to no
				// image in the stack never shows up, and if the same image id appears twice its
				// notes appear twice.
				stmnt.append(createStatementForImage(list,
						image.getImageID(),
						rootDesc, lineSeparator));
			}
		}
		return stmnt.toString();
	}

	/**
	 * Create a LinkedList of {@link CImage CImages} from a given
	 * List of {@link ImageInfo ImageInfos}.
	 * @param imageInfos List of {@link ImageInfo ImageInfos}, maybe NULL
	 * @return the CImage list. If imageInfos is NULL, then NULL will also be returned!
	 * If the incoming List is an empty List, then we return also an empty List
	 */
	public static LinkedList<CImage> createCImageList(List<ImageInfo> imageInfos) {
		LinkedList<CImage> list = null;

		if (imageInfos != null) {
			list = new LinkedList<CImage>();
			for (ImageInfo info : imageInfos) {
				// Each CImage is built from its info with a null second argument.
				CImage image = new CImage(info, null);
				list.add(image);
			}
		}
		return list;
	}

	/**
	 * Determine if a LinkedList of {@link CImage CImages} contains exactly
	 * one (single) image or a stack of images. We create the return-value as following:
	 * - If image list is NULL or of length 0, we return false
	 * - If image list is of length 1, we return TRUE
	 * - Otherwise we test if the image.getIntAttrib(171) is the same non-negative value for all images.
	 * If they are the same, result is TRUE, FALSE, if some different or negative value is
	 * contained.
	 * @param imageList the list of {@link CImage CImages} to test, maybe NULL
	 * @return see above
	 */
	public static boolean containSingleImageOrStack(LinkedList<CImage> imageList) {
		boolean ret = false;

		if (imageList != null) {
			if (imageList.size() == 0) {
				ret = false;
			} else if (imageList.size() == 1) {
				ret = true;
			} else if (imageList.size() > 1) {
				// A value of -1 means nothing has been recorded yet. This is safe only because
				// negative attribute values cause the loop to exit before the comparison.
				int containedValue = -1;
				boolean valueCorrect = false;
				for (CImage image : imageList) {
					// Attribute 171 has to hold the same value for every image for the list to
					// count as a single stack. For example, values 4, 4, 4 give true, while 4, 4,
					// 7 or any -1 give false.
					int value = image.getIntAttrib(171);
					if (value < 0) {
						// SOMETHING IS WRONG
						valueCorrect = false;
						break;
					}
					if (containedValue < 0) {
						// this is the first time, the value is found, so we simply
						// accept it and do not check anything
						containedValue = value;
						valueCorrect = true;
						continue;
					}
					if (containedValue != value) {
						// We found another value than the already found, thus
						// something went wrong and we return false
						valueCorrect = false;
						break;
					}
					// the value equals the already found one
					valueCorrect = true;
				}
				// The result for lists with more than one image is returned straight from here.
				// The ret variable only covers the null, empty and single-image cases.
				return valueCorrect;
			}
		}
		return ret;
	}
}
