/*
 * Static helpers that build local file paths for DDX data and read case responses. Each path
 * builder picks a per-OS base folder under the application data folder, creates it on first use
 * and appends a file name; the folder getters return paths ending in a separator, which that
 * concatenation relies on. getFilesOfCase and evaluateFirstValue run XPath over case XML and turn
 * expression errors into empty results.
 */
package belsatec.ddx;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;

import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

public class DDXTools {

	/**
	 * Builds the name with createImageFileName and places it in the export folder, creating the
	 * folder if needed.
	 */
	public static String createImageFileNameWithPath(ImageInfo _ImageInfo, LinkedList<ImageAttrib> _attribs) {
		String fileName = "";
		fileName = DDXTools.createImageFileName(_ImageInfo, _attribs);
		return DDXTools.createExportCasePath(fileName);
	}

	public static String createImageFileName(ImageInfo _ImageInfo, LinkedList<ImageAttrib> _attribs) {
		String fileName = "";

		// Only attribute type 3 changes the name; if several appear, the last one wins.
		for (ImageAttrib attrib : _attribs) {
			int attrType = attrib.getAttribType();
			switch (attrType) {
			case 1:
			case 101:
			case 300:
			case 1400:
			case 1420:
			case 1440:
			case 1460:
			case 1480:
				break;
			case 3: // 2D image name
				fileName = "2D_" + attrib.getStringValue();
				break;
			default:
				break;
			}
		}
		// Without a type 3 attribute, the name comes from the IDs: patient 12 and image 345 give
		// "2D_12_345". A type 3 attribute with an empty value still yields "2D_", so the fallback
		// is skipped.
		if (fileName.isEmpty()) {
			int imageID = _ImageInfo.getImageID();
			int patientID = _ImageInfo.getPatientID();
			fileName = "2D_" + patientID + "_" + imageID;
		}
		return fileName;
	}

	/*
	 * Collects src, created and originator of each file listed in a case response.
	 */
	public static ArrayList<CaseFileXML> getFilesOfCase(Document _xmlDoc) {
		ArrayList<CaseFileXML> retVal = new ArrayList<CaseFileXML>();

		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		// Names come from the text of every src element in document order; a failed compile or
		// evaluate leaves nodes null and the method returns an empty list.
		String pathToFindFileNode = "//response/files/file/src";
		XPathExpression XmlExpr = null;
		NodeList nodes = null;
		try {
			XmlExpr = xpath.compile(pathToFindFileNode);
			nodes = (NodeList) XmlExpr.evaluate(_xmlDoc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
		}
		ArrayList<String> imageNames = new ArrayList<String>();
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node currItem = nodes.item(i);
				short nodeType = currItem.getNodeType();
				Node firstChild = currItem.getFirstChild();
				// A src element with no text child makes firstChild null and gives an empty value.
				String fileName = firstChild != null ? firstChild.getNodeValue() : "";
				imageNames.add(fileName);
			}
		}

		// Each name is paired with the created and originator of its own file entry. A missing
		// element gives an empty value.
		final int numberOfImages = imageNames.size();
		if (numberOfImages > 0) {
			for (int k = 0; k < numberOfImages; k++) {
				CaseFileXML imageData = new CaseFileXML();
				imageData.setImage_name(imageNames.get(k));
				imageData.setImage_created(evaluateFileValue(xpath, _xmlDoc, k, "created"));
				imageData.setImage_originator(evaluateFileValue(xpath, _xmlDoc, k, "originator"));
				retVal.add(imageData);
			}
		}
		return retVal;
	}

	private static String evaluateFileValue(XPath _xpath, Document _xmlDoc, int _index, String _name) {
		try {
			// XPath positions start at 1, so index k selects the (k+1)th src in the same order
			// getFilesOfCase used and then steps to its file parent. For k=0 and "created", this
			// evaluates "(//response/files/file/src)[1]/../created".
			return _xpath.evaluate("(//response/files/file/src)[" + (_index + 1) + "]/../" + _name, _xmlDoc);
		} catch (XPathExpressionException e) {
			return "";
		}
	}

	/**
	 * Returns the string value of the expression over the input, or "" if the expression is
	 * invalid.
	 */
	public static String evaluateFirstValue(String _xpathExpr, InputSource _is) {
		String result = "";
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		try {
			result = xpath.evaluate(_xpathExpr, _is);
		} catch (XPathExpressionException e) {
		}
		return result;
	}

	public static String getCasesXMLName() {
		return createCasePath("DDXCases.xml");
	}

	/**
	 * A failed mkdirs is only printed, and the path is still returned. A newly created folder is
	 * made executable for all users, not only the owner; an existing folder is left as it is.
	 */
	public static String createExportCasePath(String _name) {
		File f = null;
		String destFolder = DDXTools.getDDXExportFolder();
		f = new File(destFolder);
		// Create folder structure if it doesn't exists
		if (!f.exists()) {
			if (!f.mkdirs()) {
				System.out.println("FAILED TO CREATE export folder " + f.getAbsolutePath());
			} else {
				f.setExecutable(true, false);
			}
		}
		destFolder = destFolder + _name;
		return destFolder;
	}

	public static String createImportFilePath(String _subfolderName, String _name) {
		File f = null;
		String destFolder = DDXTools.getDDXImportFolder();
		// A non-empty subfolder is inserted with a trailing separator: subfolder "A" and name
		// "b.xml" give the import folder, "A", a separator, then "b.xml". An empty subfolder puts
		// the file straight in the import folder.
		if (!_subfolderName.isEmpty())
			destFolder += _subfolderName + FileTools.getFileSeparator();

		f = new File(destFolder);
		// Create folder structure if it doesn't exists
		if (!f.exists()) {
			if (!f.mkdirs()) {
				System.out.println("FAILED TO CREATE import folder " + f.getAbsolutePath());
			} else {
				f.setExecutable(true, false);
			}
		}
		destFolder = destFolder + _name;
		return destFolder;
	}

	public static String createTokenFilePath(String _token) {
		File f = null;
		String destFolder = DDXTools.getDDXExportFolder();
		f = new File(destFolder);
		// Create folder structure if it doesn't exists
		if (!f.exists()) {
			if (!f.mkdirs()) {
				System.out.println("FAILED TO CREATE export folder " + f.getAbsolutePath());
			} else {
				f.setExecutable(true, false);
			}
		}
		// The current date and time strings are appended with no extension, so calls for the same
		// token at different times produce different names.
		String name = "Case_token_" + _token + "_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
		return destFolder + name;
	}

	public static String createNamesOfImagesFilePath(String _xid) {
		File f = null;
		String destFolder = DDXTools.getDDXExportFolder();
		f = new File(destFolder);
		// Create folder structure if it doesn't exists
		if (!f.exists()) {
			if (!f.mkdirs()) {
				System.out.println("FAILED TO CREATE export folder " + f.getAbsolutePath());
			} else {
				f.setExecutable(true, false);
			}
		}
		// Uses the same naming scheme as createTokenFilePath, keyed by case id.
		String name = "Case_images_" + _xid + "_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
		return destFolder + name;
	}

	public static String getDDXExportFolder() {
		String retVal = null;
		// The Windows path has an extra folder level and backslashes, and other systems use
		// forward slashes; both end in a separator.
		if (RxTools.isWindowsOS()) {
			retVal = FileTools.getAppDataFolder() + "\\Planmeca\\Romexis\\DDXExport\\";
		} else {
			retVal = FileTools.getAppDataFolder() + "/Romexis/DDXExport/";
		}
		return retVal;
	}

	public static String getDDXImportFolder() {
		String retVal = null;
		if (RxTools.isWindowsOS()) {
			retVal = FileTools.getAppDataFolder() + "\\Planmeca\\Romexis\\DDXImport\\";
		} else {
			retVal = FileTools.getAppDataFolder() + "/Romexis/DDXImport/";
		}
		return retVal;
	}

	/**
	 * Follows the same create-then-append steps as createExportCasePath, but in the case folder.
	 */
	public static String createCasePath(String _name) {
		File f = null;
		String destFolder = DDXTools.getDDXCaseFolder();
		f = new File(destFolder);
		// Create folder structure if it doesn't exists
		if (!f.exists()) {
			if (!f.mkdirs()) {
				System.out.println("FAILED TO CREATE export folder " + f.getAbsolutePath());
			} else {
				f.setExecutable(true, false);
			}
		}
		destFolder = destFolder + _name;
		return destFolder;
	}

	public static String getDDXCaseFolder() {
		String retVal = null;
		if (RxTools.isWindowsOS()) {
			retVal = FileTools.getAppDataFolder() + "\\Planmeca\\Romexis\\DDXCases\\";
		} else {
			retVal = FileTools.getAppDataFolder() + "/Romexis/DDXCases/";
		}
		return retVal;
	}
}
