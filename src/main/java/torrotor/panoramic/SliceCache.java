/*
 * Keeps one process-wide store of computed volume slices keyed by slice id, plus a separate super
 * slice, with writes and lookups guarded by the private lock object. addCachedSlice first measures
 * the stored data and empties the map once it passes CACHE_MAX_SIZE megabytes, then stores the
 * slice only if cacheNeeded allows it. getCachedSlice returns the first stored slice of the
 * requested type whose options ops.isGood accepts, or null.
 */
package torrotor.panoramic;

import torrotor.panoramic.VolumeSliceData.VolumeSliceDataType;

/**
 * Caching of slices
 */
public class SliceCache
{
	protected java.util.HashMap<Integer, VolumeSliceData> m_hashSliceData = null;
	protected VolumeSliceData m_superSlice = null;
	private Object m_hashSliceDataObj = null;
	private int m_size = 0;
	/**
	 * A limit in whole megabytes, compared with the truncated m_size from calcSize.
	 */
	public final int CACHE_MAX_SIZE = 512;
	public SliceCache()
	{
		m_hashSliceData = new java.util.HashMap<Integer, VolumeSliceData>();
		this.m_hashSliceDataObj = new Object();
	}
	
	/**
	 * Counts each element as two bytes and assumes every row of m_Data2 is as long as its first
	 * row. The result is truncated to whole MB: 1,000,000 elements give 2,000,000 bytes, which is
	 * 1 MB. It relies on its caller holding the lock.
	 */
	public void calcSize() 
	{
		int val = 0;
		for( VolumeSliceData item : this.m_hashSliceData.values())
		{
			if (item.m_Data != null)
			{
				val += item.m_Data.length;
			}
	        
	        if (item.m_Data2 != null && item.m_Data2.length > 0)
	        {
	        	val += item.m_Data2.length * item.m_Data2[0].length;
	        }

		}
		m_size = (val * 2) / (1024*1024);
	}
	
	public void printCachedSlicesState() 
	{
		System.out.println("SliceCacheState: " + this.m_hashSliceData.size() +" slices cached, cache size " + this.m_size + " MB");
	}
	
	public void addCachedSuperSlice(VolumeSliceData vsd)
	{
		synchronized(m_hashSliceDataObj)
		{
			this.m_superSlice = vsd;
		}
	}
	/**
	 * The slice cache is currently disabled.
	 */
	public boolean cacheNeeded() 
	{
		return false;
    }
	
	public void addCachedSlice(VolumeSliceData vsd)
	{
		synchronized(m_hashSliceDataObj)
		{
			calcSize();
			// The map is emptied all at once rather than evicting single entries, and only before
			// an add.
			if (m_size > CACHE_MAX_SIZE)
			{
				m_hashSliceData.clear();
			}
			if (cacheNeeded())
			{
			
				m_hashSliceData.put(new Integer(vsd.m_Id), vsd);
				System.out.println("SP::addCachedSlice slice:   " + vsd.m_Options.m_Slice + "    " + vsd.m_Type);
				printCachedSlicesState();
			}
			else
			{
				System.out.println("SP::addCachedSlice SKIPPED slice:   " + vsd.m_Options.m_Slice + "    " + vsd.m_Type);
			}
			
		}
	}
	

	/**
	 * Returns a list of keys which are slices of specified type
	 */
	public java.util.LinkedList<Object> getCachedSlicesKeys(VolumeSliceDataType aType)
	{
		// Holds the slice ids as boxed Integers, in the map's iteration order.
		java.util.LinkedList<Object> retList = new java.util.LinkedList<Object>(); 
		for( VolumeSliceData item : this.m_hashSliceData.values())
		{
			if(item != null && item.m_Type == aType)
				retList.add(new Integer(item.m_Id));
		}
		return retList;
	}

	public VolumeSliceData getCachedSlice(VolumeSlicerOptions ops, VolumeSliceDataType type)
	{		
		// Only plain SLICE requests consult the super slice. getCachedSuperSlice returns null, so
		// these requests fall through to the map scan.
		if(type == VolumeSliceDataType.SLICE)
		{ 
			VolumeSliceData superCache = this.getCachedSuperSlice(ops, type);
			if(superCache != null)
			{
				System.out.println("SP::getCachedSlice - Found in super cache");
				return superCache;
			}
		}
		synchronized(m_hashSliceDataObj)
		{
			for( VolumeSliceData item : this.m_hashSliceData.values())
			{
				if (item != null && item.m_Type == type && ops.isGood(item.m_Options))
				{
					System.out.println("SP::getCachedSlice - Found in cache");
					return item;
				}
			}
		}
        System.out.println("SP::getCachedSlice NOT Found in cache");
		return null;
	}
	
	public VolumeSliceData getCachedSuperSlice(VolumeSlicerOptions ops, VolumeSliceDataType type)
	{
		return null;
	}
	
	public void clearSliceCache()
	{
		synchronized (m_hashSliceDataObj) 
		{
			System.out.println("clearSliceCache ");
			m_hashSliceData.clear();
			printCachedSlicesState();
		}
	}
	// Lazily created singleton
	private static final class InstanceHolder
	{
	    private static final SliceCache instance = new SliceCache();
	}

	/**
	 * The holder class is initialised on the first call, and the JVM's class initialisation
	 * ensures the single instance is created once, even across threads.
	 */
	public static SliceCache getInstance()
	{
	    return InstanceHolder.instance;
	}
}
