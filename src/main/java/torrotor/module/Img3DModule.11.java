package torrotor.module;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.SettingsDelegator;
import belsatec.ui.CloudSenderDlg;
import belsatec.ui.DDXSenderDlg;
import belsatec.uikit.RxPanel;
import renvitec.tools.ImgExporter;
import torrotor.implant.PlanController;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ControllableShape3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.ProfaceObjectBrowserGroup;

import vallanix.cloud.CloudLoginDlg;
import vallanix.tools.LoginDialog;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.RxMeshTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.IImplantModel;
import sellemex.types.ImportModel;
import sellemex.types.ProFaceImage;
import sellemex.types.ProFaceImageReader;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfaceParams;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward {
    
	public IImagingProxy m_ImagingProxy;
    private CloudServicesProxyFacade m_CloudServices;
    private IDDXServices m_DDXServices;
    protected CloudSenderDlg m_cloudSenderDlg = null;
    protected DDXSenderDlg m_ddxSenderDlg = null;
    
    public IRxApplication m_App;
    private SettingsDelegator m_SettingsDelegator;

    public SurfaceScanUI m_SurfaceScanUI;
    public ImageController m_ImageController;

    protected JTabbedPane m_TabbedPane;
	public AbstractUI m_CurrentUI;
	public CPatient m_CPatient;
	protected CUser m_CUser;
	protected int m_SurfaceScanIndex = 6;
    private PlanController m_PlanController;
	
	public boolean m_CBCTInitDone = false;
	public boolean m_SurfaceScanInitDone = false;

	LinkedList<String> alternativeImagePathList;

	public void onCloudExport(boolean isCadcamExport, CImage cadcamCaseCimage, ArrayList<Integer> cadcamSurfaceModelsImageIds, ArrayList<CImage> exportablePDFs) {
		CUser currentUser = m_App.getCurrentUser();
		boolean cloudLoginOk = true;
		int authStepCount = 1;
		//1. Authenticate... if needed
		if (!m_CloudServices.isAuthenticated(currentUser.getCPerson().getCloudUserName())) {
			//Log in to cloud
			CloudLoginDlg cloudLoginDlg = new CloudLoginDlg(m_App, currentUser, ResBase.L_CLOUD_LOGIN, true);
			cloudLoginDlg.connectCloud();
			cloudLoginOk = cloudLoginDlg.isConnectionOk();
			cloudLoginDlg.setVisible(false);
			cloudLoginDlg = null;
		}
		else {
			//already authenticated: check cloud keys
			CloudLoginDlg cloudLoginDlg = new CloudLoginDlg(m_App, currentUser, ResBase.L_CLOUD_LOGIN, true);
			cloudLoginOk = cloudLoginDlg.checkCloudKeys();
			cloudLoginDlg.setVisible(false);
			cloudLoginDlg = null;
		}
		
		if(cloudLoginOk) {
			//2. Get cloud account information
			CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
			boolean checkExtraAuthentication = checkExtraAuthentication();
			if(accInfo == null) {
				System.out.println("onCloudExport(): Account info null.");
				CloudResponseCarrier authenticationResponse = m_CloudServices.getAuthenticationResponse();
				// An error dialog is shown only when a response exists and its status is not 200.
				// A null response or a 200 ends the export silently.
				if(authenticationResponse != null && authenticationResponse.getHttpStatusCode() == 200) {
					//no error shown
				}
				else if(authenticationResponse == null)  {
					//no error shown
				}
				else {
					CloudSenderDlg.showCloudError(authenticationResponse.getHttpStatusCode());
				}
			}
			else if(!checkExtraAuthentication) {
				System.out.println("onCloudExport(): Extra login FAILED or CANCELLED.");
			} else {
				//3.Select files for sending
				Img3DModule thisObject = (Img3DModule)this;
				// This is reset first so the worker below waits for the dialog built for this call
				// and not for one left from an earlier export.
				m_cloudSenderDlg = null;
				boolean isSurfaceScanTab = m_CurrentUI == m_SurfaceScanUI;
				// The dialog is built on the event thread, while the worker thread below fills it,
				// so the two meet only through m_cloudSenderDlg.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if(isSurfaceScanTab) {
							Object objectView = m_SurfaceScanUI.getCurrentScan();
						}
						m_cloudSenderDlg = new CloudSenderDlg((Img3DModule)thisObject, m_CUser, m_App, m_ImagingProxy, (ICloudSteward) thisObject, getAppFrame(), "Cloud Export", true, false, accInfo, isSurfaceScanTab, isCadcamExport, cadcamCaseCimage != null, false);
					}
				});

				new Thread(new Runnable() {
               @Override
                public void run() {
						int i = 0;
						// The worker polls up to 50 times at 100 ms, about 5 seconds. If the
						// dialog is still null after that, the export ends without any message.
						while(m_cloudSenderDlg == null && i < 50) {
							System.out.println("m_cloudSenderDlg null, waiting other thread to initialize it... turn: " + i);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace(System.out);
							}
							i++;
						}
						
						if(m_cloudSenderDlg == null) {
							return;
						}
						m_cloudSenderDlg.updateContactList();
						m_cloudSenderDlg.clearSelectedAttachmentsList();
						// An inactive order status is only logged, and the export still goes on.
						if(accInfo.getOrderStatus() == 0) {
							System.out.println("Cloud order status inactive");
						}
						
						m_ImageController.storeCurrentView();
						LinkedList<CImage> strPdfList = new LinkedList<CImage>();
						ImageInfo imageInfo = new ImageInfo();
						imageInfo.setPatientID(m_CPatient.getPersonID());
						imageInfo.setImageType(9);

                        try {
                            LinkedList<ImageInfo> imageInfos = m_ImagingProxy.getImageInfos(imageInfo);
                            strPdfList = m_ImagingProxy.getCImagesForImageInfos(imageInfos);
                        } catch (RemoteException e1) {
                            RxLogWriter.writeLogMsg("Error (RemoteException) while listing attachment images for cloud sender dlg.");
                            e1.printStackTrace();
                        }
                        catch (Exception e) {
                            RxLogWriter.writeLogMsg("Error (Exception) while listing attachment images for cloud sender dlg.");
                            e.printStackTrace();
                        }

                        ArrayList<CDecodedImage> cdiList = new ArrayList<CDecodedImage>();
                        for(CImage cim : strPdfList) {
                            cdiList.add(new CDecodedImage(cim));
                        }
						m_cloudSenderDlg.setAvailableAttachments(cdiList, exportablePDFs);
						
						CImage cloudExportImage = null;
						LinkedList<CImage> cloudDataImages = new LinkedList<CImage>();
						ArrayList<IImplantModel> stlImplants = new ArrayList<IImplantModel>();
						ArrayList<CImage> profaceOverlays = new ArrayList<CImage>();
						
						// The data comes from one source only. That is the given CAD/CAM model
						// ids, or every surface scan on the scan tab, or else the fitted STL
						// implants and active ProFace overlays.
						if(isCadcamExport) {
							if(cadcamSurfaceModelsImageIds != null) {
								Iterator<Integer> sit = cadcamSurfaceModelsImageIds.iterator();
								while(sit.hasNext()) {
									int next = sit.next();
									imageInfo = new ImageInfo();
									imageInfo.setImageID(next);
									Overlay miOverlay = null;
									CImage miDataSet = null;
									try {
										miDataSet = m_ImagingProxy.getCImage(imageInfo, false, false);
										if(miDataSet != null) {
											cloudDataImages.add(miDataSet);
										}
									} catch (Exception e) {
										System.out.println("Exception occurred while fetching surface model image data: " + e.getClass());
									}
								}
							}
							
						}
						else if(isSurfaceScanTab) {
							Iterator<Integer> sit = m_SurfaceScanUI.getSurfaceScansImageIDs(true).iterator();
							while(sit.hasNext()) {
								int next = sit.next();
								imageInfo = new ImageInfo();
								imageInfo.setImageID(next);
								Overlay miOverlay = null;
								CImage miDataSet = null;
								try {
									miDataSet = m_ImagingProxy.getCImage(imageInfo, false, false);
									if(miDataSet != null) {
										cloudDataImages.add(miDataSet);
									}
								} catch (Exception e) {
									System.out.println("Exception occurred while fetching surface model image data: " + e.getClass());
								}
							}
						}
						else {
							stlImplants = getFittedSTLImplants();
							profaceOverlays = getActiveProfaceCImages();
						}

						// A given CAD/CAM case image takes priority over the image open in the
						// viewer. With neither present, null is packaged.
						if(cadcamCaseCimage != null) {
							cloudExportImage = cadcamCaseCimage;
						}
						else if(m_ImageController.imageAvailable()) {
							cloudExportImage = m_ImageController.getCImage();
						}
						
						m_cloudSenderDlg.setAccountInfo(accInfo);
						// These fields are cleared on the image object itself before packaging.
						// That object is the caller's case image or the one returned by the image
						// controller.
						if(cloudExportImage != null) {
							cloudExportImage.setImageArr(null);
							cloudExportImage.setPseudoPoints(null);
							cloudExportImage.setSurfaceScanImage(null);
						}
						
						m_cloudSenderDlg.init3DCloudPackage(cloudExportImage, cloudDataImages, m_CloudServices.getKonakartId(), stlImplants, profaceOverlays);
						m_cloudSenderDlg.setVisible(true);
					}
				}).start();

			}
		}
	}
	
	/**
	 * Check for extra authentication
	 */
	private boolean checkExtraAuthentication() {
		boolean checkExtraAuthentication = true;
		// Extra authentication runs only when setting 906 is above 0, and otherwise passes at
		// once. The loop repeats until the login matches (0) or is cancelled (2). A mismatch (1)
		// shows an error and asks again, and any other result asks again without a message.
		if(RxSettings.getGN(906, 0) > 0) {
			checkExtraAuthentication = false;
			int authStepCount = 1;
			//Log in to cloud
			CloudLoginDlg cloudLoginDlg = new CloudLoginDlg(m_App, m_CUser, ResBase.L_CLOUD_LOGIN, true, true);
			do {
				cloudLoginDlg.compareLoginToActiveCredentials();
				
				int comparisonResult = cloudLoginDlg.getComparisonResult();
				
				if(comparisonResult == 0) { //match
					checkExtraAuthentication = true;
				}
				else if(comparisonResult == 1) { //mismatch
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.L_CLOUD_CREDS_DONT_MATCH, ResBase.L_CLOUD_LOGIN, JOptionPane.ERROR_MESSAGE);
				}
				else if(comparisonResult == 2) { //cancelled
					break;
				}
			}while(!checkExtraAuthentication);
		}
		return checkExtraAuthentication;
	}

	public void beginDDXExport(boolean isCadcamExport, ArrayList<Integer> cadcamSurfaceModelsImageIds, CImage cadcamCaseCimage, ICadCamServices cadCamServices) {
		ImageInfo imageInfo = null;
		CUser currentUser = m_App.getCurrentUser();
		if(currentUser != null) {
			String pubKey  = currentUser.getCPerson().getDDXPublicKey();
			String privKey = currentUser.getCPerson().getDDXPrivateKey();
			
			boolean keys = false;
			if(privKey != null && pubKey != null) {
				// Keys count only when both are present and longer than 20 characters. Otherwise
				// setUserKeys is not called and the DDX service keeps whatever keys it had.
				if(privKey.length() > 20 && pubKey.length() > 20) {
					keys = true;
				}
			}
			
			if(keys) {
				m_DDXServices.setUserKeys(pubKey, privKey);
			}
		}

		boolean addCalibrationFile = true;
		boolean hasCaseImage = (cadcamCaseCimage != null);

		Img3DModule thisObject = (Img3DModule)this;
		// The DDX dialog is created once and reused on later calls. It is shown and its accounts
		// are refreshed before the package is built.
		if(m_ddxSenderDlg == null) {
			m_ddxSenderDlg = new DDXSenderDlg(m_App, m_ImagingProxy, thisObject, getAppFrame(), "DDX Cloud", false, cadCamServices);
		}
		m_ddxSenderDlg.setVisible(true);
		
		m_ddxSenderDlg.updateAccounts();
		
		CImage miDataSet = null;
		LinkedList<CImage> cloudDataImages = new LinkedList<CImage>();
		// Model ids that fail to load are logged and skipped, so the package may hold fewer images
		// than ids given.
		if(cadcamSurfaceModelsImageIds != null) {
			Iterator<Integer> sit = cadcamSurfaceModelsImageIds.iterator();
			while(sit.hasNext()) {
				int next = sit.next();
				imageInfo = new ImageInfo();
				imageInfo.setImageID(next);
				miDataSet = null;
				try {
					miDataSet = m_ImagingProxy.getCImage(imageInfo, false, false);
					if(miDataSet != null) {
						cloudDataImages.add(miDataSet);
					}
				} catch (Exception e) {
					System.out.println("Exception occurred while fetching surface model image data: " + e.getClass());
				}
			}
		}
		
		m_ddxSenderDlg.init3DCloudPackage(cadcamCaseCimage, cloudDataImages, addCalibrationFile, hasCaseImage);
	}
	
	private ArrayList<IImplantModel> getFittedSTLImplants() {
		ArrayList<IImplantModel> stlImplantsList = new ArrayList<IImplantModel>();
		
		Collection<SurfaceOverlayModel> stlImplants = m_PlanController.getSTLImplants().values();
		for(SurfaceOverlayModel osm : stlImplants) {
			stlImplantsList.add(osm);
		}
		
		return stlImplantsList;
	}
	
	private ArrayList<CImage> getActiveProfaceCImages() {
		ArrayList<CImage> profaceCImages = new ArrayList<CImage>();
		
		try {
			// Overlays are refreshed before being read so the enabled states below are current.
			m_ImageController.updateOverlays(1);
			if (m_ImagingProxy != null && m_ImageController.imageAvailable()) {
				LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(m_ImageController.getImageID());
				if (overlays != null) {
					HashMap<Integer, ProfaceObjectBrowserGroup.ProfaceElement> mProfaceElements = m_ImageController.getProfaceElements();
					for (Overlay overlay : overlays) {
						CImage miDataSet = null;
						// Only overlays of type 1 that have a browser element whose overlay status
						// is 3 are collected.
						if(overlay.getType() == 1) {
							int enabledStatus = 0;
							int overlayID = overlay.getOverlayID();
							
							if(mProfaceElements != null) {
								if(mProfaceElements.containsKey(overlayID)) {
									ProfaceObjectBrowserGroup.ProfaceElement profaceElement = mProfaceElements.get(overlay.getOverlayID());
									Overlay profaceOverlay = profaceElement.getOverlay();
									enabledStatus = profaceElement.getOverlay() == null ? 0 : profaceOverlay.getEnabled();
									
									if(enabledStatus == 3) {
										try {
											miDataSet = m_ImageController.getProFaceCImage(overlay, false, false);
										} catch (Exception e) {
											RxLogWriter.writeLogMsg("Img3DModule.getActiveProfaceCImages: Error fetching active overlay, " + e.getMessage());
											// A failed fetch returns the overlays gathered so far,
											// and the rest are not tried.
											return profaceCImages;
										}
									}
								}
							}
							if(miDataSet != null) {
								profaceCImages.add(miDataSet);
							}
						}
					}
				}
			}
		}
		catch (Exception exc) {
			exc.printStackTrace(System.out);
		}
		
		return profaceCImages;
	}
	
	
	@Override
	public String exportSTLToCloudPackage(String destinationDir, CImage exportImage, String filename, boolean exportInfoFile) {
		// The surface scan tab is built on demand on the event thread, with the CBCT panels first
		// if needed. invokeAndWait blocks until it is done, and a failure is only printed before
		// the export continues.
		if(!m_SurfaceScanInitDone) {
			System.out.println("Img3DModule:exportSTLToCloudPackage:init Surface Scan module");
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						if (!m_CBCTInitDone) {
							initCBCTPanels(m_SurfaceScanIndex, false);
						}
						m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
						initSurfaceScanPanel(m_SurfaceScanIndex);
						enableExplorerButtons(false);
						enableImagingButtons(false);
						enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null); // enable proface buttons when a scan is present
					}
				});
			}
			catch (Exception exc) {
				exc.printStackTrace(System.out);
			}
		}
		String stlPathWritten = "";
		boolean exportOK = false;
		int exportType = 2;
		// Subtypes 100 and 110 use export type 0 and always go through the surface scan UI. Others
		// use type 2 and are read from the database when the image has fewer than 2 array entries
		// or none at all.
		int imageType = exportImage != null ? exportImage.getImageInfo().getImageSubType() : 0;
		if(imageType == 100 || imageType == 110) {
			exportType = 0;
		}
		if(exportImage != null && (exportImage.getArrImage() == null || exportImage.getArrImage().length < 2) && exportType != 0) {
			stlPathWritten = exportStlFromDb(exportImage, destinationDir, filename);
			if(stlPathWritten != null && !stlPathWritten.isEmpty()) {
				exportOK = true;
			}
			else {
				RxLogWriter.writeLogMsg("ERROR Surface scan export (from DB) failed: " + exportOK);
			}
		}
		else if(exportImage != null) {
			int imageID = exportImage.getImageID();
			ControllableShape3D controllableShape3D = m_SurfaceScanUI.getControllableShapeWithImageId(imageID);
			stlPathWritten = m_SurfaceScanUI.exportSurfaceScan(destinationDir, filename, exportType, true, true, controllableShape3D);
			if(stlPathWritten != null && !stlPathWritten.isEmpty()) {
				exportOK = true;
			}
			else {
				RxLogWriter.writeLogMsg("ERROR Surface scan export failed: " + exportOK);
			}
		}
		
		if(exportOK) {
			if(exportInfoFile) {
				// No separator is inserted here, so destinationDir must end with one. For example
				// "out/" plus "case" gives "out/case.txt".
				String infoFileName = destinationDir + filename + ".txt";
				try {
					ExportTools.writeImageInfoFile(exportImage, m_CPatient, m_CUser.getCPerson(), infoFileName, false);
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Img3DModule.exportSTLToCloudPackage() - Failed to write image info file for surface scan - " + infoFileName, e);
				}
			}
		}
		
		return stlPathWritten;
	}

	private String exportStlFromDb(CImage exportImage, String destinationDir, String filename) {
		String path = null;
		
		boolean loadWithImage = true;
		boolean loadOverlays = false;
		try {
			CImage loadedImage = m_App.getImagingProxy().getCImage(exportImage.getImageInfo(), loadWithImage, loadOverlays);
			
			SurfaceParams surfaceParams = new SurfaceParams();
			surfaceParams.setImageID(loadedImage.getImageID());
			surfaceParams.setName("");

			SurfaceModel model = null;
			ProFaceImageReader reader = new ProFaceImageReader(loadedImage.getSurfaceScanImage());
			model = reader.getSurfaceModel();
			
			Point3d[] mesh = null;
			Point3f[] nodes = null;
			int[] indexes = null;
			model.getShape3D();
			if (model instanceof ImportModel) {
				ImportModel importedModel = (ImportModel) model;
				int disabledTrianglesLength = 0;
				boolean[] disabledTriangleArray = null;
				if(importedModel.getDisabledTriangleArray() != null) {
					// The length comes from the array already on the model and is 0 when there is
					// none. It sizes the array decoded from the file.
					disabledTrianglesLength = importedModel.getDisabledTriangleArray().length;
				}
				
				Object surfaceModel = null;
				byte[] disabledFileBytes = null;
				try {
					surfaceModel = loadedImage.getSurfaceModel();
					// The surface model is detached only for the duration of the file request. If
					// the request throws, it is not put back.
					loadedImage.setSurfaceModel(null);
					disabledFileBytes = m_App.getImagingProxy().getImageSpecificBinaryFile(loadedImage, 300);
					loadedImage.setSurfaceModel(surfaceModel);
					
					if(disabledFileBytes != null) {
						disabledTriangleArray = ProFaceImageReader.getDisabledTriangleArray(disabledTrianglesLength, disabledFileBytes);
					
						if(disabledTriangleArray != null) {
							importedModel.setDisabledTriangleArray(disabledTriangleArray);
							model.getShape3D();
						}
					}
				}
				catch (Exception exc) {
					exc.printStackTrace(System.out);
					RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array " + " - " + exc.getMessage(), true);
				}
				mesh = importedModel.getMesh();
				nodes = importedModel.getNodes();
				indexes = importedModel.getIndices();
			}
			else {
				// Any model other than ImportModel is cast to ProFaceImage, and nodes stays null
				// for writeSTL.
				ProFaceImage profaceModel = (ProFaceImage) model;
				mesh = profaceModel.getMesh();
				indexes = profaceModel.getIndices();
			}
			
			String filePathString = "";
			// This avoids a doubled separator. "out/" and "out" both give "out/case.stl" for
			// filename "case".
			if(destinationDir.endsWith(FileTools.getFileSeparator())) {
				filePathString = destinationDir + filename + ".stl";
			}
			else {
				filePathString = destinationDir + FileTools.getFileSeparator() + filename + ".stl";
			}
			File stlFile = new File(filePathString);
			RxLogWriter.writeLogMsg("CAD/CAM -> Cloud/PmBridge, exporting stl: " + filePathString);
			try {
				RxMeshTools.writeSTL(nodes, mesh, indexes, stlFile);
			} catch (Exception e) {
				e.printStackTrace(System.out);
				// A failed write only shows a dialog. The path is still returned, so callers
				// checking for a non-empty path take it as written.
				JOptionPane.showMessageDialog(this, e.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
			}
		
			path = filePathString;
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
		return path;
	}

	@Override
	public LinkedList<String> export3x3DforCloudPackage(String destinationDir, String filename, boolean exportInfoFile, boolean isCadcamExport) {
		boolean cbct 							= true;
		boolean topoData 					= false;
		boolean surfaceScans = true;
		boolean proface 						= false;
		boolean stlImplants 				= false;
		boolean profaceOverlays	= false;
		boolean treatmentPlans 			= true;
		
		// Image quality defaults to 1 and is clamped to the range 1 to 3.
		int imageQuality = m_SettingsDelegator.getIntVal(10, 1);
		if(imageQuality < 1) imageQuality = 1;
		else if(imageQuality > 3) imageQuality = 3;
		
		// The plan controller is notified before the case is exported.
		m_PlanController.onExport();
		alternativeImagePathList = export3DCase(cbct, destinationDir, filename, treatmentPlans, exportInfoFile, surfaceScans, isCadcamExport, topoData, imageQuality, false, false);
		
		
		return alternativeImagePathList;
	}

	@Override
	public CUser getCUserApprovalForExport(boolean b) {
		LoginDialog loginDialog = new LoginDialog(m_App.getMainFrame(), m_App.getResourceProxy(), true, b, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, false);
		
		return loginDialog.getApproval((Img3DModule)this);
	}

	@Override
	public void writeCloudImageInfoFile(CDecodedImage img, String destinationDir, CPatient patient, String infoFileName, boolean info3D, String commentsOrNull) {
		CPerson cPerson = m_CUser.getCPerson();
		// The ".txt" suffix is added here, so callers pass the name without it.
		infoFileName += ".txt";
		RxLogWriter.writeLogMsg("Cloud: Writing info file " + infoFileName);
		ImgExporter.writeInfoFile(img, destinationDir, patient, cPerson, infoFileName, info3D, commentsOrNull);
	}

}
