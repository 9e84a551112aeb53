/*
 * Lets picocli parse size options such as "500MiB" by passing the text to StorageSize.parse; any
 * exception that parse throws reaches picocli.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.enterprise.java.storage.StorageSize;

import picocli.CommandLine;

/**
 * Picocli type converter for {@link StorageSize}.
 */
public class StorageSizeConverter implements CommandLine.ITypeConverter<StorageSize> {
  public StorageSize parseStorageSize(String s) {
    return StorageSize.parse(s);
  }

  @Override
  public StorageSize convert(String value) throws Exception {
    return parseStorageSize(value);
  }

}
