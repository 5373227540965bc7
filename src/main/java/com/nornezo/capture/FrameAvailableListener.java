/*
 * Turns each camera image into a circular preview Bitmap for the engine's FrameListener. It keeps
 * at most one image per 99 ms, copies the three YUV planes into the engine's shared buffers,
 * converts the centred square to ARGB at half resolution, rotates it by sensorRotation and passes
 * it through CameraEngine.toCircle. Any exception closes the image and drops the frame.
 */
package com.nornezo.capture;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import java.nio.ByteBuffer;

final class FrameAvailableListener implements ImageReader.OnImageAvailableListener {
    private CameraEngine engine;

    FrameAvailableListener(CameraEngine eng) {
        this.engine = eng;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        Image image = null;
        try {
            // acquireLatestImage discards older queued images, so a slow conversion skips frames
            // instead of building a backlog in the three-image reader.
            image = imageReader.acquireLatestImage();
            if (image != null) {
                // An image arriving under 99 ms after the last converted one is closed and
                // skipped, which caps output near ten frames a second.
                if (SystemClock.uptimeMillis() - this.engine.lastFrameTime < 99) {
                    image.close();
                    return;
                }
                this.engine.lastFrameTime = SystemClock.uptimeMillis();
                this.engine.frameCount++;
                int width = image.getWidth();
                int height = image.getHeight();
                int yRowStride = image.getPlanes()[0].getRowStride();
                int uRowStride = image.getPlanes()[1].getRowStride();
                int yuvPixelStride = image.getPlanes()[1].getPixelStride();
                ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
                ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
                ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
                int ySize = yBuffer.remaining();
                int uSize = uBuffer.remaining();
                int vSize = vBuffer.remaining();
                // Buffers only grow; all three are sized by the Y plane's length, which is enough
                // for either chroma plane of a 4:2:0 image.
                if (engine.yPlane.length < ySize) {
                    engine.yPlane = new byte[ySize];
                    engine.uPlane = new byte[ySize];
                    engine.vPlane = new byte[ySize];
                }
                yBuffer.get(engine.yPlane, 0, ySize);
                uBuffer.get(engine.uPlane, 0, uSize);
                vBuffer.get(engine.vPlane, 0, vSize);
                // Converts the centred square of the YUV frame to ARGB at half resolution.
                int cropSize = height;
                // The crop takes the height as its side, so the frame is taken to be landscape:
                // for 640×480, cropSize 480, offset 80, columns 80 to 558 in steps of 2, giving
                // 240×240 output.
                int offset = (width - cropSize) / 2;
                int outSize = cropSize / 2;
                int[] argbPixels = new int[outSize * outSize];
                int outRow = 0;
                // Every second row and column is sampled, which reads one chroma sample per 2×2
                // block.
                for (int srcRow = 0; srcRow < cropSize; srcRow += 2) {
                    int outCol = 0;
                    for (int srcCol = offset; srcCol < width - offset; srcCol += 2) {
                        // The Y plane's pixel stride is always 1 in YUV_420_888, so only its row
                        // stride is applied.
                        int yIndex = (srcRow * yRowStride) + srcCol;
                        // Rows may be padded, so each plane's row stride gives the row's byte
                        // offset; the pixel stride turns the chroma column into a byte offset.
                        int uvIndex = ((srcRow / 2) * uRowStride) + (srcCol / 2) * yuvPixelStride;
                        int y = engine.yPlane[yIndex] & 0xFF;
                        int u = engine.uPlane[uvIndex] & 0xFF;
                        int v = engine.vPlane[uvIndex] & 0xFF;
                        // Removes the 128 chroma offset before mixing. For y=100, u=128, v=200: r
                        // = 100 + 1.3707×72 ≈ 198, g = 100 − 0.698×72 ≈ 49, b = 100.
                        int r = (int) (y + 1.370705d * (v - 128));
                        int g = (int) ((y - (0.698001d * (v - 128))) - (0.337633d * (u - 128)));
                        int b = (int) (y + 1.732446d * (u - 128));
                        // Each channel is clamped to 0–255 so the shifted values below cannot
                        // spill into the next channel.
                        if (r < 0) r = 0;
                        else if (r > 255) r = 255;
                        if (g < 0) g = 0;
                        else if (g > 255) g = 255;
                        if (b < 0) b = 0;
                        else if (b > 255) b = 255;
                        // Packs as 0xAARRGGBB with full alpha; the example above gives 0xFFC63164.
                        argbPixels[(outRow * outSize) + outCol] = b + (g << 8) + (r << 16) | 0xFF000000;
                        outCol++;
                    }
                    outRow++;
                }
                Bitmap bitmap = Bitmap.createBitmap(argbPixels, outSize, outSize, Bitmap.Config.ARGB_8888);
                // The image is closed before the rotate and circle steps, returning its buffer to
                // the reader sooner.
                image.close();
                if (bitmap != null) {
                    // min is the square side, 240 for a 640×480 frame; the filtered rotation turns
                    // it to the sensor orientation before the circle crop.
                    int min = bitmap.getWidth();
                    Matrix matrix = new Matrix();
                    matrix.postRotate(this.engine.sensorRotation);
                    Bitmap result = CameraEngine.toCircle(Bitmap.createBitmap(bitmap, 0, 0, min, min, matrix, true));
                    // Nothing is delivered once detachListener has cleared the listener.
                    if (this.engine.frameListener != null) {
                        this.engine.frameListener.onFrame(result);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an index past the copied buffers, closes the acquired image and
            // drops the frame without notice.
            if (image != null) {
                image.close();
            }
        }
    }
}
