/*
 * Caches the bytes of voxel files by name: getVoxelBytes asks the DatabaseController for the file,
 * loads its bytes once through a static helper, and serves later requests for the same name from
 * the cache.
 */
package belsatec.tools;

import java.util.Hashtable;

import ralradex.tools.Obfuscator;

public class STLSplitter {
    private Hashtable<String,byte[]> m_VoxCache = new Hashtable<>();
    private DatabaseController m_DatabaseController;
    
    public STLSplitter(DatabaseController dbc) {
        this.m_DatabaseController = dbc;
    }
    
    public byte[] getVoxelBytes(String voxelFileName){
        if (m_VoxCache.containsKey(voxelFileName)) {
            return m_VoxCache.get(voxelFileName);
        } else {
            byte[] voxBytes = Obfuscator.getCryptedFileAsByteArray(m_DatabaseController.getVoxFile(voxelFileName));
            // A null result is not stored, so the next call for that name tries the load again.
            if (voxBytes != null) m_VoxCache.put(voxelFileName, voxBytes);
            return voxBytes;
        }
        
    }
}
