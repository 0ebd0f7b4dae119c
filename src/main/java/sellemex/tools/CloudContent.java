/*
 * Serializable holder for a patient and three lists of image records; setters store the given
 * references as they are and getters return them, so callers share the same objects.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.ImageInfo;

import solmetra.typesg.Person;

public class CloudContent implements Serializable{
	private LinkedList<ImageInfo> m_ImageInfos = new LinkedList<ImageInfo>();
	private LinkedList<CImagePOJO> m_ImagePOJOs = new LinkedList<CImagePOJO>();
	private LinkedList<CImagePOJOLists> m_ImagePOJOLists = new LinkedList<CImagePOJOLists>();
	private Person m_Patient = new Person();
	
	public CloudContent() {
	}

	public void setImageInfos( LinkedList<ImageInfo> imageInfos ) {
		m_ImageInfos = imageInfos;
	}

	public LinkedList<ImageInfo> getImageInfos() {
		return m_ImageInfos;
	}

	public void setImagePOJOs( LinkedList<CImagePOJO> imagePOJOs ) {
		m_ImagePOJOs = imagePOJOs;
	}

	public LinkedList<CImagePOJO> getImagePOJOs() {
		return m_ImagePOJOs;
	}

	public void setImagePOJOLists( LinkedList<CImagePOJOLists> imagePOJOLists ) {
		m_ImagePOJOLists = imagePOJOLists;
	}

	public LinkedList<CImagePOJOLists> getImagePOJOLists() {
		return m_ImagePOJOLists;
	}

	public void setPatient( Person patient ) {
		m_Patient = patient;
	}

	/**
	 * Each call zeroes the stored patient's ID in place before returning it, so a patient set to
	 * null makes this call throw.
	 */
	public Person getPatient() {
		// reset the person ID to the default value
		m_Patient.setPersonID(0);
		return m_Patient;
	}
}
