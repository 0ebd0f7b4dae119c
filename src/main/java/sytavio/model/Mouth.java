/*
 * Holds the dental model of one mouth: one Tooth per ToothSiteType, custom conditions for the
 * whole mouth, the live and initial tooth selections, and the perio display state. Notes arrive
 * through the DentalNoteListener callbacks. clearNotes empties the model. addNote turns each
 * selected tooth area into applyAction calls, which change the tooth and then pass the note's
 * attribute values through handleCCs into custom-condition maps on the mouth, on a tooth or on a
 * tooth area. addedLastNote then picks the perio measurement type from the sites gathered along
 * the way. Static tables built once at class load map teeth to FDI codes, root counts, arch
 * neighbours and eruption ages. Selection changes redraw only the teeth whose entries changed, and
 * model and perio listeners are told through ChangeEvents whose source is this Mouth.
 */
package sytavio.model;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sytavio.auxs.ToothConstArray;
import sytavio.auxs.ToothMapArray;
import sytavio.enums.ActionType;
import sytavio.enums.AreaType;
import sytavio.enums.AttributeType;
import sytavio.enums.CariesType;
import sytavio.enums.ConditionLocationType;
import sytavio.enums.CrownKindType;
import sytavio.enums.DefectType;
import sytavio.enums.ExtraoralAreaType;
import sytavio.enums.FillingType;
import sytavio.enums.MeasurementType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.OverdentureAbutmentType;
import sytavio.enums.OverhangType;
import sytavio.enums.PerioLocType;
import sytavio.enums.RootFillingType;
import sytavio.enums.SelectionMode;
import sytavio.enums.SensitivityType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.AreaSet;
import sytavio.notes.AttributeValue;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuViewItem;
import sytavio.ui.ProgressMenuView;
import sytavio.ui.Selection;
import sytavio.ui.SelectionListener;
import sytavio.ui.SelectionModeListener;
import sytavio.view.View;

import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;

import sellemex.types.CImage;

/**
 * Mouth is the root representation of the internal model. It holds the teeth,
 * the current selections and the custom conditions set on the whole mouth.
 * <br><br>
 * <i>Furcation involvement</i> (I, II or III) is regarded as part of the
 * "perio measurements", but it is stored and retrieved through the
 * <i>clinical condition</i> (CC) mechanism.
 */


public class Mouth implements DentalNoteListener
{
    /**
     * Shared with every Tooth built in the constructor. It also supplies the clinical content used
     * to look up condition descriptions, and the 2-, 4- and 6-point perio flags read by
     * setPerioMeasurementsType.
     */
    private DentalRecord                          m_DR;
    private View                                  m_View;
    /**
     * Mouth-level conditions keyed by condition name, kept in insertion order.
     * handleCustomCondition writes here when a condition's location is none of SURFACE, TOOTH and
     * TOOTH_IR. clear() empties it, and getCustomConditions hands out this same map rather than a
     * copy.
     */
    private LinkedHashMap<String, CustomCondition>  m_CustomConditions = new LinkedHashMap<>();
    /**
     * Indexed by ToothSiteType.intValue(). Only the constructor assigns it, with one Tooth for
     * every value from FIRST up to END.
     */
    private Tooth                                 m_Teeth [];
    /**
     * NONE means no perio entry is active; both getActivePerio overloads then return null.
     */
    private ToothSiteType                              m_ActivePerioToothNo        = ToothSiteType.NONE;
    /**
     * Stays null until setActivePerioEntry is first called with a location. The one-argument
     * overload carries it over unchanged.
     */
    private PerioLocType                                  m_ActivePerioLocation       = null;
    /**
     * Per-tooth flags indexed by intValue(). showRootSurfaces ORs them with the tooth's own root
     * caries and root-surface filling state, so a false flag here does not hide those surfaces.
     */
    private boolean                               m_ShowRootSurfaces          [] = new boolean[ToothSiteType.size];
    private boolean                               m_ShowSoftTissue            [] = new boolean[ToothSiteType.size];
    /**
     * Replaced as a whole by setImageSelection rather than edited in place.
     */
    private LinkedList<CImage>                    m_ImageSelection            = new LinkedList<>();
    /**
     * The live selection. The constructor attaches the listener that redraws only the teeth whose
     * entries changed.
     */
    private Selection                             m_Selection                 = new Selection();
    /**
     * Snapshot of the selection made before addition mode. It is null until freezeInitialSelection
     * or setInitialSelection runs, which is why getInitialSelection and unfreezeInitialSelection
     * check for null.
     */
    private PlainSelection                        m_InitialSelection;
    private boolean                               m_ShowRecession;
    private boolean                               m_PerioEditMode;
    private boolean                               m_PerioDeltaMode;
    /**
     * Raw list of ChangeListener objects, told in registration order by fireModelChange.
     * m_PerioListeners below works the same way for firePerioChange.
     */
    private LinkedList                            m_ModelListeners            = new LinkedList();
    private LinkedList                            m_PerioListeners            = new LinkedList();  
    /**
     * True while an extra selection is being built on top of the initial one.
     * activateAdditionSelectionMode sets it, and both restoreInitialSelection overloads and
     * freezeInitialSelection clear it.
     */
    private boolean                               m_InAdditionSelectionMode;
    private boolean                               m_InitialSelectionFrozen;
    private boolean                               m_InWhatWhereMode;    
    /**
     * Filled in the static block from the four-row FDI table, as are m_NumberOfRoots, m_NextRight
     * and m_NextLeft below.
     */
    private static final ToothConstArray m_ToothToFDI;
    private static final ToothConstArray    m_NumberOfRoots;
    private SelectionMode               m_SelectionMode = SelectionMode.SURFACE;
    private LinkedList                  m_SelectionModeListener = new LinkedList();
    private static final ToothMapArray              m_NextRight;
    private static final ToothMapArray              m_NextLeft;
    /**
     * Eruption ages in months keyed by tooth. A primary value of 0 marks a site with no primary
     * tooth, which resetTeeth then skips straight to permanent or missing.
     */
    private static final Hashtable<ToothSiteType, Integer> m_PrimaryErupts = new Hashtable<>();
    private static final Hashtable<ToothSiteType, Integer> m_PermanentErupts= new Hashtable<>();
    /**
     * One boolean array per PERIO_MEASUREMENT action, indexed by PerioLocType.intValue().
     * setPerioMeasurementsType merges these arrays into one set of measured sites and then starts
     * a fresh list; clear() also starts a fresh list.
     */
    private LinkedList<boolean[]>    m_ActivePerioSites = new LinkedList<>();
    
    ProgressMenuView                    m_CurrentMenu;
    MenuViewItem                        m_CurrentMenuViewItem;   
    /**
     * Copy taken by storeInitialSelection.
     */
    public PlainSelection               m_StoredInitial;
    
    /**
     * Initialised to true. While true, resetTeeth uses fixed age bands; while false, it uses the
     * per-tooth eruption tables.
     */
    boolean ubc = true;
    /**
     * Name of the clinical condition under which furcation grades are stored. The static block
     * assigns it, and updateFurcationConditions tags both of its attribute values with it.
     */
    public static String m_FurcationInvolvementCC;
    /**
     * Goes false when a note fails in applyAction or handleCustomCondition. m_NoteError then holds
     * that note's text and the reason; clearNotes sets the flag back to true.
     */
    public boolean m_NotesOk = true;
    public String  m_NoteError = "";
    
    // ==================================================================    
    static
    {
        // Runs once at class load. An exception here, such as from fromFDICode, would abort
        // initialisation of the whole class.
        ToothSiteType  v [][];
        
        // Each row lines up slot for slot with the same row of the FDI table below. In the first
        // row, the slot where that table holds 11 holds TOOTH_12, and the slot holding 18 holds
        // null, the end of the arch. In the second row, 21 maps to TOOTH_11, so moving right
        // crosses the midline from quadrant 2 into quadrant 1.
        v           =   new ToothSiteType[][]
        {
            { ToothSiteType.TOOTH_12, ToothSiteType.TOOTH_13,ToothSiteType.TOOTH_14,ToothSiteType.TOOTH_15,
              ToothSiteType.TOOTH_16, ToothSiteType.TOOTH_17,ToothSiteType.TOOTH_18,null             },
            { ToothSiteType.TOOTH_11, ToothSiteType.TOOTH_21,ToothSiteType.TOOTH_22,ToothSiteType.TOOTH_23,
              ToothSiteType.TOOTH_24, ToothSiteType.TOOTH_25,ToothSiteType.TOOTH_26,ToothSiteType.TOOTH_27 },
            { ToothSiteType.TOOTH_41, ToothSiteType.TOOTH_31,ToothSiteType.TOOTH_32,ToothSiteType.TOOTH_33,
              ToothSiteType.TOOTH_34, ToothSiteType.TOOTH_35,ToothSiteType.TOOTH_36,ToothSiteType.TOOTH_37 },
            { ToothSiteType.TOOTH_42, ToothSiteType.TOOTH_43,ToothSiteType.TOOTH_44,ToothSiteType.TOOTH_45,
              ToothSiteType.TOOTH_46, ToothSiteType.TOOTH_47,ToothSiteType.TOOTH_48,null             },
        };
        m_NextRight = new ToothMapArray(v);
        // Mirror of the table above. The slot of 11 holds TOOTH_21 and the slot of 41 holds
        // TOOTH_31, so moving left crosses the midline into quadrant 2 or 3. The slots of 28 and
        // 38 hold null.
        v = new ToothSiteType[][] {
            { ToothSiteType.TOOTH_21, ToothSiteType.TOOTH_11, ToothSiteType.TOOTH_12, ToothSiteType.TOOTH_13,
              ToothSiteType.TOOTH_14, ToothSiteType.TOOTH_15, ToothSiteType.TOOTH_16, ToothSiteType.TOOTH_17 },
            { ToothSiteType.TOOTH_22, ToothSiteType.TOOTH_23, ToothSiteType.TOOTH_24, ToothSiteType.TOOTH_25,
              ToothSiteType.TOOTH_26, ToothSiteType.TOOTH_27, ToothSiteType.TOOTH_28, null  },
            { ToothSiteType.TOOTH_32, ToothSiteType.TOOTH_33, ToothSiteType.TOOTH_34, ToothSiteType.TOOTH_35,
              ToothSiteType.TOOTH_36, ToothSiteType.TOOTH_37, ToothSiteType.TOOTH_38, null  },
            { ToothSiteType.TOOTH_31, ToothSiteType.TOOTH_41, ToothSiteType.TOOTH_42, ToothSiteType.TOOTH_43,
              ToothSiteType.TOOTH_44, ToothSiteType.TOOTH_45, ToothSiteType.TOOTH_46, ToothSiteType.TOOTH_47 }
        };
        m_NextLeft              =   new ToothMapArray ( v );

        // Row q-1, column n-1 holds q*10+n, so the layout itself defines which slot belongs to
        // which FDI code. getQuadrant and onUpperJaw divide these codes by 10.
        int iv [][] = new int[][]
        {
            { 11,12,13,14,15,16,17,18 },
            { 21,22,23,24,25,26,27,28 },
            { 31,32,33,34,35,36,37,38 },
            { 41,42,43,44,45,46,47,48 }
        };
        m_ToothToFDI    =   new ToothConstArray(iv);

        // Read against the FDI layout: the slot of 14 holds 2, those of 16 to 18 hold 3, and those
        // of 36 to 38 and 46 to 48 hold 2.
        iv              =   new int[][]
        {
            { 1,1,1,2,1,3,3,3 },
            { 1,1,1,2,1,3,3,3 },
            { 1,1,1,1,1,2,2,2 },
            { 1,1,1,1,1,2,2,2 }
        };
        m_NumberOfRoots =   new ToothConstArray(iv);                        
        
        // Quadrant, tooth, primary eruption in months (0 = no primary tooth),
        // permanent eruption in years.
        setEruption ( 1, 1,  8,  7 );
        setEruption ( 1, 2,  9,  8 );
        setEruption ( 1, 3, 10, 11 );
        setEruption ( 1, 4, 13, 10 );
        setEruption ( 1, 5, 25, 10 );
        // Example: teeth 16 and 26 get primary age 0 (no primary tooth) and permanent age 6 × 12 =
        // 72 months.
        setEruption ( 1, 6,  0,  6 );
        setEruption ( 1, 7,  0, 12 );
        setEruption ( 1, 8,  0, 17 );
        // Calls with quadrant 3 also fill quadrant 4, so the sixteen calls cover all 32 codes from
        // 11 to 48.
        setEruption ( 3, 1,  6,  6 );
        setEruption ( 3, 2, 10,  7 );
        setEruption ( 3, 3, 17,  9 );
        setEruption ( 3, 4, 14, 10 );
        setEruption ( 3, 5, 23, 11 );
        setEruption ( 3, 6,  0,  6 );
        setEruption ( 3, 7,  0, 11 );
        setEruption ( 3, 8,  0, 17 );    
        
        // Assigned after the tables, since nothing in the tables depends on it.
        m_FurcationInvolvementCC = "furcation_involvement";
    }
    // ============================================================
    // Stores the eruption ages (in months) of tooth n in quadrant q
    // and in the neighbouring quadrant q + 1.
    // ============================================================
    private static void setEruption ( int q, int n, int p, int m )
    {
        // q must be 1 or 3. For q=1 and n=6, t1 is 16 and t2 is 26; for q=3, they are 36 and 46.
        // Passing q=4 would look up codes 5x, and fromFDICode would throw.
        ToothSiteType t1 = fromFDICode ( q * 10 + n );
        ToothSiteType t2 = fromFDICode ( (q + 1) * 10 + n );
        m_PrimaryErupts.put     ( t1, p );
        // m is given in years and stored in months, so 7 years becomes 84.
        m_PermanentErupts.put   ( t1, m * 12 );
        m_PrimaryErupts.put     ( t2, p );
        m_PermanentErupts.put   ( t2, m * 12 );
    }
    /**
     * Read from the static table, for example 3 for TOOTH_16 and 1 for TOOTH_13.
     */
    public static int numberOfRoots ( ToothSiteType index )
    {
        return m_NumberOfRoots.get ( index );
    }
    /**
     * Follows m_NextLeft. It returns null at the slots of 28 and 38, which end the arch in that
     * direction.
     */
    public static ToothSiteType nextLeft ( ToothSiteType index )
    {
        return m_NextLeft.get(index);
    }
    /**
     * Follows m_NextRight. It returns null at the slots of 18 and 48.
     */
    public static ToothSiteType nextRight ( ToothSiteType index )
    {
        return m_NextRight.get(index);
    }
    public static int toFDICode ( ToothSiteType index )
    {
        return m_ToothToFDI.get(index);
    }
    /**
     * Integer division of the FDI code, for example 36 / 10 = 3.
     */
    public static int getQuadrant ( ToothSiteType index )
    {
        return toFDICode(index) / 10;
    }
    /**
     * Quadrants 1 and 2, that is FDI codes 11 to 28.
     */
    public static boolean onUpperJaw ( ToothSiteType index )
    {
        return toFDICode(index) / 10 <= 2;
    }
    /**
     * Quadrants 1 and 4 are the patient's right in FDI numbering.
     */
    public static boolean onRightSide ( ToothSiteType index )
    {
        int q = getQuadrant ( index );
        
        return (q == 1) || (q == 4);
    }
    /**
     * Linear scan over every tooth site, comparing FDI codes. A code with no slot in the table,
     * such as 19 or 51, raises IllegalArgumentException with the text "fdi=" followed by the code.
     */
    public static ToothSiteType fromFDICode ( int code )
    {
        for ( ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType )i.next() )
            if ( m_ToothToFDI.get(i) == code )
                return i;
        
        throw new IllegalArgumentException ( "fdi=" + code );
    }    
    /**
     * The new listener is called once straight away, so it starts in step with the current mode
     * without waiting for a change.
     */
    public void addListener ( SelectionModeListener a_L )
    {
        m_SelectionModeListener.add ( a_L );
        a_L.selectionModeChanged();
    }
    private void broadcastSelectionModeChange ()
    {
        ListIterator I = m_SelectionModeListener.listIterator();
        
        while ( I.hasNext() )
            ((SelectionModeListener)I.next()).selectionModeChanged();
    }
    /**
     * Broadcasts even when the mode is unchanged, so every listener hears each call.
     */
    public void setSelectionMode ( SelectionMode selectionMode )
    {
        m_SelectionMode = selectionMode;
        broadcastSelectionModeChange();
    }
    public SelectionMode getSelectionMode ()
    {
        return m_SelectionMode;
    }
    
    
    /**
     * Returns the active tooth's Perio, or null when no tooth is active.
     */
    public Perio getActivePerio()
    {
        if ( m_ActivePerioToothNo == ToothSiteType.NONE )
            return null;
        
        return getTooth(m_ActivePerioToothNo).Perio();
    }
    /**
     * Returns the Perio of the given tooth, not of the active one. It still returns null whenever
     * no tooth is active.
     */
    public Perio getActivePerio ( ToothSiteType i_ToothNo )
    {
        if ( m_ActivePerioToothNo == ToothSiteType.NONE )
            return null;
        
        return getTooth(i_ToothNo).Perio();
    }    
    public  void addPerioListener   ( ChangeListener l ) { m_PerioListeners.add(l); }
    public  void addModelListener   ( ChangeListener l ) { m_ModelListeners.add(l); }
    /**
     * Each listener receives its own ChangeEvent with this Mouth as source.
     */
    public  void fireModelChange  ()
    {
        ListIterator I = m_ModelListeners.listIterator();
        while ( I.hasNext() )
            ((ChangeListener)I.next()).stateChanged ( new ChangeEvent(this) );

    }
    public  void firePerioChange  ()
    {
        ListIterator I = m_PerioListeners.listIterator();
        while ( I.hasNext() )
            ((ChangeListener)I.next()).stateChanged ( new ChangeEvent(this) );

    }    

    /**
     * Delegates to the tooth stored at that site.
     */
    public int countRootCanalsLeft(ToothSiteType toothNumber)
    {
        return ( m_Teeth[toothNumber.intValue()].rootCanalsLeft() );
    }
    public void setView ( View i_V )
    { 
        m_View = i_V;
    }
    /**
     * Repainting goes through the model listeners.
     */
    public void requestRepaint()
    {
        fireModelChange();
    }
    /**
     * Unmarks every marked tooth, then empties the live selection. It does not touch the stored
     * initial selection.
     */
    public void clearSelection()
    {
        for ( ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType)i.next() )
            if ( getTooth(i).isMarked() )
                getTooth(i).setMarked(false);
        
        getSelection().clear();
    }
    public void setSelection ( PlainSelection i_S ) { m_Selection.setSelection(i_S); }
    /**
     * Copies the live selection first and then leaves addition mode. Only after that does it mark
     * the frozen copy's teeth, so the marks match the snapshot just taken.
     */
    public void freezeInitialSelection()
    {
        m_InitialSelection      = (PlainSelection )m_Selection.getPlainSelection().clone();
        m_InAdditionSelectionMode   = false;
        m_InitialSelectionFrozen= true;
        markSelection ( m_InitialSelection, true );        
    }
    // ==================================================================
    // Sets or removes the marks on the teeth of the initial selection.
    // ==================================================================
    public void markSelection ( PlainSelection i_S, boolean markness )
    {
        for ( SelectionEntry toothsite : m_InitialSelection )
            if ( toothsite.getToothSite() != null && toothsite.getToothSite() != ToothSiteType.NONE )
                getTooth(toothsite.getToothSite()).setMarked(markness);
    }
    // ==================================================================
    // Unconditionally removes ALL marks on the teeth.
    // ==================================================================
    private void clearMarks()
    {
        // Tests isMarked first, so setMarked(false) is only called on teeth that are actually
        // marked.
        for ( ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType )i.next() )
        {
            Tooth t = getTooth(i);
            if ( t.isMarked() )
                t.setMarked(false);
        }        
    }
    public boolean isInAdditionSelectionMode() { return m_InAdditionSelectionMode; }
    public boolean isInitialSelectionFrozen () { return m_InitialSelectionFrozen;  }    
    public void setAdditionSelectionMode(boolean i_AddMode)
    {
        m_InAdditionSelectionMode = i_AddMode;
    }   
    /**
     * Clears the live selection only the first time it is called. Later calls while already in
     * addition mode return at once and keep what has been added since.
     */
    public void activateAdditionSelectionMode()
    {
        if ( m_InAdditionSelectionMode == true ) 
            return;

        m_InAdditionSelectionMode = true;

        // Clear the current selection
        m_Selection.clear();
    }   
    public void setCurrentMenu ( ProgressMenuView i_Menu ) { m_CurrentMenu = i_Menu; }
    public ProgressMenuView getCurrentMenu() { return m_CurrentMenu; }
    public void setCurrentMenuViewItem ( MenuViewItem i_Item ) { m_CurrentMenuViewItem = i_Item; }  
    public MenuViewItem getCurrentMenuViewItem() { return m_CurrentMenuViewItem; }    

    public boolean isInWhatWhereMode() { return m_InWhatWhereMode; }
    public void    setWhatWhereMode(boolean f) { m_InWhatWhereMode = f; }    
    // ==================================================================
    // Sets the initial selection and marks its teeth accordingly.
    // ==================================================================
    public void setInitialSelection ( PlainSelection i_S )
    {
        // clearMarks runs before the new marks are set, so teeth that belonged only to an earlier
        // initial selection lose their marks.
        m_InitialSelection      = (PlainSelection )i_S.clone();
        clearMarks();
        markSelection ( m_InitialSelection, true );
    }
    /**
     * Depends on an initial selection having been set or frozen first.
     */
    public void storeInitialSelection  () { m_StoredInitial    = (PlainSelection)m_InitialSelection.clone(); }
    /**
     * Does nothing outside addition mode. Inside it, the live selection becomes the initial one,
     * the mode is left, and selection listeners are told so that the changed teeth redraw.
     */
    public void restoreInitialSelection()
    { 
        if ( m_InAdditionSelectionMode )
        {
            setSelection(m_InitialSelection);
            m_InAdditionSelectionMode = false;
            m_Selection.broadcastChange();
        }
    }
    // Only restores if either it is in addition selection mode OR the
    // caller specifically requests it.
    public void restoreInitialSelection(boolean reallyRestore) 
    {
        // With reallyRestore true, the initial selection is restored even outside addition mode.
        if ( m_InAdditionSelectionMode || reallyRestore ) 
        {
            setSelection(m_InitialSelection);
            m_InAdditionSelectionMode = false;
            m_Selection.broadcastChange();
        }
        
    }
    /**
     * Clears both selections, drops the frozen flag and removes every mark. A later
     * freezeInitialSelection or setInitialSelection starts from nothing.
     */
    public void    unfreezeInitialSelection()
    {
        if ( m_InitialSelection != null ) m_InitialSelection.clear();
        m_Selection.clear();
        m_InitialSelectionFrozen = false;
        clearMarks();
    }
    /**
     * Never returns null: before any initial selection exists it returns a new empty
     * PlainSelection, otherwise a clone.
     */
    public PlainSelection getInitialSelection() 
    { 
        if( m_InitialSelection == null ) {
            return new PlainSelection();
        }
        return (PlainSelection )m_InitialSelection.clone();         
    }
    /**
     * Returns a clone of the live plain selection.
     */
    public PlainSelection  getCurrentSelection() { return (PlainSelection )m_Selection.getPlainSelection().clone(); }
    public Selection getSelection() { return m_Selection; }
    /**
     * Broadcasts through the tooth selection, so selection listeners also run when only the image
     * selection changes.
     */
    public void    setImageSelection(LinkedList<CImage> i_S) 
    {
        m_ImageSelection = i_S;
        
        m_Selection.broadcastChange();        
    }
    public LinkedList<CImage> getImageSelection() { return m_ImageSelection; }
    /**
     * Calls invalidateTooth on every tooth. Display toggles below call it when their flag really
     * changes.
     */
    public void invalidate()
    {
        for ( ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType )i.next() )
            getTooth(i).invalidateTooth ();
    }
    // ==================================================================
    // Forces all teeth to repaint when the recession display changes.
    // ==================================================================
    public void setShowRecession(boolean i_ShowRecession) 
    { 
        // Only a real change redraws all teeth, so repeating the same value costs nothing.
        if ( i_ShowRecession != m_ShowRecession )
        {
            m_ShowRecession = i_ShowRecession;
            invalidate();
        }
    }
    /**
     * Unlike the recession and delta toggles, this one redraws no teeth.
     */
    public void setPerioEditMode(boolean i_EditMode) 
    { 
        if ( i_EditMode != m_PerioEditMode )
        {
            m_PerioEditMode = i_EditMode;
        }
    }
    public void setPerioDeltaMode(boolean i_ed) 
    { 
        if ( i_ed != m_PerioDeltaMode )
        {
            m_PerioDeltaMode = i_ed;
            invalidate();
        }
    }
    
    /**
     * Null or empty lists are ignored. Otherwise every note applies its delta values to each tooth
     * in its own selection, with i_DoReset passed straight through.
     */
    public void setPerioDeltaMeasurements ( LinkedList<ADentalNote> nl, boolean i_DoReset )
    {
	      if ( nl == null || nl.size() == 0 ) return;

        for (ADentalNote n : nl)
            for ( SelectionEntry tl : n.getSelection() )
            {	
                n.applyPerioDeltaMeasurements(getTooth(tl.getToothSite()), i_DoReset);
            }
    }
    /**
     * Like setPerioDeltaMeasurements, but without the empty-list check and without a reset flag.
     */
    public void setPerioMeasurements ( LinkedList<ADentalNote> nl )
    {
        if ( nl == null ) return;
        
        for (ADentalNote n : nl)
            for ( SelectionEntry tl : n.getSelection() )
            {
                n.applyPerioMeasurements(getTooth(tl.getToothSite()));
            }
    }    
    
    
    /**
     * The previous active tooth is redrawn before the fields change, and the new one after. This
     * way both the old highlight and the new one are repainted; perio listeners are then told.
     */
    public void setActivePerioEntry(ToothSiteType i_ToothNo, PerioLocType i_Location)
    {
	if ( m_ActivePerioToothNo != ToothSiteType.NONE ) getTooth(m_ActivePerioToothNo).invalidateTooth();

	m_ActivePerioToothNo   = i_ToothNo;
	m_ActivePerioLocation  = i_Location;

        if ( m_ActivePerioToothNo != ToothSiteType.NONE )
	    getTooth(m_ActivePerioToothNo).invalidateTooth();
        
        firePerioChange();
    }
    /**
     * Returns the recession flag, the same value as showRecession().
     */
    public boolean PerioMode() { return m_ShowRecession; }
    public boolean PerioEditMode() { return m_PerioEditMode; }
    public boolean isPerioDeltaMode() { return m_PerioDeltaMode; }
    /**
     * Keeps the current active location and changes only the tooth.
     */
    public void  setActivePerioEntry(ToothSiteType i_ToothNo ) 
    {
        setActivePerioEntry(i_ToothNo, m_ActivePerioLocation);
    }
    
    /**
     * A null tooth gives false. Otherwise surfaces show when the per-tooth flag is set, when the
     * tooth has root caries, or when it has a root-surface filling.
     */
    public boolean showRootSurfaces ( ToothSiteType i_ToothNumber )
    {
        if ( i_ToothNumber != null )
            return m_ShowRootSurfaces [i_ToothNumber.intValue()] ||
                   getTooth(i_ToothNumber).hasRootCaries2() ||
                   getTooth(i_ToothNumber).hasRootSurfaceFilling();

        return false;
    }
    /**
     * A null tooth is ignored. The tooth is redrawn only when its flag actually changes.
     */
    public void setShowRootSurfaces( ToothSiteType i_ToothNumber, boolean i_ShowSurfaces )
    {
        if ( i_ToothNumber == null ) return;
        
        if ( m_ShowRootSurfaces [i_ToothNumber.intValue()] != i_ShowSurfaces )
        {
            m_ShowRootSurfaces [i_ToothNumber.intValue()] = i_ShowSurfaces;
            
            getTooth(i_ToothNumber).invalidateTooth();
        }
    }
    
        /**
         * A null tooth gives false; otherwise this returns the per-tooth flag set by
         * setShowSoftTissue.
         */
        public boolean showSoftTissue(ToothSiteType i_ToothNumber) 
        {
        if ( i_ToothNumber != null )
            return m_ShowSoftTissue [i_ToothNumber.intValue()];

        return false;
       
        }   
    
    /**
     * Same pattern as setShowRootSurfaces: a null tooth is ignored, and the tooth is redrawn only
     * on a real change.
     */
    public void setShowSoftTissue(ToothSiteType i_ToothNumber, boolean i_show) 
    { 
       if ( i_ToothNumber == null ) return;
        
        if ( m_ShowSoftTissue [i_ToothNumber.intValue()] != i_show )
        {
            m_ShowSoftTissue [i_ToothNumber.intValue()] = i_show;
            
            getTooth(i_ToothNumber).invalidateTooth();
        }
    }

    /**
     * Delegates to the tooth's illumination of that area.
     */
    public boolean isBackgroundSelected( ToothSiteType i_Tooth, AreaType i_Area )
    {
        return getTooth(i_Tooth).isIlluminated(i_Area);
    }
    public boolean isBackgroundMarked  ( ToothSiteType i_Tooth )
    {
        return getTooth(i_Tooth).isMarked();
    }
    /**
     * Clears every tooth and redraws it, discards the gathered perio sites and empties the
     * mouth-level conditions. Selections, marks and display flags are left as they are.
     */
    public void clear()
    {
        for ( ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType )i.next() )
            getTooth(i).clear(true);

        invalidate    ();
        
	m_ActivePerioSites = new LinkedList<>();
        m_CustomConditions.clear();

    }
    /**
     * Creates all teeth before attaching the selection listener, because the listener looks teeth
     * up with getTooth.
     */
    public Mouth ( DentalRecord  i_DR )
    {   
        m_DR    = i_DR;
        m_Teeth = new Tooth[ToothSiteType.size];
        
        for ( ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType )i.next() )
            m_Teeth [i.intValue()] = new Tooth ( m_DR, this, i );
        // ==================================================================
        // Invalidates only the teeth whose selection state has changed.
        // ==================================================================
        m_Selection.addListener   
        (
            new SelectionListener()
            {                
                // The selection seen on the previous call, or null before the first one.
                PlainSelection ops = null;
                
                @Override
                public void selectionChanged(Selection sel)
                {
                    // Starts from the current entries and toggles every previous entry, which
                    // leaves only entries present on one side. Example: previous {11, 12} and
                    // current {12, 13} give {13, 11}, so only teeth 11 and 13 are redrawn. On the
                    // first call ops is null, so every current entry is redrawn.
                    PlainSelection  current         = sel.getPlainSelection();
                    PlainSelection  intersection    = (PlainSelection )current.clone();

                    // Toggle the previous entries to keep only the changed ones
                    if ( ops != null ) 
                    {
                        for ( SelectionEntry se : ops )
                        {
                            if ( intersection.contains(se) )
                                intersection.remove(se);
                            else
                                intersection.add(se);
                        }
                    }                        

                    for ( SelectionEntry tl : intersection )
                    {
                        // Entries with a null or NONE site are not tied to a tooth and cause no
                        // redraw.
                        if(tl.getToothSite() != null && tl.getToothSite() != ToothSiteType.NONE)
                        {
                            getTooth(tl.getToothSite()).invalidateTooth();
                        }
                    }                    

                    // A clone is kept so that later edits to the live selection cannot alter the
                    // baseline for the next comparison.
                    ops = (PlainSelection )current.clone();                    
                }            
            }
        );
    }   
    public boolean showRecession() { return m_ShowRecession; }

    public Tooth getTooth ( ToothSiteType i_Tooth) { return m_Teeth [i_Tooth.intValue()]; }

    public ToothSiteType getActivePerioTootNo() { return m_ActivePerioToothNo; }
    public PerioLocType getActivePerioLocation() { return m_ActivePerioLocation; }
    
    /**
     * Picks the jaws from the tooth's quadrant (1 or 2 upper, 3 or 4 lower) and from the area
     * (UPPER_JAW or LOWER_JAW). Either source can add a jaw, so a tooth in quadrant 1 with area
     * LOWER_JAW covers both jaws. A null tooth with any other area changes nothing.
     */
    void setFullDenture( Tooth activeTooth , AreaType area)
    {
        boolean upperJaw = false;
        boolean lowerJaw = false;
        
        if (activeTooth != null)
        {
            if (activeTooth.quadrantNumber() == 1 || activeTooth.quadrantNumber() == 2)
                upperJaw = true;

            if (activeTooth.quadrantNumber() == 4 || activeTooth.quadrantNumber() == 3)
                lowerJaw = true;
        }
        if (area == AreaType.LOWER_JAW)            
            lowerJaw = true;
        if (area == AreaType.UPPER_JAW)
            upperJaw = true;
        
        // In each jaw, the third molars 18, 28, 38 and 48 become missing. The other teeth become
        // denture teeth whose roots are flagged missing.
        if ( upperJaw )
        {
            getTooth(ToothSiteType.TOOTH_18).beMissing(AreaType.TOOTH);
            
	    // Walks from TOOTH_11 by next() and stops on reaching TOOTH_18, which is set missing
	    // separately above. The other three loops follow the same pattern.
	    for ( ToothSiteType i = ToothSiteType.TOOTH_11; i != ToothSiteType.TOOTH_18; i = (ToothSiteType )i.next() )
            { 
                getTooth(i).beDenture();
                getTooth(i).getRoot().m_Missing = true;
            }

            for ( ToothSiteType i = ToothSiteType.TOOTH_21; i != ToothSiteType.TOOTH_28; i = (ToothSiteType )i.next() )
            {
                getTooth(i).beDenture();
                getTooth(i).getRoot().m_Missing = true;
            }

            getTooth(ToothSiteType.TOOTH_28).beMissing(AreaType.TOOTH);
        }
        
        if ( lowerJaw )
        {
            getTooth(ToothSiteType.TOOTH_38).beMissing(AreaType.TOOTH);
            
            for ( ToothSiteType i = ToothSiteType.TOOTH_31; i != ToothSiteType.TOOTH_38; i = (ToothSiteType )i.next() )
            { 
                getTooth(i).beDenture();
                getTooth(i).getRoot().m_Missing = true;
            }

            for ( ToothSiteType i = ToothSiteType.TOOTH_41; i != ToothSiteType.TOOTH_48; i = (ToothSiteType )i.next() )
            {
                getTooth(i).beDenture();
                getTooth(i).getRoot().m_Missing = true;
            }

            getTooth(ToothSiteType.TOOTH_48).beMissing(AreaType.TOOTH);            
        }
    }

    /**
     * With toPrim true, each site becomes an existing primary tooth where Tooth.canBePrim allows
     * it and missing elsewhere. With false, the teeth are only cleared.
     */
    private void clearAllTeeth ( boolean toPrim )
    {
        for ( ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType )i.next() )
        {
	        Tooth t = getTooth(i);
  	        t.clear(true);
	        if ( toPrim )
	        {
                if (Tooth.canBePrim(i))
                    t.beExistingPrimary();
                else
        	        t.beMissing(AreaType.TOOTH);            
            }
        }
    }
    
    /**
     * Uses the note's integer value as the age in months.
     */
    private void resetTeeth(ADentalNote note)
    {
        resetTeeth (note.getValueAsInt());
    }
    // ==================================================================
    // Resets the teeth for the given age in months.
    // ==================================================================
    public void resetTeeth(int age)    
    {
	Tooth t;
	int permanentEruption;
	int primaryEruption;
        ToothSiteType toothNumber;

        // Each tooth is cleared before the new state is set, so nothing from earlier notes
        // survives the reset.
        for ( ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType )i.next() )
        {
	    t = getTooth(i);
	    toothNumber = t.toothnumber();
  	    t.clear(true);
	        if ( ubc == true )
	        {
		    // Age bands: below 72 months, primary teeth where possible and missing elsewhere; from
		    // 72 to 179 months, every tooth missing; from 180 months, every tooth permanent. For
		    // example, age 100 leaves all teeth missing.
		    if ( age < 72 )
		    {
                if (Tooth.canBePrim(toothNumber))
                    t.beExistingPrimary();
                else
                    t.beMissing(AreaType.TOOTH);                
            }
		    else
			if ( age >=  72 && age < 180 )
			    t.beMissing(AreaType.TOOTH);
			else
			    t.beExistingPermanent();
		}
		else // Teeth are only filled in once they have erupted
		{
		    // Example: at age 30, tooth 11 (primary 8, permanent 84) becomes primary, while tooth
		    // 17 (primary 0, permanent 144) becomes missing. At age 80, tooth 16 (permanent 72) is
		    // permanent.
		    primaryEruption = m_PrimaryErupts.get(toothNumber);
		    permanentEruption = m_PermanentErupts.get(toothNumber);
		    if ( age >= permanentEruption )
			t.beExistingPermanent();
		    else
			if ( primaryEruption > 0 && age >= primaryEruption )
			    t.beExistingPrimary();
			else
			    t.beMissing(AreaType.TOOTH);
                }
	    }
    }

    /**
     * Builds a grade text from the four directions, in the order B, L, D, M. For example, b=2,
     * l=0, d=0, m=1 gives "II B, I M" with hasCondition true. The text is wrapped in a one-off
     * note that goes through handleCCs for tooth t at area TOOTH, so t must not be null.
     */
    public void updateFurcationConditions(int b, int l, int d, int m, Tooth t)
    {
       	String  desc;
        boolean hasCondition = false;

        desc = "";

        if ( b > 0 )
            {
                if ( b == 1 )
                    desc = desc + "I B";
                if ( b == 2 )
                    desc = desc + "II B";
                if ( b == 3 )
                    desc = desc + "III B";
                hasCondition = true;
            }
        if ( l > 0 )
            {
                // Only grades after the first non-empty one get the ", " separator.
                if ( desc.length() > 0 )
                    desc = desc + ", ";
                if ( l == 1 )
                    desc = desc + "I L";
                if ( l == 2 )
                    desc = desc + "II L";
                if ( l == 3 )
                    desc = desc + "III L";
                hasCondition = true;
            }    
        if ( d > 0 )
            {
                if ( desc.length() > 0 )
                    desc = desc + ", ";
                if ( d == 1 )
                    desc = desc + "I D";
                if ( d == 2 )
                    desc = desc + "II D";
                if ( d == 3 )
                    desc = desc + "III D";
                hasCondition = true;
            }    
        if ( m > 0 )
            {
                if ( desc.length() > 0 )
                    desc = desc + ", ";
                if ( m == 1 )
                    desc = desc + "I M";
                if ( m == 2 )
                    desc = desc + "II M";
                if ( m == 3 )
                    desc = desc + "III M";
                hasCondition = true;
            }

        if ( b < 1 && l < 1 && d < 1 && m < 1 )
            hasCondition = false;

        // With no grade text, the CUSTOM value is null. The HAS_CONDITION value then carries the
        // result alone.
        if ( desc.length() < 1 ) desc = null;   // No attributes, i.e. custom + text

        // The synthetic note has no selection. Anything in handleCustomCondition that reads the
        // note's selection checks for null first.
        ADentalNote newNote = new ADentalNote(m_DR,                     // DentalRecord needed for creating fake AttributeValue
                                              null,                     // No initial selection
                                              new DentalNote(),
                                              new LinkedList<DentalNoteAttr>(), // No comment or extra attributes either
                                              null,                     // No PerioDeltaMeasurement
                                              null,                     // No Implant stuff
                                              0,0,0);                   // No group set

        // Both values use the furcation condition name. handleCCs therefore looks up one
        // description and sends each value to the same condition.
        AttributeValue HasCondAV = 
            new AttributeValue ( m_FurcationInvolvementCC, AttributeType.HAS_CONDITION, hasCondition? Boolean.TRUE:Boolean.FALSE );
        AttributeValue CustomAV = 
            new AttributeValue ( m_FurcationInvolvementCC, AttributeType.CUSTOM, desc );
            
        LinkedList<AttributeValue>attrlist = new LinkedList<>();
        attrlist.add(HasCondAV);
        attrlist.add(CustomAV);
            
        newNote.setAttributeValues(attrlist);

        handleCCs(newNote, t.toothnumber(), AreaType.TOOTH, t);
    }
   
    // =======================================================================
    // Called by handleCCs(...)
    // =======================================================================
    private void handleCustomCondition(ADentalNote i_Note, String i_UsedCC,
                                       Tooth i_Tooth, AreaType i_Area,
                                       AttributeType i_AttrType, Object userValueObject )    
    {
        // Without a description or its location, the value is only logged and dropped, and the
        // error flag stays as it is.
        ClinicalConditionDesc desc = m_DR.getClinicalContent().getClinicalConditionRoot().getClinicalCondition(i_UsedCC);

        if ( desc == null )
        {
            System.out.println("Mouth:handleCustomCondition:No description in CC for CustomCondition:" + i_UsedCC);
            return;
        }

        if ( desc.getLocation() == null )
        {
            System.out.println("Mouth:handleCustomCondition:No location in CCDesc for CustomCondition:" + i_UsedCC);
            return;
        }

        LinkedList<LinkedHashMap<String,CustomCondition>> 
                   destinations = new LinkedList<>();

        // The location picks the target map: SURFACE uses the tooth's map for i_Area, TOOTH and
        // TOOTH_IR use the tooth's own map, and any other location uses the mouth map. The first
        // two need a tooth; without one, the note text and the reason go into m_NoteError and the
        // note is flagged as failed.
        if ( desc.getLocation() == ConditionLocationType.SURFACE )
        {
            if ( i_Tooth == null )
            {
                m_NoteError = i_Note.generateText(-1) + "\nAttempt to set custom conditon=" +
                                i_UsedCC + " when selection contains no tooth";
                System.out.println(m_NoteError);
                m_NotesOk = false;
                return;
            }
            destinations.add(i_Tooth.getCustomConditions(i_Area));
        }
        else
        if ( desc.getLocation() == ConditionLocationType.TOOTH || 
             desc.getLocation() == ConditionLocationType.TOOTH_IR )
        {
            if ( i_Tooth == null )
            {
                m_NoteError = i_Note.generateText(-1) + "\nAttempt to set custom conditon=" + 
                               i_UsedCC + " when selection contains no tooth";
                System.out.println(m_NoteError);
                m_NotesOk = false;
                return;
            }
            destinations.add(i_Tooth.getCustomConditions());
        }
        else
            destinations.add(getCustomConditions());

        // Exactly one map is added above, so this loop runs once.
        for ( LinkedHashMap<String,CustomCondition> h : destinations )
        {
            CustomCondition theCC = h.get(i_UsedCC);

            // Creates the condition the first time a value arrives for it in this map.
            if ( theCC == null )
                h.put ( i_UsedCC, theCC = new CustomCondition(i_UsedCC, m_DR.getClinicalContent()) );

            // The note is stored along with the value, so the condition records which note last
            // set it.
            theCC.setAttribute(i_AttrType, userValueObject);     // Concrete value
            theCC.setNote(i_Note);

            // In a mutually exclusive category, setting HAS_CONDITION on one condition sets the
            // opposite value on each sibling in the same map, creating siblings as needed.
            // Example: in a category with A, B and C, setting A to true sets B and C to false.
            if ( desc.getCategory().isMutuallyExclusive() && 
                 i_AttrType == AttributeType.HAS_CONDITION && 
                 userValueObject instanceof Boolean )
            {
                // If one category f ex is selected all others must be forced to deselected

                Boolean valueToSet = (Boolean)userValueObject;

                // Members of the category that are not ClinicalConditionDesc are skipped.
                for ( Object o : desc.getCategory() )
                    if ( o instanceof ClinicalConditionDesc )
                    {
                        ClinicalConditionDesc item = (ClinicalConditionDesc)o;

                        if ( !item.getName().equals(i_UsedCC) )
                        {
                            CustomCondition otherCC = h.get(item.getName());
                            if ( otherCC == null )
                                h.put ( item.getName(), otherCC = new CustomCondition(item.getName(), m_DR.getClinicalContent()) );
                            
                            otherCC.setAttribute(i_AttrType, !valueToSet);
                        }
                    }

                // Only in this mutually exclusive case, and only when no CUSTOM text exists yet,
                // is text generated for an attribute-container category. The attributes are
                // plugged into the description, then the tooth range of the note's selection when
                // there is one.
                if ( desc.getCategory().isAttributeContainer() && theCC.getAttribute(AttributeType.CUSTOM) == null )
                {
                    String text = ADentalNote.plugInAttributes
                                        (
                                            desc.getConditionDescription(),
                                            theCC.getAttributeValues(null)
                                        );
		    if ( i_Note != null && i_Note.getSelection() != null )
			text = ADentalNote.plugInTootRange(text, ADentalNote.getToothRangeString(i_Note.getSelection()));
                    theCC.setAttribute(AttributeType.CUSTOM, text);
                }
            }
        }
    }          
    /**
     * Applies one note to one tooth area. The tooth is fetched and redrawn, and its group is taken
     * from the note unless it is a pontic or abutment or the group is 0. The model action is then
     * run, and conditions are handled last for a tooth. Without a site, conditions are handled
     * first with no tooth, and only mouth-wide actions such as RESET_TEETH or the all-teeth resets
     * apply cleanly.
     */
    public void applyAction (ADentalNote i_Note, ToothSiteType i_ToothNo, AreaType i_Area, boolean i_HasSpot, ActionType i_ModelAction )
    {    
	Tooth t = null;

	try 
        {
            if ( i_ToothNo != null )
            {
                t              =   getTooth ( i_ToothNo );

                // getTooth reads the array slot for the site. A null slot falls back to handling
                // the note's conditions without a tooth.
                if ( t == null )
                {
                    handleCCs(i_Note, i_ToothNo, i_Area, t);
                }
                else
                {
                    if (  ! t.isPontic() && 
                          ! t.isAbutment() && 
                          i_Note.getGroup() != 0 )
                        t.setGroup(i_Note.getGroup());

                    t.invalidateTooth();
                }
            }
            else
            {
                handleCCs(i_Note, i_ToothNo, i_Area, null);
            }

	    // Mouth-wide actions. They do not use t, so they work for notes with an empty selection.
	    if ( i_ModelAction == ActionType.RESET_TEETH )
		resetTeeth(i_Note);

	    if ( i_ModelAction == ActionType.ALL_PRIMARY_TEETH   ) clearAllTeeth(true);
	    if ( i_ModelAction == ActionType.ALL_PERMANENT_TEETH ) clearAllTeeth(false);

            if ( i_ModelAction == ActionType.PERIO_MEASUREMENT ) 
	    {
		// Stores the sites this tooth was measured at, for setPerioMeasurementsType to merge once
		// the last note is in.
		m_ActivePerioSites.add ( i_Note.applyPerioMeasurements(t) );
	    }
	    if ( i_ModelAction == ActionType.MISSING )     
	    {
		t.beMissing ( i_Area );
	    }

            // Each test below compares the same action, so only the matching line changes the
            // tooth.
            if ( i_ModelAction == ActionType.MESIAL_DRIFT       ) t.haveMesialDrift();
	    if ( i_ModelAction == ActionType.EXISTS_PERMANENT   ) t.beExistingPermanent();
            if ( i_ModelAction == ActionType.EXISTS_PRIMARY     ) t.beExistingPrimary();
            if ( i_ModelAction == ActionType.ERUPTING_PRIMARY   ) t.beEruptingPrimary();
            if ( i_ModelAction == ActionType.ERUPTING_PERMANENT ) t.beEruptingPermanent();
	    if ( i_ModelAction == ActionType.IMPACTED           ) t.beImpacted();	    
            if ( i_ModelAction == ActionType.ABRASION           ) t.haveOverhang(i_Area,OverhangType.NONSPECIFIC);
	    if ( i_ModelAction == ActionType.ROOT_TIP           ) t.haveJustRootTip();
            if ( i_ModelAction == ActionType.ROOT_RESECTION     ) t.setRootResection ( i_Area );                       
            if ( i_ModelAction == ActionType.CARIES             ) t.setCaries ( i_Area, CariesType.CARIES );
            if ( i_ModelAction == ActionType.CARIES_INCIPIENT_1 ) t.setCaries ( i_Area, CariesType.CARIES_INCIPIENT_1 );
            if ( i_ModelAction == ActionType.CARIES_INCIPIENT_2 ) t.setCaries ( i_Area, CariesType.CARIES_INCIPIENT_2 );
            if ( i_ModelAction == ActionType.CARIES_SICCA       ) t.setCaries ( i_Area, CariesType.CARIES_SICCA       );
            if ( i_ModelAction == ActionType.CARIES_ARRESTED    ) t.setCaries ( i_Area, CariesType.CARIES_ARRESTED );
            if ( i_ModelAction == ActionType.CARIES_ENAMEL      ) t.setCaries ( i_Area, CariesType.CARIES_ENAMEL );
            if ( i_ModelAction == ActionType.CARIES_DENTIN      ) t.setCaries ( i_Area, CariesType.CARIES_DENTIN );
            if ( i_ModelAction == ActionType.CARIES_RESTORABLE  ) t.setCaries ( i_Area, CariesType.CARIES_RESTORABLE );
            if ( i_ModelAction == ActionType.CARIES_PULPAL      ) t.setCaries ( i_Area, CariesType.CARIES_PULPAL );
            if ( i_ModelAction == ActionType.RECURRING_ARRESTED )
                                         t.haveRecurringCaries ( i_Area, CariesType.CARIES_ARRESTED );
            if ( i_ModelAction == ActionType.RECURRING_ENAMEL   )
                                         t.haveRecurringCaries ( i_Area, CariesType.CARIES_ENAMEL );
            if ( i_ModelAction == ActionType.RECURRING_DENTIN   )
                                         t.haveRecurringCaries ( i_Area, CariesType.CARIES_DENTIN );
            if ( i_ModelAction == ActionType.RECURRING_RESTORABLE )
                                         t.haveRecurringCaries ( i_Area, CariesType.CARIES_RESTORABLE );
            if ( i_ModelAction == ActionType.RECURRING_PULPAL   )
                                         t.haveRecurringCaries ( i_Area, CariesType.CARIES_PULPAL );
             if ( i_ModelAction == ActionType.RECURRING   )
                                         t.haveRecurringCaries ( i_Area, CariesType.CARIES );                     
           // Root caries is always recorded as CARIES_INCIPIENT_1, whichever area is given.
           if ( i_ModelAction == ActionType.ROOT_CARIES        ) t.setRootCaries ( i_Area, CariesType.CARIES_INCIPIENT_1 );
            if ( i_ModelAction == ActionType.FILLING_TEMPORARY  ) t.setFilling(i_Area, FillingType.TEMPORARY, i_HasSpot );
	    if ( i_ModelAction == ActionType.FILLING_COMPOSITE  ) t.setFilling(i_Area, FillingType.COMPOSITE, i_HasSpot);
            if ( i_ModelAction == ActionType.FILLING_PREVENTIVE_RESIN) t.setFilling(i_Area, FillingType.PREVENTIVE_RESIN, i_HasSpot);
            if ( i_ModelAction == ActionType.FILLING_GLASIONOMER) t.setFilling(i_Area, FillingType.GLASIONOMER, i_HasSpot);	    
            if ( i_ModelAction == ActionType.FILLING_AMALGAM    ) t.setFilling(i_Area, FillingType.AMALGAM, i_HasSpot);
            if ( i_ModelAction == ActionType.FILLING_INLAY      ) t.setFilling(i_Area, FillingType.INLAY, i_HasSpot);
            if ( i_ModelAction == ActionType.FILLING_ONLAY      ) t.setFilling(i_Area, FillingType.ONLAY, i_HasSpot);
            if ( i_ModelAction == ActionType.FILLING_RESIN_COMPOSITE_INLAY) t.setFilling(i_Area, FillingType.RESIN_COMPOSITE_INLAY, i_HasSpot);
            if ( i_ModelAction == ActionType.FILLING_RESIN_COMPOSITE_ONLAY) t.setFilling(i_Area, FillingType.RESIN_COMPOSITE_ONLAY, i_HasSpot);            
	    if ( i_ModelAction == ActionType.FILLING_CERAMIC_INLAY  ) t.setFilling(i_Area, FillingType.CERAMIC_INLAY, i_HasSpot);
	    if ( i_ModelAction == ActionType.FILLING_CERAMIC_ONLAY  ) t.setFilling(i_Area, FillingType.CERAMIC_ONLAY, i_HasSpot);            
            if ( i_ModelAction == ActionType.CROWN_METAL_CERAMIC) t.setCrown(CrownKindType.METAL_CERAMIC);
            if ( i_ModelAction == ActionType.CROWN_RESIN_BONDED ) t.setCrown(CrownKindType.RESIN_BONDED);
            if ( i_ModelAction == ActionType.CROWN_FULL_CAST    ) t.setCrown(CrownKindType.FULL_CAST);
            if ( i_ModelAction == ActionType.CROWN_CERAMIC      ) t.setCrown(CrownKindType.CERAMIC);
            if ( i_ModelAction == ActionType.CROWN_TELESCOPIC   ) t.setCrown(CrownKindType.TELESCOPIC);
            if ( i_ModelAction == ActionType.CROWN_QUARTER      ) t.setCrown(CrownKindType.QUARTER);
            if ( i_ModelAction == ActionType.CROWN_VENEER       ) t.setCrown(CrownKindType.VENEER);
            if ( i_ModelAction == ActionType.CROWN_RESIN_COMPOSITE) t.setCrown(CrownKindType.RESIN_COMPOSITE);
            if ( i_ModelAction == ActionType.CROWN_RESIN_VENEER ) t.setCrown(CrownKindType.RESIN_VENEER);
            if ( i_ModelAction == ActionType.CROWN_TEMPORARY ) t.setCrown(CrownKindType.TEMPORARY);
            if ( i_ModelAction == ActionType.CROWN_PREFABRICATED_METAL ) t.setCrown(CrownKindType.PREFABRICATED_METAL);	    
            if ( i_ModelAction == ActionType.DENTURE_PARTIAL    ) t.beDenture();
            if ( i_ModelAction == ActionType.DENTURE_OVERDENTURE) t.beDenture();
            if ( i_ModelAction == ActionType.DENTURE_OVERDENTURE_ABUTMENT_AMALGAM)
                                                                t.beDenture(OverdentureAbutmentType.AMALGAM);
            if ( i_ModelAction == ActionType.DENTURE_OVERDENTURE_ABUTMENT_RESIN_COMPOSITE)
                                                                t.beDenture(OverdentureAbutmentType.RESIN_COMPOSITE);
            if ( i_ModelAction == ActionType.DENTURE_OVERDENTURE_ABUTMENT_TELESCOPIC)
                                                                t.beDenture(OverdentureAbutmentType.TELESCOPIC);

            if ( i_ModelAction == ActionType.DENTURE_OVERDENTURE) t.beDenture();
            // Passes t, which may be null, together with the area, so a whole jaw can be chosen by
            // area alone.
            if ( i_ModelAction == ActionType.DENTURE_FULL       ) setFullDenture ( t, i_Area );
	    if ( i_ModelAction == ActionType.FISSURE_SEALING    ) t.haveFissureSealing();
            if ( i_ModelAction == ActionType.IMPLANT            ) t.beImplant();
	    if ( i_ModelAction == ActionType.DEFECT             ) t.haveDefect(i_Area, DefectType.NONSPECIFIC);
            if ( i_ModelAction == ActionType.DEFECT_MARGINAL    ) t.haveDefect(i_Area, DefectType.MARGINAL);
            if ( i_ModelAction == ActionType.DEFECT_PROFYCLACTIC) t.haveDefect(i_Area, DefectType.PROFYLACTIC);
            if ( i_ModelAction == ActionType.DEFECT_RESTORABLE) t.haveDefect(i_Area, DefectType.NONSPECIFIC);

            if ( i_ModelAction == ActionType.OVERHANG           ) t.haveOverhang(i_Area, OverhangType.RESTORABLE);
            if ( i_ModelAction == ActionType.OVERHANG_MARGINAL  ) t.haveOverhang(i_Area, OverhangType.MARGINAL);
            if ( i_ModelAction == ActionType.OVERHANG_RESTORABLE) t.haveOverhang(i_Area, OverhangType.RESTORABLE);            
            if ( i_ModelAction == ActionType.REMOVE_OVERHANG    ) t.haveOverhang(i_Area, OverhangType.NONE);            

            // The CROWN area removes the crown; any other area clears the filling on that area.
            if ( i_ModelAction == ActionType.REMOVE_RESTORATION ) 
            {
                if ( i_Area == AreaType.CROWN )
                    t.removeCrown(); 
                else
                    t.setFilling(i_Area, FillingType.NONE, i_HasSpot);
            }

            if ( i_ModelAction == ActionType.SENSITIVITY_PLUS ) t.m_Sensitivity = SensitivityType.PLUS;            
            if ( i_ModelAction == ActionType.SENSITIVITY_MINUS) t.m_Sensitivity = SensitivityType.MINUS;
            if ( i_ModelAction == ActionType.SENSITIVITY_HYPER) t.m_Sensitivity = SensitivityType.HYPER;
            if ( i_ModelAction == ActionType.PULPITIS         ) t.m_Root.m_Pulpitis = true;
            if ( i_ModelAction == ActionType.PULP_NECROSIS    ) t.m_Root.m_PulpNecrosis = true;            
            if ( i_ModelAction == ActionType.APIC_ACUTE       ) t.setAcuteApic( i_Area, true );
            if ( i_ModelAction == ActionType.APIC_CHRONIC     ) t.setChronicApic( i_Area, true );            
            if ( i_ModelAction == ActionType.APIC_CHRONIC_REMOVE  ) t.setChronicApic( i_Area, false );
	    if ( i_ModelAction == ActionType.POST_AND_CORE    ) t.setPostAndCore(true);
            if ( i_ModelAction == ActionType.ROOT_FILLING_TEMPORARY ) t.setRootFilling(i_Area, RootFillingType.TEMPORARY);
            if ( i_ModelAction == ActionType.ROOT_FILLING_FULL) t.setRootFilling(i_Area, RootFillingType.FULL_ROOT_CANAL);
            if ( i_ModelAction == ActionType.ROOT_FILLING_HALF) t.setRootFilling(i_Area, RootFillingType.HALF_ROOT_CANAL);
            if ( i_ModelAction == ActionType.ROOT_FILLING_OVER_APEX ) t.setRootFilling(i_Area, RootFillingType.OVER_APEX_ROOT_CANAL);
            if ( i_ModelAction == ActionType.ROOT_FILLING_REMOVE) t.setRootFilling(i_Area, RootFillingType.NONE);            
            // The number of pins comes from the note's integer value.
            if ( i_ModelAction == ActionType.RETENTION_PINS ) t.m_RetentionPins = i_Note.getValueAsInt();
            if ( i_ModelAction == ActionType.ABUTMENT_METAL_CERAMIC_CONVENTIONAL ) t.beConventionalAbutment( CrownKindType.METAL_CERAMIC );
            if ( i_ModelAction == ActionType.ABUTMENT_CERAMIC_CONVENTIONAL) t.beConventionalAbutment( CrownKindType.CERAMIC );
            if ( i_ModelAction == ActionType.ABUTMENT_FULL_CAST_CONVENTIONAL)t.beConventionalAbutment( CrownKindType.FULL_CAST );
	    if ( i_ModelAction == ActionType.ABUTMENT_RESIN_BONDED_CONVENTIONAL) t.beConventionalAbutment( CrownKindType.RESIN_BONDED );
	    if ( i_ModelAction == ActionType.ABUTMENT_TELESCOPIC_CONVENTIONAL)t.beConventionalAbutment( CrownKindType.TELESCOPIC );
	    if ( i_ModelAction == ActionType.PONTIC_METAL_CERAMIC   ) t.beConventionalPontic( CrownKindType.METAL_CERAMIC );
	    if ( i_ModelAction == ActionType.PONTIC_FULL_CAST       ) t.beConventionalPontic( CrownKindType.FULL_CAST );
	    if ( i_ModelAction == ActionType.PONTIC_CERAMIC         ) t.beConventionalPontic( CrownKindType.CERAMIC );
            if ( i_ModelAction == ActionType.PONTIC_RESIN_BONDED    ) t.beConventionalPontic( CrownKindType.RESIN_BONDED );
	    if ( i_ModelAction == ActionType.PONTIC_PROVISIONAL     ) t.beConventionalPontic( CrownKindType.TEMPORARY );
	    if ( i_ModelAction == ActionType.TEMPORARY_BRIDGE       ) t.beInBridge( CrownKindType.TEMPORARY );            
	    if ( i_ModelAction == ActionType.ABUTMENT_METAL_CERAMIC_ADHESIVE ) t.beInBridge( CrownKindType.METAL_CERAMIC );
	    if ( i_ModelAction == ActionType.ABUTMENT_FULL_CAST_ADHESIVE ) t.beInBridge( CrownKindType.FULL_CAST );
	    if ( i_ModelAction == ActionType.ABUTMENT_RESIN_BONDED_ADHESIVE ) t.beInBridge( CrownKindType.RESIN_BONDED );
	    if ( i_ModelAction == ActionType.ABUTMENT_PROVISIONAL   ) t.beConventionalAbutment( CrownKindType.TEMPORARY );
	    if ( i_ModelAction == ActionType.ABUTMENT_PARTIAL_VENEER      ) t.beConventionalAbutment( CrownKindType.RESIN_VENEER );
	    // These four abutments put the tooth into a bridge with a NORMAL crown kind, then place
	    // the matching inlay or onlay filling on the selected area.
	    if ( i_ModelAction == ActionType.ABUTMENT_INLAY_METAL   ) 
	    {
		t.beInBridge( CrownKindType.NORMAL );
		t.setFilling(i_Area, FillingType.INLAY, i_HasSpot);
	    }
	    if ( i_ModelAction == ActionType.ABUTMENT_INLAY_CERAMIC   ) 
	    {
		t.beInBridge( CrownKindType.NORMAL );
		t.setFilling(i_Area, FillingType.CERAMIC_INLAY, i_HasSpot);
	    }

            if ( i_ModelAction == ActionType.ABUTMENT_ONLAY_METAL     ) 
            {
		t.beInBridge( CrownKindType.NORMAL );
		t.setFilling(i_Area, FillingType.ONLAY, i_HasSpot);
	    }
            if ( i_ModelAction == ActionType.ABUTMENT_ONLAY_CERAMIC   ) 
            {
		t.beInBridge( CrownKindType.NORMAL );
		t.setFilling(i_Area, FillingType.CERAMIC_ONLAY, i_HasSpot);
	    }
            if ( i_ModelAction == ActionType.CARIES_EXCAVATION ) t.excavateCaries(i_Area);
            if ( i_ModelAction == ActionType.ALL_CARIES_EXCAVATION ) t.excavateAllCaries();
	    if ( i_ModelAction == ActionType.REMOVE_SUB_GINGEVAL ) t.getPerio().setSubGingeval(false);
	    if ( i_ModelAction == ActionType.REMOVE_SUPRA_GINGEVAL ) t.getPerio().setSupraGingeval(false);
	    if ( i_ModelAction == ActionType.REMOVE_POST_AND_CORE ) t.setPostAndCore(false);
	    if ( i_ModelAction == ActionType.REMOVE_INLAY ) t.removeInlay();
	    if ( i_ModelAction == ActionType.REMOVE_CROWN ) t.removeCrown();
	    if ( i_ModelAction == ActionType.REMOVE_BRIDGE ) t.removeBridge();
	    if ( i_ModelAction == ActionType.ROOT_FRACTURE ) t.haveRootFracture(true);
	    if ( i_ModelAction == ActionType.CROWN_FRACTURE) t.haveCrownFracture(true);
	    if ( i_ModelAction == ActionType.REMOVE_ROOT_FRACTURE ) t.haveRootFracture(false);
	    if ( i_ModelAction == ActionType.REMOVE_CROWN_FRACTURE) t.haveCrownFracture(false);
            if ( i_ModelAction == ActionType.CROWN_ROOT_FRACTURE) 
		{ t.haveCrownFracture(true); t.haveRootFracture(true); }
	    
	    // The note's input text becomes the tooth comment.
	    if ( i_ModelAction == ActionType.MENU_NOTE ) t.setComment(i_Note.getInputText());
	  
	    if ( i_ModelAction == ActionType.PERIO_SUBGINGEVAL ) t.getPerio().setSubGingeval(true);
	    if ( i_ModelAction == ActionType.PERIO_SUPRAGINGEVAL ) t.getPerio().setSupraGingeval(true);
	    if ( i_ModelAction == ActionType.CROWN_MISSING ) t.setCrownMissing();
        }    
	catch ( Exception e )
	{ 
	    // Any exception in the steps above is caught here. The call is logged with note id,
	    // action, site, area and spot flag, the note text goes into m_NoteError, and m_NotesOk is
	    // cleared, so later notes are still applied.
	    String trace = "Exception in Mouth.applyAction(): " + e;
	    System.out.println(trace);
	    if ( i_Note != null )
		System.out.println("   NoteID      " + i_Note.getNoteID());
	    else
		System.out.println("   NoteID      null");
	    if ( i_ModelAction != null )
		System.out.println("   ModelAction " + i_ModelAction.asString());
	    else
		System.out.println("   ModelAction null");
	    if (i_ToothNo != null) 
		System.out.println("   ToothSite   " + i_ToothNo.asString());
	    else
		System.out.println("   ToothSite   null");
	    if ( i_Area != null )
		System.out.println("   Area        " + i_Area.asString());
	    else
		System.out.println("   Area        null");
	    System.out.println("   Spot        " + i_HasSpot);
	    m_NoteError = i_Note.generateText(-1);
	    m_NotesOk = false;
	}
	// Runs after the action, even when it failed, so tooth-level conditions are applied on top of
	// the tooth state the action set.
	if ( t != null )
	{
	    handleCCs(i_Note, i_ToothNo, i_Area, t);
	}
    }
   
    // ===================================================================
    // Called with a ToothSite which may or may not be null: In the first
    // case, Tooth <b>is</b> null as well.
    // ===================================================================
    private void handleCCs(ADentalNote i_Note,  ToothSiteType i_ToothNo,
                                               AreaType i_Area,
                                               Tooth t)
    {
        // A note may store several CCs.
        boolean handled = false;

        // A note may carry values for several conditions. Values whose condition is unknown to the
        // clinical content are logged and skipped.
        for ( AttributeValue av : i_Note.getAttributeValues() )
        {
            ClinicalConditionDesc cdesc = m_DR.getClinicalContent().getClinicalConditionRoot().getClinicalCondition(av.m_CustomCondition);
            
            if ( cdesc == null )
            {
                System.out.println("Mouth:handleCCs:custom condition not found in Clinical Content:" + av.m_CustomCondition);
                continue;
            }

            boolean onlyHasCondition = true;
            for ( AttributeType at : cdesc.getAttributes() )
                if ( at != AttributeType.HAS_CONDITION )
                {
                    onlyHasCondition = false;
                    break;
                }
            
            // If one branch of this one is selected, all others must be
            // disabled (handleCustomCondition() takes care of that):
            if ( cdesc.getCategory().isMutuallyExclusive() && 
                 av.m_AttributeType == AttributeType.HAS_CONDITION && 
                 av.m_AttributeValue instanceof Boolean )
            {
                // In a mutually exclusive category, only a true HAS_CONDITION is forwarded;
                // handleCustomCondition then sets the siblings to false. A false value is dropped,
                // so it neither clears this condition nor changes its siblings.
                Boolean hasCondition = (Boolean )av.m_AttributeValue;
                if ( hasCondition.booleanValue() == true )
                    handleCustomCondition ( i_Note, av.m_CustomCondition, t, i_Area, 
                                            av.m_AttributeType, av.m_AttributeValue );                 
            }
            else
            {
                // Null values are skipped entirely.
                if ( av.m_AttributeValue != null )
                {
                    // For the first value of type CUSTOM, WIDTH, LENGTH, DECIMAL or HEIGHT in the
                    // note, the existing attribute of that type is cleared before the new value is
                    // set. The flag limits this to once per note: with CUSTOM for condition A and
                    // WIDTH for condition B, only A's CUSTOM is cleared.
                    if ( av.m_AttributeType == AttributeType.CUSTOM ||
                         av.m_AttributeType == AttributeType.WIDTH ||
                         av.m_AttributeType == AttributeType.LENGTH ||
                         av.m_AttributeType == AttributeType.DECIMAL ||
                         av.m_AttributeType == AttributeType.HEIGHT )
                    {
                        if ( !handled )
                        {
                            handled = true;
                            // Discard existing CC values
                            CustomCondition existingCC = null;

                            if ( cdesc.getLocation() == ConditionLocationType.MOUTH )
                                existingCC = getCustomConditions         ().get(av.m_CustomCondition);

                            if ( t != null )
                            {
                                if ( cdesc.getLocation() == ConditionLocationType.TOOTH ||
                                     cdesc.getLocation() == ConditionLocationType.TOOTH_IR )
                                    existingCC = t.getCustomConditions                ().get(av.m_CustomCondition);
                            }

                            // For SURFACE conditions the lookup goes to the tooth's area map,
                            // where handleCustomCondition stores them.
                            if ( t != null && i_Area != null && cdesc.getLocation() == ConditionLocationType.SURFACE )
                                existingCC = t.getCustomConditions(i_Area).get(av.m_CustomCondition);

                            // The condition is looked up in the same map that
                            // handleCustomCondition writes to for its location. Nothing happens
                            // when it does not exist yet.
                            if ( existingCC != null ) existingCC.clearAttribute(av.m_AttributeType);
                        }
                    }

                    handleCustomCondition ( i_Note, av.m_CustomCondition, t, i_Area, 
                                            av.m_AttributeType, av.m_AttributeValue );                
                }
            }
        }
    }
    @Override
    public void addNote      (ADentalNote i_NT) 
    {
        // One note may select several teeth. For each entry, applyAction runs once per tooth area,
        // and once per mucosal or extraoral area with a null area.
        ActionType action = ActionType.fromInt(i_NT.getActionID());

        for ( SelectionEntry tl : i_NT.getSelection() )
        {
            // hasManySurfacesOnCrown for this tooth is passed on as applyAction's i_HasSpot, which
            // the filling actions use.
            boolean hasSurfaceOnCrown = i_NT.getSelection().hasManySurfacesOnCrown(tl.getToothSite());
            for ( AreaType area : tl.getAreas() )
            {
                applyAction ( i_NT, tl.getToothSite(), area, hasSurfaceOnCrown, action );
            }
	    for ( Iterator I = tl.getMucosalAreas().iterator(); I.hasNext(); )
            {
                MucosalAreaType area = (MucosalAreaType )I.next();
                // The mucosal area value itself is not passed on. Each one only repeats the action
                // for the tooth site with no area, so two mucosal areas apply it twice.
                applyAction ( i_NT, tl.getToothSite(), null, hasSurfaceOnCrown, action );
            }
	    for ( Iterator I = tl.getExtraoralAreas().iterator(); I.hasNext(); )
            {
                ExtraoralAreaType area = (ExtraoralAreaType )I.next();
                applyAction ( i_NT, tl.getToothSite(), null, hasSurfaceOnCrown, action );
            }	    
        }

	// A note with no selection entries is applied once with no site and no area, which sends its
	// conditions to the mouth level.
	if(i_NT.getSelection().isEmpty())
	    applyAction ( i_NT, null, null, false, action );
    }

    @Override
    public void clearNotes()
    {
        // Clears the failure flag before emptying the model, so the next batch of notes starts
        // clean. m_NoteError keeps its old text.
        m_NotesOk = true;
        clear();
    }
    @Override
    public void addedLastNote()
    {
        // Called after the last note, once every PERIO_MEASUREMENT action has added its sites.
        setPerioMeasurementsType();
    }
    @Override
    public boolean receivesNoLongerAppliesNotes()
    {
        return false;
    }    
    public void clearPerioMeasurements(MeasurementType i_Type)
    {
        // Clears only the given measurement type on each tooth's perio record.
        for ( ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth= (ToothSiteType )tooth.next() )
	    getTooth(tooth).getPerio().clear(i_Type);
    }
    /**
     * When exactly one of the 2-, 4- and 6-point modes is enabled, every tooth gets that type and
     * the gathered sites are discarded. Otherwise the type is derived from the union of the sites
     * gathered by perio measurement notes.
     */
    public void setPerioMeasurementsType()
    {
        MeasurementType type = null;

        // A single enabled measurement mode forces that type on all teeth
        if ( m_DR.m_2PointEnabled && !m_DR.m_4PointEnabled && !m_DR.m_6PointEnabled )
        {
            type = MeasurementType.TWO_POINT;           
        }
        else
            if ( !m_DR.m_2PointEnabled && m_DR.m_4PointEnabled && !m_DR.m_6PointEnabled )
            {        
                type = MeasurementType.FOUR_POINT;
            }
            else
                if ( !m_DR.m_2PointEnabled && !m_DR.m_4PointEnabled && m_DR.m_6PointEnabled )
                {
                    type = MeasurementType.SIX_POINT;
                }

        if ( type != null )
        {        
            for ( ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth= (ToothSiteType )tooth.next() )
                getTooth(tooth).getPerio().MeasurementType(type);

            m_ActivePerioSites       = new LinkedList<>();
            return;
        }

        // With no gathered sites, or no site flagged in any of them, the types already on the
        // teeth are kept.
        if ( m_ActivePerioSites.size() < 1 )
            return;
        
        boolean [] flags = new boolean[PerioLocType.size];

        for ( boolean[] b : m_ActivePerioSites )
        {
            for ( int i = 0; i != PerioLocType.size; i++ )
                if ( b [i] )
                    flags[i] = true;
        }

        int points = 0;

        for ( int i = 0; i != PerioLocType.size; i++ )
            if ( flags [i] ) points++;

        if ( points == 0 ) return;

        // FOUR_POINT is the default. TWO_POINT applies when at most two sites were measured and
        // none of them is B, DB, DL, L, MB or ML. SIX_POINT applies when more than four sites, or
        // any of DB, DL, MB and ML, were measured. Examples: B and L give FOUR_POINT; B, L and DB
        // give SIX_POINT.
        type                    = MeasurementType.FOUR_POINT;

        if ( 
             points <= 2             && points > 0 && !flags [PerioLocType.PERIO_B.intValue()] && !flags [PerioLocType.PERIO_DB.intValue()] 
             && !flags [PerioLocType.PERIO_DL.intValue()] && !flags [PerioLocType.PERIO_L.intValue()] && !flags [PerioLocType.PERIO_MB.intValue()] 
             && !flags [PerioLocType.PERIO_ML.intValue()]
           )
            type = MeasurementType.TWO_POINT;

        if (
            points > 4 || flags [PerioLocType.PERIO_DB.intValue()] || flags [PerioLocType.PERIO_DL.intValue()]
                       || flags [PerioLocType.PERIO_MB.intValue()] || flags [PerioLocType.PERIO_ML.intValue()]
            )
            type = MeasurementType.SIX_POINT;  

        // The chosen type is applied to every tooth, not only to the measured ones, and the
        // gathered sites are then discarded.
        for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth= (ToothSiteType )tooth.next() )
            getTooth(tooth).getPerio().MeasurementType(type);

        m_ActivePerioSites       = new LinkedList<>();
    }

    public LinkedHashMap<String ,CustomCondition   > 
           getCustomConditions() 
    { 
        // Returns the live map that handleCustomCondition writes to, so changes made by callers
        // affect the model.
        return m_CustomConditions; 
    }

    // Collects the non-empty custom conditions of every tooth and of every area of each tooth
    public LinkedHashMap<SelectionEntry, LinkedHashMap<String,CustomCondition>> 
                getSiteCustomConditions()
    {
        // For each tooth, the tooth-level map is keyed by an entry with area TOOTH, and each area
        // map by an entry for that area. Only non-empty maps are added. The keys are new entries
        // with their first argument false; the values are the tooth's own maps, not copies.
        LinkedHashMap<SelectionEntry, LinkedHashMap<String,CustomCondition   >> 
                args = new LinkedHashMap<>();

        for ( ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth= (ToothSiteType )tooth.next() )
        {
            SelectionEntry s = new SelectionEntry ( false, tooth, new AreaSet (AreaType.TOOTH) );
            LinkedHashMap<String, CustomCondition> m = getTooth(tooth).getCustomConditions();
            if ( !m.isEmpty() )
                args.put(s,m);

            // Walks every AreaType from FIRST up to END, so each area of every tooth is checked.
            for ( AreaType area = AreaType.FIRST; area != AreaType.END; area = (AreaType )area.next() )
            {
                s = new SelectionEntry ( false, tooth, new AreaSet ( area ) );
                m = getTooth(tooth).getCustomConditions(area);
                if ( !m.isEmpty() )
                    args.put(s,m);
            }
        }

        return args;
    }
}
