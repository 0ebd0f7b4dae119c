/*
 * Declares the client-side dental record services: case-history notes for printed or exported
 * images, evaluation abbreviations, attachments, image selection, and patient facts such as
 * pregnancy and a primary-teeth mask.
 */
package evronia.iclient;

import java.util.ArrayList;

import sellemex.types.CImage;
import sellemex.types.CStudy;

import solmetra.types.CUser;

public interface IDentalRecordServices 
{
	void insertImagePrintedCaseHistoryNote(CImage image, CUser loggedInUser);
	void insertImageExportedCaseHistoryNote(CImage image, CUser  loggedInUser);
	String getImageEvaluationAbbreviation(int evaluation, ArrayList<CStudy> studies);
	
	void addAttachment();
	void setSelectedWith(CImage image);

	Object getClinicalContent();
	Object getDentalRecord();
	
	boolean isPatientPregnant();
	int getPrimaryTeethMask();
	
	
}
