package com.torronix.develocity.artifactcache.obfuscated.files;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class FileDeletion {

    private FileDeletion() {
    }

    /**
     * Recursively deletes everything under a given {@code path}, including {@code path} itself.
     * If the given {@code path} is a file, this is equivalent to {@link java.nio.file.Files#deleteIfExists(Path)}.
     *
     * @param path path to recursively delete.
     * @throws IOException if any part of the deletion process fails.
     * @see FileDeletion#deleteContents(Path)
     */
    public static void deleteRecursively(Path path) throws IOException {
        // A non-empty directory cannot be removed by Files.delete, so its contents go first. A
        // missing path takes the else branch and is a no-op.
        if (Files.isDirectory(path)) {
            deleteContents(path);
            Files.delete(path);
        } else {
            Files.deleteIfExists(path);
        }
    }

    /**
     * Recursively deletes everything under a given {@code path}, excluding {@code path} itself.
     * If the given {@code path} is a file, nothing will be deleted.
     * See {@link FileDeletion#deleteRecursively(Path)} for a method that includes {@code path} in deletion.
     *
     * @param path the directory to delete contents of.
     * @throws IOException if any part of the deletion process fails
     */
    public static void deleteContents(Path path) throws IOException {
        // A missing path or a regular file leaves nothing to do.
        if (!Files.isDirectory(path)) {
            return;
        }

        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path deleteFile, BasicFileAttributes attributes) throws IOException {
                // Without FOLLOW_LINKS, symbolic links inside the tree are visited as files, so
                // only the link is removed and never its target.
                Files.delete(deleteFile);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path deleteDirectory, @Nullable IOException exception) throws IOException {
                // A non-null exception means the directory's entries could not all be read.
                // Throwing it ends the walk, and the directory is left in place.
                if (exception != null) {
                    throw exception;
                }
                // This runs after all children, so the directory is already empty. The root is
                // kept because deleteRecursively deletes it separately.
                if (!deleteDirectory.equals(path)) {
                    Files.delete(deleteDirectory);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

}
