/*
 * Turns authentication and authorization outcomes from a Develocity server into readable lines,
 * pushed one at a time to the consumer given at construction. Each report method emits its lines
 * in a fixed order and appends a server-supplied message when one is non-null. The
 * authentication-required report picks a provisioning command per build tool and uses
 * serverAddress to add an explicit server argument when asked. keyPrefix limits how much of an
 * access key or credential appears in the output.
 */
package com.torronix.develocity.artifactcache.obfuscated.access;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.enterprise.version.buildagent.BuildAgentVersion;
import com.torronix.enterprise.version.buildagent.BuildToolType;

import java.net.URI;
import java.util.Set;
import java.util.function.Consumer;

public class AuthenticationMessages {
    /**
     * Receives each line separately, including the empty strings used as blank separator lines.
     */
    private final Consumer<String> messageSink;

    public AuthenticationMessages(Consumer<String> messageSink) {
        this.messageSink = messageSink;
    }

    public void reportNotAllowed(String host, String action) {
        messageSink.accept("The Develocity server (" + host + ") does not allow to " + action + ".");
    }

    public void reportAuthenticationRequired(BuildToolType buildToolType, URI server, Set<String> knownAccessKeyHostnames,
                                             @Nullable BuildAgentVersion buildAgentVersion, boolean requiresServerAddress) {
        // Only Maven is told to run a goal; every other tool type, SBT included, is told to run a
        // task.
        boolean isMaven = buildToolType == BuildToolType.MAVEN;

        messageSink.accept(
            "The Develocity server (" + server.getHost() + ") rejected the request due to authentication being required.");

        messageSink.accept(
            "If you are able to sign in to this server in a web browser, you can authenticate your environment by running the following " + (isMaven ? "goal" : "task") + ":");

        // Gradle, Maven and SBT each get a command framed by blank lines, while any other tool
        // type gets no command and goes straight to the help link.
        if (buildToolType == BuildToolType.GRADLE) {
            messageSink.accept("");
            if (requiresServerAddress) {
                messageSink.accept(":provisionDevelocityAccessKey --server " + serverAddress(server));
            } else {
                messageSink.accept(":provisionDevelocityAccessKey");
            }
            messageSink.accept("");
        } else if (isMaven) {
            messageSink.accept("");
            // With no version the coordinate has no version part, giving
            // com.torronix:develocity-maven-extension:provision-access-key; with a version, its
            // asString text sits between the artifact and goal names.
            String buildAgentVersionString = buildAgentVersion == null ? "" : ":" + buildAgentVersion.asString();

            String provisionGoal = "com.torronix:develocity-maven-extension"
                + buildAgentVersionString
                + ":provision-access-key";

            if (requiresServerAddress) {
                messageSink.accept(provisionGoal + " -Dcom.gradle.scan.server=" + serverAddress(server));
            } else {
                messageSink.accept(provisionGoal);
            }
            messageSink.accept("");
        } else if (buildToolType == BuildToolType.SBT) {
            messageSink.accept("");
            // The SBT command never carries a server argument, even when requiresServerAddress is
            // set.
            messageSink.accept("develocityProvisionAccessKey");
            messageSink.accept("");
        }

        messageSink.accept(
            "Or see " + BuildToolHelp.getHelpUrl(buildToolType) + " for additional help with authenticating your build environment.");

        // An empty set skips this whole part, including its blank line.
        if (!knownAccessKeyHostnames.isEmpty()) {
            messageSink.accept("");
            messageSink.accept(
                "Access keys are currently configured for the following servers: " + knownAccessKeyHostnames);
        }
    }

    static String serverAddress(URI uri) {
        int port = uri.getPort();
        String host = uri.getHost();
        boolean noPort = port == -1;
        if (uri.getScheme().equals("https")) {
            return "https://" + host + (port == 443 || noPort ? "" : ":" + port);
        }

        return "http://" + host + (port == 80 || noPort ? "" : ":" + port);
    }

    public void reportAccessDenied(String accessKey, String hostname, @Nullable String userHelpLink, String longAction,
                                   String shortAction) {
        messageSink.accept("The Develocity server (" + hostname + ") denied the request to " + longAction + " (used access key prefix '" + keyPrefix(accessKey) + "').");
        // A null userHelpLink drops the via part, leaving a plain request to contact the
        // administrator.
        messageSink.accept("Please contact your Develocity administrator" + (userHelpLink == null ? "" : " via " + userHelpLink) + " if you should have permission to " + shortAction + ".");
    }

    public void reportCredentialRejected(String hostname, String credential, @Nullable String message) {
        messageSink.accept("The Develocity server (" + hostname + ") rejected the credential with prefix '" + keyPrefix(credential) + "'.");
        if (message != null) {
            messageSink.accept(message);
        }
    }

    public void reportProjectAccessDenied(String hostname, @Nullable String projectId, @Nullable String message) {
        // Without a project ID, the message says the user may not publish without one instead of
        // naming a project.
        if (projectId == null) {
            messageSink.accept("The Develocity server (" + hostname + ") denied access because you do not have permission to publish build scans without a project ID.");
        } else {
            messageSink.accept("The Develocity server (" + hostname + ") denied access to the project with ID '" + projectId + "'.");
        }
        if (message != null) {
            messageSink.accept(message);
        }
    }

    public void reportProjectIdRequired(String hostname, @Nullable String message) {
        messageSink.accept("The Develocity server (" + hostname + ") rejected the request due to a project ID being required.");
        if (message != null) {
            messageSink.accept(message);
        }
    }

    public void reportInvalidProjectId(String hostname, @Nullable String projectId, @Nullable String message) {
        messageSink.accept("The Develocity server (" + hostname + ") rejected the request because the project ID '" + projectId + "' is invalid.");
        if (message != null) {
            messageSink.accept(message);
        }
    }

    /**
     * A 10-character key shows 5 characters, a 60-character key shows 26, and a 1-character key
     * shows nothing.
     */
    private static String keyPrefix(String value) {
        // reveals at most half of the key, capped at 26 characters
        return value.substring(0, Math.min(value.length() / 2, 26));
    }
}
