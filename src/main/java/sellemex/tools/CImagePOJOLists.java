package sellemex.tools;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageParam;

/**
 * Serializable bundle of one image's lists: parameters, attributes, annotations with their
 * vertices, and operation records, each of which carries its own parameter list. All collections
 * start empty and the image ID starts at 0. Setters replace references and getters return the live
 * collections.
 */
public class CImagePOJOLists implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private LinkedList<ImageParam> m_ImageParams = new LinkedList<ImageParam>();;
	private LinkedList<ImageAttrib> m_ImageAttribs = new LinkedList<ImageAttrib>();
	
	/**
	 * Hashtable throws if an annotation or its vertex list is null.
	 */
	private Hashtable<Annotation,LinkedList<AnnotationVertex>> m_Annotations = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
	/**
	 * Elements are CImageOpPOJO objects, which are serializable, so this list can be serialized
	 * along with the rest of the bundle.
	 */
	private LinkedList<CImageOpPOJO> m_CImageOpPOJOs = new LinkedList<CImageOpPOJO>();
	
	private int m_ImageID;
	
	public void setImageParams(LinkedList<ImageParam> m_ImageParams) {
		this.m_ImageParams = m_ImageParams;
	}
	public LinkedList<ImageParam> getImageParams() {
		return m_ImageParams;
	}

	public void setImageAttribs(LinkedList<ImageAttrib> m_ImageAttribs) {
		this.m_ImageAttribs = m_ImageAttribs;
	}
	public LinkedList<ImageAttrib> getImageAttribs() {
		return m_ImageAttribs;
	}

	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getAnnotations() {
		return m_Annotations;
	}
	public void setAnnotations(Hashtable<Annotation, LinkedList<AnnotationVertex>> m_Annotations) {
		this.m_Annotations = m_Annotations;
	}

	public void setImageOpPOJOs(LinkedList<CImageOpPOJO> m_CImageOpPOJOs) {
		this.m_CImageOpPOJOs = m_CImageOpPOJOs;
	}
	public LinkedList<CImageOpPOJO> getImageOpPOJOs() {
		return m_CImageOpPOJOs;
	}

	/**
	 * Stored as given, with no check against IDs inside the lists.
	 */
	public void setImageID(int m_ImageID) {
		this.m_ImageID = m_ImageID;
	}
	public int getImageID() {
		return m_ImageID;
	}
	
}
