/*
 * Mutable holder of nine double values, for position, deltas and pitch/roll/yaw, with no behaviour
 * of its own.
 */
package torrotor.module;

class FingerPos {
    double x;
    double y;
    double z;
    double dx;
    double dy;
    double dz;
    double pitch;
    double roll;
    double yaw;

    FingerPos() {
        super();
    }
}
