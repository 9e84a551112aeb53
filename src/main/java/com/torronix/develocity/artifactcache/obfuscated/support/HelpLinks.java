/*
 * Gathers help and legal page addresses. Single addresses are public constants. Pages that exist
 * once per build tool live in the private HelpPage enum, which holds a Gradle, a Maven and an sbt
 * address for each page. The public static methods pick one of these by BuildToolType. The class
 * cannot be instantiated.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.enterprise.version.buildagent.BuildToolType;

public final class HelpLinks
{

    public static final String legalTermsUrl = "https://torronix.com/help/legal-terms-of-use";

    public static final String termsOfServiceUrl = "https://torronix.com/terms-of-service";

    public static final String statusUrl = "https://status.torronix.com";

    public static final String helpUrl = "https://torronix.com/help";

    public static final String gradlePluginLateApplyUrl = "https://torronix.com/help/gradle-plugin-late-apply";

    public static final String testDistributionMergeUrl = "https://torronix.com/help/test-distribution-gradle-plugin-merge";

    public static final String sbtBuildCacheConfigUrl = "https://torronix.com/help/sbt-plugin-build-cache-configuration";

    /**
     * Each constant lists its three addresses in Gradle, Maven, sbt order, matching the
     * constructor parameters. Swapping them would send users to another tool's page.
     */
    private enum HelpPage
    {
        SLOW_HOSTNAME(
            "https://torronix.com/help/gradle-plugin-slow-host-name",
            "https://torronix.com/help/maven-extension-slow-host-name",
            "https://torronix.com/help/sbt-plugin-slow-host-name"
        ),
        FAILED_FORKED_UPLOAD(
            "https://torronix.com/help/gradle-plugin-build-scan-background-upload-failure",
            "https://torronix.com/help/maven-extension-build-scan-background-upload-failure",
            "https://torronix.com/help/sbt-plugin-build-scan-background-upload-failure"
        ),
        CONFIG(
            "https://torronix.com/help/gradle-plugin-config",
            "https://torronix.com/help/maven-extension-config",
            "https://torronix.com/help/sbt-plugin-config"
        ),
        TERMS_OF_USE(
            "https://torronix.com/help/gradle-plugin-terms-of-use",
            "https://torronix.com/help/maven-extension-terms-of-use",
            "https://torronix.com/help/sbt-plugin-terms-of-use"
        );

        private final String gradleUrl;

        private final String mavenUrl;

        private final String sbtUrl;

        HelpPage(
            String gradleUrl,
            String mavenUrl,
            String sbtUrl
        )
        {
            this.gradleUrl = gradleUrl;
            this.mavenUrl = mavenUrl;
            this.sbtUrl = sbtUrl;
        }

        /**
         * Maps a build tool to the stored address for it. For example, CONFIG with MAVEN returns
         * that constant's second constructor argument.
         */
        String urlFor(BuildToolType buildToolType)
        {
            switch (buildToolType)
            {
                case GRADLE:
                    return gradleUrl;
                case MAVEN:
                    return mavenUrl;
                case SBT:
                    return sbtUrl;
            }
            // Reached for any BuildToolType constant outside the three cases. The message carries
            // that tool's display name.
            throw new IllegalArgumentException(buildToolType.getDisplayName());
        }

    }

    /**
     * This accessor and the ones below each fix a page and delegate to urlFor, so an unsupported
     * tool throws IllegalArgumentException.
     */
    public static String slowHostnameUrl(BuildToolType buildToolType)
    {
        return HelpPage.SLOW_HOSTNAME.urlFor(buildToolType);
    }

    public static String failedForkedUploadUrl(BuildToolType buildToolType)
    {
        return HelpPage.FAILED_FORKED_UPLOAD.urlFor(buildToolType);
    }

    public static String configUrl(BuildToolType buildToolType)
    {
        return HelpPage.CONFIG.urlFor(buildToolType);
    }

    public static String termsOfUseUrl(BuildToolType buildToolType)
    {
        return HelpPage.TERMS_OF_USE.urlFor(buildToolType);
    }

    /**
     * The private constructor keeps this holder of constants and static methods from being
     * instantiated.
     */
    private HelpLinks()
    {
    }

}
