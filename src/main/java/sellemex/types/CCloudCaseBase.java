/*
 * Holds one cloud case: the file record inherited from the base class, plus values worked out at
 * runtime from it. The constructor or resetValues resolves a case password and decrypts the
 * patient name and description into readable fields, then sets internalStatus and showOnList from
 * fileStatus. Encrypted content later goes through setEncryptedContentXML, which decrypts it with
 * the same password and caseParams and passes the result to populateContentDataFromXml. That
 * method checks the XML against a list of allowed classes, then fills content and content3D. The
 * image ID lists collect unique IDs per data kind, and has2dData and has3dData read them.
 */
package sellemex.types;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import ralradex.cloud.CloudConstants;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudFileXML;
import ralradex.tools.CloudTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.tools.BeanXmlCheck;
import sellemex.tools.CImageOpPOJO;
import sellemex.tools.CImagePOJO;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageOpParam;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

import solmetra.typesg.Person;

/**
 * Base for cloud cases: decrypting of view values and parsing of case content.
 */
public class CCloudCaseBase extends CloudFileXML implements Serializable {

	private static final long serialVersionUID = 11L;

	// internal status derived from the file status
	int internalStatus = 0;
	/**
	 * Whether the case should be visible on the list
	 */
	boolean showOnList = false;
	/**
	 * Is true if case have been received, false if case have been sent
	 */
	boolean isReceivingCase = false;
	/**
	 * Set as the opposite of isReceivingCase by the constructor. After the default constructor
	 * both flags stay false, and decryptAndParseViewValues then marks the case obsolete.
	 */
	boolean isSentCase = false;
	/**
	 * Determined by case identity and case content. 
	 * Some prerequisites for valid case can be fullfilled, but some error can arise when data is read and parsed.
	 */
	boolean m_caseObsolete = false;
	
	// encrypt / decrypt runtime values
	String decPatientName;
	/**
	 * Both decrypted fields are set to "***" when decryption returns null, so a failed case still
	 * shows a placeholder instead of null.
	 */
	String decDescription;
	String createDateStr;
	String createTimeStr;
	String downloadDateStr;
	String downloadTimeStr;
	CloudCaseParams caseParams;
	/**
	 * Each list holds unique image IDs, kept unique by the add methods. setValues replaces a list
	 * only when the source list is non-empty.
	 */
	ArrayList<Integer> imageIDs2d = new ArrayList<Integer>();
	ArrayList<Integer> imageIDs3d = new ArrayList<Integer>();
	ArrayList<Integer> imageIDsSTL = new ArrayList<Integer>();
	ArrayList<Integer> imageIDsBinary = new ArrayList<Integer>();
	ArrayList<Integer> imageIDsCADCAMcase = new ArrayList<Integer>();
	ArrayList<Integer> imageIDsSmileDesignCase = new ArrayList<Integer>();
	
	/**
	 * If case pwd has been encrypted using system specific pwd (encryption key)
	 * then this field is filled with temporary password to be used for decrypting.
	 * Can be plain text i.e. user pws can be used to unlock case contents.
	 */
	String transientCasePwd;
	// end: encrypt / decrypt runtime values
	
	Person patient;
	
	/**
	 * Filled by populateContentDataFromXml and set back to null by cleanCaches, so callers must
	 * handle null here.
	 */
	CloudContent3D content3D;
	CloudContent content;
	
	long packageSizeBytes; // file size - actual bytes. 0-no package size determined
    long transferredBytes; // how much data is transferred. Default=0. See packageSizeBytes

	String timezoneId = "CST"; // time zone
	/**
	 * Becomes true once either content object has been decoded. cleanCaches does not reset it.
	 */
	boolean isContentParsingDone = false;
	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Public methods
	
	/**
	 * Default constructor
	 */
	public CCloudCaseBase(){};
	
	/**
	 * Decryption is optional. When doDecryption is false, internalStatus stays 0 and showOnList
	 * stays false until setFileStatus or resetValues runs. Status is derived only for cases that
	 * decrypted without marking themselves obsolete.
	 */
	public CCloudCaseBase(CloudFileXML caseXML, boolean caseIsReceiving, String sysHwDependentKey, boolean doDecryption, String timezone){
		super(caseXML);
		isReceivingCase = caseIsReceiving;
		isSentCase = !caseIsReceiving;
		this.timezoneId = timezone;
		if(doDecryption){
			decryptAndParseViewValues(sysHwDependentKey);
			if(!m_caseObsolete)
				deriveInternalStatus();
		}
	}
	
	
    // START: Methods to implement cloud file standard
    ////////////////////////////////////////////////////////////////////////////////////
    // Set, get methods

    public void setValues(CCloudCaseBase caseObj) {
    	// Copies every runtime field from caseObj. Lists, the password, the patient and the
    	// content objects overwrite this case's values only when the source has a non-null, and
    	// for lists non-empty, value. Otherwise the current value stays. A list is assigned as the
    	// object the getter returns, not as a copy.
    	super.setValues(caseObj);
    	this.internalStatus = caseObj.getInternalStatus();
    	this.showOnList = caseObj.isShowOnList();
    	this.isReceivingCase = caseObj.isReceivingCase;
    	this.isSentCase = caseObj.isSentCase;
    	this.m_caseObsolete = caseObj.m_caseObsolete;
    	this.decPatientName = caseObj.getDecPatientName();
    	this.decDescription = caseObj.getDecDescription();
    	this.createDateStr = caseObj.getCreateDateStr();
    	this.createTimeStr = caseObj.getCreateTimeStr();
    	this.downloadDateStr = caseObj.getDownloadDateStr();
    	this.downloadTimeStr = caseObj.getDownloadTimeStr();
    	this.caseParams = caseObj.getCaseParams();
    	if(caseObj.getImageIDs2d()!=null && caseObj.getImageIDs2d().size()>0)
    		this.imageIDs2d = caseObj.getImageIDs2d();
    	if(caseObj.getImageIDs3d()!=null && caseObj.getImageIDs3d().size()>0)
    		this.imageIDs3d = caseObj.getImageIDs3d();
    	if(caseObj.getImageIDsSTL()!=null && caseObj.getImageIDsSTL().size()>0)
    		this.imageIDsSTL = caseObj.getImageIDsSTL();
    	if(caseObj.getImageIDsBinary()!=null && caseObj.getImageIDsBinary().size()>0)
    		this.imageIDsBinary = caseObj.getImageIDsBinary();
    	if(caseObj.getImageIDsCADCAMcase()!=null && caseObj.getImageIDsCADCAMcase().size()>0)
    		this.imageIDsCADCAMcase = caseObj.getImageIDsCADCAMcase();
    	if(caseObj.getImageIDsSmileDesignCase()!=null && caseObj.getImageIDsSmileDesignCase().size()>0)
    		this.imageIDsSmileDesignCase = caseObj.getImageIDsSmileDesignCase();
    	if(caseObj.getTrasientCasePwd()!=null)
    		this.transientCasePwd = caseObj.getTrasientCasePwd();
    	if(caseObj.getPatient()!=null)
    		this.patient = caseObj.getPatient();
    	if(caseObj.getContent3D()!=null)
    		this.content3D = caseObj.getContent3D();
    	if(caseObj.getContent()!=null)
    		this.content = caseObj.getContent();
    	
    	this.packageSizeBytes = caseObj.getPackageSizeBytes();
    	this.transferredBytes = caseObj.getTransferredBytes();
    	
    	super.setValues(caseObj);
    }

    /**
     * Read new field values and resets all runtime fields and encrypted/decrypted values.
     */
    public void resetValues(CloudFileXML caseXML, String sysHwDependentKey){
    	// With a null caseXML the current file fields stay as they are, but the password and view
    	// values are still worked out again from them.
    	if(caseXML!=null)
    		super.setValues(caseXML);
		decryptAndParseViewValues(sysHwDependentKey);
		// m_caseObsolete is not cleared here, so a case once marked obsolete stays obsolete and
		// skips status derivation.
		if(!m_caseObsolete){
			deriveInternalStatus();
		}
    }
    
	
    public void setTimezoneId(String timeZone){
    	this.timezoneId = timeZone;
    }
    
    public int getInternalStatus() {
		return this.internalStatus;
	}

    /**
     * 
     * @param newIntStat
     */
    public void setInternalStatus(int newIntStat) {
		this.internalStatus = newIntStat;
		// The value 27 is written first and then replaced by deriveInternalStatus whenever
		// fileStatus matches one of its branches. If no branch matches, 27 stays.
		if(newIntStat == 27)
			// re-derive status from the file status
			deriveInternalStatus();
	}

    public String getDecPatientName() {
		return decPatientName;
	}

	public void setDecPatientName(String decPatientName) {
		this.decPatientName = decPatientName;
	}

	public boolean isShowOnList() {
		return showOnList;
	}

	public void setShowOnList(boolean showOnList) {
		this.showOnList = showOnList;
	}

    /**
     * Overridden to set internal status after file status has been set or reset
     * @param value
     */
    public void setFileStatus(int value) {
    	super.setFileStatus(value);
    	// Every change of file status re-derives internalStatus and showOnList.
    	deriveInternalStatus();
	}

    public String getDecDescription() {
		return decDescription;
	}


	public void setDecDescription(String decDescription) {
		this.decDescription = decDescription;
	}


	public String getCreateDateStr() {
		return createDateStr;
	}

	public void setCreateDateStr(String createDateStr) {
		this.createDateStr = createDateStr;
	}

	public String getCreateTimeStr() {
		return createTimeStr;
	}

	public void setCreateTimeStr(String createTimeStr) {
		this.createTimeStr = createTimeStr;
	}

	public String getDownloadDateStr() {
		return downloadDateStr;
	}

	public void setDownloadDateStr(String downloadDateStr) {
		this.downloadDateStr = downloadDateStr;
	}

	public String getDownloadTimeStr() {
		return downloadTimeStr;
	}

	public void setDownloadTimeStr(String downloadTimeStr) {
		this.downloadTimeStr = downloadTimeStr;
	}

	public String getTrasientCasePwd() {
		return transientCasePwd;
	}

	public void setTrasientCasePwd(String transientCasePwd) {
		this.transientCasePwd = transientCasePwd;
	}

    public CloudCaseParams getCaseParams() {
    	// Created lazily from encMethod only when encMethod is positive. With encMethod 0 and
    	// nothing set, the result is null.
    	if(caseParams==null && encMethod > 0)
    		caseParams = new CloudCaseParams(encMethod);
		return caseParams;
	}

	public void setCaseParams(CloudCaseParams caseParams) {
		this.caseParams = caseParams;
		// encMethod is taken from the params only while it is still 0, so a method that is already
		// set is never overwritten.
		if(this.encMethod == 0)
			this.encMethod = caseParams.getEncryptionMethod();
	}

	public CloudContent3D getContent3D() {
		return content3D;
	}

	public void setContent3D(CloudContent3D content3d) {
		content3D = content3d;
	}

	public CloudContent getContent() {
		return content;
	}

	public void setContent(CloudContent content) {
		this.content = content;
	}

	public Person getPatient() {
		return patient;
	}

	public void setPatient(Person patient) {
		this.patient = patient;
	}

	public int getPatientId() {
		// Returns 0 when no patient is attached.
		return patient != null ? patient.getPersonID() : 0;
	}


	public ArrayList<Integer> getImageIDs2d() {
		return imageIDs2d;
	}

	public void setImageIDs2d(ArrayList<Integer> imageIDs2d) {
		this.imageIDs2d = imageIDs2d;
	}

	public ArrayList<Integer> getImageIDs3d() {
		return imageIDs3d;
	}

	public void setImageIDs3d(ArrayList<Integer> imageIDs3d) {
		this.imageIDs3d = imageIDs3d;
	}


	public ArrayList<Integer> getImageIDsSTL() {
		return imageIDsSTL;
	}

	public void setImageIDsSTL(ArrayList<Integer> imageIDsSTL) {
		this.imageIDsSTL = imageIDsSTL;
	}

	public ArrayList<Integer> getImageIDsBinary() {
		return imageIDsBinary;
	}

	public void setImageIDsBinary(ArrayList<Integer> imageIDsBinary) {
		this.imageIDsBinary = imageIDsBinary;
	}


	public ArrayList<Integer> getImageIDsCADCAMcase() {
		return imageIDsCADCAMcase;
	}

	public void setImageIDsCADCAMcase(ArrayList<Integer> imageIDsCADCAMcase) {
		this.imageIDsCADCAMcase = imageIDsCADCAMcase;
	}

	public ArrayList<Integer> getImageIDsSmileDesignCase() {
		return imageIDsSmileDesignCase;
	}

	public void setImageIDsSmileDesignCase(ArrayList<Integer> imageIDsSmileDesignCase) {
		this.imageIDsSmileDesignCase = imageIDsSmileDesignCase;
	}


	public long getPackageSizeBytes() {
		// The value 0 means unknown, so it is derived from fileSize in kilobytes and then stored,
		// for example fileSize 5 gives 5 * 1024 = 5120 bytes.
		if(packageSizeBytes==0)
			packageSizeBytes = fileSize*1024;
		return packageSizeBytes;
	}

	public void setPackageSizeBytes(long packageSizeBytes) {
		// Integer division truncates, for example 5000 bytes gives fileSize 4.
		this.packageSizeBytes = packageSizeBytes;
		// update fileSize (kilobytes) at same time if it is not set
		if(this.fileSize==0)
			this.fileSize = (int)(packageSizeBytes/1024);
	}

	public long getTransferredBytes() {
		return transferredBytes;
	}

	public void setTransferredBytes(long transferredBytes) {
		this.transferredBytes = transferredBytes;
	}

	public boolean isContentParsingDone() {
		return isContentParsingDone;
	}


    // END: Methods to implement cloud file standard
	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Public typology methods
	
	/**
	 * Adds the image ID to the list only once.
	 * @param img File entry of the image
	 */
	public void add2dImage(CImage img){
		// contains compares boxed IDs by value, so the same ID is added once whatever CImage
		// object carries it. A null image is ignored.
		if(img!=null && !this.imageIDs2d.contains(img.getImageID()))
			this.imageIDs2d.add(img.getImageID());
	}

	public void add3dImageId(CImage img){
		if(img!=null && !this.imageIDs3d.contains(img.getImageID()))
			this.imageIDs3d.add(img.getImageID());
	}
	public void addSTLImage(CImage img){
		if(img!=null && !this.imageIDsSTL.contains(img.getImageID()))
			this.imageIDsSTL.add(img.getImageID());
	}
	public void addBinaryFile(CImage img){
		if(img!=null && !this.imageIDsBinary.contains(img.getImageID()))
			this.imageIDsBinary.add(img.getImageID());
	}
	public void addCADCAMFile(CImage img){
		if(img!=null && !this.imageIDsCADCAMcase.contains(img.getImageID()))
			this.imageIDsCADCAMcase.add(img.getImageID());
	}
	public void addSmileDesignFile(CImage img){
		if(img!=null && !this.imageIDsSmileDesignCase.contains(img.getImageID()))
			this.imageIDsSmileDesignCase.add(img.getImageID());
	}
	
	
	/**
	 * Resolves the password needed to open an encrypted case and decrypts the view values.<br/>
	 * Sent cases derive the password from the key, fileName and encMethod.
	 * @param sysHwDependentKey
	 */
	public void decryptAndParseViewValues(String sysHwDependentKey){
		
		// eLink packages that are received fail the decryption condition below and end up
		// obsolete.
		boolean eLink = CloudTools.isElinkPackage(fileType);

    	if(isReceivingCase){
			// A received case gets a password only when a key and a real filePW exist, with "None"
			// matched case-insensitively. Otherwise transientCasePwd keeps whatever value it had
			// before.
			if(sysHwDependentKey!=null && filePW!=null && filePW.compareToIgnoreCase("None")!=0){
				if(CloudTools.isCasePasswordCrypted(this.fileType))
					transientCasePwd = CloudTools.decryptPassword(this.filePW, sysHwDependentKey);
				else
					transientCasePwd = filePW;
			}
    	}
    	else if(isSentCase){
    		// A sent case builds its password from the key, file name and encryption method, so
    		// the same inputs always give the same password.
    		transientCasePwd = 
    				CloudTools.createUniqueCasePassword(sysHwDependentKey, fileName, this.encMethod);
    	}

    	
    	// Read as (!eLink && isReceivingCase) || isSentCase, because && binds tighter than ||.
    	// Every sent case is decrypted, a received case only when it is not an eLink package. A
    	// case that is neither received nor sent goes to the else branch.
    	if(!eLink && isReceivingCase || isSentCase){
    		
    		// Built fresh from encMethod each time. setEncryptedContentXML reuses these params
    		// later, so this method must run before content is decrypted.
    		caseParams = new CloudCaseParams(this.encMethod);
    		
			if(patientName != null && !patientName.isEmpty()){
				// A null result means decryption failed. The field then shows "***" and the case
				// is marked obsolete, but the dates below are still formatted.
				String decVal = CloudTools.decryptString(patientName, transientCasePwd, caseParams);
				if(decVal!=null)
					decPatientName = decVal;
				else{
					decPatientName = "***";
					m_caseObsolete = true;
				}	    			
	    	}
			if(caseDescription != null && !caseDescription.isEmpty()){
				String decVal = CloudTools.decryptString(caseDescription, transientCasePwd, caseParams);
				if(decVal!=null)
					decDescription = decVal;
				else{
					decDescription = "***";
					m_caseObsolete = true;
				}	    			
			}
			
	    	// Dates are formatted only when both date and time are positive. The result array
	    	// holds the date string at index 0 and the time at index 1, converted to timezoneId.
	    	if(createDate>0 && createTime>0){
	    		String createDateArr[] = RxTimeTools.formatDateAndTimeToLocalTimezone(createDate, createTime, timezoneId);
	    		setCreateDateStr(createDateArr[0]);
	    		setCreateTimeStr(createDateArr[1]);
	    	}
	    	if(this.downloadDate>0 && downloadTime>0){
	    		String downloadDateArr[] = RxTimeTools.formatDateAndTimeToLocalTimezone(downloadDate, downloadTime, timezoneId);
	    		setDownloadDateStr(downloadDateArr[0]);
	    		setDownloadTimeStr(downloadDateArr[1]);
	    	}
    	}
    	else
    		m_caseObsolete = true;
    }
	

	/**
	 * Branches are tested in order and the first match returns. m_caseObsolete is checked only
	 * after all other statuses have failed to match. If fileStatus matches nothing, internalStatus
	 * and showOnList keep their previous values.
	 */
	private void deriveInternalStatus(){
		// default: Open Case - Not downloaded state
		if(fileStatus<0 || fileStatus==0){
			// Zero or negative status is the initial state, and only sent cases are listed then.
			showOnList = isSentCase;
			internalStatus = CloudConstants.ISTATUS_CASE_CREATED;
			return;
		}
		if(fileStatus==CloudConstants.STATUS_UPLOAD_IN_PROGRESS){
			// should received cases show on list?
			showOnList = isSentCase;
			internalStatus = CloudConstants.ISTATUS_UPLOAD_IN_PROGRESS;
			return;
		}
		if(fileStatus==CloudConstants.STATUS_UPLOAD_OK){
			// The same upload status means the case can be downloaded on the receiving side and
			// has finished uploading on the sending side.
			showOnList = true;
			if(isReceivingCase)
				internalStatus = CloudConstants.ISTATUS_DOWNLOADABLE;
			else
				internalStatus = CloudConstants.ISTATUS_UPLOAD_OK;
			return;
		}
		if(fileStatus==CloudConstants.STATUS_DOWNLOAD_IN_PROGRESS){
			showOnList = true;
			internalStatus = CloudConstants.ISTATUS_DOWNLOAD_IN_PROGRESS;
			return;
		}
		if(fileStatus==CloudConstants.STATUS_DOWNLOAD_OK){
			showOnList = true;
			internalStatus = CloudConstants.ISTATUS_DOWNLOADED_BUT_UNKNOWN;
			return;
		}
		if(fileStatus==CloudConstants.STATUS_DELETED){
			internalStatus = CloudConstants.ISTATUS_FILE_DELETED;
			// A deleted case stays listed only if this side sent it or it was downloaded, meaning
			// downloadDate is positive. Otherwise showOnList keeps its earlier value.
			if(isSentCase || downloadDate>0)
				showOnList = true;
			return;
		}
		if(fileStatus==CloudConstants.STATUS_DELETE_IN_PROGRESS){
			showOnList = true;
			internalStatus = CloudConstants.ISTATUS_FILE_DELETED;
			return;
		}
		// Errors
		if(fileStatus==CloudConstants.STATUS_OBSOLETE || 
		    			m_caseObsolete){
			showOnList = false;
			// The flag is set here too, so a status of STATUS_OBSOLETE also makes the case
			// obsolete for resetValues and the constructor.
			m_caseObsolete = true;
			internalStatus = CloudConstants.ISTATUS_FILE_OBSOLETE; 
			return;
		}
	}
    

	public void setEncryptedContentXML(byte[] contentAsJsonOrXml){
		setEncryptedContentXML(new ByteArrayInputStream(contentAsJsonOrXml));
	}
    public void setEncryptedContentXML(InputStream in) {
    	// Decrypt
    	ByteArrayInputStream bain = null;
    	try{
			// Uses transientCasePwd and caseParams, both set by decryptAndParseViewValues, so that
			// method must have run first. Errors are printed and leave bain null.
			byte encData[] = CloudTools.decryptFile(in, this.transientCasePwd, caseParams);
			if(encData!=null && encData.length>0)
				bain = new ByteArrayInputStream(encData);
		}
		catch(Exception e){
			System.out.println("Failed to encrypt case data: " + this.fileName);
			e.printStackTrace(System.out);
		}
    	finally{
    		// The input stream is closed whether or not decryption succeeded.
    		try{
    			if(in!=null)
    				in.close();
    		}
    		catch(Exception e){
	    		RxLogWriter.writeLogMsg("Error closing case data inputstream.");
	    		e.printStackTrace(System.out);
	    	}
    	}
    	
		// Read decrypted content data XML
				if(bain != null)
    				populateContentDataFromXml(bain);
	}
	public void populateContentDataFromXml(byte[] decryptedContentAsJsonOrXml){
		populateContentDataFromXml(new ByteArrayInputStream(decryptedContentAsJsonOrXml));
	}
    public void populateContentDataFromXml(InputStream caseContentDataXmlInputStream){
    	// A null stream is ignored and the content fields keep their values.
    	if(caseContentDataXmlInputStream==null)
    		return;
    	Object obj;
    	XMLDecoder d = null;
    	try {
    		// The whole stream is read into memory so the same bytes can first be checked and then
    		// decoded.
    		byte[] data = caseContentDataXmlInputStream.readAllBytes();
    		// The XML is decoded only if BeanXmlCheck accepts it against this list of classes. On
    		// refusal the method returns quietly, and the finally block still closes the stream.
    		if (!BeanXmlCheck.isAllowed(data, CloudContent3D.class, CloudContent.class, LinkedList.class, Hashtable.class,
    				HashMap.class, Person.class, ImageInfo.class, CImagePOJO.class, CImagePOJOLists.class, CImageOpPOJO.class,
    				ImageParam.class, ImageOpParam.class, ImageAttrib.class, Annotation.class, AnnotationVertex.class,
    				View3d.class, ViewAttrib.class, Implant.class, Abutment.class, ImplantAttrib.class, SurfaceOverlay.class))
    			return;
    		d = new XMLDecoder(new ByteArrayInputStream(data));
	        // the content XML holds at most two objects
	        for(int index = 0; index<2; index++) {
	        	// XMLDecoder throws ArrayIndexOutOfBoundsException when no object is left, which
	        	// the handler below treats as the normal end of a one-object file. A type is
	        	// matched only by its exact class, not by subclasses, and a later object of the
	        	// same type replaces an earlier one.
	        	obj = d.readObject();
	            if(obj!=null && obj.getClass().equals(CloudContent3D.class)) {
	            	this.content3D = (CloudContent3D) obj;
	            	isContentParsingDone = true;
	            }
	            if(obj!=null && obj.getClass().equals(CloudContent.class)) {
	            	this.content = (CloudContent) obj;
	            	isContentParsingDone = true;
	            } 
	        }
	    }
    	catch(NoSuchElementException ne){
    		// Logged without the stack trace. Content fields decoded before the failure are kept.
    		RxLogWriter.writeLogMsg("NoSuchElementException, propably due to xml read or decryption error");
    	}
		catch(ArrayIndexOutOfBoundsException e){
			System.out.println("No more objects in case XML: " + e.getMessage());
		}
		catch(Exception e2){
			RxLogWriter.writeLogMsg("ERROR populating case content: " + this.fileName);
			e2.printStackTrace(System.out);
		}
		finally{
			try{
				// Closes the decoder first and then the caller's stream, even when the check
				// refused the data.
				if(d!=null)
					d.close();
				if(caseContentDataXmlInputStream!=null)
					caseContentDataXmlInputStream.close();
			}
			catch(IOException e){
				e.printStackTrace(System.out);
			}
		}
    }

	/**
	 * Counts 2D images, binary files and CAD/CAM files. Smile-design IDs are not counted.
	 */
	public boolean has2dData(){return (imageIDs2d!=null && imageIDs2d.size()>0) || (imageIDsBinary!=null && imageIDsBinary.size()>0) ||
    		(imageIDsCADCAMcase!=null && imageIDsCADCAMcase.size()>0);}
    /**
     * Counts 3D images and STL files.
     */
    public boolean has3dData(){return (imageIDs3d!=null && imageIDs3d.size()>0) || (imageIDsSTL!=null && imageIDsSTL.size()>0);}
    
	public void cleanCaches(){
		// release big data model objects for gc
		content = null;
		content3D = null;
	}

}
