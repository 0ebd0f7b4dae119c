/*
 * Contract for a 3-D voxel source: grid sizes, voxelizing resolution, offsets and scale, and byte
 * buffers of voxel data.
 */
package sellemex.tools;

public interface IVoxelSource {

	int getVoxelizingRes();
	int getSizeX();
	int getSizeY();
	int getSizeZ();
    double getVoxelizingOffsetX();
    double getVoxelizingOffsetY();
    double getVoxelizingOffsetZ();
    double getVoxelingScale();

	byte[] load3DData(byte[] pixel);
	byte[] getVoxelData();
	
}
