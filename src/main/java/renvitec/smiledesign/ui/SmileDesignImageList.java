/*
 * Builds a scrollable vertical list of image thumbnails from every shell of a project, each shown
 * as a selectable button panel with a date label, a context menu and an inline comment editor.
 * createTaskGroup walks the project's shells and images into ImageItem records and copies them
 * into parallel arrays held by a TaskPanelGroup. createTaskPanel turns those arrays into
 * PseudoButtonPanels inside an inner scroll pane. Click actions, updateSelectedPanel and updateUI
 * share m_SelectedPanelIndex and m_taskGroup. setProject must come before updateUI for any items
 * to appear, because building is skipped while the project is null.
 */
package renvitec.smiledesign.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.TagLabel;
import belsatec.uikit.UITools;

import sytavio.res.ResDR;

import renvitec.smiledesign.Project;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IShell;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

/**
 * The instance keeps the outer panel and its scroll pane for its whole life, while m_ImageList and
 * m_taskGroup are replaced on each rebuild.
 */
public class SmileDesignImageList {

	/**
	 * Set in createScrollPanel from the vertical bar's natural width, measured before the bar is
	 * shrunk to zero.
	 */
	int scrollBarWidth;
	int fontHeight;

	final int IMAGE_HEIGHT = 56;
	final int IMAGE_WIDTH = 56;

	/**
	 * Thumbnail height plus 44, which gives 100 pixels.
	 */
	final int CELL_HEIGHT = IMAGE_HEIGHT+44;
	final int CELL_WIDTH = 400;

	final int PANEL_WIDTH = 600;
	final int PANEL_HEIGHT = 380;

	Dimension panelDimension = new Dimension(600, 99999);

	/**
	 * Items in shell-then-image order; an item's position here is also its index in the
	 * TaskPanelGroup arrays, in input_pbps and in m_SelectedPanelIndex.
	 */
	ArrayList<ImageItem> m_ImageList = new ArrayList<ImageItem>();

	/**
	 * m_Project is still null at this point, so createGUI only prepares the scroll pane; items
	 * appear after setProject and a later updateUI.
	 */
	public SmileDesignImageList(IRxApplication app) {
		this.m_App = app;
		createGUI();
		presetList.setModel(listModel);
	}

	/**
	 * Parallel arrays with one entry per item, indexed like m_ImageList; input_pbps is left empty
	 * here and filled by createTaskPanel.
	 */
	private class TaskPanelGroup {
		JPanel panel;
		String[] task_titles;
		String[] task_hints;
		Icon[] task_icons;
		Integer[] task_types;
		AbstractAction[] actions;
		public JPopupMenu[] task_popupmenus;
		CDecodedImage[] images;
		public PseudoButtonPanel[] input_pbps;
	}

	JPanel m_ImageTreePanel = new JPanel();
	private Project m_Project;

	public void createGUI(){
		m_ImageTreePanel.setLayout(new BoxLayout(m_ImageTreePanel,BoxLayout.Y_AXIS));
		m_ImageTreePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ImageTreePanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_ImageTreePanel.setOpaque(false);
		createScrollPanel();

		// With no project there is nothing to list, so only the empty scroll pane is prepared.
		if(m_Project!=null) {
			createImportTasksPanel(m_ImageTreePanel);
		}
		else {
			System.out.println("SmileDesignImageList::createGUI() project is null");
		}

	}

	/**
	 * @param panel
	 */
	public void createImportTasksPanel(JPanel panel){
		// The group is stored only after its panels exist, so clearSelectedPanel and
		// updateSelectedPanel see a filled input_pbps array.
		TaskPanelGroup imgtsk = createTaskGroup(panel);
		createTaskPanel(imgtsk);
		this.m_taskGroup = imgtsk;
	}

	private TaskPanelGroup m_taskGroup;

	/**
	 * m_Project must be non-null. With two shells holding 2 and 3 images, shell 0 fills list
	 * indices 0 and 1, and shell 1 fills 2 to 4, so shell 1's first image gets listindex 2 and
	 * imageid 0.
	 */
	public TaskPanelGroup createTaskGroup(JPanel panel) {
		m_ImageList.clear();

		ArrayList<CDecodedImage> dimages = new ArrayList<CDecodedImage>();

		ArrayList<IShell> shells = m_Project.getItems();

		int shell_index = 0;
		for(IShell shell: shells) {
			// The shell's thumbnail count, stored on each of its items as imagecount.
			int ssize = shell.getImageThumbs().size();
			int image_index = 0;
			for(int i = 0; i < shell.getImageCount();++i) {
				// Each image must be a LayerImage, otherwise the cast throws ClassCastException
				// and the build stops.
				LayerImage li = (LayerImage) shell.getImage(i);
				BufferedImage orgThumb = shell.getImageThumb(i);
				CDecodedImage dim = li.getDecodedImage();
				CImage cim = dim.getCImage();
				// The date-time becomes the item's title, shown in the date label; the comment
				// becomes its hint, shown as the title text.
				String sdatetime= cim.getImageDateTime();
				String comment = cim.getStringAttrib(CImage.AT_IMAGE_COMMENTS);

				BufferedImage filledThumb = null;
				// Black mode uses circular thumbnails, any other mode uses rounded ones, both
				// scaled to 56 by 56.
				if(FadeBoxPanel.m_BlackMode){
					filledThumb = ImageTools.getCircularScaledImage(orgThumb, IMAGE_WIDTH, IMAGE_HEIGHT);
				}
				else{
					filledThumb = ImageTools.getRoundedScaledImage(orgThumb, IMAGE_WIDTH, IMAGE_HEIGHT);
				}

				ImageItem item = new ImageItem(filledThumb,sdatetime, comment);
				item.shell = shell;
				item.imageid = image_index;
				item.shellid = shell_index;
				item.imagecount = ssize;
				// Face images get type 0 and all others type 1; createTaskPanel adds an angle icon
				// for type 1.
				item.type = (li.getType()==IImage.TYPE_FACE)?0:1;

				// Captured before the add below, so it equals this item's final index; the click
				// action uses it to set m_SelectedPanelIndex.
				final int listindex = m_ImageList.size();
				item.action = new AbstractAction() {
					public void actionPerformed(ActionEvent ev) {
						if(ev.getSource() instanceof PseudoButtonPanel) {
							ev.getModifiers();
							// Only events whose modifiers lack the right-button mask count as a
							// selection.
							if((ev.getModifiers() & ActionEvent.META_MASK) != ActionEvent.META_MASK) {
								System.out.println("Left button pressed.");
								// The project is told first, then the item flags are reset and the
								// panels are repainted through updateSelectedPanel.
								m_Project.onSelectImage(item.shellid,item.imageid);
								// always set only one item selected
								Iterator<ImageItem> it = m_ImageList.iterator();
								while(it.hasNext()) {
									ImageItem itTmp = it.next();
									if (itTmp!=null && itTmp.selected) {
										itTmp.selected = false;
									}
								}

								item.selected = true; 
								m_SelectedPanelIndex = listindex;

								updateSelectedPanel();
							}
						}
					}
				};
				
				// Built per item so that its actions carry this item's shell and image ids.
				item.popupmenu = createPopupMenu(item);
				
				System.out.println("\tImageBrowser AddItem: shellIndex: "+item.shellid+", imageIndex "+item.imageid+" datetime: "+sdatetime );

				m_ImageList.add(item);
				dimages.add(dim);

				// Marks the item matching the project's current shell and that shell's selected
				// image, so a rebuild keeps the selection. If nothing matches,
				// m_SelectedPanelIndex keeps its earlier value, which updateUI resets to 0.
				if ((m_Project.getShellIndex() == shell_index) && (image_index == shell.getSelectedIndex())) {
					m_SelectedPanelIndex = m_ImageList.size() - 1;
					System.out.println(" creating image list: selected Shelll: "+shell_index+" image :"+image_index);
					item.selected = true;
				}
				
				++image_index;
			}
			++shell_index;
		}

		// dimages was filled in the same order as m_ImageList, so images[i] is the decoded image
		// of item i.
		String[] task_titles = new String[m_ImageList.size()];
		String[] task_hints = new String[m_ImageList.size()];
		Icon[] task_icons = new Icon[m_ImageList.size()];
		Integer[] task_types = new Integer[m_ImageList.size()];
		AbstractAction[] actions = new AbstractAction[m_ImageList.size()];
		JPopupMenu[] task_popupmenus = new JPopupMenu[m_ImageList.size()];
		CDecodedImage[] images = new CDecodedImage[m_ImageList.size()];

		for(int i=0;i<m_ImageList.size(); i++) {
			ImageItem item = m_ImageList.get(i);
			task_titles[i] = item.title;
			task_hints[i] = item.hint;
			task_icons[i] = new ImageIcon(item.image);
			task_types[i] = item.type;
			actions[i] = item.action;
			task_popupmenus[i] = item.popupmenu;
			images[i] = dimages.get(i);
		}

		TaskPanelGroup group = new TaskPanelGroup();
		group.panel = panel;
		group.task_titles = task_titles;
		group.task_hints = task_hints;
		group.task_icons = task_icons;
		group.task_types = task_types;
		group.actions = actions;
		group.task_popupmenus = task_popupmenus;
		group.images = images;

		return(group);
	}

	/**
	 * Builds the context menu of an image item.
	 * @param item
	 * @return JPopupMenu
	 */
	protected JPopupMenu createPopupMenu(final ImageItem item) {
		// The menu holds, in order, a separator, the assign-photo item, another separator and the
		// delete item.
		JPopupMenu popup = new JPopupMenu("PopupMenu");
		JMenuItem mi = new JMenuItem(RxText.L_INACTIVATE);
		AbstractAction actAssignPhoto = new AbstractAction() {
			public void actionPerformed(ActionEvent ev) {
				// Uses the ids captured when the item was built; a rebuild makes new items and
				// menus.
				m_Project.onAssignPhoto(item.shellid, item.imageid);
			}
		};
		JMenuItem miPh = new JMenuItem(ResImg.L_ASSIGN_PHOTO);
		miPh.addActionListener(actAssignPhoto);
		popup.addSeparator();
		popup.add(miPh);
		popup.addSeparator();
		ImageIcon icon = ResImg.loadIcon("icon_delete.png");
		AbstractAction actPrint = new AbstractAction() {
			public void actionPerformed(ActionEvent ev) {
				System.out.println("Delete image");
				// The image is deactivated through the project; this class does not remove the
				// panel itself, so the list changes when it is rebuilt.
				m_Project.onDeactivateImage(item.shellid, item.imageid);
			}
		};
		JMenuItem miPrint = new JMenuItem(RxText.L_DELETE,icon);
		miPrint.addActionListener(actPrint);		
		popup.add(miPrint);
		return popup;
	}

	/**
	 * The new panels are stored in group.input_pbps before they are filled, so the selection
	 * methods index the same array the click actions affect.
	 */
	public void createTaskPanel(final TaskPanelGroup group){
		JPanel panel = group.panel;
		String[] task_titles = group.task_titles;
		String[] task_hints = group.task_hints;
		Icon[] task_icons = group.task_icons;
		AbstractAction[] actions = group.actions;
		Integer[] task_types = group.task_types;
		JPopupMenu[] task_popupmenus = group.task_popupmenus;
		JPanel[] task_panels = new JPanel[task_titles.length];
		final PseudoButtonPanel[] input_pbps = new PseudoButtonPanel[task_titles.length];
		group.input_pbps = input_pbps;

		// create scroller inside
		JPanel itemPanel = new JPanel();
		itemPanel.setOpaque(false);
		itemPanel.setLayout(new BoxLayout(itemPanel, BoxLayout.Y_AXIS));

		final JScrollPane sp2 = new JScrollPane(itemPanel);
		sp2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp2.setOpaque(false);
		sp2.getViewport().setOpaque(false);
		sp2.setBorder(BorderFactory.createEmptyBorder());

		for(int i=0; i<task_panels.length; i++){
			// Small-Y mode passes a null description in place of an empty one.
			String description = "";

			if(UITools.isInSmallYMode()){
				description = null;
			}

			// The title text starts with a space and is followed by the comment, so comment "left"
			// shows as " left"; the editor writes the same leading space when it saves.
			String imageID = " ";
			if(task_hints[i] != null){
				imageID += task_hints[i];
			}

			input_pbps[i] = new PseudoButtonPanel(sp2, i, actions[i], task_icons[i], imageID, description);

			// Preselects the panel chosen in createTaskGroup.
			if(i==m_SelectedPanelIndex){
				input_pbps[i].setSelected(true);
			}


			JLabel timeLabel = new TagLabel(task_titles[i]);
			timeLabel.setHorizontalTextPosition(JLabel.CENTER);
			timeLabel.setHorizontalAlignment(JLabel.CENTER);

			// Preferred, minimum and maximum sizes are all set to the same value so BoxLayout
			// cannot stretch the label; a minimum width of 80 gives a fixed 100.
			int lwidth =timeLabel.getMinimumSize().width;
			// add 20 pixel to the timelabel, 10 from left and 10 from right
			timeLabel.setPreferredSize(new Dimension(lwidth + 20, timeLabel.getMinimumSize().height));
			timeLabel.setMinimumSize(new Dimension(lwidth + 20, timeLabel.getMinimumSize().height));
			timeLabel.setMaximumSize(new Dimension(lwidth + 20, timeLabel.getMinimumSize().height));

			input_pbps[i].m_DateLabel = timeLabel;

			// The code casts the second child of getContents() to JPanel and appends the date
			// label there, after a 6-pixel strut in small-Y mode.
			if(UITools.isInSmallYMode()){
				((JPanel) input_pbps[i].getContents().getComponent(1)).add(Box.createVerticalStrut(6));
			}

			((JPanel) input_pbps[i].getContents().getComponent(1)).add(timeLabel);

			input_pbps[i].setPopup(task_popupmenus[i]);

			// Both inserts go to index 1, so the angle panel ends up before the 4-pixel strut:
			// children become [0, toppanel, strut, ...].
			if(task_types[i]>0){
				JPanel toppanel = PanelFactory.createEmptyPanel(1);
				toppanel.setOpaque(false);
				toppanel.add(Box.createVerticalStrut(18));
				JLabel angleLabel = new JLabel(ResDR.loadIcon("i_dt_angle2.png"));
				angleLabel.setOpaque(false);
				toppanel.add(angleLabel);
				input_pbps[i].add(Box.createHorizontalStrut(4),1);
				input_pbps[i].add(toppanel,1);
			}

			// The fade step: a timer firing every 50 ms adds 0.1 from a start of 0.1, so the fade
			// passes 1.0 after about ten ticks, roughly half a second.
			final float shadowSize = 0.1f;

			final PseudoButtonPanel current = input_pbps[i];

			final CDecodedImage cdimage = group.images[i];
			final String current_comment = task_hints[i];
			final boolean indented = (task_types[i]>0);

			// The listener keeps its own copy of the comment. While it is null, hovering shows an
			// add-comment prompt, and a left click inside the title area opens the editor popup.
			input_pbps[i].addMouseListener(new MouseAdapter(){
				float m_AddCommentFadeCount = 0.0f;
				Timer fadetimer = null;
				String comment = current_comment;
				public void mouseEntered(MouseEvent ev){
					if(comment == null){
						current.m_TitleLabel.setText(" " + ResImg.L_BROWSER_ADD_COMMENT);
						m_AddCommentFadeCount = shadowSize;
						current.setFadeValue(m_AddCommentFadeCount);
						fadetimer = new Timer(50, new ActionListener(){

							public void actionPerformed(ActionEvent e) {
								m_AddCommentFadeCount += shadowSize;
								// The timer stops once the count passes 1.0, so the last value
								// applied is the one just below that threshold.
								if(m_AddCommentFadeCount>1.0f){
									if(fadetimer!=null){
										fadetimer.stop();
									}
									fadetimer = null;
								}
								else{
									current.setFadeValue(m_AddCommentFadeCount);
								}
							}
						});
						fadetimer.setRepeats(true);
						fadetimer.start();
					}
				}

				public void mouseExited(MouseEvent ev){
					if(comment == null){
						current.m_TitleLabel.setText(" ");
						// Leaving stops any running fade and resets it to zero, so entering again
						// starts from the beginning.
						if(fadetimer!=null){
							m_AddCommentFadeCount = 0.0f;
							fadetimer.stop();
						}

						current.setFadeValue(0.0f);
					}
				}

				public void mouseClicked(final MouseEvent ev){
					if(ev.getButton() == MouseEvent.BUTTON1){
						if(ev.getClickCount()>=1){
							try{
								final JLabel org_label = current.m_TitleLabel;
								Point location = org_label.getLocationOnScreen();
								Point what = ev.getLocationOnScreen();
								int commentHeight = org_label.getHeight();
								// leave room for the thumbnail and the margins
								int commentWidth = current.getWidth() - IMAGE_WIDTH - 30;
								// make room for the angle indicator
								if(indented) commentWidth -= 20;
								// With a 300-pixel panel the editable width is 300-56-30 = 214, or
								// 194 when indented; clicks outside this rectangle are ignored.
								Rectangle commentRect = new Rectangle(location.x, location.y, commentWidth, commentHeight);
								// check click coordinates, do edit 
								if(!commentRect.contains(what)){
									return;
								}
								final int label_width = commentWidth;
								final String cancel_text = org_label.getText();
								final JPopupMenu pop = new JPopupMenu();

								// The editor is built in a later event-thread task; if the label
								// or panel has been hidden by then, nothing is shown.
								SwingUtilities.invokeLater(new Runnable(){
									int m_PopX;
									int m_PopY;
									boolean m_PopWasCanceled = false;

									public void run() {
										if(!org_label.isVisible() ||
												!(current).isVisible())
										{
											return;
										} 
										Point org_location = org_label.getLocation();
										Point location = SwingUtilities.convertPoint(org_label, org_location, current);
										Rectangle text_rect = new Rectangle(location.x, location.y, label_width, 100);

										pop.setLayout(new BoxLayout(pop, BoxLayout.X_AXIS));
										pop.setBorderPainted(false);
										// The field starts from the stored comment attribute
										// rather than the label text, so the add-comment prompt
										// never becomes field text.
										final JTextField commentField = new JTextField(cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS));

										commentField.setBorder(null);
										commentField.setFont(org_label.getFont());
										pop.add(commentField);
										commentField.setCaretPosition(0);

										// While the popup is not yet showing, each property change
										// queues a focus request, so the field gets focus once it
										// appears.
										commentField.addPropertyChangeListener(new PropertyChangeListener(){
											public void propertyChange(PropertyChangeEvent ev) {
												if(!pop.isShowing()){
													SwingUtilities.invokeLater(new Runnable(){
														public void run(){
															commentField.requestFocus(true);	
														}
													});


												}
											}
										});

										commentField.requestFocus();

										// Enter only hides the popup; the save happens in
										// popupMenuWillBecomeInvisible.
										commentField.addActionListener(new ActionListener(){

											public void actionPerformed(ActionEvent arg0) {
												pop.setVisible(false);	
											}
										});

										commentField.addKeyListener(new KeyAdapter(){
											public void keyPressed(KeyEvent ev){
												// The cancel flag is set before hiding so the hide
												// handler restores the old text and skips the save.
												if(ev.getKeyCode() == KeyEvent.VK_ESCAPE){
													m_PopWasCanceled = true;
													commentField.setText(cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS));
													pop.setVisible(false);
													org_label.setText(cancel_text);
													current.repaint();
												}
											}
										});

										// The popup sits 4 pixels right of and 4 pixels above the
										// converted label point.
										m_PopX = text_rect.x + 4;
										m_PopY = text_rect.y - 4;
										// The height comes from the field's preferred height and
										// the width from the computed label width, fixed through
										// all four size setters.
										text_rect.height = commentField.getPreferredSize().height;
										Dimension fieldSize = new Dimension(text_rect.width, text_rect.height);
										commentField.setMinimumSize(fieldSize);
										commentField.setPreferredSize(fieldSize);
										commentField.setMaximumSize(fieldSize);
										commentField.setSize(fieldSize);

										// The label is blanked while the field covers it; every
										// path in the hide handler sets its text again.
										org_label.setText(" ");
										pop.show(current, m_PopX, m_PopY);

										pop.addPopupMenuListener(new PopupMenuListener(){

											public void popupMenuCanceled(PopupMenuEvent arg0) {

											}

											public void popupMenuWillBecomeInvisible(
													PopupMenuEvent arg0) {
												if(m_PopWasCanceled){
													org_label.setText(cancel_text);
													return;
												}

												String comment_val = commentField.getText();
												// An empty or whitespace-only entry becomes null,
												// meaning no comment.
												if(comment_val.trim().length()<1){
													comment_val = null;
												}

												// oldsval and a copy of the attribute are taken
												// first, so the comparison and the update use a
												// snapshot and not the live attribute.
												ImageAttrib oattr = cdimage.getCImage().getAttrib(CImage.AT_IMAGE_COMMENTS);
												String oldsval = null;
												if(oattr!=null && oattr.getStringValue()!=null){
													oldsval = new String(oattr.getStringValue());
												}
												System.out.println("OLDSVAL:"+oldsval);
												if(oattr!=null){
													oattr = new ImageAttrib(oattr);
													if(oattr.getStringValue()!=null){
														oattr.setStringValue(new String(oattr.getStringValue()));
													}
												}
												ImageAttrib new_attr;

												// An existing attribute with a positive id is
												// updated, and unchanged text such as "left" to
												// "left" returns without a server call. Otherwise a
												// new attribute is prepared, and a null comment
												// returns since there is nothing to insert.
												if((oattr!=null) && (oattr.getAttribID()>0)){
													System.out.println("ImageBrowserPanel:update comment attrib:"+comment_val);
													new_attr = new ImageAttrib(oattr);
													if((oldsval!=null) && oldsval.equals(comment_val)){
														System.out.println("ImageBrowserPanel:no need to update duplicate attrib:"+comment_val);
														org_label.setText(cancel_text);
														current.repaint();
														return;
													}
												}
												else{
													System.out.println("ImageBrowserPanel:insert new comment attrib:"+comment_val);	
													// A null old attribute is what updateImageAttrib
													// receives for an insert.
													oattr = null;
													new_attr = new ImageAttrib();
													new_attr.setAttribType(CImage.AT_IMAGE_COMMENTS);
													new_attr.setImageID(cdimage.getCImage().getImageID());
													if(comment_val == null){
														System.out.println("ImageBrowserPanel:no need to insert new null attrib:"+comment_val);
														org_label.setText(cancel_text);
														current.repaint();
														return;
													}
												}

												new_attr.setStringValue(comment_val);
												// Records the current user's id on the new value.
												new_attr.setUpdatedBy(m_App.getCurrentUser().getPersonID());

												try{
													// On an exception the label is restored and the
													// local comment stays unchanged.
													ImageAttrib ret_attr = m_App.getImagingProxy().updateImageAttrib(oattr, new_attr);
													cdimage.getCImage().replaceAttribute(ret_attr);
												}
												catch(Exception ex ){
													System.out.println("ImageBrowserPanel:error updating comment attrib");
													ex.printStackTrace(System.out);
													org_label.setText(cancel_text);
													current.repaint();
													return;
												}			

												// This runs only after the server update succeeded, so
												// the local comment shows the stored value.
												cdimage.getCImage().replaceAttribute(CImage.AT_IMAGE_COMMENTS,comment_val);

												if(comment_val != null){
													org_label.setText(" " + comment_val);
												}
												else{
													org_label.setText(" ");
												}

												// Storing the new value changes hover behaviour: a
												// non-null comment turns the prompt off, and null
												// turns it back on.
												comment = comment_val;
												current.repaint();
											}

											public void popupMenuWillBecomeVisible(
													PopupMenuEvent arg0) {										
											}
										});

									}
								});
							}
							catch(Exception ex){
							}
						}
					}
				}
			});
		}

		// Every panel gets the first panel's preferred height and a very large width, so BoxLayout
		// can stretch them sideways but not vertically; with no panels the loops do nothing.
		Dimension buttonsize = new Dimension(9999,9999);

		if(input_pbps.length>0){
			buttonsize = input_pbps[0].getPreferredSize();
			buttonsize.width = 9999;
		}

		for(PseudoButtonPanel pbp: input_pbps){
			pbp.setMaximumSize(buttonsize);
		}

		for(PseudoButtonPanel pbp2: input_pbps){
			itemPanel.add(pbp2);
		}

		panel.add(sp2);
		// refresh on resize
		sp2.addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent ev){
				int new_scroll_width = ((JScrollPane) ev.getSource()).getWidth();
				if(input_pbps.length>0){
					Dimension buttonsize = input_pbps[0].getPreferredSize();
					buttonsize.width = new_scroll_width;
					for(PseudoButtonPanel pan: input_pbps){
						final PseudoButtonPanel pan2 = pan; 
						pan.setMaximumSize(buttonsize);
						SwingUtilities.invokeLater( new Runnable(){
							public void run(){
								pan2.revalidate();
							}
						});
					}
				}
			}
		});

	}

	/**
	 * Takes effect at the next updateUI; it does not rebuild the list itself.
	 */
	public void setProject(Project proj) {
		this.m_Project = proj;
	}

	/**
	 * title holds the date-time and hint the comment; shellid and imageid locate the image in the
	 * project, and selected mirrors the panel's selection.
	 */
	final class ImageItem {
		BufferedImage image;
		String title;
		String hint;
		public IShell shell;
		public int imageid;
		public int imagecount;
		public int shellid;
		public int type;
		public boolean selected = false;
		public javax.swing.AbstractAction action;
		public JPopupMenu popupmenu;

		public ImageItem(BufferedImage image, String title, String hint) {
			this.image = image;
			this.title = title;
			this.hint  = hint;
		}
	}

	final JList presetList = new JList();
	JScrollPane sp;

	DefaultListModel listModel = new DefaultListModel();
	ListCellRenderer cellRenderer;
	ListSelectionListener selectionListener;

	Font m_Font = RomexisLookAndFeel.getFont();

	private JPanel m_ImportPanelButton;

	protected IRxApplication m_App;
	/**
	 * Index into m_ImageList and input_pbps; it starts at 0, updateUI resets it to 0, and it is
	 * set while building and by clicks.
	 */
	private int m_SelectedPanelIndex;
	private static final boolean DEBUG = false;

	/**
	 * Deselects every panel but leaves m_SelectedPanelIndex and the item flags as they are; it
	 * does nothing before the first build.
	 */
	public void clearSelectedPanel(){
		TaskPanelGroup group = m_taskGroup;

		if(group == null) return;
		if(group.input_pbps==null) return;

		for(PseudoButtonPanel pbp:group.input_pbps){
			if(pbp == null) continue;
			pbp.setSelected(false);
		}
	}

	/**
	 * Deselects all panels, then selects the one at m_SelectedPanelIndex if it is within range; an
	 * index at or past the end leaves none selected.
	 */
	public void updateSelectedPanel(){
		int m_SelectedPanelIndexTmp = m_SelectedPanelIndex;

		TaskPanelGroup group = m_taskGroup;

		if(group == null) return;
		if(group.input_pbps==null) return;

		for(PseudoButtonPanel pbp:group.input_pbps){
			if(pbp == null) continue;
			pbp.setSelected(false);
		}

		if(m_SelectedPanelIndexTmp<group.input_pbps.length){
			PseudoButtonPanel pbp = group.input_pbps[m_SelectedPanelIndexTmp];
			if(pbp == null) return;
			pbp.setSelected(true);
		}
	}

	/**
	 * A full rebuild: reset the index, clear the items and children, put the import button back,
	 * rebuild the panels, then sync the selection. If no item matches the project's selection,
	 * index 0 stays and the first panel is selected.
	 */
	public void updateUI() {

		System.out.println("SmileDesignImageList::updateUI()");
		m_SelectedPanelIndex = 0;
		if(m_ImageList!=null) m_ImageList.clear();

		if(m_ImageTreePanel!=null) m_ImageTreePanel.removeAll();

		if(sp!=null) {
			sp.invalidate();
			sp.validate();
			sp.repaint();
		}

		if(m_ImportPanelButton!=null) {
			// Put back at index 0 so the import button stays above the list after each rebuild.
			m_ImageTreePanel.add(m_ImportPanelButton, 0);
		}
		
		if(m_Project!=null && m_ImageTreePanel!=null) {
			createImportTasksPanel(m_ImageTreePanel);
			updateSelectedPanel();
		}

		if(sp!=null) {
			sp.getViewport().invalidate();
			sp.getViewport().validate();
			sp.invalidate();
			sp.revalidate();
			sp.validate();
			sp.repaint();
		}

		if(m_ImageTreePanel!=null) {
			m_ImageTreePanel.repaint();
		}
	}

	/**
	 * The vertical bar is shrunk to zero size, so the panel scrolls by mouse wheel with no visible
	 * bar.
	 */
	public void createScrollPanel() {
		sp = new JScrollPane(m_ImageTreePanel);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
		sp.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
		sp.setWheelScrollingEnabled(true);

		// Measured before the preferred size is set to zero, which keeps the real width available.
		scrollBarWidth = sp.getVerticalScrollBar().getPreferredSize().width;
		{
			// hide the vertical scroll bar
			sp.getVerticalScrollBar().setOpaque(false);
			sp.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
		}

		// Both resize listeners queue the revalidation so it runs after the current resize event
		// has finished.
		m_ImageTreePanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent ev) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						System.out.println("m_ImageTreePanel:componentResized");
						if(m_ImageTreePanel!=null) m_ImageTreePanel.revalidate();
						if(sp!=null) {
							sp.getViewport().invalidate();
							sp.getViewport().validate();
							sp.revalidate();
						}
					}
				});
			}
		});
		sp.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent ev) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						System.out.println("sp:componentResized");
						if(m_ImageTreePanel!=null) m_ImageTreePanel.revalidate();
						if(sp!=null) {
							sp.getViewport().invalidate();
							sp.getViewport().validate();
							sp.revalidate();
						}
					}
				});
			}
		});

	}

	public JPanel getImagePanel() {
		return m_ImageTreePanel;
	}

	public JScrollPane getScrollPane() {
		return sp;
	}

	/**
	 * Empties the items and the panel but keeps the import button. sp must already exist, which
	 * createGUI ensures in the constructor. m_taskGroup is not cleared, so the selection methods
	 * still reach the removed panels.
	 */
	public void cleanup() {
		if(m_ImageList!=null) m_ImageList.clear();

		if(m_ImageTreePanel!=null) m_ImageTreePanel.removeAll();

		if(m_ImportPanelButton!=null) {
			m_ImageTreePanel.add(m_ImportPanelButton, 0);
		}
		
		sp.invalidate();
		sp.revalidate();
		sp.validate();

	}

	/**
	 * The stored panel is inserted at the top on the next updateUI or cleanup.
	 */
	public void setImportButton(JPanel panel) {
		m_ImportPanelButton = panel;
		
	}
}
