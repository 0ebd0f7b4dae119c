/*
 * Wraps a 3D radiology panel in a dialog tied to the 3D image module. The constructor asks the
 * application's dental record service for the current record, builds the panel from it, lays the
 * panel out and leaves the dialog hidden. Showing and hiding go through the module, which both OK
 * and Cancel call to hide the dialog instead of disposing it.
 */
package torrotor.ui;

import java.awt.Container;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import sytavio.ui.DentalRecord;

import renvitec.ui.RadiologyPanel;

import torrotor.module.Img3DModule;

import ralradex.tools.RxLogWriter;

import evronia.iclient.IDentalRecordServices;

public class RadiologyDlg  extends RxDialog {
    Img3DModule m_3dmodule;
    RadiologyPanel3d m_panel;

    public RadiologyDlg(JFrame parent, Img3DModule module, IRxApplication app) {
        super(parent, ResImg.L_DENTAL_FINDINGS, false, true);
        // The window close button neither hides nor disposes the dialog by itself.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        try {
            this.m_3dmodule = module;

            this.m_panel = createPanel(app, m_3dmodule);
            createUI(this.m_panel);

            if (parent != null) {
                setLocationRelativeTo(parent);
            }
        } catch (Exception e) {
            // Any failure while building is only logged, so the dialog is still created and
            // hidden, and getPanel may then return null.
            RxLogWriter.writeLogMsg("RadiologyDlg: createUI: ", e);
        }

        setVisible(false);
    }

    private RadiologyPanel3d createPanel(IRxApplication app, Img3DModule m_3dmodule){
        RadiologyPanel3d radiologypanel = null;
        try {
            // The panel is built only when this service exists and its record is a DentalRecord.
            // In every other case null is returned, and exceptions are logged rather than thrown.
            IDentalRecordServices dentalrecservice = (IDentalRecordServices) app.getServiceProvider(IDentalRecordServices.class);
            if (dentalrecservice != null) {
                Object drobj = dentalrecservice.getDentalRecord();
                if (drobj != null && drobj instanceof DentalRecord) {
                    DentalRecord dr = (DentalRecord) drobj;
                    radiologypanel = new RadiologyPanel3d(dr, m_3dmodule);
                }
            } else {
                RxLogWriter.writeLogMsg("RadiologyDlg: cannot initialize, Dental Record missing!");
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("RadiologyDlg: failed to create RadiologyPanel: ", e);
        }
        return radiologypanel;
    }

    public RadiologyPanel3d getPanel() {
        return m_panel;
    }

    @Override
    public int getHelpCode() {
        return 0;
    }

    @Override
    public void onOK() {
        m_3dmodule.setRadiologyDlgVisible(false);
    }

    @Override
    public void onCancel() {
        m_3dmodule.setRadiologyDlgVisible(false);
    }

    private void createUI(RadiologyPanel radiologypanel) {
        Container dialogpanel = getContentPane();
        dialogpanel.setLayout(new BoxLayout(dialogpanel, BoxLayout.Y_AXIS));
        dialogpanel.add(radiologypanel);
        pack();
        validate();
    }
}
