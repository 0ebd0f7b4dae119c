package torrotor.renderer.attributes;

import java.awt.Color;

import torrotor.ui.Vec3;

/**
 * The values of a textured plane in the 3D view: its corner in millimetres and in voxels and its
 * height and width edge vectors.
 */
public class TexturePlaneAttr extends Attr {

    private Color m_Color;
    private Vec3 m_CornerInMM;
    private Vec3 m_CornerInVoxels;
    private Vec3 m_UnitHeight;
    private Vec3 m_UnitWidth;

    /**
     * Constructs the attribute with its colour, corner (taken for both millimetres and voxels),
     * height edge and width edge.
     */
    public TexturePlaneAttr(String _name, Color _color, Vec3 _corner, Vec3 _unitHeight, Vec3 _unitWidth) {
        super(_name);
        m_Color = _color;
        set(_corner, _corner, _unitHeight, _unitWidth);
    }

    /**
     * Sets the corner in millimetres and in voxels, the height edge and the width edge.
     */
    public void set(Vec3 _cornerInMM, Vec3 _cornerInVoxels, Vec3 _unitHeight, Vec3 _unitWidth) {
        m_CornerInMM = _cornerInMM;
        m_CornerInVoxels = _cornerInVoxels;
        m_UnitHeight = _unitHeight;
        m_UnitWidth = _unitWidth;
    }

    public Color getColor() {
        return m_Color;
    }

    public Vec3 getCornerInMM() {
        return m_CornerInMM;
    }

    public Vec3 getCornerInVoxels() {
        return m_CornerInVoxels;
    }

    public Vec3 getUnitHeight() {
        return m_UnitHeight;
    }

    public Vec3 getUnitWidth() {
        return m_UnitWidth;
    }
}
