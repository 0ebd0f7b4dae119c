/*
 * Keeps a list of model-change listeners and sends them ModelChangeEvent3D events built from a
 * mode code plus an optional name and on/off state; subclasses call the protected fire methods to
 * notify listeners. Two static helpers stand apart from the listener logic: one packs a triangle
 * mesh into a binary STL byte array, and the other derives a non-negative int from
 * System.nanoTime.
 */
package torrotor.panoramic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.event.EventListenerList;
import javax.vecmath.Point3f;

import belsatec.implant.ModelChangeListener;

import torrotor.event.ModelChangeEvent3D;

public abstract class OverlayController {

        /**
         * EventListenerList keeps a flat array of (listener class, listener) pairs, and every fire
         * method below relies on that pair layout.
         */
        private EventListenerList m_EventListeners = new EventListenerList();
        
        public void addModelChangeListener(ModelChangeListener ml) {
                m_EventListeners.add(ModelChangeListener.class, ml);
        }
        
        public void removeModelChangeListener(ModelChangeListener ml) {
                m_EventListeners.remove(ModelChangeListener.class, ml);
        }
        
        /**
         * Walks the pair array from the end in steps of two, so the most recently added listener
         * is notified first; each even slot holds the class key and the slot after it holds the
         * listener.
         */
        protected void fireModelChangeEvent(int mode) {
                ModelChangeEvent3D evnt = new ModelChangeEvent3D(this, mode);
                Object[] listeners = m_EventListeners.getListenerList();
        
                for (int i = listeners.length-2; i>=0; i-=2) {
                        if (listeners[i]==ModelChangeListener.class) {
                                ((ModelChangeListener) listeners[i+1]).modelChangePerformed(evnt);
                        }
                }
        }
        
        protected void fireModelChangeEvent(int mode, String name) {
                ModelChangeEvent3D evnt = new ModelChangeEvent3D(this, mode, name);
                Object[] listeners = m_EventListeners.getListenerList();
        
                for (int i = listeners.length-2; i>=0; i-=2) {
                        if (listeners[i]==ModelChangeListener.class) {
                                ((ModelChangeListener) listeners[i+1]).modelChangePerformed(evnt);
                        }
                }
        }
        
        protected void fireModelChangeEvent(int mode, boolean state) {
                ModelChangeEvent3D evnt = new ModelChangeEvent3D(this, mode, state);
                Object[] listeners = m_EventListeners.getListenerList();
        
                for (int i = listeners.length-2; i>=0; i-=2) {
                        if (listeners[i]==ModelChangeListener.class) {
                                ((ModelChangeListener) listeners[i+1]).modelChangePerformed(evnt);
                        }
                }
        }
        
        /**
         * Unlike the other three overloads, this one walks the array forward from index 0, so
         * listeners are notified in the order they were added.
         */
        protected void fireModelChangeEvent(int mode, String name, boolean state) {
                ModelChangeEvent3D evnt = new ModelChangeEvent3D(this, mode, name, state);
                Object[] listeners = m_EventListeners.getListenerList();
        
                for (int i = 0; i<listeners.length; i++) {
                        if (listeners[i]==ModelChangeListener.class) {
                                ((ModelChangeListener) listeners[i+1]).modelChangePerformed(evnt);
                        }
                }
        }
        
        /**
         * Output layout is an 80-byte zero header, a little-endian triangle count, then 50 bytes
         * per triangle; polyIndices holds three vertex indices per triangle, and a leftover one or
         * two indices is dropped by the integer division, e.g. 7 indices give 2 triangles and 80 +
         * 4 + 2 * 50 = 184 bytes.
         */
        public static byte[] serializeToSTL(Point3f[] vertices, int[] polyIndices) {
            int numTriangles = polyIndices.length / 3;
            byte[] header = new byte[80];
            // 12 bytes for the facet normal, 36 bytes for three xyz vertices, and 2 bytes for the
            // attribute count, which is 50 bytes.
            int bytesPerTriangle = 4 * 3 + 4 * 9 + 2;

            ByteBuffer buffer = ByteBuffer.allocate(header.length + 4 + numTriangles * bytesPerTriangle);
            // Binary STL is little-endian, while a ByteBuffer defaults to big-endian.
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.put(header);
            buffer.putInt(numTriangles);

            for (int i = 0; i < numTriangles; i++) {
                for (int j = 0; j < 3; j++) {
                    // The facet normal is written as zeros rather than computed from the vertices.
                    buffer.putFloat(0.0f);
                }

                for (int j = 0; j < 3; j++) {
                    // An index outside the vertices array throws ArrayIndexOutOfBoundsException,
                    // and the partly written buffer is lost.
                    int index = polyIndices[i * 3 + j];
                    Point3f vertex = vertices[index];
                    buffer.putFloat(vertex.x);
                    buffer.putFloat(vertex.y);
                    buffer.putFloat(vertex.z);
                }

                buffer.put((byte) 0);
                buffer.put((byte) 0);
            }

            // The buffer was allocated at exactly the file size, so the backing array is the whole
            // result with no trimming.
            return buffer.array();
        }
        
        /**
         * Keeps only the low 32 bits of System.nanoTime and flips the sign when that truncated
         * value is negative.
         */
        public static int getNewId() {
    		int retval = (int) System.nanoTime();
    		if (retval < 0) {
    			retval *= -1;
    		}
    		return retval;
        }
}
