/*
 * Copies the three planes of a camera Image into byte arrays, with each plane's row and pixel
 * strides, so the frame outlives the Image and CameraUtils.toNv21 can read it whatever the layout.
 */
package unnamed;

import android.media.Image;

import java.nio.ByteBuffer;

/** A copy of a YUV_420_888 camera image: its three planes with their strides. */
public final class CameraFrame {
    public int width;
    public int height;
    public byte[][] planes = new byte[3][];
    public int[] rowStrides = new int[3];
    public int[] pixelStrides = new int[3];

    public static CameraFrame fromImage(Image image) {
        CameraFrame frame = new CameraFrame();
        frame.width = image.getWidth();
        frame.height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        for (int i = 0; i < 3; i++) {
            ByteBuffer buffer = planes[i].getBuffer();
            // get moves the buffer's position to its limit, so the array holds every byte that was
            // left in the plane, and a second read of the same buffer would copy nothing.
            frame.planes[i] = new byte[buffer.remaining()];
            buffer.get(frame.planes[i]);
            frame.rowStrides[i] = planes[i].getRowStride();
            frame.pixelStrides[i] = planes[i].getPixelStride();
        }
        return frame;
    }
}
