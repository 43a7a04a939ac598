package cs.jdbc.driver.protocol;

/**
 * The Tiny Encryption Algorithm (32 cycles) over 8-byte blocks, with a 16-byte key: the password
 * encoding of the servers older than protocol 2.0.
 */
public class TEAV {

    private static final int DELTA = 0x9E3779B9;

    private final int[] key = new int[4];

    public TEAV(byte[] keyBytes) {
        for (int i = 0; i < 16; i++)
            key[i / 4] = (key[i / 4] << 8) | (keyBytes[i] & 0xff);
    }

    /** Encodes len bytes, zero-padded to whole blocks, into pairs of ints. */
    public int[] encode(byte[] data, int len) {
        int[] out = new int[((len + 7) / 8) * 2];
        for (int i = 0; i < len; i++)
            out[i / 4] |= (data[i] & 0xff) << (24 - 8 * (i % 4));
        for (int b = 0; b < out.length; b += 2) {
            int y = out[b], z = out[b + 1], sum = 0;
            for (int n = 0; n < 32; n++) {
                sum += DELTA;
                y += ((z << 4) + key[0]) ^ (z + sum) ^ ((z >>> 5) + key[1]);
                z += ((y << 4) + key[2]) ^ (y + sum) ^ ((y >>> 5) + key[3]);
            }
            out[b] = y;
            out[b + 1] = z;
        }
        return out;
    }

    public String binToHex(int[] data) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++)
            buf.append(String.format("%08x", data[i]));
        return buf.toString();
    }
}
