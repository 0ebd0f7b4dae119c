package ralradex.tools;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * This class represents the XML description of a single cloud file entry.
 *
 */
@Root
public class CloudFileXML implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Simple XML writes type as an attribute of the root element. It may be missing when reading.
   */
  @Attribute(required = false)
  protected String type;

  /**
   * @return the type
   */
  public String getType()
  {
    return type;
  }

  /**
   * @param type the type to set
   */
  public void setType(String type)
  {
    this.type = type;
  }

  @Element
  protected Integer userId;

  /**
   * @return the userId
   */
  public Integer getUserId()
  {
    return userId;
  }

  /**
   * @param userId the userId to set
   */
  public void setUserId(Integer userId)
  {
    this.userId = userId;
  }
  
  @Element (required=false)
  protected String patientName;

  /**
   * @return the patientName
   */
  public String getPatientName()
  {
    return patientName;
  }

  /**
   * @param patientName the patientName to set
   */
  public void setPatientName(String patientName)
  {
    this.patientName = patientName;
  }

  @Element
  protected int createDate;

  /**
   * @param createDate the createDate to set
   */
  public void setCreateDate(int createDate)
  {
    this.createDate = createDate;
  }

  /**
   * @return the createDate
   */
  public int getCreateDate()
  {
    return createDate;
  }

  @Element
  protected int createTime;
  
  /**
   * @param createTime the createTime to set
   */
  public void setCreateTime(int createTime)
  {
    this.createTime = createTime;
  }

  /**
   * @return the createTime
   */
  public int getCreateTime()
  {
    return createTime;
  }

  @Element
  protected int downloadDate;
  
  /**
   * @param downloadDate the downloadDate to set
   */
  public void setDownloadDate(int downloadDate)
  {
    this.downloadDate = downloadDate;
  }

  /**
   * @return the downloadDate
   */
  public int getDownloadDate()
  {
    return downloadDate;
  }

  @Element
  protected int downloadTime;
  
  /**
   * @param downloadTime the downloadTime to set
   */
  public void setDownloadTime(int downloadTime)
  {
    this.downloadTime = downloadTime;
  }

  /**
   * @return the downloadTime
   */
  public int getDownloadTime()
  {
    return downloadTime;
  }

  @Element
  protected int fileType;
  
  /**
   * @param fileType the fileType to set
   */
  public void setFileType(int fileType)
  {
    this.fileType = fileType;
  }

  /**
   * @return the fileType
   */
  public int getFileType()
  {
    return fileType;
  }

  @Element
  protected int fileSize;
  
  /**
   * @param fileSize the fileSize to set
   */
  public void setFileSize(int fileSize)
  {
    this.fileSize = fileSize;
  }

  /**
   * @return the fileSize
   */
  public int getFileSize()
  {
    return fileSize;
  }

  /**
   * Optional when reading, but being primitive it keeps 0 when the element is absent.
   */
  @Element (required=false)
  protected int fileStatus;
    
  /**
   * @param fileStatus the fileStatus to set
   */
  public void setFileStatus(int fileStatus)
  {
    this.fileStatus = fileStatus;
  }

  /**
   * @return the fileStatus
   */
  public int getFileStatus()
  {
    return fileStatus;
  }

  @Element(required = false)
  protected String URLpath;

  /**
   * @return the URLpath
   */
  public String getURLpath()
  {
    return URLpath;
  }

  /**
   * @param URLpath the URLpath to set
   */
  public void setURLpath(String URLpath)
  {
    this.URLpath = URLpath;
  }

  @Element
  protected String fileName;
  
  /**
   * @param fileName the fileName to set
   */
  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  /**
   * @return the fileName
   */
  public String getFileName()
  {
    return fileName;
  }

  @Element
  protected String receiverEmail;
  
  /**
   * @return the receiverEmail
   */
  public String getReceiverEmail()
  {
    return receiverEmail;
  }

  /**
   * @param receiverEmail the receiverEmail to set
   */
  public void setReceiverEmail(String receiverEmail)
  {
    this.receiverEmail = receiverEmail;
  }

  @Element (required=false)
  protected String senderEmail;
  
  /**
   * @return the senderEmail
   */
  public String getSenderEmail()
  {
    return senderEmail;
  }

  /**
   * @param senderEmail the senderEmail to set
   */
  public void setSenderEmail(String senderEmail)
  {
    this.senderEmail = senderEmail;
  }
  
  /**
   * Every field declared in this class must also be copied in setValues, or copies made through
   * the copy constructor lose it.
   */
  @Element (required=false)
  protected String filePW;

  @Element (required=false)
  protected String caseDescription;

  @Element (required=false)
  protected String containerName;

  @Element (required=false)
  protected int encMethod;

  /**
   * Stays 0 when the element is absent from the XML.
   */
  @Element (required=false)
  private long updTimestamp = 0;

  @Element (required=false)
  protected String caseId;
  
  @Element (required=false)
  protected long createTimestamp;

  @Element (required=false)
  protected String checksum;
  
  @Element (required=false)
  protected String priorCaseId;

  /**
   * NOTE: Needs to be default null constructible for XML serialization.. 
   */
  public CloudFileXML()
  {
  }
  
  /**
   * 
   * @param entry
   */
  public CloudFileXML(CloudFileXML entry)
  {
    // A null entry leaves every field at its default. Unlike setValues, nothing is logged.
    if(entry != null)
      setValues(entry);
  }


  /**
   * Sets the same values as param entry.
   * 
   * @param entry
   */
  public void setValues(CloudFileXML entry)
  {
    if(entry == null)
    {
      // Null input is logged and ignored, and the current values stay unchanged.
      RxLogWriter.writeLogMsg("ERROR: xml cnotent was null.");
      return;
    }
    
    // Copies references. The fields are Strings, Integers and primitives, so the copy shares no
    // mutable state with entry.
    type = entry.getType();
    userId = entry.getUserId();
    patientName = entry.getPatientName();
    createDate = entry.getCreateDate();
    createTime = entry.getCreateTime();
    downloadDate = entry.getDownloadDate();
    downloadTime = entry.getDownloadTime();
    fileType = entry.getFileType();
    fileSize = entry.getFileSize();
    fileStatus = entry.getFileStatus();
    URLpath = entry.getURLpath();
    fileName = entry.getFileName();
    receiverEmail = entry.getReceiverEmail();
    senderEmail = entry.getSenderEmail();
    filePW = entry.getFilePW();
    caseDescription = entry.getCaseDescription();
    containerName = entry.getContainerName();
    encMethod = entry.getEncMethod();
    updTimestamp = entry.getUpdTimestamp();
    caseId = entry.getCaseId();
    createTimestamp = entry.getCreateTimestamp();
    checksum = entry.getChecksum();
    priorCaseId = entry.getPriorCaseId();
  }

  /**
   * @return the filePW
   */
  public String getFilePW()
  {
    return filePW;
  }
  
  /**
   * @param filePW the filePW to set
   */
  public void setFilePW(String filePW)
  {
    this.filePW = filePW;
  }

  /**
   * @return the caseDescription
   */
  public String getCaseDescription()
  {
    return caseDescription;
  }

  /**
   * @param caseDescription the caseDescription to set
   */
  public void setCaseDescription(String caseDescription)
  {
    this.caseDescription = caseDescription;
  }

  /**
   * @return the containerName
   */
  public String getContainerName()
  {
    return containerName;
  }

  /**
   * @param containerName the containerName to set
   */
  public void setContainerName(String containerName)
  {
    this.containerName = containerName;
  }

  /**
   * @return the encMethod
   */
  public int getEncMethod()
  {
    return encMethod;
  }

  /**
   * @param encMethod the encMethod to set
   */
  public void setEncMethod(int encMethod)
  {
    this.encMethod = encMethod;
  }

  /**
   * @return the updTimestamp
   */
  public long getUpdTimestamp()
  {
    return updTimestamp;
  }

  /**
   * @param updTimestamp the updTimestamp to set
   */
  public void setUpdTimestamp(long updTimestamp)
  {
    this.updTimestamp = updTimestamp;
  }

  /**
   * @return the caseId
   */
  public String getCaseId()
  {
    return caseId;
  }

  /**
   * @param caseId the caseId to set
   */
  public void setCaseId(String caseId)
  {
    this.caseId = caseId;
  }

  /**
   * @return the createTimestamp
   */
  public long getCreateTimestamp()
  {
    return createTimestamp;
  }

  /**
   * @param createTimestamp the createTimestamp to set
   */
  public void setCreateTimestamp(long createTimestamp)
  {
    this.createTimestamp = createTimestamp;
  }

  /**
   * @return the checksum
   */
  public String getChecksum()
  {
    return checksum;
  }

  /**
   * @param checksum the checksum to set
   */
  public void setChecksum(String checksum)
  {
    this.checksum = checksum;
  }

  /**
   * @return the priorCaseId
   */
  public String getPriorCaseId()
  {
    return priorCaseId;
  }

  /**
   * @param priorCaseId the priorCaseId to set
   */
  public void setPriorCaseId(String priorCaseId)
  {
    this.priorCaseId = priorCaseId;
  }
}
