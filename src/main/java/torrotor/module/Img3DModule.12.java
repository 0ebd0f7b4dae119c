package torrotor.module;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import norrevia.NorreVia;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;
import ralradex.types.RxProperties;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import solmetra.types.CUser;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward
{
	/***** SECTION Definitions *****/
	public IRxApplication m_App;
    private SettingsDelegator	m_SettingsDelegator;
	public CWorklistEntry 		m_WorklistEntry;
	public VoxelCubeUI			m_VoxelCubeUI;
	public ImageController		m_ImageController;
	protected CrossCubeOrientation	[] 	m_ExplorerOrientations;
	protected JTabbedPane 		m_TabbedPane;
	private NorreVia				m_NORREVIA;
	protected CUser 			m_CUser;
	public ProgressMonitor		m_ProgressMonitor;
	public VolumePreview		m_VolumePreview;
	public boolean				m_CBCTInitDone = false;

	public void exportDicomImage(CDecodedImage img, File file, String pixelValueUnits) {
	}
	
	public void fetchDataSet() {
		String 				host = m_SettingsDelegator.getStringVal(1);
		final int 			port = m_SettingsDelegator.getIntVal(1);
		if(host == null || host.length() == 0 || port < 0) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(m_VoxelCubeUI.isBusy()){
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		if(m_NORREVIA == null)
			m_NORREVIA = new NorreVia(null, host, port);

		// Set before the dataset ID is looked up, so it is still set even when the lookup fails
		// and the method returns.
		m_VoxelCubeUI.m_ReReconstruct = true;

		final String idstring = getDataSetID(m_ImageController.getCImage(), m_NORREVIA, host, port, false, true);
		if(idstring == null || idstring.length() < 1) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_FETCH_DATASET_ERROR, ResImg3D.L_FETCH_DATASET_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				// Runs on a worker thread, so the blocking getDebugDataset call does not freeze
				// the window that called fetchDataSet.
				JDialog 		jd =
					new JOptionPane(ResImg.L_PLEASE_WAIT + "...",
	                      JOptionPane.INFORMATION_MESSAGE).createDialog(
	                      m_App.getMainFrame(), ResImg3D.L_FETCHING_DATASET);
				// Non-modal, so setVisible returns at once and the download below can start while
				// the wait dialog shows.
				jd.setModal(false);
				jd.setVisible(true);
				long nanon = System.nanoTime();

				System.out.println("Img3DModule:fetchDataSet:calling NORREVIA:getDebugDataset("+host+", "+port+", "+idstring+")");
				byte[] dsdata = m_NORREVIA.getDebugDataset(host, port, idstring);
				System.out.println("Img3DModule:fetchDataSet:NORREVIA:getDebugDataset() took:"+((float)((System.nanoTime() - nanon)/1E9))+" s");
				jd.setVisible(false);
				if(dsdata != null) {
					// The chooser is built under the system look and feel, and the application
					// look is restored right after the dialog closes.
					UITools.setSystemLookAndFeel();
					JFileChooser 	jfc = new JFileChooser();
					jfc.setMultiSelectionEnabled(false);
					jfc.setDialogType(JFileChooser.SAVE_DIALOG);
					jfc.setSelectedFile(new File(idstring+".tar.gz"));
					int status = jfc.showSaveDialog(m_App.getMainFrame());
					UITools.setRomexisLookAndFeel();
					if(status != JFileChooser.APPROVE_OPTION)
						return;
					File 		f = jfc.getSelectedFile();
					if(f.exists()) {
						int 	res = JOptionPane.showConfirmDialog(Img3DModule.this, 
								RxText.Q_FILE_EXISTS_OVERWRITE+"\n\n"+f.getPath(), ResImg3D.L_FETCH_DATASET, JOptionPane.YES_NO_OPTION);
						if(res != JOptionPane.YES_OPTION)
							return;
					}
					try {
						FileOutputStream fos = new FileOutputStream(f);
						int index = 0;
						/* Write the dataset in chunks of 1 MB, then the remainder. */
						int part_number = 1048576;// 1MB
						int glen = dsdata.length;
						// Example: 2,621,440 bytes gives npieces 2, two writes of 1,048,576, and
						// then the remainder write of 524,288 bytes.
						int npieces = glen/part_number;
						int part_length = part_number;
						for(int i=0;i<npieces;i++){
							fos.write(dsdata,index,part_length);
							index+=part_length;
						}
						// Covers both the partial last chunk and a dataset smaller than 1 MB,
						// where npieces is 0 and this is the only write.
						if(index<glen){
							part_length=glen-index;
							fos.write(dsdata,index,part_length);
							index+=part_length;
						}
						fos.close();
					} catch(Exception ie) {
						JOptionPane.showMessageDialog(Img3DModule.this, ie.getMessage(),
							ResImg3D.MSG_FETCH_DATASET_ERROR_WRITING, JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else
					JOptionPane.showMessageDialog(Img3DModule.this, null,
							ResImg3D.MSG_FETCH_DATASET_NO_DATA, JOptionPane.ERROR_MESSAGE);
			}
		}).start();
	}

	public void partialReconstruction() {
			if(!m_ImageController.imageAvailable()) {
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NO_VOLUME,
					ResImg3D.L_ROI_RECO_NO_VOLUME, JOptionPane.INFORMATION_MESSAGE);
				return;
			}

		int value = m_ImageController.getCImage().getIntAttrib(610);
		// Attribute 610 is set to 1 on every partial copy made below, so a partial result cannot
		// be reconstructed again.
		if(value==1) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_ALREADY_ROI,
					ResImg3D.L_ROI_RECO_ALREADY_ROI, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// dataset ID might be stored in image param or attrib
		String stitchedID = m_ImageController.getCImage().getStringAttrib(611);
		// The stitched ID in attribute 611 takes priority; param 605 is used only when that
		// attribute is null.
		final String datasetID = stitchedID == null ? m_ImageController.getCImage().getStringParam(605) : stitchedID;
		System.out.println("Img3DModule:partialReconstruction:datasetID:"+datasetID+":stitchedID:"+stitchedID);
			if(datasetID == null) {
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NO_ID,
					ResImg3D.L_ROI_RECO_NO_ID, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			boolean isstitched = false;
			if(m_ImageController.getCImage().getDoubleParam(619)>0.0)
				isstitched = true;
			// check whether program is the accepted one ...
			if(m_NORREVIA == null) {
				String host = m_SettingsDelegator.getStringVal(1);
				int port = m_SettingsDelegator.getIntVal(1);
				m_NORREVIA = new NorreVia(null, host, port);
			}
			int [] srcinf = new int[10];
			if(!m_NORREVIA.fastPartialHighResPossible(datasetID, srcinf)) {
				JOptionPane.showMessageDialog(this,
					ResImg3D.MSG_ROI_RECO_NON_SUPPORTED_PROGRAM,
					ResImg3D.L_ROI_RECO_NON_SUPPORTED_PROGRAM, JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// Okay, launch processing

			Thread th = new Thread(new Runnable() {
				public void run() {
					ImageInfo imf = m_ImageController.getCImage().getImageInfo();
					int oldimid = imf.getImageID();
					int val = 0;
					CImage scimg = m_ImageController.getCImage();
					NorreVia dapi = m_NORREVIA;
					int source = (int)scimg.getDoubleParam(1000);
					boolean isspc = false;
					if(source == 211)
						isspc = true;
					LinkedList
					attributes = m_ImageController.getCImage().cloneAttributes();
					LinkedList<ImageParam> excparams = m_ImageController.getCImage().getImageParams();

					int xfrom, xto, yfrom, yto, zfrom, zto, voxfrom, voxto;
					voxfrom = imf.getPixelSize();
					// Halves the voxel size to double the resolution; integer division rounds
					// down, so 75 becomes 37.
					voxto = voxfrom/2;
						int sx = m_ImageController.getSizeX();
						int sy = m_ImageController.getSizeY();
						int sz = m_ImageController.getSizeZ();
						int stframes=0, stwidth=0, stheight=0; // values of the stitched datasets
						try
						{
							int stid = m_ImageController.getCImage().getIntAttrib(611);
							System.out.println("stitchedID:" + stid);
							if (stid > 0) {
								// match ID from stitch first
								for (CImage ci : m_VolumePreview.m_VolumeTableModel.m_CImages) {
									System.out.println("ci:" + ci.getImageID());
									if (ci.getImageID() == stid) {
										stframes = ci.getIntAttrib(142);
										stwidth = ci.getIntAttrib(140);
										stheight = ci.getIntAttrib(141);
										System.out.println("prestitchedframes:found1:" + stframes);
										break;
									}
									String dsid = ci.getStringParam(605);
									if (datasetID.equals(dsid)) {
										stframes = ci.getIntAttrib(142);
										stwidth = ci.getIntAttrib(140);
										stheight = ci.getIntAttrib(141);
										System.out.println("prestitchedframes:found2:" + stframes);
										break;
									}
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace(System.out);
						}
						Point3d pos = m_ExplorerOrientations[0].getCrossPositionInData();
						int x = (int)pos.x;
						int y = (int)pos.y;
						int z = (int)pos.z;
						System.out.println("Img3DModule:partialReconstruction:cube center: "+pos+" cube dimensions " + sx + " "+sy+" "+sz);
						// Moves the cross position from display cube coordinates to the original
						// volume, which is centred in the cube. Example: sz 500 and 400 frames
						// subtract 50 from z.
						int sframes=m_ImageController.getCImage().getIntAttrib(142);
						if(sframes>0)
							z-=(sz-sframes)/2;
						int sheight=m_ImageController.getCImage().getIntAttrib(141);
						if(sheight>0)
							y-=(sy-sheight)/2;
						int swidth=m_ImageController.getCImage().getIntAttrib(140);
						if(swidth>0)
							x-=(sx-swidth)/2;
						System.out.println("Img3DModule:partialReconstruction:pos:x:"+x+":y:"+y+":z:"+z+":oframes:"+sframes+
							":oheight:"+sheight+":owidth:"+swidth);
						// For stitched data, shifts again by the difference between this volume's
						// size and the matching source volume found above.
						if(stframes>0)
							z-=sframes-stframes;
						if(stwidth>0)
							x-=swidth-stwidth;
						if(stheight>0)
							y-=sheight-stheight;
						System.out.println("Img3DModule:partialReconstruction:pos:x:"+x+":y:"+y+":z:"+z+":psframes:"+stframes+
							":psheight:"+stheight+":pswidth:"+stwidth);
						// Each axis takes a window half the cube size, centred on the cross and
						// clamped inside [0, size]. Example: sx 400 and x 380 give xfrom 280,
						// clamped to 200, and xto 400.
						xfrom = x - sx/4;
						if(xfrom < 0)
							xfrom = 0;
						if(xfrom>(sx- (sx/2)))
							xfrom = sx- (sx/2);
						xto = xfrom + sx/2;
						yfrom = y - sy/4;
						if(yfrom < 0)
							yfrom = 0;
						if(yfrom>(sy- (sy/2)))
							yfrom = sy- (sy/2);
						yto = yfrom + sy/2;
						zfrom = z - sz/4;
						if(zfrom < 0)
							zfrom = 0;
						// Uses >= where x and y use >, but both clamp to the same limit, so the
						// result is the same.
						if(zfrom>= (sz- (sz/2)))
							zfrom = sz- (sz/2);
						zto = zfrom + sz/2;
				// Reset the preview panel
				setCImage(null, false);
				if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
					m_TabbedPane.setSelectedIndex(0);
				else
					setIndex(0);
				m_App.selectModule(Img3DModule.this, false);

				System.out.println("Img3DModule:partialReconstruction:x:"+xfrom+"-"+xto+":y:"+yfrom+"-"+yto+":z:"+zfrom+"-"+zto+
					":vso:"+voxfrom+":vsn:"+voxto+":ID:"+datasetID);
				int [] newinf = new int[5];
				short[][] newvox = m_NORREVIA.getPartOfAnOldReconstruction(newinf, xfrom, xto, yfrom, yto, zfrom,
					zto, voxfrom, voxto, datasetID);
				
				if(newvox != null) {
					System.out.println("Img3DModule:partialReconstruction:got data dimensions:x:"+newinf[1]+":y:"+newinf[2]+
						":z:"+newinf[3]);
					m_ProgressMonitor.setProgress(50);
					m_ProgressMonitor.setNote(ResImg3D.MSG_CBCT_CAPTURE_SAVING);
					RawImage newraw = new RawImage(newinf[1],newinf[2],newinf[3],newvox,null);
					ImageInfo newimf = new ImageInfo(imf);
					newimf.setPixelSize(voxto);
					// ID 0 marks a new image; the source image ID is kept in attribute 8 instead.
					newimf.setImageID(0);
					if(m_CUser != null) {
						newimf.setUpdatedBy(m_CUser.getPersonID());
						newimf.setOperatorID(m_CUser.getPersonID());
					}
					// Create new image params, skipping param 107
					LinkedList<ImageParam>  iph = new LinkedList<ImageParam>();
					Iterator<ImageParam> it = excparams.iterator();
					// Every param except 107 carries over to the new image.
					while(it.hasNext()) {
						ImageParam ipa = it.next();
						if(ipa.getParamNumber() != 107)
							iph.add(ipa);
					}

					CImage iht = new CImage(newimf, iph, attributes);
					iht.setRawImage(newraw);
					iht.replaceAttribute(8,oldimid);
					iht.replaceAttribute(610,1); // is partial copy
					try
					{
						if(m_CUser != null)
							iht.replaceAttribute(23, m_CUser.getPersonID());
						if(m_WorklistEntry != null)
							PMDcmTools.addWorklistInfo(iht, m_WorklistEntry);
						PMDcmTools.addWorkstationInfo(iht);
	
						iht.updateContents(insertImage(iht));
						// Raw voxels are set again after updateContents, so the stored image keeps
						// the fetched data.
						iht.setRawImage(newraw);
					}
					catch(Exception e1)
					{
						e1.printStackTrace(System.out);
					}
	
					setCImage(iht, true);
				} else { // check error code
					System.out.println("Img3DModule:partialReconstruction:no data from recopc:"+newinf[0]);
					String title = ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC;
					String msg = "Code:"+newinf[0];
					// Codes -1 to -6 have their own messages; any other code is shown as its
					// number.
					switch(newinf[0]) {
					case  -1: msg=ResImg3D.MSG_ROI_RECO_ERROR_1; break;
					case  -2: msg=ResImg3D.MSG_ROI_RECO_ERROR_2; break;
					case  -3: msg=ResImg3D.MSG_ROI_RECO_ERROR_3; break;
					case  -4: msg=ResImg3D.MSG_ROI_RECO_ERROR_4; break;
					case  -5: msg=ResImg3D.MSG_ROI_RECO_ERROR_5; break;
					case  -6: msg=ResImg3D.MSG_ROI_RECO_ERROR_6; break;
					}
					JOptionPane.showMessageDialog(Img3DModule.this, msg, title, JOptionPane.WARNING_MESSAGE);
				}
				m_ProgressMonitor.setProgress(100);
				m_ProgressMonitor.close();
				}
			});
			// Created before th.start() because the worker thread reads m_ProgressMonitor when it
			// finishes.
			m_ProgressMonitor = new ProgressMonitor(this, ResApp.L_PARTIAL_RECONSTRUCTION,
				ResImg3D.MSG_ROI_RECO_FETCHING, 0, 100);
			// Both delays are zero, so the monitor pops up at once instead of waiting to estimate
			// the duration.
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);

			th.start();
	}

	public void reconstructVolume() {
		String ds_id = null;

		if(m_ImageController.imageAvailable()) {
			ds_id = m_ImageController.getCImage().getStringParam(605);
		}
		// Reset the preview panel
		setCImage(null, false);
		if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
			m_TabbedPane.setSelectedIndex(0);
		else
			setIndex(0);
		m_App.selectModule(this, false);
		// Same as reReconstructVolume except that the first argument is false.
		this.onCaptureCBCT(false, true, ds_id, false);
	}

	public void reReconstructVolume() {
		String ds_id = null;

		if(m_ImageController.imageAvailable()) {
			ds_id = m_ImageController.getCImage().getStringParam(605);
		}
		// Reset the preview panel
		setCImage(null, false);
		if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
			m_TabbedPane.setSelectedIndex(0);
		else
			setIndex(0);
		m_App.selectModule(this, false);
		this.onCaptureCBCT(true, true, ds_id, false);
	}

	public void onCaptureCBCT(final boolean reReconstruct, final boolean artefactElim, final String datasetID,
		final boolean permit3DProcessing)
	{
		// Once the panels are initialised, the capture runs directly on the calling thread.
		if(m_CBCTInitDone)
		{
			onCaptureCBCTInner(reReconstruct, artefactElim, datasetID, permit3DProcessing);
			return;
		}
		// On first use the panels are built first. The inner call is then queued with invokeLater
		// from a separate thread, so it runs on the event thread after the events already pending
		// from initialisation.
		initCBCTPanels(1, false);
		new Thread(new Runnable()
		{
			public void run()
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run() {
						onCaptureCBCTInner(reReconstruct, artefactElim, datasetID, permit3DProcessing);

					}
				});
			}
		}).start();
	}

}
