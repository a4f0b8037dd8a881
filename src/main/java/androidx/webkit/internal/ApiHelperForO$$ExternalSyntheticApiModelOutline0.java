/*
 * Static wrappers that forward straight to MediaParser.InputReader and PerformancePoint methods,
 * so callers reach these media APIs through one class with no state or required call order.
 */
package androidx.webkit.internal;

import android.media.MediaCodecInfo;
import android.media.MediaParser;

public final class ApiHelperForO$$ExternalSyntheticApiModelOutline0 {
    public static int readBytes(MediaParser.InputReader reader, byte[] buffer, int offset, int length) throws java.io.IOException {
        // The result is the byte count read, or -1 once input is exhausted.
        return reader.read(buffer, offset, length);
    }

    public static long getLength(MediaParser.InputReader reader) {
        // The length is -1 when the input length is unknown.
        return reader.getLength();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static MediaParser.InputReader asInputReader(Object obj) {
        // A non-null object that is not an InputReader throws ClassCastException here.
        return (MediaParser.InputReader) obj;
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void preload() {
    }
}
