/*
 * Describes an image and its placement: x and y offsets, a rotation angle about a settable
 * rotation point, a scale, the pixels as a BufferedImage, and an integer type tag.
 */
package renvitec.smiledesign.interfaces;

import java.awt.image.BufferedImage;

public interface IImage {

    /**
     * Values for getType and setType; these two are the only type constants declared here.
     */
    public static final int TYPE_FACE = 0;
    public static final int TYPE_INTRA = 1;

    public double getOffsetX();

    public double getOffsetY();

    public void setOffsetX(double offsetX);

    public void setOffsetY(double offsetY);

    public double getRotationAngle();

    public void setRotationAngle(double rotationAngle);

    public double getScale();

    public void setScale(double scale);

    public double getRotationPointX();

    public double getRotationPointY();

    public void setRotationPoint(double x, double y);

    public BufferedImage getImage();

    public int getType();

    public void setType(int type);

    public void cleanup();
}
