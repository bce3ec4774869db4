/*
 * Token for a back reference; the constructor turns its length and distance into deflate symbol
 * codes with extra-bit counts and values, and throws IllegalArgumentException for lengths below 3
 * or distances beyond 13 extra bits.
 */
package unnamed;

public final class Match extends Token {
    public int length;
    public int distance;
    public byte distanceCode;
    public short distanceExtra;
    public byte distanceExtraBits = 0;
    public short lengthCode = 0;
    public byte lengthExtra = 0;
    public byte lengthExtraBits = 0;

    public Match(int length, int distance) {
        super(false);
        this.distance = distance;
        this.length = length;
        encodeDistance(distance);
        encodeLength(length);
    }

    /**
     * From code 4 on, codes come in pairs that share an extra-bit count, which grows by one per
     * pair. For distance 12, code 4 covers 5 to 6, code 5 covers 7 to 8 and code 6 covers 9 to 12,
     * giving code 6 with extra 3.
     */
    private void encodeDistance(int distance) {
        int base = 5;
        if(distance < 5) {
            // Distances 1 to 4 map straight to codes 0 to 3 with no extra bits.
            distanceCode = (byte)(distance - 1);
        } else {
            distanceCode = 4;
            distanceExtraBits = 1;
            do {
                if(distanceExtraBits < 14) {
                    int range = BitMath.powerOfTwo(distanceExtraBits);
                    int i;
                    for(i = 0; i < 2; i++) {
                        int extra;
                        if((extra = distance - base) < range) {
                            // For example, distance 7 leaves extra 0 under code 5 with
                            // distanceExtraBits 1.
                            distanceExtra = (short)extra;
                            return;
                        }
                        distanceCode++;
                        base += range;
                    }

                    distanceExtraBits++;
                    continue;
                }

                break;
            }
            while(true);

            throw new IllegalArgumentException("Distance exeedes its maximum (was " + distance + ")");
        }
    }

    /**
     * Lengths 3 to 10 take codes 257 to 264 and 258 takes 285; other lengths start at code 265 in
     * groups of four per extra-bit count. For length 13, code 265 covers 11 to 12, giving code 266
     * with extra 0.
     */
    private void encodeLength(int length) {
        int base = 11;
        if(length < 3) {
            throw new IllegalArgumentException("Length cannot be less than 3 (was " + length + ")");
        } else if(length < 11) {
            lengthCode = (short)(length + 254);
        } else if(length == 0x102) {
            lengthCode = 0x11D;
        } else {
            lengthCode = 0x109;
            lengthExtraBits = 1;

            do {
                if(lengthExtraBits < 6) {
                    int range = BitMath.powerOfTwo(lengthExtraBits);
                    int i;
                    for(i = 0; i < 4; i++) {
                        int extra;
                        if((extra = length - base) < range) {
                            lengthExtra = (byte)extra;
                            return;
                        }

                        lengthCode++;
                        base += range;
                    }

                    lengthExtraBits++;
                    continue;
                }

                break;
            }
            while(true);

            throw new IllegalArgumentException("Length exeedes its maximum (was " + length + ")");
        }
    }
}
