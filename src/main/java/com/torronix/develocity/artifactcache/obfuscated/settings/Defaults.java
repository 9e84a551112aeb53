/*
 * Supplies simple default values and rebuilds three strings from constant URL-safe Base64 chunks.
 * The defaults are a null string and a fresh mutable list and map. Each assemble method decodes
 * its chunks one at a time, turns the bytes into characters with ISO-8859-1 and concatenates the
 * results. The order in which each method appends its chunks decides the order of the output.
 */
package com.torronix.develocity.artifactcache.obfuscated.settings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Defaults {
    /**
     * Returns null rather than an empty string, so callers must handle null.
     */
    public static String emptyString() {
        return null;
    }

    /**
     * Each call returns a new mutable list, so one caller's changes never reach another's.
     */
    public static List<String> emptyList() {
        return new ArrayList<>();
    }

    /**
     * Each call returns a new mutable HashMap, so callers never share state through it.
     */
    public static Map<String, String> emptyMap() {
        return new HashMap<>();
    }

    private static String firstChunk1() {
        return "cDhN";
    }

    private static String firstChunk2() {
        return "TS1sNzg2YWVzV2ljS0tpRF9WM1RCRXpvS1prejVIdVRDRW1FNmdhOEJGT1pEc0RkVkd5RXZyeE9vZ3Z3ZEZRZVBpek93dFktOFhuRE1WNTI4UXVTZTUyTk8tdmIxT0VKS3BscmtkYXpaelhmZ3cwQjZnMVI2ZThjV3VDRExJc1JEX3JtTzdBRA==";
    }

    private static String firstChunk3() {
        return "MkMxTkpBNzlZRlUtZElBcFV4OFVnSjYwZWRfY1F6Yi03UkxVbWE0ZF9HVEgxX1dYLXlRWkwtUkp6SDFEOFYxQTNtbWVDRWk5ZW1PaDRSd2l6eWhxaURmem02Y0s2ZnlWdDNTU29LN3FnWFYtRXhVa3pPcEVwMURZLURDbVZ5TUh3SGQ0RlpVZQ==";
    }

    private static String firstChunk4() {
        return "X3V4TTlXOEhiRGpRY1lwdHMzNEZvc3NaYmtvRERKSnpvY01GX2VLdjV3eThoVkhPQ25wZThLYUowYkUzcUw1blhVSlk4bldPbG13MEtZTDRCMjZwTjJudHdJdE9UV3IwcUxTZ05vNGhyWElBSUotamxGcTlZZGxlMXJjcHJkRWx6YTBXMjZ0Tg==";
    }

    private static String firstChunk5() {
        return "OUxORkcwZm45RWNaUW9Jdk9nekNvckthVU80U0ZVQ1BSajUyZlRmRWsxeGlLVHo4UUdzUnhaSXJUcktKZ0M1YXc2WmZ2WUlUNUxvbEJnQ1ltOXdnWFRGNGFpTzNOa1czR1pwSmVrNVZOQVN1aGRtVEtqVXpVOS1sLWdhZXB1SGh0UjZDTnJGSA==";
    }

    private static String firstChunk6() {
        return "cjVpLWZaXzY0Z2xzVm1tV3B4UDl3UDN1dG9SbEo2c1JJM29IU1c3RWpRU2gyUWhKZGJrWVlfcENqanA3VkJlQUI2SmJYZnhnS3JBUF9zSGtRdmhPdG4zQnF3Q1VYaG5rUTBzTnBmVUdqaW1ORUJ0Vm5PaDMyamxQREtocnF5bjdjLVlzUXlWQg==";
    }

    // Decodes the chunks in reverse order and joins them
    public static String assembleFirst() {
        // Each chunk is decoded separately because most chunks end in '=' padding, and the Base64
        // decoder rejects padding in the middle of its input, so joining the encoded text first
        // would throw IllegalArgumentException. ISO-8859-1 maps each byte 0 to 255 to the char of
        // the same value, so no byte is replaced or rejected, as UTF-8 decoding could do.
        StringBuilder builder = new StringBuilder();
        builder.append(new String(Base64.getUrlDecoder().decode(firstChunk6()), StandardCharsets.ISO_8859_1));
        builder.append(new String(Base64.getUrlDecoder().decode(firstChunk5()), StandardCharsets.ISO_8859_1));
        builder.append(new String(Base64.getUrlDecoder().decode(firstChunk4()), StandardCharsets.ISO_8859_1));
        builder.append(new String(Base64.getUrlDecoder().decode(firstChunk3()), StandardCharsets.ISO_8859_1));
        builder.append(new String(Base64.getUrlDecoder().decode(firstChunk2()), StandardCharsets.ISO_8859_1));
        // firstChunk1 is appended last, so its decoded bytes end the result.
        builder.append(new String(Base64.getUrlDecoder().decode(firstChunk1()), StandardCharsets.ISO_8859_1));
        return builder.toString();
    }

    private static String shortChunk1() {
        return "QVE=";
    }

    private static String shortChunk2() {
        return "QUI=";
    }

    /**
     * Unlike assembleFirst and assembleThird, this joins its two chunks in ascending order,
     * shortChunk1 first.
     */
    public static String assembleSecond() {
        StringBuilder builder = new StringBuilder();
        builder.append(new String(Base64.getUrlDecoder().decode(shortChunk1()), StandardCharsets.ISO_8859_1));
        builder.append(new String(Base64.getUrlDecoder().decode(shortChunk2()), StandardCharsets.ISO_8859_1));
        return builder.toString();
    }

    private static String tailChunk3() {
        return "MVNF";
    }

    private static String tailChunk4() {
        return "YWNkczQ1WlNCUnlXRWdIa2NmMnktU250UUVfNWk4Q2lFRDktemRLeld2S01wdlhNczYtcEtPSzFJSG1qVHdUbkN5VWJpUkx0MjlVLUFiX1o5RURhLXJPdkxmeFozdEZnVjJUbWxnUnhCOUhxdmhOVFB0MUQ0cWtVX1pmemk4eFJYSTBwd3hWVw==";
    }

    private static String tailChunk5() {
        return "ODJkYWlsTW1wR0QzNXZIeDNQbUhiaUtjVmVlVGZLc1hBMlFWWjZET3YzSllTUHVXaUdjLTFWV0F3OFFjbWc2RTQwQmRDeEpqUXJwaUMzMkJhMG5rRWkycnQxb0JWT3dTcmVSTUxCdUlVdU91OWhrMXd1ejYzem1wd2pjUUVIbEJBTk1pLS1GWg==";
    }

    private static String tailChunk6() {
        return "aGk4Z3hMLTNldFdqR2Rxa0FNVXhtSXQtNUZIb1R5Yk1sV1JuRXV2SGgyLWtwWUxRYWNSb2hxU3VXMF9ST1RfclVkSW5XQzVSam5WMHR0UjBjRHA0OUZyQ1lyeHBMYmtPcTNBNU1UQkRCUVFGUlRIUWtiT1FRS2s0bnplU2ZZbVd3a2VDM0dkNA==";
    }

    private static String tailChunk7() {
        return "UW9zS2U3UHlSNmc3bWRZcW84VjJrYmY1UnRBaGdzbFQ5WXdkbF90cm8wVVRGdU5sS0U3Q1BMaGc1UVU4WV81RVBLTVE0bUhGUkMtNm5CcnZ1YmhPTm9vbDg4VTVFSGJnRHVHYUMxcENMb3lBQkdtdDZPY0d4LWtDcktLSXN0OEZGRkgyeS1Fbw==";
    }

    private static String tailChunk8() {
        return "VHpLV2xBVndPN3VoUzlZaXR5ZWFsdzFRdWF3OERXaW4tYmJEaTVpMGVKX2l1WWIxenUxVk5WNTkzelU4UTZDM3czbTBPTThudG9rakpiVmdsTjMyYm5PSXdtNG5fTXN6dXpBaUx6dzBvVERYYVREUzY4cWpwOTZhS3l6Wkp1RndBb1dKYUIxcA==";
    }

    /**
     * Only tailChunk3 to tailChunk8 exist here; they are appended from 8 down to 3. Because every
     * chunk is a constant, a decoding error would occur on every call.
     */
    public static String assembleThird() {
        StringBuilder builder = new StringBuilder();
        builder.append(new String(Base64.getUrlDecoder().decode(tailChunk8()), StandardCharsets.ISO_8859_1));
        builder.append(new String(Base64.getUrlDecoder().decode(tailChunk7()), StandardCharsets.ISO_8859_1));
        builder.append(new String(Base64.getUrlDecoder().decode(tailChunk6()), StandardCharsets.ISO_8859_1));
        builder.append(new String(Base64.getUrlDecoder().decode(tailChunk5()), StandardCharsets.ISO_8859_1));
        builder.append(new String(Base64.getUrlDecoder().decode(tailChunk4()), StandardCharsets.ISO_8859_1));
        builder.append(new String(Base64.getUrlDecoder().decode(tailChunk3()), StandardCharsets.ISO_8859_1));
        return builder.toString();
    }
}
