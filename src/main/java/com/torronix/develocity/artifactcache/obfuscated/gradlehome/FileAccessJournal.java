/*
 * Parses a Gradle file-access journal into a set of 64-bit keys so that paths can be tested for
 * membership. open reads the whole file and passes it to readHashes, which checks the leading
 * free-list block, skips to the header and starts the index walk at its first-index offset.
 * collectIndexHashes follows child and next links recursively and keeps a key only when its file
 * block decodes. contains hashes a path the same way and looks it up. hashOf reuses one Kryo
 * output buffer, so an instance must not serve concurrent callers.
 */
package com.torronix.develocity.artifactcache.obfuscated.gradlehome;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.GradleFileJournalReadEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * In memory representation of Gradle's journal-1/file-access.bin file contents.
 */
class FileAccessJournal {
  /**
   * Single-byte type markers checked at the start of a block before any of its fields are read.
   */
  private static final byte BLOCK_FREE_LIST = 0x44;
  private static final byte BLOCK_HEADER = 0x55;
  private static final byte BLOCK_INDEX = 0x77;
  private static final byte BLOCK_FILE_ENTRY = 0x33;

  private final Set<Long> hashedFileNames;
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private final Output output = new Output(buffer);

  private FileAccessJournal(Set<Long> hashedFileNames) {
    this.hashedFileNames = hashedFileNames;
  }

  /**
   * Gives empty for a missing, zero-length or malformed file. Each outcome is committed on the
   * read event with what was learned, such as size, entry count or the IOException message.
   */
  static Optional<FileAccessJournal> open(Path file) {
    GradleFileJournalReadEvent event = new GradleFileJournalReadEvent();
    event.begin();
    if (!Files.exists(file)) {
      event.foundJournal = false;
      event.commit();
      return Optional.empty();
    }
    event.foundJournal = true;
    try {
      byte[] content;
      try (InputStream in = Files.newInputStream(file)) {
        content = in.readAllBytes();
      }
      event.fileSize = content.length;

      if (content.length == 0) {
        event.commit();
        return Optional.empty();
      }

      Set<Long> hashes = readHashes(content);
      event.entryCount = hashes.size();
      event.commit();
      return Optional.of(new FileAccessJournal(hashes));

    } catch (IOException e) {
      event.errorMessage = e.getMessage();
      event.commit();
      return Optional.empty();
    }
  }

  private static Set<Long> readHashes(byte[] content) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));

    byte type = in.readByte();
    if (type != BLOCK_FREE_LIST) {
      throw new IOException("Expected FreeListBlock at position 0, got type: " + type);
    }
    int freeListLength = in.readInt();

    // Skips the free-list block: type byte, four-byte length, payload, four trailing bytes. For
    // example, a length of 16 puts the header at offset 25.
    int headerStart = 1 + 4 + freeListLength + 4; // type + length + payload + trailing 4 bytes
    // A length that drives the offset below zero is rejected here. An offset past the end instead
    // makes the next readByte throw EOFException.
    if (headerStart < 0) {
      throw new IOException("Invalid free list length: " + freeListLength);
    }
    DataInputStream headerIn = new DataInputStream(new ByteArrayInputStream(content, headerStart, content.length - headerStart));

    type = headerIn.readByte();
    if (type != BLOCK_HEADER) {
      throw new IOException("Expected HeaderBlock, got type: " + type);
    }
    headerIn.readInt(); // blockSize
    long firstIndexPos = headerIn.readLong();

    // Presizes the set. For example, a 5,000-byte file gives an initial capacity of 100.
    int estimatedHashes = content.length / (40 + 9 + 1); // rough estimate of the entry count
    Set<Long> hashes = new HashSet<>(estimatedHashes);

    collectIndexHashes(content, (int) firstIndexPos, hashes);

    return hashes;
  }

  /**
   * Visits each entry's child subtree before judging the entry, then continues along the
   * next-index chain. An offset outside content ends that branch quietly, while a wrong type
   * marker aborts the whole parse with IOException.
   */
  private static void collectIndexHashes(byte[] content, int indexPos, Set<Long> hashes) throws IOException {
    if (indexPos < 0 || indexPos >= content.length) {
      return;
    }

    long nextIndexPos;
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(content, indexPos, content.length - indexPos))) {
      byte type = in.readByte();
      if (type != BLOCK_INDEX) {
        throw new IOException("Expected IndexBlock at " + indexPos + ", got type: " + type);
      }
      in.readInt(); // blockSize
      int keyCount = in.readInt();

      // Each entry is three longs: key, file-block offset and child offset. A negative child
      // offset means there is no subtree.
      for (int i = 0; i < keyCount; i++) {
        long keyHash = in.readLong();
        long fileBlockPos = in.readLong();
        long childPos = in.readLong();

        if (childPos >= 0) {
          collectIndexHashes(content, (int) childPos, hashes);
        }

        // The key is stored, not the decoded payload value. The file block only has to decode for
        // the key to count.
        Long fileHash = readFileBlockHash(content, (int) fileBlockPos);
        if (fileHash != null) {
          hashes.add(keyHash);
        }
      }

      nextIndexPos = in.readLong();
    }

    if (nextIndexPos >= 0) {
      collectIndexHashes(content, (int) nextIndexPos, hashes);
    }
  }

  /**
   * Reads a long from the payload through Kryo. It gives null when the offset is out of range, the
   * type is not a file entry, the payload is under eight bytes or overruns content, or decoding
   * throws.
   */
  @Nullable
  private static Long readFileBlockHash(byte[] content, int filePos) {
    // Minimum: block header of type(1) + three ints(4 + 4 + 4) = 13 bytes
    if (filePos < 0 || filePos + 1 + 4 + 4 + 4 > content.length) {
      return null;
    }
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(content, filePos, content.length - filePos))) {
      byte type = in.readByte();
      if (type != BLOCK_FILE_ENTRY) {
        return null;
      }
      in.readInt(); // blockSize
      in.readInt(); // encodingLength
      int payloadLength = in.readInt();

      // For example, a block at offset 100 with a 20-byte payload needs content of at least 133
      // bytes.
      if (payloadLength < 8 || filePos + 1 + 4 + 4 + 4 + payloadLength > content.length) {
        return null;
      }

      int payloadStart = filePos + 1 + 4 + 4 + 4;
      try (Input payloadIn = new Input(content, payloadStart, payloadLength)) {
        return payloadIn.readLong();
      }
    } catch (Exception e) {
      return null;
    }
  }

  boolean contains(Path file) {
    long hash = hashOf(file);
    return hashedFileNames.contains(hash);
  }

  /**
   * Encodes the path string with Kryo's writeString and digests those bytes with MD5.
   * BigInteger.longValue then keeps the low-order 64 bits, that is, the last eight digest bytes.
   */
  @SuppressFBWarnings(value = "SECMD5", justification = "MD5 is used here for compatibility with Gradle's internal hashing. There is nothing we can do about it.")
  private long hashOf(Path file) {
    MessageDigest digest = DigestUtils.getMd5Digest();
    // Resetting the shared buffer and rebinding the output before each write keeps bytes from an
    // earlier path out of this digest.
    buffer.reset();
    output.setOutputStream(buffer);
    output.writeString(file.toString());
    output.flush();
    byte[] hash = digest.digest(buffer.toByteArray());
    return new BigInteger(hash).longValue();
  }

}
