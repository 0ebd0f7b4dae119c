package sellemex.iclient;

import java.io.File;
import java.util.LinkedList;

import sellemex.types.CImage;

/**
 * Services of the CAD/CAM module offered to its dialogs and the other modules.
 */
public interface ICadCamServices
{
	/**
	 * Tooth codes by the universal (ADA) tooth number: index n holds the FDI code of tooth n
	 * (1-32, from the upper right third molar round to the lower right third molar); index 0 has
	 * no tooth and maps to "0".
	 */
	public static final String[] TOOTH_ADA2FDI = {
		"0",
		"18", "17", "16", "15", "14", "13", "12", "11",
		"21", "22", "23", "24", "25", "26", "27", "28",
		"38", "37", "36", "35", "34", "33", "32", "31",
		"41", "42", "43", "44", "45", "46", "47", "48"
	};

	/**
	 * Returns the case image selected in the case list, or null.
	 */
	public CImage getSelectedCaseImage();

	/**
	 * Adds a case image and its STL children to the case list.
	 */
	public void addToCaseList(CImage _toAdd, LinkedList<CImage> _stlChildren);

	/**
	 * Reloads the case list.
	 */
	public void updateCaseList();

	/**
	 * Returns true while a launched CAD/CAM program still works on the case and its zip import is
	 * awaited.
	 */
	public boolean isLauncherForCaseWaitingZipImport(String _caseId);

	/**
	 * Stores the order of a case (order, PDF and XML files) and returns the stored binaries.
	 */
	public CImage[] saveCadCamOrder(CImage _caseImage, CImage _orderImage, CImage _pdfImage, File _pdfFile, File _orderFile);

	/**
	 * Writes the case's files in the exchange format of the lab software into the folder.
	 */
	public void get3ShapeFiles(CImage _caseImage, File _folderToCreate);
}
