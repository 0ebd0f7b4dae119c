/*
 * Base for notice dialogs whose subclasses decide whether to notify and supply either a custom
 * panel or a plain message. showNotification builds the content and shows it, logging any failure
 * instead of throwing it.
 */
package belsatec.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;

public abstract class NotificationDlg extends RxDialog
{
	public NotificationDlg( Frame owner, String title, boolean create_ok, boolean create_cancel )
	{
		super( owner, title, create_ok, create_cancel );
	}
	
	/**
	 * Shorthand that creates both the OK and the Cancel button.
	 */
	public NotificationDlg( Frame owner, String title )
	{ 
		this( owner, title, true, true );
	}
	
	/**
	 * 	checks notification conditions
	 * 	@return returns true if notification should be made		
	 */
	public abstract boolean checkNotification();
	public abstract String getMessage();
	public abstract JPanel getMessagePanel();// if getMessagePanel == null, the message is shown in a text pane
	
	
	@Override
	protected void onOK()
	{
		// A return value of IDOK marks that the notice was acknowledged with OK.
		m_ReturnValue = IDOK;
		//
		dispose();
	}
	
	/**
	 * Builds the content, then shows it; an exception from either step is written to the log and
	 * not rethrown.
	 */
	public void showNotification()
	{
		try
		{
			createGUI();
			setVisible( true );
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg( "NotificationDlg: createGUI(): ", e );
		}
	}
	
	/**
	 * Uses the subclass panel, or a text pane with getMessage when that is null, then adds the OK
	 * row and sizes the dialog; it ends hidden, so showNotification decides when it appears.
	 */
	private void createGUI()
	{
		Container content = getContentPane();
		
		JPanel messagePanel = getMessagePanel();
		if( messagePanel == null )
		{
			messagePanel = createDefaultMessagePanel();
		}
		//
		content.add( messagePanel );
		addOkPanel( content );
		pack();
		validate();
		setVisible( false );
	}
	
	/**
	 * A read-only text pane with the dialog's background inside a borderless scroll pane, so the
	 * message reads as plain text yet can scroll.
	 */
	private JPanel createDefaultMessagePanel()
	{
		JPanel content = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		//
		String message = getMessage();
		JTextPane messagePane = new JTextPane();
		messagePane.setText( message );
		messagePane.setEditable( false );
		messagePane.setBackground( getBackground() );
		JScrollPane scrollPane = new JScrollPane( messagePane );
		scrollPane.setBorder( BorderFactory.createEmptyBorder() );
		//
		content.add( scrollPane );
		content.setMinimumSize( new Dimension( 300, 20 ) ); // force not too narrow
		return content;
	}
}
