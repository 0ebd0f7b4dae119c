/*
 * Holds the teeth, tooth areas, mucosal areas and extraoral areas chosen for a dental note as a
 * list of SelectionEntry objects, re-sorted by the entries' natural order after adds and updates.
 * The add, remove and update paths find an entry by tooth or by area with the private find
 * methods. They then replace it with a fresh SelectionEntry built from the changed area set, and
 * drop it when that set ends up empty. adjustSelection, adjusfForBridge and clearBridge reshape a
 * selection for a target kind such as crowns, roots, jaws or bridge parts. asString first tests
 * the list against whole-jaw templates, which two static fields build once and share across all
 * instances, and otherwise writes the teeth one by one or as ranges.
 */
package sytavio.notes;

import java.awt.Point;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import sytavio.auxs.Funcs;
import sytavio.enums.AcceptType;
import sytavio.enums.AreaType;
import sytavio.enums.ExtraoralAreaType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.TargetType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.ui.DentalRecord;

// keeps track of the selection of a dental note
public final class PlainSelection implements Serializable, Cloneable, Iterable<SelectionEntry> {

    static final long serialVersionUID = 1;

    /**
     * Whole-jaw templates for equalsMax and equalsMand, built on first use and shared by every
     * instance; being static they are not written when a selection is serialized.
     */
    static  PlainSelection m_Max  = null,
                           m_Mand = null;
    /**
     * the main element the note selection consists of
     */
    private LinkedList                     m_Collection = new LinkedList();
          // LinkedList<SelectionEntry>

    /**
     *  adjust the primitive collection to match the object's select type;
     *  e.g. the others select teeth, but the object is for crowns
     */
    public PlainSelection adjustSelection( TargetType type )
    {
        // Each branch builds a fresh selection holding one entry per tooth, tagged with the single
        // area the target needs. The first entry seen for a tooth decides its primary flag,
        // because the contains check skips later entries for that tooth. Types not handled below,
        // and a MAX_MAND request on a selection that already names a jaw, return this same object
        // rather than a copy, so the result is not always independent of the receiver.
        if ( type == TargetType.TOOTH || type == TargetType.TOOTH_RANGE )
        {
            PlainSelection sel = new PlainSelection();
            for ( SelectionEntry entry : this )
            {
                // Whole-tooth target: the area set collapses to AreaType.TOOTH, whatever surfaces
                // the entry had.
                if ( !sel.contains( entry.getToothSite() ))
                    sel.add( entry.isPrimary(), entry.getToothSite(), AreaType.TOOTH );
                // Mucosal and extraoral entries are carried over whole through
                // add(SelectionEntry), so they go through the replacement rule in adder rather
                // than being merged area by area.
                if ( !entry.getMucosalAreas().isEmpty() )
                    sel.add( entry );
                if ( !entry.getExtraoralAreas().isEmpty() )
                    sel.add( entry );
            }
            // Leaves the result in the entries' natural order, so equals and asString treat it
            // like any other selection.
            sel.sort();
            return ( sel );
        }
        else if ( type == TargetType.ROOT )
        {
            PlainSelection sel = new PlainSelection();
            for ( SelectionEntry entry : this )
            {
                // Root target: the same per-tooth collapse, to AreaType.ROOT; only each entry's
                // tooth site and primary flag are used, its mucosal and extraoral areas are not
                // copied.
                if ( !sel.contains( entry.getToothSite() ))
                    sel.add( entry.isPrimary(), entry.getToothSite(), AreaType.ROOT );
            }
            sel.sort();
            return ( sel );
        }
        else if ( type == TargetType.CROWN )
        {
            // Crown target: the same per-tooth collapse, to AreaType.CROWN, again using only tooth
            // site and primary flag.
            PlainSelection sel = new PlainSelection();
            for ( SelectionEntry entry : this )
                if ( !sel.contains( entry.getToothSite() ))
                    sel.add( entry.isPrimary(), entry.getToothSite(), AreaType.CROWN );
            sel.sort();
            return ( sel );
        }
        else if ( type == TargetType.ABUTMENT  )
        {
            PlainSelection sel = new PlainSelection();
            for ( SelectionEntry entry : this )
            {
                // Abutment target: entries already marked as pontics are left out and every other
                // tooth becomes an abutment; a bridge selection marked abutment, pontic, abutment
                // yields just the two abutment teeth.
                if ( !entry.getAreas().contains( AreaType.PONTIC ))
                    if ( !sel.contains( entry.getToothSite() ))
                        sel.add( entry.isPrimary(), entry.getToothSite(), AreaType.ABUTMENT );
            }
            sel.sort();
            return ( sel );
        }
        else if ( type ==  TargetType.PONTIC )
        {
            PlainSelection sel = new PlainSelection();
            for ( SelectionEntry entry : this )
            {
                // Pontic target, the reverse of the abutment branch: only entries already holding
                // PONTIC are kept.
                if ( entry.getAreas().contains( AreaType.PONTIC ))
                    if ( !sel.contains( entry.getToothSite() ))
                        sel.add( entry.isPrimary(), entry.getToothSite(), AreaType.PONTIC );
            }
            sel.sort();
            return ( sel );
        }
        else if ( type ==  TargetType.MAX_MAND )
        {
            // A selection that already names a jaw is taken to be in jaw form and returned as is.
            if ( contains( AreaType.UPPER_JAW ) || contains( AreaType.LOWER_JAW ))
                return ( this );
            PlainSelection sel = new PlainSelection();
            // The flags make sure each jaw is added at most once, however many of its teeth are
            // selected.
            boolean flagUpper = false, flagLower = false;
            for ( SelectionEntry entry : this )
            {
                ToothSiteType tooth = entry.getToothSite();
                // Teeth whose value lies from TOOTH_18 to TOOTH_28 count as upper jaw, and any
                // other real tooth as lower jaw. Both jaw areas go on the NONE tooth site, so when
                // both jaws occur the second add finds the first entry and merges into it. Teeth
                // in both arches therefore yield one entry holding UPPER_JAW and LOWER_JAW, the
                // single-entry case that equalsMaxMand accepts.
                if ( tooth != ToothSiteType.NONE )
                    if ( tooth.intValue() >= ToothSiteType.TOOTH_18.intValue() && tooth.intValue() <= ToothSiteType.TOOTH_28.intValue() )
                    {
                        if ( !flagUpper )
                        {
                            flagUpper = true;
                            sel.add( false, ToothSiteType.NONE, AreaType.UPPER_JAW );
                        }
                    }
                    else
                        if ( !flagLower )    
                        {
                            flagLower = true;
                            sel.add( false, ToothSiteType.NONE, AreaType.LOWER_JAW );
                        }
            }
            sel.sort();
            return ( sel );
        }
        else
            return ( this );
            }

        /**
         * Builds a new selection by replaying every area of every entry through the public add
         * methods. The copy gets its own list and SelectionEntry objects and goes through the same
         * merge, replace and sort rules as any other add. The points for mucosal and extraoral
         * areas are passed on as getPoint returns them. Unlike add(PlainSelection), null area sets
         * are skipped here.
         */
        @Override
    public Object clone()
    {
        PlainSelection sel = new PlainSelection();
        for ( SelectionEntry oldEntry : this )
        {
            boolean  prim = oldEntry.isPrimary();
            ToothSiteType tooth = oldEntry.getToothSite();
            if ( oldEntry.getAreas() != null )
                for ( AreaType areaType : oldEntry.getAreas() )
                    sel.add( prim, tooth, areaType );
            if ( oldEntry.getMucosalAreas() != null )
                if ( !oldEntry.getMucosalAreas().isEmpty() )
                {
                    for ( Iterator it = oldEntry.getMucosalAreas().iterator(); it.hasNext(); )
                    {
                        MucosalAreaType areaType = (MucosalAreaType) it.next();
                        // Each area's point is looked up in the source set by the area's integer
                        // value.
                        sel.add( areaType, oldEntry.getMucosalAreas().getPoint( areaType.intValue() ));
                    }
                }
            if ( oldEntry.getExtraoralAreas() != null )
                if ( !oldEntry.getExtraoralAreas().isEmpty() )
                {
                    for ( Iterator it = oldEntry.getExtraoralAreas().iterator(); it.hasNext(); )
                    {
                        ExtraoralAreaType areaType = (ExtraoralAreaType) it.next();
                        sel.add( areaType, oldEntry.getExtraoralAreas().getPoint( areaType.intValue() ));
                    }
                }
            }
        return ( sel );
            }

    /**
     * Checks only the entry list, not the contents of the entries' area sets.
     */
    public boolean isEmpty() {

        return ( m_Collection.isEmpty() );
            }


    /**
     * Delegates to the list, so the hash depends on entry order and on SelectionEntry.hashCode,
     * matching equals, which compares the same list.
     */
    @Override
    public int hashCode() {

        return ( m_Collection.hashCode() );
            }


    /**
     * Equality is by list, so entry order counts as well as content; the sorting done by add and
     * update is what lets selections built in different orders compare equal.
     */
    @Override
    public boolean equals( Object object) {

        if ( object != null )
            if ( object instanceof PlainSelection )
                return ( m_Collection.equals( ((PlainSelection) object).m_Collection ));

        return ( false );
            }


    /**
     * Merges another selection into this one area by area. Areas on a tooth this selection already
     * has are added to that tooth's entry instead of replacing it, and the existing entry keeps
     * its primary flag. Every entry of sel is expected to have non-null area sets, as they are
     * iterated without a check.
     */
    public void add( PlainSelection sel ) {

        for ( SelectionEntry oldEntry : sel )
        {
            boolean     prim = oldEntry.isPrimary();
            ToothSiteType tooth = oldEntry.getToothSite();
            for ( AreaType areaType : oldEntry.getAreas() )
                    add( prim, tooth, areaType );
            for ( Iterator it = oldEntry.getMucosalAreas().iterator(); it.hasNext(); )
            {
                    MucosalAreaType areaType = (MucosalAreaType) it.next();
                    add( areaType, oldEntry.getMucosalAreas().getPoint( areaType.intValue() ));
            }
            for ( Iterator it = oldEntry.getExtraoralAreas().iterator(); it.hasNext(); )
            {
                ExtraoralAreaType areaType = (ExtraoralAreaType) it.next();
                add( areaType, oldEntry.getExtraoralAreas().getPoint( areaType.intValue() ));
            }
        }
    }

    // finds the SelectionEntry for the given ToothSite
    private SelectionEntry find( ToothSiteType tooth ) {

        // Linear scan returning the first entry with this tooth site, or null; adder keeps one
        // entry per real tooth, so for such a tooth the first match is the only one.
        for ( SelectionEntry entry : (LinkedList<SelectionEntry>) m_Collection )
                if ( entry.getToothSite() == tooth )
                    return ( entry );
        return ( null );
    }

    // finds a SelectionEntry object that contains this particular MucosalAreaType
    private SelectionEntry find( MucosalAreaType area )
    {
        // Returns the first entry whose mucosal set contains the area, skipping entries that have
        // no mucosal set, or null when none does.
        for ( SelectionEntry entry : (LinkedList<SelectionEntry>) m_Collection )
                if ( entry.getMucosalAreas()!= null)
                        if ( entry.getMucosalAreas().contains( area ))
                                return ( entry );
        return ( null );
    }

    // finds a SelectionEntry object that contains this particular ExtraoralAreaType
    private SelectionEntry find( ExtraoralAreaType area ) {

        // Same search as the mucosal variant, over the extraoral sets.
        for ( SelectionEntry entry : (LinkedList<SelectionEntry>) m_Collection )
                if ( entry.getExtraoralAreas() != null )
                        if ( entry.getExtraoralAreas().contains( area ))
                                return ( entry );

        return ( null );
    }

    // removes the old SelectionEntry and adds the new one, only if the parameter areas isn't empty
    private void update( SelectionEntry entry, AreaSet areas ) {

            // The old entry is removed by equality and a new one is built, so entries are replaced
            // and never edited in place; the new one keeps the old tooth site and primary flag.
            m_Collection.remove( entry );
            // An empty set means the last area was removed, so the entry is dropped rather than
            // kept with no areas.
            if ( !areas.isEmpty() ) {
                    m_Collection.add( new SelectionEntry( entry.isPrimary(), entry.getToothSite(), areas ));
                    // The new entry is appended at the end of the list, so a sort is needed to put
                    // it back in place; the drop path needs none, because removal keeps the
                    // remaining order.
                    sort();
            }
    }


    // removes the old SelectionEntry and adds the new one, only if the parameter areas isn't empty
    private void update( SelectionEntry entry, MucosalAreaSet areas )
    {
            // Same replace-or-drop rule for a mucosal entry; the new entry is built from the area
            // set alone, with no tooth site or primary flag passed on.
            m_Collection.remove( entry );
            if ( !areas.isEmpty() )
            {
                    m_Collection.add( new SelectionEntry( areas ));
                    sort();
            }
    }

    // removes the old SelectionEntry and adds the new one, only if the parameter areas isn't empty
    private void update( SelectionEntry entry, ExtraoralAreaSet areas )
    {
            // Same replace-or-drop rule for an extraoral entry.
            m_Collection.remove( entry );
            if ( !areas.isEmpty() )
            {
                    m_Collection.add( new SelectionEntry( areas ));
                    sort();
            }
    }


    /**
     * update the collection in add-mode with this additional surface
     */
    public void add( boolean pri, ToothSiteType tooth, AreaType area ) {

        // A tooth not yet present gets a new entry holding just this area, which
        // add(SelectionEntry) sorts into place. For a tooth already present, the area is added to
        // its set and the entry is replaced, keeping the existing primary flag. So pri only takes
        // effect for the first area of a tooth.
        SelectionEntry target = find( tooth );
        if ( target == null )
                add( new SelectionEntry( pri, tooth, new AreaSet( area )));
        else
                update( target, target.getAreas().add( area ));
    }

    // populates the object's primitive collection with new entry
    public void add( MucosalAreaType areaType, Point coordinates ) {

        // If an entry already holds this mucosal area, the area and its point are written into
        // that entry's set through update. Otherwise a new entry holding only this area goes
        // through adder's replacement rule.
        SelectionEntry target = find( areaType );
        if ( target == null )
            add( new SelectionEntry(  new MucosalAreaSet( areaType, coordinates )));
        else
            update( target, target.getMucosalAreas().add( areaType, coordinates ));
    }

    // populates the object's primitive collection with new entry
    public void add( ExtraoralAreaType areaType, Point coordinates ) {

        // Extraoral counterpart: merge into the entry already holding this area, or add a new
        // single-area entry through adder.
        SelectionEntry target = find( areaType );
        if ( target == null ) {
            add( new SelectionEntry( new ExtraoralAreaSet( areaType, coordinates ) ));
        }
        else
            update( target, target.getExtraoralAreas().add( areaType, coordinates ));
    }

    /**
     * Adds without sorting, for callers that add several entries and sort once at the end, as
     * getSelectionOnTooth does; until that sort, equals and the jaw comparisons see the list in
     * insertion order.
     */
    public void add_no_sort( SelectionEntry newEntry ) {

        adder( newEntry, false );
    }


    /**
     * adds the entry, replacing an existing entry for the same tooth, and sorts the collection
     */
    public void add( SelectionEntry newEntry ) {

        adder( newEntry, true );
    }


    /**
     * Entries are replaced, not merged: an existing match is removed and the new entry appended,
     * so the old entry's areas are gone unless the new entry repeats them.
     */
    public void adder( SelectionEntry newEntry, boolean sort ) {

            SelectionEntry existingEntry;

            // An entry with a real tooth site replaces the entry for that tooth. An entry with a
            // null or NONE tooth site replaces the entry holding the mucosal area type with the
            // lowest integer value, found through find(MucosalAreaType). If no entry matches, the
            // new one is simply appended.
            if ( newEntry.getToothSite() != null && newEntry.getToothSite() != ToothSiteType.NONE )
                    existingEntry = find( newEntry.getToothSite() );
            else
                    existingEntry = find( MucosalAreaType.fromInt(MucosalAreaType.class, MucosalAreaType.minInt(MucosalAreaType.class) ));

            if ( existingEntry == null )
                    m_Collection.add( newEntry );
            else {
                    m_Collection.remove( existingEntry );
                    m_Collection.add( newEntry );
            }
            // The flag lets batch callers such as add_no_sort put off the ordering.
            if ( sort )
                    sort();
    }


    // removes a concrete SelectionEntry and updates the object's primitive collection
    public void remove( SelectionEntry entry ) {

            // Removes the first entry equal to the given one; nothing changes if none matches.
            m_Collection.remove( entry );
            sort();
    }



    // see add
    public void remove( boolean primary, ToothSiteType tooth, AreaType areaType ) {

            // Looks the entry up by tooth only. A tooth not in the selection is ignored, and
            // removing its last area drops the whole entry through update.
            SelectionEntry target = find( tooth );
            if ( target == null )
                return;
            update( target, target.getAreas().remove( areaType ));
    }


    // see add
    public void remove( MucosalAreaType areaType )
    {
            // An area held by no entry is ignored; removing the last mucosal area of an entry
            // drops that entry.
            SelectionEntry target = find( areaType );

            if ( target == null )
                return;
            update( target, target.getMucosalAreas().remove( areaType ));
    }


    public void remove( ExtraoralAreaType areaType ) {

            // An area held by no entry is ignored; removing the last extraoral area of an entry
            // drops that entry.
            SelectionEntry target = find( areaType );
            if ( target == null )
                return;
            update( target, target.getExtraoralAreas().remove( areaType ));
    }


    // returns new PlainSelection containing only the SelectionEntry with the ToothSite given as parameter
    public PlainSelection getSelectionOnTooth( ToothSiteType tooth ) 
    {
        // Collects the matching entries without sorting and sorts once at the end; adder replaces
        // by tooth, so for a real tooth the result holds at most one entry.
        PlainSelection sel = new PlainSelection();
        for ( SelectionEntry entry : this )
            if ( entry.getToothSite() == tooth )
                sel.add_no_sort( entry );
        sel.sort();
        return ( sel );
    }


    /**
     * Iterates the live list, so adding or removing through this selection's own methods during a
     * for-each loop makes the LinkedList iterator fail.
     */
    @Override
    public Iterator<SelectionEntry> iterator() {

            return ( m_Collection.iterator() );
    }


    /**
     * Folds the integer values of the tooth's areas together with bitwise OR, giving a mask of the
     * areas present; areas with values 1 and 4 would give 5. A tooth not in the selection, or one
     * with an empty set, gives 0.
     */
    public int getSurfacesOnTooth( ToothSiteType tooth ) {

        SelectionEntry entry = find( tooth );
        if ( entry == null )
            return ( 0 );
        int result = 0;
        for ( AreaType areaType : entry.getAreas() )
            result |= areaType.intValue();
        return ( result );
    }


    /**
     * Empties the list in place; the shared jaw templates are not touched.
     */
    public void clear() {

            m_Collection.clear();
    }


    /**
     * Rebuilds the selection for a bridge from the mouth model. Each selected tooth becomes a
     * pontic if the mouth says it can be one, otherwise an abutment if it can be one, and is
     * dropped if neither. The contains check comes after the pontic add, so pontic wins when a
     * tooth qualifies for both. Only tooth site and primary flag are read from each entry.
     */
    public void adjusfForBridge( Mouth mouth )
    {
        PlainSelection sel = new PlainSelection();
        for ( SelectionEntry entry : this )
        {
                if ( mouth.getTooth( entry.getToothSite() ).canBePontic() )
                    if ( !sel.contains( entry.getToothSite() ))
                        sel.add( entry.isPrimary(), entry.getToothSite(), AreaType.PONTIC );
                if ( mouth.getTooth( entry.getToothSite() ).canBeAbutment() )
                    if ( !sel.contains( entry.getToothSite() ))
                            sel.add( entry.isPrimary(), entry.getToothSite(), AreaType.ABUTMENT );
        }

        // The new list replaces this selection's list outright rather than being copied into it.
        m_Collection = sel.m_Collection;
        sort();
    }

    /**
     * Keeps only one kind of bridge member. With true it keeps entries that contain ABUTMENT but
     * not PONTIC; with false, entries that contain PONTIC but not ABUTMENT. Every other entry is
     * removed, including any with neither area or with both.
     */
    public void clearBridge( boolean abutmentFlag) {

        // Entries to delete are gathered first and removed afterwards, because removing from
        // m_Collection while the for-each loop walks it would make the iterator fail.
        LinkedList delCol = new LinkedList();
        for ( SelectionEntry entry : this )
        {
                // The empty statement is the keep case; the else branch collects every other entry
                // for deletion.
                if ( entry.getAreas().contains( AreaType.ABUTMENT ) == abutmentFlag && entry.getAreas().contains( AreaType.PONTIC ) != abutmentFlag )
                ;
                    else
                            delCol.add ( entry );
        }
        // Removal keeps the remaining entries in order, so no sort follows.
        Iterator it = delCol.iterator();
        while (it.hasNext())
        {
            m_Collection.remove(it.next());
        }
    }


    /**
     * Matches by SelectionEntry.equals, checking one entry at a time.
     */
    public boolean contains( SelectionEntry key ) {

            for ( SelectionEntry entry : this )
            if ( entry.equals( key ))
                return ( true );
            return ( false );
    }


    // reads from the primitive collection
    public boolean contains( ToothSiteType tooth, AreaType areaType ) {

        // True when the tooth's entry includes the area, not only when it holds that area alone.
        for ( SelectionEntry entry : this )
            if ( entry.getToothSite() == tooth )
                if ( entry.getAreas().contains( areaType ))
                    return ( true );
        return ( false );
    }

    /**
     * Unlike the check above, this needs the tooth's whole area set to equal the given set.
     */
    public boolean contains( ToothSiteType tooth, AreaSet areas ) {

            for ( SelectionEntry entry : this )
                if ( ( entry.getToothSite() == tooth ) && ( entry.getAreas().equals( areas )))
                    return ( true );

            return ( false );
    }


    /**
     * True if any entry's area set includes the area; adjustSelection uses this to find the jaw
     * areas.
     */
    public boolean contains( AreaType areaType ) {

            for ( SelectionEntry entry : this )
                if ( entry.getAreas().contains( areaType ))
                    return ( true );

            return ( false );
    }


    /**
     * Reads each entry's mucosal set without a null check, so every entry is expected to have one.
     */
    public boolean contains( MucosalAreaType areaType ) {

            for ( SelectionEntry entry : this )
                if ( entry.getMucosalAreas().contains( areaType ))
                    return ( true );

            return ( false );
    }


    /**
     * Same any-entry scan over the extraoral sets, which are also read without a null check.
     */
    public boolean contains( ExtraoralAreaType areaType ) {

            for ( SelectionEntry entry : this )
                if ( entry.getExtraoralAreas().contains( areaType ))
                    return ( true );

            return ( false );
    }


    /**
     * Matches on tooth site alone, whatever the areas; passing NONE matches entries stored under
     * NONE, such as the jaw entry adjustSelection builds.
     */
    public boolean contains( ToothSiteType tooth ) {

            for ( SelectionEntry entry : this )
                if ( entry.getToothSite() == tooth )
                    return ( true );
            return ( false );
    }


    /**
     * Tells whether the selection is the whole upper jaw, either in jaw form or tooth by tooth.
     */
    public boolean equalsMax()
    {
            // The template is built once and then shared through the static field. It has one
            // entry per tooth from FIRST_Q1 up to but not including END_Q2, stepped with next().
            // Each entry holds CROWN and UPPER_JAW, because the second add merges into the tooth's
            // entry.
            if ( m_Max == null )
            {
                    m_Max = new PlainSelection();

                    for ( ToothSiteType tooth = ToothSiteType.FIRST_Q1; tooth != ToothSiteType.END_Q2; tooth = (ToothSiteType) tooth.next() )
                        {
                            m_Max.add( true, tooth, AreaType.CROWN );
                            m_Max.add( true, tooth, AreaType.UPPER_JAW );
                        }
            }

            // Jaw form: a single entry whose set, read as an integer, equals UPPER_JAW alone, as
            // adjustSelection builds when only upper teeth were selected.
            if ( m_Collection.size() == 1 )
                 if ( iterator().next().getAreas().asInt() == AreaType.UPPER_JAW.intValue() )
                    return ( true );

            // Otherwise the two lists must match pairwise in order; both are sorted by the same
            // rule, so a different length already settles the answer.
            if ( m_Max.m_Collection.size() != m_Collection.size() )
                return ( false );

            Iterator max_iter = m_Max.iterator();

            for ( SelectionEntry entry : this )
            {

                SelectionEntry max_entry = (SelectionEntry)max_iter.next();


                // Tooth site and area set must both match at each position; the primary flag is
                // not compared.
                if ( entry.getToothSite() == max_entry.getToothSite())
                {
                            if ( !entry.getAreas().equals( max_entry.getAreas() ))
                                    return ( false );
                }
                else
                    return ( false );
            }

            return ( true );
        }


    /**
     * Lower-jaw counterpart of equalsMax, whose template runs from FIRST_Q3 up to but not
     * including END_Q4, each tooth holding CROWN and LOWER_JAW.
     */
    public boolean equalsMand()
    {
            if ( m_Mand == null ) 
            {
                    m_Mand = new PlainSelection();

                    for ( ToothSiteType tooth = ToothSiteType.FIRST_Q3; tooth != ToothSiteType.END_Q4; tooth = (ToothSiteType) tooth.next() )
                    {
                            m_Mand.add( true, tooth, AreaType.CROWN );
                            m_Mand.add( true, tooth, AreaType.LOWER_JAW );
                    }
            }

            // A single entry holding LOWER_JAW alone is the jaw form of a whole lower jaw.
            if (m_Collection.size() == 1)
                if ( iterator().next().getAreas().asInt() == AreaType.LOWER_JAW.intValue() )
                    return ( true );

            if ( m_Mand.m_Collection.size() != m_Collection.size() )
                return ( false );

            Iterator mand_iter = m_Mand.iterator();
            for ( SelectionEntry entry : this )
            {
                    SelectionEntry mand_entry = (SelectionEntry)mand_iter.next();


                    // Same pairwise comparison as in equalsMax; the empty else keeps the nested
                    // if-else paired as written.
                    if ( entry.getToothSite() == mand_entry.getToothSite() )
                            if ( !entry.getAreas().equals( mand_entry.getAreas() ))
                                    return ( false );
                            else
                                    ;
                    else
                            return ( false );
            }


            return ( true );
    }


    /**
     * Tells whether the selection is both whole jaws. The argument says which template is expected
     * first in this selection's sorted order. asString tries both orders, since that order comes
     * from SelectionEntry's sorting rule.
     */
    public boolean equalsMaxMand( boolean mandFirst )
    {
            // Either template may still be missing, so both builders are run; their boolean
            // results are ignored.
            if ( m_Mand == null || m_Max == null )
            {
                equalsMax();
                equalsMand();
            }

            // Jaw form of both jaws: the single NONE entry holding UPPER_JAW and LOWER_JAW that
            // adjustSelection produces for MAX_MAND.
            if ( m_Collection.size() == 1 )
                 if ( iterator().next().getAreas().contains( AreaType.LOWER_JAW ) && iterator().next().getAreas().contains( AreaType.UPPER_JAW ) )
                    return ( true );

            // The tooth-by-tooth form must hold exactly as many entries as the two templates
            // together.
            if ( m_Mand.m_Collection.size() + m_Max.m_Collection.size() != m_Collection.size() )
                return ( false );

            Iterator mand_iter = m_Mand.iterator(),
                     max_iter  = m_Max.iterator();
            for ( SelectionEntry entry : this )
            {
                    SelectionEntry compare_entry = null;

                    // Walks the first template to its end, then continues with the other,
                    // comparing each entry of this selection in turn; the size check above keeps
                    // the second iterator from running out.
                    if ( mandFirst )
                    {
                            if ( mand_iter.hasNext() )
                                    compare_entry = (SelectionEntry)mand_iter.next();
                            else
                                    compare_entry = (SelectionEntry)max_iter.next();
                    }
                    else
                    {
                            if ( max_iter.hasNext() )
                                    compare_entry = (SelectionEntry)max_iter.next();
                            else
                                    compare_entry = (SelectionEntry)mand_iter.next();
                            }

                    if ( entry.getToothSite() == compare_entry.getToothSite() )
                    {
                            if ( !entry.getAreas().equals( compare_entry.getAreas() ))
                                    return ( false );
                    }
                    else
                            return ( false );
                    }

            return ( true );
    }


    /**
     * Default text, with each tooth listed separately rather than as ranges.
     */
    public String asString() 
    {
        return asString( false );
    }
    
    // compact joins runs of adjacent teeth into ranges, like 14-17
    public String asString( boolean compact ) {

        // The whole-jaw checks run before the generic format; equalsMaxMand builds the jaw
        // templates through equalsMax and equalsMand when they are not built yet.
        if ( equalsMaxMand( false ) )
            return ( "max,mand" );
        // The reverse order is tried second, so the call before has already reported a single
        // entry holding both jaws as max,mand.
        if ( equalsMaxMand( true   ) )
            return ( "mand,max" );
        // The single-jaw tests come after the combined ones. An empty selection fails all four and
        // yields an empty string.
        if (equalsMax())
            return ( "max"      );
        if (equalsMand())
            return ( "mand"     );

        StringBuilder sb = new StringBuilder(16);
        LinkedList tempList = new LinkedList();
        String toothString = "",
               prevToothString = "";
        int prevToothSite = -1,
            curToothSite;
        // Bridge mode flag, set below when any entry is an abutment or a pontic. In bridge mode
        // the area text is left out and runs of pontics are wrapped in parentheses.
        boolean           mulittle = false;
        // State carried from one tooth to the next: the previous tooth's bridge kind, whether the
        // previous entry wrote mucosal or extraoral text, whether a range is open, and whether the
        // current tooth's text has been written yet.
        boolean prevPontic = false,
                prevAbutment = false,
                pontic = false,
                abutment = false,
                prev_mu_entry = false,
                in_sequence = false,
                c_mulitple = false;
        // Counts teeth added to the open range after its first; above zero, the range must be
        // closed with a dash and its last tooth.
        int repetitions = 0;


        for ( SelectionEntry entry : this ) 
        {
            if ( entry.getAreas().contains( AreaType.ABUTMENT ) || entry.getAreas().contains( AreaType.PONTIC )  )
                mulittle = true;  // only on a single entry is enough
        }

        for ( SelectionEntry entry : this ) 
        {
            // Entries without a tooth site skip the tooth part but still add their mucosal and
            // extraoral text below.
            if  ( entry.getToothSite() == null )
                ;
            else 
            {
                curToothSite = entry.getToothSite().intValue();
                // Each tooth site is written once; a later entry with the same site adds only its
                // mucosal or extraoral text.
                if ( tempList.contains( entry.getToothSite() ))
                    ;
                else 
                {
                    tempList.addLast( entry.getToothSite() );

                    toothString = "";
                    // NONE gives no tooth name, so a jaw or area-only entry shows just its area
                    // text.
                    if ( entry.getToothSite() != null && entry.getToothSite() != ToothSiteType.NONE )
                        toothString += DentalRecord.toothName( entry.getToothSite(), entry.isPrimary() ) + " ";
                    // Outside bridge mode the areas follow the tooth name. In bridge mode only the
                    // abutment and pontic flags are read, and outside it they stay false.
                    if (  mulittle == false )
                        toothString += entry.getAreas().asString( entry.getToothSite() );
                    else 
                    {
                        abutment = entry.getAreas().contains( AreaType.ABUTMENT );
                        pontic = entry.getAreas().contains( AreaType.PONTIC );
                    }
                    
                    // Cleared for each tooth, so after the loop it shows whether the last tooth
                    // was written out or only counted into a range.
                    c_mulitple = false;
                    
                    if ( compact  ) 
                    {                        
                        int diff = curToothSite - prevToothSite;
                        // TOOTH_38 is forced to a gap, so it never extends a range, even when its
                        // value follows the previous tooth's.
                        if ( entry.getToothSite() == ToothSiteType.TOOTH_38 )
                            diff = 0;

                        // A new item starts when there is a previous tooth and this one is not a
                        // plain continuation. Outside bridge mode only the gap counts, and any
                        // diff other than 1 breaks the range. In bridge mode neighbouring teeth
                        // continue a range only when both are pontics or both are abutments. The
                        // very first tooth always takes the continuation branch, which opens the
                        // range.
                        if ( prevToothSite != -1 &&
                             ( mulittle || diff != 1 ) &&
                             ( diff != 1 ||
                               (
                                 ( !pontic   || !prevPontic   ) &&
                                 ( !abutment || !prevAbutment )
                               )
                             )
                            ) 
                        {             // not a continuation: close the running range and start a new entry
                            // Closing a range: with at least one counted tooth it writes a dash
                            // and the previous tooth. For teeth A, B, D where only B's value
                            // follows its predecessor's, B is counted and D breaks the range,
                            // giving A-B,D with each letter shown as the tooth's name.
                            if ( in_sequence )
                            {
                                if  ( repetitions > 0 ) 
                                {
                                    sb.append(( sb.length() == 0 ? "" : "-" ) + prevToothString.trim() );
                                }
                                
                                // A pontic run ends here, so its parenthesis closes before the
                                // separator, and a new one opens if the current tooth is a pontic.
                                if ( prevPontic   ) sb.append( ')' );
                                
                                sb.append( sb.length() == 0 ? "" : "," );   // no comma on first
                                
                                if ( pontic ) sb.append( '(' );

                                sb.append( toothString.trim() );
                                c_mulitple = true;
                                repetitions = 0;
                            }
                            else
                            {
                                sb.append(( sb.length() == 0 ? "" : "," ) + toothString.trim() );
                                c_mulitple = true;
                            }
                        }
                        else
                        {           // add to the running range
                            // Continuation: the tooth is only counted, and its text is written
                            // when the range closes or, for the last tooth, after the loop.
                            repetitions ++;
                            // Opening a range writes its first tooth at once, opening a pontic
                            // parenthesis if needed, and restarts the count.
                            if ( !in_sequence )
                            {
                                sb.append( sb.length() == 0 ? "" : "," );                                
                                if ( pontic ) sb.append( '(' );
                                sb.append( toothString.trim() );
                                c_mulitple = true;
                                repetitions = 0;
                            }
                            in_sequence = true;
                        }

                    }
                    else 
                    {
                        // Non-compact bridge list: a parenthesis opens at the first of consecutive
                        // pontics and closes when an abutment follows a pontic. Abutment, pontic,
                        // pontic, abutment becomes A,(P,P),A, with the teeth's names in place of
                        // the letters.
                        if ( mulittle ) 
                        {
                            if  ( prevPontic == true && abutment == true ) 
                                sb.append( ')' );

                            sb.append( sb.length() == 0 ? "" : "," );
                            if ( pontic == true && prevPontic == false ) 
                                sb.append( '(' );

                            sb.append( toothString.trim() );
                        }
                        else 
                        {
                            // An entry right after one that wrote mucosal or extraoral text is
                            // joined with the " i.r. " separator instead of a comma.
                            if ( prev_mu_entry )
                                sb.append( sb.length() == 0 ? "" : " i.r. " );
                            else
                                sb.append( sb.length() == 0 ? "" : "," );
                            sb.append( toothString.trim() );
                        }
                    }
                    
                    // The previous-tooth state is updated only for teeth handled here, not for
                    // entries skipped as null or repeated.
                    prevToothSite = curToothSite;
                    prevToothString = toothString;
                    prevPontic = pontic;
                    prevAbutment = abutment;
                }
            }
            
            // Reset for each entry and set again only when this entry has mucosal or extraoral
            // areas, even if their text turns out empty.
            prev_mu_entry = false;

            // Mucosal and extraoral text is appended as its own comma-separated item, after any
            // tooth text from the same entry.
            if ( !entry.getMucosalAreas().isEmpty() )
            {
                    String result = entry.getMucosalAreas().asString().trim();
                    if ( result.length() > 0 )
                        sb.append( sb.length() == 0 ? "" : "," ).append( result );
                    prev_mu_entry = true;
            }
            
            if ( !entry.getExtraoralAreas().isEmpty() ) 
            {
                    String result = entry.getExtraoralAreas().asString().trim();
                    if ( result.length() > 0 )
                        sb.append( sb.length() == 0 ? "" : "," ).append( result );
                    prev_mu_entry = true;
            }
        }
        
        // A range still open at the end, whose last tooth was only counted, is closed with a dash
        // and that tooth, so four teeth A to D in a row give A-D.
        if ( compact == true && in_sequence && !c_mulitple )
            sb.append(( sb.length() == 0 ? "" : "-" ) + toothString.trim() );
        
        // A pontic run that reaches the end of the list gets its closing parenthesis here.
        if ( mulittle && prevPontic ) sb.append( ')' );

        return ( sb.toString() );
    }


    /**
     * Counts the tooth's areas that Funcs.inCrown accepts and reports whether there is more than
     * one; the tooth must be in the selection, since find returns null for an absent tooth.
     */
    public boolean hasManySurfacesOnCrown ( ToothSiteType tooth ) {

            SelectionEntry entry = find( tooth );
            int numSurfs = 0;
            for ( AreaType areaType : entry.getAreas() )
                if ( Funcs.inCrown( areaType ))
                    ++numSurfs;
            return ( numSurfs > 1 );
    }



    /**
     * True as soon as any entry has a non-empty mucosal set.
     */
    public boolean containsMucosal() {

            for ( SelectionEntry entry : this )
                if ( !entry.getMucosalAreas().isEmpty() )
                    return ( true );

            return ( false );
    }


    /**
     * True as soon as any entry has a non-empty extraoral set.
     */
    public boolean containsExtraoral() {

            for ( SelectionEntry entry : this )
                if ( !entry.getExtraoralAreas().isEmpty() )
                    return ( true );
            return ( false );
    }

    /**
     * Maps an acceptance rule to the short phrase used for it in text, without reading anything
     * from the selection. Several rules share a phrase, such as ALWAYS and SOMETHING_SELECTED. A
     * rule not listed gets a fallback built from its own asString.
     */
    public String acceptWhat( AcceptType acc )
    {
            if ( acc == AcceptType.ALWAYS )
                    return ( "anything" );
            else if ( acc == AcceptType.ABUTMENT )
                    return ( "abutment" );
            else if ( acc == AcceptType.ADHESIVE )
                    return ( "adhesive" );
            else if ( acc == AcceptType.SOMETHING_SELECTED )
                    return ( "anything" );
            else if ( acc == AcceptType.TOOTH_WITH_ARTIFICIAL_CROWN_SELECTED )
                    return ( "crown" );
            else if ( acc == AcceptType.DENTURE_SELECTED )
                    return ( "denture" );
            else if ( acc == AcceptType.ERUPTING_ROOT_SELECTED )
                    return ( "erupting tooth" );
            else if ( acc == AcceptType.IMPACTED_ROOT_SELECTED )
                    return ( "impacted tooth" );
            else if ( acc == AcceptType.IMPLANT_SELECTED )
                    return ( "implant" );
            else if ( acc == AcceptType.TOOH_WITH_MISSING_CROWN_SELECTED )
                    return ( "tooth with missing crown" );
            else if ( acc == AcceptType.TOOTH_WITH_MISSING_CROWN_AND_PILLAR_SELECTED )
                    return ( "tooth with missing crown and pillar" );
            else if ( acc == AcceptType.MISSING_ROOT_SELECTED )
                    return ( "tooth with missing root" );                
            else if ( acc == AcceptType.MISSING_TOOTH_SELECTED )
                    return ( "missing tooth" );
            else if ( acc == AcceptType.ROOT_SURFACE_SELECTED )
                    return ( "root surface" );
            else if ( acc == AcceptType.NORMAL_CROWN_SELECTED )
                    return ( "tooth with normal crown" );
            else if ( acc == AcceptType.NORMAL_ROOT_SELECTED )
                    return ( "tooth with normal root" );
            else if ( acc == AcceptType.NOTHING_SELECTED )
                    return ( "nothing" );
            else if ( acc == AcceptType.PONTIC_SELECTED )
                    return ( "pontic" );
            else if ( acc == AcceptType.ROOT_TIP_SELECTED )
                    return ( "root tip" );
            else if ( acc == AcceptType.VALID_PRIMARY_TOOTH_SELECTED )
                    return ( "valid primary tooth" );
            else if ( acc == AcceptType.NOT_VALID_PRIMARY_SELECTED )
                    return ( "invalid primary tooth" );
            else if ( acc == AcceptType.SINGLE_ROOT_CANAL_SELECTED )
                    return ( "tooth with single root canal" );
            else if ( acc == AcceptType.MISSING_CROWN_WITH_NO_PILLAR )
                    return ( "tooth with missing crown and no pillar" );
            else if ( acc == AcceptType.ERUPTING_TOOTH_SELECTED )
                    return ( "missing tooth over erupting tooth" );
            else if ( acc == AcceptType.OCCLUSAL_SURFACE_SELECTED )
                    return ( "occlusal surface" );
            else if ( acc == AcceptType.BUCCAL_SURFACE_SELECTED )
                    return ( "buccal surface" );
            else if ( acc == AcceptType.DISTAL_SURFACE_SELECTED )
                    return ( "distal surface" );
            else if ( acc == AcceptType.LINGUAL_SURFACE_SELECTED )
                    return ( "lingual surface" );
            else if ( acc == AcceptType.MESIAL_SURFACE_SELECTED )
                    return ( "mesial surface" );
            else if ( acc == AcceptType.TOOTH_WITHOUT_MISSING_CROWN_SELECTED )
                    return ( "tooth with crown" );
            else if ( acc == AcceptType.IMPLANT_WITH_PONTIC_SELECTED )
                    return ( "implant with pontic" );
            else if ( acc == AcceptType.IMPLANT_WITH_ABUTMENT_SELECTED )
                    return ( "implant with abutment" );
            else if ( acc == AcceptType.ALL_ROOTS_SELECTED )
                    return ( "all roots" );
            else if (  acc == AcceptType.IN_TREATMENT_PLAN )
                    return ( "???TREATMENT PLAN???" );
            else if ( acc == AcceptType.IMAGE_SELECTED )    // when one image
                    return ( "single image" );
            else if ( acc == AcceptType.ONE_OR_MORE_IMAGES_SELECTED )
                    return ( "one or more images" );
            else if ( acc == AcceptType.MUCOSAL_SELECTED )
                    return ( "intraoral area" );
            else if ( acc == AcceptType.EXTRAORAL_SELECTED )
                    return ( "extraoral area" );
            else if ( acc == AcceptType.APPROVED_EVALUATED_IMAGE_SELECTED )
                    return ( "approved evaluated image" );
            else if ( acc == AcceptType.APPROVED_EVALUATED_DIAGNOSTIC_IMAGE_SELECTED )
                    return ( "approved diagnostic image" );
            else if ( acc == AcceptType.EVALUATED_DIAGNOSTIC_IMAGE_SELECTED )
                    return ( "diagnostic image" );
            else if ( acc == AcceptType.RESTORED_SURFACE_SELECTED )
                    return ( "restored surface" );
            else if ( acc == AcceptType.NON_RESTORED_SURFACE_SELECTED )
                    return ( "non-restored surface" );
            else if ( acc == AcceptType.RESELECTED )
                    return ( "a new selection" );
            else if ( acc == AcceptType.RESELECTED_SAME_TEETH )
                    return ( "a new selection within the original selection" );
            else if ( acc == AcceptType.RESELECTED_SAME_QUADRANT )
                    return ( "a new selection within the original quadrant" );
            else if ( acc == AcceptType.RESELECTED_SAME_JAW )
                    return ( "a new selection within the original jaw" );
            else if ( acc == AcceptType.ROOT_FILLING_SELECTED )
                    return ( "root with filling" );
            else if ( acc == AcceptType.ROOT_WITHOUT_FILLING_SELECTED )
                    return ( "root without filling" );
            else if ( acc == AcceptType.INITIAL_SELECTION )
                    return ( "the initial selection" );
            else if ( acc == AcceptType.LOWER_JAW )
                    return ( "lower jaw" );
            else if ( acc == AcceptType.UPPER_JAW )
                    return ( "upper jaw" );
            else
                    return ( "missing explanation for " + acc.asString() );
    }


    // sort all SelectionEntry inside the object's collection
    private void sort() {

            // Uses the natural ordering of SelectionEntry; Collections.sort is stable, so entries
            // that compare equal keep their insertion order.
            Collections.sort( m_Collection );
    }

    
}
