package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.ImportModel;
import sellemex.types.ProFaceImage;
import sellemex.types.ProFaceImageReader;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfaceParams;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter
{
	
	public BranchGroup createSceneGraph(BranchGroup objRoot) 
	{
		// Objects are moved along their own axes rather than world axes.
		ControllableShape3D.setAxisControlMode(ControllableShape3D.AxisControlMode.OBJECT);
		
		// Create a switch to control the visibility of the control widget
		m_ControlWidgetSwitch = ControllableShape3D.getControlWidget();
		objRoot.addChild(m_ControlWidgetSwitch);

		m_T3d = new Transform3D();
		// The rotation is built but not applied to the root transform
		Transform3D TVominousReset = new Transform3D();

		TVominousReset.setRotation(new AxisAngle4d(0.57,0.57,-0.57,Math.PI/4.0));
		m_T3d.mul(m_Translation);
		// Create a transform group node to scale and position the object.
		m_RootTG = new TransformGroup(m_T3d);
		m_RootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_RootTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		objRoot.addChild(m_RootTG);

		//Bound the lights by the bounding sphere
		BoundingSphere bounds =
		new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
		
		// Set up the directional light
		Color3f ambientColor = new Color3f(.75f, .75f, .75f);
		Vector3f lightDirection  = new Vector3f(0.0f, 0.0f, -1.0f);
		
		m_Light1 = new DirectionalLight(ambientColor, lightDirection);
		m_Light1.setInfluencingBounds(bounds);
		// The capability is set by raw number, as the code has it.
		m_Light1.setCapability(19);
		objRoot.addChild(m_Light1);
		
		// Set up the ambient light
		Color3f alColor = new Color3f(0.5f, 0.5f, 0.5f);
		
		AmbientLight aLgt = new AmbientLight(alColor);
		aLgt.setInfluencingBounds(bounds);
		objRoot.addChild(aLgt);
		
		// Children may be added to the root after it is compiled and live.
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		
		
		// A fully black image is kept ready to swap in for the gradient; the background allows
		// image writes for that.
		BufferedImage bi = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D biContext = bi.createGraphics();
		biContext.setColor(Color.BLACK);
		biContext.fillRect(0, 0, 200, 200);
		biContext.dispose();
		bi.flush();
		m_BlackBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA,
									bi);
		
		bi = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		biContext = bi.createGraphics();
		
		GradientPaint gp = new GradientPaint(0,0,Color.WHITE, 0,200,UITools.DARK_BLUE);
		biContext.setPaint(gp);
		biContext.fill(new Rectangle2D.Double(0,0,200,200));
		
		
		biContext.dispose();
		bi.flush();
		m_GradientBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA,
							bi);
		
		m_Background = new Background(m_GradientBackground);
		// The large radius keeps the background applied wherever the viewer is.
		BoundingSphere infiniteBounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000.0);
		m_Background.setApplicationBounds(infiniteBounds);
		m_Background.setImageScaleMode(Background.SCALE_FIT_ALL);
		m_Background.setCapability(Background.ALLOW_IMAGE_READ);
		m_Background.setCapability(Background.ALLOW_IMAGE_WRITE);
		m_Background.setCapability(Background.ALLOW_COLOR_READ);
		m_Background.setCapability(Background.ALLOW_COLOR_WRITE);
		objRoot.addChild(m_Background);

		// Compiling fixes the graph; only the capabilities set above stay changeable afterwards.
		objRoot.compile();
		return objRoot;
	}
	
	protected Matrix4d getResetOffsetFromCImage(CImage im, Overlay overlay)
	{
		Matrix4d resetOffset = new Matrix4d();
		
		Transform3D t = new Transform3D();
		
		resetOffset.setIdentity();
		
		double dX = 0;
		double dY = 0;
		double dZ = 0;
		double dRotX = 0;
		double dRotY = 0;
		double dRotZ = 0;
		
		// An overlay takes precedence over the image attributes; with neither, the identity matrix
		// is returned, so the result is never null.
		if (overlay != null)
		{
			dX = overlay.getX();
			dY = overlay.getY();
			dZ = overlay.getZ();
			dRotX = overlay.getRotX();
			dRotY = overlay.getRotY();
			dRotZ = overlay.getRotZ();
			
			t.setEuler(new Vector3d(dRotX, dRotY, dRotZ));
			t.setTranslation(new Vector3d(dX, dY, dZ));
			t.get(resetOffset);
			
		}
		else if (im.getAttrib(301) != null)
		{
			dX = im.getDoubleAttrib(301);
			dY = im.getDoubleAttrib(302);
			dZ = im.getDoubleAttrib(303);
			dRotX = im.getDoubleAttrib(304);
			dRotY = im.getDoubleAttrib(305);
			dRotZ = im.getDoubleAttrib(306);
			
			t.setEuler(new Vector3d(dRotX, dRotY, dRotZ));
			t.setTranslation(new Vector3d(dX, dY, dZ));
			t.get(resetOffset);
		}
		
		return resetOffset;
	}
	
	public CImage getCurrentScan()
	{
		return m_CurrentScan;
	}
	
	/**
	 * Puts the tools into the plain viewing state: adjustments at zero, all tool toggles off,
	 * objects not movable, no ROI.
	 */
	private void resetButtons()
	{
		m_Contrast = 0;
		m_Brightness = 0;
		m_Sharpen = 0;

		m_WindowSlider.setEnabled(true);
		m_LevelSlider.setEnabled(true);
		m_SharpenSlider.setEnabled(true);

		m_BeforePaintbrush.setSelected(false);
		m_AfterPaintbrush.setSelected(false);
		m_EraserPaintbrush.setSelected(false);
		m_TrimPaintbrush.setSelected(false);
		m_MeasureButton.setSelected(false);
		m_AngleMeasureButton.setSelected(false);
		m_MoveButton.setSelected(false);
		
		ControllableShape3D.setMovable(false);
		ControllableShape3D.setShowCoordSys(false);

		m_Canvas.setPBSize(40);
		m_Canvas.clearROI();
		m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
		m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);

		if(m_RendererPanel != null)
			updateRendButtonStates();
	}

	
	/**
	 * Sets the CImage shown in the 3D window.
	 * If the image already carries a SurfaceModel, that model is used.
	 * Otherwise the ProFaceImageReader turns the surface scan data
	 * into a SurfaceModel for display.
	 * @param cImg the image to show, may be null
	 */
	public void setCImage(final CImage cImg)
	{
		setImageVisible();
		resetButtons();

		// A null image or one without surface data skips the loading and only re-syncs the sliders
		// with the current values.
		if ((cImg != null) && (cImg.isSurfaceScanImage() || cImg.getSurfaceModel() != null))
		{
			// An open deviation adjustment panel belongs to the previous scan and is closed before
			// the new one loads.
			if(m_DeviationButton != null)
			{
				m_DeviationButton.setSelected(false);

				if(m_AdjustmentPanel != null)
				{
					m_AdjustmentPanel.dispose();
					m_AdjustmentPanel = null;
				}
			}
			
			setM_GroupA(null);
			setM_GroupB(null);
			m_CALIB_STLCBVTCS = null;
			m_CALIB_CBVTCS = null;
			m_CALIB_STLProFaceCS = null;
			m_CALIB_ProFaceCS = null;
			m_DeviationControlCS = null;
			
			LinkedList<SurfaceParams> transFormParamsList = cImg.getSurfaceParamsList();
			SurfaceParams transFormParam = cImg.getSurfaceParamsWithImageID(cImg.getImageID());
			
			// Subtype 111 marks an import model; it decides the reader output, the selection on
			// load and the camera default.
			boolean isImportModel = (cImg.getImageSubType() == 111);
			
			// A missing parameter entry for this image, or an empty list, gets a new entry
			// referring to itself, which is added to the image so later lookups find it.
			if (transFormParam == null || transFormParamsList.isEmpty())
			{
				transFormParam = new SurfaceParams();
				transFormParam.setImageID(cImg.getImageID());
				transFormParam.setRefImageID(cImg.getImageID());
				transFormParam.setName("");
				
				// The reset offset is never null, so this holds for every import model; without
				// stored offset attributes it copies the identity, i.e. zero translation and zero
				// angles.
				if (getResetOffsetFromCImage(cImg, null) != null && isImportModel)
				{
					Matrix4d resetOffset = new Matrix4d(getResetOffsetFromCImage(cImg, null));
					
					Vector3d euler = new Vector3d();
					
					// The stored offset is split back into translation (the m03, m13, m23 column)
					// and Euler angles so it can be kept in the same form as the other surface
					// parameters.
					MatrixOp.getEulerAngles(resetOffset, euler);
					
					transFormParam.setX(resetOffset.m03);
					transFormParam.setY(resetOffset.m13);
					transFormParam.setZ(resetOffset.m23);
					transFormParam.setRotX(euler.x);
					transFormParam.setRotY(euler.y);
					transFormParam.setRotZ(euler.z);
				}
				
				cImg.addSurfaceParams(transFormParam);
			}
			
			// Collect the measurement annotations of the scan
			LinkedList<CAnnotation> measurements = new LinkedList<CAnnotation>();
			if (cImg.getCAnnotations() != null)
			{
				for (CAnnotation item : cImg.getCAnnotations())
				{
					// Only annotations of types 19, 20 and 21 are passed to the model as
					// measurements.
					if (item.getType() == 20 ||
							item.getType() == 19 ||
							item.getType() == 21)
						measurements.add(item);
				}
			}

			SurfaceModel proFaceModel = null;
			
			if (cImg.getSurfaceModel() == null)
			{
				// Without a cached model the scan data is parsed, as an import model or a face
				// image depending on the subtype.
				ProFaceImageReader r = new ProFaceImageReader(cImg.getSurfaceScanImage());
				proFaceModel = isImportModel ? r.getImportModel() : r.getProFaceImage();
				proFaceModel.setSurfaceParams(transFormParam);
				proFaceModel.setResetOffset(getResetOffsetFromCImage(cImg, null));
				proFaceModel.setMeasurements(measurements);
				proFaceModel.setName(cImg.getImageDateTime());
				proFaceModel.m_ImageID = cImg.getImageID();

			}
			else
			{
				System.out.println("SurfaceScanUI:setCImage:using cached SurfaceModel");
				
				proFaceModel = (SurfaceModel) cImg.getSurfaceModel();
				proFaceModel.setSurfaceParams(transFormParam);
				proFaceModel.setResetOffset(getResetOffsetFromCImage(cImg, null));
				proFaceModel.setMeasurements(measurements);
				proFaceModel.setName(cImg.getImageDateTime());
				proFaceModel.m_ImageID = cImg.getImageID();
			}
			if(proFaceModel instanceof ProFaceImage)
			{
				((ProFaceImage) proFaceModel).setIsCBVTSnapshot(cImg.getImageSubType() == 110);
				
				// The disabled-triangle file is optional; a failure to load it is logged and the
				// scan is still shown with all triangles.
				try
				{
					byte[] triArregt = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cImg, 300);
					
					if(triArregt != null)
					{
						boolean[] disabledTriangles = ProFaceImageReader.getDisabledTriangleArray(
								((ProFaceImage) proFaceModel).getGridWidth(),
								((ProFaceImage) proFaceModel).getGridHeight(), triArregt);
						
						if(disabledTriangles != null)
							((ProFaceImage) proFaceModel).setDisabledTriangleArray(disabledTriangles);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array "
							+ " - " + e.getMessage(), true);
				}
			}
			
			BranchGroup branchGroup = new BranchGroup();
			branchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			branchGroup.setCapability(BranchGroup.ALLOW_DETACH);
			
			// The button states are inverted, so a selected wireframe button means no fill and a
			// selected surface button means no texture.
			proFaceModel.setFill(!m_WireframeButton.isSelected());
			proFaceModel.setShowTexture(!m_SurfaceButton.isSelected());
			proFaceModel.setColor(Color.BLACK);

			Shape3D shape3D = null;
			
			long before = System.nanoTime();
				
			if(proFaceModel instanceof ImportModel)
			{
				byte[] triArregt = null;
				try
				{
					// Fetch the file without the cached model attached
					Object tmpMdl = cImg.getSurfaceModel();
					cImg.setSurfaceModel(null);
					triArregt = m_Img3DModule.m_ImagingProxy.getImageSpecificBinaryFile(cImg, 300);
					cImg.setSurfaceModel(tmpMdl);
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array "
							+ " - " + e.getMessage(), true);
				} 
				
				// The geometry is built first so that the triangle count is known
				if(triArregt != null)
				{
					ImportModel importModel = ((ImportModel) proFaceModel);
					shape3D = proFaceModel.getShape3D();
					boolean[] disabledTriangles = ProFaceImageReader.getDisabledTriangleArray(
										importModel.getDisabledTriangleArray().length, triArregt);
					
					if(disabledTriangles != null)
					{
						System.out.println("SurfaceScanUI:setCImage:getShape3D:recalling getShape3D due to disabled triangle array");
						importModel.setDisabledTriangleArray(disabledTriangles);
						shape3D = proFaceModel.getShape3D();
					}
				}
				else // no disabled triangle array stored
					shape3D = proFaceModel.getShape3D(); 
			}
			else
				shape3D = proFaceModel.getShape3D();
			
			long took = System.nanoTime() - before;
			System.out.println("SurfaceScanUI:setCImage:getShape3D:took:" + (float)(took / 1000000d));
			
			final ControllableShape3D cs3d = new ControllableShape3D(m_View, m_Canvas, m_VpTG, m_ControlInWorldTfxGrp,
					shape3D, proFaceModel.getName(), 
					Color.GRAY, proFaceModel instanceof ImportModel);

			cs3d.setUserData(proFaceModel);
			cs3d.setSkipControlVolume(true);
			
			// Only a native scan is selected on load
			if(!isImportModel)
				cs3d.setSelected(true);
			
			
			boolean vVisible = true;
			if(proFaceModel.getSurfaceParams() != null)
			{
				// A stored value of 0 means visible; any other value hides the shape and starts
				// its tree leaf unchecked.
				vVisible = proFaceModel.getSurfaceParams().getVisible() == 0;
				if(!vVisible)
					cs3d.setVisible(false);
			}
			
			createOBTreeLeafPanel(cs3d, proFaceModel.getName(), Color.WHITE, vVisible, cImg.getStringAttrib(2));
			
			// An import model loaded as the main image keeps the previous selection, but the main
			// id always follows the loaded image.
			if(!isImportModel)
				m_SelectedImageId = proFaceModel.getSurfaceParams().getImageID();
			m_MainImageId = proFaceModel.getSurfaceParams().getImageID();

			m_Canvas.setCurrentCS(cs3d);
			
			// The stored parameters are turned into a rotation plus translation, the same build
			// used for the reset offset.
			Transform3D t = new Transform3D();
			t.setEuler(new Vector3d(transFormParam.getRotX(), transFormParam.getRotY(), transFormParam.getRotZ()));
			t.setTranslation(new Vector3d(transFormParam.getX(), transFormParam.getY(), transFormParam.getZ()));
			
			// Apply the stored transformation
			cs3d.setTransform(t);
			
			branchGroup.addChild(cs3d);
			
			branchGroup.compile();
			
			//clear previous root and add new children
			m_RootTG.removeAllChildren();
			m_RootTG.addChild(branchGroup);
			
			m_CurrentScan = cImg;
			
			// See if there are models to be added to the main image
			if (transFormParamsList != null)
			{
				Iterator<SurfaceParams> iterator = transFormParamsList.iterator();
				
				while(iterator.hasNext())
				{
					SurfaceParams transformImage = (SurfaceParams)iterator.next();
					if(transformImage.getImageID() != cImg.getImageID()) //skip main image
					{
						CImage proFaceImage = null;
						try
						{
							ImageInfo ii = new ImageInfo();  
							ii.setImageID(transformImage.getImageID());
							proFaceImage = m_Img3DModule.m_ImagingProxy.getCImage(ii, true, false);
						}
						catch(Exception e)
						{
							// images that cannot be loaded are skipped
						}

						if(proFaceImage != null)
							addCImage(
									proFaceImage, 
									transformImage, 
									proFaceImage.getImageSubType() == 111, 
									null);
					}
				}
			}
			
			// A stored camera position of eight values at attributes 310 to 317 wins over the
			// defaults below.
			if (cImg.getAttrib(310) != null)
			{
				double[] camPos = new double[8];
				
				camPos[0] = cImg.getDoubleAttrib(310);
				camPos[1] = cImg.getDoubleAttrib(311);
				camPos[2] = cImg.getDoubleAttrib(312);
				camPos[3] = cImg.getDoubleAttrib(313);
				camPos[4] = cImg.getDoubleAttrib(314);
				camPos[5] = cImg.getDoubleAttrib(315);
				camPos[6] = cImg.getDoubleAttrib(316);
				camPos[7] = cImg.getDoubleAttrib(317);
				if (m_Canvas != null)
					m_Canvas.setCameraPos(camPos[0], camPos[1], camPos[2], camPos[3], camPos[4], camPos[5], camPos[6], camPos[7]);
			}
			else if(proFaceModel instanceof ImportModel)
			{
				double[] camPos = new double[8];
				
				camPos[0] = 180.0;
				camPos[1] = -90.0;
				camPos[2] = 600.0;
				camPos[3] = 60.0;
				camPos[4] = m_Canvas.m_Zoom;
				camPos[5] = 0.0;
				camPos[6] = 0.0;
				camPos[7] = 50.0;
				
				// This overrides the 600.0 set above, so the distance used is 400.0; the target
				// point is then moved to the model's stored translation.
				camPos[2] = 400.0;
				
				camPos[5] = transFormParam.getX();
				camPos[6] = transFormParam.getY();
				camPos[7] = transFormParam.getZ();
				
				if (m_Canvas != null)
					m_Canvas.setCameraPos(camPos[0], camPos[1], camPos[2], camPos[3], camPos[4], camPos[5], camPos[6], camPos[7]);
				
			}
			else
			{
				m_Canvas.resetCamera();
			}
			
			// -1 means no stored value, and the default set by resetButtons is kept.
			if (m_CurrentScan.getIntAttrib(730) != -1)
			{
				m_Contrast =  m_CurrentScan.getIntAttrib(730);
			}
			
			if (m_CurrentScan.getIntAttrib(731) != -1)
			{
				m_Brightness =  m_CurrentScan.getIntAttrib(731);
			}
			
			if (m_CurrentScan.getIntAttrib(732) != -1)
			{
				m_Sharpen =  m_CurrentScan.getIntAttrib(732);
			}
		}
		
		// Setting a slider to the value it already has fires no change event, so the texture
		// update is run directly in that case; a differing value reaches the update through the
		// slider instead.
		if (m_Contrast == m_WindowSlider.getValue())
		{
			updateProfaceTexture(1);
		}
		
		if (m_Brightness == m_LevelSlider.getValue())
		{
			updateProfaceTexture(2);
		}
		
		if (m_Sharpen == m_SharpenSlider.getValue())
		{
			updateProfaceTexture(3);
		}
		
		// The flag stays true while the sliders are set to the loaded values below and is cleared
		// right after, so listeners that check it can tell a programmatic reset from a user
		// change.
		m_OverlayAlreadyAdjusted = true;
		
		// Set slider value to shown value
				m_SharpenSlider.setValue(m_Sharpen);
				m_SharpenLabel.setText(Integer.toString(m_Sharpen));
				m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
				
				// Set slider value to shown value
				m_WindowSlider.setValue(m_Contrast);
				m_WindowLabel.setText(Integer.toString(m_Contrast));
				m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
				
				// Set slider value to shown value
				m_LevelSlider.setValue(m_Brightness);
				m_LevelLabel.setText(Integer.toString(m_Brightness));
				m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
				
				m_OverlayAlreadyAdjusted = false;

		// Running later on the event thread lets the scene and sliders be in place before the
		// image control applies the loaded adjustments; zero values are skipped as they change
		// nothing.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (m_ProfaceImageControl != null)
				{
					if(m_Sharpen != 0)
						m_ProfaceImageControl.updateImage(m_Sharpen);
					if (m_Contrast != 0 || m_Brightness != 0)
						m_ProfaceImageControl.updateImage(m_Contrast, m_Brightness);
				}
			} 
		});

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// The snapshot is taken only once per request and only for the two subtypes
				// tested; clearing the flag first keeps a repeated call from taking another.
				if ((cImg != null) &&
						((cImg.getImageSubType() == 111) ||
								(cImg.getImageSubType() == 100)) &&
								m_DoSnap) {
					m_DoSnap = false;
					BufferedImage bi = m_Canvas.generateSnapShot(true);
					if (bi != null) {
						m_Img3DModule.updateProFaceThumbnail(cImg, bi);
						
					}
				}
			}
		});
				
		if(m_OBTree != null && m_OBTree.isVisible())
			SwingUtilities.invokeLater(m_OBTreeUpdater);

		// Split panes are recentred against the usable screen size; the lower divider leaves out
		// the control panel width, e.g. 1920 wide and a 320 control panel give 800.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Dimension screenSize = UITools.getUsableScreenSize(m_Img3DModule.getAppFrame());
				
				m_CenterPanel.setDividerLocation((int)(1.0d * screenSize.getHeight() / 2.0d));
				m_LowerPanel.setDividerLocation((int)((1.0d * screenSize.getWidth() - m_ControlPanel.getWidth()) / 2.0d));
				
			}
		});
	}
    
	protected ProFaceImageControl m_ProfaceImageControl = null;
    
    private boolean m_DoSnap;
    
	protected JToggleButton m_MoveButton;
	protected JToggleButton m_WireframeButton;
	protected JToggleButton m_SurfaceButton;
	
	protected JToggleButton m_MeasureButton;
	protected JToggleButton m_AngleMeasureButton;
	protected JToggleButton m_DeviationButton;
	
	protected JToggleButton m_BeforePaintbrush;
	protected JToggleButton m_AfterPaintbrush;
	protected JToggleButton m_EraserPaintbrush;
	protected JToggleButton m_TrimPaintbrush;
	
	private PMCanvas3D m_Canvas;
	private View m_View;
	private Transform3D m_T3d;
	private Transform3D m_Translation = new Transform3D();
	private TransformGroup m_RootTG;
	private DirectionalLight m_Light1;
	private Background m_Background;
	private Switch m_ControlWidgetSwitch;
	private TransformGroup m_ControlInWorldTfxGrp = null;
    
	private JTree m_OBTree;
	private Runnable m_OBTreeUpdater;
	
	private int m_Contrast = 0;
	private int m_Brightness = 0;
	private int m_Sharpen = 0;

	CImage m_CurrentScan;

	int m_MainImageId = 0;
	int m_SelectedImageId = 0;
	
	private ControllableShape3D m_DeviationControlCS = null;
	
	private ControllableShape3D m_CALIB_ProFaceCS = null;
	private ControllableShape3D m_CALIB_STLProFaceCS = null;

	private ControllableShape3D m_CALIB_CBVTCS = null;
	private ControllableShape3D m_CALIB_STLCBVTCS = null;
	
	private TransformGroup m_VpTG;
	
	private boolean m_OverlayAlreadyAdjusted = false;
	
	private ImageComponent2D m_BlackBackground;
	private ImageComponent2D m_GradientBackground;
	
	DeviationMapAdjustmentPanel m_AdjustmentPanel = null;
	
}
