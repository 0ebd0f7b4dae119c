package torrotor.module;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;

import org.simpleframework.xml.core.Persister;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import renvitec.module.XRayModule;
import torrotor.renderer.STLObjectJ3D;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.VoxelCubeUI;
import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.RxProperties;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ImportModel;
import sellemex.types.RecordingsXML;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Top-level 3D imaging panel that holds the CBCT and surface scan views and imports DICOM, ProFace
 * and STL data into them.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward
{
    public    IImagingProxy      m_ImagingProxy;        // Imaging connection to the server-side
    public    LinkedList<ImageInfo> m_CTImages;         // All CT images
    public    IRxApplication     m_App;
    public    Device             m_ClientWorkstation; // Workstation of this client
    public    CWorklistEntry     m_WorklistEntry;
    
    private   File               m_ImportFolder;      // Most recent folder for file import
    private   IImagingServices   m_ImagingServices;
    public  VoxelCubeUI        m_VoxelCubeUI;  // 3D ui

  
    public  SurfaceScanUI      m_SurfaceScanUI;  // 3d surface scan ui
   
   
    private JPanel              m_MainPanel;                 	// Parent container of the entire 3d ui
    private MyCardLayout         m_MainCardLayout;            	// New card layout to switch between new and old look.
    public  ImageController    m_ImageController;
    protected JTabbedPane         m_TabbedPane;
	public    CPatient           m_CPatient;
	protected CUser m_CUser;

    public ProgressMonitor m_ProgressMonitor;//progress monitor for the STL import
    protected boolean m_SurfaceScanEnabled = true;
    /**
     * The same index is used to initialise the panels and to select the surface scan tab.
     */
    protected int     m_SurfaceScanIndex = 6;
    /**
     * In viewer mode related STL files are matched but no copies are stored.
     */
    private Boolean m_IsViewer = false;//this module is run as viewer only
    public boolean m_CBCTInitDone = false;
    public boolean m_SurfaceScanInitDone =false;
    

    public LinkedList<CImage> m_STLImports;

    /**
     * Lets the user choose DICOM, ProFace and STL files and imports them.
     */
    private void onImport3DFiles()
    {
    	// Without imaging services or import rights the method returns silently.
    	if (m_ImagingServices != null && m_ImagingServices.authorizedForImport()) {
    		// A busy 3D view blocks the import before any file is chosen.
    		if (m_VoxelCubeUI.isBusy()) {
    			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
    			return;
    		}
    		File startFolder = m_ImportFolder != null ? new File(m_ImportFolder, null) : null;
    		RxFileFilter filter = new RxFileFilter();
    		filter.addExtension("DCM");
    		filter.addExtension("PRO");
    		filter.addExtension("STL");
    		filter.addExtension("DICOM");
    		filter.setDescription("DICOM, ProFace, Surface Models");
    		File[] selectedFiles = UITools.openFileChooser(m_App.getMainFrame(), filter, startFolder, null, null, true, true, false,
    				false, true);
    		if (selectedFiles != null && selectedFiles.length > 0) {
    			if (selectedFiles.length > 1) {
    				boolean containsDicom = false;
    				int dicomCount = 0;
    				int importCount = 0;
    				for (int f = 0; f < selectedFiles.length; f++) {
    					String lowerName = selectedFiles[f].getName().toLowerCase();
    					// A name without a dot is counted as DICOM, like one ending in ".dcm".
    					if (!lowerName.endsWith(".dcm") && lowerName.indexOf(".") >= 0) {
    						if (lowerName.endsWith(".pro")) {
    							importCount++;
    						} else if (lowerName.endsWith(".stl")) {
    							importCount++;
    						}
    					} else {
    						containsDicom = true;
    						dicomCount++;
    						importCount++;
    					}
    				}
    				// Exactly one DICOM file gets the ordered mixed import; several DICOM files
    				// are treated as one single-frame set; with none, only the first selected file
    				// is imported.
    				if (containsDicom && dicomCount == 1) {
    					// import order: ProFace files first, then STL files, then the DICOM file
    					int[] importOrder = new int[importCount];
    					int ix = 0;
    					for (int f = 0; f < selectedFiles.length; f++) {
    						if (selectedFiles[f].getName().toLowerCase().endsWith(".pro")) {
    							importOrder[ix] = f;
    							ix++;
    						}
    					}
    					for (int f = 0; f < selectedFiles.length; f++) {
    						if (selectedFiles[f].getName().toLowerCase().endsWith(".stl")) {
    							importOrder[ix] = f;
    							ix++;
    						}
    					}
    					for (int f = 0; f < selectedFiles.length; f++) {
    						if (selectedFiles[f].getName().toLowerCase().endsWith(".dcm")) {
    							importOrder[ix] = f;
    							ix++;
    						}
    					}
    					Vector<String> addedImplants = new Vector<String>();
    					for (int k = 0; k < importOrder.length; k++) {
    						File current = selectedFiles[importOrder[k]];
    						String name = current.getName();
    						System.out.println("FILE:" + name);
    						// Only ProFace and DICOM entries are acted on in this loop.
    						if (name.toLowerCase().endsWith(".pro")) {
    							onImportProFaceImage(current, false);
    						} else if (name.toLowerCase().endsWith(".dcm")) {
    							boolean imported = onImportDicomImageMF(current, true);
    							if (!m_IsViewer && imported) {
    								// Related files are searched only after a successful DICOM
    								// import, and never in viewer mode.
    								addedImplants.addAll(findAndImportRelatedIOScanImplants(current));
    							}
    						}
    					}
    				} else if (containsDicom && dicomCount > 1) {
    					onImportDicomImageSF(parseDicomSFSet(selectedFiles));
    				} else {
    					System.out.println("FILE:" + selectedFiles[0].getName());
    					if (selectedFiles[0].getName().toLowerCase().endsWith(".pro")) {
    						onImportProFaceImage(selectedFiles[0], true);
    					} else if (selectedFiles[0].getName().toLowerCase().endsWith(".stl")) {
    						onImportSTLFile(selectedFiles[0], null, null, true, false);
    					} else {
    						boolean imported = onImportDicomImageMF(selectedFiles[0], true);
    						if (!m_IsViewer && imported) {
    							findAndImportRelatedIOScanImplants(selectedFiles[0]);
    						}
    					}
    				}
    			} else {
    				System.out.println("FILE:" + selectedFiles[0].getName());
    				if (selectedFiles[0].getName().toLowerCase().endsWith(".pro")) {
    					onImportProFaceImage(selectedFiles[0], true);
    				} else if (selectedFiles[0].getName().toLowerCase().endsWith(".stl")) {
    					onImportSTLFile(selectedFiles[0], null, null, true, false);
    				} else {
    					boolean imported = onImportDicomImageMF(selectedFiles[0], true);
    					if (!m_IsViewer && imported) {
    						findAndImportRelatedIOScanImplants(selectedFiles[0]);
    					}
    				}
    			}
    		}
    		return;
    	}
    }

    /**
     * 
     * Returns an array with the source files and found with/without existing view xml-files
     */
    private File[] parseDicomSFSet(File[] sourceSF)
    {
	    	File [] mixedDicomSet = null; 
	    	File singleFile = null;
	    	File singleFileViewXML = null;
	    	Vector<File> files = new Vector<File>();
	    	
	    	for (int f=0;f<sourceSF.length;f++){
	    		singleFile = sourceSF[f];
	    		files.add(singleFile);
	    	}
	    	
	    	// singleFile is the last file of the set, and the view XML name is derived from it.
	    	if(singleFile!=null){//try to get view xml file

	    		String name = singleFile.getName();
	    		
	    		if(name.contains("_")){
	    			
	    			// Everything before the last underscore is kept, e.g. "a_b_7.dcm" in the same
	    			// folder gives "a_b_view.xml".
	    			String number = name.substring(0, name.lastIndexOf("_"));
	    			
	    			singleFileViewXML = new File(singleFile.getParent()+FileTools.getFileSeparator()+number+"_view.xml");

	    			// The view XML is added only if it already exists next to the DICOM files.
	    			if(singleFileViewXML.exists() && !files.isEmpty()){
	    				files.add(singleFileViewXML);
	    			}
	    		}
	    	}
	    	
	    	mixedDicomSet = new File[files.size()];
	    	int dix = 0;
	    	for (Iterator iterator = files.iterator(); iterator.hasNext();) {
				File file = (File) iterator.next();
				mixedDicomSet[dix++] = file;
			}

    	return mixedDicomSet;
    }
    
    /**
     * Looks in the folder of the imported DICOM file for related implant, jaw and jaw record files
     * and imports them.
     * Returns the names of the imported implant files.
     */
    private Vector<String> findAndImportRelatedIOScanImplants(File dicomImportedFile){
    	
	    String dicomImportedPath = dicomImportedFile.getName();
	    
	     // The extension is stripped so related files are matched by prefix, e.g. "scan.dcm"
	     // matches "scan_..." files.
	     int dotIndex = dicomImportedPath.lastIndexOf(".");
	      if(dotIndex!=-1){
	      	dicomImportedPath = dicomImportedPath.substring(0,dotIndex);
	      }
		
	    File folder = dicomImportedFile.getParentFile();
	    Vector <String> addedImplants = new Vector<String> ();
	  	for(File f:folder.listFiles()){
	  		
	  		String currentFname = f.getName();

	  		// The jaw suffixes are tested before the generic ".stl" branch, so
	  		// "scan_upper_jaw.stl" goes to importRelatedJaw and never to the implant import.
	  		if(currentFname.startsWith(dicomImportedPath+"_")
	  		   && (currentFname.toLowerCase().endsWith("_upper_jaw.stl") || currentFname.toLowerCase().endsWith("_lower_jaw.stl"))){
	  			importRelatedJaw(f, m_ImageController.getCImage());
	  		}
	  		
	  		
	  		else if(currentFname.startsWith(dicomImportedPath+"_")
	  		   && currentFname.toLowerCase().endsWith(".stl")){

	  			if(importRelatedIOScanImplant(f)){
	  				addedImplants.add(currentFname);
	  			}
	  		}	
	  		else if(currentFname.startsWith(dicomImportedPath+"_")
	  				&& currentFname.toLowerCase().endsWith("_recs.xml")){
	  			
	  			importJawRecords(f,m_ImageController.getCImage() );
	  		}
	  		
	  	}
	  	
	  	return addedImplants;
    }
    
public boolean importRelatedIOScanImplant(File stlImplant) {
	return importRelatedIOScanImplant(stlImplant, m_ImageController.getCImage());
}

   /**
    * NOTE CImplant objects need to be set before adding any stl files
    */
@Override
public boolean importRelatedIOScanImplant(File stlImplant, CImage cimage2Add2) {
	
	boolean importedOK = false;
	
	LinkedList<CImplant> implants = cimage2Add2.getImplants();
	
	CImplant potentialMatch = null;
	
	for(CImplant c:implants){

		String implantName = c.getImplant().getSourceFile();
		
		// Matching compares only file names, so the implant's stored directory does not matter.
		if( implantName!=null && new File(implantName).getName().equals(stlImplant.getName())){
			
			potentialMatch = c;
			// True as soon as a match is found, even in viewer mode or if storing the copy fails
			// afterwards.
			importedOK = true;
			break;
		}
	}
	
	// In viewer mode nothing is stored; the implant keeps its current source file.
	if(potentialMatch!=null && !m_IsViewer){	
		
		try {
			byte[] stl = FileTools.readAsBytes(stlImplant.getAbsolutePath());

			// A fresh UUID names every stored copy of the STL bytes.
			String uniqueID = UUID.randomUUID().toString();

			String savedFilePath = m_ImageController.saveSTLFileBytes(stl, uniqueID, cimage2Add2,".stl");
			
			// The implant now points at the stored copy, not at the file from the import folder.
			potentialMatch.getImplant().setSourceFile(savedFilePath);
	   }
	   catch (IOException e) {
		  System.out.println("Failed to read STL file "+stlImplant.getAbsolutePath() + " as bytes");
		  e.printStackTrace();
	   }
	}	
	
	return importedOK;
}

public void importRelatedJaw(File stlJawFile,CImage stitchedImage) {
	
	// find the active surface overlay whose original file matches the jaw file
	CSurfaceOverlay jaw = null;
	LinkedList<CSurfaceOverlay> surfaceOverlays = stitchedImage.getActiveCSurfaceOverlays();
	for(CSurfaceOverlay cso : surfaceOverlays){

		String file = cso.getSurfaceOverlay().getOriginalFile();

		
		// Only active overlays are searched, matched by file name alone.
		if(file!=null && new File(file).getName().equals(stlJawFile.getName())){

			jaw = cso;
			break;
		}
	}
	
	if(!m_IsViewer && jaw!=null){	
		
	     try {
			byte[] stl = FileTools.readAsBytes(stlJawFile.getAbsolutePath());

			String uniqueID = UUID.randomUUID().toString();

			String savedFilePath = m_ImageController.saveSTLFileBytes(stl, uniqueID, stitchedImage, ".stl");
			
			jaw.getSurfaceOverlay().setOriginalFile(savedFilePath);

		}
		catch (IOException e) {
			System.out.println("Failed to read STL file "+stlJawFile.getAbsolutePath() + " as bytes");
			e.printStackTrace();
		}
	}
}

public void importJawRecords(File recFile,CImage stitchedImage) {

		ImageAttrib attrib = stitchedImage.getAttrib(1504);
		
		if(attrib!=null){
			
			String fileNameTransferByte = attrib.getStringValue();
			
			if(fileNameTransferByte!=null){
				
				File realFileName = new File(fileNameTransferByte);
				
				System.err.println("file.getName() "+realFileName.getName()+ " recFile.getName() " +recFile.getName() +" rec file absolute "
						+recFile.getAbsolutePath());
				
				// Records are loaded only when the file name equals the name kept in the image
				// attribute.
				if(realFileName.getName().equals(recFile.getName())){
					
					try {
						byte[] recBytes = FileTools.readAsBytes(recFile.getAbsolutePath());
						if(recBytes!=null){
							ByteArrayInputStream in = new ByteArrayInputStream(recBytes);
							// Non-strict reading lets the XML carry elements RecordingsXML does
							// not declare.
							RecordingsXML recs2Add = new Persister().read(RecordingsXML.class, in, false);
							// The parsed list replaces whatever jaw tracking records the image
							// held.
							stitchedImage.setJawTrackingRecords(recs2Add.getList());
						}
					}
					catch(Exception e){
					   System.out.println("Failed to read jaw records file "+recFile.getAbsolutePath());
					   e.printStackTrace(System.out);
					}
				}
			}
		}
}
    
	@Override
	public void importSTLToViewer(File file, CImage cimage, int implantIx) {
	
		byte [] bytearr = null;
		try {
			bytearr = FileTools.readAsBytes(file);			
		} catch (Exception e) {
			System.out.println("Img3DModule:onImportProFaceImage() - Reading STL image failed.");			
		}
	
		int dbPatientId = m_CUser.getPersonID();
		
		try {
			// The slot number depends on the implant index: implantIx 0 gives 1400, 1 gives 1420,
			// 2 gives 1440.
			m_ImagingProxy.saveImageSpecificBinaryFile(dbPatientId, cimage, 1400+20*implantIx, bytearr);
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
    public void onImportSTLFile(File file, byte [] bytearr,CImage cimage2Add,boolean makeTab, boolean wait){
		onImportSTLFile(file,bytearr,cimage2Add,makeTab,wait,null,null);
	}

    public void onImportSTLFile(File file, byte [] bytearr,CImage cimage2Add2,boolean makeTab, boolean wait,String nameToSet, String idToSet){
	if(!m_SurfaceScanEnabled){
	       JOptionPane.showMessageDialog(this, torrotor.res.ResImg3D.L_NO_SURFACE_MODULE);		   
	       return ;
	}

       // Created before the worker starts, so the worker can add to it without a null check.
       if (this.m_STLImports == null){
          this.m_STLImports = new LinkedList<CImage>();
       }
        
       // With wait false the caller returns at once and the worker shows the image itself; with
       // wait true the image is only queued in m_STLImports and m_CTImages, and the caller joins
       // the worker.
       Thread job = new Thread(new Runnable() {
          @Override
          public void run() {
            try{
                   m_ProgressMonitor = new ProgressMonitor(Img3DModule.this,torrotor.res.ResImg3D.MSG_STLIMPORT_LOADING, "Init Surface Module", 0, 100);
            	   // Zero delays make the monitor pop up immediately instead of waiting to judge
            	   // the duration.
            	   m_ProgressMonitor.setMillisToDecideToPopup(0);
            	   m_ProgressMonitor.setMillisToPopup(0);
            	   m_ProgressMonitor.setProgress(1);
                
            	   // With neither a file nor bytes the worker does nothing more and the monitor
            	   // stays open.
            	   if(file!=null || bytearr!=null){
	                  CImage cimage = importSTLFile(file,bytearr,cimage2Add2,m_ProgressMonitor,nameToSet,idToSet,0,true,true);                  
	               
	                  if(!wait){
	                     setCImage(cimage,true);
	                  }
	                  else {
	                   if(cimage!=null){
	                     
	                     m_STLImports.add(cimage);
	                     
	            		 ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());

	               		if(m_CTImages == null)
	            		   m_CTImages = new LinkedList<ImageInfo>();
	            		
	            		// Added at the front, so the most recent import heads the list.
	            		m_CTImages.addFirst(imageInfo);
	            		
		                }
	                }
	               
		            m_ProgressMonitor.close();
            	  }					
            }
            catch(Exception x){x.printStackTrace(System.out);}
          }
        });
		
        job.start();
        
        if(wait){
           try { job.join(); } catch (InterruptedException e) {}
        }
	}
      
    @Override
	public void onDigitalCast() {
		if (m_VoxelCubeUI != null) {
			m_VoxelCubeUI.onDigitalCast();
		}
	}
    
    /**
     * Imports an STL file or STL bytes with default options.
     * 
     * Returns cimage
     */
    @Override
    public CImage importSTLFile(File inputFile,byte[] scanBytes, CImage cimage2Add2,  ProgressMonitor  pm){

	// On macOS addToViewerAfterInit is false, which makes the import take the blocking-rendering
	// path and re-initialise on every call.
	return importSTLFile(inputFile,scanBytes, cimage2Add2,  pm,null,null,0,true,!RxTools.isMacOS());
    }
    
    /**
     * Initialises the CBCT and surface scan panels if not yet done, builds an ImportModel
     * from the STL data and saves it as a new surface image.
     * 
     * Returns the saved cimage, or null if the STL data is malformed.
     */
    @Override
    public CImage importSTLFile(File inputFile,byte[] scanBytes, CImage cimage2Add2,  ProgressMonitor  pm,String nameToSet,String idToSet,int ix,boolean 
    		createThread,boolean addToViewerAfterInit){

    	// initialize CBCT-Panels if not yet done, then switch to Surface Scan Tab
        if (!this.m_SurfaceScanInitDone) {
        	
        	System.out.println("Img3DModule:importSTLFile:init Surface Scan module");

        	boolean blockingRendering = false;
        	
        	if(!addToViewerAfterInit){
        		blockingRendering = true;
        	}
        	
            try {
            		if(createThread){
	                    Thread job = new Thread(new Runnable() {
	    	                @Override
	    	                public void run() {
	    	                    if (m_CBCTInitDone == false) {
	    	                        initCBCTPanels(m_SurfaceScanIndex, false);
	    	                    }
	    	                    // The new look shows the "SURF" card of the card layout; the old
	    	                    // look selects the surface scan tab by index.
	    	                    if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
	    	                        m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
	    	                    else
	    	                        m_MainCardLayout.show(m_MainPanel,"SURF");
	    	
	    	                    initSurfaceScanPanel(m_SurfaceScanIndex,addToViewerAfterInit);
	                            enableExplorerButtons(false);
	                            enableImagingButtons(false);
	                            // ProFace buttons stay enabled only while a scan is current.
	                            enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
	    	                }
	                    });
	                    job.start();
	                    // Joined straight away, so the caller still blocks until the panels are
	                    // initialised even though the work runs on another thread.
	                    job.join();
            		}
            		else{
	                    if (m_CBCTInitDone == false) {
	                        initCBCTPanels(m_SurfaceScanIndex, false);
	                    }
	                    if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
	                        m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
	                    else
	                        m_MainCardLayout.show(m_MainPanel,"SURF");
	
	                    initSurfaceScanPanel(m_SurfaceScanIndex,addToViewerAfterInit);
	                    enableExplorerButtons(false);
	                    enableImagingButtons(false);
	                    enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
            		}
            } 
            catch (Exception x) {
                x.printStackTrace(System.out);                		
            }
        }

        // Load STL file
        
        if(pm!=null ){
           m_ProgressMonitor.setNote("Reading STL File");
           m_ProgressMonitor.setProgress(10);
        }
        

		STLObjectJ3D stlObjectJ3D = null;
		
		// Bytes take precedence; the file is read only when no bytes are given.
		if(scanBytes!=null){
			stlObjectJ3D = new STLObjectJ3D(scanBytes,new Color(255,255,255),false);
		}
		else
			stlObjectJ3D = new STLObjectJ3D(inputFile.getAbsolutePath(),new Color(255,255,255),false);

        Point3f []vertices = stlObjectJ3D.getVerticesF();
        // Vertices come three per facet and are handed over as a w by 3 grid, e.g. 36 vertices
        // give w=12 and h=3.
        int w = vertices.length/3;
        int h = 3;
        System.out.println("Vertices:"+vertices.length+":w:"+w+":H:"+h);	
         
        // Fewer than three vertices cannot form one facet, so the import stops and returns null
        // without saving anything.
        if(vertices.length<3){
        	 if(pm!=null)
                 m_ProgressMonitor.close();
                 
            if(vertices!=null && scanBytes!=null)
            	JOptionPane.showMessageDialog(this, "Vertices:"+vertices.length+" Bytes:"+scanBytes.length,"Malformed STL Received",JOptionPane.ERROR_MESSAGE);
            
            return null;
        }
        
        boolean []colorsUChar = null;

        Matrix4d m = new Matrix4d();
        m.setIdentity();
        
		// The main image is left as created, all zero, while the second image is filled with a
		// dark cyan.
		BufferedImage mainImage = new BufferedImage(300, 300,
				BufferedImage.TYPE_3BYTE_BGR);
		BufferedImage secondImage = new BufferedImage(300, 300,
				BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D graphics = secondImage.createGraphics();
		graphics.setColor(Color.CYAN.darker());
		graphics.fillRect(0, 0, 300, 300);
		graphics.dispose();
		
        if(pm!=null ){
           pm.setNote("Creating 3D Model");
           pm.setProgress(20);
        }
		
        ImportModel  importModel = new ImportModel(3,ralradex.tools.RxTimeTools.getDateInt(),ralradex.tools.RxTimeTools.getTimeInt(),"ROMEXIS",
                                              w,h,null,
                                              vertices,null,colorsUChar,
                                              secondImage,mainImage,m);
        
        if(nameToSet!=null){
        	System.out.println("Img3DModule:importSTLFile:setting ImportModel name:"+nameToSet);
        	importModel.setName(nameToSet);
        }
        
        if(pm!=null ){
           pm.setNote("Saving 3D Model");
           pm.setProgress(40);
        }

        // Stays empty when the model came from bytes only.
        String inputFileName ="";
        
        if(inputFile !=null){
        	
        	inputFileName = inputFile.getName();
        }
        
        CImage savedProFaceCImage = m_SurfaceScanUI.saveNewProFaceImage(null, importModel, cimage2Add2,
        		false,inputFileName,nameToSet,idToSet,ix);
        
        System.out.println("savedProFaceCImage: "+savedProFaceCImage);
        System.out.println("Img3DModule:onImportSTLFile:calling setCImage:"+savedProFaceCImage);

        if(pm!=null ){
           pm.setNote("Rendering 3D Model");
           pm.setProgress(60);
        }
       
        // When addToViewerAfterInit is false, the init flag is cleared again, so the next import
        // runs the surface scan panel initialisation once more.
        if(blockingRendering)
           this.m_SurfaceScanInitDone = false;
        
        return savedProFaceCImage;

    }

	private boolean onImportDicomImageMF(File file,boolean makeNewViewer){
       if(file!=null){		
          // The current image is cleared and a garbage collection requested before the dialog
          // loads the new file.
          setCImage(null,false);
          System.runFinalization(); System.gc();
          ImageParamDlg imageParamUI = new ImageParamDlg(m_App.getMainFrame(), ResImg.L_IMPORT_DICOM,
                                                   file,true, m_ImagingProxy, m_CPatient, m_CUser,m_ClientWorkstation.getDeviceID(),
                                                   false, false, -1, null, -1.0, m_WorklistEntry);

          imageParamUI.setVisible(true);
          int ret_code_1 = imageParamUI.getReturnValue();
          // Return code 0 makes this method return true even if no decoded image came back, and
          // the caller then searches for related files.
          if (ret_code_1 == 0){
              CDecodedImage dimage = imageParamUI.getImage();
              if (dimage != null){
                 CImage cimage = dimage.getCImage();
                 TransferTools.importCImageValues(cimage, file.getAbsolutePath());
                 // An image without raw data goes to the 2D imaging module instead, which requires
                 // m_ImagingServices to be an XRayModule.
                 if(cimage.getRawImage() == null){
                    if (this.m_ImagingServices != null)
                        ((XRayModule) m_ImagingServices).setSelectedWithImage(dimage);
                 }
                 else {
                    // Without a new viewer the image is only put at the front of the CT list,
                    // which is then shown again.
                    if(makeNewViewer)
                       setCImage(cimage, true);
                    else if(cimage!=null){
                    	
                    	//Add image nonetheless
                        ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
                        if(this.m_CTImages == null) 
                        	this.m_CTImages = new LinkedList<ImageInfo>();
                        this.m_CTImages.addFirst(imageInfo);
    					setImageList(m_CTImages,true,false);

                    }
                 }
              }
              imageParamUI.resetImage();
              return true;
          }
    }
            
    	return false;
	}

	public CImage readImageDataForStitching(ImageInfo className){
		return readImageFromDB(className,false);
	}

	
}
