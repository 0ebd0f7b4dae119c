package renvitec.axceph;

import java.util.LinkedList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One image of the patient as exchanged with the cephalometric module: its id (the image id),
 * its type ("image", "analysis", "superimposition", "vto") and its files.
 */
@Root(name = "Document", strict = false)
public class AxDocument {

	@Attribute(required = false, name = "id")
	private String m_Id;

	/**
	 * A file without the type attribute reads as "image".
	 */
	@Attribute(required = false, name = "type")
	private String m_DocType = "image";

	@ElementList(required = false, name = "Files", type = AxFile.class)
	private LinkedList<AxFile> m_Files = new LinkedList<AxFile>();

	public String getId() {
		return m_Id;
	}

	public void setId(String aId) {
		m_Id = aId;
	}

	public String getDocType() {
		return m_DocType;
	}

	public void setDocType(String aDocType) {
		m_DocType = aDocType;
	}

	public LinkedList<AxFile> getFiles() {
		return m_Files;
	}

	/**
	 * Adds the file as given; null is not filtered here, unlike AxCeph.addDocument.
	 */
	public void addFile(AxFile aFile) {
		m_Files.add(aFile);
	}

	/**
	 * The files of the given type (case ignored), in order; empty when there are none.
	 */
	public LinkedList<AxFile> getFilesByFileType(String aFileType) {
		LinkedList<AxFile> r = new LinkedList<AxFile>();
		// Files without a type never match. A null aFileType matches nothing, because
		// equalsIgnoreCase(null) is false.
		for (AxFile f : m_Files)
			if (f.getFileType() != null && f.getFileType().equalsIgnoreCase(aFileType))
				r.add(f);
		return r;
	}
}
