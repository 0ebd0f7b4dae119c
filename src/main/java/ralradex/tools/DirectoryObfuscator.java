package ralradex.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DirectoryObfuscator extends JFrame
{				
	/**
	 * Defaults placed in the text fields at startup; a run uses whatever the fields hold when
	 * Crypt is pressed, not these constants.
	 */
	public final static String DIRECTORY = "c:\\Temp\\stl\\";
	public final static String EXTENSION_TO_CRYPT = ".STL";
	public final static String CRYPTED_EXTENSION = ".STLO";
	
	/**
	 * Fixed pixel width shared by every label, field and checkbox, so the rows line up as two
	 * columns.
	 */
	private final int COL_WIDTH = 200;
	private JPanel m_MainPanel;
	private boolean m_IncludeSubDirs = false;
	
	private JTextField m_DirectoryField;
	private JTextField m_ExtToCryptField;
	private JTextField m_CryptedExtField;
	private JCheckBox m_IncludeSubDirsCB;
	private JCheckBox m_OverwriteExistingCB;
	private JFileChooser m_FileChooser;
	
	public DirectoryObfuscator()
	{
		// The GUI is built and packed first because setLocationRelativeTo(null) centres the frame
		// using its current size.
		create_GUI();
		this.setLocationRelativeTo(null);
		setVisible(true);
	}

	private void create_GUI()
    {
    	setTitle("Obfuscator");
  
    	m_MainPanel = new JPanel();
    	m_MainPanel.setLayout(new BoxLayout(m_MainPanel, BoxLayout.Y_AXIS));
    	m_MainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));    	
    	m_MainPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
    	m_MainPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
    	
    	m_FileChooser = new JFileChooser();
    	// Only directories can be picked, since the chosen path is written into the directory
    	// field.
    	m_FileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    	
    	JLabel directoryLabel = new JLabel("Directory");
    	JLabel extensionLabel = new JLabel("Extension to crypt");
    	JLabel cryptedExtLabel = new JLabel("Crypted extension");
    	JLabel includeSubdirLabel = new JLabel("Include subdirectories");
    	JLabel overwriteExistingLabel = new JLabel("Overwrite existing files");
    
    	m_DirectoryField = new JTextField(DIRECTORY);
    	m_ExtToCryptField = new JTextField(EXTENSION_TO_CRYPT);
    	m_CryptedExtField = new JTextField(CRYPTED_EXTENSION);
    	
    	m_IncludeSubDirsCB = new JCheckBox();
    	m_OverwriteExistingCB = new JCheckBox();
    	
    	Component elements[] = { directoryLabel,
    			             extensionLabel,
    			             cryptedExtLabel,
    			             includeSubdirLabel,
    			             overwriteExistingLabel,
    			             m_DirectoryField,
    			             m_ExtToCryptField,
    			             m_CryptedExtField,
    			             m_IncludeSubDirsCB,
    			             m_OverwriteExistingCB    			             
    	};
    	
    	// Giving minimum, maximum and preferred the same 200 by 18 size keeps BoxLayout from
    	// stretching or shrinking these components.
    	for(int i=0; i < elements.length; i++)
    	{
    		elements[i].setMinimumSize(new Dimension(COL_WIDTH, 18));
    		elements[i].setMaximumSize(new Dimension(COL_WIDTH, 18));
    		elements[i].setPreferredSize(new Dimension(COL_WIDTH, 18));    	    		
    	}
    	
    	
    	JButton browseButton = new JButton("...");
    	browseButton.setPreferredSize(new Dimension(20, 0));
    	browseButton.addActionListener(new AbstractAction() {

			public void actionPerformed(ActionEvent e)
			{
				if(m_FileChooser.showOpenDialog(DirectoryObfuscator.this) == JFileChooser.APPROVE_OPTION)
				{
					m_DirectoryField.setText(m_FileChooser.getSelectedFile().getAbsolutePath());
				}
			}
    		
    	});
    	
    	JButton cryptButton = new JButton("Crypt");
    	cryptButton.addActionListener(new AbstractAction() {

			public void actionPerformed(ActionEvent e)
			{
				// Extensions are trimmed here and compared without case later, so " .stl " selects
				// the same files as ".STL".
				obfuscateFiles(m_DirectoryField.getText().trim(),
						m_IncludeSubDirsCB.isSelected(),
						m_OverwriteExistingCB.isSelected(),
						m_ExtToCryptField.getText().trim(),
						m_CryptedExtField.getText().trim());
			}
    		
    	});
    	
    	
    	JPanel directoryPanel = new JPanel();
    	directoryPanel.setLayout(new BoxLayout(directoryPanel, BoxLayout.X_AXIS));
    	
    	JPanel extToCryptPanel = new JPanel();
    	extToCryptPanel.setLayout(new BoxLayout(extToCryptPanel, BoxLayout.X_AXIS));		
    	
    	JPanel cryptedExtPanel = new JPanel();
    	cryptedExtPanel.setLayout(new BoxLayout(cryptedExtPanel, BoxLayout.X_AXIS));		
    	
    	JPanel includeSubdir = new JPanel();
    	includeSubdir.setLayout(new BoxLayout(includeSubdir, BoxLayout.X_AXIS));
    	
    	JPanel overwriteExisting = new JPanel();
    	overwriteExisting.setLayout(new BoxLayout(overwriteExisting, BoxLayout.X_AXIS));
    	
    	JPanel buttonsPanel = new JPanel();
    	buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
    	    	
    	directoryPanel.add(directoryLabel);
    	directoryPanel.add(m_DirectoryField);
    	directoryPanel.add(browseButton);    
    	
    	extToCryptPanel.add(extensionLabel);
    	extToCryptPanel.add(m_ExtToCryptField);
    	// This 20-pixel rigid area matches the browse button's preferred width, so the fields in
    	// the lower rows stay aligned with the directory field.
    	extToCryptPanel.add( Box.createRigidArea(new Dimension(20, 0)));
    	
    	cryptedExtPanel.add(cryptedExtLabel);
    	cryptedExtPanel.add(m_CryptedExtField);
    	cryptedExtPanel.add( Box.createRigidArea(new Dimension(20, 0)));
    	
    	includeSubdir.add(includeSubdirLabel);
    	includeSubdir.add(m_IncludeSubDirsCB);
    	includeSubdir.add( Box.createRigidArea(new Dimension(20, 0)));
    	
    	overwriteExisting.add(overwriteExistingLabel);
    	overwriteExisting.add(m_OverwriteExistingCB);
    	overwriteExisting.add( Box.createRigidArea(new Dimension(20, 0)));
    	
    	// Horizontal glue pushes the Crypt button to the right edge of its row.
    	buttonsPanel.add(Box.createHorizontalGlue());
    	buttonsPanel.add(cryptButton);
    	buttonsPanel.add( Box.createRigidArea(new Dimension(20, 0)) );
    	
    	m_MainPanel.add(directoryPanel);
    	m_MainPanel.add(extToCryptPanel);
    	m_MainPanel.add(cryptedExtPanel);
    	m_MainPanel.add(includeSubdir);
    	m_MainPanel.add(overwriteExisting);
    	m_MainPanel.add(Box.createRigidArea(new Dimension(0, 12)));
    	m_MainPanel.add(buttonsPanel);
    	
    	add(m_MainPanel);
    	
    	// Closing the window ends the whole program.
    	this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    	
    	// Packing before disabling resizing fixes the frame at the size computed from the
    	// components' preferred sizes.
    	this.pack();
    	this.setResizable(false);
    	
    }
	
	/**
	 * Returns false only when the path is not a directory, after showing a message. Every other
	 * outcome, including a listing failure or a failed file, returns true.
	 */
	public static boolean obfuscateFiles(String directory_, boolean includeSubDirs_, boolean overwriteExisting_,
			String extToCrypt_, String cryptedExt_)	
	{
		File dir = new File(directory_);
		if(!dir.isDirectory()){
			JOptionPane.showMessageDialog(null, "Directory is not valid!");
			return false;
		}
		
		// listFiles returns null on an I/O error even for a directory; such a directory is skipped.
		File children[]= dir.listFiles();
		if(children == null)
			return true;

		for(int i=0; i<children.length; i++)
		{
			// Subdirectories are handled depth first, before the same entry's name is checked
			// against the extension.
			if(children[i].isDirectory() && includeSubDirs_)
			{
				obfuscateFiles( children[i].getAbsolutePath(), includeSubDirs_,overwriteExisting_,
						 extToCrypt_, cryptedExt_);
			}

			// The match ignores case and surrounding spaces in the file name, so "part.stl"
			// matches an extension of ".STL".
			if(children[i].getName().trim().toUpperCase().endsWith(extToCrypt_.toUpperCase()) )
			{
				try
				{
					String fileName = children[i].getAbsolutePath();
					InputStream inputStream = new FileInputStream(fileName);
					
					// a file too large for a single array ends the whole run
					if (children[i].length() > Integer.MAX_VALUE) {
					    return true;
					}					
					byte[] buffer = new byte[(int) children[i].length()];
					int offset = 0;
				    int numRead = 0;
				    // read may return fewer bytes than asked. The loop keeps filling from offset
				    // until the buffer is full or read returns -1 at end of stream.
				    while (offset < buffer.length && (numRead=inputStream.read(buffer, offset, buffer.length-offset)) >= 0) {
				        offset += numRead;
				    }
				    
				    // Ensure all the bytes have been read in
				    
				    if (offset < buffer.length) {
				    	// Only a message is shown. The partly filled buffer, still zero after
				    	// offset, is written out below all the same.
				    	JOptionPane.showMessageDialog(null, "Could not completely read file " + children[i].getName());
			    	}
				    inputStream.close();
				    inputStream = null;				    				    				    
				    
					// The extension is found by its last case-insensitive occurrence and replaced.
					// For example, "C:\Temp\stl\part.stl" with ".STL" and ".STLO" gives
					// "C:\Temp\stl\part.STLO", keeping the original case of the prefix.
					String outFileName = children[i].getAbsolutePath().substring(0, children[i].getAbsolutePath().toUpperCase().
							           lastIndexOf(extToCrypt_.toUpperCase() ) ) + cryptedExt_;
					File outFile = new File(outFileName);
					// Short-circuiting means the confirmation dialog appears only when the target
					// exists and the overwrite checkbox is off. Only a Yes answer lets the file be
					// written.
					if(outFile.exists() && !overwriteExisting_ &&
							JOptionPane.showConfirmDialog(null, 
		    						"Are you sure you want to overwrite file: " + outFileName, "Overwrite", JOptionPane.YES_NO_OPTION)
		    				   != JOptionPane.YES_OPTION )
					{
						//don't overwite, skip
					}
					else
			        {
						FileOutputStream out = new FileOutputStream(outFile);
						OutputStream crypted = new Obfuscator.Crypt(out);
				        crypted.write(buffer, 0, buffer.length);
					    crypted.flush();						
					    crypted.close();
					    
					    out = null;					    					
			        }
				}
				catch(Exception ex)
				{
					// A failure on one file is printed to standard error, and the loop goes on to
					// the next entry.
					ex.printStackTrace(System.err);
				}
			}

		}		
		return true;
	}
	
	
	/**
	 * The constructor both builds and shows the window, so creating the frame is all that is
	 * needed to start.
	 */
	public static void main(String[] args)
	{
		new DirectoryObfuscator();
	}

}
