package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Switch;
import torrotor.module.Constant3D;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;

public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {
	boolean m_PanoramicAutofocus = false;
	String m_SelectedModule = null;
	// Switch
	RxSwitch m_ImplantSwitch;
	Switch m_ExplorerPlaneSwitchX;
	Switch m_ExplorerPlaneSwitchY;
	Switch m_ExplorerPlaneSwitchZ;
	Switch m_ComparePlaneSwitch;
	Switch m_PanoramicPlaneSwitch;
	Switch m_TMJPlaneSwitch;
	RxSwitch m_MeasurementSwitch;
	RxSwitch m_NerveSwitch;
	RxSwitch m_RegionSwitch;
	RxSwitch m_IOScanSwitch;
	RxSwitch m_ToothSwitch;
	RxSwitch m_JawsSwitch;
	RxSwitch m_MarkerSwitch;
	
	// Renderers
	PlanarShape m_SagittalPlane; 
	PlanarShape m_AxialPlanePA;  
	PlanarShape m_AxialPlaneCA; 
	PanoramicShape m_PanoramicPlane; 
	PanoramicShape3D m_PanoramicPlane3D;
	CrossSecShape m_CrossSecPlane;
	CrossSecShape m_TangentCrossSecPlane;
	CrossSecShape m_ImplantCentricPlane;
	CrossSecShape m_ImplantCentricTangentPlane;
	PlanarShape m_AxialTMJPlane;  
	CrossSecShape m_RightPAPlane; 
	CrossSecShape m_LeftPAPlane;  
	CrossSecShape m_RightCrossPlane; 
	CrossSecShape m_LeftCrossPlane;  
	public boolean m_ShowXPlane = false;
	public boolean m_ShowYPlane = false;
	public boolean m_ShowZPlane = false;
	public boolean m_ShowCXPlane = false;
	public boolean m_ShowCYPlane = false;
	public boolean m_ShowCZPlane = false;
	public boolean m_ShowSagittalPlane = false;
	public boolean m_ShowAxialPAPlane = false;
	public boolean m_ShowAxialCAPlane = false;
	public boolean m_ShowPanoramicPlane = false;
	public boolean m_ShowCrossSecPlane = false;
	public boolean m_ShowTAPlane = false;
	public boolean m_ShowPARPlane = false;
	public boolean m_ShowPALPlane = false;
	public boolean m_ShowCRPlane = false;
	public boolean m_ShowCLPlane = false;

	private boolean m_ShowMeasurements;
	private boolean m_ShowNerves;
	private boolean m_ShowImplants;
	// (Panoramic)
	public PlanarShapeAttr m_SagittalPlaneValueAttr;
	public PlanarShapeAttr m_AxialPAPlaneValueAttr;
	public PlanarShapeAttr m_AxialCAPlaneValueAttr;
	public PanoramicShapeAttr m_PanoramicPlaneValueAttr;
	public CrossSecShapeAttr m_CrossSecPlaneValueAttr;
	public CrossSecShapeAttr m_TangentCrossSecPlaneValueAttr;
	public CrossSecShapeAttr m_ImplantCentricPlaneValueAttr;
	public CrossSecShapeAttr m_ImplantCentricTangentPlaneValueAttr;
	// (TMJ)
	public PlanarShapeAttr m_AxialTMJPlaneValueAttr;
	public CrossSecShapeAttr m_RightPAPlaneValueAttr;
	public CrossSecShapeAttr m_LeftPAPlaneValueAttr;
	public CrossSecShapeAttr m_RightCrossPlaneValueAttr;
	public CrossSecShapeAttr m_LeftCrossPlaneValueAttr;

	
	Hashtable<Integer, NerveShape> m_Nerves = new Hashtable<Integer, NerveShape>();

	HashMap<Integer, RxBranchGroup> m_IOScanBranches = new HashMap<Integer, RxBranchGroup>();
	HashMap<Integer, RxBranchGroup> m_ToothBranches = new HashMap<>();
	Vector<RxBranchGroup> m_JawBranches = new Vector<>();
	Vector<RxBranchGroup> m_JawMarkerBranches = new Vector<>();
	int m_CubeVoxelSize;
	
	private int m_RendererType;
	
	volatile int m_RendererFactor;
	volatile int m_TexFactor; 
	
	double m_SpaceVal;     

	public void updatePanoramicPlanes() {
		boolean bUpdateMeasureShapes = false;
		// Set planes
		m_SagittalPlane.setValues(this.m_SagittalPlaneValueAttr);
		m_AxialPlanePA.setValues(this.m_AxialPAPlaneValueAttr);
		m_AxialPlaneCA.setValues(this.m_AxialCAPlaneValueAttr);

		if(this.m_CrossSecPlane.changed(this.m_CrossSecPlaneValueAttr)) {
			this.m_CrossSecPlane.setValues(this.m_CrossSecPlaneValueAttr);
			bUpdateMeasureShapes = true;
		}
		if(this.m_TangentCrossSecPlane.changed(this.m_TangentCrossSecPlaneValueAttr)) {
			this.m_TangentCrossSecPlane.setValues(this.m_TangentCrossSecPlaneValueAttr);
			bUpdateMeasureShapes = true;
		}
		if(this.m_ImplantCentricPlane.changed(this.m_ImplantCentricPlaneValueAttr)) {
			this.m_ImplantCentricPlane.setValues(this.m_ImplantCentricPlaneValueAttr);
			this.m_ImplantCentricTangentPlane.setValues(this.m_ImplantCentricTangentPlaneValueAttr);
			bUpdateMeasureShapes = true;
		}
		m_PanoramicPlane.setValues(this.m_PanoramicPlaneValueAttr);
	}

	public void updatePanoramicAutofocusPlane() {
		m_PanoramicPlane3D.setValues(this.m_PanoramicPlaneValueAttr);
	}
	
	public void updateTMJPlanes() {
		this.m_AxialTMJPlane.setValues(this.m_AxialTMJPlaneValueAttr);
		this.m_RightPAPlane.setValues(this.m_RightPAPlaneValueAttr);
		this.m_LeftPAPlane.setValues(this.m_LeftPAPlaneValueAttr);
		this.m_RightCrossPlane.setValues(this.m_RightCrossPlaneValueAttr);
		this.m_LeftCrossPlane.setValues(this.m_LeftCrossPlaneValueAttr);
	}
	
	
	
	public void updateNerves(HashMap<Integer, SplineModel> splineData, int selectedKey, double volSize)
	{
		// Nerve tube spacing: voxel spacing divided by both the renderer and texture factors, e.g.
		// 0.4 / 2 / 1 = 0.2. Renderer type 1 ignores this and uses volSize instead. A zero factor
		// makes the int-to-double division yield Infinity or NaN, not an exception.
		double space = m_SpaceVal / m_RendererFactor / m_TexFactor;
		int dimZ = m_CubeVoxelSize;
		
		if(m_RendererType == 1) {
			space = volSize;
		}

		// Remove nerves that are not in the splineData set
		if(splineData.size() < m_Nerves.size()) {
			Enumeration<Integer> keys = m_Nerves.keys();
			while(keys.hasMoreElements()) {
				Integer key = keys.nextElement();
				if(!splineData.containsKey(key)) {
					removeNerve(key);
				} 
			}
		}

		// Add and update nerves
		for(Integer key: splineData.keySet()) {
			SplineModel splineModel = splineData.get(key);
			boolean needUpdate = false;
			if(m_Nerves.containsKey(key)) {
				NerveShape nerve = m_Nerves.get(key);
				// Check changed 
				if(nerve.changed(splineModel.getCtrlPoints(), (float)(splineModel.getDiameter_mm()/volSize), splineModel.getColor())) {
					// Remove and re-add
					removeNerve(key);
					needUpdate = true;
				}
			}
			else if(splineModel.getCtrlPointCnt() > 1) {
				// New nerve with enough control points
				needUpdate = true;
			}
			
			if(needUpdate) {
				LinkedList ctrlPoints = splineModel.getCtrlPoints();
				NerveShape nerve = new NerveShape(ctrlPoints, volSize, (float)(splineModel.getDiameter_mm()/volSize), splineModel.getColor(), space, dimZ);
				// Add new nerve
				BranchGroup nerveBranch = new BranchGroup();
				// The branch name is the map key as text. removeNerve finds the branch to take out
				// only by this name.
				nerveBranch.setName(key.toString());
				// ALLOW_DETACH lets removeNerve take this branch out of the live switch later.
				nerveBranch.setCapability(BranchGroup.ALLOW_DETACH);
				nerveBranch.addChild(nerve.getShape());
				// After compile the branch cannot be changed, which is why updates go through
				// remove and re-add.
				nerveBranch.compile();
				m_NerveSwitch.addChild(nerveBranch);
				m_Nerves.put(key, nerve);
			}
		}
	}
	
	private void removeNerve(Integer key) 
	{
		m_Nerves.remove(key);
		String keyName = key.toString();
		int ci = 0;
		int childCnt = m_NerveSwitch.numChildren();
		while(ci < childCnt) {
			BranchGroup bg = (BranchGroup)m_NerveSwitch.getChild(ci);
			if(bg.getName().equals(keyName)) {
				m_NerveSwitch.removeChild(bg);
				break;
			}
			ci++;
		}
	}


	public void updateJawMarkers(RxBranchGroup mandiblMarker, RxBranchGroup mandiblLMarker) 
	{
		// Replaces the list without detaching the previous markers, so call detachJawsAndMarkers
		// first or the old branches stay on the switch.
		m_JawMarkerBranches = new Vector<>();
		if(mandiblMarker != null) m_JawMarkerBranches.add(mandiblMarker);
		if(mandiblLMarker != null) m_JawMarkerBranches.add(mandiblLMarker);
	}

	public void updateJaws(RxBranchGroup mandiblMesh, RxBranchGroup mandiblLMesh) 
	{
		// Replaces the list without detaching the previous meshes, so call detachJawsAndMarkers
		// first or the old branches stay on the switch.
		m_JawBranches = new Vector<>();
		if(mandiblMesh != null) m_JawBranches.add(mandiblMesh);
		if(mandiblLMesh != null) m_JawBranches.add(mandiblLMesh);
	}
	
	public boolean attachJaws() {
		boolean added = false;
		// The mask bit of a newly attached child is set from the branch's own visibility after the
		// branch is attached, because its index is only known then.
		BitSet bitSet = m_JawsSwitch.getChildMask();
		for(RxBranchGroup branch : m_JawBranches) {
			// Only branches that attachToParent reports as newly attached update the mask. Already
			// attached ones keep their current bit.
			if(branch.attachToParent(m_JawsSwitch)) {
				added = true;
				int i = m_JawsSwitch.indexOfChild(branch);
				if(i >= 0) { bitSet.set(i, branch.isVisible()); }
			}
		}
		m_JawsSwitch.setChildMask(bitSet);
		
		return added;
	}
	
	public boolean attachJawMarkers() {
		boolean added = false;
		BitSet bitSet = m_MarkerSwitch.getChildMask();
		for(RxBranchGroup branch : m_JawMarkerBranches) {
			if(branch.attachToParent(m_MarkerSwitch)) {
				added = true;
				int i = m_MarkerSwitch.indexOfChild(branch);
				if(i >= 0) { bitSet.set(i, branch.isVisible()); }
			}
		}
		m_MarkerSwitch.setChildMask(bitSet);

		return added;
	}
	
	public boolean detachJawsAndMarkers() {
		boolean detached = false;
		for(RxBranchGroup branch : m_JawBranches) {
			if(branch.detachParent()) {
				detached = true;
			}
		}
		for(RxBranchGroup branch : m_JawMarkerBranches) {
			if(branch.detachParent()) {
				detached = true;
			}
		}
		return detached;
	}
	
	public void onPanoramicTypeChange(boolean panoramic_autofocus) {
		this.m_PanoramicAutofocus = panoramic_autofocus;
		BitSet bitSet = m_PanoramicPlaneSwitch.getChildMask();
		
		// Indices follow the panoramic switch order: 4 is the flat panoramic plane, 5 and 6 are
		// the autofocus pair. Exactly one variant shows when the panoramic plane is on.
		bitSet.set(4, this.m_ShowPanoramicPlane && !this.m_PanoramicAutofocus);
		bitSet.set(5, this.m_ShowPanoramicPlane && this.m_PanoramicAutofocus);
		bitSet.set(6, this.m_ShowPanoramicPlane && this.m_PanoramicAutofocus);
		m_PanoramicPlaneSwitch.setChildMask(bitSet);
	}

	public void onShowExplorerPlanes(boolean x, boolean y, boolean z)
	{
		// Clear all other plane
		clearOtherSwitches("E");

		this.m_ShowXPlane = x;
		this.m_ShowYPlane = y;
		this.m_ShowZPlane = z;

		BitSet bitSet = m_ExplorerPlaneSwitchX.getChildMask();
		bitSet.set(0, this.m_ShowXPlane);
		m_ExplorerPlaneSwitchX.setChildMask(bitSet);

		bitSet = m_ExplorerPlaneSwitchY.getChildMask();
		bitSet.set(0, this.m_ShowYPlane);
		m_ExplorerPlaneSwitchY.setChildMask(bitSet);

		bitSet = m_ExplorerPlaneSwitchZ.getChildMask();
		bitSet.set(0, this.m_ShowZPlane);
		m_ExplorerPlaneSwitchZ.setChildMask(bitSet);
	}
	
	public void onShowPanoramicPlanes(boolean sg, boolean pano, boolean aa) {
		// Clear other cases
		clearOtherSwitches("P"); // Except Panoramic planes
		
		this.m_ShowAxialPAPlane = aa;
		this.m_ShowSagittalPlane = sg;
		this.m_ShowPanoramicPlane = pano;

		BitSet bitSet = m_PanoramicPlaneSwitch.getChildMask();
		// Plane order: 0(Sagittal), 1(PA), 2(CA), 3(CrossSec), 4(Pano), 5-6(Autofocus Pano), 7(Alt CrossSec), 8-9(Implant CrossSec)
		bitSet.set(0, this.m_ShowSagittalPlane);
		bitSet.set(1, this.m_ShowAxialPAPlane);
		bitSet.set(2, false);
		bitSet.set(3, false);
		// Bits 2, 3 and 7-9 belong to the cross-section view, so they are cleared here. Both views
		// share one switch.
		bitSet.set(4, this.m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitSet.set(5, this.m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitSet.set(6, this.m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitSet.set(7, false);
		bitSet.set(8, false);
		bitSet.set(9, false);
		// Update
		m_PanoramicPlaneSwitch.setChildMask(bitSet);
	}
	
	public void onShowCrossSectionPlanes(boolean crossSec, boolean pano, boolean aca, boolean altCrossSec, boolean impcs) {
		clearOtherSwitches("C"); // Except Panoramic planes
		
		this.m_ShowAxialCAPlane = aca;
		this.m_ShowCrossSecPlane = crossSec;
		this.m_ShowPanoramicPlane = pano;
		
		BitSet bitSet = m_PanoramicPlaneSwitch.getChildMask();
		// Plane order: 0(Sagittal), 1(PA), 2(CA), 3(CrossSec), 4(Pano), 5-6(Autofocus Pano), 7(Alt CrossSec), 8-9(Implant CrossSec)
		bitSet.set(0, false);
		bitSet.set(1, false);
		bitSet.set(2, this.m_ShowAxialCAPlane);
		// When impcs is set, the implant-centric pair (8-9) replaces the normal and alternate
		// cross-sections.
		bitSet.set(3, this.m_ShowCrossSecPlane && !impcs);
		bitSet.set(4, this.m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitSet.set(5, this.m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitSet.set(6, this.m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitSet.set(7, this.m_ShowCrossSecPlane && altCrossSec && !impcs);
		bitSet.set(8, this.m_ShowCrossSecPlane && impcs);
		bitSet.set(9, this.m_ShowCrossSecPlane && impcs);
		// Update
		m_PanoramicPlaneSwitch.setChildMask(bitSet);
	}
	
	public void onShowTMJPlanes(boolean RC, boolean PA, boolean TA) {
		clearOtherSwitches("T"); // Except TMJ planes
		
		this.m_ShowTAPlane = TA;
		this.m_ShowPARPlane = PA;
		// The left and right TMJ planes are always toggled as pairs, so one flag drives both
		// sides.
		this.m_ShowPALPlane = this.m_ShowPARPlane;
		this.m_ShowCRPlane = RC;
		this.m_ShowCLPlane = this.m_ShowCRPlane;

		BitSet bitSet = m_TMJPlaneSwitch.getChildMask();
		// Plane order: 0(TA), 1(PA R), 2(PA L), 3(Cross R), 4 (Cross L)
		bitSet.set(0, this.m_ShowTAPlane);
		bitSet.set(1, this.m_ShowPARPlane);
		bitSet.set(2, this.m_ShowPALPlane);
		bitSet.set(3, this.m_ShowCRPlane);
		bitSet.set(4, this.m_ShowCLPlane);
		// Update
		m_TMJPlaneSwitch.setChildMask(bitSet);
	}

	/**
	 * Clear other switches except ones of given namespace
	 * 
	 * @param namespace key of the planes to keep, or null to clear all
	 */
	public void clearOtherSwitches(String namespace) {
		// Clear other cases
		if(namespace == null || !Constant3D.keyOfExplorer(namespace)) {
			// Explorer
			BitSet bitSet = m_ExplorerPlaneSwitchX.getChildMask();
			bitSet.set(0, false);
			m_ExplorerPlaneSwitchX.setChildMask(bitSet);
	
			bitSet = m_ExplorerPlaneSwitchY.getChildMask();
			bitSet.set(0, false);
			m_ExplorerPlaneSwitchY.setChildMask(bitSet);
	
			bitSet = m_ExplorerPlaneSwitchZ.getChildMask();
			bitSet.set(0, false);
			m_ExplorerPlaneSwitchZ.setChildMask(bitSet);
		}

		if(namespace == null || !Constant3D.keyOfTMJ(namespace)) {
			// TMJ
			BitSet bitSet = m_TMJPlaneSwitch.getChildMask();
			bitSet.clear();
			m_TMJPlaneSwitch.setChildMask(bitSet);
		}
		
		if(namespace == null || !Constant3D.keyOfCompare(namespace)) {
			// Compare
			BitSet bitSet = m_ComparePlaneSwitch.getChildMask();
			bitSet.clear();
			m_ComparePlaneSwitch.setChildMask(bitSet);
		}
		
		if(namespace == null || (!Constant3D.keyOfPanoramic(namespace) && !Constant3D.keyOfCrossSec(namespace))) {
			// Panoramic or CrossSec planes
			BitSet bitSet = m_PanoramicPlaneSwitch.getChildMask();
			bitSet.clear();
			m_PanoramicPlaneSwitch.setChildMask(bitSet);
		}
	}

	public void onShowComparePlanes(boolean x, boolean y, boolean z)
	{
		// Clear other cases
		this.onShowExplorerPlanes(false, false, false);
		this.onShowPanoramicPlanes(false, false, false);
		this.onShowCrossSectionPlanes(false, false, false, false, false);
		this.onShowTMJPlanes(false, false, false);
		// Set planes
		this.m_ShowCXPlane = x;
		this.m_ShowCYPlane = y;
		this.m_ShowCZPlane = z;
			
		BitSet bitSet = m_ComparePlaneSwitch.getChildMask();
		bitSet.set(0, this.m_ShowCXPlane);
		bitSet.set(1, this.m_ShowCYPlane);
		bitSet.set(2, this.m_ShowCZPlane);
		m_ComparePlaneSwitch.setChildMask(bitSet);
	}
	
	public void onShowNerves(boolean show) {
		if(show) {
			m_NerveSwitch.setWhichChild(Switch.CHILD_ALL);
		}
		else {
			m_NerveSwitch.setWhichChild(Switch.CHILD_NONE);
		}
		m_ShowNerves = show; 
	}
	
	public void setSelectedModule(String module) {
		this.m_SelectedModule = module;
		// Update
		this.onShowMeasurements(this.m_ShowMeasurements, this.m_SelectedModule);
	}
	
	public void onShowMeasurements(boolean show, String module) {
		if(show) {
			boolean allClear = true;
			// Show measurement data
			BitSet bitSet = m_MeasurementSwitch.getChildMask();
			int ci = 0;
			int childCnt = m_MeasurementSwitch.numChildren();
			// The null check is on the selected module, but the names are compared with the module
			// argument. If nothing matches, or no module is selected, the whole mask is cleared.
			if(this.m_SelectedModule != null) {
				while(ci < childCnt) {
					Node node = m_MeasurementSwitch.getChild(ci);
					if(node instanceof BranchGroup) {
						// Assumes every BranchGroup child has a non-null name.
						if(((BranchGroup)node).getName().equals(module)) {
							bitSet.set(ci, true);
							allClear = false;
						}
						else {
							bitSet.set(ci, false);
						}
					}
					ci++;
				}
			}
			if(allClear) {
				bitSet.clear();
			}
			// Update
			m_MeasurementSwitch.setChildMask(bitSet);
			// Region visibility follows the measurement toggle, whatever module is selected.
			m_RegionSwitch.setWhichChild(Switch.CHILD_ALL); // Show regions
		}
		else {
			// Clear
			BitSet bitSet = m_MeasurementSwitch.getChildMask();
			bitSet.clear();
			// Update
			m_MeasurementSwitch.setChildMask(bitSet);
			m_RegionSwitch.setWhichChild(Switch.CHILD_NONE); // Hide regions
		}
		
		m_ShowMeasurements = show;
	}
	
	public void onShowImplants(boolean show) {
		if(show) {
			// Show
			m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
			showImplantSwingControl();
		}
		else {
			// Hide
			m_ImplantSwitch.setWhichChild(Switch.CHILD_NONE);
			setControlModeOff();
		}
		m_ShowImplants = show;
	}
	
	
	public void changeOScanVisibility(int scanType, boolean visible) 
	{
		for(RxBranchGroup scan : m_IOScanBranches.values()) {
			int t = scan.getId();
			// Type 0 means all ids. Only the stored visibility flag changes here;
			// onIOScanVisibilityChange applies it to the switch.
			if(scanType == 0 || t == scanType) {
				scan.setVisible(visible);
			}
		}
	}

	public void changeToothVisibility(int toothType, boolean visible) 
	{
		for(RxBranchGroup tooth : m_ToothBranches.values()) {
			int t = tooth.getId();
			// Type 0 means all ids. Call onToothVisibilityChange afterwards to apply the change to
			// the switch mask.
			if(toothType == 0 || t == toothType) {
				tooth.setVisible(visible);
			}
		}
	}
	
	public void onIOScanVisibilityChange() {
		BitSet bitSet = m_IOScanSwitch.getChildMask();
		for(RxBranchGroup scan : m_IOScanBranches.values()) {
			int i = m_IOScanSwitch.indexOfChild(scan);
			if(i >= 0) { bitSet.set(i, scan.isVisible()); }
		}
		m_IOScanSwitch.setChildMask(bitSet);
		showImplantSwingControl();
	}
	
	public void onToothVisibilityChange() {
		BitSet bitSet = m_ToothSwitch.getChildMask();
		for(RxBranchGroup tooth : m_ToothBranches.values()) {
			int i = m_ToothSwitch.indexOfChild(tooth);
			if(i >= 0) { bitSet.set(i, tooth.isVisible()); }
		}
		m_ToothSwitch.setChildMask(bitSet);
		showImplantSwingControl();
	}
	
	public void onJawSegmentationVisibilityChange() {
		BitSet bitSet = m_JawsSwitch.getChildMask();
		for(RxBranchGroup jaw : m_JawBranches) {
			int i = m_JawsSwitch.indexOfChild(jaw);
			if(i >= 0) { bitSet.set(i, jaw.isVisible()); }
		}
		m_JawsSwitch.setChildMask(bitSet);
		bitSet = m_MarkerSwitch.getChildMask();
		for(RxBranchGroup jawMarker : m_JawMarkerBranches) {
			int i = m_MarkerSwitch.indexOfChild(jawMarker);
			if(i >= 0) { bitSet.set(i, jawMarker.isVisible()); }
		}
		m_MarkerSwitch.setChildMask(bitSet);
	}
	
	public boolean attachIOScans() {
		BitSet bitSet = m_IOScanSwitch.getChildMask();
		boolean added = false;
		for(RxBranchGroup scan : m_IOScanBranches.values()) {
			if(scan.attachToParent(m_IOScanSwitch)) {
				added = true;
			}
			// Unlike attachJaws, the mask is refreshed for every scan, including ones already
			// attached. A scan that is not a child returns -1 and is skipped.
			int i = m_IOScanSwitch.indexOfChild(scan);
			if(i >= 0) { bitSet.set(i, scan.isVisible()); }
		}
		m_IOScanSwitch.setChildMask(bitSet);
		showImplantSwingControl();
		
		return added;
	}
	
}
