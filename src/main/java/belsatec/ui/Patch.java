/*
 * Holds two corner points, a size, a softness, a type code and a mirror flag in package-visible
 * fields, all set once by the constructor.
 */
package belsatec.ui;

public class Patch {

    int x1;
    int y1;
    int x2;
    int y2;
    int size;
    int softness;
    int type;
    boolean mirrored;

    public Patch(int px1, int py1, int px2, int py2, int sz, int sth, int dt, boolean mir) {
        x1 = px1;
        y1 = py1;
        x2 = px2;
        y2 = py2;
        size = sz;
        softness = sth;
        type = dt;
        mirrored = mir;
    }

}
