/*
 * Holds the display state of one module's slice view: the slice position, thickness, distance
 * between slices, highlighted slice, grid layout, and a SliceViewOptionsGroup for that module's
 * key. Thickness and rendering-mode changes are also forwarded to the options group. The setters
 * for distance and highlight report whether the value actually changed.
 */
package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.ui.SliceViewOptionsGroup;

public class SliceView {
    String m_ModuleKey;
    /**
     * Defaults are a thickness of 0.3, a distance of 2, and no highlighted slice (-1).
     */
    double m_Thickness = .3;
    double m_Slice;
    double m_Distance = 2;
    int m_HighlightedSlice = -1;

    int m_GridPanelCnt;
    int m_GridRowCnt;
    int m_GridFocus;

    protected SliceViewOptionsGroup m_SliceViewOptGrp;

    public SliceView( String moduleKey ) {
        this.m_ModuleKey = moduleKey;
        
        m_SliceViewOptGrp = new SliceViewOptionsGroup(moduleKey);
        
        // A new view starts as a single-panel, single-row grid focused on panel 0.
        m_GridPanelCnt = 1;
        m_GridRowCnt = 1;
        m_GridFocus = 0;
    }
    
    public String getModuleKey() {
        return this.m_ModuleKey;
    }

    /**
     * A null argument is ignored, so the view always keeps an options group.
     */
    public void setSliceViewOptionsGroup(SliceViewOptionsGroup opt) {
        if (opt != null) this.m_SliceViewOptGrp = opt;
    }
    
    public void clearSliceViewOptions() {
        this.m_SliceViewOptGrp = new SliceViewOptionsGroup(m_ModuleKey);
    }
    
    public SliceViewOptionsGroup getSliceViewOptionsGroup() {
        return this.m_SliceViewOptGrp;
    }
    
    public void setSlice(double slice) {
        this.m_Slice = slice;
    }

    public double getSlice() {
        return this.m_Slice;
    }
    
    /**
     * Returns true only when the value differs from the stored one under exact double comparison.
     * Setting 2 on a fresh view therefore returns false.
     */
    public boolean setDistance(double distance) {
        if( this.m_Distance != distance ) {
            this.m_Distance = distance;
            return true;
        }
        return false;
    }

    public double getDistance() {
        return this.m_Distance;
    }

    public boolean setHighlightedSlice(int iNewValue) {
        if( this.m_HighlightedSlice != iNewValue ) {
            this.m_HighlightedSlice = iNewValue;
            return true;
        }
        return false;
    }

    public int getHighlightedSlice() {
        return this.m_HighlightedSlice;
    }

    /**
     * The stored slice image options are cleared before the new thickness is passed to the options
     * group.
     */
    public void setThickness(double thickness) {
        m_Thickness = thickness;
        
        m_SliceViewOptGrp.clearSliceImageOptions(45);
        m_SliceViewOptGrp.setThickness(thickness);
    }
    
    public double getThickness() {
        return m_Thickness;
    }
    
    public void setSubThickness(int index, double thickness) {
        m_SliceViewOptGrp.setSubThickness(index, thickness);
    }
    
    /**
     * The same sub-mode is applied to each listed sub-view index. An empty list changes nothing.
     */
    public void setRendMode(ArrayList<Integer> subViewIndices, int subMode) {
        for (Integer subViewIndice : subViewIndices) {
            m_SliceViewOptGrp.setSubRendMode(subViewIndice, subMode);
        }
    }
    
    public void setSubRendMode(int index, int subMode) {
        m_SliceViewOptGrp.setSubRendMode(index, subMode);
    }
    
    public void adjustSubRend(ArrayList<Integer> subViewIndices, int mode, double center) {
        for (Integer subViewIndice : subViewIndices) {
            m_SliceViewOptGrp.adjustSubRend(subViewIndice, mode, center);
        }
    }
    
    public void setPanoramicAutofocus(boolean new_data) {
        m_SliceViewOptGrp.setPanoramicAutofocus(new_data);
    }

    public void setStoredSubViewValue(int index, int subIndex, double value) {
        m_SliceViewOptGrp.setStoredSubViewValue(index, subIndex, value);
    }

    /**
     * Copies only the grid layout, thickness and distance. The slice, highlight, module key and
     * options group stay as they were.
     */
    public void copyViewState(SliceView sv) {
        m_GridPanelCnt = sv.getGridPanelCnt();
        m_GridRowCnt = sv.getGridRowCnt();
        m_GridFocus = sv.getGridFocus();
        
        m_Thickness = sv.getThickness();
        m_Distance = sv.getDistance();
    }
    
    public int getGridPanelCnt() {
        return this.m_GridPanelCnt;
    }

    public void setGridPanelCnt(int iPanelCnt) {
        this.m_GridPanelCnt = iPanelCnt;
    }

    public int getGridRowCnt() {
        return this.m_GridRowCnt;
    }

    public void setGridRowCnt(int iRowCnt) {
        this.m_GridRowCnt = iRowCnt;
    }

    public int getGridFocus() {
        return this.m_GridFocus;
    }

    public void setGridFocus(int iFocus) {
        this.m_GridFocus = iFocus;
    }
}
