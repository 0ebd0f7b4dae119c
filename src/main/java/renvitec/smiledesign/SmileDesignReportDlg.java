/*
 * Collects a clinic name, free-text comments, a target PDF path and an open-after-save flag for a
 * Smile Design report, and the caller reads them back through the getters. The path field is
 * prefilled from user preferences under LAST_USED_FOLDER. Browse runs chooseFile, which writes the
 * chosen path back to that key. When a directory is picked, the handler turns it into a path
 * ending in the default file name. onOK and onCancel only hide the dialog and set m_ReturnValue,
 * so the fields stay readable after it closes.
 */
package renvitec.smiledesign;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

public class SmileDesignReportDlg extends RxDialog 
{
	private static final long serialVersionUID = -6839510961183836888L;
	
	/** preferences key of the last used folder */
	private static final String LAST_USED_FOLDER = "Romexis.SmileDesign.ReportDlg.LastUsedFolder";
	/** default pdf name */
	private static final String SD_REPORT_DEF = "RomexisSmileDesignReport.pdf";

	private RxTextField m_Clinic;
	private JTextArea m_Comments;
	private RxTextField m_Folder; 
	private JButton m_btnFile;
	/** name of chosen file, file name separated from path for convenience */
	private String m_File = SD_REPORT_DEF;
	private JPanel m_MainPanel; 
	private boolean m_LaunchReport;
	
	private JCheckBox m_OpenReportCheckbox;

	@Override
	protected void onOK() 
	{
		// Hiding a modal dialog releases the caller blocked in setVisible(true). Nothing is
		// disposed here, so the getters still return what the user entered.
		setVisible(false);
		m_ReturnValue = IDOK;
	}

	@Override
	protected void onCancel() 
	{
		super.onCancel();
		setVisible(false);
		m_ReturnValue = IDCANCEL;
	}

	@Override
	protected int getHelpCode() 
	{	
		return 0;
	}

	public SmileDesignReportDlg(Frame frame, String title, boolean modal) 
	{
		super(frame, title, modal, false, false);		
	
		JPanel row01 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel lbl_Clinic = new JLabel("Clinic name:");
		lbl_Clinic.setAlignmentX(Box.LEFT_ALIGNMENT);
		m_Clinic = new RxTextField(200, 0);
		JPanel row_label = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		row_label.add(Box.createHorizontalStrut(20));
		row_label.add(lbl_Clinic);
		JPanel row_comp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		row_comp.add(Box.createHorizontalStrut(20));
		row_comp.add(m_Clinic);
		row01.add(row_label);
		row01.add(row_comp);

		JPanel row02 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);		
		JLabel lbl_Comments = new JLabel("Comments:");
		m_Comments = new JTextArea();
		// The area gets a fixed preferred and minimum size of 500x90. It borrows the clinic
		// field's border so both inputs are framed alike.
		m_Comments.setPreferredSize(new Dimension(500, 90));
		m_Comments.setMinimumSize(new Dimension(500, 90));
		m_Comments.setBorder(m_Clinic.getBorder());
		JPanel row2_label = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		row2_label.add(Box.createHorizontalStrut(20));
		row2_label.add(lbl_Comments);
		JPanel row2_comp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		row2_comp.add(Box.createHorizontalStrut(20));
		row2_comp.add(m_Comments);
		row02.add(row2_label);		
		row02.add(Box.createVerticalStrut(5));
		row02.add(row2_comp);
		
		JPanel row03 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);		
		JLabel lbl_File = new JLabel("Save to file:");
		m_Folder = new RxTextField(500, 0);
		// The node is named after this class, the same node chooseFile writes to, so the last
		// chosen path shows up here; the field is empty when nothing was saved yet.
		Preferences pref = Preferences.userRoot().node(this.getClass().getName());
		m_Folder.setText(pref.get(LAST_USED_FOLDER, ""));
		m_btnFile = new JButton("Browse");
		m_btnFile.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				String directory = chooseFile(m_Folder.getText());
				// chooseFile returns an empty string when the chooser is cancelled, so the field
				// is left unchanged in that case.
				if( !directory.isEmpty() )
				{
					File file = new File(directory);
					// A picked folder gets the default name appended, e.g. /home/u/reports becomes
					// /home/u/reports/RomexisSmileDesignReport.pdf. A typed name that does not
					// exist yet is not a directory and is kept as a file path.
					if( file.isDirectory() )
					{
						m_File = SD_REPORT_DEF;
						directory = file.getAbsolutePath() + File.separator + SD_REPORT_DEF;
						m_Folder.setText(directory);
					}
					else
					{
						m_File = file.getName();
						m_Folder.setText(directory);
					}					
				}
			}
		});
		JPanel row3_label = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		row3_label.add(Box.createHorizontalStrut(20));
		row3_label.add(lbl_File);
		JPanel row3_comp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		row3_comp.add(Box.createHorizontalStrut(20));
		row3_comp.add(m_Folder);
		row3_comp.add(Box.createHorizontalStrut(20));
		row3_comp.add(m_btnFile);
		row03.add(row3_label);
		row03.add(row3_comp);
		
		// isLaunchReport reads this checkbox directly.
		m_OpenReportCheckbox = new JCheckBox("Open report after saving");
		JPanel row04 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		row04.add(Box.createHorizontalStrut(15));
		row04.add(m_OpenReportCheckbox);
		
		m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		// If the header image fails to load, the error is printed and the dialog is built without
		// the image and its filler.
		try 
		{
			ImageIcon icon = ResImg.loadIcon("i_pmcloud_filler1.png");
			JLabel label = new JLabel(icon);
			m_MainPanel.add(label);
			m_MainPanel.add(PanelFactory.createFillerY(35));
			
		} catch (Exception e1) {
			e1.printStackTrace(System.out);
		} 
		
		m_MainPanel.add(row01);
		m_MainPanel.add(Box.createVerticalStrut(20));
		m_MainPanel.add(row02);
		m_MainPanel.add(row03);	
		m_MainPanel.add(row04);
		m_MainPanel.add(Box.createVerticalStrut(20));
		m_MainPanel.add(createOkCancelPanel());			

		// The shared OK and Cancel buttons are relabelled and given the same 100x30 size after
		// their panel is added.
		m_ButtonOK.setVisible(true);
		m_ButtonOK.setText("Save Report");      
		m_ButtonOK.setPreferredSize(new Dimension(100,30));
		m_ButtonCancel.setVisible(true);
		m_ButtonCancel.setText(ResImg.L_CANCEL);
		m_ButtonCancel.setPreferredSize(new Dimension(100,30));       
		
		try 
		{
			m_MainPanel.add(PanelFactory.createFillerY(20));
			ImageIcon icon2 = ResImg.loadIcon("i_pmcloud_filler2.png");
			JLabel label2 = new JLabel(icon2);
			m_MainPanel.add(label2);
			
		} catch (Exception e1) {
			e1.printStackTrace(System.out);
		} 
		
		// Fixed row sizes keep the layout at 700 pixels wide. The comments row gets 150 to fit its
		// label, the 5-pixel strut and the 90-pixel area.
		LayoutTools.setComponentSize(row01,700,50);
		LayoutTools.setComponentSize(row02,700,150);
		LayoutTools.setComponentSize(row03,700,50);
		
		getContentPane().add(m_MainPanel);			
		// pack sizes the dialog from the sizes set above, so it must come after them; the dialog
		// is then centred over the owner frame.
		pack();
		setLocationRelativeTo(frame);		
	}

	public String getClinic() 
	{
		return m_Clinic.getText();
	}

	public String getComments() 
	{
		return m_Comments.getText();
	}

	public void setClinic(String clinic)  
	{
		m_Clinic.setText(clinic);
	}

	public void setComments(String comments)  
	{
		m_Comments.setText(comments);
	}
	
	public void setFolder(String folder)
	{
		m_Folder.setText(folder);
	}

	public String getFolder()
	{
		return m_Folder.getText();
	}

	public boolean isLaunchReport() 
	{
		// Reads the checkbox at the moment of the call, so it reflects the state the dialog was
		// closed with.
		return m_OpenReportCheckbox.isSelected();
	}

	// Show file Save dialog.
	public String chooseFile(String directory) 
	{
		// The chooser is shown in the system look and feel, and the application look and feel is
		// restored right after it closes.
		UITools.setSystemLookAndFeel();

		Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        
        // Only a null argument falls back, first to the saved path and then to the working
        // directory.
        if( directory == null ) 				
        	directory = prefs.get(LAST_USED_FOLDER, new File(".").getAbsolutePath());
		
		JFileChooser fc = new JFileChooser(directory);

		fc.setDialogType(JFileChooser.SAVE_DIALOG );
		// Both files and folders can be approved; the Browse handler appends the default name to a
		// folder.
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES );
		fc.setDialogTitle("SmileDesign report export to PDF");
		fc.setApproveButtonText("Ok");

		fc.addChoosableFileFilter(new FileFilter() 
		{
			String description = "Smile Design Report Files (*.PDF)";
			String extension = "pdf";

			@Override
			public String getDescription() 
			{
				return description;
			}

			@Override
			public boolean accept(File f) 
			{
				if ( f == null )
					return false;

				// Directories are accepted by this filter so they can be navigated and selected.
				if ( f.isDirectory() ) 
				{
					return true;
				}

				// The match is on the lower-cased name, so REPORT.PDF passes; the suffix is
				// compared without a leading dot.
				return f.getName().toLowerCase().endsWith(extension);
			}
		});

		// With a null parent the chooser has no owner window.
		int returnVal = fc.showSaveDialog(null);
		
		UITools.setRomexisLookAndFeel();

		if ( returnVal == JFileChooser.APPROVE_OPTION ) 
		{
			File file = fc.getSelectedFile();
			// The full selected path is stored, not just its folder, and the constructor shows it
			// in the path field next time.
			prefs.put(LAST_USED_FOLDER, file.getAbsolutePath());
			return file.getAbsolutePath();		
		} 						
		// The empty string is the cancel signal that the Browse handler tests with isEmpty.
		return new String("");
	}
	
	/**
	 * Standalone check of the layout. Because the dialog is modal, setVisible blocks until it is
	 * closed, and then the frame is disposed.
	 */
	public static void main(String[] args) 
	{
		JFrame f = new JFrame("SD Report test");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);			
		SmileDesignReportDlg dlg = new SmileDesignReportDlg(f,"Smile Design Report",true);
		f.pack();
		dlg.setVisible(true);	
		f.dispose();
	}
	
}
