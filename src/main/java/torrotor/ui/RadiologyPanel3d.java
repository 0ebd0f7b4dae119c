/*
 * Specialises the radiology panel for the 3D image module. It registers itself with the inherited
 * controller, fixes its size, and places the odontogram above the findings chart and the menu
 * pane. Its table is limited to views and 3D images, and its controls are enabled or disabled from
 * the image list passed to imgListChanged.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;

import sytavio.radiology.RadiologyTableModel;
import sytavio.radiology.RadiologyTools;
import sytavio.ui.DentalRecord;

import renvitec.ui.RadiologyPanel;

import torrotor.module.Img3DModule;

import cyrerex.LAFConstants;

import sellemex.types.CImage;

public class RadiologyPanel3d extends RadiologyPanel {

    Img3DModule m_module3d;
    /**
     * Width in pixels used both for the whole panel and for the odontogram row.
     */
    private static final int PANEL_TOTAL_WIDTH = 650;

    public RadiologyPanel3d(DentalRecord dr, Img3DModule m_module3d) {
        super(dr, 2);
        this.m_module3d = m_module3d;
        m_controller.registerRadiologyView(101,this);
        LayoutTools.setComponentSize(this, PANEL_TOTAL_WIDTH, 700);
    }

    @Override
    protected void createGUI() {
        this.setLayout(new BorderLayout());
        this.setBackground(LAFConstants.TAB_BLUE);
        createAndRegisterPanes(m_moduleID);
        JPanel findingsChartPanel = createFindingsPanel();
        JPanel odontoPane = createToothGraphics(m_DR);

        if (odontoPane != null) {
            odontoPane.setAlignmentY(Component.TOP_ALIGNMENT);
            odontoPane.setAlignmentX(Component.CENTER_ALIGNMENT);
            // The odontogram keeps its own preferred height but is set to the full panel width.
            LayoutTools.setComponentSize(odontoPane, PANEL_TOTAL_WIDTH, odontoPane.getPreferredSize().height);
        }

        this.add(wrapIntoBorderPanel(odontoPane, ResImg.L_ODONTOGRAM), BorderLayout.NORTH);
        this.add(wrapIntoBorderPanel(findingsChartPanel, ResImg.L_RADIOLOGICAL_FINDINGS), BorderLayout.WEST);
        this.add(m_menuRootPane, BorderLayout.CENTER);

        this.revalidate();
    }

    public void imgListChanged(LinkedList<CImage> images) {
        // Controls are enabled only when RadiologyTools finds that the list holds a single image
        // or a stack.
        boolean show3DStacks = RadiologyTools.containSingleImageOrStack(images);
        enableUI(show3DStacks);
    }

    @Override
    public RadiologyTableModel.ModelProperties getTableProperties(){
        // The findings table lists views and 3D images but hides the full image list and studies.
        RadiologyTableModel.ModelProperties rtmp = new RadiologyTableModel.ModelProperties();
        rtmp.showAllImages = false;
        rtmp.showViews = true;
        rtmp.show3dImages = true;
        rtmp.showStudies = false;
        return rtmp;
    }

    @Override
    protected AbstractButton[] createToolbarButtons() {
        JButton createStudy = new JButton(ResImg.L_CREATE_GROUP);
        createStudy.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });

        JButton freeTextButton = createFreeTextButton();
        // Only the free-text button goes onto the toolbar.
        return new AbstractButton[]{freeTextButton};
    }

}
