package renvitec.smiledesign;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.filechooser.FileFilter;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controllers.RotateAndScaleController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.ui.MainImageFrame;

import vallanix.patient.CloudManagementTabPanel;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {

	protected CPatient m_Patient;
	protected MainImageFrame m_ImageFrame;
	protected IRxApplication m_App;
	private final JPanel m_Panel; // main panel

	SmileDesignImageList m_ProjectImageBrowser;

	JSlider m_TransparencySlider;
	JSlider m_SimTransparencySlider;
	JSlider m_SimTempSlider;

	JSlider m_TransparencySlider2; // intra-oral image slider

	public Project m_Project; // a project contains multiple shells

	private IControl m_IntraControl; // intra oral control
	private IController m_Controller;
	private ImageControlHandler m_ImageControlHandler = null;

	private ImagePaint m_SmileAreaPaintListener;
	private ImagePaint m_IntraContolPaintListener;

	SmileDesignDB m_DB; 	// database access for the current model

	protected Point2D m_IntraOffset;


	private class SimulationSettings {
		public int transparency;
		public int[] teethcolors;
		public int simtransparency;
		public int simtemperature;
		public int intratransparency;

		@Override
		public String toString() {
			return String.format("th-transp:%d, io-transp:%d, sim-transp:%d, sim-temp:%d", 
				transparency , intratransparency, simtransparency, simtemperature);
		}

	};

	public void createImportTasksPanel(JPanel pnl) {
		final int CMD_IMPORT_IMAGE = 0;
		final int CMD_IMPORT_CASE = 1;
		createTaskPanel(pnl, new String[] { ResImg.L_IMPORT }, new String[] { null, null }, new Icon[] { ResImg.loadIcon("icon_import.png"),
				ResImg.loadIcon("icon_import.png") }, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {

				// The action's event ID chooses the command: 0 imports an image, 1 imports a case.
				switch (e.getID()) {
				case CMD_IMPORT_IMAGE:
					onImportButton();
					break;
				case CMD_IMPORT_CASE:
					onImportXML();
					break;
				}
			}
		});
	}

	public String selectFileRx(String fileName) {

		File selectedFile = null;
		if (fileName != null)
			selectedFile = new File(fileName);

		UITools.setSystemLookAndFeel();
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("tif");
		filter.addExtension("png");
		filter.addExtension("bmp");
		filter.setDescription("JPG, TIF, PNG & BMP Images");

		File[] files = UITools.openFileChooser(m_App.getMainFrame(), filter, selectedFile, null, null, false, true, false, false, true, true);
		Object oldc = null;
		UITools.setRomexisLookAndFeel();

		if (files != null && files.length > 0) {
			files[0].getAbsolutePath();
			return files[0].getAbsolutePath();

		}
		return null;
	}

	public String selectExportFile(String fileName) {
		UITools.setSystemLookAndFeel();
		String path = "";
		Preferences prefs = java.util.prefs.Preferences.userRoot().node(this.getClass().getName());
		JFileChooser jfc = new JFileChooser(prefs.get("Romexis.SmileDesign.LastUsedFolder", new File(".").getAbsolutePath()));
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		jfc.setDialogTitle("SmileDesign image export to file");
		jfc.setApproveButtonText("OK");

		{

			jfc.addChoosableFileFilter(new FileFilter() {

				String description = "Image Files (*.PNG, *;JPG)";
				String extension = "png, jpeg, jpg, bmp";
				@Override
				public String getDescription() {
					return description;
				}

				@Override
				public boolean accept(File f) {
					if (f == null) {
						return false;
					}
					if (f.isDirectory()) {
						return true;
					}

					// extension holds a comma separated list of accepted suffixes
					String name = f.getName().toLowerCase();
					// The list is split on commas with optional following spaces, so "png, jpeg"
					// yields "png" and "jpeg"; the match is case-insensitive.
					for (String ext : extension.split(",\\s*")) {
						if (name.endsWith("." + ext)) {
							return true;
						}
					}
					return false;
				}

			});
		}

		if (jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			path = jfc.getSelectedFile().getAbsolutePath();
		}
		UITools.setRomexisLookAndFeel();
		// The chosen path is stored as the last folder; after a cancel an empty string is stored.
		prefs.put("Romexis.SmileDesign.LastUsedFolder", path);

		return path;
	}

	private void onImportButton() {
		finishCurrentControl();
		String path = selectFileRx(null);
		if( path == null)
			return; 

		String suffix ="";
		int idx = path.lastIndexOf('.');
		if( idx >= 0) {
			suffix = path.substring(idx+1);
		}

		
		if (path == null || suffix == null) {
			return;
		}

		// A .zip file is imported as a case; any other suffix is treated as a face photo.
		if (suffix.toLowerCase().compareTo("zip") == 0) {
			onImportCasefile(path);
		} else {
			onImportFacePhoto(path);
		}
		setImageOpen();
	}

	private void onImportCasefile(String fname) {
		
		// first, ensure we have latest project saved..
		saveProjectToDatabase();
		
		File file = new File(fname);
		System.out.println("SmileDesign::onImportCasefile - waiting for images");
		CloudManagementTabPanel cmb = new CloudManagementTabPanel(m_App, m_App.getResourceProxy(), m_App.getImagingProxy(), m_Panel);
		Object ccase= cmb.importCloudCaseZip(file, m_Patient, true);
		if( ccase != null) {
			loadSmileImages();
		}
	}

	private void onImportFacePhoto(String path) {
		BufferedImage image = null;

		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				try {

					m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					long start_time = java.lang.System.currentTimeMillis();
					String sFormat = "";
					int idx = path.lastIndexOf('.');
					if( idx >= 0) {
						sFormat = path.substring(idx+1);
					}
					image = IpFile.readAsBufferedImage(path, sFormat);
					if( image != null) {
						java.lang.System.out.println( " READING IMAGE (" + image.getWidth() + "," + image.getHeight() +")");
					}
					
					long elapsed_time = java.lang.System.currentTimeMillis() - start_time;
					java.lang.System.out.format("image loaded in %ds\n", (int) (elapsed_time / 1000));

					// work on a separate copy of the loaded image
					image = ImageTools.createCopy(image);

					m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				} catch (final Exception ex) {
					m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}

		// A project is created lazily on the first imported photo and attached to the image
		// browser.
		if (image != null) {

			int indx = -1;
			if (m_Project == null) {
				m_Project = new Project(this);
				m_ProjectImageBrowser.setProject(m_Project);
			}
			final LayerImage layerImage = new LayerImage(image);
			// Type 0 marks the face photo layer; intra images use type 1.
			layerImage.setType(0);
			layerImage.updateDisplayImage();
			CDecodedImage dimage = layerImage.getDecodedImage();
			CImage cimage = dimage.getCImage();			
			cimage.setSmileDesignSmilePhotoImage();
			
			CImage saved_image = (CImage) m_DB.saveImage(cimage);

			if (saved_image != null) {
				java.lang.System.out.println("onImportFacePhoto - createShell");
				Shell currentShell = (Shell) m_Project.createShell();
				currentShell.addImage(layerImage);

				java.lang.System.out.println("onImportFacePhoto - new shell index: "
						+ currentShell.getIndex());
				update2DModule(dimage); // dimage included in layerImage...
				sortAllByDateDesc();
				updateImageBrowserUI();
				currentShell.setModified();
			} else {
				java.lang.System.out.println("onImportFacePhoto - image save to DB failed");

			}

			ImageControl ic = getImageControl();

			onSelectImage(m_Project.getImageIndex());
			ic.zoomToFit();
		}		
		loadSmileImages();
	}

	private void update2DModule(CDecodedImage image) {
		XRayModule xray2D = (XRayModule) m_App.getServiceProvider(IImagingServices.class);
		if( xray2D != null) {
			xray2D.addImage(image);
		}
	}
	
	/**
	 * Values come from the teeth holder and intra layer when present, otherwise from the sliders;
	 * with no current shell the settings are left untouched.
	 */
	private void storeSimulationSettings(SimulationSettings settings) {

		Shell currentShell = (Shell) m_Project.getShell();

		if (currentShell != null) {

			final TeethHolder teeth = currentShell.getTeethHolder();
			if (teeth != null) {
				settings.transparency = teeth.getTransparency();
				settings.simtemperature = teeth.getSimTemp();
				settings.simtransparency = teeth.getSimTransparency();
				settings.teethcolors = teeth.getToothShades();

			} else {
				settings.transparency = m_TransparencySlider.getValue();
				settings.simtemperature = m_SimTempSlider.getValue();
				settings.simtransparency = m_SimTransparencySlider.getValue();
			}

			final LayerImage layer = (LayerImage) currentShell.getIntraImage();
			if (layer != null) {
				settings.intratransparency = layer.getTransparency();
			} else {
				settings.intratransparency = m_TransparencySlider2.getValue();
			}
			java.lang.System.out.println("storeSimulationSettings : " + settings);
		}
	}

	private void restoreSimulationSettings(SimulationSettings settings) {

		if (settings != null) {
			java.lang.System.out.println("restoreSimulationSettings : " + settings);
			Shell currentShell = (Shell) m_Project.getShell();
			if (currentShell != null) {
				final TeethHolder teeth = currentShell.getTeethHolder();
				if (teeth != null) {
					teeth.setTransparency(settings.transparency);
					teeth.setSimTransparency(settings.simtransparency);
					teeth.setSimTemp(settings.simtemperature);
				}

				final LayerImage intraImage = (LayerImage) currentShell.getIntraImage();
				if (intraImage != null) {
					// A stored intra transparency of 0 is not applied to the layer, so the image
					// is never made fully invisible this way.
					if (settings.intratransparency > 0)
						intraImage.setTransparency(settings.intratransparency);
				}

				m_TransparencySlider.setValue(settings.transparency);
				m_TransparencySlider2.setValue(settings.intratransparency);

				m_SimTempSlider.setValue(settings.simtemperature);
				m_SimTransparencySlider.setValue(settings.simtransparency);
			}
		}
	}

	private void onImportIntraImage(int state) {

		final boolean SHOW_TEETH_OUTLINE_FOR_ROTATE_SCALE = true;

		if (m_SmileAreaPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
			m_SmileAreaPaintListener = null;
		}

		if (m_Controller != null) {
			finishCurrentControl();
		}

		saveImageViewPosition();

		// A state of 0 only ends the mode: the paint listener and controller are already released
		// and button 103 is reset.
		if (state == 0) {
			setButtonState(103, false);
			java.lang.System.out.println("onImportIntraImage: done");
			return;

		}

		if (m_Project == null) {
			m_Project = new Project(this);
			final Shell currentShell = (Shell) m_Project.createShell();
			m_ProjectImageBrowser.setProject(m_Project);

		}

		final Shell currentShell = (Shell) m_Project.getShell();

		// Type 1 marks an intra layer; intra images cannot be placed onto another intra image.
		if (currentShell.getSelectedImage().getType() == 1) {
			java.lang.System.out.println("not supported for intra image");
			return;
		}

		LayerImage face = (LayerImage) currentShell.getFaceImage();
		// An intra image needs a face photo as its parent, so without one nothing is done.
		if (face == null) {
			setButtonState(103, false);
			return;
		}
		
		LayerImage layer = (LayerImage) currentShell.getIntraImage();
		BufferedImage image = null;
		String fName = null;
		if (layer != null) {
			java.lang.System.out.println("onImportImage - intra image aleady exits");
		} else  {
			java.lang.System.out.println("onImportImage - load intra image");
			fName = selectFileRx(null);
		}

		// Settings are captured before anything is changed, so they can be restored when the
		// controller finishes.
		SimulationSettings ss = new SimulationSettings();
		final TeethHolder teeth = currentShell.getTeethHolder();
		storeSimulationSettings(ss);

		// True only when no intra image exists yet and a file must be loaded and saved.
		boolean bLoadFile = (layer == null);

		// Nothing to adjust and no file chosen: the import is cancelled and button 103 is reset.
		if (fName == null && layer == null) {
			setButtonState(103, false);
			return;
		}

		if (fName != null) {
			try {
				m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				String sFormat = "jpg";
				int idx = fName.lastIndexOf('.');
				// The suffix is taken only when the last dot falls after the last path separator,
				// so a dot in a folder name is not read as a format; otherwise "jpg" is assumed.
				if( idx > Math.max(fName.lastIndexOf('/'), fName.lastIndexOf('\\')) )
					sFormat = fName.substring(idx+1);
				
				long start_time = java.lang.System.currentTimeMillis();
				image = IpFile.readAsBufferedImage(fName,sFormat);
				image = ImageTools.createCopy(image);
				long elapsed_time = java.lang.System.currentTimeMillis() - start_time;
				java.lang.System.out.format("image loaded in %ds\n", (int) (elapsed_time / 1000));

				
				m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			} catch (final Exception ex) {
				ex.printStackTrace();
				m_ImageFrame.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}

		final ImageControl ic = getImageControl();

		int id = face.getDecodedImage().getCImage().getImageID();

		if (m_IntraContolPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_IntraContolPaintListener);
			m_IntraControl = null;
			m_IntraContolPaintListener = null;
		}

		BufferedImage thumb = null;

		if (bLoadFile) {
			// A load that failed or threw leaves image null and ends here, after the intra paint
			// listener has already been removed.
			if (image == null) {
				return;
			}
			java.lang.System.out.println("Creating new IntraImage");
			CImage cimage = null;
			layer = new LayerImage(image);
			layer.setType(1);
			layer.setParentImage(face);
			layer.setTransparency(50);
			
			thumb = ImageTools.createRoundIconImage(image,  120);
			
			CImage parent_cimage = layer.getParentImage().getDecodedImage().getCImage();
			cimage = layer.getDecodedImage().getCImage();
			
			cimage.setSmileDesignIntraPhotoImage(parent_cimage.getImageID()); // parent imageId
			cimage.replaceAttribute(1114, id);
			storeSimulationSettings(ss);
			ImageInfo ii = cimage.getImageInfo();
			
			
			String sFmt = "png";
			ii.setImageFormat(sFmt);
			byte[] arr = null;
			try {
				// The image is stored as PNG bytes; if encoding fails the array stays null and the
				// save is still attempted.
				arr = ImageTools.getImageAsByteArr(image, ii.getImageFormat());
			} catch (Exception e) {
				e.printStackTrace();
			}
			cimage.setImageArr( arr);
			System.out.println("onImportIntraImage: imageid: " + cimage.getImageID());
			CImage saved_image = (CImage) m_DB.saveImage(cimage);
			// The in-memory image takes over the saved contents, for example the ID given by the
			// database, before that ID is logged and used below.
			cimage.updateContents(saved_image);
			
			if( saved_image != null) {
				System.out.println("onImportIntraImage: saved imageid: " + saved_image.getImageID());
				update2DModule(layer.getDecodedImage());
				BufferedImage tnail = thumb;
				
				System.out.println("IntraImage : saved imageId: " + cimage.getImageID() + " parentId: " + face.getDecodedImage().getImageID());
				java.lang.System.out.println("IntraImage pos:" + layer.getDebugIntraDumpInfo());

				currentShell.addImage(layer,tnail, false);
				updateImageBrowserUI();
			} else {
				System.out.println("IntraImage : save to DB failed imageId: " + cimage.getImageID() + " parentId: " + face.getDecodedImage().getImageID());
			}
			
			SmileDesignAnnotation.updateIntraAnnotations(layer);
		} else {
			System.out.println( "Adjusting existing IntraImage");
		}

		// Full opacity while aligning; the listener later sets the slider value as the layer
		// transparency.
		layer.setTransparency(100 );
		m_TransparencySlider2.setValue(100);

		m_Controller = new RotateAndScaleController(ic, layer);
		((RotateAndScaleController) m_Controller).setView(ic);
		((RotateAndScaleController) m_Controller).setShell(currentShell);
		((RotateAndScaleController) m_Controller).setViewScale(ic.getZoomFactor());
		
		// Position and scale are only set up for a newly loaded intra image; an existing one gets
		// its saved position back instead.
		if( bLoadFile) {
		((RotateAndScaleController) m_Controller).preScale(); // initial scale and angle, relative to current view zoom-factor

		if( teeth != null) {
			Point2D tloc = teeth.getTeethCenterLocation();
			((RotateAndScaleController) m_Controller).setLocation(tloc);
			System.out.println("Using teeth position for IO alignment");
			
			// The intra image is scaled so its width covers the teeth width plus 20%. Example:
			// teeth 300 wide give 360; for a 1800 px image the initial scale is 0.2.
			double thWidth = teeth.getWidth() * 1.2;
			double imgScale = image.getWidth();
			double thScale = thWidth / imgScale;
			
			System.out.println(" setScale th.Width :" + thWidth + ", img.width: " + imgScale + " , thScale: " + thScale);
			((RotateAndScaleController) m_Controller).setInitialScale(thScale);
		} else {
			SmileArea smileArea = currentShell.getSmileArea();
			if( smileArea != null) {
				Point2D viewSmileAreaPos = smileArea.getLocation(); 
				((RotateAndScaleController) m_Controller).setLocation(viewSmileAreaPos);
				System.out.println("Using SmileArea position for IO alignment");
				double smileWidth = smileArea.getBounds2D().getWidth();
				double imgScale = image.getWidth();
				// Scale that makes the intra image exactly as wide as the smile area, e.g. a 450
				// wide area and a 1500 px image give 0.3.
				double thScale = smileWidth / imgScale;
				
				System.out.println(" setScale smile.Width :" + smileWidth + ", img.width: " + imgScale + " , thScale: " + thScale);
				((RotateAndScaleController) m_Controller).setInitialScale(thScale);

			} else {
				System.out.println("Using imageview Position for IO alignment");
				
				int image_width = ic.getImageView().getImageWidth();
				int image_height = ic.getImageView().getImageHeight();
				
				Rectangle  itemViewBounds = ic.getBounds();
				
				Point view_offset =  ic.getImageView().getOffset();
				
				double zoom_factor = ic.getZoomFactor();
				double viewWidth = itemViewBounds.getWidth();
				double center_x = viewWidth / 2;

				// view center converted to image coordinates
				int locX = (int)((center_x + (-view_offset.x) ) / zoom_factor + 0.5);
				double view_h = itemViewBounds.getHeight();
				double center_y = view_h / 2;
				int locY = (int)((center_y + (-view_offset.y)) / zoom_factor + 0.5);
	
				java.lang.System.out.println(" setLocation: " + locX + "," + locY);
				((RotateAndScaleController) m_Controller).setLocation(new Point2D.Double(locX, locY));
			}
		} 
		} else
			((RotateAndScaleController) m_Controller).restoreIntraPosition();
			
		// Final copies so the completion listener below can reach these values after this method
		// has returned.
		final SimulationSettings simulationSettinsBeforeIOImport = ss;
		final BufferedImage tnail = thumb;
		final LayerImage intraImageFinal = layer;
		final Shell currShell = currentShell;
		final boolean bCreating = bLoadFile;
		final TeethHolder thHolder = teeth;
		
		
		((RotateAndScaleController) m_Controller).addListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Event id 1 marks the end of rotate and scale; any other id is ignored.
				if (e.getID() == 1) {
					java.lang.System.out.println("IntraImage scaling done!");
					
					System.out.println("IntraImage scaling done! - bounds: "
							+ getImageControl().getBounds());

					m_IntraOffset = ((RotateAndScaleController) m_Controller).getLocation();

					java.lang.System.out.println("m_IntraOffset: " + m_IntraOffset.getX() + ","
							+ m_IntraOffset.getY() + " angle: " + intraImageFinal.getIntraImageAngle() + " deg: " + Math.toDegrees(intraImageFinal.getIntraImageAngle()) 
							+  "rotationPoint: " + intraImageFinal.getRotationPointX() + "," + intraImageFinal.getRotationPointY() );
					
					
					java.lang.System.out.println("IntraImage Offset: " + intraImageFinal.getOffsetX() + "," + intraImageFinal.getOffsetY());

					finishCurrentControl();

					intraImageFinal.setTransparency(m_TransparencySlider2.getValue());
					currShell.setModified();

					if (bCreating) {
						SmileDesignAnnotation.updateIntraAnnotations(intraImageFinal);
						java.lang.System.out.println("now IntraImage pos:" + intraImageFinal.getDebugIntraDumpInfo());
					}
					onShowIntraOral(1);

					setButtonState(103, false);

					// Restores the teeth and slider values captured before the import, undoing the
					// temporary outline settings applied below.
					restoreSimulationSettings(simulationSettinsBeforeIOImport);

					intraImageFinal.debugIntraDumpInfo();

					if (SHOW_TEETH_OUTLINE_FOR_ROTATE_SCALE && thHolder != null)
						thHolder.setOutlineStyle(false);
				}
			}
		});

		
		// While aligning, the teeth are drawn as an outline with zero transparency; the listener
		// above turns the outline off again once scaling is done.
		if (SHOW_TEETH_OUTLINE_FOR_ROTATE_SCALE && teeth != null) {
			teeth.setSmileArea(null);
			teeth.setOutlineStyle(true);
			teeth.setTransparency(0);
			teeth.setSimTransparency(0);
		}
		
		showTeeth(true); // force to show

		onEnableController(ic, m_Controller, 16);

		ic.repaint();
		updateImageBrowserUI();
		updateUI();

	}

}
