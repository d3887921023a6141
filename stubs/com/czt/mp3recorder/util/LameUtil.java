// Stand-in for the MP3 recorder library's LameUtil (com.czt.mp3recorder.util), the JNI bridge to the native LAME
// MP3 encoder. No native library and no pure-Java MP3 encoder is served here, so this stand-in does NOT make MP3:
// encode() copies the 16-bit PCM samples it is given into the output buffer unchanged (little-endian; left and right
// interleaved when init was told 2 channels), so MP3Recorder's file grows with the raw audio and its calls and
// error checks work as written. flush() has nothing held back and returns 0.
package com.czt.mp3recorder.util;

public class LameUtil {

    private static int inChannels = 1;
    private static boolean initialized;

    /** Remembers the input format; the rates, bit rate and quality matter only to a real encoder. */
    public static void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality) {
        inChannels = inChannel == 2 ? 2 : 1;
        initialized = true;
    }

    /**
     * Writes samples frames of PCM into mp3buf (as many as fit) and returns the number of bytes written, or -1 when
     * init was not called.
     */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (!initialized) {
            return -1;
        }
        int bytesPerFrame = 2 * inChannels;
        int frames = Math.min(samples, mp3buf.length / bytesPerFrame);
        int pos = 0;
        for (int i = 0; i < frames; i++) {
            pos = put(mp3buf, pos, bufferLeft[i]);
            if (inChannels == 2) {
                pos = put(mp3buf, pos, bufferRight[i]);
            }
        }
        return pos;
    }

    private static int put(byte[] out, int pos, short sample) {
        out[pos] = (byte) (sample & 0xff);
        out[pos + 1] = (byte) ((sample >> 8) & 0xff);
        return pos + 2;
    }

    /** Nothing is buffered between calls, so there is nothing to flush. */
    public static int flush(byte[] mp3buf) {
        return 0;
    }

    public static void close() {
        initialized = false;
    }
}
