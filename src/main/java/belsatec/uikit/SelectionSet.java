/*
 * Keeps a growable list of per-index selection flags plus the index most recently selected.
 * Indices beyond the list read as unselected.
 */
package belsatec.uikit;

import java.util.ArrayList;

public class SelectionSet {
    
    private ArrayList<Boolean> m_selection;
    private int m_nLastSelected;
    
    // --------------------------------------------------
    
    public SelectionSet(int capacity) {
        m_selection = new ArrayList<Boolean>(capacity);
        m_nLastSelected = -1;
    }
    
    public SelectionSet() {
        this(50);
    }
    
    /**
     * Example: on an empty set, setSelected(3, true) appends four false entries and then sets
     * index 3, leaving 0 to 2 false. Deselecting any index resets the last-selected marker to -1.
     */
    public void setSelected(int index, boolean select) {
        if (index >= m_selection.size()) {
            m_selection.ensureCapacity(index+1);
            int raise = (index+1 - m_selection.size());
            for (int i=0;i<raise;i++) m_selection.add(Boolean.valueOf(false));
        }
        m_selection.set(index, Boolean.valueOf(select));
        if (select) m_nLastSelected = index; else m_nLastSelected = -1;   
    }
    
    public void resetLastSelected() {
        m_nLastSelected = -1;
    }
    
    public boolean isSelected(int index) {
        if (index >= m_selection.size() || (m_selection.get(index) == null)) return false;
        return m_selection.get(index).booleanValue();
    }
    
    public int getLastSelected() {
        return m_nLastSelected;
    }
    
    /**
     * The list keeps its length; only the flags and the marker are reset.
     */
    public void clear() {
        int n = m_selection.size();
        for (int i = 0; i<n; i++) m_selection.set(i, Boolean.valueOf(false));
        m_nLastSelected = -1;
    }
    
    // testing ...
    public static void main(String[] args) {
        
        // Selecting 3 and then 2 grows the list to four entries; indices 2 and 3 print true and
        // all others print false.
        SelectionSet set = new SelectionSet(2);
        set.setSelected(3, true);
        set.setSelected(2, true);
        for (int i=0;i<10;i++) System.out.println("Index " + i + " " + set.isSelected(i));
        
    }
}
