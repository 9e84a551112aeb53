/*
 * Holds the options for reaching Develocity. validate() requires exactly one of --dv-server or
 * --dv-edge, and requires that the chosen one parses as a ServerAddress. The address accessors
 * parse lazily and cache the result in private fields. commitSettings() copies the raw option
 * strings, not the parsed addresses, into an EdgeOptions event.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.events.EdgeOptions;

import java.nio.file.Path;

import picocli.CommandLine.Option;

public class ServerOptions {

  @Option(
      names = "--local-cache-directory",
      paramLabel = "<path>",
      hidden = true,
      description = "Location of the local directory representing the remote Edge storage. " +
          "Used for testing."
  )
  @Nullable
  public Path localCacheDirectory;

  @Option(
      names = "--dv-server",
      paramLabel = "<url>",
      description = "The Develocity server URL"
  )
  @Nullable
  public String server;

  @Option(
      names = "--dv-edge",
      paramLabel = "<url>",
      description = "The Develocity Edge URL. When specified, the CLI connects directly to this Edge " +
          "instead of automatically discovering the user's preferred Edge location."
  )
  @Nullable
  public String edge;

  @Option(
      names = "--allow-untrusted-server",
      description = "Set to 'true' to allow an untrusted SSL communication"
  )
  public boolean allowUntrustedServer;

  @Option(
      names = "--cache-metrics-file",
      paramLabel = "< file>",
      description = "If set, stores cache metrics to this file."
  )
  @Nullable
  public Path cacheMetricsFile;

  /**
   * Stays null until serverAddress() first parses a non-null server successfully; after that, the
   * result is reused.
   */
  @Nullable
  private ServerAddress parsedServer;

  /**
   * Caches the edgeAddress() parse result in the same way as parsedServer.
   */
  @Nullable
  private ServerAddress parsedEdge;


  /**
   * The first two checks together demand exactly one of server or edge. The parse checks call the
   * accessors, so a passing validation also leaves the parsed address cached for later calls.
   */
  public Validator<ServerOptions> validate() {
    return Validator.of(this)
        .require(
            self -> self.server != null || self.edge != null,
            self -> "Missing required option: either --dv-server or --dv-edge must be specified"
        )
        .require(
            self -> self.server == null || self.edge == null,
            self -> "Both --dv-server and --dv-edge cannot be specified at the same time"
        )
        .require(
            self -> self.server == null || isParsable(self::serverAddress),
            self -> "Unable to parse --dv-server address: " + self.server
        )
        .require(
            self -> self.edge == null || isParsable(self::edgeAddress),
            self -> "Unable to parse --dv-edge address: " + self.edge
        );
  }

  /**
   * Only IllegalArgumentException counts as unparsable; any other exception from the parser
   * propagates. The method reference's return value is discarded, because only success or failure
   * matters here.
   */
  private static boolean isParsable(Runnable parser) {
    try {
      parser.run();
      return true;
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }

  /**
   * @return the <em>server</em> provided by the user as an address not an URI.
   */
  @Nullable
  public ServerAddress serverAddress() {
    // Parses at most once per successful result. If parseOrThrow throws, the field stays null and
    // the next call tries again. When no server was given, null is returned.
    if (this.server != null && this.parsedServer == null) {
      this.parsedServer = ServerAddress.parseOrThrow(this.server);
    }
    return this.parsedServer;
  }

  @Nullable
  public ServerAddress edgeAddress() {
    // Same lazy parse and cache as serverAddress(), applied to the edge URL.
    if (this.edge != null && this.parsedEdge == null) {
      this.parsedEdge = ServerAddress.parseOrThrow(this.edge);
    }
    return this.parsedEdge;
  }

  /**
   * Filled and committed only when the event reports that it should be committed. Unset paths are
   * stored as null.
   */
  public void commitSettings() {
    EdgeOptions edgeOptions = new EdgeOptions();
    if(edgeOptions.shouldCommit()) {
      edgeOptions.localCacheDirectory = this.localCacheDirectory == null ? null : this.localCacheDirectory.toString();
      edgeOptions.developerServer = this.server;
      edgeOptions.developerEdge = this.edge;
      edgeOptions.allowUntrustedServer = this.allowUntrustedServer;
      edgeOptions.cacheMetricsFile = this.cacheMetricsFile == null ? null : this.cacheMetricsFile.toString();
      edgeOptions.commit();
    }
  }

}
