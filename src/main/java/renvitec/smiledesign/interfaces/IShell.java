/*
 * Describes one working unit of a project and extends IScalable with a stored rotation angle,
 * scale, width, height and caliber. It keeps IImage entries, one of them selected by index,
 * together with their thumbnails. It also holds a list of IControl objects, a SmileArea and two
 * TeethHolder instances, one of which is returned by getTeethHolderIntra.
 */
package renvitec.smiledesign.interfaces;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;

public interface IShell extends IScalable {
   public double getRotateAngle();

    public void setRotateAngle(double angle);

    public double getScale();
    public void setScale(double scale);

    public void setWidth(double width);

    public double getWidth();

    public void setHeight(double height);

    public double getHeight();

    /**
     * Returns Object although setParent takes an IProject, so callers must cast the result.
     */
    public Object getParent();

    public void setParent(IProject project);

    public void setCaliber(double caliber);

    public double getCaliber();

    public void addImage(IImage image);

    public IImage getSelectedImage();

    /**
     * Selects an image by index; getSelectedImage, getSelectedImageThumb and getSelectedIndex
     * report the selection.
     */
    public void setSelectedImage(int indx);

    public int getImageCount();
    public BufferedImage getSelectedImageThumb();
    public ArrayList<BufferedImage> getImageThumbs();

    public Object getId();

    public ArrayList<IControl> getControls();

    public int getSelectedIndex();
    public void addControls(IControl control);
    public SmileArea getSmileArea();
    public TeethHolder getTeethHolder();
    public void removeControl(IControl control);

    public IImage getImage(int indx);
    public BufferedImage getImageThumb(int indx);
    public void cleanup();
    public TeethHolder getTeethHolderIntra();
}
