package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.TeethLibraryUI;
import renvitec.ui.MainImageFrame;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.smiledesign.SmileDesignReportData;
import sellemex.smiledesign.ToothMeasurements;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import solmetra.types.CPatient;

public class SmileDesignUI  implements IImgOverviewListener, IImageLoadListener
{
	
	JFrame m_MainFrame;
	
	protected CPatient m_Patient;
	
	protected MainImageFrame m_ImageFrame;
	protected IRxApplication m_App;
	/**
	 * The Project contains the Shells
	 */
	public Project m_Project;
	
	private ImageControlHandler m_ImageControlHandler = null;	
	
	//tooth numbering standard: "FDI" (default) or "ADA"
	private String m_ToothNumberStandard = new String("FDI");
	
	private IImagingServices m_ImagingService;
	

	/**
	 * Ignores unknown shell or image ids. Full-size data is requested only when an imaging service
	 * is set, before the photo is handed to the frame.
	 */
	public void onAssignPhoto(int shellId, int imageId)
	{
		final Shell shell = (Shell) m_Project.getShell(shellId);
		if (shell == null)
		{
			return;
		}
		final LayerImage image = (LayerImage) shell.getImage(imageId);
		if(image == null)
			return;
		
    	final CDecodedImage selectedDImage = image.getDecodedImage();
		
		if(  m_ImagingService != null ){
    		m_ImagingService.getFullSizedImage(  selectedDImage);
	   	}
		m_ImageFrame.assignPhoto(selectedDImage, getImageControl() );		
		
	}

	public void copyToClipboard(int shellId, int imageId)
	{
		
    	getImageControl().copyToClipboard();
		
	}
	 @Override
	 public void selectionChanged()
	  {
	  }

	  @Override
	  public void viewSelected(boolean windowMode)
	  {
		
	  }

	  @Override
	  public void viewStudy(CStudy study)
	  {
		
	  }

	  @Override
	  public boolean deleteStudy(CStudy study)
	  {
		return false;
	  }

	  @Override
	  public void imageRightClicked(Object source, int x, int y)
	  {
		
	  }

	  @Override
	  public void imageDblClicked(Object source)
	  {
		
	  }

	  @Override
	  public void prepareImageDblClicked(Object source)
	  {
		
	  }

	  /*
	   * Does nothing in smiledesign
	   * @see belsatec.ui.IImgOverviewListener#setOverviewImages(boolean)
	   */
	  @Override
	  public void setOverviewImages(boolean showOverviews)
	  {
		
	  }

	  @Override
	  public boolean getSelectedAsFullSized()
	  {
		return false;
	  }

	  @Override
	  public boolean deleteImage(Component parent, CDecodedImage image)
	  {
		return false;
	  }

	  @Override
	  public boolean inactivateImage(Component parent, CDecodedImage image)
	  {
		return false;
	  }

	  @Override
	  public boolean inactivateImage(Component parent,ArrayList<CDecodedImage> cDecodedImages)
	  {
		return false;
	  }

	  @Override
	  public boolean moveImage(Component parent, CDecodedImage image)
	  {
		return false;
	  }

	  @Override
	  public boolean moveImage(Component parent, ArrayList<CDecodedImage> images)
	  {
		return false;
	  }

	  /*
	   * Does nothing in smiledesign
	   * @see belsatec.ui.IImgOverviewListener#exportImages(java.util.AbstractList)
	   */
	  @Override
	  public void exportImages(AbstractList<CDecodedImage> list)
	  {
		

	  }
	  
	  /**
	   * Does nothing in smiledesign
	   * @param showOverview
	   */
	  @Override
	  public void showOverview( boolean showOverview)
	  {
		  
	  }
	  /*
	   * Does nothing in smiledesign
	   * @see belsatec.ui.IImgOverviewListener#refreshImageList(boolean)
	   */
	  @Override
	  public void refreshImageList(boolean addNewActive)
	  {
	  }


	
	@Override
	public ImgContext getImageContext()
	{
		// Assumes the imaging service is an XRayModule; any other implementation causes a
		// ClassCastException here.
		XRayModule xr = (XRayModule) m_ImagingService;
		return xr.getImageContext();
	}

	@Override
	public IRxApplication getApp()
	{
		return m_App;
	}

		
	/**
	 * Saves the project first so the exported images carry the latest state. The ".zip" extension
	 * is appended when the name lacks it.
	 */
	public void exportAsSmileDesignProject(String filename)
    {
		System.out.println("SmileDesign:: exportAsSmileDesignProject");
		
		// Without a project or shell there is nothing to export and nothing is saved.
		if(m_Project == null || m_Project.getShell() == null ){
			return;
		}

		//First save the current project
		saveProjectToDatabase();
		
		LinkedList<CDecodedImage> dImagesWithAnnotations = new LinkedList<>();
		
		Shell shell = (Shell) m_Project.getShell();
		//Now export images with data
		for(IImage im: shell.getImages()){
			LayerImage img = (LayerImage) im;
			CDecodedImage dimg = img.getDecodedImage();
			dImagesWithAnnotations.add(dimg);
		}
		
		System.out.println("exportAsSmileDesignProject: list has " + dImagesWithAnnotations.size() + " images. Annotations dump: "); 	
		
		
    	XRayModule xr = (XRayModule) m_ImagingService;
    	
    	if(!filename.endsWith(".zip") ) filename = filename.concat(".zip");
    	System.out.println("exportAsSmileDesignProject: filename:  " + filename);
    	xr.onSmileDesignZipExport (dImagesWithAnnotations, filename, false);
		
    }
	
	/**
	 * Returns null, not an empty list, when no image is shown. Otherwise it returns a single copy
	 * with the handler's overlays painted onto the displayed image.
	 */
	public LinkedList<CDecodedImage> getViewedImages()
	{
		LinkedList<CDecodedImage> dImagesList = null;

		if(getImageControl().getImageView().getViewImage() != null)
		{
			CDecodedImage displayedDImage = getImageControl().getImageView().getViewImage();
			//Make a copy of it
			CDecodedImage dImageCopy = new CDecodedImage( displayedDImage.getCImage() );
			BufferedImage mInfoImage = displayedDImage.getDisplayImage( true);
			
			int w = mInfoImage.getWidth( );
			int h = mInfoImage.getHeight();
			// An ARGB buffer the same size as the display image, so overlays are painted at scale
			// 1.0 and match pixel for pixel.
			BufferedImage scaledImage = new BufferedImage( w,h, BufferedImage.TYPE_INT_ARGB );
			
			Graphics2D g = scaledImage.createGraphics();
			g.drawImage(mInfoImage, 0, 0, null );

			Rectangle visualRect = new Rectangle(0,0, w,h);
			
			g.setClip(0,0, w, h);
			IImageControlPaintListener.ImageControlPaintData pdata = new IImageControlPaintListener.ImageControlPaintData(g, visualRect,1.0);
			
			// Overlays must be painted after the base image is drawn, or the image would cover
			// them.
			m_ImageControlHandler.imageContolPaint(pdata);
			g.dispose();
			
			// Image, display and processed image all point to the same composite, so any later
			// view of the copy shows the overlays.
			dImageCopy.setImage(scaledImage);
			dImageCopy.setDisplayImage( scaledImage );
			dImageCopy.setProcessedImage( scaledImage);

			dImagesList = new LinkedList<>();
			dImagesList.add(dImageCopy);
		}
		
		return dImagesList;
	}

	@Override
	public void imagesLoaded(ImgContext im) {
		System.out.println("SmileDesignUI::imagesLoaded: PatientID: " + im.getPatientID() + " imageCount: " + im.getImageCount() );

		XRayModule xr = (XRayModule) m_ImagingService ;
		xr.getImageContext();
		System.out.println("xrayModule image context: PatientID: " + im.getPatientID() + " imageCount: " + im.getImageCount() );
	}
	
	/**
	 * Creates the project lazily on first selection. initInstance runs after getInstance, so the
	 * reference obtained earlier is the one reloaded.
	 */
	public void setSelected(){
		System.out.println("SmileDesignUI::setSelected()");

		if(m_Project == null){
			m_Project = new Project(this);
		}

		TeethLibraryUI libraryUI = TeethLibraryUI.getInstance();
		TeethLibraryUI.initInstance( m_App,m_MainFrame);
		libraryUI.reload();
		
		updateImageBrowserUI();
	}//end of public void setSelected
	
	/**
	 * All shells/images in the project are sorted in the descending order.
	 * Newest photos and shells go on top.
	 */
	public void sortAllByDateDesc(){
		if( m_Project != null ){
			m_Project.sortAllByDateDesc();
		}
	}
	
	private ProgressMonitor m_ProgressMonitor;
	
	/**
	 * Creates and shows progress monitor dialog
	 */
	protected void createProgressMonitor(String message){
			
		System.out.println("createProgressMonitor: " + message);
		// Closes any earlier monitor so only one dialog is open at a time.
		if( m_ProgressMonitor != null  ){
			stopProgressMonitor();
		}
		
		m_ProgressMonitor = new ProgressMonitor(m_MainFrame , 
			 message, ResImg.L_PLEASE_WAIT, 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(100);
		m_ProgressMonitor.setMillisToPopup(500);
		// Starts at 30 so the dialog does not show empty. It pops up only if the work is still
		// running after the delays set above.
		m_ProgressMonitor.setProgress(30);		
	}
	
	protected void stopProgressMonitor(){
		if( m_ProgressMonitor != null ){
			m_ProgressMonitor.close();
			m_ProgressMonitor = null;
		}
	}
	
	protected void updateProgressMonitor(int percent){
		if( m_ProgressMonitor != null ){
			m_ProgressMonitor.setProgress( percent);
		}
	}

	/**
	 * Collects all project data, images and teeth data to the
	 * value object class SmileDesignReportData
	 * @return the value object
	 */
	protected SmileDesignReportData createReportContent(){

		
		final SmileDesignReportData reportData =new SmileDesignReportData();
		reportData.setLabelPatientInformation(ResImg.L_PATIENT);
		reportData.setLabelComments(ResImg.L_COMMENTS);
		
		reportData.setLabelClinicInformation(ResImg.L_CLINIC);
		//row prefix texts
		reportData.setLabelRefferingClinic(RxText.L_NAME);//"Refferring Clinic"
		reportData.setLabelContactEmail(ResImg.L_CLINIC_EMAIL);
		reportData.setLabelContactName(ResImg.L_CONTACT_NAME );
		
		reportData.setLabelPatientName(RxText.L_NAME);//  "Patient"
		reportData.setLabelPatientId(ResImg.L_PATIENT_ID);
		reportData.setLabelPatientAge(ResImg.L_PATIENT_AGE );
		reportData.setLabelPatientGender(ResImg.L_PATIENT_GENDER );
		
		reportData.setLabelBeforeAfter(ResImg.L_BEFORE_AFTER_IMAGES);
		reportData.setLabelSmileDesign(ResImg.L_SMILE_DESIGN );
		reportData.setLabelToothMeasurements(ResImg.L_TOOTH_MEASUREMENTS);
		reportData.setLabelAnnotations(ResImg.L_OTHER_IMAGES_STR);

		//Document
		reportData.setDocumentTitle( ResImg.L_SMILEDESIGN_REPORT );
		
		//for tooth measurement data
		reportData.setLabelToothLength(ResImg.L_LENGTH);
		reportData.setLabelToothWidth(ResImg.L_WIDTH);
		reportData.setLabelToothShade(ResImg.L_SHADE);
		

		byte[] logoBytes = null;
		try {
			logoBytes = m_App.getBaseProxy().getSysFile("logo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (logoBytes != null && logoBytes.length > 0) {
			reportData.setLogoImage(logoBytes);
		}
		
		// Assumes a current patient with non-null first and last names; gender falls back to "U".
		CPatient pa = m_Patient;
		String sex = pa.getGender();
		String patient_name = pa.getFirstName().trim() + " " + pa.getLastName().trim();
		
		reportData.setDocumentDate(Calendar.getInstance() );
		reportData.setPatientName(patient_name);
		reportData.setPatientGender( (sex != null) ? sex : "U");
		reportData.setPatientId("" + String.format("%d", pa.getPersonID() ));
		int dob = pa.getPerson().getDateOfBirth();
		int age = 0;
		// A non-positive birth date means unknown. The age row is left out unless the computed age
		// is positive.
		if(dob > 0){
		    age = RxTimeTools.getAge(dob);
		}
		if(age > 0)
		   reportData.setPatientAge("" + String.format("%d", age));
		
		 
		// Throws if the project or its shell is null, so report creation needs a shell to be
		// present.
		TeethHolder teethHolder = m_Project.getShell().getTeethHolder();
		m_Project.getShell().getSmileArea();

		// set images to report
		getImageControl().getImageView().getViewImage();
		BufferedImage beforeImage = getBeforeImage();
		BufferedImage afterImage= getAfterImage();
		BufferedImage smileImage = getSmileImage();
	    BufferedImage teethImage = getTeethImage();
	    BufferedImage annotationsImage = getAnnotationsImage();
		BufferedImage intraImage = getIntraOralImage(true);
		
		if( beforeImage != null ){
			reportData.setBeforeImage(ImageTools.ImagetoPNG( resizeToPrint(  beforeImage,200), 200 ) );
		}
		if( afterImage != null ){
			reportData.setAfterImage(ImageTools.ImagetoPNG(resizeToPrint( afterImage,200),200));
		}
		if( smileImage != null ){
			reportData.setSmileImage(ImageTools.ImagetoPNG( resizeToPrint(smileImage,200), 200));
		}
		if( teethImage  != null ){
			reportData.setTeethImage(ImageTools.ImagetoPNG( resizeToPrint( teethImage,400), 200 ) );
		}
		if( annotationsImage != null){
			reportData.setAnnotationsImage(ImageTools.ImagetoPNG(resizeToPrint(annotationsImage, 200), 200));
		}
		
		if( intraImage != null){
			reportData.setIntraOralImage(ImageTools.ImagetoPNG(resizeToPrint(intraImage, 200), 200));
		}
		
		// Set tooth measurement data
		Collection<ToothMeasurements> teethData = getTeethMeasurements();
	
		reportData.setToothMeasurements(teethData);
		
		// Without a teeth holder, neither the golden-ratio flag nor the ratio label is set.
		if(teethHolder != null){
			boolean golden = teethHolder.getGoldenRatioMode();
			reportData.setGoldenRatioOn(golden);
			if(golden){
				reportData.setLabelToothRatio(ResImg.L_TOOTH_RATIO_FDI22ADA10);
			}
			else{
				reportData.setLabelToothRatio(ResImg.L_TOOTH_RATIO_WIDTH_HEIGHT);
			}
		}
		// Any value other than "ADA" falls back to the FDI label.
		if(m_ToothNumberStandard.equals("ADA")){
			reportData.setLabelToothNumber(ResImg.L_TOOTH_NUMBER_ADA);	
		}
		else{
			reportData.setLabelToothNumber(ResImg.L_TOOTH_NUMBER_FDI);		
		}
		
		return reportData;
	}


	
	/**
	 * Scales the image down for the report if it is larger than the target allows
	 * 
	 * @param originalImage
	 * @return new image, can be same as original image if it does not need scaling
	 */
	private BufferedImage resizeToPrint(BufferedImage originalImage, int targetMaxValue){
		
		int dpi = 75;
		
		// With dpi 75 this is also integer division. Target 200 gives maxHeight 2 and target 400
		// gives 5, so the teeth image may stay larger than the others.
		int maxHeight = targetMaxValue / dpi;
		
		int width, height;
		width = originalImage.getWidth();
		height = originalImage.getHeight();
		
		int targetHeight = 275;
		//integer division on purpose
		double originalHeight = Math.min( width/targetHeight, height/targetHeight);
		BufferedImage result = originalImage;
		// Scaling happens only when the truncated ratio exceeds maxHeight. Example: min ratio 3
		// against maxHeight 2 scales by 2/3.0. Images under 275 px on either side give 0 and are
		// returned unscaled.
		if( originalHeight > maxHeight){
			result = ImageTools.scaleImage( originalImage, (double)maxHeight/originalHeight, 3);
		}
	
		return result;
	}//end of private BufferedImage resizeToPrint

	private boolean needForAnnotationImage()
	{
		ImageControl ictr = getImageControl();
		if (ictr == null || ictr.getImageView() == null)
			return false;
		
		Shell sh = (Shell) m_Project.getShell();
		if(sh != null && sh.getIntraImage() != null)
	    {
			return true;
	    }
	  
		// annotation types that need the annotation image
		int [] types = {2, 7, 6, 53, 31, 1, 21, 22, 20, 12, 4, 3, 8, 11, 41};
				
		// Only reached when the shell has no intra image. The view image must be non-null here,
		// because only the control and view are null-checked above.
		for( CAnnotation annotation : ictr.getImageView().getViewImage().getCImage().getActiveCAnnotations()){
			int annType = annotation.getType();

		    // Any single annotation whose type appears in the list is enough to require the
		    // annotation image.
		    for(int i=0; i< types.length; i++){
		    	if(annType == types[i]){
		    		return true;
		    	}
		    }
		}//end of for( CAnnotation annotation : ...){
		return false;
	}
	
	/**
	 * Collects the measurements of the visible teeth.
	 * In golden ratio mode the ratio is shown as a decimal, otherwise as a percentage.
	 */
	private Collection<ToothMeasurements> getTeethMeasurements(){
		
		Collection<ToothMeasurements> teethMeasurements = new ArrayList<>();

		// set dental tooth data
		TeethHolder teethHolder = m_Project.getShell().getTeethHolder();
		if(teethHolder == null){
			return teethMeasurements;
		}

		ArrayList<IControl> teeth = new ArrayList<>();
		teeth.addAll(teethHolder.copy(teethHolder.getTeeth()));
		
		System.out.println("getTeethMeasurements() : got teeth count: " + teeth.size());
		
		// reverse the order of the teeth
		Collections.reverse(teeth);
		
		for(IControl t : teeth)
		{
			Tooth tooth = (Tooth)t;
			
			// Hidden teeth and null entries get no measurement row.
			if (tooth == null || !tooth.isVisible()) {
				continue;
			}

			// update the tooth box points if they have not been updated
			tooth.updatePoints();
			ToothMeasurements measurements = new ToothMeasurements();
			measurements.setToothHeight( String.format("%.2f mm",tooth.getBoxHeight()));
			measurements.setToothWidth(  String.format("%.2f mm",tooth.getBoxWidth()));
			measurements.setToothNumber( String.format("%s",tooth.getToothNumber(m_ToothNumberStandard) ));
			if(tooth.isGoldenRatioOn()){
				//show ratio like 0.56
				measurements.setToothRatio( String.format("%.2f",tooth.getBoxRatio() ));
			}else{
				//show % value like 78 %
				measurements.setToothRatio(String.format("%d %%", (int)tooth.getBoxRatio() )   );	
			}
			Color shadeColor = tooth.getShade();
			String shadeName = tooth.getShadeName();
			// A missing, empty or "custom" shade name falls back to the RGB triple when a color
			// exists; otherwise the name stays as it is, possibly null.
			if(shadeName == null || shadeName.isEmpty() || shadeName.equalsIgnoreCase("custom")){
				if( shadeColor != null ){
					//show shade colors RGB
					shadeName = String.format("(%d,%d,%d)",  shadeColor.getRed(), 
						shadeColor.getGreen(), shadeColor.getBlue()  );
				}	
			}//end if no name for shade.
			measurements.setToothShade( shadeName );
		
			teethMeasurements.add(measurements);
		}  	
		return teethMeasurements;
	}//private Collection<ToothMeasurements> getTeethMeasurements()
	
	/**
	 * @return images and annotations
	 */
	public BufferedImage getAnnotationsImage(){
		BufferedImage mInfoImage = getImageControl().getImageView().getDisplayImage();
		
		if(getImageControl().getImageView().getViewImage() != null)
		{
			CDecodedImage displayedDImage = getImageControl().getImageView().getViewImage();
			ImageView  imageView = new ImageView( displayedDImage);
			imageView.setShowAnnotationsMode(true);
			imageView.setShowMeasurementsMode(true);
			// Scale 1.0 keeps annotation coordinates in image pixels, matching the buffer size and
			// the paint data scale passed below.
			imageView.setImageScale(1.0);//requires scale = 1.0			
			imageView.setIsPrinting(true);
			imageView.updateScreenImage();
			 
			//Make a copy of it
			CDecodedImage dImageCopy = new CDecodedImage( displayedDImage.getCImage() );
			BufferedImage mInfoImage2 = displayedDImage.getDisplayImage( true);
		
			int w = mInfoImage2.getWidth();
			int h = mInfoImage2.getHeight();
			BufferedImage scaledImage = new BufferedImage( w,h, BufferedImage.TYPE_INT_ARGB );
			
			Graphics2D g = scaledImage.createGraphics();
			g.setRenderingHint(  RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		    g.setRenderingHint(  RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		    g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);  

			Rectangle visualRect = new Rectangle(0,0, w,h);

			g.setClip(0,0, w, h);
			// The view's annotations are drawn first and the handler's overlays second, so the
			// handler's overlays end up on top.
			imageView.paintImage(g, null, true);
			
			IImageControlPaintListener.ImageControlPaintData pdata = new IImageControlPaintListener.ImageControlPaintData(g, visualRect,1.0);
			m_ImageControlHandler.imageContolPaint(pdata);

		    
			g.dispose();
			
			dImageCopy.setImage(scaledImage);
			dImageCopy.setDisplayImage( scaledImage );
			dImageCopy.setProcessedImage( scaledImage);
			
		
			mInfoImage = dImageCopy.getDisplayImage( true);
		}
		return mInfoImage;
	}


}
