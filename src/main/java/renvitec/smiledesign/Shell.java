/*
 * Holds one shell's images, a thumbnail list kept at matching positions, its controls, the
 * selected image position, a rotation angle and a caliber value. Images added here must be
 * LayerImage instances, since thumbnails, searching, sorting and cleanup cast to that type. The
 * parent is typed Object but is cast to Project when all images are rotated; the shell then
 * refreshes the UI through the project's SmileDesignUI. Project assigns m_Index to match the
 * shell's list position and calls setParent, setSelectedImage and cleanup as shells are loaded,
 * selected or removed.
 */
package renvitec.smiledesign;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IProject;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

public class Shell implements IShell
{
    /**
     * Last angle passed to setRotateAngle or either scalableRotate; it is stored as given, not
     * accumulated.
     */
    private double m_Angle;
    
    protected double m_Width;
    protected double m_Height;
    protected double m_Caliber;

    /**
     * Holds whatever was passed to the constructor until setParent replaces it; the rotate-all
     * methods require it to be a Project.
     */
    protected Object m_Parent;
    /**
     * Images and thumbnails share positions: each add, delete and remove method updates both
     * lists, so position i in one matches position i in the other.
     */
    private final ArrayList<IImage> m_Images;
    private final ArrayList<BufferedImage> m_ImageThumbs;
    /**
     * Identity object. By default it is a fresh Object, so each shell's id is distinct until setId
     * replaces it.
     */
    private Object m_Id;
    private int m_Index = 0;
    
    private final ArrayList<IControl> m_Controls;
    /**
     * Holds a position in m_Images, not a decoded image ID; deleting the last remaining image sets
     * it to -1.
     */
    private int m_SelectedImageId;
    /**
     * One-way flag: this class offers no way to clear it.
     */
    private boolean m_Modified = false;
    private boolean m_Loaded = false;
    
    
    public Shell(Object parent)
    {
        m_Id = new Object();
        m_Images = new ArrayList<>();
        m_ImageThumbs = new ArrayList<>();
        m_Controls = new ArrayList<>();
        m_SelectedImageId = 0;
        m_Parent = parent;
    }
    
    @Override
    public double getRotateAngle()
    {
        return getAngle();
    }
    
    /**
     * Rotates only the selected image and triggers no UI refresh, unlike scalableRotate, which
     * rotates every image and redraws.
     */
    @Override
    public void setRotateAngle(double angle)
    {
        setAngle(angle);
        LayerImage selImage = (LayerImage)getSelectedImage();
        if (selImage != null)
            selImage.scalableRotate(angle);
    }
    
    @Override
    public void setWidth(double width)
    {
        m_Width = width;
    }
    
    @Override
    public double getWidth()
    {
        return m_Width;
    }
    
    @Override
    public void setHeight(double height)
    {
        m_Height = height;
    }
    
    @Override
    public double getHeight()
    {
        return m_Height;
    }
    
    @Override
    public IImage getSelectedImage()
    {
        return getImage(m_SelectedImageId);
    }
    
    @Override
    public Object getParent()
    {
        return m_Parent;
    }
    
    @Override
    public void setParent(IProject parent)
    {
        m_Parent = parent;
    }

    /**
     * Stores the value and pushes it to each control of the three caliber-aware kinds. The checks
     * run in order, so a control matching an earlier type never reaches a later branch; other
     * controls are left unchanged.
     */
    @Override
    public void setCaliber(double value)
    {
        m_Caliber = value;
        
        for (IControl control : m_Controls)
        {
            if (control instanceof AbstractControlWithPoints)
            {
                AbstractControlWithPoints ctrl = (AbstractControlWithPoints)control;
                ctrl.setCaliber(m_Caliber);
            }
            else
            if (control instanceof TeethHolder)
            {
                TeethHolder ctrl = (TeethHolder)control;
                ctrl.setCaliber(m_Caliber);
            }
            else
            if (control instanceof TeethHolderController)
            {
                TeethHolderController ctrl = (TeethHolderController)control;
                ctrl.setCaliber(m_Caliber);
            }
        }
    }

    @Override
    public double getCaliber()
    {
        return m_Caliber;
    }

    /**
     * Has no bounds check, unlike getImageThumb, so an empty list or a selection of -1 throws
     * IndexOutOfBoundsException.
     */
    @Override
    public BufferedImage getSelectedImageThumb()
    {
        return m_ImageThumbs.get(m_SelectedImageId);
    }
    
    @Override
    public ArrayList<BufferedImage> getImageThumbs()
    {
        return m_ImageThumbs;
    }

    @Override
    public void addImage(IImage image)
    {
        addImage(image, false);
    }
    
    /**
     * Null is ignored. The image must be a LayerImage with a decoded image, and the thumbnail is
     * built from its display image. With selectImage true the new last position becomes the
     * selection, for example position 3 when three images were present before.
     */
    public void addImage(IImage image, boolean selectImage)
    {
        if (image != null)
        {
            m_Images.add(image);
            BufferedImage bmp = null;
            CDecodedImage decImage = ((LayerImage)image).getDecodedImage();
            if (decImage.getCImage().isThumbnail())
            {
                bmp = decImage.getDisplayImage(true);
                System.out.println("Shell::addImage thumn: is isThumbnail " + bmp.getWidth() + "," + bmp.getHeight());
                ImageTools.createRoundIconImage(bmp, 100);
            }
            else// full image
            {
                bmp = decImage.getDisplayImage(true);
                System.out.println("Shell::addImage thumn: is full image " + bmp.getWidth() + "," + bmp.getHeight());
                ImageTools.createRoundIconImage(bmp, 100);
            }
            
            m_ImageThumbs.add(bmp);
            if (selectImage)
                m_SelectedImageId = m_Images.size() - 1;
        }
    }
    
    public void addImage(LayerImage image, BufferedImage thumb)
    {
        addImage(image, thumb, false);
    }
    
    /**
     * A supplied thumbnail is used as is; a null one is generated from the original image, so the
     * thumbnail list stays as long as the image list.
     */
    public void addImage(LayerImage image, BufferedImage thumb, boolean selectImage)
    {
        if (image != null)
        {
            m_Images.add(image);
            if (thumb != null)
                m_ImageThumbs.add(thumb);
            else
            {
                BufferedImage bmp = null;
                bmp = ImageTools.createRoundIconImage(image.getOriginalImage(), 100);
                m_ImageThumbs.add(bmp);
            }
            if (selectImage)
                m_SelectedImageId = m_Images.size() - 1;
        }
    }
    
    @Override
    public void setSelectedImage(int imageId)
    {
        if (imageId > -1 && imageId < m_Images.size())
        {
            m_SelectedImageId = imageId;
            
            LayerImage layerImage = (LayerImage)getSelectedImage();
            if (layerImage != null)
                SmileDesignDB.dumpCImageInfo(layerImage.getDecodedImage().getCImage());
        }
        else
        {
            m_SelectedImageId = 0;
        }
    }

    @Override
    public Object getId()
    {
        return m_Id;
    }
    
    public void setId(Object id)
    {
        m_Id = id;
    }
    
    public int getIndex()
    {
        return m_Index;
    }
    
    public void setIndex(int index)
    {
        m_Index = index;
    }
    
    @Override
    public ArrayList<IControl> getControls()
    {
        return m_Controls;
    }

    @Override
    public void setScale(double value)
    {
        
    }

    @Override
    public double getScale()
    {
        return 0.0;
    }

    @Override
    public int getImageCount()
    {
        return m_Images.size();
    }

    @Override
    public int getSelectedIndex()
    {
        return m_SelectedImageId;
    }
    
    @Override
    public void addControls(IControl control)
    {
        if (control != null)
        {
            m_Controls.add(control);
        }
    }

    /**
     * Returns the first SmileArea in control order, or null; any later ones are ignored.
     */
    @Override
    public SmileArea getSmileArea()
    {
        SmileArea result = null;
        ArrayList<IControl> controls = getControls();
        for (IControl control : controls) 
        {
            if (control instanceof SmileArea) 
            {
                result = (SmileArea)control;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Prefers the teeth holder's center and falls back to the smile area location, returning null
     * when neither yields a point. The result is a new Point2D, so changing it does not move the
     * control's own point.
     */
    public Point2D getSmileLocation()
    {
        Point2D pnt = null;
        TeethHolder holder = getTeethHolder();
        if (holder != null)
        {
            pnt = holder.getTeethCenterLocation();
            if (pnt != null)
                return new Point2D.Double(pnt.getX(), pnt.getY());
        }
        SmileArea smileArea = getSmileArea();
        if (smileArea != null)
        {
            pnt = smileArea.getLocation();
            if (pnt != null)
                return new Point2D.Double(pnt.getX(), pnt.getY());
        }
        
        return pnt;
    }

    @Override
    public TeethHolder getTeethHolder()
    {
        TeethHolder result = null;
        ArrayList<IControl> controls = getControls();
        for (IControl control : controls) 
        {
            if (control instanceof TeethHolder) 
            {
                result = (TeethHolder)control;
                break;
            }
        }
        return result;
    }
    
    /**
     * Swaps out the first TeethHolder. The new holder is appended at the end whether or not one
     * was found, and the result is what the removal reported.
     */
    public boolean replaceTeethHolder(TeethHolder holder)
    {
        TeethHolder teethHolder = null;
        ArrayList<IControl> controls = getControls();
        for (IControl control : controls) 
        {
            if (control instanceof TeethHolder) 
            {
                teethHolder = (TeethHolder)control;
                break;
            }
        }
        boolean res = m_Controls.remove(teethHolder);
        m_Controls.add(holder);
        return res;
    }
    
    public IImage getIntraImage()
    {
        for (IImage image : m_Images) 
        {
            if (image.getType() == IImage.TYPE_INTRA)
                return image;
        }
        return null;
    }
    
    /**
     * Position of the first intra image, or -1 when there is none.
     */
    public int getIntraImageId()
    {
        for (int i = 0; i < m_Images.size(); i++)
        {
            IImage image = m_Images.get(i);
            if (image.getType() == IImage.TYPE_INTRA)
                return i;
        }
        return -1;
    }
    
    /**
     * Returns the first face-type image. When no image is marked face, the last image is returned
     * instead, so the result is null only for an empty shell.
     */
    public IImage getFaceImage()
    {
        if (m_Images.isEmpty())
            return null;
        
        for (IImage image : m_Images) 
        {
            if (image.getType() == IImage.TYPE_FACE)
                return image;
        }
        return m_Images.get(m_Images.size() - 1);
    }
    
    public ArrayList<LayerImage> getFaceImages()
    {
        ArrayList<LayerImage> result = new ArrayList<>();
        for (IImage image : m_Images) 
        {
            if (((LayerImage)image).getType() == IImage.TYPE_FACE)
                result.add((LayerImage)image);
        }
        return result;
    }
    
    /**
     * An attributeValue below 1 returns every intra image. Otherwise only intra images whose
     * parent photo ID attribute equals it are kept; for example, 7 keeps images tagged 7 and skips
     * untagged ones.
     */
    public ArrayList<LayerImage> getIntraImages(int attributeValue)
    {
        ArrayList<LayerImage> result = new ArrayList<>();
        for (IImage image : m_Images) 
        {
            LayerImage lImage = (LayerImage)image;
            if (image.getType() == IImage.TYPE_INTRA)
            {
                if (attributeValue < 1)
                {
                    result.add(lImage);
                }
                else 
                {
                    ImageAttrib imageAttrib = lImage.getDecodedImage().getCImage().getAttrib(CImage.AT_SMILEDESIGN_PARENT_PHOTO_ID);
                    if (imageAttrib != null && imageAttrib.getIntValue() == attributeValue)
                        result.add((LayerImage)image);
                }
            }
        }
        return result;
    }
    
    /**
     * Returns false and changes nothing when indexOf does not find the image.
     */
    public boolean removeImage(IImage image)
    {
        // The image and its thumbnail are removed together so both lists keep matching positions.
        int index = m_Images.indexOf(image);
        if (index < 0)
            return false;
        m_Images.remove(index);
        m_ImageThumbs.remove(index);
        return true;
    }
    
    /**
     * Controls not in the list are ignored. If the control has a ControlWithPointsController, that
     * controller is unregistered before the control leaves the list.
     */
    @Override
    public void removeControl(IControl control)
    {
        if (m_Controls.contains(control))
        {
            IController controller = control.getContoller();
            if (controller != null && controller instanceof ControlWithPointsController)
            {
                ControlWithPointsController ctrl = (ControlWithPointsController)controller;
                ctrl.unregister();
            }
            m_Controls.remove(control);
        }
    }

    
    /**
     * Replaces src's alpha with the mask's per-pixel values and keeps its color channels. The mask
     * must be at least as wide and tall as src, and src needs an alpha channel for the change to
     * show.
     */
    public void applyGrayscaleMaskToAlpha(BufferedImage src, BufferedImage mask) 
    {
        int width = src.getWidth();
        int height = src.getHeight();
        // Both pixel arrays are read row by row with stride width, so index i names the same pixel
        // in each.
        int[] srcData = src.getRGB(0, 0, width, height, null, 0, width);
        int[] maskData = mask.getRGB(0, 0, width, height, null, 0, width);

        for (int i = 0; i < srcData.length; i++) 
        {
            int argb = srcData[i];

            // The mask's lowest (blue) byte is shifted into the alpha channel;
            // for a grayscale mask every color component holds the same value
            int alpha = maskData[i] << 24;

            // Clear alpha and replace
            argb &= 0x00FFFFFF;
            argb |= alpha;

            srcData[i] = argb;
        }
        // One call writes every pixel back into src in place.
        src.setRGB(0, 0, width, height, srcData, 0, width);
    }
    
    @Override
    public void scalableScale(double angle)
    {
        
    }

    /**
     * Rotates every image to the same angle, then refreshes the view. The parent must be a Project
     * whose UI is set, or the casts and calls fail.
     */
    @Override
    public void scalableRotate(double angle)
    {
        setAngle(angle);

        for (IImage image : m_Images)
        {
            LayerImage layerImage = (LayerImage)image;
            layerImage.scalableRotate(getAngle());
        }
        ((Project)m_Parent).m_Parent.updateViewControl();
        ((Project)m_Parent).m_Parent.updateUI();
    }
    
    /**
     * Same as the single-argument form, but rotates around the given center; the images receive
     * the raw angle, which equals the stored one.
     */
    @Override
    public void scalableRotate(double angle, double centerX, double centerY)
    {
        setAngle(angle);
        for (IImage image : m_Images)
        {
            LayerImage layerImage = (LayerImage)image;
            layerImage.scalableRotate(angle, centerX, centerY);
        }
        ((Project)m_Parent).m_Parent.updateViewControl();
        ((Project)m_Parent).m_Parent.updateUI();
    }
    
    @Override
    public void scalableTranslate(double dx, double dy)
    {
        
    }
    
    /**
     * Returns null for any position outside the list instead of throwing; getSelectedImage relies
     * on this when the selection is -1.
     */
    @Override
    public IImage getImage(int index)
    {
        IImage image = null;
        if (index > -1 && index < m_Images.size())
        {
            image = m_Images.get(index);
        }
        return image;
    }
    
    public double getAngle()
    {
        return m_Angle;
    }
    
    public void setAngle(double angle)
    {
        m_Angle = angle;
    }

    @Override
    public BufferedImage getImageThumb(int index)
    {
        if (index > -1 && index < m_ImageThumbs.size())
        {
            return m_ImageThumbs.get(index);
        }
        return null;
    }
    
    public ArrayList<IImage> getImages()
    {
        return m_Images;
    }
    
    /**
     * Removes the image and its thumbnail together, then clamps the selection to the new last
     * position. For example, selection 3 of four images drops to 2; an emptied shell leaves it at
     * -1. An out-of-range index removes nothing but still clamps.
     */
    public void deleteImage(int imageIndex)
    {
        if (imageIndex > -1 && imageIndex < m_Images.size())
        {
            m_Images.remove(imageIndex);
            m_ImageThumbs.remove(imageIndex);
        }
        
        if (m_SelectedImageId > m_Images.size() - 1)
        {
            m_SelectedImageId = m_Images.size() - 1;
        }
    }
    
    /**
     * Deletes only the first image whose decoded image ID matches. Breaking out right after the
     * delete stops the for-each loop from going on over the changed list, which would throw
     * ConcurrentModificationException.
     */
    public void deleteImageWithId(int decImageId)
    {
        int index = 0;
        for (IImage image : m_Images)
        {
            LayerImage layerImage = (LayerImage)image;
            if (layerImage.getDecodedImage().getImageID() == decImageId)
            {
                deleteImage(index);
                break;
            }
            index++;
        }
    }
    
    /**
     * Removes only the first TeethHolder; the break after remove avoids the
     * ConcurrentModificationException that continuing the for-each loop would raise.
     */
    public void removeTeethHolder()
    {
        ArrayList<IControl> controls = getControls();
        for (IControl control : controls)
        {
            if (control instanceof TeethHolder)
            {
                controls.remove(control);
                break;
            }
        }
    }
    
    /**
     * Uses the same single-removal pattern for the first SmileArea.
     */
    public void removeSmileArea()
    {
        ArrayList<IControl> controls = getControls();
        for (IControl control : controls)
        {
            if (control instanceof SmileArea)
            {
                controls.remove(control);
                break;
            }
        }
    }
    
    /**
     * Cleans each non-null control, then each non-null image, and clears each list after its pass.
     */
    @Override
    public void cleanup()
    {
        if (m_Controls != null)
        {
            for (IControl control : m_Controls)
            {
                if (control != null)
                {
                    control.cleanup();
                }
            }
            m_Controls.clear();
        }
        if (m_Images != null)
        {
            for (IImage image : m_Images)
            {
                if (image != null)
                {
                    ((LayerImage)image).cleanup();
                }
            }
            m_Images.clear();
        }
    }

    /**
     * Compares decoded image IDs, not object identity, and stops at the first match.
     */
    public boolean contains(CDecodedImage decImage)
    {
        int index = 0;
        for (IImage image : m_Images)
        {
            LayerImage layerImage = (LayerImage)image;
            if (layerImage.getDecodedImage().getImageID() == decImage.getImageID())
            {
                System.out.println("Shell[" + index + "] + contains image ID: " + decImage.getImageID());
                return true;
            }
            index++;
        }
        return false;
    }
    
    /**
     * Returns the first TeethHolder whose getType() returns 1, skipping holders of any other type,
     * or null when none matches.
     */
    @Override
    public TeethHolder getTeethHolderIntra()
    {
        TeethHolder result = null;
        ArrayList<IControl> controls = getControls();
        for (IControl control : controls) 
        {
            if (control instanceof TeethHolder) 
            {
                if (((TeethHolder)control).getType() == 1)
                {
                    result = (TeethHolder)control;
                    break;
                }
            }
        }
        return result;
    }
    
    public void setModified()
    {
        m_Modified = true;
    }
    
    public boolean isModified()
    {
        return m_Modified;
    }
    
    public boolean isLoaded()
    {
        return m_Loaded;
    }
    
    public void setLoaded(boolean value)
    {
        m_Loaded = value;
    }
}
