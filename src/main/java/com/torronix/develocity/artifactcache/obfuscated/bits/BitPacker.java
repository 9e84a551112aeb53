/*
 * Packs up to thirty-two boolean flags into one byte, short or int, with argument bN placed on bit
 * N, and tests single bits of a packed value. Each flag goes through toBit, which maps true to 0
 * and false to 1, so a set bit means the matching argument was false. isBitClear reverses this
 * mapping: isBitClear(packed, N) returns the original bN. The return type widens with the argument
 * count: byte up to eight flags, short up to sixteen and int up to thirty-two. The top flag of
 * each full width lands on the sign bit.
 */
package com.torronix.develocity.artifactcache.obfuscated.bits;

import lombok.experimental.UtilityClass;

/**
 * Contains helper methods for packing booleans into an integer and for checking whether a particular bit is set or not.
 */
@UtilityClass
public final class BitPacker {

    /**
     * Bit value stored for a true argument. Because it is 0, a true flag leaves its position
     * clear, and isBitClear reports that as true.
     */
    private static final byte INCLUDED = 0;
    /**
     * Bit value stored for a false argument, so a 1 at a position means that flag was false. Any
     * value other than 0 or 1 here would reach into neighbouring positions once shifted; for
     * example, 2 shifted by N sets bit N+1.
     */
    private static final byte EXCLUDED = 1;

    /*
     * Bit packers
     */

    public static byte pack(boolean b0) {
        // A single flag needs no shift. The result is 0 for true and 1 for false, so
        // isBitClear(result, 0) gives back b0.
        return toBit(b0);
    }

    /**
     * Two flags give values 0 to 3, with b0 on bit 0 and b1 on bit 1.
     */
    public static byte pack(boolean b0, boolean b1) {
        // Worked case: pack(true, false) gives 1 << 1 | 0 = 2. Then isBitClear(2, 0) is true and
        // isBitClear(2, 1) is false, which matches the two arguments.
        return (byte) (toBit(b1) << 1 | toBit(b0));
    }

    /**
     * Three flags give values 0 to 7. All three false gives 0b111 = 7, and all three true gives 0.
     */
    public static byte pack(boolean b0, boolean b1, boolean b2) {
        // Shift binds tighter than OR, so each toBit result moves to its position before the
        // values are combined. The narrowing cast only drops bits that are zero here.
        return (byte) (toBit(b2) << 2 | toBit(b1) << 1 | toBit(b0));
    }

    /**
     * Four flags fill the low four bits. pack(false, true, true, true) gives 1, because only b0
     * maps to a set bit.
     */
    public static byte pack(boolean b0, boolean b1, boolean b2, boolean b3) {
        // toBit returns a byte, but each operand is promoted to int before shifting. The whole
        // expression is computed as an int and narrowed only by the outer cast.
        return (byte) (
            toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Five flags: pack(true, true, true, true, false) sets only bit 4 and gives 16.
     */
    public static byte pack(boolean b0, boolean b1, boolean b2, boolean b3, boolean b4) {
        // The cast to byte keeps the low eight bits. Five flags reach at most 31, so nothing is
        // lost.
        return (byte) (
            toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Six flags range over 0 to 63. pack(false, false, true, true, true, true) gives 1 | 2 = 3.
     */
    public static byte pack(boolean b0, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5) {
        // Bit 7 is never set by six flags, so the byte result here is never negative.
        return (byte) (
            toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Seven flags reach at most 127, the largest positive byte. This is the widest byte overload
     * whose result is never negative.
     */
    public static byte pack(boolean b0, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6) {
        // Worked case: b6 false with every other flag true gives 1 << 6 = 64.
        return (byte) (
            toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Eight flags fill the whole byte. When b7 is false, bit 7 is set and the byte is negative.
     * All eight false gives 0xFF, which the cast turns into -1.
     */
    public static byte pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7
    ) {
        // There is no byte overload of isBitClear. A byte passed to it picks the short overload
        // and widens with sign extension, so a negative result from here still reads correctly at
        // bits 0 through 7.
        return (byte) (
            toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * From nine flags on, the result is a short. Only b8 false gives 1 << 8 = 256.
     */
    public static short pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8
    ) {
        // The short cast keeps the low sixteen bits, and nine flags stay within 0 to 511.
        return (short) (
            toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Ten flags range over 0 to 1023. b9 false with all others true gives 512.
     */
    public static short pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9
    ) {
        // Each toBit(bN) << N adds either 0 or 2^N, and no two positions overlap, so the OR equals
        // a sum. For example, b0 and b9 false give 1 + 512 = 513.
        return (short) (
            toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Eleven flags range over 0 to 2047. All eleven false gives 2047.
     */
    public static short pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10
    ) {
        // Worked case: b10 and b3 false give 1024 | 8 = 1032. isBitClear(1032, 3) is then false
        // and isBitClear(1032, 4) is true.
        return (short) (
            toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Twelve flags range over 0 to 4095.
     */
    public static short pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11
    ) {
        // Argument order fixes bit position, so swapping two arguments swaps their bits. The code
        // that packs and the code that reads bits back must agree on which index holds which flag.
        return (short) (
            toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Thirteen flags range over 0 to 8191.
     */
    public static short pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12
    ) {
        // Worked case: b12 false alone gives 1 << 12 = 4096.
        return (short) (
            toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Fourteen flags range over 0 to 16383.
     */
    public static short pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13
    ) {
        // b13 false alone gives 8192, and b13 together with b0 false gives 8193.
        return (short) (
            toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Fifteen flags reach at most 32767, the largest positive short. This is the widest short
     * overload whose result is never negative.
     */
    public static short pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14
    ) {
        // All fifteen false gives 0x7FFF = 32767. All true gives 0.
        return (short) (
            toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Sixteen flags fill the short. When b15 is false the result is negative: b15 false alone
     * gives 1 << 15 = 32768, which the cast turns into -32768.
     */
    public static short pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15
    ) {
        // isBitClear(short, int) widens a negative short with sign extension before masking.
        // Testing bit 15 of -32768 still returns false, which matches b15.
        return (short) (
            toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * From seventeen flags on, no cast is applied and the int expression is returned as it is. b16
     * false alone gives 1 << 16 = 65536.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16
    ) {
        // Seventeen flags range over 0 to 131071. All seventeen false gives 131071.
        return (
            toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Eighteen flags range over 0 to 262143. b17 false alone gives 131072.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17
    ) {
        // Worked case: b17 and b1 false give 131072 | 2 = 131074.
        return (
            toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Nineteen flags: b18 false alone gives 262144.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18
    ) {
        // All nineteen false gives 2^19 - 1 = 524287.
        return (
            toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Twenty flags range over 0 to 1048575.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19
    ) {
        // Worked case: only b19 false gives 524288. isBitClear(524288, 19) is then false and every
        // other position from 0 to 18 is clear.
        return (
            toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Twenty-one flags range over 0 to 2097151.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19,
        boolean b20
    ) {
        // b20 false alone gives 1 << 20 = 1048576.
        return (
            toBit(b20) << 20 |
                toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Twenty-two flags: b21 false alone gives 2097152.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19,
        boolean b20,
        boolean b21
    ) {
        // Worked case: b21 and b0 false give 2097152 | 1 = 2097153.
        return (
            toBit(b21) << 21 |
                toBit(b20) << 20 |
                toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Twenty-three flags: all false gives 2^23 - 1 = 8388607.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19,
        boolean b20,
        boolean b21,
        boolean b22
    ) {
        // b22 false alone gives 4194304.
        return (
            toBit(b22) << 22 |
                toBit(b21) << 21 |
                toBit(b20) << 20 |
                toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Twenty-four flags cover three full bytes. All false gives 0xFFFFFF = 16777215.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19,
        boolean b20,
        boolean b21,
        boolean b22,
        boolean b23
    ) {
        // b23 false alone gives 8388608.
        return (
            toBit(b23) << 23 |
                toBit(b22) << 22 |
                toBit(b21) << 21 |
                toBit(b20) << 20 |
                toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Twenty-five flags: b24 false alone gives 16777216.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19,
        boolean b20,
        boolean b21,
        boolean b22,
        boolean b23,
        boolean b24
    ) {
        // All twenty-five false gives 33554431.
        return (
            toBit(b24) << 24 |
                toBit(b23) << 23 |
                toBit(b22) << 22 |
                toBit(b21) << 21 |
                toBit(b20) << 20 |
                toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Twenty-six flags: all false gives 67108863.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19,
        boolean b20,
        boolean b21,
        boolean b22,
        boolean b23,
        boolean b24,
        boolean b25
    ) {
        // b25 false alone gives 33554432.
        return (
            toBit(b25) << 25 |
                toBit(b24) << 24 |
                toBit(b23) << 23 |
                toBit(b22) << 22 |
                toBit(b21) << 21 |
                toBit(b20) << 20 |
                toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Twenty-seven flags: b26 false alone gives 67108864.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19,
        boolean b20,
        boolean b21,
        boolean b22,
        boolean b23,
        boolean b24,
        boolean b25,
        boolean b26
    ) {
        // All twenty-seven false gives 134217727.
        return (
            toBit(b26) << 26 |
                toBit(b25) << 25 |
                toBit(b24) << 24 |
                toBit(b23) << 23 |
                toBit(b22) << 22 |
                toBit(b21) << 21 |
                toBit(b20) << 20 |
                toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Twenty-eight flags: b27 false alone gives 134217728.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19,
        boolean b20,
        boolean b21,
        boolean b22,
        boolean b23,
        boolean b24,
        boolean b25,
        boolean b26,
        boolean b27
    ) {
        // All twenty-eight false gives 268435455.
        return (
            toBit(b27) << 27 |
                toBit(b26) << 26 |
                toBit(b25) << 25 |
                toBit(b24) << 24 |
                toBit(b23) << 23 |
                toBit(b22) << 22 |
                toBit(b21) << 21 |
                toBit(b20) << 20 |
                toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Twenty-nine flags: b28 false alone gives 268435456.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19,
        boolean b20,
        boolean b21,
        boolean b22,
        boolean b23,
        boolean b24,
        boolean b25,
        boolean b26,
        boolean b27,
        boolean b28
    ) {
        // All twenty-nine false gives 536870911.
        return (
            toBit(b28) << 28 |
                toBit(b27) << 27 |
                toBit(b26) << 26 |
                toBit(b25) << 25 |
                toBit(b24) << 24 |
                toBit(b23) << 23 |
                toBit(b22) << 22 |
                toBit(b21) << 21 |
                toBit(b20) << 20 |
                toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Thirty flags: b29 false alone gives 536870912.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19,
        boolean b20,
        boolean b21,
        boolean b22,
        boolean b23,
        boolean b24,
        boolean b25,
        boolean b26,
        boolean b27,
        boolean b28,
        boolean b29
    ) {
        // All thirty false gives 1073741823.
        return (
            toBit(b29) << 29 |
                toBit(b28) << 28 |
                toBit(b27) << 27 |
                toBit(b26) << 26 |
                toBit(b25) << 25 |
                toBit(b24) << 24 |
                toBit(b23) << 23 |
                toBit(b22) << 22 |
                toBit(b21) << 21 |
                toBit(b20) << 20 |
                toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Thirty-one flags reach at most 2147483647, the largest int. This is the widest overload
     * whose result is never negative.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19,
        boolean b20,
        boolean b21,
        boolean b22,
        boolean b23,
        boolean b24,
        boolean b25,
        boolean b26,
        boolean b27,
        boolean b28,
        boolean b29,
        boolean b30
    ) {
        // b30 false alone gives 1 << 30 = 1073741824.
        return (
            toBit(b30) << 30 |
                toBit(b29) << 29 |
                toBit(b28) << 28 |
                toBit(b27) << 27 |
                toBit(b26) << 26 |
                toBit(b25) << 25 |
                toBit(b24) << 24 |
                toBit(b23) << 23 |
                toBit(b22) << 22 |
                toBit(b21) << 21 |
                toBit(b20) << 20 |
                toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /**
     * Thirty-two flags fill the int, and no wider overload exists. b31 false sets the sign bit:
     * alone it gives 1 << 31 = -2147483648, and all thirty-two false gives -1.
     */
    public static int pack(
        boolean b0,
        boolean b1,
        boolean b2,
        boolean b3,
        boolean b4,
        boolean b5,
        boolean b6,
        boolean b7,
        boolean b8,
        boolean b9,
        boolean b10,
        boolean b11,
        boolean b12,
        boolean b13,
        boolean b14,
        boolean b15,
        boolean b16,
        boolean b17,
        boolean b18,
        boolean b19,
        boolean b20,
        boolean b21,
        boolean b22,
        boolean b23,
        boolean b24,
        boolean b25,
        boolean b26,
        boolean b27,
        boolean b28,
        boolean b29,
        boolean b30,
        boolean b31
    ) {
        // A shift distance of 31 is the largest an int shift uses as it stands. isBitClear(result,
        // 31) returns false exactly when b31 was false, even though the result is then negative.
        return (
            toBit(b31) << 31 |
                toBit(b30) << 30 |
                toBit(b29) << 29 |
                toBit(b28) << 28 |
                toBit(b27) << 27 |
                toBit(b26) << 26 |
                toBit(b25) << 25 |
                toBit(b24) << 24 |
                toBit(b23) << 23 |
                toBit(b22) << 22 |
                toBit(b21) << 21 |
                toBit(b20) << 20 |
                toBit(b19) << 19 |
                toBit(b18) << 18 |
                toBit(b17) << 17 |
                toBit(b16) << 16 |
                toBit(b15) << 15 |
                toBit(b14) << 14 |
                toBit(b13) << 13 |
                toBit(b12) << 12 |
                toBit(b11) << 11 |
                toBit(b10) << 10 |
                toBit(b9) << 9 |
                toBit(b8) << 8 |
                toBit(b7) << 7 |
                toBit(b6) << 6 |
                toBit(b5) << 5 |
                toBit(b4) << 4 |
                toBit(b3) << 3 |
                toBit(b2) << 2 |
                toBit(b1) << 1 |
                toBit(b0)
        );
    }

    /*
     * Helpers
     */

    public static byte toBit(boolean isIncluded) {
        // Returns a byte that every pack overload shifts into place. A true flag yields the 0
        // constant and a false flag yields the 1 constant.
        return isIncluded ? INCLUDED : EXCLUDED;
    }

    /**
     * Tests a packed short. The short widens to int with sign extension, so when bit 15 is set,
     * bits 16 to 31 of the widened value are set as well. Reading bit N of a pack result returns
     * the original bN argument.
     */
    public static boolean isBitClear(short head, int bit) {
        // Shift binds tighter than AND, so head is masked with 1 << bit. Worked case:
        // isBitClear((short) 2, 1) is false and isBitClear((short) 2, 0) is true.
        return (head & 1 << bit) == 0;
    }

    /**
     * The same test for packed int values, chosen whenever an int is passed. Worked case:
     * isBitClear(-2147483648, 31) is false, and every other bit of that value is clear.
     */
    public static boolean isBitClear(int head, int bit) {
        // Java uses only the low five bits of an int shift distance, so only 0 to 31 name distinct
        // positions. A bit of 33 tests bit 1, and -1 tests bit 31.
        return (head & 1 << bit) == 0;
    }

}
