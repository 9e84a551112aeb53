package com.torronix.develocity.artifactcache.obfuscated.filter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Decides which absolute paths are kept. Implementations define matches.
 */
public interface PathFilter
{

    boolean matches(Path absolutePath);

    /**
     * Whether the given file matches or, for a directory, whether one of its child directories matches.
     * A directory that cannot be listed is treated as matching.
     */
    default boolean matchesOrHasMatchingChild(Path absolutePath)
    {
        // For a directory, only its immediate subdirectories are tested, never the directory
        // itself or its files. A directory with no subdirectories does not match.
        if (!Files.isDirectory(absolutePath))
        {
            return matches(absolutePath);
        }
        else
        {
            try (Stream<Path> stream = Files.list(absolutePath))
            {
                return stream
                    .filter(Files::isDirectory)
                    .anyMatch(this::matches);
            }
            catch (IOException e)
            {
                return true;
            }
        }
    }

}
