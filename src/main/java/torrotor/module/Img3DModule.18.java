package torrotor.module;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.util.LinkedList;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import valroro.service.DcmImage;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImportModel;
import sellemex.types.ProFaceImageReader;
import sellemex.types.RawImage;
import sellemex.types.SurfaceModel;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener,
		I3DImagingServices, ICloudSteward {

	public IImagingProxy m_ImagingProxy;
	public LinkedList<ImageInfo> m_CTImages;

	public IRxApplication m_App;
	public Device m_ClientWorkstation;

	public CPatient m_CPatient;
	protected CUser m_CUser;

    public ProgressMonitor m_ProgressMonitor;

    protected int m_SurfaceScanIndex = 6;
    public boolean m_SurfaceScanInitDone = false;

	protected boolean first = true;

    /**
     * Imports single-frame files as one multi-frame image on a background thread. A null array
     * does nothing, and the current image is unloaded before reading starts.
     */
    protected void onImportDicomImageSF(final File[] files) {
		if (files == null) {
            return;
        }
        setCImage(null, false);
        m_ProgressMonitor = new ProgressMonitor(this, ResImg.L_IMPORT_DICOM_SF, ResImg3D.MSG_READING_DATA, 0, 100);
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);
        new Thread("Import3DThread " + RxTimeTools.getDateTimeString()) {
            @Override
            public void run() {
                // read all images
                LinkedList cdimages = new LinkedList();
                int i;
                int nOtherImages = 0;
                double d, d_step;
				// progress step per file
                d = 0;   d_step = (double)90 / (double)files.length;
				int areaWidth;
            	for (i = 0; i < files.length; i++) {
                	m_ProgressMonitor.setProgress((int)d); d += d_step;
                	m_ProgressMonitor.setNote(ResImg3D.L_FRAME + " " + (i + 1) + "/" + files.length);
	            	String filename = files[i].getName();
                    if (filename.toLowerCase().endsWith(".tiff") ||
                        filename.toLowerCase().endsWith(".tif")||
                        filename.toLowerCase().endsWith(".jpg")||
                        filename.toLowerCase().endsWith(".png")) {
	                        LinkedList attribs;
	                        byte[] iData = null;
	                        try { iData = FileTools.readAsBytes(files[i]); } catch (Throwable t) {
	                            t.printStackTrace(System.out); return;
	                        }
	                    	ImageInfo imgi = new ImageInfo();
	                    	imgi.setImageFormat("dcm");
	                        imgi.setImageSource(3);
	                        areaWidth = 160;
	                        imgi.setPixelSize(areaWidth);
	                        CDecodedImage cdimg = new CDecodedImage(imgi, iData);
	                        java.awt.Image awtImg = null;
	                        try {
	                            awtImg = ImageTools.loadFromByteArr(iData, imgi.getImageFormat());
	                            cdimg.setImage(awtImg, false); // slow
	                            cdimg.getCImage().resetImageArr();
	                        }
	                        catch (Throwable th) { th.printStackTrace(System.out); }
	                        attribs = cdimg.getCImage().getAttributes();
	                        attribs = (attribs == null) ? new LinkedList() : attribs;
	                        ImageAttrib iat = new ImageAttrib();
	                        iat.setAttribType(15); iat.setDoubleValue(0.16);
	                        attribs.add(iat);
	                        cdimg.getCImage().setAttributes(attribs);
	                        cdimages.add(cdimg);
                    } else if (filename.toLowerCase().endsWith(".dcm") || (filename.toLowerCase().indexOf(".") < 0)) {
                        DcmImage dcm = new DcmImage();
                        // Garbage collection is turned off while the file loads and turned back on
                        // after a successful read.
                        dcm.m_DoGarbaceCollection = false;
                        try { dcm.loadFile(files[i]); }
                        catch (Throwable t) {
                            if (JOptionPane.showConfirmDialog(m_App.getMainFrame(),
                                ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_FILE + "\n" +
                                files[i].getAbsolutePath() + "\n" + t +
                                ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_CONTINUE + "\n",
                                    ResImg.L_IMPORT, JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                                        m_ProgressMonitor.close(); return; }
									   else {
											   continue;
											   }
                        }
                        DcmImage.m_DoGarbaceCollection = true;
                        CDecodedImage cdi = dcm.getCDImage();
                        String imgType = cdi.getCImage().getStringAttrib(6);
                        int bpa = cdi.getBitsPerPixel();
                        // Only 16-bit MR, CT or SC images are kept; any other DICOM is counted as
                        // rejected.
                        if ((imgType.equals("MR") ||
                             imgType.equals("CT") ||
                             imgType.equals("SC")) &&
                             bpa == 16)
                        {
                            cdimages.add(dcm.getCDImage());
                        }
                        else { nOtherImages++; }
                    }
                }
                // warn user if images were rejected
	            if (nOtherImages > 0) {
	                // Non-image files such as xml are neither added nor counted here. The whole
	                // import therefore aborts only when every file was a rejected DICOM.
	                if (nOtherImages == files.length) {
			            m_ProgressMonitor.close();
						JOptionPane.showMessageDialog(Img3DModule.this,
							ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NO_VALID_IMAGES, 
									ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
			            return;
					}
					JOptionPane.showMessageDialog(Img3DModule.this,
							ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_IMAGES_REJECTED,
									ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
	            }
	            // if series information is available, sort and trim images by series
	            CDecodedImage cdi0 = cdimages.isEmpty() ? null : (CDecodedImage)cdimages.getFirst();
	            // Series sorting happens only when the first image carries attribute 16.
	            // sortAndTrimBySeries may shrink the list, and the returned string names the
	            // series for the warning.
	            if (cdi0 != null && cdi0.getCImage().getStringAttrib(16) != null) {
	            	int orig = cdimages.size();
		            String sUIDs = sortAndTrimBySeries(cdimages);
		            // Notify if several series were included
		            if (orig != cdimages.size()) {
						JOptionPane.showMessageDialog(Img3DModule.this,
								ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_1 + sUIDs +
									ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_2,	
											ResImg.L_IMPORT_DICOM_SF,JOptionPane.WARNING_MESSAGE);
		            }
	            }
	        	// check size - if fewer than 2 images, warn user
	        	int nCImages = cdimages.size();
	        	// A multi-frame image needs at least 2 frames; with fewer, the import stops here.
	        	if (nCImages < 2) {
		            m_ProgressMonitor.close();
					JOptionPane.showMessageDialog(Img3DModule.this, 
							ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NOT_ENOUGH_IMAGES, 
									ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
		            return;
				}
	        	// let user preview images
	        	final String sTitle = ResImg.L_IMPORT_DICOM_SF;
	        	CDecodedImage cdio = (CDecodedImage)cdimages.getFirst();
	            // Frame size comes from the first image, and the preview paints every frame at
	            // this size.
	            final int width = cdio.getWidth(); final int height = cdio.getHeight();
	            final int numFrames = nCImages;
				class SFImport extends RxDialog {
                public SFImport(String title) {
                    super(Img3DModule.this.m_App.getMainFrame(), title, true, true);
                    final Dimension ds = new Dimension(width, height);
					final Container container = getContentPane();
                    container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
                    // The slider runs from 0 to numFrames inclusive, one step past the last list
                    // index; the paint code skips that extra position. It starts near the middle:
                    // 10 frames start at index 4.
                    final JSlider frameSlider = new JSlider(JSlider.HORIZONTAL, 0, numFrames, numFrames / 2-1);
                    final JPanel framePanel = new JPanel() {
                        @Override
                        public void paint(Graphics g) {
                            super.paint(g);
                            // draw frame according to index
                            int index = frameSlider.getValue();
                            if (index >= 0 && index < cdimages.size()) {
                                CDecodedImage frameImg = (CDecodedImage)cdimages.get(index);
                                BufferedImage biCD11_Tmp = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
                                short[] newData = ((DataBufferUShort)biCD11_Tmp.getRaster().getDataBuffer()).getData();
                                short[] srcData = ImageTools.getArray16(frameImg.getImage());
                                int size = width * height;
                                int color;
                                for (int cx = 0; cx < size; cx++) {
                                    // Scales each 16-bit sample by 16 and caps it at 65535, so
                                    // 12-bit data fills the gray range. For example, 4095 becomes
                                    // 65520, and 5000 would become 80000, which is capped to
                                    // 65535.
                                    color = ((int)(srcData[cx] & 65535)) * 16;
                                    if (color > 65535) color = 65535;
                                    newData[cx] = (short) color;
                                }
                                g.drawImage(biCD11_Tmp, 0, 0, null);
                                g.setColor(Color.WHITE);
                                g.drawString("" + index + "/" + numFrames, 20, 20);
                            }
                        } };
                    frameSlider.getModel().addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            framePanel.repaint();
                        }
                    });
                    container.add(framePanel);
                    container.add(frameSlider);
                    framePanel.setSize(ds); framePanel.setPreferredSize(ds);
                    framePanel.setMaximumSize(ds); framePanel.setMinimumSize(ds);
                    addOkCancelPanel();
                    pack();
                }
				@Override
                public void onOK() {
                    dispose();
                }
				@Override
				protected int getHelpCode() { return 0; }
            };
			SFImport sfimport = new SFImport(sTitle);
            // The dialog is modal, so this call blocks the import thread until the user closes the
            // preview.
            sfimport.setVisible(true);
	        // create CImage from list
	        m_ProgressMonitor.setNote(ResImg3D.MSG_MERGING_FRAMES);
	        m_ProgressMonitor.setProgress(90);
	        CImage cim = null;
	        try { cim = ImageTools.createMFCImageFromSingleFrames(cdimages, m_CPatient); }
	        catch (Throwable t) {
	            // The caller's file array is nulled entry by entry before the error is shown.
	            for (int i1 = 0; i1 < files.length; i1++) { files[i1] = null; }
		            cdimages.clear();
					m_ProgressMonitor.close();
					JOptionPane.showMessageDialog(Img3DModule.this,
							ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_CREATE_BUFFER + "\n" + t,
									ResImg.L_IMPORT_DICOM_SF, JOptionPane.ERROR_MESSAGE);
	            return;
	        }
	        String XMLPath = null;
	        // The last file whose name ends in "xml", matched case-sensitively, supplies
	        // CImageValues. The caller's file array is cleared as it is scanned.
	        for (int k1 = 0; k1 < files.length; k1++) {
	        	if (files[k1].getName().endsWith("xml")) {
				XMLPath = files[k1].getAbsolutePath();
	        	}
	        	files[k1] = null;
	        }
	        cdimages.clear();
	        m_ProgressMonitor.setNote(ResImg3D.MSG_INSERTING_IMGTODB);
	        m_ProgressMonitor.setProgress(91);
	        // Save image to db
	        try {
	            // keep the raw image across updateContents
	            RawImage ri0 = cim.getRawImage();
	            cim.updateContents(insertImage(cim));
	            cim.setRawImage(ri0); // restore raw image
                boolean loadRaw = true;
                // Import CImageValues from the accompanying xml file, if one was found
                if (XMLPath != null)
                    TransferTools.importCImageValues(cim, XMLPath);
	            setCImage(cim, loadRaw);
	            m_ProgressMonitor.close();
	        } catch (Throwable t) {
	            t.printStackTrace(System.out);
	            m_ProgressMonitor.close();
	            JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + t,
	                    RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
	        }
            }
        }.start();
    }

	/* Imports a ProFace image from file; in surface scan mode it is shown as
	   the current image, otherwise it is added to the image list */
	public void onImportProFaceImage(File file, boolean surfaceScanMode) {

		if (file == null) {
			return;
		}

		// Read image into CImage
		CImage cImg = importProFaceImage(file, m_CPatient);

		if (surfaceScanMode) {

			// Check whether surface scan init done
			if (!m_SurfaceScanInitDone) {
				// Initialization runs whenever the flag is still false.
				initSurfaceScanPanel(m_SurfaceScanIndex);
			}

			// Unload old image
			setCImage(null, false);

			// Set as current image in 3D surface scan module
			setCImage(cImg, true);

		} else {
			// A null result from a failed import adds nothing to the list.
			if (cImg != null) {

				// A copy of the image info goes to the front of the list, and the list is created
				// on first use.
				ImageInfo imgi = new ImageInfo(cImg.getImageInfo());
				if (m_CTImages == null) { m_CTImages = new LinkedList(); }
				m_CTImages.addFirst(imgi);
				setImageList(m_CTImages, true, false);
			}
		}
	}

	// Imports a ProFace image file into a CImage instance
	@Override
	public CImage importProFaceImage(File file, CPatient patient) {

		byte[] data = null;
		ProFaceImageReader reader;
		SurfaceModel model = null;

		// Read model from file
		try {
			data = FileTools.readAsBytes(file);
			reader = new ProFaceImageReader(data);
			model = reader.getSurfaceModel();

			// A null model is turned into an exception so that it takes the same failure path and
			// returns null.
			if (model == null) {
				throw new Exception("ProFaceImage Error");
			}

		} catch (Exception ex) {
			System.out.println("Img3DModule:onImportProFaceImage() - Reading ProFace image failed.");
			return null;
		}

		BufferedImage thumbnail = model.getThumbnail();

		// Create CImage instance and add to server patient if imaging proxy available
		CImage cImg = null;

		// Any failure here is only printed. The returned image may be null, or inserted on the
		// server but not updated.
		try {

			// Create CImage instance from ProFace data
			CImage newImg = createCImageFromProfaceData(data, model, patient, m_CUser);

			// Add to patient if imaging proxy available
			if (m_ImagingProxy != null) {

				// Add to patient
				cImg = insertImage(newImg, patient);

				// Save disabled triangle information from model into separate binary file if not null
				boolean[] disTriangles = model.getDisabledTriangleArray();

				if (disTriangles != null) {

					// Disabled triangles are packed into a bit array over the grid and stored as
					// binary file type 300 for the inserted image.
					byte[] data64 = ProFaceImageReader.getDisabledTriangleBitArray(model.getGridWidth(),
							model.getGridHeight(), disTriangles);

					if (data64 != null) {

						int user = m_CUser.getPersonID();
						ImageAttrib attrib = m_ImagingProxy.saveImageSpecificBinaryFile(user, cImg,
								300, data64);

						// Add returned attribute if save successful
						if (attrib != null) {
							cImg.replaceAttribute(attrib);
						}
					}
				}

				// Update image
				cImg = m_ImagingProxy.updateImage(cImg);

				// Add ProFace thumbnail
				if (thumbnail != null) {
					updateProFaceThumbnail(cImg, thumbnail);
				}
			}

			// Set surface scan image
			cImg.setSurfaceScanImage(data);

		}

		catch (Throwable th) { th.printStackTrace(); }

		return cImg;
	}

	// Creates CImage from ProFaceImage data
	private CImage createCImageFromProfaceData(byte[] data, SurfaceModel model, CPatient patient, CUser user) throws Exception {

		ImageParam param;
		Matrix4d mat;
		Vector3d rot;
		LinkedList imgp;

		ImageInfo imgi = new ImageInfo();

		if (patient != null) {
			imgi.setPatientID(patient.getPerson().getPersonID());
		}

		if (user != null) {
			imgi.setUpdatedBy(user.getPersonID());
		}

		boolean isImportModel = (model instanceof ImportModel);

		imgi.setImageType(8);
		// Subtype 111 marks an ImportModel; any other model gets 100.
		imgi.setImageSubType((isImportModel ? 111 : 100));
		imgi.setBitDepth(8);
		imgi.setImageFormat("pro");
		imgi.setImageSource(7);

		// Set serial number of scanner as image parameter
		imgp = new LinkedList();
		param = new ImageParam();
		param.setParamNumber(500);
		param.setStringValue(model.getSerialNumber());
		imgp.add(param);

		// Create CImage
		CImage cImg = new CImage(imgi, null);

		// Set image data
		cImg.setSurfaceScanImage(data);
		cImg.setImageParams(imgp);

		// Set date and time
		imgi.setImageDate(model.getDate());
		imgi.setImageTime(model.getTime());

		// Set grid size
		cImg.replaceAttribute(600, model.getGridWidth());
		cImg.replaceAttribute(601, model.getGridHeight());

		// Get offset matrix from model, if not null, extract information and add to attributes
		mat = model.getOffset();
		rot = new Vector3d();

		// Without an offset matrix, attributes 301 to 306 are not set. Translation is read from
		// the matrix's fourth column (m03, m13, m23), and the Euler angles are written into rot.
		if (mat != null) {

			MatrixOp.getEulerAngles(mat, rot);

			// Add translation information
			cImg.replaceAttribute(301, mat.m03);
			cImg.replaceAttribute(302, mat.m13);
			cImg.replaceAttribute(303, mat.m23);

			// Add rotation information
			cImg.replaceAttribute(304, rot.x);
			cImg.replaceAttribute(305, rot.y);
			cImg.replaceAttribute(306, rot.z);

		}

		return cImg;

	}

	// Updates thumbnail for proface image
	public boolean updateProFaceThumbnail(CImage cImg, BufferedImage thumbnail) {

		// Create a separate CImage with information from original CImage, thumbnail and attributes
		ImageInfo imgi = new ImageInfo(cImg.getImageInfo());
		LinkedList atts = cImg.getAttributes();
		TransferImage timg = new TransferImage(thumbnail);

		// A separate CImage carries the thumbnail, so the original gets no transfer image. Only
		// the attributes returned by the server are copied back to it.
		CImage tImg = new CImage(imgi, null);
		tImg.setTransferImage(timg);
		tImg.setAttributes(atts);

		// Replace thumbnail and set returned attributes to original CImage, if operation successful
		try {
			// On failure an error dialog is shown and false is returned; the original attributes
			// stay as they were.
			tImg = m_ImagingProxy.replaceThumbnail(tImg);
			cImg.setAttributes(tImg.getAttributes());
			return true;
		} catch (Throwable ex) {
			javax.swing.JOptionPane.showMessageDialog(this, ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE + "\n\n" + ex.getMessage(),
					ralradex.res.RxText.T_ERR_DB, javax.swing.JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(System.out);
			return false;
		}
	}

    public CImage insertImage(CImage cimage) throws Exception {
		return insertImage(cimage, m_CPatient);
	}

    public CImage insertImage(CImage cimage, CPatient patient) throws Exception {

		CImage cimgOut = null;

		int imgT;
	    // Only image type 5 goes through the 12-bit clamp and the local DICOM write.
	    if ((imgT = cimage.getImageInfo().getImageType()) != 5) {
			// Other image types are inserted into db as is
			cimgOut = m_ImagingProxy.insertImage(patient, null, cimage,
					cimage.getArrImage(), m_ClientWorkstation.getDeviceID(), false);
	    }
	    else {

		// check bit limit
		int bitLimit = RxSettings.getGN(185, 0);
		// Setting 185 defaults to 0, which turns the 12-bit clamp on. The raw data is changed in
		// place, so the caller's image keeps the clamped values.
		if (bitLimit == 0) {
		    System.out.println("Img3DModule:insertImage:12-bit check on");
		    RawImage ri = cimage.getRawImage();
		    if (ri != null) {
			short[] pix;
			short[][] p16 = ri.getData16();
			if (p16 != null) {
			    for (int cy = p16.length; --cy >= 0;) {
				pix = p16[cy];
				for (int cx = pix.length; --cx >= 0;) {
				    // The mask reads the short as unsigned, so stored value -1 counts as 65535 and
				    // is clamped to 4095, as is 5000.
				    if (((int)pix[cx] & 65535) > 4095) {
						pix[cx] = 4095;
				    }
				}
			    }
			}
		    }
		}

		String sImagePath = null;
		// A failed path lookup leaves sImagePath null, which falls back to the default insert.
		try { sImagePath = m_ImagingProxy.getImagePath(cimage.getImageInfo()); }
		catch (Exception e) { }

		boolean isDefaultInsert = true;
		String sImageName = null;

		if (sImagePath != null) {
		    // The local write path is used only when the server returns a path that exists on this
		    // machine; otherwise the default insert below runs.
		    if (sImagePath != null && (new File(sImagePath)).exists()) {
			isDefaultInsert = false;

			// avoid sending rawImage to server, image will be saved from arrimage
			RawImage ri0 = cimage.getRawImage();
			// An empty RawImage is sent to the server in place of the pixel data, because the file
			// is written locally from the array image below. The original is put back straight
			// after the insert, so the caller still holds its raw data.
			cimage.setRawImage(new RawImage(0, 0, 0, (short[][])null, null));
			cimgOut = m_ImagingProxy.insertImage(patient, null, cimage,
					cimage.getArrImage(), m_ClientWorkstation.getDeviceID(), false, sImagePath);
			cimage.setRawImage(ri0);

			// get saved filename
			sImageName = cimgOut.getStringAttrib(1);

			if (sImageName == null || sImageName.trim().length() < 1) {
			    throw new Exception("Could Not Get FileName Attr From Server");
			}

			CDecodedImage imageToSave = new CDecodedImage(cimage);
			String reader = "ROMEXIS";

			boolean protectPrivateInfo = false;
			boolean softwareSign = false;
			String[] excludeTags = null;
			String[] includeTags = null;

			System.out.println("Img3DModule:insertImage:writing image to local file:" + sImageName);
			DcmImage.saveImage(reader, patient, imageToSave, false, true, null,
					sImageName, null, protectPrivateInfo, softwareSign, excludeTags, includeTags);
	    }
		}

		// Used for type 5 images when no existing local path was found.
		if (isDefaultInsert) {
	        cimgOut = m_ImagingProxy.insertImage(patient, null, cimage,
					cimage.getArrImage(), m_ClientWorkstation.getDeviceID(), false);
		}
	    }

	    return cimgOut;
	}
}
