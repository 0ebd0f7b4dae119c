/*
 * Holds menu items in a hashtable keyed by their integer id and hands out unused ids. The static
 * unmangle XOR-decodes a stream in memory with a repeating key, and the private mangle applies the
 * same XOR to write a file. Because XOR undoes itself, one key serves both directions, and
 * getMangleKey rebuilds the same key on every run from a fixed seed. writeOutMenus prints each
 * item that has button text.
 */
package sytavio.menus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public final class ProgressMenus
{
	private Hashtable<Integer,DentalMenuItem> m_Menus;
	
	public ProgressMenus()
	{
		m_Menus = new Hashtable<Integer,DentalMenuItem>(2000, 0.75f);
	}

	public Enumeration elements()
	{
		return m_Menus.elements();
	}
	
	/**
	 * Searches upward from size+1 for an unused id. With ids 1, 2 and 4 stored, size is 3 and 4 is
	 * taken, so 5 is returned.
	 */
	public int getFreeID()
	{
		int freeID = m_Menus.size()+1;
	
		while(m_Menus.containsKey( new Integer(freeID)))
		{
			freeID += 1;
		}
		return freeID;	
	}
	
	public boolean containsMenu(DentalMenuItem menu )
	{
		// Matches by value, scanning every entry, unlike the lookups by id.
		return m_Menus.containsValue( menu );
	}
	
	public void addMenu(DentalMenuItem menu )
	{
		// An item whose id is already present replaces the earlier entry.
		m_Menus.put( new Integer(menu.getID()), menu );
	}
	
	public void removeMenu(DentalMenuItem menu )
	{
		m_Menus.remove( new Integer(menu.getID()) );
	}
	
	public DentalMenuItem getMenu(int id)
	{
		DentalMenuItem menu =  m_Menus.get( new Integer(id) );
		if(menu == null)
		{
			System.out.println("Missing menu " + id);
		}
		return menu;
	}

	/*
	 * XORs the stream content with the key and writes it to dr_menus_mangled.xml
	 */
    private void mangle(InputStream is, byte[] key )
    {
        try
        {
            int nLen = is.available(); 
            byte[] arr = new byte[nLen];
            
            is.read(arr);
            is.close();
            
            int keyLen = key.length;
            
            for(int i=0;i < nLen ;++i)
            {
                arr[i] ^= key[ i%keyLen ];
            }
            
            OutputStream outS = new FileOutputStream(new File("dr_menus_mangled.xml") );
            outS.write(arr);
            outS.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    static InputStream unmangle(InputStream is, byte[] key )
    {
        try
        {
            int nLen = is.available(); 
            byte[] arr = new byte[nLen];
            
            int nRead = 0;
            // read may return fewer bytes than requested, so it is repeated until the available
            // count is filled.
            while(nRead < nLen)
            {
            	nRead += is.read(arr,nRead,nLen-nRead);
            } 
            
            is.close();
            
            int keyLen = key.length;
            
            for(int i=0;i<(int)nLen;++i)
            {
                // Byte i is XORed with key byte i mod key length; with a 1024-byte key, byte 1030
                // uses key byte 6. Any exception is printed and yields null.
                arr[i] = (byte)((int)arr[i] ^ (int)key[ i%keyLen ]);
            }
            
            return new ByteArrayInputStream(arr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    private byte[] getMangleKey()
    {
    	int len = 1024;
        byte[] key = new byte[len];
    
        Random rand = new Random(412569823L);
        for(int i=0;i < len;++i)
        {
        	// nextInt() % 256 lies between -255 and 255; subtracting 128 and casting to byte keeps
        	// only the low 8 bits.
        	key[i] = (byte)((rand.nextInt() % 256) - 128);
        }
        
        return key;
    }


	public void dump()
	{
		Enumeration e = m_Menus.keys();
		while(e.hasMoreElements())
		{
			Object keyObj = e.nextElement();
			DentalMenuItem dmi = m_Menus.get(keyObj);
		}
	}
	
	public void writeOutMenus( PrintStream ps)
	{
		// One table is shared by every writeOutMenu call, and items are printed in hashtable
		// enumeration order, not id order.
		Hashtable menus = new Hashtable();
		
		Enumeration e = m_Menus.keys();
		
		while(e.hasMoreElements())
		{
			Object keyObj = e.nextElement();
			DentalMenuItem dmi = m_Menus.get(keyObj);

			if(dmi.getButtonText() != null)
			{
				ps.println("button: " + dmi.getButtonText() );
				dmi.writeOutMenu(menus, ps, 1);
				ps.println();
			}
		}
	}
}
