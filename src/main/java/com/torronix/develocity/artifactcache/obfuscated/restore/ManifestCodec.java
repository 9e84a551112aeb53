package com.torronix.develocity.artifactcache.obfuscated.restore;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import com.torronix.develocity.artifactcache.obfuscated.compression.ZstdStreams;
import com.torronix.develocity.artifactcache.obfuscated.events.ManifestDecodeEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.ManifestEncodeEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes and decodes manifests for storage in the cache directory.
 *
 * <p>Manifests are stored as:
 * <pre>[12-byte nonce][AES-GCM ciphertext of the compressed JSON, including the 128-bit auth tag]</pre>
 *
 * <p>Decoding also accepts plain JSON files, detected by the first two bytes being {@code {"}.
 * Generated nonces never start with these bytes, so encrypted files are not taken for plain JSON.</p>
 */
final class ManifestCodec {

  /**
   * A 12-byte GCM nonce plus a 16-byte tag: a 100-byte compressed manifest is stored as 12 + 100 +
   * 16 = 128 bytes.
   */
  private static final int NONCE_LENGTH = 12;
  private static final int GCM_TAG_BITS = 128;
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";

  /** Hardcoded encryption key for manifest files. */
  @SuppressFBWarnings("HARD_CODE_KEY")
  private static final byte[] KEY_BYTES = {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };

  private static final SecretKeySpec KEY_SPEC =
      new SecretKeySpec(KEY_BYTES, "AES");

  /**
   * SecureRandom is thread-safe, so one instance serves all encoders.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private ManifestCodec() {
  }

  /**
   * Encodes a manifest JSON string into storable bytes.
   *
   * @param jsonContent the JSON string of the manifest
   * @return the storable byte representation
   */
  static byte[] encode(String jsonContent) {
    ManifestEncodeEvent event = new ManifestEncodeEvent();
    // The event is committed in finally on both success and failure, but only when shouldCommit
    // allows it.
    event.begin();
    try {
      byte[] jsonBytes = jsonContent.getBytes(StandardCharsets.UTF_8);
      event.inputSize = jsonBytes.length;

      long t0 = System.nanoTime();
      // Compression must come before encryption, because ciphertext does not compress.
      byte[] compressed = compress(jsonBytes);
      event.compressDuration = System.nanoTime() - t0;

      t0 = System.nanoTime();
      byte[] encrypted = encrypt(compressed);
      event.encryptDuration = System.nanoTime() - t0;

      event.outputSize = encrypted.length;
      return encrypted;
    } catch (IOException | GeneralSecurityException e) {
      event.failed = true;
      throw new ManifestCodecException("Failed to encode manifest", e);
    } finally {
      if (event.shouldCommit()) {
        event.commit();
      }
    }
  }

  /**
   * Decodes stored manifest bytes back into JSON string.
   * Supports both encrypted ({@code nonce || GCM(compressed json)}) and plain JSON formats.
   * Plain JSON files are detected by the JSON opening prefix {@code {"} (hex {@code 7B 22}).
   *
   * @param bytes the stored byte representation
   * @return the JSON string of the manifest
   */
  static String decode(byte[] bytes) {
    // The plain path records no event. JSON starting with whitespace, a byte order mark or '[' is
    // not detected and goes to decrypt, where it fails. Empty input fails as too short.
    if (isPlainJson(bytes)) {
      return new String(bytes, StandardCharsets.UTF_8);
    }
    ManifestDecodeEvent event = new ManifestDecodeEvent();
    event.begin();
    try {
      return decodeWithMetrics(bytes, event);
    } catch (ManifestCodecException ex) {
      event.failed = true;
      throw ex;
    } finally {
      if (event.shouldCommit()) {
        event.commit();
      }
    }
  }

  /**
   * Decodes a stored manifest file back into a JSON string.
   *
   * @param path the path to the encoded manifest file
   * @return the JSON string of the manifest
   */
  static String decodeFile(Path path) {
    try {
      return decode(Files.readAllBytes(path));
    } catch (IOException e) {
      throw new ManifestCodecException("Failed to read manifest file: " + path, e);
    }
  }

  private static String decodeWithMetrics(byte[] bytes, ManifestDecodeEvent event) {
    try {
      event.inputSize = bytes.length;

      long t0 = System.nanoTime();
      byte[] decrypted = decrypt(bytes);
      event.decryptDuration = System.nanoTime() - t0;

      t0 = System.nanoTime();
      byte[] decompressed = decompress(decrypted);
      event.decompressDuration = System.nanoTime() - t0;

      event.outputSize = decompressed.length;
      return new String(decompressed, StandardCharsets.UTF_8);
    } catch (IOException | GeneralSecurityException e) {
      throw new ManifestCodecException("Failed to decode manifest", e);
    }
  }

  /**
   * Detects whether the data is plain (unencrypted) JSON by checking for the
   * JSON opening prefix {@code {"} (hex {@code 7B 22}).
   */
  private static boolean isPlainJson(byte[] bytes) {
    // Exact bytes only: "{ \"" with a space does not match.
    return bytes.length >= 2
        && (bytes[0] == '{')
        && (bytes[1] == '"');
  }

  private static byte[] compress(byte[] data) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (OutputStream zstd = ZstdStreams.wrapOutput(out)) {
      zstd.write(data);
    }
    return out.toByteArray();
  }

  private static byte[] decompress(byte[] data) throws IOException {
    try (InputStream zstd = ZstdStreams.wrapInput(new ByteArrayInputStream(data))) {
      return zstd.readAllBytes();
    }
  }

  private static byte[] newNonce() {
    var nonce = new byte[NONCE_LENGTH];

    // Ensures encrypted output never looks like plain JSON to decode. Each draw hits the prefix
    // with a chance of 1 in 65536.
    do {
      RANDOM.nextBytes(nonce);
      // retry on accidental '{"'
    } while ((nonce[0] == '{') && (nonce[1] == '"'));

    return nonce;
  }

  private static byte[] encrypt(byte[] plaintext) throws GeneralSecurityException {
    // A fresh nonce for every encryption. GCM must not reuse a nonce with the same key.
    var nonce = newNonce();
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, KEY_SPEC,
        new GCMParameterSpec(GCM_TAG_BITS, nonce));
    byte[] ciphertext = cipher.doFinal(plaintext);

    // Layout is nonce then ciphertext. The JDK's GCM appends the tag to the ciphertext, so no
    // separate tag field is needed.
    byte[] result = new byte[NONCE_LENGTH + ciphertext.length];
    System.arraycopy(nonce, 0, result, 0, NONCE_LENGTH);
    System.arraycopy(ciphertext, 0, result, NONCE_LENGTH, ciphertext.length);
    return result;
  }

  private static byte[] decrypt(byte[] data) throws GeneralSecurityException {
    // Input long enough for the nonce but shorter than the tag, or any altered byte, fails in
    // doFinal with a GeneralSecurityException.
    if (data.length < NONCE_LENGTH) {
      throw new ManifestCodecException("Encrypted manifest data is too short");
    }
    byte[] nonce = new byte[NONCE_LENGTH];
    System.arraycopy(data, 0, nonce, 0, NONCE_LENGTH);

    // A new Cipher per call, since Cipher instances are stateful and not thread-safe.
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, KEY_SPEC,
        new GCMParameterSpec(GCM_TAG_BITS, nonce));
    return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
  }

  static class ManifestCodecException extends RuntimeException {
    ManifestCodecException(String message) {
      super(message);
    }

    ManifestCodecException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
