/*
 * Shows and edits a patient's demographics in a RegistrationCardPanel. In the new look it spreads
 * that panel's parts over five fading sections (general, address, photo, next steps, comments),
 * with Edit, Save and Cancel buttons and shortcuts to other imaging modules. initModule must run
 * first to store the application and proxies, then createUI builds the layout, and after that
 * setUser, setPatient and the add and edit entry points drive the registration panel. Edit mode is
 * shared state: the Edit button texts, the Save and photo button visibility, the editable flags
 * and the alpha fields change together in enableEdits, cancelEdits, the save action and
 * setPatient. createUI starts one thread that polls which target modules are enabled, and each
 * setPatient call starts another that counts the patient's images for the next-step labels.
 */
package vallanix.module;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.app.ResApp;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.FilesAnimatedPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import vallanix.patient.RegistrationCardPanel;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iclient.IDRPatient;
import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * The module is both the panel the application displays, since getMainPanel returns this, and the
 * IFiles service that initModule registers with the application.
 */
public final class FilesModule extends RxPanel implements IRxModule, IFiles
{
	/**
	 * Server proxies taken from the application in initModule. createUI hands both to the
	 * registration panel, and the image-counting thread queries m_ImagingProxy directly.
	 */
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;

	private IRxApplication m_App;
	private CUser m_CUser;

	private RegistrationCardPanel m_RegistrationPanel;
	private JTabbedPane m_TabbedPane;
	
	/**
	 * Section opacities: 0.8 while viewing and 1.0 while editing. The address panel paints with
	 * m_Alpha2 and the comments panel with m_Alpha3, so a change shows on their next repaint.
	 */
	private float m_Alpha1 = 0.8f;
	private float m_Alpha2 = 0.8f;
	private float m_Alpha3 = 0.8f;
	
	   /**
	    * The Edit buttons' text is the edit-mode flag. Each Edit listener compares it with
	    * RxText.L_EDIT to choose between enableEdits and cancelEdits, so any code that changes the
	    * text also changes which branch the next click takes. The three Save buttons share one
	    * action created in createUI.
	    */
	   final JButton m_SaveGeneralButton = new JButton();
	   final JButton m_SaveAddressButton = new JButton();
	   final JButton m_SaveCommentsButton = new JButton();
	   final JButton m_EditGeneralButton = new JButton(RxText.L_EDIT);
	   final JButton m_EditAddressButton = new JButton(RxText.L_EDIT);
	   final JButton m_EditCommentsButton = new JButton(RxText.L_EDIT);
	   final JButton m_EditPhotoButton = new JButton(RxText.L_EDIT);
	   final JButton m_ImportPhotoButton = new JButton(ResResource.L_IMPORT_PHOTO);
	   final JButton m_RemovePhotoButton = new JButton(ResResource.L_REMOVE_PHOTO);
	   /**
	    * Next-step shortcuts built in createUI. They stay null until then, which is why setPatient
	    * checks each one before calling setCount.
	    */
	   PseudoButtonPanel m_GoToSmileDesign;
	   PseudoButtonPanel m_GoTo2DImaging;
	   PseudoButtonPanel m_GoTo3DImaging;
	   PseudoButtonPanel m_GoToCADCAM;
	
	/**
	 * Lays children out vertically. Nothing else is built until createUI runs.
	 */
	public FilesModule()
	{
		super(BoxLayout.Y_AXIS, null);
	}
	
	/**
	 * Set at the end of createUI and reported by createUIDone.
	 */
	boolean m_CreateUIDone = false;
	FadeBoxPanel m_FilesFadePanel;
	/**
	 * Sections in display order. Indexes 0 (general), 2 (photo) and 4 (comments) are returned by
	 * the getters below, and index 2 matches the photo slot given to setFadePanel.
	 */
	JComponent[] compos;
	/**
	 * Returns every section to view mode and lets the registration panel discard its changes. If
	 * the registration panel holds no patient after onCancel, the patient from the last setPatient
	 * call is shown again. It revalidates m_CurrentFadePanel without a null check, so it expects
	 * createUI to have called setFadePanel.
	 */
	public void cancelEdits()
	{
		 m_Alpha1 = 0.8f;
		 m_Alpha2 = 0.8f;
		 m_Alpha3 = 0.8f;
		 m_EditCommentsButton.setText(RxText.L_EDIT);
		 m_SaveCommentsButton.setVisible(false);
		 m_RegistrationPanel.m_CommentsField.setEditable(false);
		 m_RegistrationPanel.m_FreeAccessCheckBox.setEnabled(false);
		 m_EditGeneralButton.setText(RxText.L_EDIT);
		 m_SaveGeneralButton.setVisible(false);
		 m_RegistrationPanel.m_PanelPersonInput.setEditable(false);
		 m_EditAddressButton.setText(RxText.L_EDIT);
		 m_SaveAddressButton.setVisible(false);
		 m_RegistrationPanel.m_PanelHomeAddressInput.setEditable(false);
		 m_RegistrationPanel.m_PanelContactInput.setEditable(false);
		 m_EditPhotoButton.setText(RxText.L_EDIT);
		 m_ImportPhotoButton.setVisible(false);
		 m_RemovePhotoButton.setVisible(false);
		    // onCancel runs before the patient check, because the check reads the patient that
		    // remains after the edits are discarded.
		    m_RegistrationPanel.onCancel();
		    if (m_RegistrationPanel.getPatient() == null) {
		    	setPatient(m_PreviousPatient);
		    }
		 m_CurrentFadePanel.revalidate();

	}
	/**
	 * Puts all four sections into edit mode at once, whichever Edit button was pressed. Every Edit
	 * button turns into a Cancel button, the Save and photo buttons appear, the inputs become
	 * editable and the alphas go to full opacity. It also shows the Edit buttons, which setPatient
	 * hides when there is no patient, so addPatient's call makes them visible on an empty card.
	 */
	public void enableEdits()
	{
		 m_EditGeneralButton.setVisible(true);
		 m_EditAddressButton.setVisible(true);
		 m_EditCommentsButton.setVisible(true);
		 m_EditPhotoButton.setVisible(true);
		 
		 m_Alpha1 = 1.0f;
		 m_EditGeneralButton.setText(RxText.L_CANCEL);
		 m_SaveGeneralButton.setVisible(true);
		 m_RegistrationPanel.m_PanelPersonInput.setEditable(true);
		 m_Alpha2 = 1.0f;
		 m_EditAddressButton.setText(RxText.L_CANCEL);
		 m_SaveAddressButton.setVisible(true);
		 m_RegistrationPanel.m_PanelHomeAddressInput.setEditable(true);
		 m_RegistrationPanel.m_PanelContactInput.setEditable(true);
		 m_EditPhotoButton.setText(RxText.L_CANCEL);
		 m_ImportPhotoButton.setVisible(true);
		 m_RemovePhotoButton.setVisible(true);
		 m_Alpha3 = 1.0f;
		 m_EditCommentsButton.setText(RxText.L_CANCEL);
		 m_SaveCommentsButton.setVisible(true);
		 m_RegistrationPanel.m_CommentsField.setEditable(true);
		 m_RegistrationPanel.m_FreeAccessCheckBox.setEnabled(true);
		 
		 
	     m_RegistrationPanel.onEditPatient();
		 // m_CurrentFadePanel is only set in the new look outside standalone mode, so it can be
		 // null here.
		 if (m_CurrentFadePanel!=null)
			 m_CurrentFadePanel.revalidate();
	}

	@Override
	public boolean createUIDone() {
		return m_CreateUIDone;
	}
	JPanel general;
	Component general_prev;

	/**
	 * A text field inside a rounded border. It draws a gray hint while empty and switches between
	 * a gray and a white look when the field's editable state changes. The field starts read-only,
	 * so the gray look is the initial one.
	 */
	class RoundTextPanel extends JPanel
	{
		JTextField m_Search;
		String m_InitTxt;
        Color m_DisabledColor = new Color(232,232,232);
        Color m_EnabledColor = Color.WHITE;
		public RoundTextPanel(String initTxt , int size)
		{
			m_InitTxt = initTxt;
			setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
			setAlignmentX(Component.LEFT_ALIGNMENT);
			setAlignmentY(Component.TOP_ALIGNMENT);
			Border b1 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
			Border b2 = RoundedBorder.createRoundedBorder(
					16, // Radius to use, in pixels
					6f, // Width of the border in pixel
					m_DisabledColor , // Color of the border
	                null // Paint instance to use instead of a color.
				);
			setBorder(BorderFactory.createCompoundBorder(b1, b2));
			setOpaque(false);
			final JPanel inner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			inner.setBackground(m_DisabledColor);
			// While the text is empty, paints m_InitTxt in gray at x 4, baseline 16, over the
			// normal field painting. The hint disappears as soon as text is typed.
			m_Search  = new JTextField("",size){
				@Override
				public void paintComponent(final java.awt.Graphics arg0) {
					super.paintComponent(arg0);
					java.awt.Graphics2D g2 = (java.awt.Graphics2D)arg0;
					if ((this.getText().isEmpty())&&(m_InitTxt!=null)){
						g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());
		                arg0.setColor(Color.GRAY);
						arg0.drawString(m_InitTxt, 4, 16);
					}
				}
			};
			m_Search.setEditable(false);
			// The listener keeps its own copy of the editable state. Only a change from read-only
			// to editable switches to the white border and background; any other property change,
			// including the return to read-only, restores the gray look.
			m_Search.addPropertyChangeListener(new PropertyChangeListener(){
				boolean isEditable =  m_Search.isEditable();
				@Override
				public void propertyChange(
						PropertyChangeEvent arg0) {
					if (m_Search.isEditable()&&(!isEditable))
					{
						Border b1_new = BorderFactory.createEmptyBorder(5, 5, 5, 5);
						Border b2_new = RoundedBorder.createRoundedBorder(
								16, // Radius to use, in pixels
								6f, // Width of the border in pixel
								m_EnabledColor , // Color of the border
				                null // Paint instance to use instead of a color.
						);
						setBorder(BorderFactory.createCompoundBorder(b1_new, b2_new));
						inner.setBackground(m_EnabledColor);
						isEditable = true;
					}
					else
					{
						isEditable = false;
						Border b1_new = BorderFactory.createEmptyBorder(5, 5, 5, 5);
						Border b2_new = RoundedBorder.createRoundedBorder(
								16, // Radius to use, in pixels
								6f, // Width of the border in pixel
								m_DisabledColor , // Color of the border
				                null // Paint instance to use instead of a color.
						);
						setBorder(BorderFactory.createCompoundBorder(b1_new, b2_new));
						inner.setBackground(m_DisabledColor);
					}
				}
				
			});
			m_Search.getDocument().addDocumentListener(new DocumentListener(){
				String m_OldText = null;
				@Override
				public void changedUpdate(DocumentEvent arg0) {
					insertUpdate(arg0);
				}

				@Override
				public void removeUpdate(DocumentEvent arg0) {
					insertUpdate(arg0);
				}

				@Override
				public void insertUpdate(DocumentEvent arg0) {
					String new_txt = m_Search.getText();
					if ((m_OldText==null)||(!m_OldText.equals(new_txt)))
					{
						m_OldText = new String(new_txt);
					}
				}
				
			});
			// Capping the maximum size at the preferred size keeps BoxLayout from stretching the
			// field beyond its column count.
			m_Search.setMaximumSize(m_Search.getPreferredSize());
			m_Search.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
			m_Search.setFont(m_Search.getFont().deriveFont(14f));
			inner.add(m_Search);
			add(inner);
		}
		
	}
	/**
	 * Builds the layout and needs initModule first, because it reads m_App and both proxies.
	 * Without the new-look property the registration panel sits in a one-tab JTabbedPane. With it,
	 * the panel's parts move into the five sections of compos and the next-step buttons and their
	 * polling thread are created. Outside Smile Design standalone mode a FadeBoxPanel then shows
	 * the sections. m_CreateUIDone is set on both paths.
	 */
	@Override
	public void createUI() {
		m_RegistrationPanel = new RegistrationCardPanel(m_App,m_ResourceProxy , m_ImagingProxy , true, null);
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
		{
		 m_TabbedPane = new JTabbedPane();
		 m_TabbedPane.addTab(ResResource.L_DEMOGRAPHICS, m_RegistrationPanel);
		 add(m_TabbedPane);
		}
		else
		{
	     // Rounded border in the component background color. It is applied only to the comments
	     // panel, and only outside black mode.
	     CompoundBorder cb1 = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),RoundedBorder.createRoundedBorder(
						16, // Radius to use, in pixels
						6f, // Width of the border in pixel
						LAFConstants.COMPONENT_BACKGROUND , // Color of the border
		                null // Paint instance to use instead of a color.
					));
		 general = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 general.setOpaque(false);
		 JPanel panel1 = new JPanel();
		 panel1.setLayout(new BoxLayout(panel1,BoxLayout.Y_AXIS));
		 panel1.setAlignmentX(Component.LEFT_ALIGNMENT);
		 panel1.setAlignmentY(Component.TOP_ALIGNMENT);
		 general.setBackground(LAFConstants.BACKGROUND);
		 panel1.setOpaque(false);
		 JPanel panel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 panel2.setOpaque(false);
		 new RoundTextPanel(ResourceLabels.L_PersonID,20);
		 new RoundTextPanel(ResourceLabels.L_Title,20);
		 new RoundTextPanel(ResourceLabels.L_FirstName,64);
		 new RoundTextPanel(ResourceLabels.L_LastName,64);
		 if (!UITools.isInSmallYMode())
				 panel1.add(Box.createVerticalStrut(12));

		 // Reparents the registration panel's person input into the general section. A Swing
		 // component has only one parent, so it leaves the registration card's own layout.
		 panel1.add(m_RegistrationPanel.m_PanelPersonInput);
		 panel1.add(Box.createVerticalGlue());
		 // Shared by the three Save buttons. The sections return to view mode only when
		 // onSavePatient(true) reports success; on failure everything stays editable.
		 final AbstractAction saveAction = new AbstractAction(RxText.L_SAVE){

			@Override
			public void actionPerformed(java.awt.event.ActionEvent arg0) {
				if (m_RegistrationPanel.onSavePatient(true))
				{
			    	m_Alpha1 = 0.8f;
			    	m_Alpha2 = 0.8f;
			    	m_Alpha3 = 0.8f;
					m_EditCommentsButton.setText(RxText.L_EDIT);
					m_SaveCommentsButton.setVisible(false);
					m_RegistrationPanel.m_CommentsField.setEditable(false);
					m_RegistrationPanel.m_FreeAccessCheckBox.setEnabled(false);
			    	m_EditGeneralButton.setText(RxText.L_EDIT);
			    	m_SaveGeneralButton.setVisible(false);
			    	m_RegistrationPanel.m_PanelPersonInput.setEditable(false);
			    	m_EditAddressButton.setText(RxText.L_EDIT);
			    	m_SaveAddressButton.setVisible(false);
			    	m_RegistrationPanel.m_PanelHomeAddressInput.setEditable(false);
			    	m_RegistrationPanel.m_PanelContactInput.setEditable(false);
				}
			}
		 };
		 JPanel general_edits = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		 general_edits.setOpaque(false);
		 m_SaveGeneralButton.setAction(saveAction);
		 m_SaveGeneralButton.setVisible(false);
		 // Every Edit button's listener is the same toggle. Which button is pressed does not
		 // matter, because enableEdits and cancelEdits handle all sections.
		 m_EditGeneralButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (m_EditGeneralButton.getText().equals(RxText.L_EDIT))
					{
					enableEdits();
					}
			    else
			    {
					cancelEdits();
			    }
			}
			 
		 });
	   general_edits.add(m_EditGeneralButton);
	   general_edits.add(Box.createHorizontalGlue());
	   general_edits.add(m_SaveGeneralButton);
		 panel1.add(general_edits);
		 general.add(panel1);
		 JPanel addressPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 addressPanel.setOpaque(false);
	
		 // Paints its content through an off-screen image with the address alpha
		 class JRegistrationCardPanelFadeable extends JPanel{
				
			 BufferedImage buf;
			 public void paint(Graphics g)
			 		{
					            // The panel is first painted, children included since paint is
					            // overridden, into an ARGB image of its own size. That image is
					            // then drawn with one SRC_OVER alpha, so at m_Alpha2 = 0.8 every
					            // pixel keeps 80 percent of its opacity.
					            BufferedImage tmp_img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
					            Graphics2D g22D = tmp_img.createGraphics();
					            g22D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
					            g22D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					                                         RenderingHints.VALUE_ANTIALIAS_ON);
					            g22D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					                                      RenderingHints.
					                                      VALUE_INTERPOLATION_BILINEAR);
					            
					            super.paint(g22D);
					            g22D.dispose();
					            
					            Graphics2D g2d = (Graphics2D)g;
					            Composite oc = g2d.getComposite();
					            AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_Alpha2);
					            g2d.setComposite(ac);
					            g2d.drawImage(tmp_img, 0, 0, null);
					            g2d.setComposite(oc);

					}
		 }
		 final JRegistrationCardPanelFadeable fadeable_addressPanel = new JRegistrationCardPanelFadeable();
		 fadeable_addressPanel.setLayout(new BoxLayout(fadeable_addressPanel,BoxLayout.Y_AXIS));
		 fadeable_addressPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		 fadeable_addressPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		 if (!UITools.isInSmallYMode())
		 fadeable_addressPanel.add(Box.createVerticalStrut(12));
		 // m_RightPanel moves here from the registration card and forms the address section.
		 fadeable_addressPanel.add(m_RegistrationPanel.m_RightPanel);
		 fadeable_addressPanel.add(Box.createVerticalGlue());
		 JPanel edit_address = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		 edit_address.setOpaque(false);
		 m_SaveAddressButton.setAction(saveAction);
		 m_SaveAddressButton.setVisible(false);
		 m_EditAddressButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (m_EditAddressButton.getText().equals(RxText.L_EDIT))
				{
					enableEdits();
				}
				else
				{
					cancelEdits();
				}
				
			}
			 
		 });
		 edit_address.add(m_EditAddressButton);
		 edit_address.add(Box.createHorizontalGlue());
		 edit_address.add(m_SaveAddressButton);
		 fadeable_addressPanel.add(edit_address);
		 fadeable_addressPanel.setOpaque(false);
		 addressPanel.add(fadeable_addressPanel);
		 JPanel photoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 
		 photoPanel.setOpaque(false);
		 
		 JPanel general_panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 JPanel edit_photo = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		 // After the registration panel's import, the photo background and buttons change only if
		 // an image is now present. The revalidate is queued with invokeLater, so it runs after
		 // the current event has been handled.
		 m_ImportPhotoButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				m_RegistrationPanel.m_InputPanelPhoto.onImportImage();
			    if (m_RegistrationPanel.m_InputPanelPhoto.m_photoPanel.getImage() != null) 
			    {
			            setPhotoImage(m_RegistrationPanel.m_InputPanelPhoto.m_photoPanel.getImage().getDisplayImage(true));
			    			m_EditPhotoButton.setText(RxText.L_EDIT);
			   		    	m_ImportPhotoButton.setVisible(false);
			   		    	m_RemovePhotoButton.setVisible(false);
			    	SwingUtilities.invokeLater(new Runnable(){

						@Override
						public void run() {
							m_CurrentFadePanel.revalidate();
						}});

			    }
				
			}
		    
		 });
		 // Passing null to setPhotoImage clears the section background. This also leaves photo
		 // edit mode, while the other sections keep their edit state.
		 m_RemovePhotoButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				m_RegistrationPanel.m_InputPanelPhoto.onRemoveImage();
				setPhotoImage(null);
				m_EditPhotoButton.setText(RxText.L_EDIT);
		    	m_ImportPhotoButton.setVisible(false);
		    	m_RemovePhotoButton.setVisible(false);
		    	SwingUtilities.invokeLater(new Runnable(){

					@Override
					public void run() {
						m_CurrentFadePanel.revalidate();
					}});
			}
			 
		 });
		 m_ImportPhotoButton.setVisible(false);
		 m_RemovePhotoButton.setVisible(false);
		 m_EditPhotoButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (m_EditPhotoButton.getText().equals(RxText.L_EDIT))
				{
					enableEdits();
				}
				else
				{
					cancelEdits();
				}
			}
			 
		 });
		  edit_photo.add(m_EditPhotoButton);
		  edit_photo.add(Box.createHorizontalGlue());
		  edit_photo.add(m_ImportPhotoButton);
		  edit_photo.add(new JLabel(" "));
		  edit_photo.add(m_RemovePhotoButton);
		  edit_photo.setOpaque(false);
		  general_panel.setOpaque(false);
		  general_panel.add(Box.createVerticalGlue());
		  general_panel.add(edit_photo);
		 photoPanel.add(general_panel);
		 
		 JPanel commentsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 commentsPanel.setOpaque(false);
		 // Paints its content through an off-screen image with the comments alpha, unless in black mode
		 class JRegistrationCardPanelFadeable_Add extends JPanel{
			 BufferedImage buf;
			 /**
			  * Overriding paintComponent rather than paint means the alpha covers only what the
			  * panel paints itself. Swing paints the border and children afterwards at full
			  * opacity. In black mode the off-screen step is skipped.
			  */
			 public void paintComponent(Graphics g)
			 		{
				    if (FadeBoxPanel.m_BlackMode) {
					            super.paintComponent(g);
					    } else {
			            
					            BufferedImage tmp_img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
					            Graphics2D g22D = tmp_img.createGraphics();
					            g22D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
					            g22D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					                                         RenderingHints.VALUE_ANTIALIAS_ON);
					            g22D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					                                      RenderingHints.
					                                      VALUE_INTERPOLATION_BILINEAR);
					            
					            super.paintComponent(g22D);
					            g22D.dispose();
					            
					            Graphics2D g2d = (Graphics2D)g;
					            Composite oc = g2d.getComposite();
					            AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_Alpha3);
					            g2d.setComposite(ac);
					            g2d.drawImage(tmp_img, 0, 0, null);
					            g2d.setComposite(oc);
					    }

					}
		 }
		 final JRegistrationCardPanelFadeable_Add fadeable_commentsPanel = new JRegistrationCardPanelFadeable_Add();
		 fadeable_commentsPanel.setLayout(new BoxLayout(fadeable_commentsPanel, BoxLayout.Y_AXIS));
		 fadeable_commentsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		 fadeable_commentsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		 commentsPanel.add(fadeable_commentsPanel);
		 fadeable_commentsPanel.setOpaque(false);
		 JPanel pp_tmp =PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 // Outside black mode the rounded border goes on the fading panel. In black mode the inner
		 // panel is made transparent instead.
		 if (!FadeBoxPanel.m_BlackMode)
			fadeable_commentsPanel.setBorder(cb1);
		 else
			 pp_tmp.setOpaque(false);
		 // The free-access checkbox is left out in Smile Design standalone mode.
		 if (!UITools.isSmileDesignStandalone())
			 pp_tmp.add(m_RegistrationPanel.m_FreeAccessCheckBox);
		 pp_tmp.add(m_RegistrationPanel.m_CommentsPanel);
		 m_RegistrationPanel.m_CommentsPanel.setOpaque(false);
		 pp_tmp.add(Box.createVerticalGlue());
		 JPanel edit_comm = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		 edit_comm.setOpaque(false);
		 m_SaveCommentsButton.setAction(saveAction);
		 m_SaveCommentsButton.setVisible(false);
		 m_EditCommentsButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (m_EditCommentsButton.getText().equals(RxText.L_EDIT))
				{
					enableEdits();
				}
				else
				{
					cancelEdits();
				}
				
			}
			 
		 });
		 edit_comm.add(m_EditCommentsButton);
		 edit_comm.add(Box.createHorizontalGlue());
		 edit_comm.add(m_SaveCommentsButton);
		 fadeable_commentsPanel.add(pp_tmp);
		 commentsPanel.add(Box.createVerticalStrut(8));
		 commentsPanel.add(edit_comm);
		 m_RegistrationPanel.m_PanelPersonInput.setBorder(BorderFactory.createEmptyBorder());
		 m_RegistrationPanel.m_RightPanel.setBorder(BorderFactory.createEmptyBorder());
		 m_RegistrationPanel.m_InputPanelPhoto.setBorder(BorderFactory.createEmptyBorder());
		 m_RegistrationPanel.m_AssignmentPanel.setBorder(BorderFactory.createEmptyBorder());
		 JPanel editTitlePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 editTitlePanel.setOpaque(false);
		 JPanel editTitlePanelBox = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 editTitlePanelBox.setOpaque(false);
		 final JLabel editTitlePanelLabel = new JLabel("  Edit Current Patient Information");
		 editTitlePanelLabel.setFont(editTitlePanelLabel.getFont().deriveFont(Font.PLAIN,18));
		 editTitlePanelLabel.setForeground(FadeBoxPanel.m_TextColor);
		 editTitlePanelBox.add(Box.createVerticalStrut(10));
		 editTitlePanelBox.add(editTitlePanelLabel);
		JPanel smiledesignPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		smiledesignPanel.setOpaque(false);
		final JLabel smiledesignPanelLabel = new JLabel("  "+ (UITools.isSmileDesignStandalone() ? ResResource.L_GO_TO_SMILEDESIGN : "Go to Smile Design"));
		smiledesignPanelLabel.setFont(smiledesignPanelLabel.getFont().deriveFont(Font.PLAIN,18));
		smiledesignPanelLabel.setForeground(FadeBoxPanel.m_TextColor);
		smiledesignPanel.add(Box.createVerticalStrut(10));
		smiledesignPanel.add(smiledesignPanelLabel);

		JPanel to2DPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		to2DPanel.setOpaque(false);
		final JLabel to2DPanelLabel = new JLabel("  "+ResResource.L_GO_TO_2D_IMAGING);
		to2DPanelLabel.setFont(to2DPanelLabel.getFont().deriveFont(Font.PLAIN,18));
		to2DPanelLabel.setForeground(FadeBoxPanel.m_TextColor);
		to2DPanel.add(Box.createVerticalStrut(10));
		to2DPanel.add(to2DPanelLabel);
		JPanel to3DPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		to3DPanel.setOpaque(false);
		final JLabel to3DPanelLabel = new JLabel("  "+ResResource.L_GO_TO_3D_IMAGING);
		to3DPanelLabel.setFont(to3DPanelLabel.getFont().deriveFont(Font.PLAIN,18));
		to3DPanelLabel.setForeground(FadeBoxPanel.m_TextColor);
		to3DPanel.add(Box.createVerticalStrut(10));
		to3DPanel.add(to3DPanelLabel);
		JPanel toCADCAMPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		toCADCAMPanel.setOpaque(false);
		final JLabel toCADCAMPanelLabel = new JLabel("  "+ResResource.L_GO_TO_CADCAM);
		toCADCAMPanelLabel.setFont(toCADCAMPanelLabel.getFont().deriveFont(Font.PLAIN,18));
		toCADCAMPanelLabel.setForeground(FadeBoxPanel.m_TextColor);
		toCADCAMPanel.add(Box.createVerticalStrut(10));
		toCADCAMPanel.add(toCADCAMPanelLabel);
		Dimension d = editTitlePanelBox.getPreferredSize();
		smiledesignPanel.setPreferredSize(d);
		to2DPanel.setPreferredSize(d);
		to2DPanel.setPreferredSize(d);
		to3DPanelLabel.setPreferredSize(d);
		toCADCAMPanelLabel.setPreferredSize(d);
		int count;
		// These four flags decide which next-step buttons are added below. They come from a
		// numeric local setting and from license checks, with the ids used as given.
		final boolean bShowSmileDesignImagings = (CLocalSettings.getIntVal(12) == 1);
		final boolean bShow3DImaging = m_App.isModuleOrFeatureLicensed(1);
		final boolean bShowCADCAM = m_App.isModuleOrFeatureLicensed(32) || m_App.isModuleOrFeatureLicensed(31);
		final boolean bShowSmileDesign = m_App.isModuleOrFeatureLicensed(52) || m_App.isModuleOrFeatureLicensed(53);
		// Click ids of the next-step buttons follow the order in which they are shown
		count = bShowSmileDesign ? 2 : 1;
		// The 2D button always has id 2 and is added first; the others take the next ids in
		// display order. With Smile Design, 3D and CAD/CAM all shown, count is 2 and the ids are
		// 3, 4 and 5. Without Smile Design, count is 1, so 3D gets 3 and CAD/CAM gets 4. With
		// CAD/CAM but no 3D, CAD/CAM gets 2 + count. A button whose flag is false gets -1 or -2
		// and is not added to editTitlePanel.
		int indexsmile = bShowSmileDesign ? 3 : -1;
		int index3d = bShowSmileDesignImagings && bShow3DImaging ? 2+count : -1;
		int indexcad = bShowSmileDesignImagings && bShow3DImaging && bShowCADCAM ? 2+count+1 : (bShowCADCAM ? 2+count : -2);
		// Routes a click by comparing the event id with the ids passed to the PseudoButtonPanel
		// constructors below. It then asks the application to select the module that provides the
		// matching service.
		AbstractAction nextStepsAction = new AbstractAction(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				System.out.println("FilesModule:Next Steps:CLICKID:"+arg0.getID());
				if (arg0.getID()==1)
					m_RegistrationPanel.onEditPatient();
				if (arg0.getID()==indexsmile)
				{
					ISmileDesignServices service = ((ISmileDesignServices)m_App.getServiceProvider(ISmileDesignServices.class));
					m_App.selectModule((IRxModule)service, false);
				}
				if (arg0.getID()==2)
				{
					IImagingServices service = ((IImagingServices)m_App.getServiceProvider(IImagingServices.class));
					m_App.selectModule((IRxModule)service, false);
				}
				if (arg0.getID()==index3d)
				{
					I3DImagingServices service = ((I3DImagingServices)m_App.getServiceProvider(I3DImagingServices.class));
					m_App.selectModule((IRxModule)service, false);
				}
				if (arg0.getID()==indexcad)
				{
					ICadCamServices service = ((ICadCamServices)m_App.getServiceProvider(ICadCamServices.class));
					m_App.selectModule((IRxModule)service, false);
				}
			}
		};

	    
		// Each icon is loaded in its dark variant and inverted with getNegative unless black mode
		// is on.
		ImageIcon smileIcon = ResApp.loadIcon("smiledesign_100_tr_dark.png");
		if (!FadeBoxPanel.m_BlackMode)
			smileIcon = UITools.getNegative(smileIcon);
	    ImageIcon xrayIcon = ResApp.loadIcon("xrays_100_tr_dark.png");
		if (!FadeBoxPanel.m_BlackMode)
			xrayIcon = UITools.getNegative(xrayIcon );
	    ImageIcon scanIcon = ResApp.loadIcon("3dimg_100_tr_dark.png");
		if (!FadeBoxPanel.m_BlackMode)
			scanIcon = UITools.getNegative( scanIcon  );
	    ImageIcon cadcamIcon = ResApp.loadIcon("cadcam_100_tr_dark.png");
		if (!FadeBoxPanel.m_BlackMode)
			cadcamIcon = UITools.getNegative(cadcamIcon );
	    ImageIcon[] result_i = UITools.createButtonGraphics(smileIcon);
	    m_GoToSmileDesign = new PseudoButtonPanel(
	    		null,
                indexsmile,
				nextStepsAction,result_i[0],smiledesignPanel);
	    
		m_GoToSmileDesign.m_TitleLabel = smiledesignPanelLabel;

	    result_i = UITools.createButtonGraphics(xrayIcon);
	    m_GoTo2DImaging = new PseudoButtonPanel(
	    		null,
                2,
				nextStepsAction,result_i[0],to2DPanel);
		m_GoTo2DImaging.m_TitleLabel = to2DPanelLabel;
	    result_i = UITools.createButtonGraphics(scanIcon);
	    m_GoTo3DImaging = new PseudoButtonPanel(
	    		null,
                index3d,
				nextStepsAction,result_i[0],to3DPanel);
		m_GoTo3DImaging.m_TitleLabel = to3DPanelLabel;

	    result_i = UITools.createButtonGraphics(cadcamIcon);
	    m_GoToCADCAM = new PseudoButtonPanel(
	    		null,
                indexcad,
				nextStepsAction,result_i[0],toCADCAMPanel);
		m_GoToCADCAM.m_TitleLabel = toCADCAMPanelLabel;
		// All four rows are capped at the 2D row's preferred height. The large width cap still
		// lets BoxLayout stretch them horizontally.
		int p_height = (int)m_GoTo2DImaging.getPreferredSize().getHeight();
		m_GoToSmileDesign.setMaximumSize(new Dimension(9999,p_height));
		m_GoTo2DImaging.setMaximumSize(new Dimension(9999,p_height));
		m_GoTo3DImaging.setMaximumSize(new Dimension(9999,p_height));
		m_GoToCADCAM.setMaximumSize(new Dimension(9999,p_height));
	    // The buttons start disabled. The polling thread enables each one once its module reports
	    // enabled.
	    m_GoToSmileDesign.setEnabled(false);
	    m_GoTo2DImaging.setEnabled(false);
	    m_GoTo3DImaging.setEnabled(false);
	    m_GoToCADCAM.setEnabled(false);

		// Keeps the next-step buttons in sync with the availability of their modules
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Every 250 ms the loop asks the application whether each target module is
				// enabled. It calls setEnabled only when that state differs from the button's
				// current one. The loop has no exit condition of its own and ends only when
				// something inside it throws, after printing the stack trace.
				while (true)
				{
					try{
						    	  
						    		ISmileDesignServices service = ((ISmileDesignServices)m_App.getServiceProvider(ISmileDesignServices.class));
						    		boolean enableSmile = m_App.isModuleEnabled((IRxModule)service);
							    	IImagingServices service_2d =  ((IImagingServices)m_App.getServiceProvider(IImagingServices.class));
							    	boolean enable2D = m_App.isModuleEnabled((IRxModule)service_2d);
						    		I3DImagingServices service_3d = ((I3DImagingServices)m_App.getServiceProvider(I3DImagingServices.class));
						    		boolean enable3D = m_App.isModuleEnabled((IRxModule)service_3d);
						    		ICadCamServices service_cadcam = ((ICadCamServices)m_App.getServiceProvider(ICadCamServices.class));
						    		boolean enableCadCam = m_App.isModuleEnabled((IRxModule)service_cadcam);
								    if (m_GoToSmileDesign.getEnabled()!=enableSmile)
								    	  m_GoToSmileDesign.setEnabled(enableSmile);
								    if (m_GoTo2DImaging.getEnabled()!=enable2D)
								    	  m_GoTo2DImaging.setEnabled(enable2D);
								    if (m_GoTo3DImaging.getEnabled()!=enable3D)
								    	  m_GoTo3DImaging.setEnabled(enable3D);
								    if (m_GoToCADCAM.getEnabled()!=enableCadCam)
								    	  m_GoToCADCAM.setEnabled(enableCadCam);
						    
						Thread.sleep(250);
					}
					catch(Throwable t)
					{
						t.printStackTrace(System.out);
						return;
					}
				}
			}
			
		}).start();
	    editTitlePanel.add(m_GoTo2DImaging);
	   
	    if (bShowSmileDesign)
	       editTitlePanel.add(m_GoToSmileDesign);
	    if (bShowSmileDesignImagings && bShow3DImaging)
		   editTitlePanel.add(m_GoTo3DImaging);
	    if (bShowCADCAM)
		   editTitlePanel.add(m_GoToCADCAM);
	    
		// The general and address sections are capped at their minimum sizes before being wrapped
		// in scroll panes.
		Dimension d_general = general.getMinimumSize();
		general.setMaximumSize(d_general);
		addressPanel.setMaximumSize(addressPanel.getMinimumSize());
		JScrollPane generalScrollPane = PanelFactory.wrapInAScrollPane(general, true);
		JScrollPane addressScrollPane = PanelFactory.wrapInAScrollPane(addressPanel, true);
		// fade_components has six slots, and only the first holds a component, the registration
		// panel.
		compos = new JComponent[]{generalScrollPane, addressScrollPane, photoPanel, editTitlePanel, commentsPanel};
		JComponent[] fade_components = new JComponent[]{m_RegistrationPanel,null,null,null,null,null};
		FilesAnimatedPanel animatedPanel = new FilesAnimatedPanel(BoxLayout.Y_AXIS);
	    // In Smile Design standalone mode, general's first child is swapped for the help panel
	    // until a patient is chosen. general_prev keeps that child so setPatient and addPatient
	    // can put it back. The null check means only the first swap stores it.
	    if (UITools.isSmileDesignStandalone() && general_prev == null)
	    {
	   	 	general_prev = general.getComponent(0);
	    	general.remove(general_prev);
			general.add(getHelpPanel());
	    }
	    // The Edit buttons stay hidden until setPatient receives a patient or enableEdits runs.
	    m_EditGeneralButton.setVisible(false);
	    m_EditAddressButton.setVisible(false);
	    m_EditCommentsButton.setVisible(false);
	    m_EditPhotoButton.setVisible(false);
		if (!UITools.isSmileDesignStandalone())
		{
		// The titles, helps and icons arrays run parallel to compos, one entry per section in the
		// same order. The photo index 2 and the count of five given to setFadePanel match that
		// order.
		m_FilesFadePanel = new FadeBoxPanel(m_App,ResResource.L_DEMOGRAPHICS,compos,fade_components,animatedPanel,null);
		setFadePanel(m_FilesFadePanel, 2, 5);
		FadeBoxPanel faden_panel = m_FilesFadePanel;
		faden_panel.m_FadePercent = 0.7f;
		faden_panel.comps = new int[]{3,3,3};
		faden_panel.can_maximize = new boolean[]{false,false,false,false,false};
		faden_panel.titles = new String[]{ResResource.L_GENERAL, ResResource.L_REG_ADDRESS,ResResource.L_PATIENT_PHOTO,ResResource.L_NEXT_STEPS,ResResource.L_REG_COMMENTS};
		faden_panel.helps = new String[]{ResResource.T_PATIENTS_PERSONAL_INFORMATION,ResResource.T_PATIENTS_CONTACT_INFORMATION,ResResource.T_PATIENTS_ID_PHOTO,ResResource.T_CHOOSE_NEXT_STEP,ResResource.T_PATIENTS_COMMENTS};
		faden_panel.icons = new ImageIcon[]{ResResource.loadIcon("patient_search.png"), ResResource.loadIcon("dicom_worklist.png"),ResApp.loadIcon("no_photo.png"),ResResource.loadIcon("next_steps.png"),ResResource.loadIcon("patient_comment.png")};
		 setBackground(LAFConstants.BACKGROUND);
		 add(faden_panel);
		}
		}
		m_CreateUIDone = true;
	}
	
	/**
	 * These getters index compos directly, so they need the new-look path of createUI; before it
	 * runs, compos is null.
	 */
	public JComponent getGeneralCompo() {
		return compos[0];
	}

	public JComponent getPatientPhotoCompo() {
		return compos[2];
	}

	public JComponent getCommentsCompo() {
		return compos[4];
	}

	/**
	 * Recurses into every child container before setting opacity, so JPanels at any depth get the
	 * same flag and other component types are left alone. As a static method with a Container
	 * parameter, it does not override JComponent.setOpaque(boolean).
	 */
	public static void setOpaque(Container c,boolean is)
	{
		for(Component comp:c.getComponents())
		{
			if (comp instanceof Container)
			{
				setOpaque((Container)comp,is);
			}
			if (comp instanceof JPanel)
			  ((JPanel)comp).setOpaque(is);
		}
	}
	@Override
	public void setInitialFocus()
	{
		requestFocusInWindow();
		m_RegistrationPanel.setInitialFocus();
	}

	/**
	 * Must run before createUI, which builds the registration panel from these proxies. It
	 * registers this object as the IFiles service.
	 */
	public void initModule(IRxApplication app) throws Exception
	{
		m_App       = app;
		m_App.registerService(IFiles.class, this);
		m_ResourceProxy = m_App.getResourceProxy();
		m_ImagingProxy = m_App.getImagingProxy();
	}
	
	public void loadServices()
	{
	}
	
	public void exitModule()
	{
	}
	
	public String getName()
	{
		return "Files";
	}
	
	public int[] getVersion()
	{
		return new int[]{0,0,0,1};
	}
	
	/**
	 * Before createUI there is no registration panel, so 200 is returned; after it, the panel
	 * supplies the code.
	 */
	public int getHelpCode()
	{
		int helpCode = 200;
		if(m_RegistrationPanel != null)
		helpCode = m_RegistrationPanel.getHelpCode();
		return helpCode;
	}

	/**
	 * requestFocusInWindow runs here and again inside setInitialFocus, which then passes focus to
	 * the registration panel.
	 */
	public void setSelected()
	{
		requestFocusInWindow();
		setInitialFocus();
	}
	
	public void frameMoved()
	{
	}
	
	public JComponent getMainPanel()
	{
		return this;
	}
	
	public IAdminModule getAdminModule()
	{
		return null;
	}

	
	public boolean canClose()
	{
		return true;
	}

	public boolean needsPatient() {
		return true;
	}

	
	public String isBusyOnBackground() 
	{
		return null;
	}

	/**
	 * The last patient passed to setPatient, possibly null. cancelEdits shows it again when a
	 * cancel leaves the card empty, and each image-counting thread waits until it is non-null.
	 */
	CPatient m_PreviousPatient;
	FadeBoxPanel m_CurrentFadePanel;
	/**
	 * Slot count and photo slot used by setPhotoImage. createUI sets them to 5 and 2 through
	 * setFadePanel.
	 */
	int m_FadeComponents = 5;
	int m_PhotoIndex = 2;
	public void setFadePanel(FadeBoxPanel current_fade_panel , int photo_index , int fade_components)
	{
	   m_CurrentFadePanel = current_fade_panel;
	   m_PhotoIndex = photo_index;
	   m_FadeComponents = fade_components;
	}
	/**
	 * Builds a fresh array with only the photo slot filled and hands it to the fade panel; five
	 * slots with index 2 give null, null, buf, null, null. A null buf therefore clears the photo
	 * background. Without a fade panel, as in the tabbed look or standalone mode, nothing happens.
	 * m_PhotoIndex must be below m_FadeComponents, or the store throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setPhotoImage(BufferedImage buf)
	{
		if (m_CurrentFadePanel!=null)
		{
			BufferedImage[] new_bufs = new BufferedImage[m_FadeComponents];
			new_bufs[m_PhotoIndex] = buf;
			m_CurrentFadePanel.setBackgroundImages(new_bufs);
			 m_CurrentFadePanel.repaint();
		}
	}
	/**
	 * Shows a patient, or none when cpatient is null, and resets every section to view mode. The
	 * fade title becomes the external id, a space and getName(0), and the Edit buttons are visible
	 * only when there is a patient. The standalone panel swap and repaint are queued for the event
	 * thread. For a null patient the next-step counts drop to 0, and in every case a thread is
	 * started to count images.
	 */
	public void setPatient(CPatient cpatient)
	{
		  m_RegistrationPanel.setPatient(cpatient);
		   if (m_FilesFadePanel!=null)
		   {
			   if (cpatient!=null)
			   {
			   	  String title = cpatient.getExternalID()+ " "+cpatient.getName(0);
			   	  m_FilesFadePanel.m_Title = title;
			   }
			   else
			   	  m_FilesFadePanel.m_Title = ResResource.L_DEMOGRAPHICS;
		   }
		   BufferedImage buf = null;
		   if (m_CurrentFadePanel!=null)
		   {
			   if (cpatient!=null)
			   {
			       // The photo background is read from the registration panel after its own
			       // setPatient call, so it reflects the patient just loaded.
			       if (m_RegistrationPanel.m_InputPanelPhoto.m_photoPanel.getImage() != null) 
			           buf = m_RegistrationPanel.m_InputPanelPhoto.m_photoPanel.getImage().getDisplayImage(true);
				m_EditGeneralButton.setVisible(true);
				m_EditAddressButton.setVisible(true);
				m_EditCommentsButton.setVisible(true);
				m_EditPhotoButton.setVisible(true);
			   }
			   else
			   {
				m_EditGeneralButton.setVisible(false);
				m_EditAddressButton.setVisible(false);
				m_EditCommentsButton.setVisible(false);
				m_EditPhotoButton.setVisible(false);
			   }

			   setPhotoImage(buf);
		        m_EditCommentsButton.setText(RxText.L_EDIT);
				m_SaveCommentsButton.setVisible(false);
		    	m_EditGeneralButton.setText(RxText.L_EDIT);
		    	m_SaveGeneralButton.setVisible(false);
		    	m_EditAddressButton.setText(RxText.L_EDIT);
		    	m_SaveAddressButton.setVisible(false);
			 m_EditPhotoButton.setText(RxText.L_EDIT);
			 m_ImportPhotoButton.setVisible(false);
			 m_RemovePhotoButton.setVisible(false);
		   }
		   // In standalone mode general's first child is replaced: by the help panel when there is
		   // no patient, and by the saved general_prev otherwise.
		   SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				if (UITools.isSmileDesignStandalone())
				{
					if (cpatient==null)
					{
						general.remove(0);
						general.add(getHelpPanel());
						FilesModule.this.general.revalidate();
						m_CurrentFadePanel.revalidate();
					}
					else
					{
						general.remove(0);
						general.add(general_prev);
						FilesModule.this.general.revalidate();
						m_CurrentFadePanel.revalidate();
					}
				}
				if (m_CurrentFadePanel!=null)
					m_CurrentFadePanel.repaint();
			}});
		   
	      // Written before the counting thread starts. The thread reads this field, not cpatient,
	      // so a later setPatient call changes which patient an already waiting thread counts.
	      m_PreviousPatient = cpatient;
	      if (cpatient==null)
	      {
	    	  if (m_GoToSmileDesign!=null)
	      	    setCount(m_GoToSmileDesign, 0);
	    	  if (m_GoTo2DImaging!=null)
	      	    setCount(m_GoTo2DImaging, 0);
	    	  if (m_GoTo3DImaging!=null)
	      	    setCount(m_GoTo3DImaging, 0);
	    	  if (m_GoToCADCAM!=null)
	      	    setCount(m_GoToCADCAM, 0);
	      }
	      // Counts the patient's images per module once a patient is selected
	      new Thread(new Runnable(){

			@Override
			public void run() {
				// With a null patient the thread sleeps in 100 ms steps until a later setPatient
				// stores a patient, then counts that patient's images.
				while (m_PreviousPatient==null)
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				 IImagingServices serv_imaging = ((IImagingServices)m_App.getServiceProvider(IImagingServices.class));
					ImageInfo newi = new ImageInfo();
					newi.setPatientID(m_PreviousPatient.getPersonID());
				  try {
					LinkedList infos = m_ImagingProxy.getImageInfos(newi);
					// With no images at all, the loop is skipped and every counter is set to 0.
					if (infos!=null)
					{
						System.out.println("IMAGES:"+infos.size());
						int num_smile = 0;
						int num2d = 0;
						int num3d = 0;
						int num_cadcam = 0;
						// Each image adds to every category it matches. PAN, CEPH, PHOTO, INTRA
						// and 2D CBCT snapshots count as 2D, as do binaries that are not CAD/CAM
						// cases. A photo also counts for Smile Design when its loaded CImage says
						// it is a smile photo, which costs one getCImage call per photo. 3D CBCT
						// images and surface scans count as 3D, and CAD/CAM-case binaries count as
						// CAD/CAM. Two PANs, one smile photo and one 3D CBCT give 2D 3, Smile 1,
						// 3D 1, CAD/CAM 0.
						for (ImageInfo info : (LinkedList<ImageInfo>)infos)
						{
							if ((info.getImageType()==CImage.TYPE_PAN)||
								(info.getImageType()==CImage.TYPE_CEPH)||
								(info.getImageType()==CImage.TYPE_PHOTO)||
								(info.getImageType()==CImage.TYPE_INTRA)||
								((info.getImageType()==CImage.TYPE_CBCT)&&(info.getImageSubType()==CImage.IST_2D_SNAPHSOT))
							   )
							  num2d++;
							if ((info.getImageType()==CImage.TYPE_BINARY)&&
									(info.getImageSubType() != CImage.IST_CADCAM_CASE))
								num2d++;
							if ((info.getImageType()==CImage.TYPE_PHOTO)&&
									(m_ImagingProxy.getCImage(info, false, false).isSmileDesignSmilePhotoImage()))
								num_smile++;
							if (((info.getImageType()==CImage.TYPE_CBCT)&&(info.getImageSubType()==CImage.IST_3D_IMAGE))||
								(info.getImageType()==CImage.TYPE_SURFACE_SCAN)
							   )
							  num3d++;
							if ((info.getImageType()==CImage.TYPE_BINARY)&&
									(info.getImageSubType() == CImage.IST_CADCAM_CASE))
								num_cadcam++;
						}
						if (m_GoToSmileDesign!=null)
							setCount(m_GoToSmileDesign, num_smile);
						if (m_GoTo2DImaging!=null)
						  setCount(m_GoTo2DImaging, num2d);
						if (m_GoTo3DImaging!=null)
							setCount(m_GoTo3DImaging, num3d);
						if (m_GoToCADCAM!=null)
							setCount(m_GoToCADCAM, num_cadcam);
					}
				} catch (Exception e) {
					// A failure while fetching or counting is printed, and the labels keep their
					// previous counts.
					e.printStackTrace(System.out);
				}
			};
	      }).start();
	}
	/**
	 * Removes any earlier count suffix before appending the new one. "  Label (3)" ends with ")",
	 * so the text is cut one character before the first "(", giving "  Label", and then " (5)" is
	 * appended. A label without a trailing ")" simply gets the suffix.
	 */
	public void setCount(PseudoButtonPanel panel,int count)
	{
		String txt = panel.m_TitleLabel.getText();
		if (txt.endsWith(")"))
			txt = txt.substring(0,txt.indexOf("(")-1);
		txt+=" ("+count+")";
		panel.m_TitleLabel.setText(txt);
	}
	/**
	 * Centers the two-line help text with a leading strut of half the spare width. If general is
	 * not laid out yet (width under 10), a width of 400 is assumed, so a 300-pixel label gets a
	 * 50-pixel strut. When the text is wider than general, the strut is 0.
	 */
	private JPanel getHelpPanel()
	{
		  String str = "<html><center>"+ResResource.L_SELECT_OR_ADD_PATIENT_INFO+"<br>"+ResResource.L_SELECT_OR_ADD_PATIENT_INFO2+"</center></html>";
		   JPanel thanksPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		   thanksPanel.setOpaque(false);
		   final JLabel error = new JLabel(str);
		   error.setOpaque(false);
		   error.setForeground(FadeBoxPanel.m_TextColor);
		   error.setFont(error.getFont().deriveFont(Font.PLAIN , 16));
		   Dimension preferred = error.getPreferredSize();
		    int g_w = FilesModule.this.general.getWidth();
		    if (g_w<10)
		    	g_w=400;
			int rand = 0;
		    if (g_w>preferred.width)
		   {
		    	rand = (g_w - preferred.width)/2;
		   }
		    thanksPanel.add(Box.createHorizontalStrut(rand));
		    thanksPanel.add(error);
		   // Re-centers the help text whenever the module is resized
		   addComponentListener(new ComponentAdapter(){

			@Override
			public void componentResized(ComponentEvent arg0) {
				   // On each resize the row is rebuilt with a strut computed from general's
				   // current width. There is no 400-pixel fallback here, so a narrow general gives
				   // a strut of 0.
				   thanksPanel.removeAll();

				    Dimension preferred = error.getPreferredSize();
					    int g_w = FilesModule.this.general.getWidth();
						int rand = 0;
					    if (g_w>preferred.width)
					   {
					    	rand = (g_w - preferred.width)/2;
					   }
					    thanksPanel.add(Box.createHorizontalStrut(rand));
					    thanksPanel.add(error);
					    FilesModule.this.revalidate();
			}});
		   JPanel helpPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		   helpPanel.setOpaque(false);
		   helpPanel.add(Box.createVerticalGlue());
		   helpPanel.add(thanksPanel);
		   helpPanel.add(Box.createVerticalGlue());
		   return helpPanel;
	}
	/**
	 * Needs createUI first, since it forwards the user and the application's user list to the
	 * registration panel.
	 */
	@Override
	public void setUser(CUser cuser) {
		m_CUser = cuser;
		m_RegistrationPanel.setUser(cuser,m_App.getUserList(false));
	}
	
	@Override
	public void patientSelected() {
		m_App.selectModule(this, true);
	}
	
	/**
	 * Does nothing until setUser has supplied a user. Otherwise the registration panel starts a
	 * new patient with mode 0, the title and photo are cleared, and all sections enter edit mode.
	 * The standalone swap back to general_prev and the focus on the person input are queued to run
	 * after the current event.
	 */
	public void addPatient()
	{
		if(m_CUser == null)
			return;
		m_App.selectModule(this, true);
		m_RegistrationPanel.onAddPatient(0);
		if (m_FilesFadePanel!=null)
		   m_FilesFadePanel.m_Title = ResResource.L_ADD_PATIENT;
		setPhotoImage(null);
		enableEdits();
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				if (UITools.isSmileDesignStandalone())
				{
	                general.remove(0);
	                general.add(general_prev);
				}
				if (m_CurrentFadePanel!=null)
				{
					m_CurrentFadePanel.revalidate();
					m_CurrentFadePanel.repaint();
				}
				m_RegistrationPanel.m_PanelPersonInput.setInitialFocus();

			}});
	}
	
	/**
	 * Unlike the add methods, this has no user check before handing the patient to the
	 * registration panel.
	 */
	public void editPatient(CPatient cPatient)
	{
		m_App.selectModule(this, true);
		m_RegistrationPanel.onEditPatient(cPatient);
	}


	/**
	 * Starts like addPatient but passes mode 1, and does not enter edit mode or change the title
	 * and photo.
	 */
	@Override
	public void addTemplatePatient()
	{
		if(m_CUser == null)
			return;
		m_App.selectModule(this, true);
		m_RegistrationPanel.onAddPatient(1);
	}

	@Override
	public void addVirtualPatient(CPatient cPatient)
	{
		if(m_CUser == null)
			return;
		m_App.selectModule(this, true);
		m_RegistrationPanel.onAddVirtaulPatient(cPatient, (IDRPatient)m_App.getServiceProvider(IDRPatient.class));
	}
	
	/**
	 * Unlike the other overload, this does not select the module. It returns what the registration
	 * panel creates, or null when no user has been set.
	 */
	public CPatient addVirtualPatient(CPatient cPatient , Person new_person)
	{
		if(m_CUser == null)
			return null;
		return m_RegistrationPanel.onAddVirtualPatient(cPatient, (IDRPatient)m_App.getServiceProvider(IDRPatient.class) , new_person);
	}
	
}
