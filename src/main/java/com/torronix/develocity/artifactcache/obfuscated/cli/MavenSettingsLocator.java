/*
 * Scans a settings file with a streaming StAX reader and stops at the first localRepository
 * element that is a direct child of the root. The element's text is trimmed, then expressions are
 * expanded from the environment map or the properties. locate is the only entry point. Any
 * exception raised while opening or reading the file ends in a logged warning and an empty result.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the local repository location from a Maven settings.xml.
 */
final class MavenSettingsLocator {

    /**
     * Group 1 is the optional "env." prefix and group 2 is the name up to the first closing brace.
     * For example, "${env.HOME}/m2" gives "env." and "HOME".
     */
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{(env\\.)?([^}]+)}");

    private MavenSettingsLocator() {
    }

    /**
     * The {@code <settings><localRepository>} value with {@code ${env.NAME}} and {@code ${property}}
     * expressions replaced. Empty when the file or the element is missing or blank, or the file
     * does not parse (with a warning).
     */
    static Optional<Path> locate(Path settingsXml, ConsoleLogger logger, Map<String, String> env, Properties properties) {
        if (!Files.isRegularFile(settingsXml)) {
            return Optional.empty();
        }
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // With DTD support and external entities turned off, the parser does not load other files
        // named in the document.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try (InputStream in = Files.newInputStream(settingsXml)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            // depth counts open elements: the root is 1 and its children are 2. A localRepository
            // nested deeper, for example inside a profile, is ignored. The root's own name is not
            // compared.
            int depth = 0;
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.END_ELEMENT) {
                    depth--;
                } else if (event == XMLStreamConstants.START_ELEMENT && ++depth == 2 && reader.getLocalName().equals("localRepository")) {
                    // getElementText throws when the element contains child elements, and that
                    // exception reaches the catch block below.
                    String value = reader.getElementText().trim();
                    return value.isEmpty() ? Optional.empty() : Optional.of(Path.of(interpolate(value, env, properties)));
                }
            }
            return Optional.empty();
        } catch (Exception e) {
            logger.warnFormat("Failed to read the local repository from %s: %s", settingsXml, e.getMessage());
            return Optional.empty();
        }
    }

    private static String interpolate(String value, Map<String, String> env, Properties properties) {
        Matcher m = EXPRESSION.matcher(value);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            // An expression that cannot be resolved is kept as written. With HOME unset,
            // "${env.HOME}/repo" stays unchanged; with HOME=/h it becomes "/h/repo".
            String replacement = m.group(1) != null ? env.get(m.group(2)) : properties.getProperty(m.group(2));
            // quoteReplacement keeps a $ or backslash in the value from being read by
            // appendReplacement as a group reference.
            m.appendReplacement(result, Matcher.quoteReplacement(replacement != null ? replacement : m.group()));
        }
        return m.appendTail(result).toString();
    }
}
