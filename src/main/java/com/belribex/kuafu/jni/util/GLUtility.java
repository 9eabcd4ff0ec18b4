/*
 * Static helpers for an OpenGL ES 2.0 pipeline. They compile shaders, read shader text from
 * assets, create textures and texture-backed framebuffers, wrap arrays in direct native-order
 * buffers, rescale vertex coordinates and read rendered pixels back into a Bitmap. Every GL call
 * acts on the context current on the calling thread, so these helpers must run on the render
 * thread. For readback, readPixels fills a buffer and readFrame then turns it into a Bitmap,
 * flipping rows first through vflipByteBuffer if asked. createTexture and updateTexture leave
 * their texture bound, while genFrameBuffers resets both bindings to 0.
 */
package com.belribex.kuafu.jni.util;

import static android.opengl.GLES20.*;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.belribex.kuafu.jni.TextureConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Util for OpenGL ES 2.0
 */
public class GLUtility {

    private static final String TAG = GLUtility.class.getSimpleName();

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private GLUtility() {
    }

    /**
     * Helper function to compile a shader.
     *
     * @param shaderType The shader type.
     * @param source     The shader source code.
     * @return An OpenGL handle to the shader.
     */
    public static int loadShader(int shaderType, String source) {
        // Returns the shader handle on success, or 0 on compile failure after logging the info log
        // and deleting the shader, so callers must check for 0 before attaching it to a program.
        int shader = glCreateShader(shaderType);

        glShaderSource(shader, source);
        glCompileShader(shader);

        int[] compiled = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);
        // glError is given the constant 1 rather than a GL error code, so both lines below are
        // always logged when compilation fails.
        if (compiled[0] == 0) {
            glError(1, "Could not compile shader:" + shaderType);
            glError(1, "GLES20 Error:" + glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Load a text file from the asset folder
     */
    public static String getStringFromAssets(final Resources resources, final String name) {
        StringBuilder inputString = new StringBuilder();
        try (InputStream ims = resources.getAssets().open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int ch;
            while (-1 != (ch = ims.read(buff))) {
                bytes.write(buff, 0, ch);
            }
            // Decoded once, so a multi-byte character across a 1024-byte boundary stays whole.
            inputString.append(new String(bytes.toByteArray()));
        } catch (Exception e) {
            // Any exception while opening or reading the asset, such as a missing file, yields
            // null rather than propagating, so callers must null-check.
            return null;
        }
        // CRLF pairs become LF so the text has Unix line breaks; a lone \r is left as it is.
        return inputString.toString().replaceAll("\\r\\n", "\n");
    }

    /**
     * Logs only when code differs from GL_NO_ERROR (0); nothing is thrown.
     */
    private static void glError(int code, Object message) {
        if (code != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "glError:" + code + "---" + message);
        }
    }

    /**
     * Creates the OpenGL ES texture
     */
    public static int createTexture(final TextureConfig config) {
        int[] textureId = new int[1];
        // The new texture is bound to the config's texture type before commit, so commit runs
        // while this texture is bound; it stays bound on return.
        GLES20.glGenTextures(1, textureId, 0);

        // bind the texture
        GLES20.glBindTexture(config.getTexture_type(), textureId[0]);
        config.commit();
        return textureId[0];
    }

    /**
     * Uploads the bitmap into the given texture
     */
    public static void updateTexture(int textureId, Bitmap bitmap) {
        // A null or recycled bitmap is skipped silently; the upload always targets GL_TEXTURE_2D
        // at mip level 0, so textureId must be a 2D texture, and it stays bound afterwards.
        if (bitmap != null && !bitmap.isRecycled()) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    public static void genFrameBuffers(int[] frameBufferTextures, int[] frameBuffers, int width, int height) {
        if (frameBufferTextures == null || frameBufferTextures.length == 0) {
            throw new IllegalArgumentException("frameBufferTextures[] can not be null or empty.");
        }

        if (frameBuffers == null || frameBuffers.length == 0) {
            throw new IllegalArgumentException("frameBuffers[] can not be null or empty.");
        }

        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("framebuffer wxh is invalid: " + width + "x" + height);
        }

        // The texture array's length sets how many texture/framebuffer pairs are made, so
        // frameBuffers needs at least that many slots; extra slots are left untouched.
        final int count = frameBufferTextures.length;
        glGenTextures(count, frameBufferTextures, 0);
        glGenFramebuffers(count, frameBuffers, 0);

        for (int i = 0; i < count; i++) {
            glBindTexture(GL_TEXTURE_2D, frameBufferTextures[i]);
            // Null data allocates width x height RGBA storage without uploading pixels, ready to
            // be rendered into.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            // Clamp-to-edge wrapping with no mipmaps is what ES 2.0 needs for non-power-of-two
            // sizes such as 1080x1920.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

            glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);

            // Both bindings return to 0 on each pass, so the default framebuffer is bound when the
            // method returns.
            glBindTexture(GL_TEXTURE_2D, 0);
            glBindFramebuffer(GL_FRAMEBUFFER, 0);
        }

        Log.w(TAG, "genFrameBufferTextures: " + Arrays.toString(frameBufferTextures));
        Log.w(TAG, "genFrameBuffers: " + Arrays.toString(frameBuffers));
    }


    /**
     * Create a FloatBuffer over float[] array
     *
     * @param values float array
     * @return FloatBuffer
     */
    public static FloatBuffer createFloatBuffer(final float[] values) {
        // Four bytes per float; GL calls such as glVertexAttribPointer read a direct buffer in
        // native byte order, and position 0 makes them start at the first value.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * values.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = byteBuffer.asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /**
     * Same as createFloatBuffer with two bytes per short, for index data.
     */
    public static ShortBuffer createShortBuffer(final short[] values) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(2 * values.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer buffer = byteBuffer.asShortBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /**
     * Writes from the current position, which create and update leave at 0, so values overwrite
     * from the start; an array longer than the remaining space throws BufferOverflowException.
     */
    public static void updateFloatBuffer(FloatBuffer buffer, float[] values) {
        buffer.put(values);
        buffer.position(0);
    }

    public static void updateShortBuffer(ShortBuffer buffer, short[] values) {
        buffer.put(values);
        buffer.position(0);
    }

    public static void adjustPositionVertex(FloatBuffer verFltBuf, float[] coord, int srcWidth, int srcHeight, int scaledWidth, int scaledHeight, boolean centerCrop) {
        float xRatio;
        float yRatio;
        float xLength = scaledWidth;
        float yLength = scaledHeight;

        // With centerCrop the smaller of the two scale ratios is kept, otherwise the larger.
        // Example: src 100x100 and scaled 200x100 give wRatio 2 and hRatio 1; with centerCrop the
        // ratio is 1, the resized source is 100x100, xRatio is 100/200 = 0.5 and yRatio is 1.
        float wRatio = scaledWidth / (float) srcWidth;
        float hRatio = scaledHeight / (float) srcHeight;

        float ratio;
        if (centerCrop) {
            ratio = wRatio < hRatio ? wRatio : hRatio;
        } else {
            ratio = wRatio > hRatio ? wRatio : hRatio;
        }

        int newSrcWidth = Math.round(srcWidth * ratio);
        int newSrcHeight = Math.round(srcHeight * ratio);

        xRatio = newSrcWidth / xLength;
        yRatio = newSrcHeight / yLength;

        // Entries are taken in pairs: each even index is divided by yRatio and each odd index by
        // xRatio, so in the example above even values stay as they are and odd values double;
        // coord needs an even length and verFltBuf room for all of it.
        float[] newCoord = new float[coord.length];
        for (int i = 0; i < newCoord.length; i = i + 2) {
            newCoord[i] = coord[i] / yRatio;
            newCoord[i + 1] = coord[i + 1] / xRatio;
        }
        // clear resets position and limit so the new values overwrite from index 0, and position
        // goes back to 0 for the GL reader.
        verFltBuf.clear();
        verFltBuf.put(newCoord).position(0);
    }

    public static void readPixels(int x, int y, int w, int h, ByteBuffer pixelBuf) {
        // A null buffer is ignored; otherwise it needs w*h*4 bytes free from its position, since
        // pixels are read as RGBA unsigned bytes.
        if (pixelBuf == null) return;
        if (w <= 0 || h <= 0) throw new IllegalStateException("frame size is invalid: " + w + " x " + h);
        if (x >= w || y >= h) throw new IllegalArgumentException("frame offset is invalid: (" + x + ", " + y + ")");
        glReadPixels(x, y, w, h, GL_RGBA, GL_UNSIGNED_BYTE, pixelBuf);
    }

    public static Bitmap readFrame(ByteBuffer pixels, final int width, final int height, boolean flip) {
        // glReadPixels fills rows bottom-up, so flip makes the first row the top of the Bitmap.
        if (flip) {
            vflipByteBuffer(pixels, width, height);
        }
        long startTime = System.currentTimeMillis();
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the buffer's current position, so without flip the
        // caller must leave it at 0; vflipByteBuffer rewinds it.
        frame.copyPixelsFromBuffer(pixels);
        Log.d("OpenGLES", "readFrame " + width + "x" + height + " cost " + (System.currentTimeMillis() - startTime) + "ms.");
        return frame;
    }

    public static void vflipByteBuffer(ByteBuffer buffer, final int width, final int height) {
        long startTime = System.currentTimeMillis();
        // Each row is 4 bytes per RGBA pixel; buffer.array() needs an array-backed buffer, so a
        // direct ByteBuffer throws here.
        final int rowSize = width * 4;
        byte[] buf = new byte[rowSize];
        for (int h = 0; h < height / 2; ++h) {
            buffer.get(buf);
            System.arraycopy(buffer.array(), buffer.limit() - buffer.position(), buffer.array(), buffer.position() - rowSize, rowSize);
            System.arraycopy(buf, 0, buffer.array(), buffer.limit() - buffer.position(), rowSize);
        }
        // The rewind leaves position 0 for the Bitmap copy that follows in readFrame.
        buffer.rewind();
        Log.d("OpenGLES", "vflipByteBuffer " + width + "x" + height + " cost " + (System.currentTimeMillis() - startTime) + "ms.");
    }
}
