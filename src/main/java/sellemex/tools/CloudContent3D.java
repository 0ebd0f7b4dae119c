/*
 * Holds annotations mapped to their vertex lists, a patient, an image info, four string-keyed
 * tables and the inherited image attribute list. Setters replace the stored references, except
 * that setAnnotations ignores null and keeps the current table. The patient and attribute getters
 * zero the IDs of the stored objects in place on every call, so reading changes what is held.
 */
package sellemex.tools;

import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.typesg.Person;

public class CloudContent3D extends CImageContent {
	private Hashtable<Annotation, LinkedList<AnnotationVertex>> m_Annotations = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
	private Person m_Patient = new Person();
	private ImageInfo m_ImageInfo = new ImageInfo();
	/**
	 * These tables are stored and handed out by reference; the getters and setters make no copies.
	 */
	private Hashtable<String, Integer> m_separateSMs = new Hashtable<String, Integer>();
	private Hashtable<String, String> m_separateSMsAttachments = new Hashtable<String, String>();
	private Hashtable<String, Integer> m_relatedSurfaceModels = new Hashtable<String, Integer>();
	private Hashtable<String, String> cadcamCaseFiles = new Hashtable<String, String>();
	
	public CloudContent3D() {
	}
	
	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getAnnotations() {
		return m_Annotations;
	}

	public void setAnnotations( Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations) {
		// Because null is ignored and the field starts non-null, getAnnotations never returns
		// null.
		if (annotations != null)
			m_Annotations = annotations;
	}
	
	@Override
	public void setImageAttribs( LinkedList<ImageAttrib> imageAttribs ) {
		m_ImageAttribs = imageAttribs;
	}

	@Override
	public LinkedList<ImageAttrib> getImageAttribs() {
		// reset the attrib IDs to the default value
		for (ImageAttrib imageAttrib : m_ImageAttribs) {
			imageAttrib.setAttribID(0);
		}
		return m_ImageAttribs;
	}
	
	public void setPatient( Person patient ) {
		m_Patient = patient;
	}

	public Person getPatient() {
		// reset the person ID to the default value
		if (m_Patient != null)
			m_Patient.setPersonID(0);
		return m_Patient;
	}

	public void setImageInfo( ImageInfo imageInfo ) {
		m_ImageInfo = imageInfo ;
	}
	
	public ImageInfo getImageInfo() {
		return m_ImageInfo;
	}

	public Hashtable<String, Integer> getSeparateSMs() {
		return m_separateSMs;
	}

	public void setSeparateSMs(Hashtable<String, Integer> separateSMs) {
		this.m_separateSMs = separateSMs;
	}

	public Hashtable<String, String> getSeparateSMsAttachments() {
		return m_separateSMsAttachments;
	}

	public void setSeparateSMsAttachments(Hashtable<String, String> separateSMsAttachments) {
		this.m_separateSMsAttachments = separateSMsAttachments;
	}

	public Hashtable<String, Integer> getRelatedSurfaceModels() {
		return m_relatedSurfaceModels;
	}

	public void setRelatedSurfaceModels(Hashtable<String, Integer> surfaceModels) {
		this.m_relatedSurfaceModels = surfaceModels;
	}

	public Hashtable<String, String> getCadcamCaseFiles() {
		return cadcamCaseFiles;
	}

	public void setCadcamCaseFiles(Hashtable<String, String> cadcamCaseFiles) {
		this.cadcamCaseFiles = cadcamCaseFiles;
	}
}
