/*
 * Holds what the import dialog lists for one loaded DICOM file: its name, its path, the image date
 * and time as ints, and the patient read from the file. The dialog builds one in loadDicomFile and
 * uses that instance as the key for the loaded image. The table model reads it through the
 * getters.
 */
package telravex.dicom;

import ralradex.tools.RxTimeTools;

import solmetra.types.CPatient;

/**
 * 
 * class DcmFileInfo
 * 
 * holds info from loaded DICOM files
 */
public class DcmFileInfo
{
    
    private String m_filename;
    private int m_date;
    private int m_time;
    private CPatient m_cpatient;
    private String m_filePath; // full path + filename
    
    
    public DcmFileInfo(String filename, String filepath, int date, int time, CPatient cpatient) 
    {
        m_filename = filename;
        // Stored exactly as given (loadDicomFile passes File.getPath()); insertImageToDB later
        // reads the file bytes from it.
        m_filePath = filepath;        
        m_date = date;
        m_time = time;
        m_cpatient = cpatient;
    }
    
        
    public String getFileName()
    {
        return m_filename;
    }
            
    public int getDate()
    {
        return m_date;
    }
    
    public String getDateAsString()
    {
        return RxTimeTools.formatDate(m_date);
    }
        
    public int getTime()
    {
        return m_time;
    }
    
    public String getTimeAsString()
    {
        return RxTimeTools.formatTime(m_time);
    }
        
    public CPatient getCPatient()
    {
        return m_cpatient;
    }
    
    public String getFilePath()
    {
        return m_filePath;
    }
    
    public void setFilePath(String filePath)
    {
        m_filePath = filePath;
    }
    
    
    public String getPatientName()
    {
        // Stays empty when no patient was read, so the patient column shows a blank cell.
        String name = "";
        
        if (m_cpatient != null)
        {
            name = m_cpatient.getFirstName() + " " + m_cpatient.getLastName();
        }
        return name;
    }
    
}
