/*
 * Wraps a Material record as a serializable value: the constructor copies its name, brand, unit
 * volume and ID, and converts its numeric material type into a MaterialGroupType. Equality and
 * hashCode both rest only on the material ID, so two wrappers built from records with the same ID
 * are equal and hash alike.
 */
package sytavio.materials;

import java.io.Serializable;

import sytavio.enums.MaterialGroupType;

import evronia.typesg.Material;

public class AMaterial implements Serializable
{
    static final long serialVersionUID = 2L;
    private String m_Name;
    private String m_Brand;
    private int    m_UnitVolume; 
    private int    m_MaterialID;
    private MaterialGroupType m_MaterialGroup;    
    /**
     * Kept after the fields are copied because getDataSheetUrl reads the URL from it on each call.
     */
    private Material m_Material;
  
    public boolean equals(Object obj)
    {
        // A null argument or another type fails instanceof, so equals returns false rather than
        // throwing.
        if(!(obj instanceof AMaterial)) 
            return false; 
        
        return m_MaterialID == 
               (((AMaterial)obj).m_MaterialID);
    }

    public int hashCode()
    {
        return m_MaterialID;
    }

    public String getDataSheetUrl()
    {
        return m_Material.getDatasheetUrl();
    }

    public int getMaterialID()
    {
        return m_MaterialID;
    } 
 
    public MaterialGroupType getGroupID()
    {
        return m_MaterialGroup;
    } 
   
 
    public AMaterial(Material material)
    {
    	m_MaterialGroup = MaterialGroupType.fromInt(
                                  material.getMaterialType());
        m_Name          = material.getProductName();
        m_Brand         = material.getBrand();
        m_UnitVolume    = material.getUnitVolume();
        m_MaterialID    = material.getMaterialID();
        
        m_Material      = material;
    }
 
    public String getName()
    {
        return m_Name;
    }

    public String getBrand()
    {
        return m_Brand;
    }

    public int getUnitVolume()
    {
        return m_UnitVolume;
    }


}
