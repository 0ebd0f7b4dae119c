package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import sellemex.types.CImage;
import sellemex.types.ImportModel;
import sellemex.types.ProFaceImage;
import sellemex.types.ProFaceImageReader;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

public class SurfaceScanUI extends AbstractUI 
	implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter
{
	public enum FITGroup { NONE, A, B }
	

	////////////////
	// Components //
	////////////////

	protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW; 
	protected JToggleButton m_ROIButton;
	protected JToggleButton m_BeforePaintbrush;
	protected JToggleButton m_AfterPaintbrush;
	protected JToggleButton m_EraserPaintbrush;
	protected JToggleButton m_TrimPaintbrush;
	protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	
	private PMCanvas3D m_Canvas;
	private BranchGroup m_Scene;
	private JTree m_OBTree;
	private Runnable m_OBTreeUpdater;
	
	CImage m_CurrentScan;
	
	
	
	/**
	 * Creates the panel containing settings for
	 * scan region of interest. 
	 */
	protected JPanel createROIControlsPanel()
	{
		JPanel retValue = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		retValue.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		retValue.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		

		JButton currentButton = null;
		int tmp_flexiblyRowButtonCount = 0;		// The amount of buttons currently in the flexible row.
		int tmp_flexibleRowCount = 0;		// Number of flexible rows lined up
	
		Object gLayoutConstraints = null;	// Determines the positioning.
		
		LinkedList buttonList = new LinkedList();
				
		// ---------------------
		// Draw ROI. Toggle button, which activates the general path ROI mode:
		m_ROIButton = (JToggleButton) ButtonFactory.createButton(new AbstractAction()
													{
														@Override
														public void actionPerformed(ActionEvent e)
														{
														    // The paintbrush buttons are cleared before the
														    // null-canvas check, so they are unselected even
														    // when there is no canvas.
														    m_TrimPaintbrush.setSelected(false);
															m_EraserPaintbrush.setSelected(false);
															m_AfterPaintbrush.setSelected(false);
															m_BeforePaintbrush.setSelected(false);

															// Without a canvas, only the button states change.
															if (m_Canvas == null) return;
															if (m_ROIButton.isSelected())
															{
																untoggleModeButtons(m_ROIButton);
																m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
																m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
																m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
															}
															else
															{
																// Deselecting drops the drawn ROI and goes back to
																// VIEW mode.
																m_Canvas.clearROI();
																m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
															}
														}
													},
													ResImg3D.loadIcon("i_prof_drawroi.png"),
													ResImg3D.loadIcon("i_prof_drawroi_s.png"), 
													ResImg3D.loadIcon("i_prof_drawroi_h.png"),
													ResImg3D.TIP_DRAW_ROI, 
													true, 
													null);
		buttonList.add(m_ROIButton);
		
		// ---------------------
		// Clear ROI. Just a plain button:
		currentButton = (JButton) ButtonFactory.createButton(new AbstractAction()
													{
														@Override
														public void actionPerformed(ActionEvent e)
														{
														    m_TrimPaintbrush.setSelected(false);
															m_EraserPaintbrush.setSelected(false);
															m_AfterPaintbrush.setSelected(false);
															m_BeforePaintbrush.setSelected(false);


															if (m_Canvas == null) return;
															m_Canvas.clearROI();
														}
													},
													ResImg3D.loadIcon("i_prof_trimface.png"),
													ResImg3D.loadIcon("i_prof_trimface_s.png"),
													ResImg3D.loadIcon("i_prof_trimface_h.png"),
													ResImg3D.TIP_CLEAR_ROI, 
													false, 
													null);
		
		buttonList.add(currentButton);
		
		/*
		 * 
		 * Adds the buttons to the panel which is returned
		 * also adds some space.
		 * 
		 */
		
		int buttonSpacing = 4;
		
		JPanel ROIPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		UITools.addButtonsToPanel(ROIPanel,
				buttonList,
				UITools.DEFAULT_BUTTONS_PER_ROW);			// Adds the buttons listed above to the panel
				
		ROIPanel.setOpaque(false);
		
		m_ButtonList.add(new String(ResImg3D.L_ROI));
		m_ButtonList.addAll(buttonList);							// Adds all the buttons above into the GUI

		retValue.add(ROIPanel);
		ROIPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);			
		
		return retValue;
	}


	private void showROIOpsNotSupportedError()
	{
		JOptionPane.showMessageDialog(m_DialogOwner, 
				"This image does not support ROI operations.", 
				ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
	}


	protected JPanel createTrimControlsPanel()
	{
		JPanel retValue = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		retValue.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		retValue.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		

		JButton currentButton = null;
		int tmp_flexiblyRowButtonCount = 0;		// The amount of buttons currently in the flexible row.
		int tmp_flexibleRowCount = 0;		// Number of flexible rows lined up
	
		Object gLayoutConstraints = null;	// Determines the positioning.
		
		LinkedList buttonList = new LinkedList();
		
		// ---------------------
		// Trim paintbrush
		
		m_TrimPaintbrush = (JToggleButton)(ButtonFactory.createButton(new AbstractAction()
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
						
								// The other selection tools are turned off so only one ROI tool is
								// active at a time.
								m_BeforePaintbrush.setSelected(false);
								m_EraserPaintbrush.setSelected(false);
								m_AfterPaintbrush.setSelected(false);
								m_ROIButton.setSelected(false);
								if(m_Canvas == null) return;
								if (m_TrimPaintbrush.isSelected())
								{

									untoggleModeButtons(m_TrimPaintbrush);
									m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
									m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
	
									m_Canvas.setROIType(PMCanvas3D.ROIType.TRIM_PAINTBRUSH);

									m_Canvas.setSelectionColor(Color.RED);		// Marking area is with red color.
									// The canvas runs this action to trim with the painted area.
									AbstractAction trimAction = new AbstractAction()						// internal class
									{
										@Override
										public void actionPerformed(ActionEvent e)
										{
											onTrim();
										}
									};
									m_Canvas.setTrimAction (trimAction);
								}
								else
								{
									m_Canvas.clearROI();
									m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
									// Leaving the paintbrush puts the ROI type back to
									// GENERAL_PATH for the drawn-ROI tool.
									m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
								} 

							}
						}, 
						ResImg3D.loadIcon("i_ROI_trim_eraser.png"),
						ResImg3D.loadIcon("i_ROI_trim_eraser_s.png"),
						ResImg3D.loadIcon("i_ROI_trim_eraser_h.png"),
						ResImg3D.TIP_TRIM_PAINTBRUSH, true, null) );				// Toggle button
		buttonList.add(m_TrimPaintbrush);
		
				
		currentButton = (JButton) ButtonFactory.createButton			// Creates the trim button
		(
			new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onTrim();
				}
			},
			ResImg3D.loadIcon("i_prof_trimface.png"),
			ResImg3D.loadIcon("i_prof_trimface_s.png"),
			ResImg3D.loadIcon("i_prof_trimface_h.png"),
			ResImg3D.L_TRIM,
			false,
			null
		);
		
		buttonList.add(currentButton);	// Adds the trim button
		
		/*
		 * 
		 * Creates the reset trim button
		 * 
		 */
		
		currentButton = (JButton) ButtonFactory.createButton
		(
			new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					ControllableShape3D currentShape = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
					if (currentShape == null) return; // No group was active
								        
					SurfaceModel sModel = null;
					// Only shapes whose user data is a SurfaceModel can be reset; anything else is
					// ignored.
					if (currentShape.getUserData() == null || (currentShape.getUserData() instanceof SurfaceModel) == false )
					{
						return;
					}
					else if (currentShape.getUserData() instanceof SurfaceModel)
					{
						sModel = (SurfaceModel) currentShape.getUserData();
					}
							        
					Transform3D currentT3D = new Transform3D();
					currentShape.getTransform(currentT3D);

			        
			        // Reset clears the model's cut, then the dirty state decides whether the
			        // cleared cut is saved, the same way onTrim does.
			        sModel.resetCut();
			        boolean bSaveComponent = false;
			        if (sModel instanceof ProFaceImage)
			        {
			        	bSaveComponent = ((ProFaceImage) sModel).isCutDirty();
			        }
			        else if (sModel instanceof ImportModel)
			        {
			        	bSaveComponent = ((ImportModel) sModel).isCutDirty();
			        }
			        
			        if (bSaveComponent)
			        {
			            // Save component
			    		try 
			    		{
			    			ImageInfo imgInfo = new ImageInfo();
			    			imgInfo.setImageID(sModel.m_ImageID);
							CImage cImg = m_Img3DModule.m_ImagingProxy.getCImage(imgInfo, true, false);
			    			if (cImg != null)
			    			{
			    				// First save the deleted faces as a binary attribute
								byte[] faceCutData = ProFaceImageReader.getDisabledTriangleBitArray(sModel.getDisabledTriangleArray());
								
			    				// Exports the Profile image to the Database.
								if (faceCutData != null)
								{
									int personID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
									ImageAttrib img_attr = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile (
										personID, 
										cImg, 
										300, 
										faceCutData
									);		     

									if (img_attr != null)
				     					cImg.replaceAttribute(img_attr);      

									m_Img3DModule.m_ImagingProxy.updateImage(cImg);
			    				}
			    			}		    					    		
			    		} catch (Exception eee) {
			    			System.out.println("Failed to save disable triangle array");
			    		}																		    						        	
					}
					
                    // The shape is rebuilt exactly as in onTrim, so the reset mesh shows in the
                    // same place and role.
                    String comment = currentShape.getComment();
                    BranchGroup currentBG = null;
                    Group parentGroup = null;
                    int childIndex = 0; 
                    try 
                    {
                    	currentBG = (BranchGroup) currentShape.getParent();
                    	parentGroup = (Group) currentBG.getParent();
                    	childIndex = parentGroup.indexOfChild(currentBG);
                    	parentGroup.removeChild(currentBG);
                    } 
                    catch (Exception ex) {
                    }
                    boolean isCSGroup = currentShape.equals(m_Canvas.getCurrentCS());
                    FITGroup fitGroup = FITGroup.NONE;
					if (getM_GroupA() == currentShape)
						fitGroup = FITGroup.A;
					else if (getM_GroupB() == currentShape)
						fitGroup = FITGroup.B;

					// This will make the ControllableShape3D to stop caring about old
					// ImageData cache. Reset is not necessary.
					currentShape.setUserData(null);
					
					// Insert new updated, trimmed group. Do not reset ImageData...
					
					Group insertedGroup = getImageBranchGroup(sModel,
															currentT3D,
	                                                        null,
	                                                        fitGroup,
	                                                        isCSGroup,
	                                                        true,
	                                                        comment);
					parentGroup.insertChild(insertedGroup, childIndex);
					
					// Here the tree refresh happens before the overlay update, while onTrim does
					// it last.
					if (m_OBTree != null && m_OBTree.isVisible())
						SwingUtilities.invokeLater(m_OBTreeUpdater);
					
					if (sModel instanceof ProFaceImage && isCSGroup)
					{
						ProFaceImage pfi = (ProFaceImage) sModel; 
						
			        	Overlay ovl = m_ImageController.getOverlay (1);
			        	if (ovl != null && ovl.getPfImageID() == m_CurrentScan.getImageID())
			        	{
			        		try
			        		{
			        			boolean [] aFaceMarks = pfi.getDisabledTriangleArray();
			        			if (aFaceMarks != null)
			        			{
									// Exports the Profile image to the Database.
									byte[] faceCutData = ProFaceImageReader.getDisabledTriangleBitArray(
										pfi.getGridWidth(), // Image width
										pfi.getGridHeight(), // Image Height
										aFaceMarks);
									if (faceCutData != null)
									{
										int personID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
										ImageAttrib img_attr = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile (
											personID, 
											m_CurrentScan, 
											300, 
											faceCutData
										);		     
										
										if (img_attr != null)
					     					m_CurrentScan.replaceAttribute(img_attr);      
				    				}
			        			}
			        		}
			        		catch(Exception ex)
			        		{
			        		}			        		
							
			        		if (m_RendererPanel != null)
			        		{
				        		m_RendererPanel.deleteOverlay(ovl, false);
				        		m_RendererPanel.addOverlay(ovl, true);		
				        		m_RendererPanel.update();
			        		}
			        	}
					}
				}
			},
			ResImg3D.loadIcon("i_prof_trimreset.png"),
			ResImg3D.loadIcon("i_prof_trimreset_s.png"),
			ResImg3D.loadIcon("i_prof_trimreset_h.png"),
			ResImg3D.TIP_RESET_TRIM,
			false,
			null			
		);
		buttonList.add(currentButton);							// Adds restore cut button
		
				
		int buttonSpacing = 4;
		
		JPanel ROIPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		UITools.addButtonsToPanel(ROIPanel,
				buttonList,
				UITools.DEFAULT_BUTTONS_PER_ROW);			// Adds the buttons listed above to the panel
				
		ROIPanel.setOpaque(false);
		
		m_ButtonList.add(new String(ResImg3D.L_TRIM));
		m_ButtonList.addAll(buttonList);

		retValue.add(ROIPanel);
		ROIPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);			
		
		return retValue;
	}
	
	
	
	/**
	 * Trims the selected shape, or the only shape in the scene. For a ProFaceImage it uses the
	 * drawn or painted ROI, for an ImportModel the STL trim, then it saves the cut and replaces
	 * the shape's scene group.
	 */
	public void onTrim()
	{
		ControllableShape3D currentShape = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);

		if (currentShape == null)												// Nothing to trim if nothing is selected.
			return; // No group was active
        
		SurfaceModel sModel = null;
		if (currentShape.getUserData() == null || (currentShape.getUserData() instanceof SurfaceModel) == false )
		{
			return;
		}
		else if (currentShape.getUserData() instanceof SurfaceModel)
		{
			sModel = (SurfaceModel) currentShape.getUserData();
		}
		
        
        // Models without ROI support get a warning and are left unchanged.
        if (sModel.getSupportsROIOperations() == false)
        {
        	showROIOpsNotSupportedError();
        	return;
        }
        
		
		int [] iCutTriangles = null;	// List of triangles which are not cut and 
										// form indices onto the mesh nodes.
		boolean [] aCutArray = null;

		Transform3D currentT3D = new Transform3D ();
		currentShape.getTransform(currentT3D);
		// The ImportModel branch needs the shape transform combined with the shape's offset, while
		// the ProFaceImage branch uses currentT3D alone.
		Transform3D tfmPICS = new Transform3D(currentT3D);
		tfmPICS.mul(currentShape.m_TfxOffset);
        if (sModel instanceof ProFaceImage)
        {										// Separate action when trimming scan image
        	int [] indices = sModel.getIndices();
	        Point3d [] nodes = sModel.getMesh ();
	    	
	        // Without the paintbrush, triangles inside the drawn ROI are collected over repeated
	        // passes; with it, one painted-ROI query is made.
	        if (m_TrimPaintbrush.isSelected() == false)								// Goes in if the paintbrush is not selected
	        {
	        	// Sized to the full index count, enough for every triangle cut across all passes,
	        	// because the whole-mesh check returns before everything is collected. Example:
	        	// 900 indices, first pass cuts 300, second 120, so collected ends at 420.
	        	int [] iTempTriangles = new int [indices.length];
	        	int collected = 0;
	        	boolean bContinue = true;
	        	do
	        	{
	        		Point3d eye = null;
	        		iCutTriangles = m_Canvas.getTrianglesWithinROI(indices, nodes, eye, currentT3D, true, false);
	                if (iCutTriangles.length == 0)
	                	bContinue = false;
	                // If one pass selects every remaining index, trimming would leave an empty
	                // mesh, so the method warns and returns before cutData is called.
	                if (indices.length == iCutTriangles.length)
	                	{	// Do not allow the whole mesh to be removed!
	                    	JOptionPane.showMessageDialog(m_DialogOwner, 
	                    			"All triangles can't be removed from mesh.", 
			 					  	ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
	                 	return;
	                	}
	                System.arraycopy(iCutTriangles, 0, iTempTriangles, collected, iCutTriangles.length);
	                collected += iCutTriangles.length;
	                // The shrunken array is refilled from getTrianglesOutsideROI, so the next pass
	                // tests only triangles not yet collected; the loop ends when a pass finds
	                // nothing inside the ROI or the canvas reports no outside list.
	                indices = new int[indices.length - iCutTriangles.length];
	                if (m_Canvas.getTrianglesOutsideROI() != null)
	                	System.arraycopy(m_Canvas.getTrianglesOutsideROI(), 0, indices, 0, indices.length);
	                else
	                	bContinue = false;
	        	} while (bContinue);
	        	
	        	iCutTriangles = new int [collected];
	        	System.arraycopy(iTempTriangles, 0, iCutTriangles, 0, collected);
	        }
	        else
	        {
	        	iCutTriangles = m_Canvas.getTrianglesWithinPaintedROI(indices, nodes, null, currentT3D);
	        }
	    
	        sModel.cutData(iCutTriangles);						// Marks the selected triangles as removed
        }
        else if (sModel instanceof ImportModel)
        {
        	int [] indices = sModel.getIndices();
        	Point3f [] nodes = sModel.getNodes();
        	
        	boolean bCutInsideROI = false;
        	// The paintbrush marks triangles to remove inside the ROI; otherwise the canvas is
        	// asked with bCutInsideROI false.
        	if (m_TrimPaintbrush.isSelected())
        	{
				bCutInsideROI = true;
        	}
	    	
        	final boolean [] aOldCut = sModel.getDisabledTriangleArray();
        	aCutArray = m_Canvas.getTrimmedSTL(indices, nodes, tfmPICS, bCutInsideROI);
        	
        	// New cut flags are merged into the existing disabled array so earlier trims stay
        	// removed; if the old array is null or a different length, the merge is skipped and
        	// that array is stored unchanged.
        	if (aOldCut != null && aOldCut.length == aCutArray.length)
        	{
        		for (int iFace = 0; iFace < aOldCut.length; iFace++)
        		{
        			if (aCutArray[iFace] == true)
        				aOldCut[iFace] = true;
        		}
        	}
        	// This check runs after getTrimmedSTL but before setDisabledTriangleArray, so a trim
        	// that would remove every triangle leaves the model unchanged.
        	if (m_Canvas.getTriangleCountOutsideROI() == 0)
        	{   // Do not allow the whole mesh to be removed!
	        	JOptionPane.showMessageDialog(m_DialogOwner, 
	        			"All triangles can't be removed from mesh.", 
 					  	ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
		        return;
        	}

        	sModel.setDisabledTriangleArray(aOldCut);
        }
		
        boolean bSaveComponent = false;
        if (sModel instanceof ProFaceImage)
        {
        	bSaveComponent = ((ProFaceImage) sModel).isCutDirty();
        }
        else if (sModel instanceof ImportModel)
        {
        	bSaveComponent = ((ImportModel) sModel).isCutDirty();
        }
        
        // The cut is saved only if the model reports it as dirty; failures are printed and
        // ignored, so the scene is still rebuilt.
        if (bSaveComponent)
        {
            // Save component
    		try 
    		{
    			ImageInfo imgInfo = new ImageInfo();
    			imgInfo.setImageID(sModel.m_ImageID);
				CImage cImg = m_Img3DModule.m_ImagingProxy.getCImage(imgInfo, true, false);
    			if (cImg != null)
    			{
    				// First save the deleted faces as a binary attribute
					byte[] faceCutData = ProFaceImageReader.getDisabledTriangleBitArray(sModel.getDisabledTriangleArray());
					
    				// Exports the Profile image to the Database.
					if (faceCutData != null)
					{
						int personID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
						ImageAttrib img_attr = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile (
							personID, 
							cImg, 
							300, 
							faceCutData
						);		     

						if (img_attr != null)
	     					cImg.replaceAttribute(img_attr);      

						m_Img3DModule.m_ImagingProxy.updateImage(cImg);
    				}
    			}		    					    		
    		} catch (Exception eee) {
    			System.out.println("Failed to save disable triangle array");
    		}
        	
		}
        
        String comment = currentShape.getComment();
        BranchGroup currentBG = null;
        Group parentGroup = null;
        int childIndex = 0; 
        try 
        {
        	// The shape's BranchGroup is detached and its position is remembered, so the rebuilt
        	// group can go back at the same child index and the scene order is kept. Any failure
        	// here is swallowed, which leaves parentGroup null.
        	currentBG = (BranchGroup) currentShape.getParent();
        	parentGroup = (Group) currentBG.getParent();
        	childIndex = parentGroup.indexOfChild(currentBG);
        	parentGroup.removeChild(currentBG);
        } 
        catch (Exception e) {}
        // The coordinate-system and fit-group roles are read before setUserData(null) and passed
        // to the rebuilt group, so the replacement keeps the same role as the old shape.
        boolean isCSGroup = currentShape.equals(m_Canvas.getCurrentCS());
        FITGroup fitGroup = FITGroup.NONE;
		if (getM_GroupA() == currentShape)
			fitGroup = FITGroup.A;
		else if (getM_GroupB() == currentShape)
			fitGroup = FITGroup.B;

		// This will make the ControllableShape3D to stop caring about old
		// ImageData cache. Reset is not necessary.
		currentShape.setUserData(null);
		
		// Insert new updated, trimmed group. Do not reset ImageData...
		
		Group insertedGroup = getImageBranchGroup(sModel,
												currentT3D,
                                                null,
                                                fitGroup,
                                                isCSGroup,
                                                true,
                                                comment);
		// The new group goes in at the index the old group had; if detaching failed, childIndex is
		// still 0.
		parentGroup.insertChild(insertedGroup, childIndex);
		
		if (sModel instanceof ProFaceImage && isCSGroup)
		{
			ProFaceImage pfi = (ProFaceImage) sModel; 
			
        	Overlay ovl = m_ImageController.getOverlay (1);
        	// The overlay attribute is saved again only when overlay 1 belongs to the current
        	// scan. Deleting and re-adding it makes the renderer pick up the new cut.
        	if (ovl != null && ovl.getPfImageID() == m_CurrentScan.getImageID())
        	{
        		try
        		{
        			boolean [] aFaceMarks = pfi.getDisabledTriangleArray();
        			if (aFaceMarks != null)
        			{
						// Exports the Profile image to the Database.
						byte[] faceCutData = ProFaceImageReader.getDisabledTriangleBitArray(
							pfi.getGridWidth(), // Image width
							pfi.getGridHeight(), // Image Height
							aFaceMarks);
						if (faceCutData != null)
						{
							int personID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
							ImageAttrib img_attr = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile (
								personID, 
								m_CurrentScan, 
								300, 
								faceCutData
							);		     
							
							if (img_attr != null)
		     					m_CurrentScan.replaceAttribute(img_attr);      
	    				}
        			}
        		}
        		catch(Exception ex)
        		{
        		}			        		
				
        		if (m_RendererPanel != null)
        		{
	        		m_RendererPanel.deleteOverlay(ovl, false);
	        		m_RendererPanel.addOverlay(ovl, true);		
	        		m_RendererPanel.update();
        		}
        	}
		}
		// The object tree is refreshed later on the event thread, and only when it exists and is
		// visible.
		if (m_OBTree != null && m_OBTree.isVisible())
			SwingUtilities.invokeLater(m_OBTreeUpdater);
	}
	
	
	
	/**
	 * Same as the seven-argument variant,
	 * with false passed as its sixth argument.
	 */
	protected BranchGroup getImageBranchGroup(SurfaceModel model,
			   								Transform3D t3d,
			   								Color3f[] color3fs,
			   								FITGroup fitGroup,
			   								boolean touchable,
			   								String comment)
	{
		return getImageBranchGroup(model, t3d, color3fs, fitGroup, touchable, false, comment);
	}
	

}
