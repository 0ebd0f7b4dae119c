package torrotor.event;

import java.util.EventObject;

/**
 * Event carrying one of the ID codes below, with optional cube id, key and position filters that
 * listeners check before reacting. The ID codes are not contiguous, so they are compared with
 * equality, not ranges.
 */
public class SliceChangeEvent extends EventObject 
{
    // ID's for the constructors
    /**
     * Panoramic slice change.
     */   
    public final static int PANORAMIC_FOCUS_CHANGE = 0x0;
    /**
     * Sectional slice change. 
     */
    public final static int SECTIONAL_FOCUS_CHANGE = 0x1;
    /**
     * Focus change. 
     */
    public final static int FOCUS_CHANGE = 0x2;
    /**
     * Sectional system change.
     */
    public final static int SECTIONAL_SYSTEM_CHANGE = 0x4;
    /**
     * Panoramic system change. 
     */
    public final static int PANORAMIC_SYSTEM_CHANGE = 0x5;
    /**
     * Panoramic thickness change.
     */
    public final static int PANORAMIC_THICKNESS_CHANGE = 0x6;
    /**
     * Sectional distance change.
     */
    public final static int DISTANCE_CHANGE = 0xB;
    /**
     * Sectional thickness change.
     */
    public final static int THICKNESS_CHANGE = 0xC;
   /**
     * Panoramic distance change.
     */
    public final static int PANORAMIC_DISTANCE_CHANGE = 0x10;
    /**
     * Cube range changed.
     */
    public final static int CUBE_RANGE_CHANGED = 0x11;
    /**
     *  New cube sets loaded.
     */
    public final static int CUBE_CHANGED = 0x12;
    /**
     * Cube rotation performed.
     */
    public final static int CUBE_TURNED = 0x13;
    /**
     * Cube cleared event.
     */
    public final static int CUBE_CLEARED = 0x14;
    /**
     * Cube clut changed.
     */
    public final static int LOOKUP_TABLE_CHANGE = 0x15;
    /**
     * Cube exploration performed.
     */
    public final static int CUBE_EXPLORED = 0x16;
    /**
     * Data turned.
     */
    public final static int DATA_TURNED = 0x17;
    /**
     * Crop data changed.
     */
    public final static int CROP_AREA_CHANGE = 0x1A;
    /**
     * Need to set default state.
     */
    public final static int DEFAULT_STATE = 0x1B;
    /**
     * Panel resized.
     */
    public final static int PANEL_RESIZED = 0x1C;
    /**
     * Set new grid.
     */
    public final static int GRID_CHANGE = 0x1D;
    /**
     * TMJ sectional slice change. 
     */
    public final static int TMJ_SECTIONAL_FOCUS_CHANGE = 0x1F;
    /**
     * TMJ slice change. 
     */
    public final static int TMJ_SLICE_CHANGE = 0x20;
    /**
     * TMJ sectional system change.
     */
    public final static int TMJ_SECTIONAL_SYSTEM_CHANGE = 0x21;
    /**
     * TMJ sectional distance change. 
     */
    public final static int TMJ_SECTIONAL_DISTANCE_CHANGE = 0x23;
    /**
     * pair grid changed
     */
    public final static int PAIR_GRID_CHANGE = 0x24;
    /**
     * highlight change state
     */
    public final static int HIGHLIGHT_CHANGE = 0x25;
    /**
     * regenerate volume
     */
    public final static int REGENERATE = 0x26;
     /**
     * profaces changed
     */
    public final static int PROFACE_PROFILES_CHANGED = 0x27;
    /**
     * panoramic type changed
     */
    public final static int PANORAMIC_TYPE_CHANGE = 0x28;

    /**
     * panoramic autofocus changed
     */
    public final static int PANORAMIC_AUTOFOCUS_CHANGE = 0x29;
    
    /**
     * zoom changed
     */
    public final static int ZOOM_CHANGE = 0x2A;

    /**
     * Cube id matching every cube
     */
    public final static int ALL_CUBES = 0x2B;

    /**
     * Panoramic rendering adjusted
     */
    public final static int PANORAMIC_REND_ADJUSTED = 0x2C;

    /**
     * Centric view Slice position changed
     */
    public static final int CENTRIC_VIEW_SLICE_CHANGED = 0x2D;

    // Optional position code
    /**
     * No position defined.
     */
    public final static int POSITION_ALL = 0x7FFFFFFF;
    
    // Variables
    protected boolean m_ChangeOn;
    /**
     * POSITION_ALL equals Integer.MAX_VALUE, so this default and the constructor assignments
     * agree. Events built without a position reach every position.
     */
    protected int m_Id, m_CubeId = 0, m_Position = Integer.MAX_VALUE;
    /**
     * The empty default key means "no key filter" in forThisListener.
     */
    protected String m_Key = new String();
    
    // Constructors
    public SliceChangeEvent(Object source, int Id, boolean ChangeOn) 
    {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        m_Id = Id;
        // The cube id stays 0, so eventForThisCube is true only for cube 0.
        m_ChangeOn = ChangeOn;
        m_Position = POSITION_ALL;
    }   
    
    public SliceChangeEvent(Object source, int Id, int CubeId) 
    {
        super(source);
        m_Id = Id;
        // Pass ALL_CUBES here to address every cube.
        m_CubeId = CubeId;
        m_Position = POSITION_ALL;
    }    
    
    public SliceChangeEvent(Object source, int Id, int CubeId, String key) 
    {
        super(source);
        m_Id = Id;
        m_CubeId = CubeId;
        m_Key = key;
        m_Position = POSITION_ALL;
    }  
    
    public SliceChangeEvent(Object source, int Id, boolean ChangeOn, String key) 
    {
        super(source);
        m_Id = Id;
        m_ChangeOn = ChangeOn;
        m_Key = key;
        m_Position = POSITION_ALL;
    }  
   
    public SliceChangeEvent(Object source, int Id, String key) 
    {
        super(source);
        m_Id = Id;
        m_Key = key;
        m_Position = POSITION_ALL;
    }  

    /**
     * The key stays empty, so only the position filters listeners.
     */
    public SliceChangeEvent(Object source, int Id, boolean ChangeOn, int position) 
    {
        super(source);
        m_Id = Id;
        m_ChangeOn = ChangeOn;
        m_Position = position;
    } 
    
    public SliceChangeEvent(Object source, int Id, boolean ChangeOn, String key, int position) 
    {
        super(source);
        m_Id = Id;
        m_ChangeOn = ChangeOn;
        m_Key = key;
        m_Position = position;
    }    

    /**
     * The change state stays false.
     */
    public SliceChangeEvent(Object source, int Id, String key, int position) 
    {
        super(source);
        m_Id = Id;
        m_Key = key;
        m_Position = position;
    }

    // Methods
    // return event ID
    public int getID() 
    {
        return m_Id;
    }
    
    // return changed on state
    public boolean getChangeState() 
    {
        // This is false whenever the chosen constructor takes no ChangeOn argument.
        return m_ChangeOn;
    }
    
    // return key
    public String getKey() 
    {
        return m_Key;
    }    
    
    // return cubeID (used to determine which cube event is intended for)
    public int getCubeId()
    {
        return m_CubeId;
    }
    
    // return position
    public int getPosition() 
    {
        return m_Position;
    } 
    
    // check if event is for listener
    public boolean forThisListener(int position, String key)
    {
        // An empty key matches every listener key, and POSITION_ALL matches every position. Both
        // tests must pass. A null key passed to a constructor makes this line throw a
        // NullPointerException, so callers pass an empty string for "any key".
        if ((m_Key.isEmpty() || m_Key.equals(key)) && (m_Position == POSITION_ALL || m_Position == position))
            return true;
        
        return false;
    } 
    
    // check if event is for cube
    public boolean eventForThisCube(int cubeId)
    {
        // ALL_CUBES works as a wildcard cube id. Its value is 0x2B, which is also the next step in
        // the event ID sequence, so a new event ID must not be confused with it when passed as a
        // cube id. Events built without a cube id keep 0 and match only listeners asking for cube
        // 0.
        if (m_CubeId == cubeId || m_CubeId == ALL_CUBES)
            return true;
        
        return false;
    }    
}
