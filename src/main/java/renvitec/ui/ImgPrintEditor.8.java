package renvitec.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxDialog;

import ralradex.iserver.IBaseProxy;
import sellemex.types.CDecodedImage;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {
    private IBaseProxy m_BaseProxy;
    private int m_PageSize = 2;
    private int m_Orientation = 1;
    protected double m_PageWidth = 297;
    protected double m_PageHeight = 210;
    protected double m_TopMargin = 10;
    protected double m_BottomMargin = 10;
    protected double m_LeftMargin = 10;
    protected double m_RightMargin = 10;
    protected double m_HeaderHeight = 25.4;
    protected double m_FooterHeight = 25.4;
    protected boolean m_ShowHeader = true;
    protected boolean m_ShowFooter = true;
    protected boolean m_DICOMMode = false;
    LinkedList<ImgPrintEditorDocument> m_Documents = new LinkedList<ImgPrintEditorDocument>();
    LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<ImgPrintEditorPage>();
    protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
    private int m_PageNumber;
    private Color m_PageBackground;
    private ImgPrintEditorDocument m_Document;
    JPanel m_PagesPanel;
    ImageList m_PageThumbnails;
    JScrollPane m_PageScroll;
    public LayoutObject header1;
    public LayoutObject header2;
    public LayoutObject header3;
    public LayoutObject footer1;
    public LayoutObject footer2;
    public LayoutObject footer3;

    private void onShowTemplates(final boolean selectOrDeleteFlag, Component source) {

        final JPopupMenu pop = new JPopupMenu();
        if (selectOrDeleteFlag) {
            JMenuItem title = new JMenuItem(ResImg.L_PRINT_EDITOR_TEMPLATE_DELETE);
            title.setEnabled(false);
            pop.add(title);
        } else {
            JMenuItem title = new JMenuItem(ResImg.L_PRINT_EDITOR_TEMPLATE_SELECT);
            title.setEnabled(false);
            pop.add(title);
        }
        pop.addSeparator();
        Iterator<ImgPrintEditorDocument> doci = m_Documents.iterator();

        while (doci.hasNext()) {
            ImgPrintEditorDocument t = doci.next();
            if (m_DICOMMode == true) {
                if (!t.m_Pages.getFirst().m_DICOMMode) {
                    continue;
                }
            } else {
                if (t.m_Pages.getFirst().m_DICOMMode) {
                    continue;
                }
            }
            AbstractAction a = new AbstractAction(t.getName()) {
                public void actionPerformed(ActionEvent e) {
                    JMenuItem item = (JMenuItem) e.getSource();
                    Iterator<ImgPrintEditorDocument> doci = m_Documents.iterator();
                    while (doci.hasNext()) {
                        ImgPrintEditorDocument t = doci.next();
                        if (item.getText().equals(t.getName())) {
                            if (!selectOrDeleteFlag) {
                                setCurrentDocumentFromStored(t);
                                ImgPrintEditor.this.repaint();
                            } else {
                                int retVal = JOptionPane.showConfirmDialog(pop, null, ResImg.MSG_PRINT_EDITOR_TEMPLATE_DELETE + " " + t.getName() + " ?", JOptionPane.YES_NO_OPTION);
                                if (retVal == JOptionPane.NO_OPTION)
                                    return;
                                m_Documents.remove(t);
                                onSaveLayout(null, false);
                            }
                            break;
                        }
                    }
                }
            };
            JMenuItem item = new JMenuItem(a);
            pop.add(item);
        }

        System.out.println("LOCATION:" + source.getLocation());
        if (source.isShowing()) {
            System.out.println("LOCATION ON SCREEN:" + source.getLocationOnScreen());
            pop.show(source, 16, 16);
        } else {
            JPanel tp = (JPanel) ((JComponent) source).getClientProperty("Romexis.TextButtonPanel");
            System.out.println("LOCATION ON SCREEN:" + tp.getLocationOnScreen());
            pop.show(tp, 16, 16);
        }
    }

    private void setCurrentDocumentFromStored(ImgPrintEditorDocument m_Document) {
        final LinkedList<CDecodedImage> cimages = new LinkedList<CDecodedImage>();
        final Hashtable<Integer, LayoutObject> objectsForImages = new Hashtable<Integer, LayoutObject>();

        Iterator<LinkedList<LayoutObject>> lo = m_Layouts.iterator();

        while (lo.hasNext()) {
            LinkedList<LayoutObject> layoutList = lo.next();

            Iterator<LayoutObject> li = layoutList.iterator();
            while (li.hasNext()) {
                LayoutObject l = li.next();
                if (l.m_Image != null) {
                    cimages.add(l.m_Image);
                    objectsForImages.put(new Integer(l.m_Image.getImageID()), l);
                }
            }
        }


        System.out.println("ImgPrintEditor:setCurrentDocumentFromStored:" + m_Document.getName() + ":images:" + cimages.size());

        this.m_Document = m_Document;
        this.m_Pages = m_Document.m_Pages;

        m_PageNumber = 0;
        m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
        Iterator<ImgPrintEditorPage> pages = m_Document.m_Pages.iterator();
        while (pages.hasNext()) {
            ImgPrintEditorPage cp = pages.next();
            setCurrentPageFromStored(cp, cimages);
            m_Layouts.add(m_Layout);
        }
        m_PageNumber = 0;
        m_Layout = m_Layouts.get(m_PageNumber);

        //reuse on this page, images which are not found on other pages
        System.out.println("ImgPrintEditor:images unassigned:" + cimages.size());
        if (!cimages.isEmpty()) {
            for (CDecodedImage i : cimages) {
                LayoutObject o = objectsForImages.get(i.getImageID());
                if (o != null && o.m_Image != null && o.m_Image == i) {
                    System.out.println("no slot for image:" + i.getImageID());
                    m_Layout.add(o);
                    o.checkPosition(m_Layout);
                }
            }
        }
        setThumbnails(m_Document);
        RomexisToolBar.setSubToolBarTitle(RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6, ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + "/" + m_Pages.size());
    }

    private void setCurrentPageFromStored(ImgPrintEditorPage pd, LinkedList<CDecodedImage> images) {
        m_BottomMargin = pd.getBottomMargin();
        m_FooterHeight = pd.getFooterHeight();
        m_HeaderHeight = pd.getHeaderHeight();
        m_LeftMargin = pd.getLeftMargin();
        m_Orientation = pd.getOrientation();
        m_PageHeight = pd.getPageHeight();
        m_PageSize = pd.getPageSize();
        m_PageWidth = pd.getPageWidth();
        m_RightMargin = pd.getRightMargin();
        m_ShowFooter = pd.getShowFooter();
        m_ShowHeader = pd.getShowHeader();
        m_TopMargin = pd.getTopMargin();
        m_PageBackground = pd.getBackground();

        m_Layout = new LinkedList<LayoutObject>();
        Iterator<ImgPrintEditorLayout> i = pd.getLayout().iterator();
        while (i.hasNext()) {
            ImgPrintEditorLayout l = i.next();
            LayoutObject lo = new LayoutObject(null, ImgPrintEditor.this);
            lo.setFromSaveObject(l);
            lo.m_Scale = 1.0;
            CDecodedImage checkImage = null;

            if (images != null) {
                CDecodedImage foundImage = null;
                CDecodedImage noSubtypeImage = null;
                boolean noSubtypeFound = false;
                Iterator<CDecodedImage> cid = images.iterator();
                while (cid.hasNext()) {
                    CDecodedImage cdi = cid.next();
                    if (lo.m_ImageType == cdi.getImageType() && lo.m_ImageSubType > 0
                            && lo.m_ImageSubType == cdi.getCImage().getIntAttrib(190)) {
                        noSubtypeFound = true;
                        noSubtypeImage = cdi;
                        break;
                    }
                    // without a subtype match, the first image of the same type is used
                    if (!noSubtypeFound && noSubtypeImage == null && lo.m_ImageType == cdi.getImageType())
                        noSubtypeImage = cdi;
                }
                if (noSubtypeFound)
                    checkImage = noSubtypeImage;
                else if (!noSubtypeFound)
                    checkImage = noSubtypeImage;
                if (checkImage != null) {
                    foundImage = checkImage;
                    lo.m_Image = foundImage;
                    lo.m_PixelSize_mm = foundImage.getCImage().getCalibScale();
                    lo.m_CropRec = new Rectangle2D.Double(0, 0, foundImage.getWidth(), foundImage.getHeight());
                    //if scaling to layoutbox
                    double widthInmm = foundImage.getWidth() * lo.m_PixelSize_mm;
                    double heightInMM = foundImage.getHeight() * lo.m_PixelSize_mm;
                    if (lo.m_ScaleWithBox)
                        lo.m_Scale = Math.min(lo.m_Width / widthInmm, lo.m_Height / heightInMM);
                    else
                        lo.m_Scale = 1.0;
                }

            }
            if (checkImage != null)
                images.remove(checkImage);//remove from imagelist
            else
                lo.m_CropRec = null;
            m_Layout.add(lo);
            if (lo.m_HeaderPos == 1)
                header1 = lo;
            if (lo.m_HeaderPos == 2)
                header2 = lo;
            if (lo.m_HeaderPos == 3)
                header3 = lo;
            if (lo.m_FooterPos == 1)
                footer1 = lo;
            if (lo.m_FooterPos == 2)
                footer2 = lo;
            if (lo.m_FooterPos == 3)
                footer3 = lo;
        }
    }

    private ImgPrintEditorPage getCurrentPageObject() {
        LinkedList<ImgPrintEditorLayout> layout = new LinkedList<ImgPrintEditorLayout>();
        Iterator<LayoutObject> i = m_Layout.iterator();
        while (i.hasNext()) {
            LayoutObject l = i.next();
            layout.add(l.getSaveObject());
        }

        ImgPrintEditorPage currentPD = new ImgPrintEditorPage();
        currentPD.setBottomMargin(m_BottomMargin);
        currentPD.setDICOMMode(m_DICOMMode);
        currentPD.setFooterHeight(m_FooterHeight);
        currentPD.setHeaderHeight(m_HeaderHeight);
        currentPD.setLayout(layout);
        currentPD.setLeftMargin(m_LeftMargin);
        currentPD.setOrientation(m_Orientation);
        currentPD.setPageHeight(m_PageHeight);
        currentPD.setPageSize(m_PageSize);
        currentPD.setPageWidth(m_PageWidth);
        currentPD.setRightMargin(m_RightMargin);
        currentPD.setShowFooter(m_ShowFooter);
        currentPD.setShowHeader(m_ShowHeader);
        currentPD.setTopMargin(m_TopMargin);
        currentPD.setPageNumber(m_PageNumber);
        currentPD.setBackground(m_PageBackground);
        return currentPD;
    }

    private ImgPrintEditorDocument getCurrentDocumentObject() {

        LinkedList<ImgPrintEditorPage> tripleLayouts = new LinkedList();
        int numPages = 1;
        if (m_Pages != null && !m_Pages.isEmpty()) {
            numPages = m_Pages.size();
        }

        int orgPNumber = m_PageNumber;
        m_PageNumber = 0;
        while (m_PageNumber < numPages) {
            m_Layout = m_Layouts.get(m_PageNumber);
            tripleLayouts.add(getCurrentPageObject());
            m_PageNumber++;
        }
        m_Pages = tripleLayouts;
        if (m_Document == null)
            m_Document = new ImgPrintEditorDocument();
        m_Document.setPages(m_Pages);
        m_PageNumber = orgPNumber;
        m_Layout = m_Layouts.get(m_PageNumber);
        return m_Document;
    }

    private void onSaveLayout(String filename, boolean stereo) {
        if (stereo) {
            Iterator<ImgPrintEditorDocument> doci = m_Documents.iterator();
            ImgPrintEditorDocument selectedDoc = null;

            while (doci.hasNext()) {
                ImgPrintEditorDocument t = doci.next();
                if (t.getName().equals(filename)) {
                    int option = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_REPLACE_TEMPLATE, filename + " " + ResImg.MSG_PRINT_EDITOR_TEMPLATE_EXISTS, JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.NO_OPTION)
                        return;
                    selectedDoc = t;
                    break;
                }
            }

            if (selectedDoc != null)
                m_Documents.remove(selectedDoc);

            ImgPrintEditorDocument multiDoc1 = m_Document;
            m_Document = null;

            ImgPrintEditorDocument multiDoc = this.getCurrentDocumentObject();
            multiDoc.setName(filename);
            m_Documents.add(multiDoc);

            m_Document = multiDoc1;
        }
        File f = null;
        FileOutputStream fos = null;
        XMLEncoder e = null;
        byte file[] = null;

        try {
            f = File.createTempFile("print_layouts", "xml");
            fos = new FileOutputStream(f);
            e = new XMLEncoder(new BufferedOutputStream(fos));
            e.writeObject(m_Documents);
            e.close();
        } catch (IOException ex) {
            System.err.println("Things not going as planned.");
            ex.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
            }
        }

        try {
            file = getBytesFromFile(f);
            f.delete();
            m_BaseProxy.saveSysFile("print_layouts.xml", file);
        } catch (Exception ex) {
            System.out.println("ImgPrintEditor:Unable to save layouts:" + ex);
        }
    }

    private void readLayouts() {
        LinkedList<ImgPrintEditorPage> pageList = new LinkedList<ImgPrintEditorPage>();
        LinkedList<LinkedList<ImgPrintEditorLayout>> layoutList = new LinkedList<LinkedList<ImgPrintEditorLayout>>();
        LinkedList lds = new LinkedList();

        XMLDecoder d = null;
        byte[] file = null;

        try {
            file = m_BaseProxy.getSysFile("print_layouts.xml");
        } catch (Exception ex) {

        }

        if (file != null) {

            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(file);
                d = new XMLDecoder(new BufferedInputStream(bis));
                lds = (LinkedList) d.readObject();
                d.close();
            } catch (Exception ex) {

            }
        }
        boolean gotDocument = false;
        //if nothing was found at startup, use current page
        if (m_Layouts == null || m_Layouts.isEmpty()) {
            m_Layouts = new LinkedList();
            m_Layouts.add(m_Layout);
        }
        if (!lds.isEmpty()) {
            if (lds.getFirst() instanceof ImgPrintEditorPage) {
                LinkedList newDocs = new LinkedList();
                Iterator c = lds.iterator();
                while (c.hasNext()) {
                    ImgPrintEditorPage pn = ((ImgPrintEditorPage) c.next());
                    System.out.println("ImgPrintEditor:readLayouts:old format xml conversion:" + pn.getName());
                    ImgPrintEditorDocument nd = new ImgPrintEditorDocument();
                    nd.setName(pn.getName());
                    LinkedList p = new LinkedList();
                    p.add(pn);
                    nd.setPages(p);
                    newDocs.add(nd);
                }
                m_Documents = newDocs;
            } else if (lds.getFirst() instanceof ImgPrintEditorDocument) {
                m_Documents = lds;
            }
            Iterator c = m_Documents.iterator();
            while (c.hasNext()) {
                ImgPrintEditorDocument p = (ImgPrintEditorDocument) c.next();

                if (!m_DICOMMode) {
                    if (p.getName().equals("Default")) {
                        setCurrentDocumentFromStored(p);
                        gotDocument = true;
                        break;
                    }
                } else {
                    if (p.getName().equals("Default DICOM")) {
                        setCurrentDocumentFromStored(p);
                        gotDocument = true;
                        break;
                    }
                }
            }
        }
        if (!gotDocument) {
            m_PageNumber = 0;
            setCurrentDocumentFromStored(getCurrentDocumentObject());
        }
        repaint();
    }

    volatile boolean cancelUpdateFlag = false;
    private void updateThumbnails(int []pageNumbers){
        cancelUpdateFlag = true;  
        ArrayList images = m_PageThumbnails.getCDImages();
        
        LinkedList<LayoutObject> orgLo = m_Layout;
        for(int i:pageNumbers){
            m_Layout = m_Layouts.get(i);
            CDecodedImage cdi = onSavePrint(null, true, i+1);
            if(cdi == null){
                cancelUpdateFlag = false;
                return;
            }
            if(i == m_PageNumber){
                cdi.setSelected(true);
            }
            images.remove(i);
            images.add(i,cdi);
        }  
        m_PageThumbnails.setImages(images, true);
        m_PageThumbnails.repaint();  
        m_Layout = orgLo;
        checkThumbnailSizes();
        cancelUpdateFlag = false;
    }
    private void setThumbnails(ImgPrintEditorDocument doc) {
        cancelUpdateFlag = true;  
        ArrayList<CDecodedImage> cdiList = new ArrayList();
        int numImages = 1;
        LinkedList<LayoutObject> orgLo = m_Layout;
        Iterator<LinkedList <LayoutObject>> i = m_Layouts.iterator();
        while(i.hasNext()){
            m_Layout = i.next();
            CDecodedImage cdi = onSavePrint(null, true, (numImages));
            if(cdi == null){
                cancelUpdateFlag = false;
                return;
            }
            if(numImages-1 == m_PageNumber){
                cdi.setSelected(true);
            }
            cdiList.add(cdi);
            numImages++;
        }
        m_PageThumbnails.setImages(cdiList, true);
        m_PageThumbnails.repaint();     
        m_Layout = orgLo;
        checkThumbnailSizes();
        cancelUpdateFlag = false;
    }
    private void checkThumbnailSizes(){ 
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Dimension imageSize = m_PageThumbnails.getCellSize();
                Dimension extentSize = m_PageScroll.getViewport().getExtentSize();
                int pageSize = 20 + imageSize.height;
                int tp = pageSize * (m_Pages.size());
                tp +=80;
                if (tp > extentSize.height) {                    
                    m_PageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                } else {
                    m_PageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                }
                if (m_PageScroll.getVerticalScrollBar() != null) {
                    m_PageScroll.getVerticalScrollBar().setBlockIncrement(imageSize.height);
                }
                System.out.println("THUMBSIZES:" + imageSize + ":esh:" + extentSize.height + ":thp:" + tp);
                m_PagesPanel.setVisible(false);
                m_PagesPanel.setVisible(true);
            }
        });
    }
    private void updateCurrentThumbnail() {
        cancelUpdateFlag = true;
        CDecodedImage cdi = onSavePrint(null, true, m_PageNumber+1);
        if(cdi == null){
            cancelUpdateFlag = false;
            return;
        }
        m_PageThumbnails.clearSelection();
        cdi.setSelected(true);
        ArrayList images = m_PageThumbnails.getCDImages();
        images.remove(m_PageNumber);
        images.add(m_PageNumber,cdi);
        m_PageThumbnails.setImages(images, false);
        m_PageThumbnails.repaint();
        cancelUpdateFlag = false;
    }
}
