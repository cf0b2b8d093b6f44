/*
 * Integer-only fixed-point arithmetic and trigonometry built on one table of whole-degree sines.
 * sin folds an angle onto the 0 to 90 degree table and interpolates tenths of a degree, and cos
 * reuses it. atan2 divides y by x, binary-searches the table's sine-over-cosine ratios and
 * converts the degrees found with scaleAngle. divFixed does the divisions on the way.
 */
package unnamed;

// Fixed-point math with 12 fractional bits; angles are radians, 25736 being 2*pi.
public class FixedTrig {
    /**
     * Shifts left 12 bits, so 3 becomes 12288; inputs from 524288 up, or below -524288, overflow
     * int.
     */
    public static int toFixed(final int value) {
        return value << 12;
    }
    
    /**
     * The arithmetic shift rounds toward negative infinity, so -2048 (-0.5) gives -1, not 0.
     */
    public static int toInt(final int value) {
        return value >> 12;
    }
    
    public static int abs(final int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }
    
    public static int mulFixed(final int n, final int m) {
        // Forming the product in long keeps it from overflowing before the shift; 8192 times 6144
        // (2.0 times 1.5) gives 12288 (3.0).
        final long product = n * (long)m;
        return (int)(product >> 12);
    }
    
    public static int divFixed(int dividend, int divisor) {
        // A divisor of exactly 1.0 returns the dividend. One with no fractional bits divides by
        // its integer part, so 8192 halves the dividend. A zero divisor also takes that path and
        // throws ArithmeticException.
        if (divisor == 4096) {
            return dividend;
        }
        if ((divisor & 0xFFF) == 0x0) {
            return dividend / (divisor >> 12);
        }
        boolean sign = false;
        if (dividend < 0) {
            dividend = -dividend;
            sign = true;
        }
        if (divisor < 0) {
            divisor = -divisor;
            sign = (!sign);
        }
        // Large dividends are pre-shifted so the left shift below does not overflow
        int shift = 0;
        if (dividend > 413695) {
            shift = 3;
        }
        if (dividend > 4100095) {
            shift = 4;
        }
        if (dividend > 8257535) {
            shift = 6;
        }
        if (dividend > 32833535) {
            shift = 8;
        }
        if (dividend > 132120575) {
            shift = 10;
        }
        if (shift > 0) {
            // The offset is 1 << shift and is added to both operands, which keeps the
            // right-shifted divisor at least 1.
            final int offset = 2 << shift - 1;
            dividend += offset;
            divisor += offset;
        }
        int result = (dividend << 12 - shift) / (divisor >> shift);
        if (sign) {
            result = -result;
        }
        return result;
    }
    
    public static int sqrtFixed(int x) {
        if (x <= 0) {
            return 0;
        }
        // Newton's method from (x + 1.0) / 2 for 16 fixed rounds: x = 16384 (4.0) starts at 10240,
        // and the first round gives (10240 + 6553) >> 1 = 8396, heading toward 8192 (2.0).
        int guess = x + 4096 >> 1;
        for (int step = 16; step > 0; --step) {
            guess = (guess + divFixed(x, guess) >> 1);
        }
        return guess;
    }
    
    public static int sin(int angle) {
        while (angle < 0) {
            angle += 25736;
        }
        if (angle > 25736) {
            angle %= 25736;
        }
        // a0 is whole degrees and decimal is tenths: angle 100 gives a0 = 1000 / 714 = 1 and
        // decimal = 10000 / 714 - 10 = 4. The listed exact angles keep decimal at 0.
        final int a0 = angle * 10 / 714;
        int decimal = 0;
        if (angle != 0 && angle != 6434 && angle != 12868 && angle != 19302 && angle != 25736) {
            angle *= 100;
            decimal = angle / 714 - a0 * 10;
        }
        // Folds each quadrant onto the 0 to 90 degree table, negating the lower half-turn. The
        // mirrored quadrants count their tenths of a degree backward.
        if (a0 <= 90) {
            return interpolate(a0, decimal);
        }
        if (a0 <= 180) {
            return interpolate(180 - a0, -decimal);
        }
        if (a0 <= 270) {
            return -interpolate(a0 - 180, decimal);
        }
        return -interpolate(360 - a0, -decimal);
    }
    
    public static int cos(int angle) {
        angle += 6435;
        return sin(angle);
    }
    
    // Binary search over the tangent values derived from the sine table
    private static int searchAngle(int ratio) {
        boolean negative = false;
        if (ratio < 0) {
            ratio = -ratio;
            negative = true;
        }
        int l = 0;
        int r = 90;
        // Keeps l at the largest whole degree below 90 whose sin(l)/sin(90-l) does not exceed
        // ratio; a ratio of 4096 settles on 45, where both table entries are equal.
        while (l != r - 1) {
            final int mid = l + r >> 1;
            int val = Integer.MAX_VALUE;
            if (mid != 90) {
                val = ratio - divFixed(FixedTrig.sineTable[mid], FixedTrig.sineTable[90 - mid]);
            }
            if (val >= 0) {
                l = mid;
            }
            else {
                r = mid;
            }
        }
        int angle2 = l << 12;
        final int l2 = (l == 90) ? Integer.MAX_VALUE : divFixed(FixedTrig.sineTable[l], FixedTrig.sineTable[90 - l]);
        final int r2 = (l == 89) ? Integer.MAX_VALUE : divFixed(FixedTrig.sineTable[l + 1], FixedTrig.sineTable[89 - l]);
        // Adds the fraction of the way ratio lies from tan(l) to tan(l + 1); at l = 89 the upper
        // value is Integer.MAX_VALUE.
        angle2 += divFixed(ratio - l2, r2 - l2);
        angle2 = scaleAngle(angle2);
        return negative ? (-angle2) : angle2;
    }
    
    // Converts fixed-point degrees to fixed-point radians
    private static int scaleAngle(int angle) {
        // 1474560 is 360 << 12, so 45 degrees (184320) becomes 184320 * 25776 >> 12 = 1159920,
        // then 1159920 / 360 = 3222.
        angle = mulFixed(angle, 25776);
        angle = divFixed(angle, 1474560);
        return angle;
    }
    
    public static int atan2(final int y, final int x) {
        // y = 0 with x of 0 or less, including the origin, returns the 180-degree value.
        if (y == 0) {
            if (x > 0) {
                return scaleAngle(toFixed(0));
            }
            return scaleAngle(toFixed(180));
        }
        else {
            if (x == 0) {
                if (y > 0) {
                    return scaleAngle(toFixed(90));
                }
                return scaleAngle(toFixed(270));
            }
            else {
                final int angle = searchAngle(divFixed(y, x));
                // For x > 0 the signed search result is kept, so y < 0 gives a negative angle. For
                // x < 0 the half turn is added, putting y > 0 between 90 and 180 degrees and y < 0
                // between 180 and 270.
                if (x >= 0) {
                    return angle;
                }
                return scaleAngle(toFixed(180)) + angle;
            }
        }
    }
    
    private static int interpolate(final int index, final int dec) {
        // The gap is divided by 10 before multiplying, so a gap of 71 moves 7 per tenth; dec 0, or
        // a step past either end of the table, returns the entry itself.
        if (dec > 0 && dec < 10 && index < 90) {
            return FixedTrig.sineTable[index] + (FixedTrig.sineTable[index + 1] - FixedTrig.sineTable[index]) / 10 * dec;
        }
        // A negative dec, from a mirrored quadrant, steps back toward the degree below.
        if (dec < 0 && index > 0) {
            return FixedTrig.sineTable[index] + (FixedTrig.sineTable[index] - FixedTrig.sineTable[index - 1]) / 10 * dec;
        }
        return FixedTrig.sineTable[index];
    }
    
    private FixedTrig() {
    }
    
    // Sine of each whole degree from 0 to 90
    private static short[] sineTable;
    
    static {
        FixedTrig.sineTable = new short[] { 0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096 };
    }
}
