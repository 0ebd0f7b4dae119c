/*
 * Plain mutable holder of a volume's position, size, pixel size, jaw and program values; toString
 * prints position, size and pixel size.
 */
package sellemex.types;

public class VolumePosition
{
	public double pixelSize;
	public int sizeX,sizeY,sizeZ;
	public int posX,posY,posZ;
	public int jawShape,jawSize;
	public int program,programMain,programSub;
	public int magnification;
	
	@Override
	public String toString()
	{
		return String.format("VolumePosition: POS(%d,%d,%d) SIZE(%d,%d,%d) Pixel:%fmm",
				posX,posY,posZ,
				sizeX,sizeY,sizeZ,
				pixelSize);
	}
}
