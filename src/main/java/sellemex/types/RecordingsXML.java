package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Serialized by Simple XML as a TaltalorJawTrackingSession root; each Record becomes a sibling
 * Record element with no wrapping list element.
 */
@Root(name = "TaltalorJawTrackingSession")
public class RecordingsXML implements Serializable
{
    
    private static final long serialVersionUID = 1L;
    
    @ElementList( type = Record.class, entry = "Record", inline = true )
    private ArrayList< Record > m_records;
    
    public RecordingsXML()
    {
        // Null until set, so callers of getList must handle null.
        m_records = null;
    }
    
    public RecordingsXML( ArrayList< Record > records )
    {
        m_records = records;
    }
    
    public ArrayList< Record > getList()
    {
        return m_records;
    }
    
    public void setList( ArrayList< Record > records )
    {
        m_records = records;
    }
}
