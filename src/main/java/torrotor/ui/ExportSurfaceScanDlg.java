/*
 * Dialog where the user picks a surface export format (.pro, .obj or .stl), a folder and a file
 * name, and which builds the output path when OK is pressed. The constructor reads the stored
 * folder from local settings, clears the file name and builds the widgets. After the dialog
 * closes, the caller reads getPath, getExportType and the checkbox getters, and may call
 * updateSettings to save a changed folder. Folder, file name, path and suffix are static, so all
 * instances share them and the folder carries over to the next dialog. With m_bDDXCloudExport set,
 * STL is forced, the .pro button is disabled, and the checkboxes, folder row and name row are left
 * out.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

public class ExportSurfaceScanDlg extends RxDialog
{
	/**
	 * These are indexes into EXPORT_TYPES and m_ExportTypeButtons and also the values of
	 * m_ExportType, so their order must match the labels array.
	 */
	public static final int TYPE_PROFACE = 0;
	public static final int TYPE_WAVEFRONT_OBJECT = 1;
	public static final int TYPE_STL = 2;
	
    private CLocalSettings	m_CLocalSettings;
	private Img3DModule	m_Module;
	
	private boolean m_bDDXCloudExport = false;

	private RxTextField	m_FolderField;
	private JButton		m_ButtonBrowseFolder;
	private RxTextField	m_NameField;
	
	private JCheckBox exportWithViewerCB;
	private JCheckBox exportWithActiveOffsetCB;

    /**
     * Static, so shared by every instance; the constructor replaces m_Folder only when settings
     * exist, otherwise the previous dialog's folder is kept.
     */
    private static String m_Folder;
    private static String m_FileName;
    private static String m_Path;
    /**
     * Changed only in onOK; if the selected index matches none of the three types, the suffix from
     * an earlier OK is used again.
     */
    private static String m_Suffix = ".pro";
    private final String[] EXPORT_TYPES = new String[]{ResImg3D.L_SURFACE_EXPORT_TYPE_PRO, ResImg3D.L_SURFACE_EXPORT_TYPE_WAVE, ResImg3D.L_SURFACE_EXPORT_TYPE_STL};
    
    // Exports
    private int m_ExportType = TYPE_PROFACE;
	private final JRadioButton[] m_ExportTypeButtons = new JRadioButton[EXPORT_TYPES.length];
	
    public ExportSurfaceScanDlg(Img3DModule m, Component parent, CLocalSettings cLocalSettings, boolean bDDXCloudExport)
    {
        super(m.m_App.getMainFrame(), ResImg.L_EXPORT, true, true);
        m_CLocalSettings = cLocalSettings;
        m_Module = m;
        
        m_bDDXCloudExport = bDDXCloudExport;	// DDX Export
        // This must happen before create_GUI, which preselects the button whose index equals
        // m_ExportType.
        if(m_bDDXCloudExport){
        	m_ExportType = TYPE_STL;	// DDX-vienti on pakolla STL
        }
        
        if( m_CLocalSettings != null )
        {
        	// The folder is kept under setting index 5, the same slot that updateSettings compares
        	// and writes.
        	m_Folder = m_CLocalSettings.getStringVal(5);
        }
        
        // force empty
        m_FileName = "";
        
        create_GUI(parent);
    }
    
    public int getExportType() {
		return m_ExportType;
	}

    public void setExportType(int exportType) {
		m_ExportType = exportType;
	}

	public String getPath(){
        return m_Path;
    }
    
    public String getFolder(){
        return m_Folder;
    }

    public void setFolder(String s){
    	m_Folder = s;
    }

    public String getFilename(){
        return m_FileName;
    }

    /**
     * onOK overwrites m_FileName from the name field, so a value set here after construction never
     * reaches getPath.
     */
    public void setFilename(String s){
    	m_FileName = s;
    }
    
    public boolean getExportWithActiveOffset()
    {
        // The checkboxes are created in create_GUI, which the constructor always runs, so these
        // accessors work on any constructed dialog; in cloud mode the boxes exist but are not
        // shown.
        return exportWithActiveOffsetCB.isSelected();
    }
    
	public void setExportWithActiveOffset(boolean b) {
		exportWithActiveOffsetCB.setSelected(b);
	}

	public boolean getExportWithViewer()
    {
        return exportWithViewerCB.isSelected();
    }
    
	public void setExportWithViewer(boolean b) {
		exportWithViewerCB.setSelected(b);
	}

    public void updateSettings(IBaseProxy serverConnector, int dbCamera) throws Exception
    {
        if(!m_bDDXCloudExport)	// skip all local settings updates, when DDX Cloud Export
        {
	    	String currentExportFolder = m_CLocalSettings.getStringVal(5);
	        // The database is written only when the folder taken in onOK differs from the stored
	        // one; m_CLocalSettings must be non-null on this path.
	        if(m_Folder != null && !m_Folder.equals(currentExportFolder))
	        {
	            LocalSetting setting = new LocalSetting();
	            setting.setStringValue(m_Folder);
	            DbTools.updateSetting(serverConnector, m_CLocalSettings, 5, dbCamera, setting);
	        }
        }
    }

    private void create_GUI(Component parent)
    {
        Container c = getContentPane();
        
        JPanel exportEntireChainPanel = PanelFactory.createEmptyPanel(0);

        // luetaan exporttityypit
        for(int i = 0; i < EXPORT_TYPES.length; ++i)
        {
        	m_ExportTypeButtons[i] = new JRadioButton(EXPORT_TYPES[i]);
        	
        	// esivalinnaksi tehty exporttityyppi
        	if(i == m_ExportType) m_ExportTypeButtons[i].setSelected(true);
        	
        	// jos tullaan DDX Cloud:iin viennistä, pakotetaan ei sallia proface-exportteja
        	if(m_bDDXCloudExport) 
        		if(i == TYPE_PROFACE)
        			m_ExportTypeButtons[i].setEnabled(false);
        	
        	
            // alustetaan napin toiminnot
            m_ExportTypeButtons[i].addActionListener(new ActionListener()
    		{
            	// .obj- ja .stl-tiedostoja ei voida viedä viewerin kanssa
    			public void actionPerformed(final ActionEvent e)
    			{
    				// Runs for a click on any type button and checks the whole set: .obj or .stl
    				// clears and disables the viewer checkbox, and .pro enables it again without
    				// reselecting it. Cloud mode skips this because the checkbox is not shown.
    				if(!m_bDDXCloudExport) {
    				
    					if(m_ExportTypeButtons[TYPE_WAVEFRONT_OBJECT].isSelected() || m_ExportTypeButtons[TYPE_STL].isSelected()){
	                		exportWithViewerCB.setSelected(false);
	                		exportWithViewerCB.setEnabled(false);
	                	} else {
	                		exportWithViewerCB.setEnabled(true);
	                	}
    				}
                }
    		});
            
        }
        
        
        // exporttityypin valintamenu
        final JPanel exportTypePanel = PanelFactory.createRadioButtonPanel(ResImg3D.L_EXP_FILETYPE, m_ExportTypeButtons);
        
        exportEntireChainPanel.add(exportTypePanel);
        exportEntireChainPanel.add(PanelFactory.createFillerX());
        
        exportWithActiveOffsetCB = new JCheckBox(ResImg3D.L_SURFACE_EXPORT_OFFSET);
        exportWithViewerCB = new JCheckBox(ResImg3D.L_SURFACE_EXPORT_WITH_VIEWER);
        
        JPanel offsetPanel = PanelFactory.createEmptyPanel(0);
        JPanel checkPanel = PanelFactory.createEmptyPanel(1);
        
        if(!m_bDDXCloudExport)	// Ei tarvita DDX Export can yhteydessä
        {
        	checkPanel.add(exportWithActiveOffsetCB);
	        checkPanel.add(exportWithViewerCB);
        }
        
        checkPanel.add(Box.createRigidArea(new Dimension(8, 4)));
        
        offsetPanel.add(checkPanel);
        
        // Puts the checkbox column inside the radio panel at child position 1 rather than after
        // the buttons.
        exportTypePanel.add(offsetPanel, 1);

        exportTypePanel.add(Box.createVerticalGlue());
        
        checkPanel.add(Box.createVerticalStrut(1));

        c.add(exportEntireChainPanel);
        c.add(PanelFactory.createFillerY());
        
        
        m_NameField = new RxTextField(20);
        m_NameField.setMaxLength(50);
        if(m_FileName != null) m_NameField.setText(m_FileName);

        m_FolderField = new RxTextField(35);
        m_FolderField.setMaxLength(256);
        if(m_Folder != null) m_FolderField.setText(m_Folder);

        AbstractAction abstractaction = new AbstractAction("...")
        {
            public void actionPerformed(ActionEvent e)
            {
                selectFolder();
            }
        };
        m_ButtonBrowseFolder = new JButton(abstractaction);
        
        JPanel folderPanel = PanelFactory.createEmptyPanel(0);
        JLabel tmp1 = new JLabel("" + ResImg3D.L_FOLDER + ": ");
        tmp1.setHorizontalAlignment(JLabel.RIGHT);
        folderPanel.add(tmp1);
        folderPanel.add(m_FolderField);
        folderPanel.add(PanelFactory.createFillerX());
        folderPanel.add(m_ButtonBrowseFolder);
        
        // In cloud mode the folder and name rows are hidden, so onOK uses the folder loaded from
        // settings and the empty name; for example, folder /exp with STL gives /exp + separator +
        // .stl.
        if(!m_bDDXCloudExport)	// Ei tarvita DDX Export can yhteydessä
        {
            c.add(folderPanel);
        }
        c.add(PanelFactory.createFillerY());
        
        JPanel namePanel = PanelFactory.createEmptyPanel(0);
        JLabel tmp2 = new JLabel("" + ResImg3D.L_FILENAME + ": ");
        tmp2.setHorizontalAlignment(JLabel.RIGHT);
        namePanel.add(tmp2);
        namePanel.add(m_NameField);
        if(!m_bDDXCloudExport) c.add(namePanel);

        c.add(PanelFactory.createFillerY());
        LayoutTools.makeSameSize(new JComponent[]{tmp1, tmp2}, (short) 1);
        c.add(PanelFactory.createFillerY());
        
        addOkCancelPanel();
        
		if(m_bDDXCloudExport)
		{
			String sTitle = this.getTitle();
			// The cloud variant is told apart only by this title suffix.
			sTitle += " for DDX";
			this.setTitle(sTitle);
		}

        pack();
        setLocationRelativeTo(null);
    }
    
    public void enableObjType(boolean b)
    {
    	// Index 1 is TYPE_WAVEFRONT_OBJECT. Disabling it while it is selected moves the selection
    	// to the .pro button at index 0; setSelected fires no action event, so the viewer checkbox
    	// keeps its current state.
    	if(m_ExportTypeButtons[1] != null)
    	{
    		m_ExportTypeButtons[1].setEnabled(b);
    		if(!b)
    		{
    			if(m_ExportTypeButtons[1].isSelected())
    			{
    				m_ExportTypeButtons[1].setSelected(false);
    				m_ExportTypeButtons[0].setSelected(true);
    			}
    		}
    	}
    }
    
    private void selectFolder()
    {
    	// Switches to the system look and feel only while the chooser exists, because a Swing
    	// component takes its look when it is constructed, and then restores the application's own
    	// look.
    	UITools.setSystemLookAndFeel();
    	
    	File homeDir = null;
    	
    	String pathName = m_FolderField.getText();
    	
    	// A null or empty field leaves homeDir null, which JFileChooser treats as the user's
    	// default directory.
    	if(pathName != null && pathName.length() > 0 )
    	{
    		homeDir = new File(pathName);
    	}
    	
        JFileChooser chooser = new JFileChooser(homeDir);
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(ResImg.T_CHOOSE_EXPORT_FOLDER);
        chooser.setApproveButtonText(RxText.L_OK);
        int state = chooser.showSaveDialog(this);
    	
    	UITools.setRomexisLookAndFeel();
        
        if(state == JFileChooser.APPROVE_OPTION)
        {
            File f = chooser.getSelectedFile();
            
            // If the returned file is not an existing directory, for example a typed name, the
            // directory the chooser was showing is used instead.
            if(!f.exists() || !f.isDirectory()) f = chooser.getCurrentDirectory();
            String fileName = f.getAbsolutePath();
            m_FolderField.setText(fileName);
        }
    }
    
    @Override
    protected int getHelpCode()
    {
        return 0;
    }

    @Override
    protected void onOK()
    {
    	// The selected button decides the type, so a value given to setExportType after
    	// construction is replaced here.
    	m_ExportType = UITools.getSelectedRadioButton(m_ExportTypeButtons);
    	if(m_ExportType == TYPE_PROFACE) 
    		m_Suffix = ".pro";
    	else if(m_ExportType == TYPE_WAVEFRONT_OBJECT) 
    		m_Suffix = ".obj";
    	else if(m_ExportType == TYPE_STL) 
    		m_Suffix = ".stl";

    	
    	m_Folder = m_FolderField.getText();
    	m_FileName = m_NameField.getText();
        // Example: folder /scans, name jaw and STL selected give /scans + separator + jaw.stl. The
        // name is used as typed, so a name that already ends in .stl gets the suffix twice.
        m_Path = m_Folder + FileTools.getFileSeparator() + m_FileName + m_Suffix;
        
        dispose();
    }
    
    @Override
    protected void onCancel()
    {
        // Cancel leaves m_Path untouched, and because the field is static it may still hold the
        // path from an earlier dialog.
        dispose();
    }

}
