/*
 * Builds the encoded identifier for a Modality Worklist C-FIND request. Each key is added to the
 * query; a key left without a value asks the remote side to return it, while values taken from the
 * worklist entry act as match criteria. The scheduled procedure step keys sit in one sequence
 * item, and the finished list is encoded through IdentifierMessage for the called AE title.
 */
package valroro.pmdicom;

import com.lansazo.dicom.ApplicationEntityAttribute;
import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.CodeStringAttribute;
import com.lansazo.dicom.DateAttribute;
import com.lansazo.dicom.LongStringAttribute;
import com.lansazo.dicom.PersonNameAttribute;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.ShortStringAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TimeAttribute;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.network.CFindRequestCommandMessage;
import com.lansazo.network.IdentifierMessage;

import ralradex.types.RxSettings;

import valroro.types.CWorklistEntry;

import solmetra.typesg.Person;

public class PMWorklistFindRequestCommandMessage extends CFindRequestCommandMessage {
	public PMWorklistFindRequestCommandMessage() throws Exception {
		super(SOPClass.ModalityWorklistInformationFind);
	}
	
	public byte[] getAttributeListBytes(String calledAETitle, final int searchDate, final CWorklistEntry e) throws Exception {
		AttributeList list = new AttributeList();
		{ 
			Attribute a = new ShortStringAttribute(TagFromName.AccessionNumber);
			String s = e.getAccessionNumber();
			// Only values of two or more characters become a match key; an empty or one-character
			// accession number stays an empty return key.
			if (s != null && s.length() > 1)
				a.addValue (s);
			list.put(a); 
		}
		
		{ list.put(new PersonNameAttribute(TagFromName.ReferringPhysicianName)); }
		
		//Patient information
		{
			String personString = null;
			String dispID = null;
			int dateOfBirth = -1;
			
			Person p = e.getPerson();
			if (p != null) {
				// These values are filled only when the entry has a person; otherwise all patient
				// keys stay empty.
				personString = StorageMsgOut.getPersonNameString(p);
				// The setting read here, with default 0, is passed to getDispID to choose which
				// patient ID is shown.
				int userGN = RxSettings.getGN(52, 0);
				dispID = e.getCPatient().getDispID(userGN);
				dateOfBirth = p.getDateOfBirth();
			}
			
			Attribute a = new PersonNameAttribute(TagFromName.PatientName);
			if (personString != null && personString.length() > 1) 
				a.addValue(personString);
			list.put(a);
			
			a = new LongStringAttribute(TagFromName.PatientID);
			// An ID of "0" is treated as having no ID and leaves the key empty.
			if (dispID != null && dispID.length() > 0 && !dispID.equals("0"))
				a.addValue(dispID);
			list.put(a);
			
			a = new DateAttribute(TagFromName.PatientBirthDate);
			// Values of 1000 or less, including the -1 default, mean no known birth date.
			if (dateOfBirth > 1000)
				a.addValue(dateOfBirth);
			list.put(a);

			{ list.put(new CodeStringAttribute(TagFromName.PatientSex)); }			
		}
		

		{ list.put(new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID)); }
		{ list.put(new ShortStringAttribute(TagFromName.RequestedProcedureID)); }
		{ list.put(new LongStringAttribute(TagFromName.RequestedProcedureDescription));}

		{
			
			SequenceAttribute sq = new SequenceAttribute(TagFromName.ScheduledProcedureStepSequence);
			AttributeList item = new AttributeList();
			
			{
				Attribute a = new CodeStringAttribute(TagFromName.Modality);
				String s = e.getModality();
				// Same two-character minimum as the accession number.
				if (s != null && s.length() > 1)
					a.addValue (s);
				item.put(a);
			}
			
			Attribute a = new ApplicationEntityAttribute(TagFromName.ScheduledStationAETitle);
			String s = e.getScheduledStationAeTitle();
			if (s != null && s.length() > 0)
				a.addValue(s);
			item.put(a);
			
			item.put(new TimeAttribute(TagFromName.ScheduledProcedureStepStartTime));
			
			{
				a = new DateAttribute(TagFromName.ScheduledProcedureStepStartDate);
				String date = null;
				int startDate = e.getStartDate();
				// Worked example: searchDate 5000 and startDate 6000 give the range "5000-6000".
				// With startDate 4000 only "5000" is sent. If searchDate is 1000 or less, a
				// startDate of 6000 alone gives "6000". With neither date set, the key stays
				// empty.
				if (searchDate > 1000)
				{	//Check, if we have a real date
					if (startDate > searchDate)
						date = Integer.toString(searchDate) + "-" + Integer.toString(startDate);	//There is a range to search
					else
						date = Integer.toString(searchDate);
				}
				else
					if (startDate > 1000)
						date = Integer.toString(startDate);
					
				if (date != null)
					a.addValue(date);
				
				item.put(a);
			}
			
			item.put(new PersonNameAttribute(TagFromName.ScheduledPerformingPhysicianName));
			
			// All scheduled step keys go into this one sequence item.
			sq.addItem(item);
				
			list.put(sq);
		}

		return new IdentifierMessage(list,calledAETitle).getBytes();
	}

}
