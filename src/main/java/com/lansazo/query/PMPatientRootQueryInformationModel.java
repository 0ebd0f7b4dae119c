/*
 * Answers the structural questions of a Patient Root query/retrieve model: the root entity, the
 * child of each level, which entities' attributes belong at each query level, and the Find and
 * Move SOP class UIDs. The constructor fills four static sets on first use, and every instance
 * shares them afterwards. The four levels nest as patient, study, series, then instance. Tree
 * labels for response identifiers are built from the entity type plus selected attributes.
 */
package com.lansazo.query;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DescriptionFactory;
import com.lansazo.dicom.InformationEntity;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.TagFromName;

import java.util.HashSet;

import valroro.types.IDicomResponseLogger;

/**
 * <p>A class for managing queries / retrieves using the Patient Root query / retrieve information model.</p>
 */
public class PMPatientRootQueryInformationModel extends PMQueryInformationModel {
	
	/**
	 * Each set lists the entities whose attributes are included when querying at one level; all
	 * four are static, so they are shared across instances.
	 */
	private static HashSet useForPatient;
	private static HashSet useForStudy;
	private static HashSet useForSeries;
	private static HashSet useForInstance;
	/**
	 * The same logger is also handed to the superclass constructor.
	 */
	protected IDicomResponseLogger m_Logger;

	public PMPatientRootQueryInformationModel(
														String remoteHost,
														int remotePort,
														String[] remoteAETitle,
														String calledAETitle,
														String callingAETitle,
														int myPort,
														IDicomResponseLogger logger
														) {
		
		super(remoteHost,remotePort,remoteAETitle,calledAETitle,callingAETitle,myPort,logger);
		m_Logger = logger;
		// The null checks mean each set is built only by the first construction; later instances
		// reuse the existing sets.
		if (useForPatient == null) {
			useForPatient = new HashSet();
			useForPatient.add(InformationEntity.PATIENT);
			// A patient-level query also carries study attributes, so this set holds the same two
			// entities as the study-level set, though it is a separate object.
			useForPatient.add(InformationEntity.STUDY);
		}
		if (useForStudy == null) {
			useForStudy = new HashSet();
			useForStudy.add(InformationEntity.PATIENT);
			useForStudy.add(InformationEntity.STUDY);
		}
		if (useForSeries == null) {
			useForSeries = new HashSet();
			useForSeries.add(InformationEntity.SERIES);
			useForSeries.add(InformationEntity.PROCEDURESTEP);
		}
		if (useForInstance == null) {
			useForInstance = new HashSet();
			useForInstance.add(InformationEntity.INSTANCE);
			useForInstance.add(InformationEntity.CONCATENATION);
		}
	}

	protected InformationEntity getRoot() {
		return InformationEntity.PATIENT;
	}
	
	/**
	 * Steps one level down the hierarchy; INSTANCE and any other input yield null, which marks the
	 * leaf.
	 */
	protected InformationEntity getChildTypeForParent(InformationEntity of) {
		if (of == InformationEntity.PATIENT)
			return InformationEntity.STUDY;
		else if (of == InformationEntity.STUDY)
			return InformationEntity.SERIES;
		else if (of == InformationEntity.SERIES)
			return InformationEntity.INSTANCE;
		else
			return null;
	}
	
	/**
	 * Returns the shared static set itself, so a caller that modifies it changes it for every
	 * instance; unrecognised levels give null.
	 */
	protected HashSet getAllInformationEntitiesToIncludeAtThisQueryLevel(InformationEntity queryLevel) {
		if (queryLevel == InformationEntity.PATIENT)
			return useForPatient;
		else if (queryLevel == InformationEntity.STUDY)
			return useForStudy;
		else if (queryLevel == InformationEntity.SERIES)
			return useForSeries;
		else if (queryLevel == InformationEntity.INSTANCE)
			return useForInstance;
		else
			return null;
	}
	
	protected String getFindSOPClassUID() { return SOPClass.PatientRootQueryRetrieveInformationModelFind; }
	
	protected String getMoveSOPClassUID() { return SOPClass.PatientRootQueryRetrieveInformationModelMove; }

	/**
	 * <p>Get a string containing a description of this IE based on this identifier.</p>
	 *
	 * @param	informationEntity	the information entity
	 * @param	list				the response identifier
	 */
	protected String getStringValueForTreeFromResponseIdentifier(InformationEntity informationEntity,AttributeList list) {
		StringBuffer description = new StringBuffer();
		
		// The label starts as the entity's own name; for instances it is replaced by a kind picked
		// from the SOP Class UID, where the first matching test wins and a missing or unmatched
		// UID keeps the default.
		String value = informationEntity.toString();
		if (informationEntity == InformationEntity.INSTANCE) {
			String sopClassUID = Attribute.getSingleStringValueOrNull(list,TagFromName.SOPClassUID);
			if (sopClassUID != null) {
				if (SOPClass.isImageStorage(sopClassUID))              { value="Image"; }
				else if (SOPClass.isStructuredReport(sopClassUID))     { value="SR Document"; }
				else if (SOPClass.isWaveform(sopClassUID))             { value="Waveform"; }
				else if (SOPClass.isSpectroscopy(sopClassUID))             { value="Spectra"; }
				else if (SOPClass.isRawData(sopClassUID))              { value="Raw Data"; }
			}
		}
		
		// A study label joins patient name, patient ID, study date, study ID and description with
		// single spaces; absent attributes become empty strings, leaving adjacent spaces.
		if (informationEntity == InformationEntity.STUDY) {
			description.append(InformationEntity.PATIENT.toString());			
			description.append(" ");
			description.append(Attribute.getSingleStringValueOrEmptyString(list,TagFromName.PatientName));
			description.append(" ");
			description.append(Attribute.getSingleStringValueOrEmptyString(list,TagFromName.PatientID));
			description.append(" ");
			description.append(InformationEntity.STUDY.toString());				
			description.append(" ");
			description.append(Attribute.getSingleStringValueOrEmptyString(list,TagFromName.StudyDate));
			description.append(" ");
			description.append(Attribute.getSingleStringValueOrEmptyString(list,TagFromName.StudyID));
			description.append(" ");
			description.append(Attribute.getSingleStringValueOrEmptyString(list,TagFromName.StudyDescription));
		}
		else if (informationEntity == InformationEntity.SERIES) {
			// Series and instance labels are the type label followed by the text
			// DescriptionFactory builds from the identifier.
			description.append(value);
			description.append(" ");
			description.append(DescriptionFactory.makeSeriesDescription(list));
		}
		
		else if (informationEntity == InformationEntity.INSTANCE) {
			description.append(value);
			description.append(" ");
			description.append(DescriptionFactory.makeImageDescription(list));
		}
		
		else{   	
			// Patient and any other entity get only the entity name.
			description.append(value);
	}
		return description.toString();
	}
}
