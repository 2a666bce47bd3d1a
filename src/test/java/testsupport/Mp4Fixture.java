/*
 * Builds the file from the inside out. Every box is a finished byte array whose 32-bit size is
 * counted from its parts, and boxes nest by being passed as parts of their parent. The file is
 * written as ftyp followed by moov. The stts entry fixes each track's timing. Video has durationMs
 * / 40 samples of 40 at scale 1000, which is 25 fps. Audio has samples of 1024 at scale 44100.
 */
package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes a tiny MP4 file: its header boxes only (ftyp, moov with a video track and/or an AAC audio
 * track at 25 fps / 44.1 kHz), no samples. Enough for a reader of the file's facts.
 */
public class Mp4Fixture {
    /**
     * Track matrices as nine ints. The first two columns are in 16.16 fixed point and the third in
     * 2.30. TURNED_90 swaps the axes for a quarter turn.
     */
    private static final int[] IDENTITY = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
    private static final int[] TURNED_90 = {0, -0x10000, 0, 0x10000, 0, 0, 0, 0, 0x40000000};

    /** width 0: no video track; audio false: no audio track. */
    public static File write(File file, int durationMs, int width, int height, boolean audio, boolean turned)
            throws IOException {
        int[] matrix = turned ? TURNED_90 : IDENTITY;
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        // In mvhd, timescale 1000 makes durations milliseconds. Rate and volume are 1.0. The next
        // track id is 3 because the tracks use ids 1 and 2.
        moov.write(box("mvhd", ints(0, 0, 0, 1000, durationMs, 0x10000), ints(0x1000000, 0, 0), ints(matrix),
                new byte[24], ints(3)));
        if (width > 0) {
            byte[] avc1 = box("avc1", new byte[6], shorts(1), new byte[16], shorts(width, height),
                    ints(0x480000, 0x480000, 0), shorts(1), new byte[32], shorts(24, 0xffff));
            moov.write(trak(1, durationMs, 1000, width, height, "vide", box("vmhd", ints(1), new byte[8]), avc1,
                    durationMs / 40, 40, matrix));
        }
        if (audio) {
            byte[] mp4a = box("mp4a", new byte[6], shorts(1), new byte[8], shorts(2, 16, 0, 0), ints(44100 << 16));
            // Sample count example: 2000 ms gives 2000 * 44100 / 1024 / 1000 = 86 samples of 1024,
            // with integer division dropping the remainder.
            moov.write(trak(2, durationMs, 44100, 0, 0, "soun", box("smhd", new byte[8]), mp4a,
                    durationMs * 44100 / 1024 / 1000, 1024, IDENTITY));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", "isom".getBytes(), ints(512), "isomavc1".getBytes()));
            out.write(box("moov", moov.toByteArray()));
        }
        return file;
    }

    private static byte[] trak(int id, int durationMs, int scale, int width, int height, String handler,
                               byte[] header, byte[] sampleEntry, int samples, int delta, int[] matrix)
            throws IOException {
        // Flags 7 mark the track as enabled, in the movie and in the preview. Only track 2, the
        // audio one, gets volume 1.0. Width and height are stored in 16.16 fixed point.
        byte[] tkhd = box("tkhd", ints(7, 0, 0, id, 0, durationMs, 0, 0, 0, id == 2 ? 0x1000000 : 0), ints(matrix),
                ints(width << 16, height << 16));
        // The duration in the track's own scale is computed as a long: 2000 ms at scale 44100
        // gives 88200.
        byte[] mdhd = box("mdhd", ints(0, 0, 0, scale, (int) ((long) durationMs * scale / 1000)), shorts(0x55c4, 0));
        byte[] hdlr = box("hdlr", ints(0, 0), handler.getBytes(), new byte[13]);
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), sampleEntry), box("stts", ints(0, 1, samples, delta)));
        return box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", header, stbl)));
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The size counts the 8-byte header that holds the length and type. writeBytes keeps the
        // low byte of each char of the four-letter type.
        int length = 8;
        for (byte[] part : parts) {
            length += part.length;
        }
        out.writeInt(length);
        out.writeBytes(type);
        for (byte[] part : parts) {
            out.write(part);
        }
        return bytes.toByteArray();
    }

    private static byte[] ints(int... values) {
        ByteBuffer bytes = ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            bytes.putInt(value);
        }
        return bytes.array();
    }

    private static byte[] shorts(int... values) {
        ByteBuffer bytes = ByteBuffer.allocate(values.length * 2);
        for (int value : values) {
            bytes.putShort((short) value);
        }
        return bytes.array();
    }
}
