package valroro.pmdicom;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.tools.DicomTools;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;

import solmetra.types.CPatient;

/*****************************************************************

  MppsSenderThread.java

  Sends MPPS messages to an MPPS SCP.

*****************************************************************
 */
public class MppsSenderThread {

    /**
     * Set only by interruptThread; the send loop checks it before each attempt, so a stop request
     * ends retries after the current attempt and its sleep.
     */
    private boolean m_Terminate;
    private Thread m_Thread;
    private CDicomAe m_MppsAE;
    private String m_CallingAeTitle;
    private int m_MaxNumRetries;
    private int m_RetryIntervalS;
    // DcmMppsScu.N_CREATE, otherwise the step is updated
    private int m_MessageType;
    // Reason for discontinuation, set if procedure was aborted intentionally.
    private String m_DiscontinuationCode;
    protected CDicomAe m_CAe;
    // The final MPPS instance
    private PerformedProcedureStep m_PerformedProcedureStep;
    protected boolean m_MppsCreateOk;
    protected boolean m_MppsSetOk;
    protected CStudy m_CStudy;
    protected CSeries m_CSeries;
    CLocalSettings m_CLocalSettings;
    // The original worklist entry assigned to the study
    CWorklistEntry m_WorklistEntry;
    // The patient that we are creating the MPPS instance for
    CPatient m_CPatient;
    // The ID of the workstation/client that created this thread
    protected final int m_ClientWsID;
    /*****************************************************************

      Constructor.

    *****************************************************************
     */
    public MppsSenderThread(int a_MessageType,
            String a_DiscontinuationCode,
            PerformedProcedureStep a_PerformedProcedureStep,
            CPatient a_CPatient,
            CWorklistEntry a_WorklistEntry,
            CStudy a_CStudy,
            CSeries a_CSeries,
            int a_ClientWsID,
            CDicomAe a_DicomAe,
            CLocalSettings a_CLocalSettings) {


        m_CAe = null;
        m_MppsCreateOk = false;
        m_MppsSetOk = false;
        m_CStudy = null;
        m_CSeries = null;
        m_CLocalSettings = null;
        m_WorklistEntry = null;
        m_CPatient = null;

        m_MessageType = a_MessageType;
        m_DiscontinuationCode = a_DiscontinuationCode;
        m_PerformedProcedureStep = a_PerformedProcedureStep;
        // m_CAe is null at this point, so this assignment is overwritten by a_DicomAe a few lines
        // below.
        m_MppsAE = m_CAe;
        m_CPatient = a_CPatient;
        m_WorklistEntry = a_WorklistEntry;
        m_CStudy = a_CStudy;
        m_CSeries = a_CSeries;
        m_ClientWsID = a_ClientWsID;
        m_MppsAE = a_DicomAe;
        m_CLocalSettings = a_CLocalSettings;


        // Defaults used when no local settings are given, since the constructor returns early
        // before the settings are read.
        m_MaxNumRetries = 1;
        m_RetryIntervalS = 3;

        // With null local settings the constructor returns here: no calling AE title is set and
        // neither createPps nor updatePps runs.
        if (m_CLocalSettings == null) {
            return;
        }

        // Determine the most appropriate AE Title to use to send messages
        m_CallingAeTitle =
                m_CLocalSettings.getDefaultClientAeTitle(m_ClientWsID);


        // Without a worklist entry, build one from the local study and series information.
        if (m_WorklistEntry == null) {
            // The entry built here is assigned to m_WorklistEntry, so the sender receives it.
            CWorklistEntry tmpWorklistEntry;

            tmpWorklistEntry = new CWorklistEntry();
            if (m_CStudy != null) {
                tmpWorklistEntry.setStudyInstanceUID(m_CStudy.getStudy().getStudyInstanceUID());
            }

            // m_CSeries is dereferenced without a null check, so a null series here throws from
            // the constructor.
            tmpWorklistEntry.setModality(m_CSeries.getSeries().getModality());
            m_WorklistEntry = tmpWorklistEntry;
        }


        // Retry settings apply to both message types.
        m_MaxNumRetries =
                RxSettings.getGN(
                193,
                1);
        // At least one attempt is always made, even if the setting is zero or negative.
        if (m_MaxNumRetries < 1) {
            m_MaxNumRetries = 1;
        }
        m_RetryIntervalS =
                RxSettings.getGN(
                194,
                3);

        // A non-positive interval falls back to 3 seconds rather than 1, unlike the retry count.
        if (m_RetryIntervalS < 1) {
            m_RetryIntervalS = 3;
        }


        // The PPS object is filled in here on the constructing thread, before startThread, so the
        // sender thread sees it complete.
        if (m_MessageType == DcmMppsScu.N_CREATE) {
            createPps();
        } else {
            updatePps();
        }
    }

    /*****************************************************************

      Create the Performed Procedure Step object information.

    *****************************************************************
     */
    protected void createPps() {
        String l_PpsInstanceUID;

        if (m_CPatient == null) {
            System.out.println("createPp: No patient");
            return;
        }

        // Set the PPS general information
        l_PpsInstanceUID =
                DicomTools.generateUID(m_CPatient.getPersonID());
        // The PPS instance UID is derived from the patient's person ID, so each N-Create gets a
        // fresh UID for that patient.
        m_PerformedProcedureStep.setPpsInstanceUID(l_PpsInstanceUID);
        m_PerformedProcedureStep.setPerformedStationName(
                CLocalSettings.getDefaultStationName());
        m_PerformedProcedureStep.setPerformedStationAeTitle(
                m_CallingAeTitle);
        m_PerformedProcedureStep.setPerformedLocation(
                CLocalSettings.getDefaultDepartmentName());
        // Set the start date and time from the study, or from the series if there is no study
        if (m_CStudy != null) {
            m_PerformedProcedureStep.setStartDate(m_CStudy.getStudy().getStudyDate());
            m_PerformedProcedureStep.setStartTime(RxTimeTools.getTimeWithoutMilliseconds(
                    m_CStudy.getStudy().getStudyTime()));
        } else {
            Series series = m_CSeries.getSeries();
            m_PerformedProcedureStep.setStartDate(series.getSeriesDate());
            m_PerformedProcedureStep.setStartTime(series.getSeriesTime());
        }
        m_PerformedProcedureStep.setStepStatus("IN PROGRESS");
        // The step ID is the current time as an integer, so two steps created within the same time
        // unit share an ID.
        int l_CurrentTime = RxTimeTools.getTimeInt();
        m_PerformedProcedureStep.setStepID(Integer.toString(l_CurrentTime));
    }

    /*****************************************************************

      Update the Performed Procedure Step to "COMPLETED" or
      "DISCONTINUED".

    *****************************************************************
     */
    protected void updatePps() {
        int l_CurrentDate;
        int l_CurrentTime;

        if (m_PerformedProcedureStep == null) {
            System.out.println("updatePps: Performed procedure step out of sync!");
            return;
        }
        // Any non-null code, even an empty string, marks the step DISCONTINUED.
        if (m_DiscontinuationCode != null) {
            m_PerformedProcedureStep.setStepStatus("DISCONTINUED");
            m_PerformedProcedureStep.setDiscontinuationReason(m_DiscontinuationCode);
        } else {
            m_PerformedProcedureStep.setStepStatus("COMPLETED");
        }

        // The end date and time are taken when the step is updated in the constructor, not when
        // the message is actually sent.
        l_CurrentDate = RxTimeTools.getDateInt();
        m_PerformedProcedureStep.setEndDate(l_CurrentDate);
        l_CurrentTime = RxTimeTools.getTimeInt();
        m_PerformedProcedureStep.setEndTime(RxTimeTools.getTimeWithoutMilliseconds(l_CurrentTime));
    }

    /*****************************************************************

      Start the thread.

    *****************************************************************
     */
    public void startThread() {
        // Repeated calls start at most one thread; later calls do nothing.
        if (m_Thread == null) {
            // Run at a lower priority than the calling thread.
            int l_ThreadPriority = Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY);
            Runnable commandObject = new Runnable() {

                @Override
                public void run() {
                    runMppsSender();
                }
            };
            m_Thread = new Thread(commandObject, "MPPS Sender");
            // Set thread priority
            m_Thread.setPriority(l_ThreadPriority);
            // As a daemon thread it does not keep the JVM alive, so a pending retry is dropped on
            // shutdown.
            m_Thread.setDaemon(true);
            m_Thread.start();
        }
    }

    /*****************************************************************

      Ask the sender thread to stop.

    *****************************************************************
     */
    public void interruptThread() {
        // The interrupt cuts short a retry sleep; the loop then sees m_Terminate and exits.
        m_Terminate = true;
        if (m_Thread != null) {
            m_Thread.interrupt();
        }
    }

    /*****************************************************************

      Send the MPPS message, retrying on failure.

    *****************************************************************
     */
    public void runMppsSender() {
        DcmMppsScu mppsScu;
        boolean result;
        int numTries;

        mppsScu = new DcmMppsScu();
        result = false;
        numTries = 0;

        // The loop stops on the first success, on a termination request, or after m_MaxNumRetries
        // failed attempts. With the default of 1 there are no retries.
        while (!result && !m_Terminate && numTries < m_MaxNumRetries) {
            try {
                result = mppsScu.sendMppsMessage(
                        m_MppsAE,
                        m_CallingAeTitle,
                        m_WorklistEntry,
                        m_CStudy,
                        m_PerformedProcedureStep,
                        m_MessageType,
                        m_CSeries);
                // If sending succeeded, update correct state.
                if (result) {
                    if (m_MessageType == DcmMppsScu.N_CREATE) {
                        // MPPS N-Create message was successfully sent
                        m_MppsCreateOk = true;

                    } else {
                        // MPPS N-Set message was successfully sent
                        m_MppsSetOk = true;
                    }
                }
            } catch (Throwable exp) {
                // Only the first failure goes to the log file with its stack trace; later failures
                // go to standard output.
                if (numTries == 0) {
                    RxLogWriter.writeLogMsg("Failed to send MPPS message", exp);
                } else {
                    System.out.println("Failed to send MPPS message\n" + exp);
                }
            }

            // numTries counts only failed attempts, and the sleep also follows the last failed
            // attempt before the loop ends.
            if (!result) {
                numTries++;
                try {
                    // The interval is in seconds. At 3 this is a 3000 ms pause.
                    Thread.currentThread().sleep(m_RetryIntervalS * 1000);
                } catch (Exception exp) {
                } // InterruptedException
            }
        }

        if (result) {
            System.out.println("MPPS message sent successfully");
        } else {
            System.out.println("Failed to send MPPS message");
        }
    }

    /*****************************************************************

      Returns true if the MPPS N-Create message was sent.

    *****************************************************************
     */
    public boolean getCreateOK() {
        // Written by the sender thread without synchronization, so another thread may read a stale
        // value.
        return m_MppsCreateOk;
    }

    public boolean getSetOK() {
        return m_MppsSetOk;
    }
    
}
