package torrotor.module;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3d;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.ui.DDXSenderDlg;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.tools.ImgExporter;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.PlanController;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.ExportSurfaceScanDlg;
import torrotor.ui.ProModel;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward
{
	public IImagingProxy 	m_ImagingProxy;
	public IBaseProxy 		m_BaseProxy;
	private IDDXServices    m_DDXServices;
	protected DDXSenderDlg      m_ddxSenderDlg      = null; // Sending files to other clients/DB
	
	public IRxApplication 	m_App;
	
	public CLocalSettings	m_CLocalSettings;
	public Device			m_ClientWorkstation;
	
	private File			m_ImportFolder;  // the folder where we read import data
    public SurfaceScanUI 	m_SurfaceScanUI; // The surface scan component
    public ImageController 	m_ImageController;// The image controller holds references to other instances
	
    // The orientation elements for the explorer mode. This is the collection of
    // elements for the cube navigation.
    protected CrossCubeOrientation[] m_ExplorerOrientations;
    
    // The orientation elements for the panoramic mode
    protected CubeOrientation[]     m_PanoramicOrientations;
    
    public  AbstractUI 		m_CurrentUI;
    
    public  CPatient 		m_CPatient;
    protected CUser	 		m_CUser;

    protected AbstractButton m_ButtonExport;
    
    public ProgressMonitor  m_ProgressMonitor;
    
    private PlanController m_PlanController;
    
    
    
	/**
	 * The export itself runs on a background thread, so this returns before any file is written.
	 * When use_defaults is set and folder and filename are given, the dialog is skipped and STL
	 * export (type 2) with the active offset and without the viewer is forced.
	 */
	public void exportSurfaceImage(boolean for_cloud, final boolean use_defaults, final String folder, final String filename,
			boolean create_panorama_patient, boolean create_explorer_patients, boolean overwrite_share, 
			boolean add_import_studies, boolean add_sliced_studies, final int exportFileType) {
		
	    final ExportSurfaceScanDlg exportSurfaceScanDlg = new ExportSurfaceScanDlg(this, m_ButtonExport, m_CLocalSettings, for_cloud);
		
		// The selection checks apply only when the dialog is shown; a cloud export skips the
		// exportable check.
		if (m_SurfaceScanUI != null && use_defaults == false)
		{
			if (m_SurfaceScanUI.isShapeSelected()==false)
			{
				// No shape is currently selected!
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (m_SurfaceScanUI.isShapeExportable()==false && for_cloud == false)
			{
				// The currently selected can not be exported!
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_IMAGE_CANT_BE_EXPORTED, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}

		// Disable the formats that the selected shape does not support
		exportSurfaceScanDlg.enableObjType(!m_SurfaceScanUI.isShapeImportModel()); // Do not allow for OBJ import models
		
		if(use_defaults == true && folder != null && filename != null)
		{
			exportSurfaceScanDlg.setFolder(folder);
			exportSurfaceScanDlg.setFilename(filename);
			exportSurfaceScanDlg.setExportType(2);
			exportSurfaceScanDlg.setExportWithActiveOffset(true);
			exportSurfaceScanDlg.setExportWithViewer(false);
		}
		else
		{
			exportSurfaceScanDlg.setVisible(true);
			
			if (exportSurfaceScanDlg.getReturnValue()!=JOptionPane.OK_OPTION)
			{
				// Aborted by the user!
				return;
			}
		}
		
		final int exportType = exportSurfaceScanDlg.getExportType();
		final boolean exportWithActiveOffset = exportSurfaceScanDlg.getExportWithActiveOffset();
		final boolean exportWithViewer = exportSurfaceScanDlg.getExportWithViewer();
		final boolean use_cloud = for_cloud;
		final String exportFolder;
		final String exportFilename;
		CImage c_orig = null;
		ImageInfo orig_info = null;
		
		if(for_cloud == true)
		{
			// For cloud export the folder comes from the DDX services and the file name from the image attributes
			
			int imgID = m_SurfaceScanUI.getCImageIDForSelected();
			
			ImageInfo ii = new ImageInfo();
			ii.setImageID(imgID);
			try{
				 c_orig = m_ImagingProxy.getCImage(ii, false, false);
			     orig_info = c_orig.getImageInfo();
			}
			catch (Exception e) {
				RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage for surface scan", e);
			}
			
			exportFolder = m_DDXServices.getExportFolderName();
			String name = "image";
			
			LinkedList ltemp = c_orig.getAttributes();
			int n = ltemp.size();
			for (int i=0; i<n; i++) {
				ImageAttrib attr = (ImageAttrib)ltemp.get(i);
				// The first attribute of type 3 gives the cloud file name; without one the name
				// stays "image".
				if (attr.getAttribType() == 3) {
					name = attr.getStringValue ();
					break;				
				}
			}
			exportFilename = name;
		}
		else
		{
			// Get the data from the dialog which we need to perform the export right-away
			exportFolder = exportSurfaceScanDlg.getFolder();
			exportFilename = exportSurfaceScanDlg.getFilename();
		}
		
		final String folder_final = exportFolder;
		final String filename_final = exportFilename;
		
		if (m_SurfaceScanUI != null)
		{
			// The export runs in a separate thread, so show a progress dialog
			m_ProgressMonitor = new ProgressMonitor(this, ResImg.L_EXPORT, ResImg3D.MSG_WRITING_DATA, 0, 100);
			// With zero delays the monitor pops up on the first setProgress call rather than after
			// its default wait.
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);
			
			// c_orig and orig_info are assigned inside a try block, so they are copied into final
			// locals for the thread to capture.
			final ImageInfo rp_orig_info = orig_info;
			final CImage rp_c_orig = c_orig;
			
			export_progressthread = new Thread("ExportSurfaceScanThread " + RxTimeTools.getDateTimeString())
			{
				public void run()
				{
					try
					{
						String export_folder = folder_final;
						
						// When intended to export with viewer, use slightly different path and copy the VIEWER files
						if (exportWithViewer)
						{
							// Add the viewer image folder and the file name to the path
							export_folder = export_folder+FileTools.getFileSeparator()+ExportTools.VIEWER_EXPORT_IMAGE_FOLDER+FileTools.getFileSeparator()+filename_final+FileTools.getFileSeparator();
							m_SurfaceScanUI.exportSurfaceScan(export_folder, filename_final, exportType, exportWithActiveOffset, use_cloud);							
							
							// Then copy the VIEWER files to the export folder
							ExportTools.exportWithViewer(Img3DModule.this, folder_final, m_App, m_ProgressMonitor, 2, 100);
							
						}
						else
						{
							if (use_defaults)
							{
								// Exports every visible scan and keeps the written paths in
								// alternativeImagePathList.
								alternativeImagePathList = m_SurfaceScanUI.exportAllVisibleSurfaceScans(export_folder, filename_final, exportType, exportWithActiveOffset, use_cloud);
							}
							else
							{
								m_SurfaceScanUI.exportSurfaceScan(export_folder, filename_final, exportType, exportWithActiveOffset, use_cloud);
							}
						}
						
						if(use_cloud == true)
						{
							// The cloud path does not include the viewer subfolder. For example,
							// "out", "jaw" and type 2 give out/jaw.STL; any other type leaves the
							// name ending in a dot.
							String path_with_file = folder_final+FileTools.getFileSeparator()+filename_final+".";
							
							if (exportType==2)
							{
								path_with_file = path_with_file+"STL";
							}
							else if (exportType==1)
							{
								path_with_file = path_with_file+"OBJ";
							}
							else if (exportType==0)
							{
								path_with_file = path_with_file+"PRO";
							}
							
							// Set the exported file path for the cloud export
							m_DDXServices.setExportFileName(path_with_file);
							
							// Set the image info data to Ddx dialog
							int image_count	= 1;
							ImageInfo	ii_array[] = new ImageInfo[image_count];
							LinkedList	al_array[] = new LinkedList[image_count];
							
                            ii_array[0] = rp_orig_info;
                                    
                            // Adding CImage.Attributes to the Ddx dialog
                            al_array[0] = rp_c_orig.getAttributes();
                                    
                            m_ddxSenderDlg.setImageData (ii_array, al_array);
                            
                            createDDXInfo(rp_orig_info, al_array);
						}
						else
						{
							if (exportWithViewer)
							{
								export_folder = folder_final+FileTools.getFileSeparator()+ExportTools.VIEWER_EXPORT_IMAGE_FOLDER+FileTools.getFileSeparator()+filename_final+FileTools.getFileSeparator();
							}
							
							// The image is fetched again for the info file; if that fails, c_orig
							// stays null and the write failure below is only logged.
							CImage c_orig = null;

							int imgID = m_SurfaceScanUI.getCImageIDForSelected();
						    
						    ImageInfo ii = new ImageInfo();
						    ii.setImageID(imgID);
						    try{
						    	c_orig = m_ImagingProxy.getCImage(ii, false, false);
						    }
						    catch (Exception e) {
						    	RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage for surface scan", e);
						    }
							
							
							// The extension is cut at the last dot only when that dot is not the
							// first character, so "jaw.stl" gives "jaw.txt" and ".x" gives
							// ".x.txt".
							String infoName = export_folder+FileTools.getFileSeparator()+filename_final + ".txt";
							int extIndex = filename_final.lastIndexOf(".");
							if (extIndex > 0)
								infoName = export_folder + FileTools.getFileSeparator() + filename_final.substring(0, extIndex) + ".txt";

							try{
								ExportTools.writeImageInfoFile(c_orig, m_CPatient, m_CUser.getCPerson(), infoName, false);
							}
							catch (Exception e) {
								e.printStackTrace(System.out);
								RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to write image info file for surface scan - "+infoName, e);
							}
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace (System.out);
						String errMsg = e.getMessage();
						RxLogWriter.writeLogMsg(errMsg,true);
						JOptionPane.showMessageDialog (Img3DModule.this, errMsg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);			
					}
					finally
					{
						// Close dialog
						m_ProgressMonitor.close();

						// Always save the values of export dialog elements
						try 
						{
							// The dialog settings are saved for this workstation even when the
							// export failed; a failure to save is only logged.
							exportSurfaceScanDlg.updateSettings(m_BaseProxy,m_ClientWorkstation.getDeviceID());
						} 
						catch (Throwable e) 
						{
							e.printStackTrace (System.out);
							RxLogWriter.writeLogMsg(e.getMessage(),true);
						}
					}
				}
			};
			export_progressthread.start();
		}
	}
	
	
	
	/**
	 * Holds only the most recently started export thread.
	 */
	Thread export_progressthread;
	
	LinkedList<String> alternativeImagePathList;
	/**
	 * The info file name follows the same rule as the surface scan export, and the file is written
	 * with format "dcm".
	 */
	private void writeImageInfoFile(String imagePath, CDecodedImage image, boolean isGeneratedFromLabel, boolean anonymize,
			LinkedList<String> exportFilesList) {

		String infoFileName = imagePath + ".txt";
		int extIndex = imagePath.lastIndexOf(".");
		if (extIndex > 0)
			infoFileName = imagePath.substring(0, extIndex) + ".txt";

		CPerson doctor = m_CUser.getCPerson();

		ImgExporter.writeInfoFile(image, "dcm", m_CPatient, doctor,
				infoFileName, isGeneratedFromLabel, anonymize, exportFilesList,
				null);
	}
	
	/**
	 * Before overlays are burnt in, every voxel is clamped to usedImageRange, so the values above
	 * it are left free as labels. Each nerve, implant and abutment gets the next label, starting
	 * at usedImageRange + 1. For example, 12-bit data (maxValue 12) with 2 nerves and no implants
	 * clamps at 4093, and the nerves are drawn as 4094 and 4095. If maxValue is not 12 and nothing
	 * is to be burnt, only the max value is set to 32767 and the data is left as it is.
	 */
	public void burnOverlayModels(CImage img, int maxValue, boolean burnNerves, boolean burnImplants, 
			boolean usePlanesFromExplorer, int sizeReductionFactor, boolean reuseRawImageData)
	{
		try
		{
			if (maxValue != 12 && !burnNerves && !burnImplants)
			{
				img.getRawImage().setMaxValue(32767);
			}
			else
			{
				RawImage rawImage = img.getRawImage();
				
				// Create a new raw image for the output, which will have the overlay models burnt into image
				short[][] burntImageData = null;
				// With reuseRawImageData the clamping writes into the source arrays themselves, so
				// the original raw data is changed. This is only correct because each voxel is
				// read before it is written.
				if (reuseRawImageData)
					burntImageData = rawImage.getData16();
				else
					burntImageData = new short[rawImage.getNumFrames()][rawImage.getWidth()*rawImage.getHeight()];
				RawImage out = new RawImage(rawImage.getWidth(), rawImage.getHeight(), rawImage.getNumFrames(), burntImageData, null);
				
				short[][] data16 = rawImage.getData16();
				
				// Next, burn the objects into image data to get the nerves included (if any)
				int usedImageRange = 32767;
				if (maxValue == 12)
					usedImageRange = 4095;
				
				// The first branch uses a fresh reset orientation. The second builds a new one
				// from the Z orientation of the first explorer element. The third uses the first
				// panoramic element itself, not a new one.
				CubeOrientation cubeOrientation;
				if (usePlanesFromExplorer)
				{
					cubeOrientation = m_ImageController.getNewCubeOrientation(0, false);
					cubeOrientation.resetView(true);
				}
				else if (m_CurrentUI.getUIKey().equals("E"))
				{
					// Use orientation from explorer plane
					cubeOrientation = m_ImageController.getNewCubeOrientation(0, false);
					cubeOrientation.resetView(true);
					CubeOrientation.Orientation orientation = m_ExplorerOrientations[0].getOrientation(CubeOrientation.DIR_Z);
	                cubeOrientation.setOrientation(orientation.m_BaseX, orientation.m_BaseY, orientation.m_BaseZ, orientation.getCenter(), true);
				}
				// Use orientation from panoramic plane
				else
				{
					cubeOrientation = m_PanoramicOrientations[0];
				}
				
				// Model counts are taken for the same orientation that is used for burning, so the
				// reserved label range matches what gets drawn.
				HashMap existingNerves = m_ImageController.getNerves(cubeOrientation);
				if (burnNerves && existingNerves != null && !existingNerves.isEmpty())
					usedImageRange -= existingNerves.size();
				
				HashMap existingImplants = m_ImageController.getImplants(cubeOrientation);
				if (burnNerves && existingImplants != null && !existingImplants.isEmpty())
					usedImageRange -= existingImplants.size();
								
				HashMap existingSTLImplants = m_ImageController.getSTLImplants(cubeOrientation);
				if (burnImplants && existingSTLImplants != null && !existingSTLImplants.isEmpty())
					usedImageRange -= existingSTLImplants.size();

				for (int i = 0; i < burntImageData.length; i++)
				{
					for (int j = 0; j < burntImageData[i].length; j++)
					{
						int value = data16[i][j];
						if (value > usedImageRange)
							value = usedImageRange;
						burntImageData[i][j] = (short)value;
					}
				}
				
				if (maxValue == 12)
					out.setMaxValue(4095);
				else
					out.setMaxValue(32767);
				// The image already holds the new raw data from here on, so a failure while
				// burning leaves it clamped but only partly burnt.
				img.setRawImage(out);
				double scaleFactor = sizeReductionFactor;
				if (burnNerves || burnImplants)
				{
					int colorValueForModels = usedImageRange + 1;
					int imageWidth = rawImage.getWidth();
					int imageHeight = rawImage.getHeight();
					int imageNumFrames = rawImage.getNumFrames();
									
					if (existingNerves != null && burnNerves)
					{
						for (Integer ixn : (Set<Integer>) existingNerves.keySet())
						{
							SplineModel splineModel = (SplineModel)existingNerves.get(ixn);
							
							// Burn the "current" rectangle into image
							double pixelDiameter = splineModel.getDiameter_mm() / 2.0d / img.getPixelSize_mm();
							int pixelRadiusMaxDistance = (int)(pixelDiameter + 0.5d);
							for (Point3d m_pt : splineModel.getSplineAsPoints((usePlanesFromExplorer) ? null : cubeOrientation))
							{
								// Model coordinates are in full-size voxels, and dividing by the
								// reduction factor and rounding maps them to output pixels. For
								// example, x = 101 with a factor of 2 gives pixel 51.
								int pixelX = (int)(m_pt.x / scaleFactor + 0.5d);
								int pixelY = (int)(m_pt.y / scaleFactor + 0.5d);
								int pixelZ = (int)(m_pt.z / scaleFactor + 0.5d);
								
								// Spline points outside the volume are skipped; neighbour voxels
								// are bounds-checked one by one below.
								if ((pixelX >= 0 && pixelX < imageWidth && pixelY >= 0 && pixelY < imageHeight && pixelZ >= 0 && pixelZ < imageNumFrames))
								{
									burntImageData[pixelZ][pixelY*imageWidth+pixelX] = (short)colorValueForModels;	
									if (pixelRadiusMaxDistance > 1)
									{
										for (int dz = pixelZ - pixelRadiusMaxDistance; dz < pixelZ + pixelRadiusMaxDistance; dz++)
										{
											for (int dy = pixelY - pixelRadiusMaxDistance; dy < pixelY + pixelRadiusMaxDistance; dy++)
											{
												for (int dx = pixelX - pixelRadiusMaxDistance; dx < pixelX + pixelRadiusMaxDistance; dx++)
												{
													if (Math.sqrt((dz-pixelZ)*(dz-pixelZ)+(dy-pixelY)*(dy-pixelY)+(dx-pixelX)*(dx-pixelX)) <= pixelDiameter)
													{
														if ((dx >= 0 && dx < imageWidth && dy >= 0 && dy < imageHeight && dz >= 0 && dz < imageNumFrames))													
															burntImageData[dz][dy*imageWidth+dx] = (short)colorValueForModels;	
													}													
												}
											}
										}
									}
								}
							}
							// A nerve uses up its label even if none of its points fell inside the
							// volume.
							colorValueForModels++;
						}
					}
					// One ARGB buffer is shared by all models and slices; burnOverlayModel clears
					// it before every slice.
					BufferedImage buf = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
					if (existingImplants != null && burnNerves)
					{
						for (Integer ixi : (Set<Integer>) existingImplants.keySet())
						{
							ImplantModel implantModel = (ImplantModel)existingImplants.get(ixi);
							
							burnOverlayModel(implantModel, cubeOrientation, imageWidth, imageHeight, imageNumFrames, sizeReductionFactor, colorValueForModels, burntImageData, buf);
							colorValueForModels++;
							if (implantModel.hasAbutment())
							{
								burnOverlayModel(implantModel.getAbutmentModel(), cubeOrientation, imageWidth, imageHeight, imageNumFrames, sizeReductionFactor, colorValueForModels, burntImageData, buf);
								colorValueForModels++;
							}
						}
					}
					if (existingSTLImplants != null && burnImplants)
					{
						for (Integer ixi : (Set<Integer>) existingSTLImplants.keySet())
						{
							SurfaceOverlayModel soModel = (SurfaceOverlayModel)existingSTLImplants.get(ixi);
							// Only segmented teeth are burnt from the STL set.
							if (soModel.isSegmentedTooth() == true)
							{
								burnOverlayModel(soModel, cubeOrientation, imageWidth, imageHeight, imageNumFrames, sizeReductionFactor, 8, burntImageData, buf);
								colorValueForModels++;
							}
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			String errMsg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.writeLogMsg(errMsg, e);
			errMsg = errMsg + "\n";
			JOptionPane.showMessageDialog (this, errMsg+e, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Output slice n is projected at source slice n * sizeReductionFactor and drawn scaled by
	 * 1/sizeReductionFactor. Every non-black pixel of the projection becomes color in that slice.
	 */
	private void burnOverlayModel(OverlayModel ovModel, CubeOrientation cubeOrientation, int width, int height, int numberOfSlices, int sizeReductionFactor, int color, short[][] out, BufferedImage buf)
	{
		// Project the model slice by slice and burn it into the image data
		ovModel.setPlanController(m_PlanController);
		ovModel.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());
		
		Implant2D i2d;
		
		final String windowBitMaskKey = "CA";
		int surfaceScanMeshColor = 1;
		// If it is a tooth model, use mask-model style as fill-color
		if (ovModel.isSegmentedTooth() == true)
		{
			surfaceScanMeshColor = 15;
		}
		
		for (int n = 0; n < numberOfSlices; n++)
		{
			i2d = null;
			if (ovModel.isRealistic())
			{
				// Try to get realistic projection, fall back to cylinder projection
				i2d = ovModel.get2DPlaneRealisticProjection(cubeOrientation, windowBitMaskKey, n*sizeReductionFactor, null, surfaceScanMeshColor);
				// If the model has no realistic shape, the cylinder projection is used instead.
				if (!i2d.hasRealisticShape())
					i2d = ovModel.get2DPlaneCylinderProjection(windowBitMaskKey, cubeOrientation, n*sizeReductionFactor, surfaceScanMeshColor);
			}
			else
				i2d = ovModel.get2DPlaneCylinderProjection(windowBitMaskKey, cubeOrientation, n*sizeReductionFactor, surfaceScanMeshColor);
			if (i2d != null)
			{
				// Clear whole image to black
				Graphics2D g2d = buf.createGraphics();
        		g2d.setColor(Color.BLACK);
        		g2d.fillRect(0, 0, width, height);
        		g2d.dispose();
        		
        		// Overwrite with the 2D plane surface
				i2d.drawOnImage(buf, true, false, 1.0d/sizeReductionFactor ,0 ,0 , false);
				// The int buffer cast holds only because the caller creates buf as TYPE_INT_ARGB
				// with the same width and height.
				int[] newData = ((DataBufferInt)buf.getRaster().getDataBuffer()).getData();
				// Black is taken as transparent, so model pixels drawn in pure black are not
				// burnt.
				int transparentColor = Color.BLACK.getRGB();
				for (int i = 0; i < height; i++)
				{
					for (int j = 0; j < width; j++)
					{
						if (newData[i*width + j] != transparentColor)
							out[n][i*width+j] = (short)color;
					}
				}
			}
		}
	}
	
	
	/**
     * Deletes the temporary viewer export files.
     */
	private void deleteExportTempFiles()
	{
		try {
			// The temporary viewer folder and its jre subfolder are removed; errors are only
			// logged.
			String folder = System.getProperty("java.io.tmpdir") + "viewer" + File.separator;
			
			File tmp_file = new File(folder);
			if(tmp_file.exists())
			{
				FileTools.deleteAllFiles(tmp_file);
			}
			
			File jre_file = new File(folder+"jre/");
			if(jre_file.exists())
			{
				FileTools.deleteAllFiles(jre_file);
			}
			
		} 
		catch (Exception e) {
			RxLogWriter.writeLogMsg("Img3DModule: deleteExportTempFiles: ",e);
		}
	}
	
	
	/**
	 * Gets single (mode == false) or multiple files (mode == true) from user
	 * 
	 * @param selectMode
	 * 			True for multiple file selection mode and false for single file selection mode
	 * @return either chosen files, or null
	 */
	private File[] chooseDicomFiles(boolean selectMode)
	{
		JFrame frame = m_App.getMainFrame();
		File[] ret = null;
		JFileChooser fc = null;
		
		// The system look and feel is used only while the chooser is open and is restored whatever
		// the user chose.
		UITools.setSystemLookAndFeel();

		if (m_ImportFolder != null)
			fc = new JFileChooser(m_ImportFolder);
		else
			fc = new JFileChooser();

		fc.setMultiSelectionEnabled(selectMode);
		int retval = fc.showOpenDialog(frame);
		UITools.setRomexisLookAndFeel();
		if (retval == JFileChooser.APPROVE_OPTION)
		{
			// The folder is remembered for the next call only when a file was approved.
			m_ImportFolder = fc.getCurrentDirectory();
			if (selectMode) {
				ret = fc.getSelectedFiles();
			} else {
				File file = fc.getSelectedFile();
				// Single selection is wrapped in a one-element array so callers handle both modes
				// alike.
				ret = new File[1];
				ret[0] = file;
			}
		}

		return ret;
	}

	

    protected void onSendProModel() {
		new ProModel(this, m_ImageController).setVisible(true);
	}
    
}
