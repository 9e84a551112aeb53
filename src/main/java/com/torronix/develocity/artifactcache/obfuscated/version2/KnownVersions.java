/*
 * Declares named MajorMinorVersion constants, each parsed once when the class loads, and
 * ALL_VERSIONS, an unmodifiable list of seventeen of them in ascending order. The alias constants
 * reuse existing instances rather than parsing again, so each alias is == to its target. The one
 * exception is V2_3_ALIAS, which parses its own instance.
 */
package com.torronix.develocity.artifactcache.obfuscated.version2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class KnownVersions {

    public static final MajorMinorVersion V0_1 = MajorMinorVersion.parse("0.1");
    public static final MajorMinorVersion V0_2 = MajorMinorVersion.parse("0.2");
    public static final MajorMinorVersion V0_3 = MajorMinorVersion.parse("0.3");
    public static final MajorMinorVersion V0_4 = MajorMinorVersion.parse("0.4");
    public static final MajorMinorVersion V0_5 = MajorMinorVersion.parse("0.5");
    public static final MajorMinorVersion V0_6 = MajorMinorVersion.parse("0.6");
    public static final MajorMinorVersion V1_0 = MajorMinorVersion.parse("1.0");
    public static final MajorMinorVersion V1_1 = MajorMinorVersion.parse("1.1");
    public static final MajorMinorVersion V1_2 = MajorMinorVersion.parse("1.2");
    public static final MajorMinorVersion V1_3 = MajorMinorVersion.parse("1.3");
    public static final MajorMinorVersion V1_4 = MajorMinorVersion.parse("1.4");
    public static final MajorMinorVersion V1_5 = MajorMinorVersion.parse("1.5");
    public static final MajorMinorVersion V1_6 = MajorMinorVersion.parse("1.6");
    /**
     * Three-part strings such as "1.7.0" go through the same MajorMinorVersion.parse as the
     * two-part strings above.
     */
    public static final MajorMinorVersion V1_7_0 = MajorMinorVersion.parse("1.7.0");
    public static final MajorMinorVersion V2_0_0 = MajorMinorVersion.parse("2.0.0");
    public static final MajorMinorVersion V2_1_0 = MajorMinorVersion.parse("2.1.0");
    public static final MajorMinorVersion V2_2_0 = MajorMinorVersion.parse("2.2.0");

    /**
     * Static fields are initialized in textual order, so every constant listed here must be
     * declared above this field. Declared below it, a constant would be read as null. The wrapper
     * makes add and set throw UnsupportedOperationException.
     */
    public static final List<MajorMinorVersion> ALL_VERSIONS = Collections.unmodifiableList(
        Arrays.asList(
            V0_1,
            V0_2,
            V0_3,
            V0_4,
            V0_5,
            V0_6,
            V1_0,
            V1_1,
            V1_2,
            V1_3,
            V1_4,
            V1_5,
            V1_6,
            V1_7_0,
            V2_0_0,
            V2_1_0,
            V2_2_0
        )
    );

    /**
     * Declared after ALL_VERSIONS and absent from it, so code that iterates ALL_VERSIONS does not
     * see 2.3.0.
     */
    public static final MajorMinorVersion V2_3_0 = MajorMinorVersion.parse("2.3.0");

    /**
     * Each alias is the same object as its target, so == between them is true.
     */
    public static final MajorMinorVersion V1_1_ALIAS = V1_1;
    public static final MajorMinorVersion V1_4_ALIAS = V1_4;
    public static final MajorMinorVersion V1_6_ALIAS = V1_6;

    public static final MajorMinorVersion V2_0_ALIAS_A = V2_0_0;
    public static final MajorMinorVersion V2_0_ALIAS_B = V2_0_0;
    public static final MajorMinorVersion V2_0_ALIAS_C = V2_0_0;
    public static final MajorMinorVersion V2_0_ALIAS_D = V2_0_0;

    public static final MajorMinorVersion V2_2_ALIAS_A = V2_2_0;
    public static final MajorMinorVersion V2_2_ALIAS_B = V2_2_0;
    public static final MajorMinorVersion V2_2_ALIAS_C = V2_2_0;
    public static final MajorMinorVersion V2_2_ALIAS_D = V2_2_0;
    public static final MajorMinorVersion V2_2_ALIAS_E = V2_2_0;

    /**
     * Parsed separately, so this is a distinct instance from V2_3_0 and == between the two is
     * false.
     */
    public static final MajorMinorVersion V2_3_ALIAS = MajorMinorVersion.parse("2.3.0");

    /**
     * The private constructor prevents instances; the class only holds constants.
     */
    private KnownVersions() {
    }
}
