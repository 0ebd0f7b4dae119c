/*
 * Shows proface overlays as rows in an object browser and keeps each row, its Overlay and the
 * stored image comment in step. updateProfaces builds the rows from a map of elements. Each row
 * carries an eye button and a comment field, plus a grouped transparency slider. The widget
 * callbacks look up the map by row id, change the Overlay and send it to the parent UI through
 * updateProfaceOverlay with a mode number. updateProfaceButtonStates and resetProfaces work the
 * other way, from Overlays to the existing rows. Comment edits are also saved onto the matching
 * CImage through the module's imaging proxy.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;

import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

public class ProfaceObjectBrowserGroup extends ObjectSelectionGroup
{
    private AbstractUI m_ParentUI;
    private ImageController m_ImageController;
    /**
     * Elements keyed by the id that is also their row id; set only by a non-empty updateProfaces,
     * so a null or empty update leaves the previous map in place.
     */
    private HashMap<Integer, ProfaceElement> m_ProfaceElements;
    /**
     * Bit flags of an Overlay's enabled value: 1 means shown in 2D and 2 means shown in 3D;
     * FLAG_VISIBLE is both bits, 3.
     */
    public static final int FLAG3D = 2;
    public static final int FLAG2D = 1;
    public static final int FLAG_VISIBLE = 3;
    
    public ProfaceObjectBrowserGroup(ImageController imageController, AbstractUI ui, String uiKey, int maxWidth)
    {
        super(ui.getDialogOwner(), maxWidth, Color.WHITE);
        m_ImageController = imageController;
        m_ParentUI = ui;
        // m_UIKey is inherited; Constant3D.keyOfSurfaceScan on it decides whether the mode 1 and
        // FLAG2D overlay updates are sent.
        m_UIKey = uiKey;
    }

    @Override
    protected void createToolPanels()
    {
        // Header row titled with the proface label, without a color button or checkbox.
        m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
        m_ToolElement.showColorButton(false);
        m_ToolElement.showCheckBox(false);
        m_ToolElement.createToolPanel(ResImg3D.L_PROFACE);
        m_ToolPanel.add(m_ToolElement.getBasePanel());
        m_BasePanel.add(m_ToolPanel);
    }
    
    /**
     * Updates profaces
     * 
     * @param proFaceElements
     */
    public void updateProfaces(HashMap<Integer, ProfaceElement> proFaceElements)
    {
        // Null or empty input replaces the groups with an empty map and rebuilds the browser with
        // no rows.
        if (proFaceElements == null || proFaceElements.size() == 0)
        {
            m_ElementGroups = new HashMap<>();
            updateElements(false, false);
            return;
        }
        m_ProfaceElements = proFaceElements;
        
        String key = "ProFaces";
        Vector<ObjectSelectionElement> proFaceGroup = new Vector<ObjectSelectionElement>();

        // Rows are created in the map's iteration order.
        for (Integer id : m_ProfaceElements.keySet())
        {
            // Get ObjectElements
            Overlay overlay = m_ProfaceElements.get(id).getOverlay();

            // Only overlays of type 1 get a row; all other types are skipped.
            if (overlay.getType() == 1)
            {
                ObjectSelectionElement element1 = new ObjectSelectionElement(this, m_MaxWidth);
                element1.showDeleteButton(false);
                element1.showEyeButton(true);
                element1.allowPanelSelecting(false);
                element1.showCheckBox(false);
                element1.showCommentField(true);
                element1.setCommentText(m_ProfaceElements.get(id).getComment());
                // Profaces transparency slider
                ObjectSelectionElement element2 = new ObjectSelectionElement(this, m_MaxWidth);
                // The slider spans 0 to 100 and starts at transparency times 100, so 0.4 shows as
                // 40; multiplier 1 stops the percent pattern from multiplying again, which would
                // show 4000 %.
                DecimalFormat df = new DecimalFormat("##0 %");
                df.setMultiplier(1);
                element2.createImageSliderElementPanel(id, m_ProfaceElements.get(id).getIcon(), 0, 100, (int)(overlay.getTransparency()*100),
                        40, "Transparency", df, 1);
                element2.setParentElement(element1);
                element2.allowPanelSelecting(false);
                
                
                String elementStr;
                String dateTime = m_ProfaceElements.get(id).getDateTime();                
                // The label is the text before the first space of the date-time, or "ProFace" when
                // that is null or blank.
                if (dateTime == null || dateTime.trim().length() < 1)
                {
                    elementStr = "ProFace";
                }
                else
                {
                    elementStr = dateTime.split(" ")[0];
                }                
                
                // An overlay enabled in 2D or 3D is set to both (1 or 2 becomes 3, 0 stays 0), so
                // one eye button controls both views.
                if ((overlay.getEnabled() & FLAG2D) == FLAG2D || (overlay.getEnabled() & FLAG3D) == FLAG3D)
                {
                    overlay.setEnabled(FLAG_VISIBLE);
                }
                
                Vector<ObjectSelectionElement> temp2 = new Vector<ObjectSelectionElement>();
                temp2.add(element2);
                element1.setGroupedElements(temp2);
                element1.createBasicElementPanel(id, elementStr, new Color(overlay.getColor()));
                element1.setEyeButtonSelected((overlay.getEnabled() == FLAG_VISIBLE));
                proFaceGroup.add(element1);

            }
        }
        // All rows go under one group key, replacing any earlier group stored under it.
        m_ElementGroups.put(key, proFaceGroup);
        // Update the whole browser tree
        updateElements(false, false);
    }
    
    /**
     * Updates Profaces button states and values to their correct states
     */
    public void updateProfaceButtonStates()
    {
        // Pushes overlay values into the existing rows without rebuilding them; it does nothing
        // until updateProfaces has stored elements.
        if (m_ProfaceElements == null || m_ProfaceElements.size() == 0 || m_ElementGroups == null)
        {
            return;
        }
        
        for (Integer id : m_ProfaceElements.keySet())
        {
            Overlay overlay = m_ProfaceElements.get(id).getOverlay();
            boolean isSelected = false;
            if (overlay.getEnabled() == FLAG_VISIBLE)
            {
                isSelected = true;
            }            
            int transparencyValue = (int)(overlay.getTransparency()*100);
            int colorValue = overlay.getColor();
            Color color = new Color(colorValue);
            
            Iterator entries = m_ElementGroups.entrySet().iterator();
            while (entries.hasNext())
            {
                Vector<ObjectSelectionElement> oseVector = (Vector<ObjectSelectionElement>) ((Map.Entry) entries.next()).getValue();
                for (ObjectSelectionElement ose : oseVector)
                {
                    // Rows are found by comparing the row id with the overlay id, so a row is
                    // found only when its map key equals the overlay id; the slider is the row's
                    // first grouped element.
                    if (ose.getId() == overlay.getOverlayID())
                    {
                        ObjectSelectionElement transparencySlider = ose.getGroupedElements().get(0);
                        transparencySlider.setSliderValue(transparencyValue);
                        ose.setEyeButtonSelected(isSelected);
                        ose.setElementColor(color);
                        ose.setCommentText(m_ProfaceElements.get(id).getComment());
                    }
                }
            
            }
            
        }
    }

    /**
     * Hides all profaces and updates their overlays
     */
    public void resetProfaces()
    {
        if (m_ProfaceElements == null || m_ProfaceElements.size() == 0 || m_ElementGroups == null)
        {
            return;
        }
        
        for (Integer id : m_ProfaceElements.keySet())
        {
            Overlay overlay = m_ProfaceElements.get(id).getOverlay();
            // Clears both visibility bits; for keys that are not surface scan a FLAG2D update is
            // sent before the mode 0 update.
            overlay.setEnabled(0);
            Iterator entries = m_ElementGroups.entrySet().iterator();
            while (entries.hasNext())
            {
                Vector<ObjectSelectionElement> oseVector = (Vector<ObjectSelectionElement>) ((Map.Entry) entries.next()).getValue();
                for (ObjectSelectionElement ose : oseVector)
                {
                    if (ose.getId() == overlay.getOverlayID())
                    {
                        ose.setEyeButtonSelected(false);
                        
                        if (!Constant3D.keyOfSurfaceScan(m_UIKey))
                            m_ParentUI.updateProfaceOverlay(FLAG2D, overlay, true);
                        m_ParentUI.updateProfaceOverlay(0, overlay, true);
                    }
                }
                
            }            
        }  
    }
    
    @Override
    protected void elementSelected(int id)
    {
    }

    @Override
    protected void deleteSelected()
    {
        // Delete only deselects the header row; no element is removed.
        m_ToolElement.setSelected(false);
    }

    @Override
    protected void deleteElement(int id)
    {
    }
    
    @Override
    protected void elementColorChanged(int id, Color c)
    {
        Overlay overlay = m_ProfaceElements.get(id).getOverlay();
        // Packs the color as 0xRRGGBB without alpha; for example, (255, 128, 0) becomes 0xFF8000,
        // and it is then sent as a mode 3 update.
        overlay.setColor(((c.getRed()&0xFF) << 16) |
                ((c.getGreen()&0xFF) << 8) |
                (c.getBlue()&0xFF));
        m_ParentUI.updateProfaceOverlay(3, overlay, false);
    }
    
    @Override
    protected void sliderValueChanged(int id, int value)
    {
        // Value to float
        Overlay overlay = m_ProfaceElements.get(id).getOverlay();
        // Scales the slider's 0 to 100 range to a transparency of 0.0 to 1.0, so 25 becomes 0.25,
        // and sends it as a mode 2 update.
        double v = ((double)value)/100;
        overlay.setTransparency(v);
        m_ParentUI.updateProfaceOverlay(2, overlay, false);
    }    
    
    @Override
    protected void colorOfSelectedChanged(Color c)
    {
    }
    
    @Override
    protected void onElementProperties(int id)
    {
        
    }
    
    @Override
    public void toolDoubleClicked()
    {
    	super.toolDoubleClicked();
    	
        // After the inherited double-click handling, the parent recomputes the browser size.
        m_ParentUI.updateObjectBrowserSize();
    }
    
    @Override	
    protected void eyeSelected(int imageID, boolean selected)
    {
        Overlay overlay = m_ProfaceElements.get(imageID).getOverlay();
        
        // Eye on sets both bits and eye off clears them all; surface scan keys skip the mode 1
        // update, and the mode 0 update is always sent.
        if (selected)
            overlay.setEnabled(FLAG_VISIBLE);
        else
            overlay.setEnabled(0x0);
    
        if(!Constant3D.keyOfSurfaceScan(m_UIKey))
        	m_ParentUI.updateProfaceOverlay(1, overlay, selected);
        m_ParentUI.updateProfaceOverlay(0, overlay, selected);
    }

	@Override
	protected void commentValueChanged(int elementId, String comment)
	{
		// The comment is stored on the element and then saved on the CImage whose id equals the
		// overlay's pf image id.
		m_ProfaceElements.get(elementId).setComment(comment);
		updateComment( m_ProfaceElements.get(elementId).getOverlay().getPfImageID(), comment);
	}
	
	private void updateComment(int pfId, String comment)
	{
		CImage cImage = null;
		LinkedList<ImageInfo> copy = null;
		
		try
		{
			// Walks a copy of the module's image list and loads each image through the proxy.
			// Every image whose id matches has attribute 2 replaced by the comment and is saved,
			// since the loop does not stop at the first match. A failure on one image is printed
			// and the loop moves on.
			copy = new LinkedList<ImageInfo>(m_ParentUI.m_Img3DModule.m_CTImages);
		  
			Iterator<ImageInfo> iiIterator = copy.iterator();
		  
			while (iiIterator.hasNext())
			{
			    ImageInfo ii = iiIterator.next();
			    try
			    {
			        cImage = null;
			        cImage = m_ParentUI.m_Img3DModule.m_ImagingProxy.getCImage(ii, false, true);
			        if(cImage.getImageID() == pfId)
			        {
			        	cImage.replaceAttribute(2, comment);
			        	  
				        try
						{
			        		m_ParentUI.m_Img3DModule.m_ImagingProxy.updateImage(cImage);
						}
						catch (Exception e)
						{
							System.out.println("ProfaceObjectBrowserGroup:updateComment() - Failed to update CImage comment (CImage_id=" + String.valueOf(cImage.getImageID()) + ")" + " - " + e.getMessage());
						}
			        }
			    }
			    catch (Exception e)
			    {
					System.out.println("ProfaceObjectBrowserGroup:updateComment() - Failed to get CImage (CImage_id=" + (cImage != null ? String.valueOf(cImage.getImageID()) : "null") + ") - " + e.getMessage());
			    }
			}
		}
		catch (Exception e)
		{
			System.out.println("ProfaceObjectBrowserGroup:updateComment() - Failed to get m_CTImages - " + e.getMessage());
		}
		
	}
	
	/**
	 * One proface row's data: its overlay, the icon shown by its slider, the date-time text used
	 * for its label, and an editable comment.
	 */
	public static class ProfaceElement
	{
	    private Overlay m_Overlay;
	    private ImageIcon m_ImageIcon;
	    private String m_DateTime;
	    private String m_Comment;
	    
	    public ProfaceElement(Overlay mOverlay, ImageIcon mImageIcon, String mDateTime, String mComment)
	    {
	        m_Overlay = mOverlay;
	        m_ImageIcon = mImageIcon;
	        m_DateTime = mDateTime;
	        m_Comment = mComment;
	    }
	    
	    public Overlay getOverlay()
	    {
	        return m_Overlay;
	    }
	    
	    public ImageIcon getIcon()
	    {
	        return m_ImageIcon;
	    }
	    public String getDateTime()
	    {
	        return m_DateTime;
	    }
	    public String getComment()
	    {
	        return m_Comment;
	    }
	    public void setComment(String comment)
	    {
	    	m_Comment=comment;
	    }
	}  
	
}
