package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import java.awt.Color;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.types.ImportModel;
import sellemex.types.SurfaceModel;
import sellemex.typesg.SurfaceParams;

/**
 * Builds and maintains the two surface models that are fitted against each other. Group A holds
 * the before image and group B the after image. The selection colour and region of interest of
 * each group feed the fitting.
 */
public class SurfaceScanUI extends AbstractUI 
								implements ActionModeChangeListener, 
									ModuleChangeListener, 
									IFittingReporter
{
	

    public static enum FITGroup
    {
    	NONE, A, B;
    }
   
	/** Selects the group A or group B model to the group.*/
	private ControllableShape3D selectControllableShape3DToGroup(FITGroup group, boolean doCreateGroup, Matrix4d transform)
	{
		ControllableShape3D controlledShape = null; 
		
		if (doCreateGroup) {
			
			// m_CImageA is read even for group B, so image A must be set before any group is
			// created.
			int desiredImageID = m_CImageA.getImageID();
			if (group == FITGroup.B) 
				desiredImageID = m_CImageB.getImageID();
			
			// Find the ControllableShape from the scene graph, if it's already there.
	    	boolean found = false;
		    	
	    	// The shapes collected here are reused below to look up group B's current params, so
	    	// this list has to be gathered before the A params are derived.
	    	LinkedList list = new LinkedList();
	    	ControllableShape3D.recurseAllControlledShapes(m_Scene, list);
	    	for (Object obj : list) {
		    	 ControllableShape3D shape = (ControllableShape3D)obj;
		    	 if (shape != null) {
			    	  if (shape.getUserData() == null)
			    		  continue; 
			    	  if (shape.getUserData() instanceof SurfaceModel) {
				    	  SurfaceModel model = (SurfaceModel)shape.getUserData();
			    		  // If several shapes share the image ID, the last one in scene order
			    		  // wins.
			    		  if (model.m_ImageID == desiredImageID) {
			    		   		controlledShape = shape;
                                                found = true;
					  }
				   }
                                   
				}
		    }
            // Any group other than A, including NONE, resolves to image B.
            CImage img = m_CImageB;
            if (group == FITGroup.A)
                img = m_CImageA;
			if (img != null) {
			  if (found) {
				// Found it, set params
				if (img.getImageID() == m_CImageB.getImageID()) 
				{
					// For a retake the stored placement lives in attributes 301 to 306 (X, Y, Z,
					// then the three rotations). The params are refreshed from them and the shape
					// is moved to match.
					if (img.getImageSubType() == 110) { // RIDS retake
						SurfaceParams params = null;
						LinkedList list2 = m_CurrentScan.getSurfaceParamsList();
						if (list2 != null) {
							for (Object obj : list2) {
								params = (SurfaceParams)obj;
								if (params.getImageID() == img.getImageID()) {
			    	        		params.setX(img.getDoubleAttrib(301));
			    	        		params.setY(img.getDoubleAttrib(302));
			    	        		params.setZ(img.getDoubleAttrib(303));
			    	        		params.setRotX(img.getDoubleAttrib(304));
			    	        		params.setRotY(img.getDoubleAttrib(305));
			    	        		params.setRotZ(img.getDoubleAttrib(306));
			    	        		
			    	                Transform3D tfx = new Transform3D();
			    	                Vector3d euler = new Vector3d(params.getRotX(), params.getRotY(), params.getRotZ());
			    	                tfx.setEuler(euler);
			    	                tfx.setTranslation(new Vector3d(params.getX(), params.getY(), params.getZ()));
			    	                controlledShape.setTransform(tfx);
								}
							}
						}
					}
					// Runs for group B whether or not it is a retake, so an existing B model is
					// always shown again.
					controlledShape.setVisible(true);
					m_Canvas.updateView();
				}
				
				// If importing a RIDS retake, the surfaceparams for group B
				// must be set into group A's surfaceparams
				if (img.getImageID() == m_CImageA.getImageID())
				{
					SurfaceParams params = null;
					LinkedList list2 = m_CurrentScan.getSurfaceParamsList();
					if (list2 != null) {
						for (Object obj : list2) {
							params = (SurfaceParams)obj;
							// Change params in original image
							if (params.getImageID() == img.getImageID()) 
							{

								if (img.getImageSubType() == 100) 
								{ // overlay
									// A retake already carries its own placement in B, so A is put
									// back at the origin. Otherwise B's placement would be applied
									// twice.
									if (m_CImageB.getImageSubType() == 110)
									{ // RIDS retake, reset params
								   		params.setX(0.0f);
								   		params.setY(0.0f);
								   		params.setZ(0.0f);
								   		params.setRotX(0.0f);
								   		params.setRotY(0.0f);
								   		params.setRotZ(0.0f);
									} 
									else 
									{ // normal group, use group B model's parameters to move original model
										for (Object obj2 : list) 
										{
											ControllableShape3D tempShape = (ControllableShape3D)obj2;
									    	if (tempShape != null) {
										    	// This cast assumes every collected shape carries a
										    	// SurfaceModel. The earlier loop, by contrast,
										    	// skipped shapes with no SurfaceModel user data.
										    	SurfaceModel pm = (SurfaceModel)tempShape.getUserData();
										    	if (pm.m_ImageID == m_CImageB.getImageID()) {
											   		params.setX(pm.getSurfaceParams().getX());
											   		params.setY(pm.getSurfaceParams().getY());
											   		params.setZ(pm.getSurfaceParams().getZ());
											   		params.setRotX(pm.getSurfaceParams().getRotX());
											   		params.setRotY(pm.getSurfaceParams().getRotY());
											   		params.setRotZ(pm.getSurfaceParams().getRotZ());
										    	}
									    	}
										}
									}
								} 
								else  if (img.getImageSubType() == 111) 
								{ // retake_pre + retake_post
						            for (Object obj2 : list) {
						            	ControllableShape3D tempShape = (ControllableShape3D)obj2;
								    	if (tempShape != null) {
									    	SurfaceModel pm = (SurfaceModel)tempShape.getUserData();
									    	if (pm.m_ImageID == m_CImageB.getImageID()) {
									    		Transform3D postT = new Transform3D();
							    	            postT.setEuler(new Vector3d(pm.getSurfaceParams().getRotX(),
			    	                            					    		pm.getSurfaceParams().getRotY(), 
						    	                            					    pm.getSurfaceParams().getRotZ()));
							    	            postT.setTranslation(new Vector3d(pm.getSurfaceParams().getX(),
						    	                            					  pm.getSurfaceParams().getY(), 
						    	                            					  pm.getSurfaceParams().getZ()));
							    	            Matrix4d temp = new Matrix4d();
							    	            postT.get(temp);
							    	            
							    	            // Pre-multiplying puts the group B model's pose
							    	            // after the fitted transform, so the result is the
							    	            // fit expressed in the space where B is displayed.
							    	            // This mutates the caller's matrix in place, and it
							    	            // happens once per matching shape.
							    	            transform.mul(temp, transform);
							    	            Vector3d euler = new Vector3d();
							    	            // Translation is read straight from the last column
							    	            // of the combined matrix, while rotation has to be
							    	            // recovered as Euler angles so it can be stored in
							    	            // the same X/Y/Z/RotX/RotY/RotZ form as every other
							    	            // surface parameter set.
							    	            MatrixOp.getEulerAngles(transform, euler);
							    	            
								   				params.setX(transform.m03);
								   				params.setY(transform.m13);
								   				params.setZ(transform.m23);
								   				params.setRotX(euler.x);
								   				params.setRotY(euler.y);
								   				params.setRotZ(euler.z);
							    			}
								    	}
									}
								}
								
								// Ok, set params in A
								Transform3D tfx = new Transform3D();
				                Vector3d euler = new Vector3d(params.getRotX(), params.getRotY(), params.getRotZ());
				                tfx.setEuler(euler);
				                tfx.setTranslation(new Vector3d(params.getX(), params.getY(), params.getZ()));
				                controlledShape.setTransform(tfx);
				                
								controlledShape.setVisible(true);
			            		m_Canvas.updateView();
							}
						}
					}
				}
			  }
			  else 
			  {

	        	  try {
				      // Find the source image and add to scene
	        		  img = m_Img3DModule.m_ImagingProxy.getCImage(img.getImageInfo(), true, false);

	        		  SurfaceParams params = new SurfaceParams();
	        		  params.setImageID(img.getImageID());
	        		  params.setName(""); 
	        			  
	        		  // The attribute 301 check guards against a retake that has no stored
	        		  // placement, in which case the params stay at their defaults.
	        		  if ((img.getImageID() == m_CImageB.getImageID()) &&
				    	    (img.getImageSubType() == 110) &&
				    	    (img.getAttrib(301) != null) )
					  {
				    	params.setX(img.getDoubleAttrib(301));
				    	params.setY(img.getDoubleAttrib(302));
				    	params.setZ(img.getDoubleAttrib(303));
				    	params.setRotX(img.getDoubleAttrib(304));
				    	params.setRotY(img.getDoubleAttrib(305));
				    	params.setRotZ(img.getDoubleAttrib(306));
					  }
				      else if (img.getImageID() == m_CImageA.getImageID()) 
				      {
				    	    if ((img.getImageSubType() == 100) && m_CImageB.getImageSubType() != 110) {
								SurfaceModel  pm;
				    	    	// Overlay, copy params from B
							   	for (Object obj : list) {
							   		ControllableShape3D tempShape = (ControllableShape3D)obj;  
							    	if (tempShape != null) {
								    	pm = (SurfaceModel)tempShape.getUserData();
								    	if (pm.m_ImageID == m_CImageB.getImageID()) {
									   		params.setX(pm.getSurfaceParams().getX());
									   		params.setY(pm.getSurfaceParams().getY());
									   		params.setZ(pm.getSurfaceParams().getZ());
									   		params.setRotX(pm.getSurfaceParams().getRotX());
									   		params.setRotY(pm.getSurfaceParams().getRotY());
									   		params.setRotZ(pm.getSurfaceParams().getRotZ());
								    	}
							    	}
							   	}
						} 
						else if (img.getImageSubType() == 111) 
						{ // retake_pre + retake_post
				            for (Object obj : list) {
				            	ControllableShape3D tempShape = (ControllableShape3D)obj;
						    	if (tempShape != null) {
							    	SurfaceModel pm = (SurfaceModel)tempShape.getUserData();
							    	if (pm.m_ImageID == m_CImageB.getImageID()) {
							    		Transform3D postT = new Transform3D();
					    	            postT.setEuler(new Vector3d(pm.getSurfaceParams().getRotX(),
	    	                            					    		pm.getSurfaceParams().getRotY(), 
				    	                            					    pm.getSurfaceParams().getRotZ()));
					    	            postT.setTranslation(new Vector3d(pm.getSurfaceParams().getX(),
				    	                            					  pm.getSurfaceParams().getY(), 
				    	                            					  pm.getSurfaceParams().getZ()));
					    	            Matrix4d temp = new Matrix4d();
					    	            postT.get(temp);
					    	            
					    	            // Same composition as in the found branch: the caller's
					    	            // matrix is overwritten with B's pose times the fit, and
					    	            // the stored params come from the result.
					    	            transform.mul(temp, transform);
					    	            Vector3d euler = new Vector3d();
					    	            MatrixOp.getEulerAngles(transform, euler);
					    	            
						   				params.setX(transform.m03);
						   				params.setY(transform.m13);
						   				params.setZ(transform.m23);
						   				params.setRotX(euler.x);
						   				params.setRotY(euler.y);
						   				params.setRotZ(euler.z);
					    			}
						    	}
							}
						}
					}
					if (img.getImageID() == m_CImageB.getImageID() && 
							img.getImageSubType() == 111 )
						;
					
					// The params are stored in the scan only when one is present. Without a scan,
					// image B replaces the current image instead of being added alongside.
					if (m_CurrentScan != null) {
						params.setRefImageID(m_CurrentScan.getImageID());
	        		    m_CurrentScan.addSurfaceParams(params);
					}
	        		  
					if (img.getImageID() == m_CImageB.getImageID() && m_CurrentScan == null)
						setCImage(img);
					else 
						addCImage(img, params, (img.getImageSubType() == 111), null);
	        		  
					// The shape list is re-scanned because the image was just added. Here a match
					// does not stop the search, so the last matching shape is returned.
					LinkedList list2 = new LinkedList();
			    	ControllableShape3D.recurseAllControlledShapes(m_Scene, list2);
			    	for (Object obj : list2) {
				    	 ControllableShape3D shape = (ControllableShape3D)obj;
				    	 if (shape != null) {
					    	  if (shape.getUserData() == null) 
					    		  continue;
					    	  if (shape.getUserData() instanceof SurfaceModel) {
						    	  SurfaceModel model = (SurfaceModel)shape.getUserData();
					    		  if (model.m_ImageID == desiredImageID) {
					    		   		controlledShape = shape;
					    		  }
						   }
		                 
						}
				    }
	        	  } catch (Exception e) {
	        		  // The log tag names a different method, so searching the logs for this
	        		  // method's name will miss these entries.
	        		  RxLogWriter.writeLogMsg("SurfaceScanUI:createGeneralButtonPanel() - " +
	        				  	"Failed to add image (id=" + String.valueOf(img.getImageID()) + ")" +
	        				  	" - " + e.getMessage(), true);
	        	  }
		      }
				  
		      // The shape is still missing if adding the image failed
		      if (controlledShape != null)
		    	  controlledShape.setVisible(true);
			      
		      // The object browser is refreshed later on the Swing event thread, and only while it
		      // is shown.
		      if (m_OBTree != null && m_OBTree.isVisible()) 
		    	  SwingUtilities.invokeLater(m_OBTreeUpdater);
		      
		    }
			
		} else {
			controlledShape = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		}

		return controlledShape;
		
	}
	/** Sets the images of group A (before) and group B (after). */
	public void setCImagesForAfterAndBeforeGroup(CImage after, CImage before) {
		// The parameter order is (after, before), which is the reverse of the group letters.
		m_CImageA = before; // group a is before 
		m_CImageB = after; // group b is after

	}
	/**
	 * Puts the whole model of the group's shape into the group and shows its selection in
	 * newColor. This also turns off the deviation map and closes its adjustment panel, because the
	 * colour map and the selection colouring exclude each other.
	 */
	public void addToGroup(Color newColor, FITGroup group, boolean doCreateGroup, Matrix4d transform)
	{
		ControllableShape3D controlledShape =  selectControllableShape3DToGroup(group, doCreateGroup, transform);
		if (controlledShape != null) {
			if (controlledShape.getUserData() == null)
				return;
			if (controlledShape.getUserData() instanceof SurfaceModel) {
				SurfaceModel pm = (SurfaceModel)controlledShape.getUserData();

		      	pm.setToGroup(group.ordinal());
		      	if (group == FITGroup.A)
		      		setM_GroupA(controlledShape);
		      	else
		      		setM_GroupB(controlledShape);
		      	
		      	// The old selection is cleared before the whole-model grouping takes effect, so no
		      	// earlier region remains in the group.
		      	pm.clearPointSelection();
		      	pm.setIsSelectionActive(true);
		      	pm.setSelectionColor(newColor);
		      	pm.setShowColorMap(false);
		      	m_DeviationButton.setSelected(false);
		      	if (m_AdjustmentPanel != null) {
		      		m_AdjustmentPanel.dispose();
		      		m_AdjustmentPanel = null;
		      	}
		      	
		      	// The old selection overlay is removed before a new one is built, so only one
		      	// selection shape is ever attached.
		      	controlledShape.removeSelectionShape();
		      	controlledShape.showSelection(false);
		      	
		      	if (pm.getShowSelectionAsAppearance()) {
		      		controlledShape.getShape().setAppearance(pm.getAppearance());
		      	} else {
			      	if (pm instanceof ImportModel) {
			      		ImportModel im = (ImportModel)pm;
			      		im.setUseSelectionColor();
			      	} else {
				      	controlledShape.setSelectionShape(pm.getSelectionShape3D(newColor));
				      	controlledShape.showSelection(true);
			      	
			      	}
		      	}	      	
		      	removeGrouping(group, controlledShape);
			}
		}
	}

	/**
	 * Adds the points inside the canvas region of interest to a group. When nearestCornerIndices
	 * is given, those indices are used as they are, and the model is created or positioned first.
	 */
	public void addROIToGroup(Color newColor, 
							  FITGroup group, 
							  boolean append, 
							  int[] nearestCornerIndices, 
							  Matrix4d transform)
	{

		boolean isImageFit = false;
		if (nearestCornerIndices != null)
			isImageFit = true;
		
		ControllableShape3D controlledShape =  selectControllableShape3DToGroup(group, isImageFit, transform);
		if (controlledShape != null) {
			if (controlledShape.getUserData() == null)
				return;
			if (controlledShape.getUserData() instanceof SurfaceModel) {
				SurfaceModel pm = (SurfaceModel)controlledShape.getUserData();
				
				if (!pm.getSupportsROIOperations()) {
					showROIOpsNotSupportedError();
					return;
				}	
				
				boolean isImportModel = false;
				if (pm instanceof ImportModel) 
					isImportModel = true;
				
				// When appending, group and colour follow whichever group the shape already
				// belongs to. A shape that is not group A is treated as B, green for A and blue
				// for B, and the caller's arguments are ignored.
				if (append) {
			      	int indicies[] = pm.getIndicesInSelection();
			      	// Nothing is appended when the model has no current selection.
			      	if (indicies == null)
			      		return;
			      	if (getM_GroupA() == controlledShape) 
			      	{
			      		group = FITGroup.A; 
			      		newColor = Color.GREEN;
			      		
			      	} 
			      	else
			      	{
			      		group = FITGroup.B;
			      		newColor = Color.BLUE;
			      		
			      	} 
				}
				else if (group == FITGroup.B) {
			      	pm.setToGroup(FITGroup.B.ordinal());
			      	setM_GroupB(controlledShape);
				} else {
		      		pm.setToGroup(FITGroup.A.ordinal());
		      		setM_GroupA(controlledShape);
		      	}
				
				Point3d points3d[] = null;
				Point3f points3f[] = null;
				if (isImportModel) 
					points3f = pm.getNodes();
				else
					points3d = pm.getMesh();
				int indices[] = pm.getIndices();

				Transform3D transform3D = new Transform3D();
				controlledShape.getTransform(transform3D);
				// The shape's offset is appended after its transform, so the hit test sees the
				// points where they are drawn.
				transform3D.mul(controlledShape.m_TfxOffset);
				
				int[] nearestCornersFinal;
				if (nearestCornerIndices == null) {
					boolean intersectionTest = true;
					boolean isRectollege = false;
					// A paintbrush region of interest selects by area rather than by outline.
					if (m_Canvas.getROIType() == PMCanvas3D.ROIType.PAINTBRUSH) 
						isRectollege = true;
					
					nearestCornersFinal = m_Canvas.getPointsWithinROI(indices, points3d, points3f, transform3D, intersectionTest, isRectollege);

				}
				else
				{
					nearestCornersFinal = nearestCornerIndices;
				}
				
			    pm.setPointsInSelection(nearestCornersFinal, append);
				
				pm.setIsSelectionActive(true);
		      	pm.setSelectionColor(newColor);
		      	pm.setShowColorMap(false);
		      	m_DeviationButton.setSelected(false);
		      	if (m_AdjustmentPanel != null) {
		      		m_AdjustmentPanel.dispose();
		      		m_AdjustmentPanel = null;
		      	}
		      	
		      	controlledShape.removeSelectionShape();
		      	controlledShape.showSelection(false);

		      	if (pm.getShowSelectionAsAppearance()) {
		      		controlledShape.getShape().setAppearance(pm.getAppearance());
		      	} else {
			      	if (pm instanceof ImportModel) {
			      		ImportModel im = (ImportModel)pm;
			      		im.setUseSelectionColor();
			      	} else {
				      	controlledShape.setSelectionShape(pm.getSelectionShape3D(newColor));
				      	controlledShape.showSelection(true);
			      	}
		      	}	  

		      	if (group == FITGroup.B) 
		      		removeGrouping(FITGroup.B, controlledShape);
		      	else 
		      		removeGrouping(FITGroup.A, controlledShape);
		      	
			}
		}
	}
	/**
	 * Works like addROIToGroup but always uses the selected or only shape and the current region
	 * of interest. Whether points are removed depends on how setPointsInSelection treats the
	 * append flag.
	 */
	public void removeROIFromGroup(Color newColor, 
								 FITGroup group,
								 boolean append)
	{
		ControllableShape3D controlledShape =  ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
		if (controlledShape != null) {
			if (controlledShape.getUserData() == null)
				return;
			if (controlledShape.getUserData() instanceof SurfaceModel) {
				SurfaceModel pm = (SurfaceModel)controlledShape.getUserData();
				
				if (!pm.getSupportsROIOperations()) {
					showROIOpsNotSupportedError();
					return;
				}	
				
				boolean isImportModel = false;
				if (pm instanceof ImportModel) 
					isImportModel = true;
				
				if (group == FITGroup.B) {
			      	pm.setToGroup(FITGroup.B.ordinal());
			      	setM_GroupB(controlledShape);
				} else {
		      		pm.setToGroup(FITGroup.A.ordinal());
		      		setM_GroupA(controlledShape);
		      	}
				
				Point3d points3d[] = null;
				Point3f points3f[] = null;
				if (isImportModel) 
					points3f = pm.getNodes();
				else
					points3d = pm.getMesh();
				int indices[] = pm.getIndices();

				Transform3D transform3D = new Transform3D();
				controlledShape.getTransform(transform3D);
				transform3D.mul(controlledShape.m_TfxOffset);

				Object nearestCornerIndicesAsObj[] = null;
				
				int[] nearestCornersFinal;
			
				boolean intersectionTest = true;
				boolean isRectollege = false;
				if (m_Canvas.getROIType() == PMCanvas3D.ROIType.PAINTBRUSH) 
					isRectollege = true;
				
				nearestCornersFinal = m_Canvas.getPointsWithinROI(indices, 
																  points3d, 
																  points3f, 
																  transform3D, 
																  intersectionTest, 
																  isRectollege);

			    pm.setPointsInSelection(nearestCornersFinal, append);
				
				pm.setIsSelectionActive(true);
		      	pm.setSelectionColor(newColor);
		      	pm.setShowColorMap(false);
		      	m_DeviationButton.setSelected(false);
		      	if (m_AdjustmentPanel != null) {
		      		m_AdjustmentPanel.dispose();
		      		m_AdjustmentPanel = null;
		      	}
		      	
		      	controlledShape.removeSelectionShape();
		      	controlledShape.showSelection(false);

		      	if (pm.getShowSelectionAsAppearance()) {
		      		controlledShape.getShape().setAppearance(pm.getAppearance());
		      	} else {
			      	if (pm instanceof ImportModel) {
			      		ImportModel im = (ImportModel)pm;
			      		im.setUseSelectionColor();
			      	} else {
				      	controlledShape.setSelectionShape(pm.getSelectionShape3D(newColor));
				      	controlledShape.showSelection(true);
			      	}
		      	}	  

		      	if (group == FITGroup.B) 
		      		removeGrouping(FITGroup.B, controlledShape);
		      	else 
		      		removeGrouping(FITGroup.A, controlledShape);
		      	
			}
		}
	}
	
	public void setOverlayOffset(boolean offset)
	{
		m_SaveOverlayOffset = offset;
	}
	
	public void setShowDeviationMap(boolean show)
	{
		m_ShowDeviationMap = show;
	}
	
	//***************************************************************
	//********************** member variables *********************
	//***************************************************************
	protected JToggleButton m_DeviationButton;
	private PMCanvas3D m_Canvas;
	private BranchGroup m_Scene;
	private JTree m_OBTree;  // Object browser tree
	private Runnable m_OBTreeUpdater;
	CImage m_CurrentScan;
	// Group A image (before)
	private CImage m_CImageA;
	// Group B image (after)
	private CImage m_CImageB;
	private boolean m_SaveOverlayOffset = false; 
	private boolean m_ShowDeviationMap = false;
	DeviationMapAdjustmentPanel m_AdjustmentPanel = null;

}
