package renvitec.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxDialog;

import sytavio.radiology.RadiologyController;
import sytavio.ui.MenuViewItem;
import renvitec.module.XRayModule;
import vallanix.tools.LoginDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.Implant;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * The Image Print Editor. One can lay out one or several pages for images
 * and export them as an image file, or print to a printer.
 * <p>
 *
 * @see RxDialog
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener,
        IPrintImage {

    // This workstation
    private Device m_ClientWS;
    private IBaseProxy m_BaseProxy;

    private IRxApplication m_App;
    private MainImageFrame m_MainImageFrame;
    private XRayModule m_Module;

    /**
     * Patient info.
     */
    private CPatient m_CPatient;

    /**
     * The current user
     */
    private CUser m_CUser;

    /**
     * The export button
     */
    private AbstractButton m_ButtonExport;

    /**
     * Page sizes (landscape A4)
     */
    protected double m_PageWidth = 297;
    protected double m_PageHeight = 210;
    protected double m_TopMargin = 10;
    protected double m_BottomMargin = 10;
    protected double m_LeftMargin = 10;
    protected double m_RightMargin = 10;

    protected boolean m_DICOMMode;
    private boolean m_DICOM12Bit = false;

    /**
     * Pages added as individual images
     */
    LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<ImgPrintEditorPage>();

    /**
     * Selected images
     */
    protected final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();

    /**
     * Layout of the current page
     */
    protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();

    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();

    private int m_PageNumber;

    private ImgPrintEditorDocument m_Document;
  
    LayoutObject m_Selected;
      
    ImageList m_PageThumbnails;

    protected EditorPane editorPane;   // Has renderings of selected images
    ProgressMonitor m_ProgressMonitor;
        
    private boolean m_SmileDesign;  

    volatile boolean cancelUpdateFlag = false;
    
    JMenuItem m_AddEmptyPage;
    JMenuItem m_AddCopyPage;    
    
    public static byte[] getBytesFromFile(File f) throws IOException {
        InputStream is = new FileInputStream(f);

        // Get the size of the file
        long length = f.length();

        // Lengths above Integer.MAX_VALUE cannot index a Java array, so such files return null
        // instead of bytes.
        if (length > Integer.MAX_VALUE) {
            // File is too large
            return null;
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked for, so the loop keeps going until the array is
        // full or read returns -1 at end of stream.
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // A file that shrank after its length was taken ends the loop early; the short read is
            // reported here. The stream is not closed on this path or when read throws.
            throw new IOException("Could not completely read file " + f.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    
    /**
     * The Export function writes an image file, and records the export in the
     * case history of the first image.
     */
    private void onExport() {

        // Both the opening user and the patient are needed for the permission check and the export
        // dialog; without them the export quietly does nothing beyond a console line.
        if (m_CUser == null || m_CPatient == null) {
            System.out.println("ImgPrintEditor:onExport:user:" + m_CUser + ":Patient:" + m_CPatient);
            return;
        }

        CUser currentUser = null;
        // The opening user is used directly when it holds permission 73. Otherwise another user
        // must approve, and that user is also checked for permission 73 before export goes on.
        if (m_CUser.hasPermission(73)) {
            // User that opened the print editor has permission to export.
            currentUser = m_CUser;
        } else {
            // Request a user with sufficient privileges
            boolean isUseWindows = true;
            // A general setting of 1 turns off the Windows login choice in the approval dialog; a
            // missing setting reads as -1, which keeps it on.
            if (RxSettings.getGN(7, -1) == 1) {
                isUseWindows = false;
            }
            boolean registered = false;
            if (RxSettings.getGN(12, 0) > 0) {
                registered = true;
            }

            LoginDialog dlg = new LoginDialog(m_App.getMainFrame(), m_App.getResourceProxy(), true, isUseWindows,
                    ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, registered);

            // currentUser, not m_CUser, is the one later written to the case history, so an
            // approving user is recorded in place of the opener.
            currentUser = dlg.getApproval(this);
            if (currentUser == null || !currentUser.hasPermission(73)) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        System.out.println("ImgPrintEditor:onExport:user:" + m_CUser + ":Patient:" + m_CPatient);

        ExportDlg dlg = new ExportDlg(m_Module.getApp().getMainFrame(), m_ButtonExport,
                m_CPatient, m_Module.m_CLocalSettings);
        dlg.setVisible(true);
        if (dlg.getReturnValue() != JOptionPane.OK_OPTION) {
            return;
        }
        String folderName = dlg.getFolder();
        String fileName = dlg.getFileName();
        // The extension comes from the chosen format, so the same string names both the file and
        // the ImageIO writer.
        String fullPath = folderName + File.separator + fileName + '.' + dlg.getFormat();

        // Okay to replace if file already exists?

        File file = new File(fullPath);
        // An existing file is replaced only after an explicit Yes; closing the dialog counts as
        // No.
        if (file.exists()) {
            int result = JOptionPane.showConfirmDialog(m_ButtonExport, RxText.Q_FILE_EXISTS_OVERWRITE + "\n" + "\n"
                    + fullPath, ResImg.L_EXPORT, JOptionPane.YES_NO_OPTION);
            if (result != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // Zero delays make the progress monitor appear at once instead of after its default
        // waiting time.
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);

        // Store the export settings
        try {
            // A failure to store the settings is only logged, so the export still goes ahead with
            // the values chosen in the dialog.
            dlg.updateSettings(m_BaseProxy, m_ClientWS.getDeviceID());
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // Pixels per page unit. With the A4 landscape default of 297 x 210, 11.8 gives 3504 x 2478
        // pixels, and 4.72 for export type 3 gives 1401 x 991 pixels.
        double scaleFactor = 11.8;
        if (dlg.getExportType() == 3) {
            scaleFactor = 4.72;
        }
        int iW = (int) (m_PageWidth * scaleFactor);
        int iH = (int) (m_PageHeight * scaleFactor);

        System.out.println("ImgPrintEditor:onExport:allocating export image:" + iW + ":" + iH);

        // Enter print mode, which changes rendering of the editor
        editorPane.m_Printing = true;

        // Drop cached renderings of the layout objects
        for (LayoutObject lo : m_Layout) {
            // Cached renderings were drawn at screen size. Clearing them makes each object render
            // again at the export resolution during paintInner.
            lo.m_PaintedImage = null;
            lo.m_ScreenImage = null;
        }

        BufferedImage newImage = null;
        try {
            // Desktop export is full color. DICOM may be gray.
            if (m_DICOMMode && m_DICOM12Bit) {
                // 16-bit gray is used only for 12-bit DICOM. Every other case is 24-bit RGB in an
                // int raster.
                newImage = new BufferedImage(iW, iH, BufferedImage.TYPE_USHORT_GRAY);
            } else {
                newImage = new BufferedImage(iW, iH, BufferedImage.TYPE_INT_RGB);
            }
        } catch (Throwable e) {
            JOptionPane.showMessageDialog(this, e.getLocalizedMessage(),
                    ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
            return;
        }
        m_ProgressMonitor.setProgress(33);
        // The print size must be set before paintInner so the editor lays the page out to the
        // image bounds and not to the screen.
        editorPane.m_PrintWidth = iW;
        editorPane.m_PrintHeight = iH;
        Graphics2D g2d = newImage.createGraphics();
        editorPane.paintInner(g2d);

        // Print mode is reset before writing, so the editor draws normally again even if the file
        // write fails. A throw from paintInner would leave it set.
        editorPane.m_Printing = false;

        m_ProgressMonitor.setProgress(66);
        m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_WRITING_TO_FILE);

        // Write the rendered BufferedImage
        try {
            System.out.println("ImgPrintEditor:onExport:writing:" + fullPath + ":" + dlg.getFormat());
            File newfile = new File(fullPath);
            // mkdirs also creates a directory at the file path itself. ImageIO.write then fails on
            // that path and the error is shown below.
            newfile.mkdirs();
            ImageIO.write(newImage, dlg.getFormat(), newfile);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            String errMsg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + fullPath + "\n" + e;
            RxLogWriter.writeLogMsg(errMsg, true);
            JOptionPane.showMessageDialog(m_ButtonExport,
                    errMsg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
        }
        // The case history entry is written even when writing the file failed, and it is linked
        // only to the first selected image.
        if (m_Module.m_DentalRecordServices  != null && !m_Images.isEmpty()) {
            // Record the export in the case history
            m_Module.m_DentalRecordServices.insertImageExportedCaseHistoryNote(m_Images.getFirst().getCImage(), currentUser);
        }
    }

    /**
     * Add a new page to the layout
     */
    private void onAddNewPage(final Component _parent) {

        AbstractAction copyAndNewAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The thumbnail of the page being left is brought up to date before that page is
                // stored.
                updateCurrentThumbnail();
                // The flag stays set while the new page is built and is cleared on both exits
                // below.
                cancelUpdateFlag = true;
                ImgPrintEditorPage newpage = getCurrentPageObject();
                // Page numbers are zero-based: the new page takes the index equal to the list size
                // before it is added.
                newpage.setPageNumber(m_Pages.size());                         
                m_Pages.add(newpage);                
                m_Document.m_Pages = m_Pages;
                setCurrentPageFromStored(newpage, null);
                // Both menu items share this action, so the event source tells an empty page from
                // a copy. An empty page keeps only header and footer objects, which are those with
                // a positive header or footer position.
                if (e.getSource().equals(m_AddEmptyPage)) {
                    LinkedList<LayoutObject> objectsToRemove = new LinkedList<LayoutObject>();
                    for (LayoutObject object : m_Layout) {
                        //Layout Object is not header nor footer
                        if (object.m_HeaderPos <= 0 && object.m_FooterPos <= 0) {
                            objectsToRemove.add(object);
                        }
                    }
                    m_Layout.removeAll(objectsToRemove);
                }
                // The current layout is added to m_Layouts only after removal, so an empty page
                // stores just its header and footer objects.
                m_Layouts.add(m_Layout); 

                m_PageNumber = m_Pages.size() - 1;
                m_PageThumbnails.clearSelection();
                
                // Retry until the thumbnail of the new page has been generated
                CDecodedImage newImage = null;
                int tryCount = 0;
                // onSavePrint may return null while rendering is not ready. Up to 100 tries 100 ms
                // apart wait about 10 seconds on the event thread before giving up.
                do {
                    newImage = onSavePrint(null, true, m_PageNumber + 1);
                    if (newImage == null) {
                       try {
                        Thread.sleep(100);
                        } catch (Exception ex) {                    
                        }                        
                    }
                    tryCount++;
                } while (newImage == null && tryCount < 100);
                if (newImage == null) {
                    System.out.println("ImgPrintEditor:onAddNewPage:unable to generate thumbnail for new page");
                    cancelUpdateFlag = false;
                    return;
                }    
                newImage.setSelected(true);
                ArrayList<CDecodedImage> allImages = m_PageThumbnails.getCDImages();
                allImages.add(newImage);
                m_PageThumbnails.setImages(allImages);
                repaint();

                // The toolbar shows a one-based page number, for example "2/3" after a second page
                // is added to three.
                RomexisToolBar.setSubToolBarTitle(RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL,
                        RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6,
                        ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + '/' + m_Pages.size());
                checkThumbnailSizes();
                //Make sure last added page is visible
                scrollCurrentPageToView();                
                cancelUpdateFlag = false;
            }
        };

        JPopupMenu popup = new JPopupMenu();
        m_AddEmptyPage = new JMenuItem(copyAndNewAction);
        m_AddEmptyPage.setText(ResImg.L_PRINT_EDITOR_ADD_EMPTY_PAGE);
        m_AddCopyPage = new JMenuItem(copyAndNewAction);
        m_AddCopyPage.setText(ResImg.L_PRINT_EDITOR_ADD_COPY_PAGE);
        popup.add(m_AddEmptyPage);
        popup.add(m_AddCopyPage);
        // When the button is hidden, the popup is anchored to the panel stored in the button's
        // client property, since a popup cannot be shown on a component that is not showing.
        if (_parent.isShowing()) {
            popup.show(_parent, 16, 16);
        } // Hidden buttons
        else {
            JPanel container = (JPanel) ((JComponent) _parent).getClientProperty("Romexis.TextButtonPanel");
            System.out.println("LOCATION ON SCREEN:" + container.getLocationOnScreen());
            popup.show(container, 16, 16);
        }

    }

    /**
     * Add tooth graphics
     *
     */
    private void onAddToothgraphics(Component _parent) {

        try {

            RadiologyController contr = RadiologyController.getInstance();
            if (contr != null) {
                CDecodedImage mouthImage = contr.getMouthAsImage();

                if (mouthImage != null) {
                    LayoutObject lo = new LayoutObject(mouthImage, this);
                    lo.m_ShowAnnotations = m_MainImageFrame.isShowAnnotations();
                    lo.m_ShowMeasurements = m_MainImageFrame.isShowMesurements();

                    // The crop covers the whole mouth graphic, so nothing is cut away at first.
                    lo.m_CropRec = new Rectangle2D.Double(0, 0, (double) mouthImage.getWidth(), (double) mouthImage.getHeight());
                    lo.m_Scale = 2.0;
                    // The position is checked against the objects already on the page before the
                    // new one is added to the layout.
                    lo.checkPosition(m_Layout);
                    m_Layout.add(lo);
                }
            }
            
        } catch (Exception ex) {
            RxLogWriter.writeLogMsg("ImgPrintEditor: onAddToothgraphics: ", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Add text box, either by showing a menu, or adding a "pure text box" with
     * hints for first edit.
     *
     */
    private void onAddTextBox(Component _parent) {

        AbstractAction addTextAction = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX) {
            @Override
            public void actionPerformed(ActionEvent e) {
            	addCustomTextLayoutObject(ResImg.MSG_PRINT_EDITOR_DOUBLE_CLICK_TO_EDIT);
            }
        };

        AbstractAction addImplantsAction = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_IMPLANT_LIST) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The returned value is not used.
                m_Selected.m_Image.getCImage();

                LinkedList<Implant> implantList = new LinkedList<Implant>();
                if (m_Module.m_3DImagingServices != null) {
                    implantList = m_Module.m_3DImagingServices.getCurrentImplants();
                }
                String implantListStr = ResImg.MSG_PRINT_EDITOR_NO_IMPLANTS_IN_IMAGE;
                DecimalFormat dcf1 = new DecimalFormat("0.0");
                if (implantList != null && !implantList.isEmpty()) {
                    // Implant list with headers.
                    implantListStr = ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_NAME + '\t' + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_COLOR + '\t' + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_LENGTH_MM + '\t' + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_DIAMETER_MM + '\t' + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_MODEL + '\t' + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_PRODUCT + '\t' + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_MANUFACTURER + '\n';
                    for (Implant currentImplant : implantList) {
                        // Only implants with status 1 are listed.
                        if (currentImplant.getStatus() != 1) {
                            continue;
                        }
                        // Implant types 1 and 2 use catalog dimensions
                        boolean bCatalog = true;
                        // Types 1 and 2 report catalog length and diameter. Other types report the
                        // measured length and the display diameter.
                        if ((currentImplant.getImplantType() != 1)
                                && (currentImplant.getImplantType() != 2)) {
                            bCatalog = false;
                        }
                        // A full block character followed by the hex color stands in for the
                        // implant color. Missing model, product line or manufacturer print as "-".
                        implantListStr += currentImplant.getName() + '\t' + "\u2588" + Integer.toHexString(currentImplant.getColor()) + " \t"
                                + dcf1.format(bCatalog ? currentImplant.getCatalogLength() : currentImplant.getImplantLength()) + '\t'
                                + dcf1.format(bCatalog ? currentImplant.getCatalogDiam() : currentImplant.getDisplayDiam()) + '\t' + (currentImplant.getModel() == null ? "-" : currentImplant.getModel()) + '\t' + (currentImplant.getProductLine() == null ? "-" : currentImplant.getProductLine()) + '\t' + (currentImplant.getManufacturer() == null ? "-" : currentImplant.getManufacturer()) + '\n';
                    }
                }
              
                addCustomTextLayoutObject(implantListStr);
            }
        };

        AbstractAction addDiagnoseAction = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_DIAGNOSIS) {

            @Override
            public void actionPerformed(ActionEvent e) {
                CImage cimage = m_Selected.m_Image.getCImage();
                String diag = cimage.getDiagnose();
                // A blank or whitespace-only diagnosis is replaced by a message, so the text box
                // is never empty.
                if (diag == null || diag.trim().length() < 1) {
                    diag = ResImg.MSG_PRINT_EDITOR_NO_DIAGNOSIS_IN_IMAGE;
                }
                addCustomTextLayoutObject(diag);
            }
        };
         AbstractAction addRadiologicalFindingsAction = new AbstractAction("Add Radiological Findings to Layout") {

            @Override
            public void actionPerformed(ActionEvent e) {
                CImage cimage = m_Selected.m_Image.getCImage();
                String findings = getRadiologicalFindings(cimage);
                if (findings == null || findings.trim().length() < 1) {
                    findings = "No Radiological Findings";
                }
                addCustomTextLayoutObject(findings);
            }
        };
        JPopupMenu _popMenu = new JPopupMenu();
        _popMenu.add(new JMenuItem(addTextAction));

        if (!m_SmileDesign) {
            JMenuItem implantsAction = new JMenuItem(addImplantsAction);
            JMenuItem diagnoseAction = new JMenuItem(addDiagnoseAction);
            JMenuItem findingsAction = new JMenuItem(addRadiologicalFindingsAction);
            // Image-based entries work only when an object that has an image is selected, since
            // their actions read m_Selected.m_Image.
            if (m_Selected != null && m_Selected.m_Image != null) {
                implantsAction.setEnabled(true);
                diagnoseAction.setEnabled(true);
                findingsAction.setEnabled(true);
            } else {
                implantsAction.setEnabled(false);
                diagnoseAction.setEnabled(false);
                findingsAction.setEnabled(false);
            }
            _popMenu.add(implantsAction);
            _popMenu.add(diagnoseAction);
            
            // The findings entry is added only when feature 25 is licensed; it is built and its
            // enabled state set either way.
            if (m_App.isModuleOrFeatureLicensed(25)) {
                _popMenu.add(findingsAction);
            }
        }

        if (_parent.isShowing()) {
            _popMenu.show(_parent, 16, 16);
        } // Hidden buttons
        else {
            JPanel container = (JPanel) ((JComponent) _parent).getClientProperty("Romexis.TextButtonPanel");
            System.out.println("LOCATION ON SCREEN:" + container.getLocationOnScreen());
            _popMenu.show(container, 16, 16);
        }
    }

    /**
     * Radiological findings of the image, prefixed with the image reference,
     * or null if there are none.
     */
    private String getRadiologicalFindings(CImage cimage) {
        String findings = null;
        RadiologyController contr = RadiologyController.getInstance();
        if (contr != null) {
            // Findings are loaded into the CImage before they are read, so the text reflects the
            // controller's current data.
            contr.updateFindingsToCImage(cimage, true);
            findings = cimage.getRadiologicalFindings();
            String imageRef = MenuViewItem.formImageRefString(cimage).toUpperCase();
            // The image reference is added only when there are findings, so null still means none
            // to the caller.
            if (findings != null) {
                findings = imageRef + "\n" + findings;
            }
        }
        return findings;
    }

    /**
     * Add a custom text layout obj
     *
     */
    private LayoutObject addCustomTextLayoutObject(String text) {

        // A null text adds nothing and returns null, and the selection stays as it was.
        if (text == null) {
            return null;
        }

        LayoutObject lo = new LayoutObject(null, this);
        lo.m_ShowAnnotations = m_MainImageFrame.isShowAnnotations();
        lo.m_ShowMeasurements = m_MainImageFrame.isShowMesurements();

        // Initial position is at the center of the page.
        lo.m_Width = (m_PageWidth - m_LeftMargin - m_RightMargin) / 5.0;
        lo.m_Height = (m_PageHeight - m_TopMargin - m_BottomMargin) / 5.0;
        lo.m_X = m_PageWidth / 2.0 - lo.m_Width / 2.0;
        lo.m_Y = m_PageHeight / 2.0 - lo.m_Height / 2.0;
        // Text position 2 is the single custom text slot, filled by m_CustomTexts.
        lo.m_TextBoxPos = new int[]{2};
        lo.m_CustomTexts = new String[]{text};
        lo.m_PureTextBox = true;

        // The foreground is white in DICOM mode and black otherwise, with no background fill in
        // either case.
        if (m_DICOMMode) {
            lo.m_Background = null;
            lo.m_Foreground = Color.WHITE;
        } else {
            lo.m_Background = null;
            lo.m_Foreground = Color.BLACK;
        }

        m_Layout.add(lo);
        // The new box becomes the selection, so it can be edited or moved at once.
        m_Selected = lo;
        editorPane.setSelected();
       
        return lo;
    } 
}
