package Quavora.NCache.Common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Data that a sender compressed (GZIP) carries the COMPRESSED bit in its flag.
 */
public class CompressionUtil {

    public static final byte COMPRESSED = 0x02;

    public static byte[] Decompress(byte[] data, BitSet flag) throws IOException {
        if (flag == null || !flag.IsBitSet(COMPRESSED)) {
            return data;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
