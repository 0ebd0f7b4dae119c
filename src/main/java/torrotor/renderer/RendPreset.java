/*
 * RendPreset holds a named, serializable set of rendering settings: mode, brightness, contrast,
 * threshold, transparency, gamma, smoothing and a pseudo-color table seeded from PseudoColors
 * defaults. Callers read and change values through plain getters and setters, none of which
 * validates a value or updates another field. valuesToString summarizes five of the integer
 * settings on one line.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import sellemex.tools.PseudoColors;

public class RendPreset implements Serializable{

   private static final long serialVersionUID = 1L;

   public String m_Name;
   
   public String getName() {
      return m_Name;
   }

   public void setName(String m_Name) {
      this.m_Name = m_Name;
   }

   BufferedImage bi;
   int mode;
   boolean smoothing = false;

   // values
   int threshold = 1200, brightness = 2000,
      contrast = 3000;
   double gamma = 1.0;
   int transparency = 2;
   boolean overlay = false; // image overlay
   int threshold2 = -1, transparency2 = 0;
   Color overlay_color;
   boolean voibox = false;
   boolean xplane = false, yplane = false, zplane = false;
   boolean hidelines = false;
   boolean perspective = false;
   boolean builtin = true;
   
   public void setMode(int mode) {
      this.mode = mode;
   }
   public int getMode() {
      return mode;
   }

   /**
    * setPointArray stores the caller's array reference as given, so later changes to that array
    * show through here.
    */
   Point2D[] pointArray = PseudoColors.getDefaultPseudoPointsFor3D();
   public void setPointArray(Point2D[] pointArray) {
      this.pointArray = pointArray;
   }
   /**
    * points stays null until setPoints is called, so getPoints returns null before then.
    */
   double[] points;
   public void setPoints(double[] points) {
      this.points = points;
   }
   public double[] getPoints() {
      return points;
   }
   
   public void setThreshold(int threshold) {
      this.threshold = threshold;
   }
   public int getThreshold() {
      return this.threshold;
   }
   public void setTransparency(int transparency) {
      this.transparency = transparency;
   }
   public int getTransparency() {
      return this.transparency;
   }
   public void setBrightness(int brightness) {
      this.brightness = brightness;
   }
   public int getBrightness() {
      return this.brightness;
   }
   public void setContrast(int contrast) {
      this.contrast = contrast;
   }
   public int getContrast() {
      return this.contrast;
   }

   /**
    * getColorArray hands out this same array, so a caller that edits its entries changes the
    * preset's colors.
    */
   Color[] colorArray = PseudoColors.getDefaultPseudoColors();
   public Color[] getColorArray() {
      return colorArray;
   }
   public void setColorArray(Color[] colorArray) {
      this.colorArray = colorArray;
   }
   
   
   public boolean getSmoothing () {
      return smoothing;
   }
   public void setSmoothing(boolean smoothing) {
      this.smoothing=smoothing;
   }
   public double getGamma () {
      return gamma;
   }
   public void setGamma(double gamma) {
      this.gamma=gamma;
   }
   public boolean getBuiltin() {
      return builtin;
   }

   public void setBuiltin(boolean builtin) {
      this.builtin = builtin;
   }
   /**
    * With the default values (mode 0), this yields "mode: 0, B: 2000, C: 3000 T: 1200 Tran: 2"
    * followed by two spaces.
    */
   public String valuesToString(){
      return String.format("mode: %d, B: %d, C: %d T: %d Tran: %d  ", getMode(), getBrightness(),getContrast(), getThreshold(),getTransparency()) ;
   }
}
