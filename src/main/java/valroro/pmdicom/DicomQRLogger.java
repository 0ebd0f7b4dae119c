/*
 * Receives DICOM query/retrieve progress and the final status, and shows them in an optional Swing
 * text area and option pane. Because it extends UnicastRemoteObject, the instance is exported for
 * remote calls as soon as it is built, which is why both constructors throw RemoteException.
 * setLogText writes timestamped lines, newest first. reportStatus turns a DICOM status code into a
 * message, shows it in a modal dialog, and passes the user's choice on to an optional chained
 * logger. Both methods are synchronized on the instance.
 */
package valroro.pmdicom;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;

import valroro.res.DicomRes;
import valroro.types.IDicomResponseLogger;

public class DicomQRLogger extends UnicastRemoteObject implements Serializable,
		IDicomResponseLogger
{

	private JTextArea m_LogArea;
	private JOptionPane m_OptionPane;
	/**
	 * Optional next logger that receives the Open/OK choice from reportStatus. The three-argument
	 * constructor leaves it null.
	 */
	private IDicomResponseLogger m_Logger;

	public DicomQRLogger(JTextArea log_text,String firstText,JOptionPane optionPane) throws RemoteException
	{
		this(log_text, firstText, optionPane, null);
	}
	
	public DicomQRLogger(JTextArea log_text,String firstText,JOptionPane optionPane,IDicomResponseLogger logger) throws RemoteException
	{
		
		m_LogArea = log_text;
		m_OptionPane = optionPane;
		m_Logger = logger;
		// The first text is appended at the end with no timestamp, unlike later lines, which
		// setLogText inserts at the top. Each added line also grows the area's row count by one.
		if (firstText != null && firstText.length() > 0)
		{
			if (m_LogArea != null)
			{
				int row=m_LogArea.getRows();
				m_LogArea.setRows(row+1);
				m_LogArea.append(firstText+"\n");
			}
		}
	}
	
	
	@Override
	public synchronized void setLogText(String text) throws RemoteException {
		if (m_LogArea == null) return;
		
		RxDateTime dt_rx =  RxTimeTools.getRxDateTime();
		String date = RxTimeTools.formatDate(dt_rx.m_Date);
		String time = RxTimeTools.formatTime(dt_rx.m_Time);
		String dt = date + " " + time;
		int row=m_LogArea.getRows();
		m_LogArea.setRows(row+1);
		// Inserting at offset 0 keeps the newest entry first, in the form "<date> <time> -
		// <text>".
		m_LogArea.insert(dt + " - "  + text+"\n", 0);
	}

	@Override
	public synchronized void reportStatus(int dicom_status) {
		// With no option pane, no dialog is shown and the chained logger is never told anything.
		if (m_OptionPane == null) return;
		
		String txt = "";
		boolean showOptions = false;
		//dicom statuses
        // refused statuses
        if (dicom_status == 0xa701) {
            txt+= DicomRes.T_QR_REFUSED_OUT_OF_RESOURCES_1;
        }
        else if (dicom_status == 0xa702) {
        	txt+= DicomRes.T_QR_REFUSED_OUT_OF_RESOURCES_2;
        }
        else if (dicom_status == 0xa801) {
        	txt+=DicomRes.T_QR_REFUSED_MOVE_DEST_UNKNOWN;
        }
        else if (dicom_status == 0xa900) {
        	txt+= DicomRes.T_QR_FAILED_SOP_CLASS_MISMATCH;
        }
        else if ((dicom_status & 0xf000) == 0xc000) {
        	txt+= DicomRes.T_QR_FAILED_UNABLE_TO_PROCESS;
        }
        else if (dicom_status == 0xfe00) {
        	txt+= DicomRes.T_QR_CANCEL;
        }
        else if (dicom_status == 0xb000) {
        	txt+=DicomRes.T_QR_WARNING ;
        	showOptions = true;
        }
        else if (dicom_status == 0x0000) {
        	txt+=DicomRes.T_QR_SUCCESS;
        	showOptions = true;
        }
       
        m_OptionPane.setMessage(new Object[] {DicomRes.T_QR_FINISHED_WITH_STATUS+ " " + txt});
        m_OptionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
        String options[] = new String[] {RxText.L_OPEN,RxText.L_OK};
        // The Open and OK buttons are set only for warning and success. Other statuses keep
        // whatever options the pane already holds.
        if (showOptions) m_OptionPane.setOptions(options);
        JDialog dialog = m_OptionPane.createDialog(null,DicomRes.T_QR);
        // The dialog from createDialog is modal, so setVisible blocks until it closes. Only after
        // that does getValue return the pressed option.
        dialog.setVisible(true);
        Object val = m_OptionPane.getValue();
        System.out.println("VAL:"+val);
        if (m_Logger != null)
        {
        	int open = 0;
        	// The identity check works because the pane returns the option object itself. A closed
        	// dialog gives null and any other button gives a different object, and both cases send
        	// 0.
        	if (val != null && val == options[0]) open = 1;
        	try 
        	{
				m_Logger.reportStatus(open);
			} catch (RemoteException e) {}
        }
        
	}
}
