package torrotor.ui;

import javax.vecmath.Tuple3d;

/**
 * A 3D vector of doubles, used for points and directions in volume coordinates.
 * add, sub, scale and transform return new vectors and leave this one as it is;
 * normalize scales this vector to unit length and returns it.
 */
public class Vec3 {

    public double x;
    public double y;
    public double z;

    /**
     * Constructs the zero vector.
     */
    public Vec3() {
    }

    /**
     * Constructs a vector from its components.
     */
    public Vec3(double _x, double _y, double _z) {
        x = _x;
        y = _y;
        z = _z;
    }

    /**
     * Constructs a copy of another vector.
     */
    public Vec3(Vec3 _v) {
        this(_v.x, _v.y, _v.z);
    }

    /**
     * Constructs a vector from a vecmath point or vector.
     */
    public Vec3(Tuple3d _t) {
        this(_t.x, _t.y, _t.z);
    }

    /**
     * Sets the components.
     */
    public void set(double _x, double _y, double _z) {
        x = _x;
        y = _y;
        z = _z;
    }

    /**
     * Returns this + v.
     */
    public Vec3 add(Vec3 _v) {
        return new Vec3(x + _v.x, y + _v.y, z + _v.z);
    }

    /**
     * Returns this - v.
     */
    public Vec3 sub(Vec3 _v) {
        return new Vec3(x - _v.x, y - _v.y, z - _v.z);
    }

    /**
     * Returns this vector times a factor.
     */
    public Vec3 scale(double _f) {
        return new Vec3(x * _f, y * _f, z * _f);
    }

    /**
     * Returns this vector scaled per component.
     */
    public Vec3 scale(double _fx, double _fy, double _fz) {
        return new Vec3(x * _fx, y * _fy, z * _fz);
    }

    /**
     * Returns the dot product of this and v.
     */
    public double dot(Vec3 _v) {
        return x * _v.x + y * _v.y + z * _v.z;
    }

    /**
     * Returns the cross product a x b.
     */
    public static Vec3 crossProduct(Vec3 _a, Vec3 _b) {
        return new Vec3(_a.y * _b.z - _a.z * _b.y,
                        _a.z * _b.x - _a.x * _b.z,
                        _a.x * _b.y - _a.y * _b.x);
    }

    /**
     * Returns the length of this vector.
     */
    public double len() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Scales this vector to length 1 (a zero vector stays as it is) and returns it.
     */
    public Vec3 normalize() {
        double l = len();
        // A zero vector is left unchanged rather than divided by 0, which would give NaN
        // components.
        if (l > 0) {
            x /= l;
            y /= l;
            z /= l;
        }
        return this;
    }

    /**
     * Returns the angle between this and v in radians, from 0 to pi.
     */
    public double angle(Vec3 _v) {
        double l = len() * _v.len();
        // If either vector has length 0, the angle is taken as 0 instead of NaN.
        if (l == 0) {
            return 0;
        }
        double c = dot(_v) / l;
        // Rounding can push c slightly past ±1, for example for parallel vectors. acos would then
        // return NaN.
        return Math.acos(Math.max(-1.0, Math.min(1.0, c)));
    }

    /**
     * Returns v rotated by angle (radians) about this vector as the axis, counter-clockwise
     * when looking against the axis (right-hand rule).
     */
    public Vec3 transform(Vec3 _v, double _angle) {
        double l = len();
        // With a zero axis there is no rotation, so a copy of v is returned.
        if (l == 0) {
            return new Vec3(_v);
        }
        // The Rodrigues formula needs a unit axis.
        Vec3 k = scale(1.0 / l);
        double c = Math.cos(_angle);
        double s = Math.sin(_angle);
        // Rodrigues: v c + (k x v) s + k (k.v)(1 - c)
        Vec3 kxv = crossProduct(k, _v);
        return _v.scale(c).add(kxv.scale(s)).add(k.scale(k.dot(_v) * (1 - c)));
    }

    /**
     * Returns the components as "x, y, z" with two decimals.
     */
    public String toStringShort() {
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.2f, %.2f, %.2f", x, y, z);
    }

    /**
     * Vectors with the same components are equal.
     */
    @Override
    public boolean equals(Object _o) {
        if (!(_o instanceof Vec3)) {
            return false;
        }
        Vec3 v = (Vec3) _o;
        // Components are compared exactly, with no tolerance.
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "Vec3(" + x + ", " + y + ", " + z + ")";
    }
}
