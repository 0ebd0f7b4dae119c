package sellemex.tools;

public class TriangleModelVoxelizer
{
}
