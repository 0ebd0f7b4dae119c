/*
 * Defines the selectable render modes with their display names and icon files. All three are lined
 * up by position, so index i means the same mode in each.
 */
package torrotor.ui;

import java.util.Vector;

import javax.swing.ImageIcon;

import torrotor.res.ResImg3D;

public enum RenderMode {
    REND_NOREND, REND_AUTOFOCUS, REND_MIP, REND_XRAY, REND_XRAY_SHADED, REND_COMBO, REND_SHINY, REND_SURFACE, REND_BW_XRAY, REND_SOFT_TISSUE;

    static String[] preset_names = new String[]{
        "Slice",
        "Slice Autofocus",
        ResImg3D.L_REND_MODE_MIP,
        ResImg3D.L_REND_MODE_XRAY,
        ResImg3D.L_REND_MODE_XRAY_SHADED,
        ResImg3D.L_REND_MODE_COMBO,
        ResImg3D.L_REND_MODE_SHINY,
        ResImg3D.L_REND_MODE_SURFACE,
        ResImg3D.L_REND_MODE_BW_XRAY,
        ResImg3D.L_REND_MODE_SOFT_TISSUE,
    };
    
    static String[] preset_images = new String[]{
        "i_rend_preset_slice.png",
        "i_rend_preset_af.png",
        "i_rend_preset_0.png",
        "i_rend_preset_1.png",
        "i_rend_preset_2.png",
        "i_rend_preset_3.png",
        "i_rend_preset_4.png",
        "i_rend_preset_5.png",
        "i_rend_preset_6.png",
        "i_rend_preset_7.png",
    };


    public static String[] getStrings(){
        // Returns the shared array itself, so callers see and can alter the same names.
        return preset_names;
    }
    
    /**
     * Maps a list index back to a mode: 2 gives REND_MIP, and any index outside 0 to 9, including
     * -1, falls back to REND_NOREND.
     */
    public static RenderMode fromIndex(int index) {
        RenderMode[] arr = RenderMode.values();
        if(index > -1 && index < arr.length) {
            return arr[index];
        }
        return REND_NOREND;
    }
    
    public static Vector<ImageIcon> getIcons(){
        
        Vector<ImageIcon> icons = new Vector();
        
        if(preset_names != null){
            
            // Icons are loaded in array order, so icon i pairs with name i and mode ordinal i.
            for(int i=0; i<preset_images.length; i++){
               icons.add(ResImg3D.loadIcon(preset_images[i]));
            }
        }
        
        return icons;
    }
}
