package torrotor.renderer;

/**
 * Rendering parameters
 */
public class RendererRendParams {

    public int m_minZ;
    public int m_maxZ;
    public int m_sizeX; /* Size of volume in x */
    public int m_sizeY; /* Size of volume in y */
    public int m_sizeZ; /* Size of volume in z */

    public double m_pixelSize; /* Size of pixels in mm */
    public int m_panthickness; /* Thickness of panorama in slices */
    public int m_panWidth;
    public int m_panHeight;
    public boolean m_preview;

    public int m_rendMode;
    public boolean m_sliceData;

    public RendPreset m_preset =  new RendPreset();
    
    
    
    public RendererRendParams() {
       // The render mode is the preset mode plus two. A new preset has mode 0, so this gives 2.
       // Later changes to m_preset.mode do not update m_rendMode.
       m_rendMode = m_preset.mode+2;
    }



}
