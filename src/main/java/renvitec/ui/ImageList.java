package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;

import belsatec.uikit.RxSimpleImagePanel;

import ralradex.types.RxSettings;

import sellemex.types.CDecodedImage;

/**
 * Creates a single-column list of images. Each image is thumbnailed, and the column width can be changed through the control API.
 * The images can be stacks or single images.
 */
public class ImageList extends JList {
    private final ImgListModel m_listModel = new ImgListModel();
    private final ImageListCellRenderer m_renderer = new ImageListCellRenderer();    
    private ArrayList<Object> m_arrImages;
    private final Color m_BackgroundColor;
    
    public ImageList() {
        super();
        // Background color from settings, with a default value.
        m_BackgroundColor=new Color(RxSettings.getGN(200, 0xFF37373C));
        setBackground(m_BackgroundColor);
        setModel(m_listModel);
        setCellRenderer(m_renderer);
        setLayoutOrientation(JList.VERTICAL);
        setAlignmentX(JList.LEFT_ALIGNMENT);
        setAlignmentY(JList.TOP_ALIGNMENT);
        // -1 lets each row take its height from the renderer's preferred size.
        setFixedCellHeight(-1);        
    }
    
    /**
     * Sets the image list to contain the given images.
     * @param arrImages	All selected images
     */
    public void setImages(ArrayList<CDecodedImage> arrImages) {
        setImages(arrImages,true);
    }
    
    /**
     * Sets the image list to contain the given images, optionally clearing the current selection first.
     * 
     * @param arrImages	All selected images
     * @param clearSelectionFirst	Clears the currently selected images from all models
     */
    public void setImages(ArrayList<CDecodedImage> arrImages, boolean clearSelectionFirst) {
        boolean selectionChanged=false;
        if(clearSelectionFirst) clearSelection();
        if(m_arrImages!=null && m_listModel!=null) {
            int size=m_arrImages.size();
            m_arrImages=null;
            m_listModel.contentsRemoved(size-1);
        }
        m_arrImages=new ArrayList<Object>();
        // Copies the caller's list, so later changes to that list do not affect this one.
        m_arrImages.addAll(arrImages);
        
        if(m_arrImages!=null && m_arrImages.size()>0) m_listModel.contentsAdded(m_arrImages.size()-1);     
        m_renderer.setImage(null); // reset the renderer    	                
    }
    
    /**
     * Sets the image list to contain all affected images. Useful to create a thumbnail view of a stack of images.
     * @param arrImages
     */
    public void setStackedImages(ArrayList<Object> arrImages) {    	
        setStackedImages(arrImages, true);
    }
    
    /**
     * Sets the image list to contain a stack of images.
     * @param arrImages	One "stack" of images. Can be either a single image or an array of images
     * @param clearSelectionFirst	Clears the currently selected images from all models
     */
    public void setStackedImages(ArrayList<Object> arrImages, boolean clearSelectionFirst) {
        boolean selectionChanged=false;
        if(clearSelectionFirst) clearSelection();
        if(m_arrImages!=null && m_listModel!=null && m_arrImages.size()>0) {
            int size=m_arrImages.size();
            m_arrImages=null;
            m_listModel.contentsRemoved(size-1);
        }
        // Keeps the caller's list itself, so changes to it affect this list's contents.
        m_arrImages=arrImages;        
        
        if(m_arrImages!=null && m_arrImages.size()>0) m_listModel.contentsAdded(m_arrImages.size()-1);                
        m_renderer.setImage(null); // reset the renderer
    }
    
    /**
     * Returns the current size of the image list cell. The height is determined by the thumbnail synthesis.
     */
    public Dimension getCellSize() {
        return new Dimension(m_renderer.m_Width,m_renderer.m_Height);
    }
    
    /**
     * Sets the width of the cell. The height is determined by the thumbnail synthesis. 
     * @param width
     * @param height
     */
    public void setCellSize(int width, int height) {        
        m_renderer.setWidth(width);
        setFixedCellWidth(width);
        m_listModel.contentsChanged();
        
        repaint();
    }
    
    public boolean isEmpty() {
        return m_arrImages==null || m_arrImages.size()==0;
    }
    
    public Object getSelectedImage() {
        int index=getSelectedIndex();
        if(index<0) return null;
        return m_listModel.getElementAt(index);
    }
    
    /**
     * Selection is held on the image objects. This clears the flag on single images and on images
     * inside stacks.
     */
    @Override
    public void clearSelection() {
        // mark all images as deselected
        if(m_arrImages!=null) {
            for(Object o : m_arrImages) {
                if(o!=null && o instanceof CDecodedImage) {
                    ((CDecodedImage)o).setSelected(false);
                }
                else if(o!=null && o instanceof Collection) {

                    for (Object oo : (Collection<?>)o)
                    {
                    	if (oo!=null && oo instanceof CDecodedImage)
                    	{
	                        ((CDecodedImage)oo).setSelected(false);
                        }
                    }
                }
            }
        }
    }
    
    public ArrayList<Object> getCDImages() {
        return (ArrayList<Object>)m_arrImages.clone();
    }
    
    /**
     * A cell renderer that can be used to display thumbnailed images.
     */
    class ImageListCellRenderer extends RxSimpleImagePanel implements ListCellRenderer {
        int m_Width, m_Height;
        
        public ImageListCellRenderer() {
            super(true, true);
            setBackground(null); // make transparent so that backgroundColor shines through
            setPaintSelection(true);
            setOpaque(true);
        }
        
        public void setWidth(int width) {
            this.m_Width=width;       
        }
        
        @Override
        public Rectangle getBounds() {
            Insets ins=getImgInsets();            
            
            Rectangle r=super.getBounds();
            r.width=m_Width;
            return r;            
        }
        
        @Override
        public Dimension getPreferredSize() {            
            
            int height=m_Height;
            
            BufferedImage dispImg=null;
            if(m_bThumbnail && m_CDImage!=null) dispImg=m_CDImage.getImageThumbnail();
            else dispImg=m_DisplayImage;
            
            if(dispImg==null)
                return new Dimension(m_Width, height+22); // base height plus text height for cellrenderer
            else
                return new Dimension(m_Width,dispImg.getHeight()+22);
        }
        @Override
        public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
            // Values that are neither an image nor a collection get no renderer component.
            if(!(value instanceof CDecodedImage || value instanceof Collection<?>)) return null;
            
            CDecodedImage img=null;
            
            if(value instanceof CDecodedImage) img=(CDecodedImage)value;
            else if(value instanceof Collection<?>) {
                // Any collection must actually be an ArrayList, otherwise this cast throws.
                @SuppressWarnings("unchecked")
                ArrayList<Object> arrCollection=(ArrayList<Object>)value;
                if(arrCollection.size()<1) {
                    this.m_CDImage=null;
                    return this;
                }
                // Shows the middle image of a stack. For example, a stack of 5 shows index 2.
                img=(CDecodedImage)arrCollection.get(arrCollection.size()/2); // stacks center
                img.setShowStackFigure(true);
            }
            
            
            int currentID=0, imgID=0;
            if(m_CDImage!=null) {
                currentID=m_CDImage.getImageID();
                imgID=img.getImageID();
            }            
            
            // Reloads the image only when its ID differs from the one already shown.
            if(m_CDImage==null || currentID!=imgID) super.setImage(img);
            
            BufferedImage dispImg=null;
            if(m_bThumbnail && m_CDImage!=null) dispImg=m_CDImage.getImageThumbnail();
            else dispImg=m_DisplayImage;            
            
            int previousWidth=getBounds().width;
            // Uses the viewport's visible width when scrolled, not the full list width.
            m_Width=list.getWidth();
            if(list.getParent() instanceof JViewport) {
                m_Width=((JViewport)list.getParent()).getExtentSize().width;
            }
            
            // compensate for margins
            Insets ins=getImgInsets();
            m_Width-=ins.left+ins.right;
            
            // discard the old thumbnail if the width has changed
            if(m_PreviousSize.width!=m_Width || (dispImg!=null && dispImg.getWidth()!=m_Width)) {
                dispImg=null;
            }
                        
            if(dispImg==null && m_Width>0 && m_CDImage!=null) {
                m_PreviousSize.width=m_Width;
                int maxThumbnailWidth=m_Width;
                double maxThumbnailSize=m_CDImage.getCImage().getMaxThumbnailSize();
                // For example, with a maximum of 200 on an 800x400 image, zoom = min(0.25, 0.5) =
                // 0.25. Since that is below 1, the thumbnail width is capped at 200.
                double zoom=Math.min(maxThumbnailSize/m_CDImage.getWidth(), maxThumbnailSize/m_CDImage.getHeight());
                
                int maxWidth=img.getWidth();
                if(zoom<1.0) maxWidth=(int)maxThumbnailSize;
                if(m_Width>maxWidth) maxThumbnailWidth=maxWidth;
                
                // Passes 9999 as the height so that width is the only real limit.
                dispImg=makeDisplayImage(maxThumbnailWidth, 9999);
                
                if(dispImg!=null) {  
                    if(m_bThumbnail && img!=null) img.setImageThumbnail(dispImg);
                    else m_DisplayImage=dispImg; // not in thumbnail mode
                    // width of thumbnail
                    int w = dispImg.getWidth();
                    // height of thumbnail
                    int h = dispImg.getHeight();
                }
            }
                        
            if(dispImg!=null)
                m_Height = dispImg.getHeight();
            else
                m_Height = 10; // allow getPreferredSize to be correct for first row
                                        
            return this;
        }
    }
    // cell model class
    private class ImgListModel extends AbstractListModel {
        public Object getElementAt(int index) {
            if(m_arrImages==null) return null;
            return m_arrImages.get(index);
        }
        
        public int getSize() {
            if(m_arrImages==null) return 0;
            return m_arrImages.size();
        }
       
        public void elementAdded(int index) {
            fireIntervalAdded(this,index,index);
        }
        
        public void elementChanged(int index) {
            fireContentsChanged(this,index,index);
        }
        
        public void contentsChanged() {
            if(m_arrImages!=null) this.fireContentsChanged(this,0,m_arrImages.size()-1);
        }
        
        public void contentsRemoved(int lastIndex) {
            if(lastIndex>=0) this.fireIntervalRemoved(this,0,lastIndex);
        }
        
        public void contentsAdded(int lastIndex) {
            // Always fires for the whole current list, whatever lastIndex is.
            if(m_arrImages!=null) this.fireIntervalAdded(this,0,m_arrImages.size()-1);
        }
    }
}
