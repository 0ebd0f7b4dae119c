/*
 * Keeps one shared, lazily loaded list of all materials fetched through a dental record proxy, and
 * answers lookups by group or by ID from it. connectViaProxy must run before the first lookup;
 * until the list loads, lookups give an empty list or null. Once loaded, the list is never fetched
 * again, even after a new proxy is connected.
 */
package sytavio.materials;

import java.util.LinkedList;

import sytavio.enums.MaterialGroupType;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.Material;

public final class MaterialsMgr 
{
    private static LinkedList<Material> m_Materials;
    private static IDentalRecordProxy m_IDentalRecordProxy;
  
    public static void connectViaProxy(IDentalRecordProxy proxy)
    {
        m_IDentalRecordProxy = proxy;
    }

    private MaterialsMgr()
    {}
    
    // Loads the material list once; failures leave it unloaded.
    private static void getMaterials()
    {
        try
        {
            // Any exception leaves the field null, so the next lookup retries the fetch.
            if(m_Materials==null&&m_IDentalRecordProxy!=null) 
                m_Materials = m_IDentalRecordProxy.selectMaterials();
        }
        catch(Exception exc)
        {}
    }
    
    public static LinkedList getMaterialsInGroup(MaterialGroupType groupID)
    {
        getMaterials();
        LinkedList<AMaterial> list = new LinkedList<AMaterial>();
        
        if(m_Materials==null) return list;
        
        for(Material m : m_Materials)
        {
            // Matches the raw type number against groupID.intValue(), and builds a new wrapper for
            // each match.
            if(m.getMaterialType()==groupID.intValue())
            {
                list.add(new AMaterial(m));                
            }
        }
        return list;
    }
   
    public static AMaterial getAMaterial(int materialID)
    {
        getMaterials();
        if(m_Materials==null) return null;
        
        for(Material m : m_Materials)
        {
            if(m.getMaterialID()==materialID)
            {
                return new AMaterial(m);                
            } 
        }
        return null;
    }
    
    /**
     * Returns the cached Material itself rather than a wrapper.
     */
    public static Material getMaterial(int materialID)
    {
        getMaterials();
        if(m_Materials==null) return null;
        
        for(Material m : m_Materials)
        {
            if(m.getMaterialID()==materialID)
            {
                return m;                
            } 
        }
        return null;
    }
}
