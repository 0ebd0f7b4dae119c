package sellemex.types;

public class ProFaceImage extends SurfaceModel
{
}
