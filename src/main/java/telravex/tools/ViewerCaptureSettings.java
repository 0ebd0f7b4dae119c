package telravex.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.LinkedList;

import ralradex.tools.FileTools;
import ralradex.tools.RxIniReader;
import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisVersion;

import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Holds the settings handed over by a calling program: numbered string parameters, the patient and
 * extra image attributes, filled by read or by updateParam.
 */
public class ViewerCaptureSettings
{
    public final static String DEFAULT_CAPTURE_FILENAME_PREFIX = "captured_vol";
    public final static String SIMULATION_CAPTURE_FILENAME = "db_image_vol0.dcm";
    
    public static final int SOURCE_EAGLESOFT = 0;
    public static final int SOURCE_DOLPHIN = 1;
    
    /**
     * Parameter IDs are keys into one shared table, so IDs of different groups must never overlap;
     * the ranges at 0, 10 and 30 keep the groups apart.
     */
    public static final int PARAM_RECO_PC_IP = 0;
    public static final int PARAM_RECO_PC_PORT = 1;
    public static final int PARAM_SIMULATION_INPUTFILE_FULLPATH = 2;
    
    // eaglesoft specific parameters
    public static final int PARAM_ES_WINDOW_TITLE = 10;
    public static final int PARAM_ES_OUTPUT_FILE = 11;
    public static final int PARAM_ES_INPUT_FILE = 12;
    public static final int PARAM_ES_MODE = 13;
    
    // dolphin specific parameters
    public static final int PARAM_DOL_OUTPUT_TXT_FILE = 30;
    public static final int PARAM_DOL_TIMEPOINT = 31;
    public static final int PARAM_DOL_FORMAT = 32;
    
    
    /**
     * Stays -1 until read is called, which matches neither source constant, so captureCBVT then
     * does nothing.
     */
    private int m_source = -1;
    private Hashtable<Integer, String> m_params;
    private LinkedList<ImageAttrib> m_ImageAttribs;
    private CPatient m_CPatient;
    private boolean m_simulate = false;
    

    
    public ViewerCaptureSettings()
    {
        
    }
    

    /** reads and parses a inputfile for the initial settings of the viewer / capture process
     * @param source Integer for the calling software (@see ViewerCaptureSettings::SOURCE_EAGLESOFT, @see ViewerCaptureSettings::SOURCE_DOLPHIN)
     * @param inputFile Path to the inputfile that contains the settings
     * @throws Exception Thrown, if there have been a problem while reading the file
     */
    public void read(int source, String inputFile) throws Exception
    {
        // Every call to read replaces the parameter table and attribute list, dropping any values
        // set before through updateParam.
        m_source = source;
        m_params = new Hashtable<Integer, String>();
        m_ImageAttribs = new LinkedList<ImageAttrib>();
        
        // An unknown source leaves empty parameters and a null patient without raising an error.
        if(source == SOURCE_EAGLESOFT)
            readEaglesoftFile(inputFile);
        else if(source == SOURCE_DOLPHIN)
            readDolphinFile(inputFile);
    }
    
    
    public boolean isSimulation()
    {
        return m_simulate;
    }
    
    
    public void setIsSimulation(boolean isSimulation)
    {
        m_simulate = isSimulation;
    }
    
    
    /** returns the integer constant defining the used caller software
     * @return SOURCE_Eaglesoft or SOURCE_Dolphin
     */
    public int getSource()
    {
        return m_source;
    }
    
    
    /** returns the patient object 
     * @return CPatient instance
     */
    public CPatient getCPatient()
    {
        return m_CPatient;
    }
    
    
    /** returns a list of imageattributes set by the importfile 
     * @return LinkedList with image attributes. Can be empty.
     */
    public LinkedList<ImageAttrib> getImageAttributes()
    {
        return m_ImageAttribs;
    }
    
    
    /** inserts a new parameter or overwrites an existing one
     * @param paramID Integer value identifying the parameter
     * @param value String value containing the value of the parameter
     */
    public void updateParam(int paramID, String value)
    {
        // Creates the table on first use so parameters can be set before read is ever called.
        if(m_params == null)
            m_params = new Hashtable<Integer, String>();
        
        m_params.put(paramID, value);
    }
    
    
    /** returns the value of a parameter or null if not existing
     * @param paramID Integer value identifying the parameter
     * @return String containing the value
     */
    public String getParam(int paramID)
    {
        // Throws NullPointerException if neither read nor updateParam has run yet, because the
        // table is still null.
        return m_params.get(paramID);
    }
    
    
    /** tries to read the Eaglesoft importfile
     * @param inputFile Path to the importfile
     * @throws Exception Thrown if reading file failed or if parsing file failed
     */
    private void readEaglesoftFile(String inputFile) throws Exception
    {
        // Checks for the file first so a missing file is reported as FileNotFoundException
        // carrying the path.
        if(!(new File(inputFile)).exists())
            throw new FileNotFoundException(inputFile);
        
        RxIniReader reader = null;
        try
        {
            reader = new RxIniReader(inputFile);
        } 
        catch(Throwable e)
        {
            // Any failure while opening the reader is reported as a missing file, whatever its
            // real cause.
            throw new FileNotFoundException(inputFile);
        }
       
        // A null section is passed to every lookup, so all keys are read from the same place in
        // the ini file.
        String section = null;
        
        // Parameters
        String val = null;
        val = reader.getParameter(section, "OutputImageFileName", null);
        // Empty values are skipped, so getParam returns null for them instead of an empty string.
        if(val != null && val.length() > 0)
            m_params.put(PARAM_ES_OUTPUT_FILE, val);
        
        val = reader.getParameter(section, "InputImageFileName", null);
        if(val != null && val.length() > 0)
            m_params.put(PARAM_ES_INPUT_FILE, val);
        
        val = reader.getParameter(section, "WindowTitle", null);
        if(val != null && val.length() > 0)
        {
            // The title gets two spaces and the RomexisVersion text appended, e.g. "Capture"
            // becomes "Capture  " followed by the version.
            val += "  " + (new RomexisVersion());
            m_params.put(PARAM_ES_WINDOW_TITLE, val);
        }
        
        val = reader.getParameter(section, "RecHostName", null);
        if(val != null && val.length() > 0)
            m_params.put(PARAM_RECO_PC_IP, val);
        
        val = reader.getParameter(section, "RecPort", null);
        if(val != null && val.length() > 0)
            m_params.put(PARAM_RECO_PC_PORT, val);
        
        val = reader.getParameter(section, "Mode", null);
        if(val != null && val.length() > 0)
            m_params.put(PARAM_ES_MODE, val);
      
        
        // Patient
        Person p = new Person();
        // Patient fields are set even when absent, so they may be null.
        p.setExternalID(reader.getParameter(section, "PatientID", null));
        p.setLastName(reader.getParameter(section, "PatientsLastName", null));
        p.setFirstName(reader.getParameter(section, "PatientsFirstName", null));
        p.setSecondName(reader.getParameter(section, "PatientsMiddleInitial", null));
        
        val = reader.getParameter(section, "BirthDate", null);
        if(val != null && val.length() > 0)
            try
            {
                // The birth date must be a plain integer; any other text is logged and the date is
                // left unset rather than failing the read.
                p.setDateOfBirth(Integer.valueOf(val));
            } 
            catch(Throwable ex)
            {
                System.out.println("invalid date of birth format " + val);
            }
        
        p.setGender(reader.getParameter(section, "Sex", null));
        
        m_CPatient = new CPatient(p, null);
        
        
        // Image
        ImageInfo imInfo = new ImageInfo();
        CImage cImage = new CImage(imInfo, null);
       
        val = reader.getParameter(section, "ImageInstanceUID", null);
        // Unlike the parameters above, an empty string is still stored here; only a missing key is
        // skipped.
        if(val != null)
        {
            cImage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, val);
        }
        
        val = reader.getParameter(section, "StudyInstanceUID", null);
        if(val != null)
        {
            cImage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, val);
        }
        
        val = reader.getParameter(section, "SeriesInstanceUID", null);
        if(val != null)
        {
            cImage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, val);
        }
        
        val = reader.getParameter(section, "SeriesNumber", null);
        if(val != null)
        {
            cImage.replaceAttribute(CImage.AT_SERIES_NUMBER, val);
        }
        
        // The attributes collected on the image replace the list made in read; captureImage later
        // copies them onto the captured image.
        m_ImageAttribs = cImage.getAttributes();
    }
    
    
    /** tries to read the Dolphin importfile
     * @param inputFile Path to the importfile
     * @throws Exception Thrown if reading file failed or if parsing file failed
     */
    private void readDolphinFile(String inputFile) throws Exception
    {
        // Every line is split at its first colon into key and value, both trimmed; lines without a
        // colon or with an empty key or value are dropped.
        LinkedList<String> content = FileTools.readTextFile(new File(inputFile), false);
        
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        for(String line : content)
        {
            try
            {
                int ind = line.indexOf(":");
                if(ind >= 0)
                {
                    String key = line.substring(0, ind).trim();
                    String val = line.substring(ind + 1).trim();
                    
                    // A repeated key overwrites the earlier one, so the last occurrence in the
                    // file wins.
                    if(key.length() > 0 && val.length() > 0)
                        parameters.put(key, val);
                }
            }
            catch(Exception ex)
            {
                // A bad line is logged and skipped so the remaining lines are still read.
                RxLogWriter.writeLogMsg("ViewerCaptureSettings: readDolphinFile: Error while reading parameter from line: " + line);
            }
        }
        
        // now parse the parameters
        parseDolphinParameters(parameters);
    }
    
    
    /** parses the known parameters of a dolphin importfile
     * @param parameters Hashtable containing the parameter names and values as strings
     */
    private void parseDolphinParameters(Hashtable<String, String> parameters)
    {
        Person p = new Person();
        
        // Keys match without regard to case; unknown keys are ignored.
        for(String key : parameters.keySet())
        {
            String val = parameters.get(key);
            
            if(key.toLowerCase().equals("name"))
            {
                // value contains lastname^firstname
                int ind = val.indexOf("^");
                // Splits at the first caret, e.g. "Smith^John" gives last name "Smith" and first
                // name "John"; without a caret the whole value becomes the last name.
                if(ind >= 0)
                {
                    String lastName = val.substring(0, ind).trim();
                    String firstName = val.substring(ind + 1).trim();
                    
                    p.setLastName(lastName);
                    p.setFirstName(firstName);
                }
                else
                    p.setLastName(val);
            }
            else if(key.toLowerCase().equals("id"))
                p.setExternalID(val);
            else if(key.toLowerCase().equals("timepoint"))
                // must be inserted into params because it has to be appended to the filename, not the content
                m_params.put(PARAM_DOL_TIMEPOINT, val);
            else if(key.toLowerCase().equals("format"))
                // must be inserted into params because it decides if image will be saved as multiframe or not
                m_params.put(PARAM_DOL_FORMAT, val);
            else if(key.toLowerCase().equals("birthday"))
            {
                try
                {
                    p.setDateOfBirth(Integer.valueOf(val));
                } 
                catch(Throwable ex)
                {
                    System.out.println("invalid date of birth format " + val);
                }
            }
        }
        
        // A patient object is always created, even when no known key was found.
        m_CPatient = new CPatient(p, null);
    }

}
