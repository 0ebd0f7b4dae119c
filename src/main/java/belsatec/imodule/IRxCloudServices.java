package belsatec.imodule;

import java.util.LinkedList;

/**
 * Callback interface for cloud services module 
 **/
public interface IRxCloudServices
{
    
    /**
     * Indicates that a file path has been written to.
     **/
    public void filePathWritten(LinkedList<String> _filePath);

}
