/*
 * Builds the attribute list of a Modality Performed Procedure Step message and returns it encoded
 * as bytes through IdentifierMessage. getAttributeListBytes is the only public entry point, and
 * the private helpers put their elements into the same AttributeList it creates. Status 320 picks
 * the in-progress form: it adds the scheduled step sequence, patient data, step identity, station,
 * location, start date and time, study ID and modality. Any other status instead adds a
 * discontinuation reason when one applies, plus the radiation dose module. Many elements are put
 * even when no value is known, so they are present but empty.
 */
package valroro.pmdicom;

import com.lansazo.dicom.ApplicationEntityAttribute;
import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.CodeStringAttribute;
import com.lansazo.dicom.DateAttribute;
import com.lansazo.dicom.DecimalStringAttribute;
import com.lansazo.dicom.IntegerStringAttribute;
import com.lansazo.dicom.LongStringAttribute;
import com.lansazo.dicom.PersonNameAttribute;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.ShortStringAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TimeAttribute;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.dicom.UnsignedShortAttribute;
import com.lansazo.network.IdentifierMessage;

import java.util.LinkedList;
import java.util.Locale;

import ralradex.tools.RxTimeTools;

import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;
import valroro.types.PerformedProcedureStep;

import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageParam;

import solmetra.typesg.Person;

/**
 * Holds no state. Each call builds a fresh attribute list.
 */
public class MppsMsg {

	/**
	 * <p> MPPS Msg to attribute lists</p>
	 * @param sopUID
	 * @param status
	 * @param wlistEntry
	 * @param study
	 * @param procStep
	 * @param ae
	 * @param series
	 * @return
	 * @throws Exception
	 */
	public static byte[] getAttributeListBytes(String sopUID,int status,CWorklistEntry wlistEntry,CStudy study,
								PerformedProcedureStep procStep,CDicomAe ae,CSeries series) throws Exception
	{
		// Shared target list. Every helper below puts its elements directly into it.
		AttributeList pppsalist = new AttributeList();
		
		// 320 = step in progress (N-CREATE)
		if (status == 320)
		{
			// The helpers dereference wlistEntry without a null check, so a 320 call needs a
			// non-null worklist entry.
			addScheduledStepAttributeSequence(wlistEntry, pppsalist);
			addPatientAttributes(wlistEntry, pppsalist);
		}
		
		
		// The step ID, station AE title and start date/time are only written when the step is
		// created. The station name and location are put empty when the step has none.
		if (status == 320)
		{
			Attribute aStepId= new ShortStringAttribute(TagFromName.PerformedProcedureStepID);
			aStepId.addValue(procStep.getStepID());
			pppsalist.put(aStepId);
			
			Attribute aStationAETitle= new ApplicationEntityAttribute(TagFromName.PerformedStationAETitle);
			aStationAETitle.addValue(procStep.getPerformedStationAeTitle());
			pppsalist.put(aStationAETitle);
			
			Attribute aStationName= new ShortStringAttribute(TagFromName.PerformedStationName);
			String stationName = procStep.getPerformedStationName();
			if (stationName != null)
				aStationName.addValue(stationName);
			pppsalist.put(aStationName);
			
			Attribute aLocation= new ShortStringAttribute(TagFromName.PerformedLocation);
			String location = procStep.getPerformedLocation();
			if (location != null)
				aLocation.addValue(location);
			pppsalist.put(aLocation);
			
			Attribute aStartDate= new DateAttribute(TagFromName.PerformedProcedureStepStartDate);
			// The start date is passed as the step returns it. The start time goes through
			// formatDICOMTimeWithSecs to get a seconds-precision time string.
			aStartDate.addValue((procStep.getStartDate())); //YYYYMMDD
			pppsalist.put(aStartDate);
			
			Attribute aStartTime= new TimeAttribute(TagFromName.PerformedProcedureStepStartTime);
			aStartTime.addValue(RxTimeTools.formatDICOMTimeWithSecs(procStep.getStartTime())); //HHMMSS
			pppsalist.put(aStartTime);
		}
		
		// status
		Attribute aStepStatus= new CodeStringAttribute(TagFromName.PerformedProcedureStepStatus);
		// The step status is written for every status value, so procStep must always be non-null.
		aStepStatus.addValue(procStep.getStepStatus());
		pppsalist.put(aStepStatus);

		//descriptions
		Attribute aStepDescription= new LongStringAttribute(TagFromName.PerformedProcedureStepDescription);
		if (procStep.getStepDescription() != null) 
			aStepDescription.addValue(procStep.getStepDescription());
		pppsalist.put(aStepDescription);
		Attribute aTypeDescription= new LongStringAttribute(TagFromName.PerformedProcedureTypeDescription);
		if (procStep.getTypeDescription() != null) 
			aTypeDescription.addValue(procStep.getTypeDescription());
		pppsalist.put(aTypeDescription);
		
		//nakratko koda procedure
		SequenceAttribute aProcedureCodeSequence= new SequenceAttribute(TagFromName.ProcedureCodeSequence);
		pppsalist.put(aProcedureCodeSequence);
		
		//end date & time
		Attribute aEndDate= new DateAttribute(TagFromName.PerformedProcedureStepEndDate); 
		// An end date or time of zero or less leaves the element empty. The end time uses
		// timeToString, not the formatter used for the start time.
		if (procStep.getEndDate()>0)
			aEndDate.addValue(procStep.getEndDate()); //YYYYMMDD
		pppsalist.put(aEndDate);
		
		Attribute aEndTime= new TimeAttribute(TagFromName.PerformedProcedureStepEndTime);
		if (procStep.getEndTime()>0)
		aEndTime.addValue(RxTimeTools.timeToString(procStep.getEndTime()));
		pppsalist.put(aEndTime );
		if (status == 320)
		{
			Attribute aStudyID= new ShortStringAttribute(TagFromName.StudyID);
			String s_studyID = null;
			// The numeric study ID is written as decimal text, so 42 becomes "42". A null study
			// leaves the element empty.
			if (study != null) s_studyID = Integer.toString(study.getStudy().getStudyID());
			
			if (s_studyID != null)
				aStudyID.addValue(s_studyID);
			pppsalist.put(aStudyID);
			
			//modality z.B. "CR"
			Attribute aModality=new CodeStringAttribute(TagFromName.Modality);
			String mod = wlistEntry.getModality();
			if (mod != null )
				aModality.addValue(mod);
			pppsalist.put(aModality);
		}
		else
		{
			String reasonStatus = procStep.getStepStatus();
			String reason = procStep.getDiscontinuationReason();
			// Only a DISCONTINUED step that has a reason gets a one-item code sequence. CodeValue
			// holds the reason, CodeMeaning holds the DcmConstants lookup (empty if that returns
			// null), and the scheme designator is "DCM".
			if (reasonStatus != null && reasonStatus.equals("DISCONTINUED") && reason != null)
			{
				String meaning = DcmConstants.getProcedureDiscontinuationMeaning(reason);
				SequenceAttribute  a = new SequenceAttribute(TagFromName.PerformedProcedureStepDiscontinuationReasonCodeSequence);
				AttributeList seqAtt = new AttributeList();
				Attribute vc = new ShortStringAttribute(TagFromName.CodeValue);
				vc.addValue(reason);
				seqAtt.put(vc);
				Attribute cm = new LongStringAttribute(TagFromName.CodeMeaning);
				if (meaning != null ) cm.addValue(meaning);
				seqAtt.put(cm);
				Attribute csd = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
				csd.addValue("DCM");
				seqAtt.put(csd );
				a.addItem(seqAtt);
				pppsalist.put(a);
			}
		}
		SequenceAttribute aProtocolCodeSequence= new SequenceAttribute(TagFromName.PerformedProtocolCodeSequence);
		pppsalist.put(aProtocolCodeSequence);
		
		// Runs for every status. It reads wlistEntry and series without a null check before it
		// reaches its own series check, so both must be set.
		addPerformedSeriesSequence(wlistEntry,study,procStep,pppsalist,ae,series);
		
		if (status != 320)
		{			
			// The exposure and dose data is only added outside the 320 form.
			addRadiationDoseModule(series,pppsalist);
		}
		
		// The SOP instance UID given here goes into the message together with the list, and
		// getBytes returns that message's encoded form.
		IdentifierMessage msg = new IdentifierMessage(pppsalist,sopUID);
		
		
		return msg.getBytes();
	}
	
	/**
	 * <p>Add Scheduled Step Attribute seauence</p> 
	 * @param wlistEntry
	 * @param pppsalist
	 * @throws Exception
	 */
	private static void addScheduledStepAttributeSequence(CWorklistEntry wlistEntry,AttributeList pppsalist) throws Exception
	{
		// Wraps one item list holding the scheduled step's references and identifiers.
		SequenceAttribute  aScheduledStepAttributesSequence = new SequenceAttribute(TagFromName.ScheduledStepAttributesSequence);
		AttributeList scheduledStepAttList = new AttributeList();
		// The referenced study sequence is put with no items.
		SequenceAttribute aReferencedStudySequence= new SequenceAttribute(TagFromName.ReferencedStudySequence);
		scheduledStepAttList.put(aReferencedStudySequence);
		String studyInstanceUID=wlistEntry.getStudyInstanceUID();
		Attribute aStudyInstanceUID=new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID);
		// The study instance UID is added without a null check, unlike the optional fields after
		// it.
		aStudyInstanceUID.addValue(studyInstanceUID);
		scheduledStepAttList.put(aStudyInstanceUID);
		Attribute aAccesionNumber= new ShortStringAttribute(TagFromName.AccessionNumber); 
		 String accNum = wlistEntry.getAccessionNumber();
		 // The accession number needs at least two characters. "7" is left out, while "A7" is
		 // written.
		 if (accNum != null && accNum.length() > 1)
		 {
			 aAccesionNumber.addValue(accNum);
		 }
		 scheduledStepAttList.put(aAccesionNumber);
		 Attribute aRequestedProcedureID=new ShortStringAttribute(TagFromName.RequestedProcedureID);
		 String requestedProcedureID=wlistEntry.getRequestedProcedureID();
		 if (requestedProcedureID != null) 
			 aRequestedProcedureID.addValue(requestedProcedureID);
		 scheduledStepAttList.put(aRequestedProcedureID);
		 Attribute aRequestedProcedureDescription=new LongStringAttribute(TagFromName.RequestedProcedureDescription);
		 String requestedProcedureDescription=wlistEntry.getRequestedProcedureDescription();
		 if (requestedProcedureDescription != null)
		 {
			aRequestedProcedureDescription.addValue(requestedProcedureDescription);
		 }
		 scheduledStepAttList.put(aRequestedProcedureDescription);
		 Attribute aScheduledProcedureStepDescription=new ShortStringAttribute(TagFromName.ScheduledProcedureStepDescription);
		 String scheduledProcedureStepDescription=wlistEntry.getScheduledProcedureStepDescription();
		 if (scheduledProcedureStepDescription != null)
			 aScheduledProcedureStepDescription.addValue(scheduledProcedureStepDescription);
		 scheduledStepAttList.put(aScheduledProcedureStepDescription);
		 Attribute aScheduledProcedureStepID= new ShortStringAttribute(TagFromName.ScheduledProcedureStepID);
		 String scheduledProcedureStepID=wlistEntry.getScheduledProcedureStepID();
		 if (scheduledProcedureStepID != null) 
			 aScheduledProcedureStepID.addValue(scheduledProcedureStepID);
		 scheduledStepAttList.put(aScheduledProcedureStepID);
		 // The scheduled protocol code sequence is put with no items before the single item is
		 // added to the outer sequence.
		 SequenceAttribute aScheduledProtocolCodeSequence= new SequenceAttribute(TagFromName.ScheduledProtocolCodeSequence);
		 scheduledStepAttList.put(aScheduledProtocolCodeSequence);
		 aScheduledStepAttributesSequence.addItem(scheduledStepAttList);
		 pppsalist.put( aScheduledStepAttributesSequence);
	}

	/**
	 * <p>Add patient name, ID, birth date and sex</p>
	 * @param wlistEntry
	 * @param pppsalist
	 */
	private static void addPatientAttributes(CWorklistEntry wlistEntry, AttributeList pppsalist) throws Exception {
		Person person = wlistEntry.getPerson();
        String name = null;
        String pid = null;
        // -1 means no birth date. It fails the check further down, so the element stays empty.
        int dob = -1;
        String sex = null;
        if (person != null)
        {
        	pid = person.getExternalID();
        	dob = person.getDateOfBirth();
        	// The name is formatted by StorageMsgOut.getPersonNameString, the same helper the
        	// storage message code uses.
        	name = StorageMsgOut.getPersonNameString(person);
        }
        
        Attribute values = new PersonNameAttribute(TagFromName.PatientName);
        // A name must be longer than one character to be written.
        if (name != null && name.length() > 1)
        	values.addValue(name);
        pppsalist.put(values);
        
        values = new LongStringAttribute(TagFromName.PatientID);
        // A patient ID of "0" is treated like a missing ID, so the element stays empty.
        if (pid != null && pid.length() > 0 && !pid.equals("0")) {
        	values.addValue(pid);
        }
        pppsalist.put(values);
		
        values = new DateAttribute(TagFromName.PatientBirthDate);
        // Only values above 1000 are written. For example 19800101 passes, while the -1 default
        // and small numbers do not.
        if (dob > 1000) {
        	values.addValue(dob);
        }
        pppsalist.put(values);
                
        values = new CodeStringAttribute(TagFromName.PatientSex);
        if(sex != null && sex.length() > 0) {
        values.addValue(sex); 
        }
        
        pppsalist.put(values);
        // The referenced patient sequence is put with no items.
        SequenceAttribute  aReferencedPatientSequence= new SequenceAttribute(TagFromName.ReferencedPatientSequence);
        pppsalist.put( aReferencedPatientSequence);
	}

	  /**
     * <p>Add Performed Series Sequence</p>
     * @param wlistEntry	
     * @param pppsalist
     * @param series
     * @param study 
     * @param ae 
     * @throws Exception 
     */
    private static void addPerformedSeriesSequence(CWorklistEntry wlistEntry,CStudy study,PerformedProcedureStep procStep,AttributeList pppsalist,CDicomAe ae ,CSeries series) throws Exception {
        // One item list describes the series: physician, protocol, operator, series UID and the
        // images it references.
        SequenceAttribute  aPerformedSeriesSequence = new SequenceAttribute(TagFromName.PerformedSeriesSequence);
        AttributeList aPerformedSeriesAttList = new AttributeList();
        //TODO vpisati Performing Physicians Name - OBVEZNO
        String referringPhysicianName = wlistEntry.getReferringPhysiciansName();
        Attribute aPerformingPhysicianName= new PersonNameAttribute(TagFromName.PerformingPhysicianName);
        if (referringPhysicianName != null)
        	aPerformingPhysicianName.addValue(referringPhysicianName);
        aPerformedSeriesAttList.put(aPerformingPhysicianName);
        String scheduledProcedureStepDescription=null;
        if(scheduledProcedureStepDescription == null)
    {
        Object unusedObject = null;
        // The series' own modality is used first, and the worklist modality is the fallback when
        // it is null.
        String mod = series.getSeries().getModality();
        if (mod == null && wlistEntry != null)
        {
        	mod = wlistEntry.getModality();
        }
        // The seven listed modality codes are copied unchanged into ProtocolName. Any other code,
        // or null, becomes a single space, so "MR" gives " ".
        if( (mod!=null) && mod.equals("IO") ) {
            scheduledProcedureStepDescription = "IO";
        } else if( (mod!=null) && mod.equals("PX") ) {
            scheduledProcedureStepDescription = "PX";
        } else if( (mod!=null) && mod.equals("DX") ) {
            scheduledProcedureStepDescription = "DX";
        } else if( (mod!=null) && mod.equals("OT") ) {
            scheduledProcedureStepDescription = "OT";
        } else if( (mod!=null) && mod.equals("CT") ) {
            scheduledProcedureStepDescription = "CT";
        } else if( (mod!=null) && mod.equals("CR") ) {
            scheduledProcedureStepDescription = "CR";
        } else if( (mod!=null) && mod.equals("XC") ) {
            scheduledProcedureStepDescription = "XC";
        } else {
            scheduledProcedureStepDescription = " ";
        }
    }
        Attribute aProtocolName= new LongStringAttribute(TagFromName.ProtocolName);
        aProtocolName.addValue(scheduledProcedureStepDescription);
        aPerformedSeriesAttList.put( aProtocolName);
        //TODO vpisati Operators Name - OBVEZNO
        String operatorName = wlistEntry.getPerformingPhysiciansName();
        Attribute aOperatorName= new PersonNameAttribute(TagFromName.OperatorName);
        if (operatorName != null)
        	aOperatorName.addValue(operatorName);
        aPerformedSeriesAttList.put( aOperatorName);

        // Ends the whole build with this message when no series is given.
        if (series == null) throw new Exception("MPPS N-CREATE: Series not present");
        String serUID = series.getSeries().getSeriesInstanceUID();
	    // An empty or null series UID is generated from the study. If the study is also null, the
	    // SeriesInstanceUID element stays empty.
	    if ((serUID == null || serUID.length() == 0) && study != null)
	    {
	    	serUID = DicomTools.generateStudySeriesUID(study);
	    }

        Attribute aSeriesInstanceUID= new UniqueIdentifierAttribute(TagFromName.SeriesInstanceUID);
        if (serUID != null)
        	aSeriesInstanceUID.addValue(serUID);
        aPerformedSeriesAttList.put( aSeriesInstanceUID);
        String ssdes= null;
        Attribute aSeriesDescription= new LongStringAttribute(TagFromName.SeriesDescription);
        if (ssdes != null)
        	aSeriesDescription.addValue(ssdes);
        aPerformedSeriesAttList.put( aSeriesDescription);
        
        // The retrieve AE title is put empty.
        Attribute aRetrieveAETitle= new ApplicationEntityAttribute(TagFromName.RetrieveAETitle);  
        aPerformedSeriesAttList.put(aRetrieveAETitle);
        SequenceAttribute aReferencedImageSequence= new SequenceAttribute(TagFromName.ReferencedImageSequence);
        
        //TODO export images if not already exported when creating?
        LinkedList<CDecodedImage> imgList = series.getImageList();
        
        // Each image in the series adds one item with its SOP class UID and SOP instance UID. With
        // no images, the sequence is put with no items.
        if (imgList != null && !imgList.isEmpty()) {
	        for (CDecodedImage img : imgList) {
	        	
	        	AttributeList imageAList = new AttributeList();
	        	CImage image = img.getCImage();
	        	
	        	ae.getAe().getAeTitle();
	        	// The SOP class comes from StorageMsgOut.setSopClassUID, using the AE's forced SOP
	        	// classes and -1. It is given a fresh list that is then discarded, so nothing it
	        	// writes there reaches this message. ae must therefore be non-null whenever there
	        	// are images.
	        	String sopClass = StorageMsgOut.setSopClassUID(image, -1, PMDcmTools.getForcedSOPClassesForAE(ae), new AttributeList());
		        
	            Attribute aReferencedSOPClassUID= new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUID); 
	            aReferencedSOPClassUID.addValue(sopClass);
	            imageAList.put( aReferencedSOPClassUID);
	            
	            // The image instance UID is used as the referenced SOP instance UID.
	            String imgUID = image.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID); //sopUID
	            Attribute aReferencedSOPInstanceUID= new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUID);
	            aReferencedSOPInstanceUID.addValue(imgUID); 
	            imageAList.put( aReferencedSOPInstanceUID);
	            
	            aReferencedImageSequence.addItem(imageAList);
	        }
        }
        aPerformedSeriesAttList.put(aReferencedImageSequence);
        // The non-image composite reference sequence is put with no items, before the single
        // series item is wrapped and stored.
        SequenceAttribute aReferencedNonImageCompositeSOPInstanceSequence= new SequenceAttribute(TagFromName.ReferencedNonImageCompositeSOPInstanceSequence);
        aPerformedSeriesAttList.put( aReferencedNonImageCompositeSOPInstanceSequence);
        aPerformedSeriesSequence.addItem(aPerformedSeriesAttList);
        pppsalist.put( aPerformedSeriesSequence);
	}
    
    /**
     * <p>Add exposure parameters, number of exposures and summed dose</p>
     * @param series
     * @param pppsalist
     */
    private static void addRadiationDoseModule(CSeries series,AttributeList pppsalist) {

    	// Gets one item per image. It is put at the end even when it has no items.
    	SequenceAttribute dosetable = new SequenceAttribute(TagFromName.ExposureDoseSequence);
    	int total_exposures = 0;
    	double total_dap = 0d;
    	double total_dose = 0d; 
    	
    	
    	// A null series returns before anything is put, so neither the totals nor the dose table
    	// are added.
    	if (series == null) return;
    	LinkedList<CDecodedImage> imgList = series.getImageList();
    	if (imgList != null && !imgList.isEmpty()) {
    		for (CDecodedImage img : imgList) {
    			CImage im = img.getCImage();
    			// Every image is counted, whether or not it carries exposure parameters.
    			total_exposures++;
    			{
    				AttributeList doselist = new AttributeList();
    				double kvp = 0d;
    				double xtci = 0d;
    				double expTime = 0d;
    				// image params: 100 kV, 101 mA, 102 s, 107 dose
    				ImageParam p = im.getImageParam(100);
    				// Adding 0.5 and then casting to int rounds positive values half up, so 69.6
    				// kV gives 70.
    				if (p != null) kvp = p.getDoubleValue()+0.5;
    				p = im.getImageParam(101);
    				if (p != null) xtci = p.getDoubleValue()+0.5;
    				p = im.getImageParam(102);
    				// Seconds are turned into milliseconds and rounded, so 0.0125 s becomes 12.5 +
    				// 0.5 = 13 ms.
    				if (p != null) expTime = p.getDoubleValue()*1000+0.5;
    				p = im.getImageParam(107);
					double dose = 0d;
    				if (p != null)
    				{
    					// Parameter 107 is used as the dose when present, and only the running
    					// total uses it. No per-image dose element is written.
    					dose = p.getDoubleValue();
    				}
    				else //try double attrib
    				{
    					// Without image parameter 107, dose falls back to the DAP attribute.
    					dose = im.getDoubleAttrib(CImage.AT_DAP);
    				}
					int kv = (int)kvp;
					// A missing parameter, or one under 0.5, gives 0, and then the image's voltage
					// attribute is used. Only a positive result is written.
					if (kv == 0)
						kv = im.getIntAttrib(CImage.AT_VOLTAGE);
					if (kv > 0)
					{
						Attribute akVP= new DecimalStringAttribute(TagFromName.KVP);
						try 
						{
							akVP.addValue(kv);
							doselist.put(akVP);
						} 
						catch (Exception e) 
						{
							// A failed addValue only prints a line and skips this element. The
							// other elements and images still go ahead.
							System.out.println("DICOM MPPS: Failed to add kV value\r\n"); 
						}
						
					}
					
					int ma = (int)xtci;
					if (ma == 0)
						ma = im.getIntAttrib(CImage.AT_CURRENT);
					if (ma > 0) 
					{
						Attribute axRayTubeCurrentInuA=new IntegerStringAttribute(TagFromName.XrayTubeCurrentInuA);
						try 
						{
							// Milliamps are multiplied by 1000 for the microamp element, so 7 mA
							// becomes 7000.
							axRayTubeCurrentInuA.addValue(ma*1000);
							doselist.put( axRayTubeCurrentInuA);
						} 
						catch (Exception e) 
						{
							System.out.println("DICOM MPPS: Failed to add mA value\r\n"); 
						}
						
					}
					
					int ms = (int)expTime;
					// The exposure-time attribute is the fallback when the parameter gives 0 ms.
					if (ms == 0)
						ms = im.getIntAttrib(CImage.AT_EXP_TIME);
					if (ms > 0)
					{
						Attribute aexposureTime=new IntegerStringAttribute(TagFromName.ExposureTime);
						try 
						{
							aexposureTime.addValue(ms);
							doselist.put(aexposureTime);
						} 
						catch (Exception e) 
						{
							System.out.println("DICOM MPPS: Failed to add mS value\r\n"); 
						}
						
					}
					
					// Only positive doses are added to the total, so missing or zero values change
					// nothing.
					if (dose > 0d)
					{
						total_dose += dose; 
					}
					
					// The item is added even when it holds no kV, current or time element.
					dosetable.addItem(doselist);
    			}
    			
    		}//for
    	}//images
    	
    	// The total number of exposures equals the number of images in the list, and is only
    	// written when that is above zero.
    	if (total_exposures >0)
    	{
    		Attribute aTotalNumberOfExposures= new UnsignedShortAttribute(TagFromName.TotalNumberOfExposures);
    		try 
    		{
    			aTotalNumberOfExposures.addValue(total_exposures);
    			pppsalist.put(aTotalNumberOfExposures);
			}
    		catch (Exception e) 
			{
    			System.out.println("DICOM MPPS: Failed to add total number of exposures value\r\n"); 
			}
			
    	}
    	
    	if (total_dose > 0)
    	{
    		Attribute aImageAreaDoseProduct=new DecimalStringAttribute(TagFromName.ImageAreaDoseProduct);
    		String val_str = "";
    		// The summed dose is divided by 100 and formatted with three decimals. Locale.US keeps
    		// a dot as the separator, so doses of 150 and 250 give "4.000".
    		val_str = String.format(Locale.US,"%.3f",total_dose/100d);
    		try 
    		{
    			aImageAreaDoseProduct.addValue(val_str);
    			pppsalist.put(aImageAreaDoseProduct);
			} 
    		catch (Exception e) 
			{
    			System.out.println("DICOM MPPS: Failed to add the sum of DAP values\r\n"); 
			}
			
		}
    	
    	        // Put whenever the series is not null, even when the image list is empty.
    	        pppsalist.put( dosetable);
			    
	}

    
}//class
