/*
 * Shows six image grids side by side in one row, one for each image list (pan, ceph, intra, other,
 * photo, CBCT), and passes calls on to all of them. The constructor builds the grids and lays them
 * out, and setImages then gives each grid its list. setImages also keeps the lists, so that
 * setVisible(true) can refresh every grid's selection and hide the grids with nothing selected.
 * Selection clearing, frame-move notices and open-image checks go to the grids in the fixed
 * m_Panels order.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImageLayout;

public class ImgComparePanel extends RxPanel {
    private final GridBagLayout m_GridBagLayout = new GridBagLayout();
    private ImageGridPanel m_PanPanel;
    private ImageGridPanel m_CephPanel;
    private ImageGridPanel m_IntraPanel;
    private ImageGridPanel m_OtherPanel;
    private ImageGridPanel m_PhotoPanel;
    private ImageGridPanel m_CBCTPanel;
    /**
     * Holds the same six grids in column order. Every loop over the grids uses this array, so
     * create_GUI must fill it before any of them runs.
     */
    private ImageGridPanel[] m_Panels;
    /**
     * The lists passed to setImages are stored by reference and read only by setPanelSizes for its
     * emptiness check; they stay null until setImages is called.
     */
    private ArrayList<CDecodedImage> m_PanImages;
    private ArrayList<CDecodedImage> m_CephImages;
    private ArrayList<CDecodedImage> m_IntraImages;
    private ArrayList<CDecodedImage> m_OtherImages;
    private ArrayList<CDecodedImage> m_PhotoImages;
    private ArrayList<CDecodedImage> m_CBCTImages;
    private IRxApplication m_App;
    private IImagingProxy m_ImagingProxy;
    
    /**
     * The app and proxy fields must be assigned before create_GUI, because each grid is
     * constructed with them.
     */
    public ImgComparePanel(Frame parent, IImagingProxy ip, int patientId, IImgOverviewListener ioListener, IRxApplication app) {
        super(0, null);
        m_App = app;
        m_ImagingProxy = ip;
        create_GUI(parent, patientId, ioListener);
    }
    
    /**
     * Asks each grid in turn, passing null as the second argument, and stops at the first that
     * reports the image open; returns false only when none of the six does.
     */
    public boolean isImageOpen(CDecodedImage image) {
        if (m_PanPanel.isImageOpen(image, null))
            return true;
        
        if (m_CephPanel.isImageOpen(image, null))
            return true;
        
        if (m_IntraPanel.isImageOpen(image, null))
            return true;
        
        if (m_OtherPanel.isImageOpen(image, null))
            return true;
        
        if (m_PhotoPanel.isImageOpen(image, null))
            return true;
        
        if (m_CBCTPanel.isImageOpen(image, null))
            return true;
        
        return false;
    }
    
    /**
     * This method does not call setPanelSizes, so which grids are hidden is recomputed only on the
     * next setVisible(true).
     */
    public void setImages(ArrayList<CDecodedImage> panImages, ArrayList<CDecodedImage> cbctImages, ArrayList<CDecodedImage> cephImages, 
            ArrayList<CDecodedImage> intraImages, ArrayList<CDecodedImage> otherImages, ArrayList<CDecodedImage> photoImages) {
        m_PanImages = panImages;
        m_CBCTImages = cbctImages;
        m_CephImages = cephImages;
        m_IntraImages = intraImages;
        m_OtherImages = otherImages;
        m_PhotoImages = photoImages;
        m_PanPanel.setImages(panImages);
        m_CBCTPanel.setImages(cbctImages);
        m_CephPanel.setImages(cephImages);
        m_IntraPanel.setImages(intraImages);
        m_OtherPanel.setImages(otherImages);
        m_PhotoPanel.setImages(photoImages);
        // Clearing comes after every grid has its new list, so no grid keeps a selection made on
        // old images.
        clearSelection();
        revalidate();
        repaint();
    }
    
    private void create_GUI(Frame parent, int patientId, IImgOverviewListener ioListener) {
        m_PanPanel = new ImageGridPanel(parent, m_ImagingProxy, ioListener, m_App);
        m_CephPanel = new ImageGridPanel(parent, m_ImagingProxy, ioListener, m_App);
        m_IntraPanel = new ImageGridPanel(parent, m_ImagingProxy, ioListener, m_App);
        m_OtherPanel = new ImageGridPanel(parent, m_ImagingProxy, ioListener, m_App);
        m_PhotoPanel = new ImageGridPanel(parent, m_ImagingProxy, ioListener, m_App);
        m_CBCTPanel = new ImageGridPanel(parent, m_ImagingProxy, ioListener, m_App);
        // Replaces only entry 2 of the intra grid's m_Config; the other five grids keep their own
        // config.
        m_IntraPanel.m_Config[2] = new ImageLayout(new int[] {2}, 1);
        m_Panels = new ImageGridPanel[] {m_PanPanel, m_CephPanel, m_IntraPanel, m_OtherPanel, m_PhotoPanel, m_CBCTPanel};
        setLayout(m_GridBagLayout);
        // One constraints object is reused for every grid, and GridBagLayout copies it on add, so
        // bumping gridx afterwards does not move grids already added. For example, pan lands in
        // column 0, ceph in 1 and so on up to CBCT in 5, all in row 0 with weight 1, so spare
        // width is shared evenly.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        for (int i = 0; i < m_Panels.length; i++) {
            add(m_Panels[i].getMainPanel(), constraints);
            constraints.gridx++;
            constraints.weightx = 1;
        }
        setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
    }
    
    public void clearSelection() {
        for (int i = 0; i < m_Panels.length; i++) {
            m_Panels[i].clearSelection();
        }
    }
    
    @Override
    public void setVisible(boolean flag) {
        // Grids are refreshed only when showing; hiding just goes to the superclass.
        super.setVisible(flag);
        if (flag) {
            for (int i = 0; i < m_Panels.length; i++) {
                m_Panels[i].updateSelection();
            }
            // Must follow the updateSelection loop, since setPanelSizes reads each grid's selected
            // count.
            setPanelSizes();
        }
    }
    
    /**
     * Forwards the notice to every grid in column order.
     */
    public void frameMoved() {
        for (ImageGridPanel panel : m_Panels) {
            panel.frameMoved();
        }
    }
    
    // Shows only the panels that have selected images; does nothing when there are no images at all
    private void setPanelSizes() {
        if ((m_PanImages == null || m_PanImages.isEmpty()) && 
                (m_CephImages == null || m_CephImages.isEmpty()) && 
                (m_IntraImages == null || m_IntraImages.isEmpty()) && 
                (m_OtherImages == null || m_OtherImages.isEmpty()) && 
                (m_PhotoImages == null || m_PhotoImages.isEmpty()) &&
                (m_CBCTImages == null || m_CBCTImages.isEmpty())) {
            // The early return also skips revalidate, so grids hidden by an earlier call stay
            // hidden.
            return;
        } else {
            for (int i = 0; i < m_Panels.length; i++) {
                // A grid is shown exactly when it has at least one selected image. For example,
                // with pan images selected and no ceph images, the ceph column is hidden, and
                // GridBagLayout, which skips invisible components, gives its width to the visible
                // columns.
                m_Panels[i].getMainPanel().setVisible(m_Panels[i].getNumSelected() > 0);
            }
        }
        revalidate();
    }
}
