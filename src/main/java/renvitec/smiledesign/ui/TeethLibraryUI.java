/*
 * Manages a library of teeth-shape templates: five built-in shapes generated in memory, plus user
 * shapes stored as XML files on the server through the application's base proxy. Each
 * TeethLibraryElement is linked by its shapeId to a TeethHolder in a shared map, and popup menus,
 * the selection list dialog, selection callbacks and icon generation all look shapes up there.
 * User entries are listed in an index file; reload reads it, while addToLibrary and
 * onToothItemDelete write shape files and rewrite the index. The single instance comes from
 * getInstance, and initInstance must set the application and frame before any server access or
 * dialog creation.
 */
package renvitec.smiledesign.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.RomexisToolBar;

import renvitec.smiledesign.SmileDesignImageGenerator;
import renvitec.smiledesign.SmileDesignXML;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.TeethLibraryDefault;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.ITeethLibrarySelectionListener;
import renvitec.smiledesign.xml.LibraryElementXML;
import renvitec.smiledesign.xml.LibraryXML;

import ralradex.tools.FileTools;

public class TeethLibraryUI 
{	
	/**
	 * Folder prefix for every server path: a shape file lives at LIBRARY_PATH + filename, e.g.
	 * "smiledesign_library/" + "Smile A.xml".
	 */
	public static String LIBRARY_PATH = "smiledesign_library/";
	
	/**
	 * Shared instance, created lazily by getInstance while holding m_Lock.
	 */
	static TeethLibraryUI m_Instance;	
	
	/**
	 * Maps shapeId to the holder drawn and returned for that entry. It holds default and user
	 * shapes together, so removing user entries must not touch the default keys.
	 */
	private HashMap<String, TeethHolder> m_Map = new HashMap<String, TeethHolder>();	
	
	private ArrayList<TeethLibraryElement> m_DefaultShapes = new ArrayList<TeethLibraryElement>();
	/**
	 * Replaced by a new list on each reload; elements added or removed here must be mirrored in
	 * the index file through saveLibraryIndex.
	 */
	private ArrayList<TeethLibraryElement> m_UserShapes = new ArrayList<TeethLibraryElement>();	
	
	private IRxApplication m_App;
	private Frame m_Frame;
	
	private JPopupMenu m_popupMenu;
	
	/**
	 * Only one listener is kept, and a new call to addActionListener replaces it. Both selection
	 * handlers return without doing anything while this is null.
	 */
	private ITeethLibrarySelectionListener m_SelectionListener;
	
	/* this holder has a selected item */
	private TeethHolder m_SelectedItem;
	
	/**
	 * The entry behind m_SelectedItem; getSelectedTeethType maps its title to a preset number.
	 */
	private TeethLibraryElement m_SelectedElement;	
	
	/* dialog with list of teeth designs */
	private TeethSelectionListDialog m_TeethList;

	private static final boolean DEBUG = false;
	
	/**
	 * The title is passed as both shapeId and title, so the filename becomes title + ".xml".
	 * createDefaultList wraps these same objects and overwrites each shapeId with the UUID of a
	 * generated holder.
	 */
	private TeethLibraryElement DEFAULT_LIST[] =
			{
				new TeethLibraryElement(ResImg.L_STANDARD, ResImg.L_STANDARD),
				new TeethLibraryElement(ResImg.L_OVAL, ResImg.L_OVAL),
				new TeethLibraryElement(ResImg.L_RECTANGULAR, ResImg.L_RECTANGULAR),
				new TeethLibraryElement(ResImg.L_TRIANGULAR, ResImg.L_TRIANGULAR),
				new TeethLibraryElement(ResImg.L_SQUARE, ResImg.L_SQUARE)
			};

	/**
	 * Guards lazy creation in getInstance and the setup in initInstance.
	 */
	static Object m_Lock = new Object();
	
	/**
	 * Must run before reload, addToLibrary or any save or load call, because those dereference
	 * m_App, and before the list dialog is created, because the dialog takes m_Frame as its owner.
	 */
	public static void initInstance(IRxApplication app, Frame frame)
	{
		synchronized(m_Lock)
		{
			TeethLibraryUI library = TeethLibraryUI.getInstance();		
			library.setApp(app);
			library.setFrame(frame);
		}		
	}
	
	public void setFrame(Frame frame)
	{
		this.m_Frame = frame;
	}
	
	/**
	 * Adds a freshly built default holder under the title "test 1", then reads the index back from
	 * the server.
	 */
	private void test()
	{
		TeethHolder holder = new TeethHolder();
		holder.createDefaultList();
		addToLibrary(holder, "test 1");
		
		loadLibraryIndex();
	}

	public static TeethLibraryUI getInstance()
	{
		synchronized(m_Lock)
		{
			if(m_Instance == null)
				m_Instance = new TeethLibraryUI();
		}
		
		return m_Instance;
	}	
	
	/**
	 * Building the default list also registers each default holder in m_Map, so default shapes can
	 * be looked up before any reload.
	 */
	public TeethLibraryUI()
	{
		m_Map = new HashMap<String, TeethHolder>();
		m_DefaultShapes = createDefaultList();
	}
	
	public void setApp(IRxApplication app)
	{
		this.m_App = app;
	}
	
	/**
	 * Removes the previous user holders from the map first, so entries that vanished from the
	 * index do not linger, and loadLibraryIndex then registers the ones that load again. On the
	 * first call the dialog is created, and it fills its own list; later calls refresh it.
	 */
	public void reload()
	{
		for(TeethLibraryElement e : m_UserShapes)
		{
			m_Map.remove(e.getShapeId());
		}
		
		m_UserShapes = loadLibraryIndex();	
		
		if(m_TeethList == null)
			createTeethListDialog();
		else
			updateTeethList(m_DefaultShapes, m_UserShapes);
	}
	
	/**
	 * Compares against titles, not shapeIds, because default shapeIds are replaced by UUIDs.
	 */
	public boolean isDefaultLibraryShape(String id)
	{
		for(TeethLibraryElement e : DEFAULT_LIST)
		{
			if(e.title.equals(id))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Title-to-preset mapping: standard 0, triangular 1, oval 2, rectangular 3, square 4, and any
	 * other title falls back to 0. getSelectedTeethType uses the same numbers, so both places must
	 * change together.
	 */
	public ArrayList<TeethLibraryElement> createDefaultList()
	{
		ArrayList<TeethLibraryElement> list = new ArrayList<TeethLibraryElement>(Arrays.asList(DEFAULT_LIST));
		
		
		for(TeethLibraryElement element : list)
		{
			
			TeethHolder holder = new TeethHolder(null);
			
			if(element.title.equals(ResImg.L_STANDARD)) 
			{
				holder.createDefaultList(0);
			} else
			if(element.title.equals(ResImg.L_OVAL)) 
			{
				holder.createDefaultList(2);
			} else
			if(element.title.equals(ResImg.L_RECTANGULAR)) 
			{
				holder.createDefaultList(3);
			} else
			if(element.title.equals(ResImg.L_TRIANGULAR)) 
			{
				holder.createDefaultList(1);
			} else
			if(element.title.equals(ResImg.L_SQUARE)) 
			{
				holder.createDefaultList(4);
			} else
			{
				holder.createDefaultList(0);
			}
			
			// The middle-to-right span is recorded before preScale runs.
			holder.m_startDistance = holder.MiddlePoint.distance(holder.RightPoint);
			holder.preScale();
			
			// Default shapes are keyed by getUUID, while user shapes are keyed by getTeethUUID in
			// loadLibraryIndex and addToLibrary.
			element.shapeId = holder.getUUID().toString();
			m_Map.put(element.shapeId, holder);
		}
		
		return list;
	}
	
	/**
	 * A visible menu is hidden while its items are rebuilt, then restored to its earlier
	 * visibility. The rebuild reads the fields, which the parameters of the same name shadow.
	 */
	public void updatePopupmenu(ArrayList<TeethLibraryElement> m_DefaultShapes, ArrayList<TeethLibraryElement> m_UserShapes)
	{
		if(m_popupMenu == null)
			return;
		
		boolean visible = m_popupMenu.isVisible();
		
		if(visible)
			m_popupMenu.setVisible(false);
		
		m_popupMenu.removeAll();
		createPopup(m_popupMenu, this.m_DefaultShapes, this.m_UserShapes);
		
		m_popupMenu.setVisible(visible);
		m_popupMenu.repaint();
	}
	
	/**
	 * Needs m_TeethList to exist already; createTeethListDialog or reload creates it.
	 */
	public void updateTeethList(ArrayList<TeethLibraryElement> m_DefaultShapes, ArrayList<TeethLibraryElement> m_UserShapes)
	{
		m_TeethList.createListItems(m_DefaultShapes, m_UserShapes);
	}
	
	/**
	 * Also requires the dialog to exist, because the listener is passed on to it as well.
	 */
	public void addActionListener(ITeethLibrarySelectionListener l)
	{
		this.m_SelectionListener = l;
		m_TeethList.addActionListener(l);
	}
	

	
	/**
	 * A null entry marks the separator between the default and user groups; createPopup turns it
	 * into a menu separator. Each item captures its element for the selection handler.
	 */
	public ArrayList<JMenuItem> createPopupItems(ArrayList<TeethLibraryElement> defaultItems, ArrayList<TeethLibraryElement> customItems)
	{
		ArrayList<JMenuItem> popupItemls = new ArrayList<JMenuItem>();
		
		JMenuItem menuItem;
		
		for(final TeethLibraryElement t : defaultItems)
		{
			menuItem = new JMenuItem(t.title, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_sd_teeth_32.png")));
			menuItem.addActionListener(new ActionListener() 
			{				
				@Override
				public void actionPerformed(ActionEvent e) 
				{	
					onToothItemSelected(e, t);
				}
			});
			
			popupItemls.add(menuItem);
		}		
		
		/* add separator */
		popupItemls.add(null);
	
		for(final TeethLibraryElement t : customItems)
		{
			menuItem = new JMenuItem(t.title, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_sd_teeth_32.png")));
			menuItem.addActionListener(new ActionListener() 
			{				
				@Override
				public void actionPerformed(ActionEvent e) 
				{	
					onToothItemSelected(e, t);
				}
			});
			
			popupItemls.add(menuItem);
		}
		
		return popupItemls;
	}
	
	/**
	 * Items are built from the m_DefaultShapes and m_UserShapes fields, not from the parameters.
	 */
	public void createPopup(JPopupMenu menu, ArrayList<TeethLibraryElement> defaultItems, ArrayList<TeethLibraryElement> customItems)
	{
		for(JMenuItem item : createPopupItems(m_DefaultShapes, m_UserShapes))
		{
			if(item != null)
			{
				menu.add(item);
			} else
			{
				menu.addSeparator();
			}
		}
	}	
	
	/**
	 * m_SelectedElement is stored even when no holder is found, but m_SelectedItem is then null
	 * and the listener is not notified. Notification is deferred with invokeLater so it runs after
	 * the current event finishes.
	 */
	protected void onToothItemSelected(ActionEvent e, TeethLibraryElement t)
	{	
		if(m_SelectionListener == null)
			return;
		
		m_SelectedItem = m_Map.get(t.shapeId);
		
		m_SelectedElement = t;
		
		if(m_SelectedItem != null)
		{
			SwingUtilities.invokeLater(new Runnable() 
			{			
				@Override
				public void run() 
				{
					m_SelectionListener.onSelected(t);
				}
			});
		}
		
	}
	
	/**
	 * Same flow as the popup handler, but the list dialog is hidden first when hideOnSelected is
	 * true.
	 */
	protected void onToothItemSelected(int i, TeethLibraryElement t, final boolean hideOnSelected)
	{	
		if(m_SelectionListener == null)
			return;
		
		m_SelectedItem = m_Map.get(t.shapeId);
		
		m_SelectedElement = t;
		
		if(m_SelectedItem != null)
		{
			if(hideOnSelected && m_TeethList != null)
			{
				m_TeethList.setVisible(false);
			}
			
			SwingUtilities.invokeLater(new Runnable() 
			{			
				@Override
				public void run() 
				{
					m_SelectionListener.onSelected(t);
				}
			});
		}
		
	}
	
	
	/**
	 * Returns -1 when a user entry with the same filename exists, otherwise 0. The holder is
	 * copied and given a new teeth UUID, so the library entry has its own id and later edits to
	 * the caller's holder do not reach it. The file is saved and then read back, so the map holds
	 * the same template form that a reload would produce. The element is appended before the index
	 * is written, so the index includes it.
	 */
	public int addToLibrary(TeethHolder holder, String elementTitle)
	{		
		
		if(fileAlreadyExists(elementTitle))
			return -1;
		
		
		TeethHolder  cloneHolder = holder.copy();
		cloneHolder.setTeethUUID(UUID.randomUUID());
		String id = cloneHolder.getTeethUUID().toString();
		
		TeethLibraryElement newElement = new TeethLibraryElement(id,elementTitle, TeethLibraryElement.TYPE_USER);				
		m_UserShapes.add(newElement);
		
		saveItemToTeethSet(newElement.filename, cloneHolder);
		TeethHolder teethSetModel = loadItemFromFileTeethSet(newElement.filename);
		
		saveLibraryIndex(m_UserShapes);
		m_Map.put(newElement.shapeId, teethSetModel);
		updateTeethList(m_DefaultShapes, m_UserShapes);	
		
		return 0;
	}
	
	/**
	 * Comparison is on the filename and ignores case, e.g. the title "Smile A" becomes "Smile
	 * A.xml" and clashes with an existing "smile a.xml".
	 */
	private boolean fileAlreadyExists(String title)
	{
		if(!title.endsWith(".xml"))
			title += ".xml"; 
		
		for(TeethLibraryElement item : m_UserShapes)
		{
			if(item.filename.compareToIgnoreCase(title) == 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * If the index cannot be fetched or parsed, the result is an empty list and no error is shown.
	 * Each listed file is then loaded; entries whose file fails to load are left out of the result
	 * but stay in the server index. The shapeId is taken from the loaded holder's teeth UUID, not
	 * from the index.
	 */
	private ArrayList<TeethLibraryElement> loadLibraryIndex()
	{
		ArrayList<TeethLibraryElement> index = new ArrayList<TeethLibraryElement>();
		
		LibraryXML libraryXML = null;
		
		byte[] xmlData = null;
		
		try {
			xmlData = m_App.getBaseProxy().getSysFile("smiledesign_library/smiledesign_library.xml");
		} catch (Exception e) {
			if(DEBUG)
			{
				e.printStackTrace();
			}
		}
		
		if(xmlData != null)
		{			
			try 
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(xmlData);
				libraryXML = LibraryXML.load(new BufferedInputStream(bais));
				
				ArrayList<LibraryElementXML> elementsXML = libraryXML.getItems();
				
				for(LibraryElementXML t : elementsXML)
				{
					index.add(new TeethLibraryElement(t.id, t.title, t.filename, TeethLibraryElement.TYPE_USER));
				}
				
			} catch (Exception e) 
			{
				if(DEBUG)
				{
					e.printStackTrace();
				}
				
			} 
		}
		
		ArrayList<TeethLibraryElement> overallIndex = new ArrayList<TeethLibraryElement>();
		
		for(TeethLibraryElement element : index)
		{
			try 
			{
				TeethHolder holder = this.loadItemFromFileTeethSet(element.filename);
									
				if(holder != null)
				{
					element.shapeId = holder.getTeethUUID().toString();
					
					m_Map.put(element.shapeId, holder);				
					
					overallIndex.add(element);
				}
								
			} catch (Exception e) 
			{
				if(DEBUG)
				{
					e.printStackTrace();
				}
				
			}
		}
		
		return overallIndex;
	}
	
	/**
	 * Every entry gets the title "no name" and so the filename "no name.xml".
	 */
	private ArrayList<TeethLibraryElement> getLibraryElementList(ArrayList<TeethHolder> teethList)
	{
		ArrayList<TeethLibraryElement> list = new ArrayList<TeethLibraryElement>();
		
		for(TeethHolder teeth : teethList)
		{
			list.add(new TeethLibraryElement(teeth.getUUID().toString(), "no name"));
		}
		
		return list;
	}
	
	/**
	 * Writes the index to a local temp file, uploads its bytes to the fixed index path, then
	 * deletes the temp file. Each failure is swallowed and is printed only when DEBUG is set, so
	 * the caller is never told whether the upload happened.
	 */
	public void saveLibraryIndex(ArrayList<TeethLibraryElement> index)
	{
		FileOutputStream fileOS = null;
		
		File tempFile = null;
		
		try 
		{
			tempFile = File.createTempFile("smiledesign_library", "xml");			
			
			fileOS = new FileOutputStream(tempFile);
			
			LibraryXML elements = new LibraryXML();
			
			for(TeethLibraryElement e : index)
			{						
				elements.add(e.title, e.shapeId, e.filename);				
			}
			
			LibraryXML.save(elements, new BufferedOutputStream(fileOS));
						
		} catch (IOException e)
		{
			if(DEBUG)
			{
				e.printStackTrace();
			}
			
		} finally
		{
			if(fileOS != null)
				try {
					fileOS.close();
				} catch (IOException e) 
				{
					if(DEBUG)
					{
						e.printStackTrace();
					}
				}
		}
		
		// The file is read back only after the finally block has closed the output stream.
		byte[] byteXml = null;
		try 
		{			
			byteXml = FileTools.readAsBytes(tempFile);
			m_App.getBaseProxy().saveSysFile("smiledesign_library/smiledesign_library.xml", byteXml);
			
			tempFile.delete();

		} catch (Exception e1) 
		{			
			if(DEBUG)
			{
				e1.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Saves in the full holder format through saveItemToTeethHolder, not in the template format
	 * used for library entries.
	 */
	public void saveItemToFile(String id, TeethHolder holder)
	{
		saveItemToTeethHolder(id, holder);
	}
	
	/**
	 * Returns 1 if uploading failed, after showing an error dialog, and 0 otherwise. A failure
	 * while exporting is only printed under DEBUG and does not by itself set the result.
	 */
	public int saveItemToTeethSet(String fileName, TeethHolder holder)
	{
		FileOutputStream fileOS = null;
		
		File tempFile = null;
		
		boolean showDialog = false;
		
		try 
		{
			TeethHolder  cloneHolder = holder.copy();
			
			// Works on a copy reset to the default position, so the caller's holder keeps its
			// placement and the stored template carries none.
			cloneHolder.setDefaultPosition();
			
			tempFile = File.createTempFile("smiledesign_library", "xml");			
			
			SmileDesignXML exportXML = new SmileDesignXML();
			
			exportXML.exportTeethTemplateToFile(cloneHolder, tempFile);
			
			exportXML.closeFile();
		} catch (IOException e)
		{
			if(DEBUG)
			{
				e.printStackTrace();
			}
			
		} finally
		{
			if(fileOS != null)
				try 
				{
					fileOS.close();
				} catch (IOException e) 
				{
					JOptionPane.showMessageDialog(m_Frame, 
													"Save to library failed", 
													"Error",
													JOptionPane.ERROR_MESSAGE);
					
					showDialog = true;
					
					if(DEBUG)
					{
						e.printStackTrace();
					}
					
				}
		}
		
		byte[] byteXml = null;
		try 
		{			
			
			String filePath = LIBRARY_PATH + fileName;
			
			byte b[] = new byte[0];
			// An empty file is written to the path before the real bytes are uploaded.
			m_App.getBaseProxy().saveSysFile(filePath, b);
			
			byteXml = FileTools.readAsBytes(tempFile);
			m_App.getBaseProxy().saveSysFile(filePath, byteXml);
			
			tempFile.delete();

		} catch (Exception e1) 
		{			
			if(DEBUG)
			{
				e1.printStackTrace();
			}
			
			JOptionPane.showMessageDialog(m_Frame, 
											"Save to library failed", 
											"Error",
											JOptionPane.ERROR_MESSAGE);
			
			showDialog = true;
			
		}
		
		return showDialog ? 1 : 0;
		
	}
	
	/**
	 * Moves every tooth's control point and location, and the left and right points, by minus the
	 * middle point, so they become relative to MiddlePoint; MiddlePoint itself does not move.
	 * Example: middle (100,50) and control (130,70) give (30,20). Each control is cast to Tooth,
	 * so every control in the holder must be a Tooth.
	 */
	public static void setToNormalPosition2(TeethHolder holder)
	{
		double middleX = holder.MiddlePoint.getX();
		double middleY = holder.MiddlePoint.getY();
		
		for(IControl c : holder.getControls())
		{
			Tooth t = (Tooth)c;
			
			TeethLibraryDefault.convertToothOffset2(t);
			
			t.getOffsetX();
			t.getOffsetY();
			
			double offsetX = 0;
			double offsetY = 0;
			
			double teethX = 0;
			double teethY = 0;
			
			double controlX = t.ControlPoint.getX();
			double controlY = t.ControlPoint.getY();
			
			double teethX2 = t.getLocation().getX();
			double teethY2 = t.getLocation().getY();
			
			/* move control point and tooth relative to the middle point */
			t.ControlPoint.setLocation(controlX-middleX, controlY-middleY);
			t.setLocationOnly(teethX2-middleX, teethY2-middleY);
			
		}
		
		holder.LeftPoint.setLocation(holder.LeftPoint.getX()-middleX, holder.LeftPoint.getY()-middleY);		
		holder.RightPoint.setLocation(holder.RightPoint.getX()-middleX, holder.RightPoint.getY()-middleY);	
	}		
	
	/**
	 * Exports the holder as it is, without a copy or a position reset, and uploads it to
	 * LIBRARY_PATH + id. Every failure is silent unless DEBUG is set.
	 */
	public void saveItemToTeethHolder(String id, TeethHolder holder)
	{
		FileOutputStream fileOS = null;
		
		File tempFile = null;
		
		try
		{
			tempFile = File.createTempFile("smiledesign_library", "xml");			
						
			SmileDesignXML exportXML = new SmileDesignXML();
			
			exportXML.exportTeethHolderToFile(holder, tempFile);
			
			exportXML.closeFile();
		} catch (IOException e)
		{
			
			if(DEBUG)
			{
				e.printStackTrace();
			}
			
		} finally
		{
			if(fileOS != null)
				try 
				{
					fileOS.close();
				} catch (IOException e) 
				{
					if(DEBUG)
					{
						e.printStackTrace();
					}
				}
		}
		
		byte[] byteXml = null;
		try 
		{			
			byteXml = FileTools.readAsBytes(tempFile);
			String filePath = LIBRARY_PATH + id;
			m_App.getBaseProxy().saveSysFile(filePath, byteXml);
			
			tempFile.delete();

		} catch (Exception e1) 
		{			
			if(DEBUG)
			{
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when the download fails or when parsing throws before the holder is assigned.
	 * Parse errors are swallowed even when DEBUG is set.
	 */
	public TeethHolder loadItemFromFileTeethSet(String id)
	{
		TeethHolder holder = null;
		
		SmileDesignXML exportXML = null;
		
		byte[] xmlData = null;
		
		try 
		{
			String filePath = LIBRARY_PATH + id;
			
			xmlData = m_App.getBaseProxy().getSysFile(filePath);
		} catch (Exception e) 
		{
			if(DEBUG)
			{
				e.printStackTrace();
			}
		}
		
		if(xmlData != null)
		{			
			try 
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(xmlData);
				exportXML = new SmileDesignXML();
				
				holder = exportXML.loadTeethTemplateFromFile(new BufferedInputStream(bais));
				
				String title = holder.getTeethUUID().toString();
			
			} catch (Exception e) 
			{
			} 
		}
		
		return holder;
	}
	
	/**
	 * Reads the full holder format, matching saveItemToTeethHolder, rather than the template
	 * format used for library entries.
	 */
	public TeethHolder loadItemFromFileTeethHolder(String id)
	{
		TeethHolder holder = null;
		
		SmileDesignXML exportXML = null;
		
		byte[] xmlData = null;
		
		try 
		{
			String filePath = LIBRARY_PATH + id;
			xmlData = m_App.getBaseProxy().getSysFile(filePath);
		} catch (Exception e) 
		{
			if(DEBUG)
			{
				e.printStackTrace();
			}
		}
		
		if(xmlData != null)
		{			
			try 
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(xmlData);
				exportXML = new SmileDesignXML();
				
				holder = exportXML.loadTeethHolderFromLibrary(new BufferedInputStream(bais));
			
			} catch (Exception e) 
			{
				if(DEBUG)
				{
					e.printStackTrace();
				}
				
			} 
		}
		
		return holder;
	}	
	
	/**
	 * Built only once; later library changes reach the menu only through updatePopupmenu.
	 */
	public JPopupMenu createPopup()
	{
		if(m_popupMenu==null) 
		{
			m_popupMenu = new JPopupMenu();	
			
			createPopup(m_popupMenu, m_DefaultShapes, m_UserShapes);				
		}
		
		return m_popupMenu;
	}	
	
	/**
	 * Created once, with m_Frame as owner, and filled with the current default and user lists.
	 */
	public Dialog createTeethListDialog()
	{	
		if(m_TeethList == null)
		{
			m_TeethList = new TeethSelectionListDialog(this.m_Frame);		
			m_TeethList.setTeethLibrary(this);
			updateTeethList(m_DefaultShapes, m_UserShapes);
		}
		
		return m_TeethList;
	}
	
	public TeethHolder getSelectedItem()
	{
		return m_SelectedItem;
	}
	
	/**
	 * Returns -1 when nothing is selected or when the title matches no default title. Example: a
	 * selected entry titled L_OVAL gives 2, the same preset that createDefaultList used to build
	 * it.
	 */
	public int getSelectedTeethType()
	{
		if(m_SelectedElement == null)
			return -1;
		
		TeethLibraryElement selection = m_SelectedElement;
		
		if(selection.title.equals(ResImg.L_STANDARD)) 
		{
			return 0;
		} else
		if(selection.title.equals(ResImg.L_OVAL)) 
		{
			return 2;
		} else
		if(selection.title.equals(ResImg.L_RECTANGULAR)) 
		{
			return 3;
		} else
		if(selection.title.equals(ResImg.L_TRIANGULAR)) 
		{
			return 1;
		} else
		if(selection.title.equals(ResImg.L_SQUARE)) 
		{
			return 4;
		} else
		{
			return -1;
		}
		
	}
	
	/**
	 * Only user entries are deleted, after the user confirms. The entry is removed from the map,
	 * the list and the dialog, then its server file is deleted and the index rewritten. contains
	 * uses equals(Object), which this element class does not override, so t must be the same
	 * instance held in m_UserShapes.
	 */
	public void onToothItemDelete(ActionEvent e, final TeethLibraryElement t) 
	{	
		if(t == null)
			return;
		
		int result = JOptionPane.showConfirmDialog(	m_Frame,
													null,
													ResImg.L_DELETE_DESIGN_FROM_LIBRARY+"?",
													JOptionPane.OK_CANCEL_OPTION,
													JOptionPane.QUESTION_MESSAGE
													);
		
		if(result==JOptionPane.OK_OPTION)
		{	
			if(m_UserShapes.contains(t))
			{
				m_Map.remove(t.shapeId);
				m_UserShapes.remove(t);
				
				m_TeethList.removeItem(t);
				
				deleteFile(t.filename);
				saveLibraryIndex(m_UserShapes);
			}
		}
	}
	
	/**
	 * Unlike the other server calls, errors here are always printed.
	 */
	private void deleteFile(String filename)
	{
		String filePath = LIBRARY_PATH + filename;
		byte b[] = new byte[0];
		try 
		{
			m_App.getBaseProxy().deleteSmileDesignFile(filePath);
		} catch(RemoteException rmi)
		{
			rmi.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();	
		}		
	}
	
	
	
	/**
	 * Returns null when the entry has no holder in the map or the holder has no teeth.
	 */
	public BufferedImage creatTeethImage(TeethLibraryElement element)
	{
		TeethHolder holder = m_Map.get(element.getShapeId());
		
		if(holder == null || holder.getTeeth().isEmpty()) 
			return null;
		
		return SmileDesignImageGenerator.getTeethIconImage(holder);
	}
	
	/**
	 * Forwards to the list dialog, which must already exist.
	 */
	public void setSelectedItem(String shapeId)
	{
		this.m_TeethList.setSelectedItemType(shapeId);
	}
	
	public void hide()
	{
		if(m_TeethList != null)
			m_TeethList.setVisible(false);		
	}
	
	/**
	 * Library entry: shapeId is the key into m_Map, title is shown in menus and the list, and
	 * filename is relative to LIBRARY_PATH. As a non-static inner class, every instance belongs to
	 * a TeethLibraryUI.
	 */
	public class TeethLibraryElement
	{		
		public String shapeId = new String();
		
		public String title = new String();
		
		public String filename = new String();
		
		public boolean selected = false;
		
		/**
		 * Defaults to TYPE_STANDARD; user entries are created with TYPE_USER.
		 */
		public int type = TYPE_STANDARD;
		
		public static final int TYPE_STANDARD = 1;
		
		public static final int TYPE_USER = 2;
		
		private static final boolean DEBUG = false;
		
		@Override
		public String toString() 
		{			
			return String.format("shapeId:%s,title:%s,filename:%s,type:%d", this.shapeId, this.title, this.filename, this.type);
		}
		
		/**
		 * The filename is derived as title + ".xml"; the three-string constructor takes it as
		 * given instead.
		 */
		public TeethLibraryElement (String shapeId, String title)
		{			
			this.shapeId = shapeId;
			this.title = title;
			this.filename = title + ".xml";
		}	
		
		public TeethLibraryElement (String shapeId, String title, String filename)
		{			
			this.shapeId = shapeId;
			this.title = title;
			this.filename = filename;
		}	
		
		public TeethLibraryElement (String shapeId, String title, int type)
		{
			this(shapeId, title);
			this.type = type;			
		}
		
		public TeethLibraryElement (String shapeId, String title, String filename, int type)
		{
			this(shapeId, title, filename);
			this.type = type;			
		}
		
		public void setShapeId(String shapeId) 
		{
			this.shapeId = shapeId;
		}
		
		public void setTitle(String title) 
		{
			this.title = title;
		}	
		
		/**
		 * getSelected stores the flag and gtSelected reads it back.
		 */
		public void getSelected(boolean selected) 
		{
			this.selected = selected;
		}
		
		public String getShapeId() 
		{
			return shapeId;
		}
		
		public String getTitle() 
		{
			return title;
		}
		
		public boolean gtSelected() 
		{
			return selected;
		}
		
		/**
		 * Compares shapeIds only. This overload does not replace Object.equals, so lists and maps
		 * still compare elements by identity.
		 */
		public boolean equals(TeethLibraryElement e)
		{
			return e.shapeId.equals(this.shapeId);
		}
	}
}
