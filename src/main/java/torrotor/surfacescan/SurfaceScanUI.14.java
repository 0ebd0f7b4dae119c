package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import com.taltalor.jicp.JICP;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.Background;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ProgressMonitor;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Model2D;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.SlicePanel;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import sellemex.typesg.ViewAttrib;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener,ModuleChangeListener,IFittingReporter
{
	protected JPanel 					m_LowerRightPanel;
	
	protected FittingSettingsDlg		m_FittingSettingsDlg;

	protected LinkedList<Object>		m_ButtonList = new LinkedList<Object>();

	private PMCanvas3D 					m_Canvas;
	
	private	DirectionalLight			m_Light1;
	private Background					m_Background;
	
	Vector3d 							m_EulerAngles = new Vector3d();

	DecimalFormat						m_FitDecFormat = new DecimalFormat("0.000");

	JICP								m_JICP = null;
	
	Component							m_OldGlassPane = null;
	
	ProgressMonitor						m_ProgressMonitor = null;
	
	int									m_Progress = 0;
	
	private ControllableShape3D			m_GroupA = null;
	private ControllableShape3D			m_GroupB = null;

	private CameraView					m_Camera1 = null;					
	private CameraView					m_Camera2 = null;
	private CameraView					m_Camera3 = null;					
	private CameraView					m_Camera4 = null;
	
	private ImageComponent2D			m_BlackBackground;
	
	private ImageComponent2D			m_GradientBackground;

	
	/**
	 * Builds menu items for surface-scan views; with addRemove each item deletes its view,
	 * otherwise it selects it. Items are added in the group order user, TA, R, L, with a separator
	 * only between non-empty groups.
	 */
	public void setViews(LinkedList<CView3d> viewList, JPopupMenu theMenu, boolean addRemove)
	{
		JRadioButtonMenuItem 	btn;
		String 					btnName = null;
		String 					tmpName;
		Hashtable 				menuItems = new Hashtable();
		Vector 					vect = null;
		String 					groupName = null;
		boolean 				viewAttr = false;
		
		for (final CView3d view : viewList)
		{
			viewAttr = false;
			
			// Type 4 names are split on ':' and need at least three tokens, for example "3:TA:12"
			// gives "3 <axial label>: 12"; fewer tokens throw ArrayIndexOutOfBoundsException.
			if (view.getViewType() == 4)
			{
				String[] tokens = view.getViewName().split(":");
				
				tmpName = tokens[1];
				
				// The TA test comes first, so a second token of exactly "TA" is never treated as a
				// left or right view, even though it does not end in L or R.
				if (tmpName.equals("TA"))
				{
					groupName = "TA";
					
					btnName = tokens[0] + " " + ResImg3D.L_AXIAL + ": " + tokens[2];
					
					viewAttr = true;
				}
				else if (tmpName.endsWith("L"))
				{
					groupName = "L";
					
					btnName = tokens[0] + " Left: " + tokens[2];
					
					viewAttr = true;
				}
				else if (tmpName.endsWith("R"))
				{
					groupName = "R";
					
					btnName = tokens[0] + " Right: " + tokens[2];
					
					viewAttr = true;
				}
			}
			else if (view.getViewType() == 1)
			{
				// groupName is set before the key check, but an item is only made when the second
				// token equals this UI's key "S".
				groupName = "user";
				
				String[] tokens = view.getViewName().split(":");
				
				if (tokens.length > 1)
				{
					if (tokens[1].equals(getUIKey()))
					{
						btnName = tokens[0];
						
						viewAttr = true;
					}
				}
			}
			
			// Views of other types, or whose names match no group, get no menu item.
			if (viewAttr == false)
				continue;
			
			if (addRemove)
			{
				AbstractAction actionDeleteView = new AbstractAction(btnName)
				{
					public void actionPerformed(ActionEvent evt)
					{
						deleteView(view);
					}
				};
				
				btn = new JRadioButtonMenuItem(actionDeleteView);
			}
			else
			{
				AbstractAction actionSetView = new AbstractAction(btnName)
				{
					public void actionPerformed(ActionEvent evt)
					{
						setView(0, view, true, true);
					}
				};
				
				btn = new JRadioButtonMenuItem(actionSetView);
			}

			if (groupName != null)
			{
				if (!menuItems.containsKey(groupName))
				{
					vect = new Vector();
					
					menuItems.put(groupName, vect);
				}
				else
					vect = (Vector) menuItems.get(groupName);

				vect.add(btn);
			}
		}
		
		boolean separator = true;
		
		groupName = "user";
		
		if (menuItems.containsKey(groupName))
		{
			vect = (Vector) menuItems.get(groupName);
			
			Iterator iter = vect.iterator();
			
			while (iter.hasNext())
			{
				theMenu.add((JMenuItem) iter.next());
			}
			
			separator = false;
		}
		
		groupName = "TA";
		
		if (menuItems.containsKey(groupName))
		{
			if (!separator)
				theMenu.addSeparator();
			
			vect = (Vector) menuItems.get(groupName);
			
			Iterator iter = vect.iterator();
			
			while (iter.hasNext())
			{
				theMenu.add((JMenuItem) iter.next());
			}
			
			separator = false;
		}

		groupName = "R";
		
		if (menuItems.containsKey(groupName))
		{
			if (!separator)
				theMenu.addSeparator();
			
			vect = (Vector) menuItems.get(groupName);
			
			Iterator iter = vect.iterator();
			
			while (iter.hasNext())
			{
				theMenu.add((JMenuItem) iter.next());
			}
			
			separator = false;
		}
		
		groupName = "L";
		
		if (menuItems.containsKey(groupName))
		{
			if (!separator)
				theMenu.addSeparator();
			
			vect = (Vector) menuItems.get(groupName);
			
			Iterator iter = vect.iterator();
			
			while (iter.hasNext())
			{
				theMenu.add((JMenuItem) iter.next());
			}
			
			separator = false;
		}		
	}
	
	public void onMeasureMode(boolean activated, int cubeID)
	{
	}
	
	/**
	 * Only type-4 views trigger updateViews after removal; other view types are removed without
	 * refreshing.
	 */
	public void deleteView(CView3d view)
	{
		m_ImageController.removeVoxelCubeView(0, view.getViewName());
		
		if (view.getViewType() == 4)
		updateViews();		
	}

	public Model2D getCurrentModel2D()
	{
		return m_CurrentModel2D;
	}

	public void deleteCurrentModel2D()
	{
		if (m_CurrentModel2D != null)
		{
			if (m_CurrentModel2D.viewType())
			deleteView(m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber()));	
		}
	}

	public void setGenerationState(boolean state)
	{
		
	}
	
	public LinkedList<ViewAttrib> getViewAttributes(int cubeID, boolean measure)
	{
		return null;
	}

	public void reportIntermediateResult(int iteration, double mse, Matrix4d TMatrix)
	{
		if ((TMatrix!=null) && (TMatrix.determinant() != 0.0))
		{
			// Only an invertible matrix is applied; a zero determinant leaves group A's pose and
			// the stored surface parameters unchanged for this iteration.
			Transform3D tx3d = new Transform3D(TMatrix);
			
			// Total transformation
			tx3d.mulInverse(getM_GroupA().getGeometryTfx());
			
			Matrix4d matrix = new Matrix4d();
			
			tx3d.get(matrix);
			getM_GroupA().setMatrix(matrix);
			
			SurfaceModel sm = null;
			
			if ((getM_GroupA().getUserData() != null) && (getM_GroupA().getUserData() instanceof SurfaceModel))
			{
				sm = (SurfaceModel)getM_GroupA().getUserData();
			}
			
			// Translation comes from the fourth column (m03, m13, m23) and rotation from the Euler
			// angles, so the stored parameters can rebuild the same matrix.
			MatrixOp.getEulerAngles(matrix, m_EulerAngles);
			
			// sm stays null when group A's user data is not a SurfaceModel, and this call then
			// throws.
			if (sm.getSurfaceParams()!=null)
			{
				sm.getSurfaceParams().setX(matrix.m03);
				sm.getSurfaceParams().setY(matrix.m13);
				sm.getSurfaceParams().setZ(matrix.m23);
				
				sm.getSurfaceParams().setRotX(m_EulerAngles.x);
				sm.getSurfaceParams().setRotY(m_EulerAngles.y);
				sm.getSurfaceParams().setRotZ(m_EulerAngles.z);
			}
		}

		if (m_ProgressMonitor != null)
		{
			// Once cancelled, the monitor is dropped, so later iterations neither cancel again nor
			// advance progress.
			if (m_ProgressMonitor.isCanceled() && (m_JICP != null))
			{
				m_JICP.cancel();
				
				m_OldGlassPane.setVisible(false);
				
				m_ProgressMonitor = null;
			}
			else
			{
				// m_Progress rises by one per reported iteration and is never reset here, so a
				// second fit carries on from the count of the first.
				m_ProgressMonitor.setNote("Iteration " + String.valueOf(iteration) + "/" + String.valueOf(m_FittingSettingsDlg.getMaxIterations()));
				
				m_Progress++;
				
				m_ProgressMonitor.setProgress(m_Progress);
			}
		}		
	}
	
	public void reportFinalResult(int iteration, double mse, Matrix4d TMatrix)
	{
		if (m_ProgressMonitor != null)
		{
			m_ProgressMonitor.close();
		}
		
		// Unlike reportIntermediateResult, TMatrix is not null-checked here, so a null final
		// matrix throws before the result dialog is shown and the glass pane is never hidden.
		if (TMatrix.determinant() != 0.0)
		{
			SurfaceModel sm = null;
			
			Transform3D tx3d = new Transform3D(TMatrix);
			
			// Total transformation
			tx3d.mulInverse(getM_GroupA().getGeometryTfx());
			
			Matrix4d matrix = new Matrix4d();
			
			tx3d.get(matrix);
			getM_GroupA().setMatrix(matrix);
			
			if ((getM_GroupA().getUserData() != null) && (getM_GroupA().getUserData() instanceof SurfaceModel))
			{
				sm = (SurfaceModel)getM_GroupA().getUserData();
			}
			
			MatrixOp.getEulerAngles(matrix, m_EulerAngles);
			
			if (sm.getSurfaceParams()!=null)
			{	
				sm.getSurfaceParams().setX(matrix.m03);
				sm.getSurfaceParams().setY(matrix.m13);
				sm.getSurfaceParams().setZ(matrix.m23);
				
				sm.getSurfaceParams().setRotX(m_EulerAngles.x);
				sm.getSurfaceParams().setRotY(m_EulerAngles.y);
				sm.getSurfaceParams().setRotZ(m_EulerAngles.z);
			}
		}
		
		// The MSE is read from m_JICP rather than from the mse argument, so m_JICP must still be
		// set when the final result arrives.
		JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_FITTING_READY + ", " + ResImg3D.MSG_MSE + ": " + m_FitDecFormat.format(m_JICP.getMSEError()), ResImg3D.MSG_FITTING_RESULT, JOptionPane.INFORMATION_MESSAGE);
		
		m_OldGlassPane.setVisible(false);

		// The monitor was already closed above; this block only clears the reference so that late
		// intermediate reports are ignored.
		if (m_ProgressMonitor != null)
		{
			m_ProgressMonitor.close();
			
			m_ProgressMonitor = null;
		}		
	}
	
	public LinkedList getPopupButtonList()
	{
		return m_ButtonList;
	}
	
	public ActionController getController()
	{
		return m_Controller;
	}
	
	public String getUIKey()
	{
		return "S";
	}
	
	public void setView(int cubeID, CView3d view, boolean update, boolean releaseRend)
	{
	}
	
	/**
	 * Always returns null; the snapshot is stored asynchronously as a new layer in the 3D module
	 * rather than handed back to the caller.
	 */
	public LinkedList<CDecodedImage> onProfaceQuickshot(final BufferedImage bImage)
	{
		if (bImage == null)
		{
			System.out.println("SurfaceScanUI:onProfaceQuickshot:null image");
			
			return null;
		}
		
		// Waits for any earlier snapshot thread so that two threads never share m_PrintedCDimages
		// at once.
		if ((m_GeneratePrintImages != null) && (m_GeneratePrintImages.isAlive()))
		{
			try{	m_GeneratePrintImages.join();	}catch(InterruptedException ie){}
		}
		
		m_GeneratePrintImages = new Thread(new Runnable()
		{
			public void run()
			{
				m_PrintedCDimages = new LinkedList<CDecodedImage>();

				CDecodedImage 	cdImg;
				CImage 			img = new CImage(new ImageInfo(), null);
				ImageInfo 		info = new ImageInfo(img.getImageInfo());
				
				info.setImageID(0);
				info.setImageType(4);
				info.setImageSubType(2);
				// The canvas scale is truncated to an int for the pixel size, so a scale such as
				// 0.8 is stored as 0.
				info.setPixelSize((int)m_Canvas.getScaleFor2DSnapshot());

				CImage myImg = new CImage(info, null);
				
				myImg.setAttributes(img.cloneAttributes());
				myImg.replaceAttribute(8, img.getImageInfo().getImageID());
				myImg.replaceAttribute(190, 13);
				myImg.setImageParams(img.getImageParams());
				
				cdImg = new CDecodedImage(myImg);
				cdImg.setImage(bImage);
				
				m_PrintedCDimages.add(cdImg);

				// add image in 3d module as a new layer
				m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, true, false);

				// The list is cleared after processing, so the field is non-null only while this
				// thread runs.
				m_PrintedCDimages = null;
			}
		});

		m_GeneratePrintImages.start();

		// wait for the image generating thread to stop, at most about 9 sec
		new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						for (int i=10;i<99;i++)
						{
							Thread.sleep(100);
							
							if ((m_GeneratePrintImages == null) || (!m_GeneratePrintImages.isAlive()))
								break;
						}
					}
					catch(Exception e){}
				}
			}
		).start();
		
		return null;
	}
	
	protected ArrayList<Integer> getVisiblePanelPositions(String ID)
	{
		return null;
	}

	public void actionModeChangePerformed(ActionModeChangeEvent moe)
	{
		super.actionModeChangePerformed(moe);
		
		int		eid = moe.getID();
		
		moe.on();
		
		switch(eid)
		{
			// Event 70 carries a PMCanvas3D as its source, whose snapshot is stored as a 2D image.
			case 70:
				PMCanvas3D canvas = (PMCanvas3D) moe.getSource();
				
				onProfaceQuickshot(canvas.getSnapShot());

				break;
		}
	}

	public void moduleChangePerformed(ModuleChangeEvent moe)
	{
		int eid = moe.getID();

		moe.on();
		
		switch(eid)
		{
			// Event 3 is a module switch: the renderer panel is attached to this UI only when the
			// switched-to key is "S", and detached otherwise.
			case 3:
				m_Controller.setDefaultEditState(getUIKey());

				m_CurrentModel2D = null;

				String moduleName = moe.getModuleKey();
				
				if (m_RendereringEnabled && m_ImageController.imageAvailable())
				{
					if (getUIKey().equals(moduleName))
					{
						m_LowerRightPanel.add(m_RendererPanel);
						
						m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
							
						m_Selected = true;
						
						m_Controller.setGenerationState(getUIKey(), true);
						
						// Sizes are set only on the first visit with rendering and an image
						// available; without them the flag is still cleared, so setSizes is then
						// skipped later.
						if (m_FirstVisit)
						{
							setSizes();
							
							m_FirstVisit = false;
						}
						
						m_RendererPanel.setCanvasSize(new Dimension(300,300));
							
						updateRendButtonStates();
						
						updateRendSliderValues();
						
						m_ProfaceObjGrp.updateProfaceButtonStates();
						
						updateRenderingPlaneVisibility();

						if (m_RendThresholdSlider != null)
							m_RendThresholdSlider.requestFocus();
					}
					else
					{
						m_Selected = false;
						
						m_Controller.setGenerationState(getUIKey(), false);
							
						m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
						
						m_LowerRightPanel.remove(m_RendererPanel);					
					}
				}
				else
				{
					if (getUIKey().equals(moduleName))
					{
						if (m_FirstVisit)
						{
							m_FirstVisit = false;
						}
					}
				}
				
				break;
		}
	}
	
	public void imageChangePerformed(ImageChangeEvent ie) 
	{
		int id = ie.getID();
		
		// On event 3 for cube 0, the proface elements are cleared and the proface group is
		// refreshed with no data.
		if ((id == 3) && (ie.getCubeId() == 0))
		{
			m_ImageController.clearProfaceElements();
			
			m_ProfaceObjGrp.updateProfaces(null);
		}
	}

	protected void updateRenderingPlaneVisibility()
	{
		m_RendererPanel.onClearAllPlanes();
		
		m_RendererPanel.update();
	}

	/**
	 * Takes snapshots from four camera angles (90, 45, -90, -45), aiming the light along each
	 * camera's view direction. During capture the background is black and the light is turned;
	 * both are restored afterwards.
	 */
	protected void setPrintablePanels()
	{
		Transform3D t3d1 = m_Canvas.getCameraTfx(90, 0);
		Transform3D t3d2 = m_Canvas.getCameraTfx(45, 0);
		Transform3D t3d3 = m_Canvas.getCameraTfx(-90, 0);
		Transform3D t3d4 = m_Canvas.getCameraTfx(-45, 0);
		
		m_Camera1.getViewPlatformTransformGroup().setTransform(t3d1);
		m_Camera2.getViewPlatformTransformGroup().setTransform(t3d2);
		m_Camera3.getViewPlatformTransformGroup().setTransform(t3d3);
		m_Camera4.getViewPlatformTransformGroup().setTransform(t3d4);
		
		Point panoPoint = m_Canvas.getLocationOnScreen();
		
		Dimension panoSize = m_Canvas.getSize();
		
		m_Background.setImage(m_BlackBackground);
		
		Vector3f vec3fPanoLight1 = new Vector3f();
		
		// Saves the main light direction so it can be put back once the four camera snapshots are
		// done.
		m_Light1.getDirection(vec3fPanoLight1);
		
		m_Canvas.generateSnapShot(m_Canvas, panoPoint, panoSize, m_Canvas.getView());
		
		Vector3f vec3fLight1 = new Vector3f(0.0f,0.0f,-1.0f);
		
		t3d1.transform(vec3fLight1);
		
		m_Light1.setDirection(vec3fLight1);
		
		m_Camera1.getCanvas3D().generateSnapShot(m_Canvas, panoPoint, panoSize, m_Camera1.getView());

		vec3fLight1 = new Vector3f(0.0f,0.0f,-1.0f);
		
		t3d2.transform(vec3fLight1);
		
		m_Light1.setDirection(vec3fLight1);
		
		m_Camera2.getCanvas3D().generateSnapShot(m_Canvas, panoPoint, panoSize, m_Camera2.getView());

		vec3fLight1 = new Vector3f(0.0f,0.0f,-1.0f);
		
		t3d3.transform(vec3fLight1);
		
		m_Light1.setDirection(vec3fLight1);
		
		m_Camera3.getCanvas3D().generateSnapShot(m_Canvas, panoPoint, panoSize, m_Camera3.getView());

		vec3fLight1 = new Vector3f(0.0f,0.0f,-1.0f);
		
		t3d4.transform(vec3fLight1);
		
		m_Light1.setDirection(vec3fLight1);
		
		m_Camera4.getCanvas3D().generateSnapShot(m_Canvas, panoPoint, panoSize, m_Camera4.getView());
		
		m_Background.setImage(m_GradientBackground);
		
		m_Light1.setDirection(vec3fPanoLight1);
		
		m_ViewSaveDlg.setActionController(m_Controller);
		
		// Panel groups are added in angle order 90, 45, main canvas, -45, -90, which differs from
		// the camera numbering.
		if (m_RendererPanel != null)
		{
			IPrintablePanel [] grpArr = new IPrintablePanel[1];
			
			grpArr[0] = m_Camera1.getCanvas3D();
			
			m_ViewSaveDlg.addPanelGroup(grpArr, 1, true, false, true, false);

			grpArr = new IPrintablePanel[1];
			grpArr[0] = m_Camera2.getCanvas3D();
			
			m_ViewSaveDlg.addPanelGroup(grpArr, 1, true, false, true, false);
			
			grpArr = new IPrintablePanel[1];
			grpArr[0] = m_Canvas;
			
			m_ViewSaveDlg.addPanelGroup(grpArr, 1, true, false, true, false);
			
			grpArr = new IPrintablePanel[1];
			grpArr[0] = m_Camera4.getCanvas3D();
			
			m_ViewSaveDlg.addPanelGroup(grpArr, 1, true, false, true, false);
			
			grpArr = new IPrintablePanel[1];
			grpArr[0] = m_Camera3.getCanvas3D();
			
			m_ViewSaveDlg.addPanelGroup(grpArr, 1, true, false, true, false);
		}
		
		m_ViewSaveDlg.setupDialog();	
	}
	
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
	}

	/**
	 * DIR_Y is not accepted here although getSlice accepts it; it throws IllegalArgumentException.
	 */
	public SlicePanel getPanel(Object dir)
	{
		if (dir == CubeOrientation.DIR_X)
			return null;
		else
		if (dir == CubeOrientation.DIR_Z)
			return null;
		
		throw new IllegalArgumentException();
	}
	
	public int getSlice(Object dir)
	{
		if (dir == CubeOrientation.DIR_X)
			return 0;
		else
		if (dir == CubeOrientation.DIR_Y)
			return 0;
		else
		if (dir == CubeOrientation.DIR_Z)
			return 0;
		
		throw new IllegalArgumentException();
	}

	public int getHelpCode()
	{
		return 0;
	}

	public void setM_GroupA(ControllableShape3D m_GroupA)
	{
		this.m_GroupA = m_GroupA;
	}

	public ControllableShape3D getM_GroupA()
	{
		return m_GroupA;
	}

	public void setM_GroupB(ControllableShape3D m_GroupB)
	{
		this.m_GroupB = m_GroupB;
	}

	public ControllableShape3D getM_GroupB()
	{
		return m_GroupB;
	}

	/**
	 * Stores tfx as the translation and Euler rotation of overlay 1. If the update throws, the
	 * renderer still shows the unsaved copy.
	 */
	public void saveOverlayOffset(Matrix4d tfx)
	{
		Overlay activeOverlay = m_ImageController.getOverlay(1);
		
		if (activeOverlay != null)
		{
			Vector3d eAngles = new Vector3d();
			
			MatrixOp.getEulerAngles(tfx, eAngles);
			
			Overlay tempOverlay = new Overlay(activeOverlay);
			
			tempOverlay.setX(tfx.m03);
			tempOverlay.setY(tfx.m13);
			tempOverlay.setZ(tfx.m23);
			
			tempOverlay.setRotX(eAngles.x);
			tempOverlay.setRotY(eAngles.y);
			tempOverlay.setRotZ(eAngles.z);
			
			try
			{
				tempOverlay = m_Img3DModule.m_ImagingProxy.updateOverlay(activeOverlay, tempOverlay);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.out);

				String detail = ex.getMessage();
				
				RxLogWriter.writeLogMsg("SurfaceScanUI:saveOverlayOffset() - Failed to save offset for active overlay (overlay_id=" + String.valueOf(activeOverlay.getOverlayID()) + ") - " + detail , true);
			}
			
			if (m_RendererPanel != null)
			{
				m_RendererPanel.updateOverlay(tempOverlay, true);
			}
		}
		else
		{
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_RENDERING_IMAGE_HAS_NO_OVERLAY, ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);
		}
	}	
}
