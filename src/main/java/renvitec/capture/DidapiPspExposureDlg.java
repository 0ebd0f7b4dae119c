/*
 * Runs a modal dialog that arms a Didapi sensor for exposures and records each detected exposure
 * against a free row of the imaging plan. Opening the window schedules initExposure, which selects
 * the device and starts a Swing Timer. Each tick calls pollDidapi, which checks whether the armed
 * trigger saw an exposure. If so, it stamps the next free plan image with date, time and user,
 * sends it to the imaging proxy, counts it, and re-arms the trigger while exposures remain. The OK
 * and Cancel buttons and a failed device search all end in done, which stops the timer, disarms
 * and releases the device and disposes the dialog.
 */
package renvitec.capture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImagingPlan;
import sellemex.typesg.PlanImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import branovo.DidapiWrapper;

/**
 * Dialog for exposures with a Didapi PSP sensor.
 *
 * Didapi is polled with a Swing Timer; every detected exposure
 * updates one free row of the imaging plan.
 */
public class DidapiPspExposureDlg extends RxDialog {
    /**
     * Delay in milliseconds between polls, also used as the initial delay, so the first poll runs
     * half a second after initExposure starts the timer.
     */
    private static final int POLL_INTERVAL = 500;
    
    private final IImagingProxy m_ImagingProxy;
    private final CPatient      m_CPatient;
    private final CUser         m_CUser;      // User d.v.s who did the exposure
    private final DidapiWrapper m_DidapiWrapper;
    private final CImagingPlan  m_CImagingPlan;
    private final Frame         m_FrameOwner;
    private Timer               m_DidapiTimer;
    // true after initialisation
    private volatile boolean    m_bInitialized = false;
    // true after m_DidapiWrapper.findAndSelectDevice() succeeded
    private volatile boolean    m_bDeviceSelected = false;
    // true under exekvering av pollDidapi
    private volatile boolean    m_bInPollDidapi   = false;
    private volatile boolean    m_bGrabReady      = false;
    private volatile boolean    m_bWaitReady      = false;
    private volatile boolean    m_bWaitExp        = false;
    
    /**
     * Free plan rows counted once at construction and fixed for the dialog's life; zero when there
     * is no plan.
     */
    private final int           m_MaxExposure;
    /**
     * Exposures stored so far; compared with m_MaxExposure to decide whether to re-arm the trigger
     * and to show the remaining count.
     */
    private int                 m_NumExposure     = 0;
    // true när romexis trigger enabled
    private boolean             m_ExpEnabled      = false;
    private JTextField          m_ExpLeftField    = new JTextField(2);
    
    public DidapiPspExposureDlg(Frame frameOwner, Component cmpParent, String title,
                                IImagingProxy imagingProxy, CImagingPlan cImagingPlan,
                                CPatient cPatient, CUser cUser, DidapiWrapper didapiWrapper) {
        super(frameOwner, title, true);
        m_FrameOwner     = frameOwner;
        m_ImagingProxy   = imagingProxy;
        m_CImagingPlan   = cImagingPlan;
        m_CPatient       = cPatient;
        m_CUser          = cUser;
        m_DidapiWrapper  = didapiWrapper; 
        m_MaxExposure    = m_CImagingPlan != null ? m_CImagingPlan.getFreeCount(3) : 0;
        
        create_GUI();
        resizeDlg(cmpParent, 280, 120);
        // The listener starts device selection only after the window has opened.
        addWindowListener(new ExpListener());
    }

    @Override
    protected int getHelpCode() {
        // Fixed help topic code returned to RxDialog.
        return 422;
    }

    private void create_GUI() {
        Container containter = getContentPane();

        JPanel panelButtons = createOkCancelPanel();
        panelButtons.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 2));
        
        m_ButtonOK.setText(RxText.L_DONE);
        
        JTextField fMaxExposure = new JTextField(2);
        fMaxExposure.setEditable(false);
        fMaxExposure.setFocusable(false);

        m_ExpLeftField.setEditable(false);
        m_ExpLeftField.setFocusable(false);
        m_ExpLeftField.setBackground(Color.WHITE);
        
        // With no plan or no free rows, both fields stay empty rather than showing 0.
        if(m_MaxExposure > 0) {
            String maxExpos = Integer.toString(m_MaxExposure);
            fMaxExposure.setText(maxExpos);
            m_ExpLeftField.setText(maxExpos);
        }
        JPanel panelExposure = PanelFactory.createInputPanel(
                new String[]{ "Maximum number of exposures",      
                              "Number of exposures left", },
                              
                new JTextField[]{ fMaxExposure,
                                  m_ExpLeftField}, null);
        
        JPanel panelInput = PanelFactory.createEmptyPanel(0);
        panelInput.add(Box.createHorizontalGlue());
        panelInput.add(panelExposure);
        panelInput.add(Box.createHorizontalGlue());
        containter.add(Box.createVerticalGlue());
        containter.add(panelInput);
        containter.add(Box.createVerticalGlue());
        containter.add(panelButtons, BorderLayout.SOUTH);
        
        // internal cancel inte utnyttjas
        m_ButtonCancel.setVisible(false);
        
        pack();
        return;
    }
    
    /**
     * Ready with all exposures or interupted by user.  Stop trigger.
     */
    private void done() {
        // The timer is still null when the dialog closes before initExposure created it, so it is
        // checked first.
        if(m_DidapiTimer != null && m_DidapiTimer.isRunning())  m_DidapiTimer.stop();
        
        // Disarming and unselecting only after a successful selection lets the failure path in
        // initExposure call done while no device is selected.
        if(m_bDeviceSelected) {
            m_DidapiWrapper.ExposureEnabled((short) 0);
            m_DidapiWrapper.unselectDevice();
        }
        dispose();
        return;
    }
    /**
     * Actionhandler for ok button
     */
    @Override
    protected void onOK() {
        done();
        return;
    }
    /**
     * Actionhandler for cancel button
     */
    @Override
    protected void onCancel() {
        done();
        return;
    }
    
    /**
     * Called by ExpListener via SwingUtilities.invokeLater for init of exposure environment.
     * First, select the Didapi device.
     */
    protected boolean initExposure() {
        // A repeated call returns true without selecting the device or creating another timer.
        if(m_bInitialized) {
            return true;
        }
        
        // Any return value other than 1 counts as failure; the error box blocks until dismissed,
        // then done closes the dialog.
        if(m_DidapiWrapper.findAndSelectDevice ((short) 3) != 1) {
            // Failed to find and select Didapi device, close dialog.
            JOptionPane.showMessageDialog(this, ResImg.E_MSG_FAILED_TO_FIND_DEVICE, ResImg.T_DIDAPI_ERROR, JOptionPane.ERROR_MESSAGE);
            done();
            return false;
        }        
        m_bDeviceSelected = true;

        ActionListener timerListener = new ActionListener () {
            @Override
            public void actionPerformed (ActionEvent event) {
                // Skips a tick that arrives while an earlier pollDidapi call has not returned, so
                // a second poll does not start on top of the first.
                if(m_bInPollDidapi == false) {
                    m_bInPollDidapi = true; 
                    pollDidapi();
                    m_bInPollDidapi = false;
                }
            }
        };
        
        m_DidapiTimer = new Timer(POLL_INTERVAL, timerListener);
        m_DidapiTimer.setInitialDelay(POLL_INTERVAL);
        // Set before the timer starts so ExpListener and any repeated call see the dialog as
        // initialised.
        m_bInitialized = true;
        m_DidapiTimer.start();
        return true;
    }


    /**
     * Loop thru poll Didapi from Timer object.
     * Called every POLL_INTERVAL.
     */
    protected boolean pollDidapi() {
        // One-element array used as an out-parameter for ExposureDone; reset to 0 before the call
        // so a leftover value cannot signal an exposure.
        short[]     pExposureDone     = {0};
        short       didapiReturnCode;
        
        if(m_ExpEnabled) {
            // romexis trigger still on, check exposure state
            pExposureDone[0] = 0;
            m_DidapiWrapper.ExposureDone(pExposureDone); 
            // Any positive value is treated as a finished exposure.
            if(pExposureDone[0] > 0) {
                // Exposure done.   Disable trigg
                didapiReturnCode = m_DidapiWrapper.ExposureEnabled((short) 0);
                try {
                    // Pauses the polling thread for 500 ms after disarming, before the plan row is
                    // written.
                    Thread.currentThread().sleep(500);
                } catch(Throwable e) {
                }
                // Without a plan, nothing is stored or counted; the trigger is only disarmed here
                // and re-armed below in the same call.
                if(m_CImagingPlan != null) {
                    // Stop exposure polling
                    m_DidapiTimer.stop();

                    // Plan exists, take one row to the db
                    PlanImage planImage     = m_CImagingPlan.findFreeImage(3, 0 ,0);
                    if(planImage == null) {
                        String errMsg = "Internal Error: Failed to get free imaging plan";
                        JOptionPane.showMessageDialog(this,
                                    errMsg,
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        RxLogWriter.writeLogMsg(errMsg + ". PatientID " + m_CPatient.getPersonID(), true);
                        return false;
                    }
                    // For update check on server
                    PlanImage oldPlanImage = new PlanImage(planImage);
                    
                    // New values (after exposure)
                    RxDateTime exposureDateTime = RxTimeTools.getRxDateTime();
                    planImage.setExposureDate (exposureDateTime.m_Date);
                    planImage.setExposureTime (exposureDateTime.m_Time);
                    planImage.setUpdatedBy    (m_CUser.getPersonID());
                    planImage.setUpdatedDate(exposureDateTime.m_Date);
                    planImage.setUpdatedTime(exposureDateTime.m_Time);
                    try {
                        m_ImagingProxy.updatePlanImage(oldPlanImage, planImage);
                    } catch(Throwable thr) {
                        String errMsg = "Failed to update imaging plan";
                        JOptionPane.showMessageDialog(this,
                                    errMsg, 
                                    RxText.T_ERR_DB,
                                    JOptionPane.ERROR_MESSAGE);
                        RxLogWriter.writeLogMsg(errMsg + "\n" + thr, true);
                        return false;
                    }
                    // Counted only after the server update returned normally; the text field
                    // update is queued on the event thread.
                    m_NumExposure++;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // Example: with m_MaxExposure 3, after the second stored exposure the
                            // field shows 1.
                            int numLeft = m_MaxExposure - m_NumExposure;
                            String str =  Integer.toString(numLeft);
                            m_ExpLeftField.setText(str);
                        }
                    });
                }
                // Cleared so the block below can re-arm the trigger in this same call.
                m_ExpEnabled = false;
            }
        }
        // Trigger already on, or no allowed exposures left
        if(m_ExpEnabled  || m_NumExposure >= m_MaxExposure && m_CImagingPlan != null ) {
            return true;
        }
        // Enable exposure (didapi).
        didapiReturnCode = m_DidapiWrapper.ExposureEnabled((short) 1);
        // On success, polling resumes if it was stopped after storing an exposure; on any other
        // return code m_ExpEnabled stays false, and arming is retried on a later tick only if the
        // timer is still running.
        if(didapiReturnCode == 1) {
            // OK, Romexis exposure trigger active
            m_ExpEnabled = true;
            if(!m_DidapiTimer.isRunning()) m_DidapiTimer.start();
        }
        return true;
    }

    /**
     * Defers device setup until the dialog window has opened.
     */
    class ExpListener extends WindowAdapter { 
        @Override
        public void windowOpened(WindowEvent e) {
            // Start modal via Didapi
            if(m_bInitialized == false && m_DidapiWrapper != null) { 
                // invokeLater runs initExposure after the window-opened event has been handled, on
                // the event thread that also runs the timer ticks and the error dialogs.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        initExposure();
                    }
                });
            }
        }
    }
}
