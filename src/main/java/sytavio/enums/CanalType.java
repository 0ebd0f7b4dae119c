/*
 * Four canal positions numbered 0 to 3, with distal first; the private constructor lets only this
 * class create them.
 */
package sytavio.enums;

public final class CanalType extends EnumeratedType {
    private static final long serialVersionUID = 2L;

    private CanalType(int value) {
        super(value);
    }

    public static final CanalType DISTAL = new CanalType(0);
    public static final CanalType MESIAL = new CanalType(1);

    public static final CanalType BUCCAL = new CanalType(2);
    public static final CanalType LINGUAL = new CanalType(3);
}
