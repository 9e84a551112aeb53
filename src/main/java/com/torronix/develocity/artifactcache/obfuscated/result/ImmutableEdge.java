package com.torronix.develocity.artifactcache.obfuscated.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.immutables.value.Generated;

@Generated(from = "Edge", generator = "Immutables")
@SuppressFBWarnings
public final class ImmutableEdge implements Edge {
  private final String identifier;
  private final String locationName;
  private final URI publicAddress;

  private ImmutableEdge(
      String identifier,
      String locationName,
      URI publicAddress) {
    this.identifier = identifier;
    this.locationName = locationName;
    this.publicAddress = publicAddress;
  }

  /**
   * @return The value of the {@code identifier} attribute
   */
  @JsonProperty(value = "identifier", required = true)
  @Override
  public String getIdentifier() {
    return identifier;
  }

  /**
   * @return The value of the {@code locationName} attribute
   */
  @JsonProperty(value = "locationName", required = true)
  @Override
  public String getLocationName() {
    return locationName;
  }

  /**
   * @return The value of the {@code publicAddress} attribute
   */
  @JsonProperty(value = "publicAddress", required = true)
  @Override
  public URI getPublicAddress() {
    return publicAddress;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Edge#getIdentifier() identifier} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for identifier
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableEdge withIdentifier(String value) {
    String newValue = Objects.requireNonNull(value, "identifier");
    if (this.identifier.equals(newValue)) return this;
    return new ImmutableEdge(newValue, this.locationName, this.publicAddress);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Edge#getLocationName() locationName} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for locationName
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableEdge withLocationName(String value) {
    String newValue = Objects.requireNonNull(value, "locationName");
    if (this.locationName.equals(newValue)) return this;
    return new ImmutableEdge(this.identifier, newValue, this.publicAddress);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Edge#getPublicAddress() publicAddress} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for publicAddress
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableEdge withPublicAddress(URI value) {
    if (this.publicAddress == value) return this;
    URI newValue = Objects.requireNonNull(value, "publicAddress");
    return new ImmutableEdge(this.identifier, this.locationName, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableEdge} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableEdge
        && equalTo((ImmutableEdge) another);
  }

  private boolean equalTo(ImmutableEdge another) {
    return identifier.equals(another.identifier)
        && locationName.equals(another.locationName)
        && publicAddress.equals(another.publicAddress);
  }

  /**
   * Computes a hash code from attributes: {@code identifier}, {@code locationName}, {@code publicAddress}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + identifier.hashCode();
    h += (h << 5) + locationName.hashCode();
    h += (h << 5) + publicAddress.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code Edge} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("Edge")
        .omitNullValues()
        .add("identifier", identifier)
        .add("locationName", locationName)
        .add("publicAddress", publicAddress)
        .toString();
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonDeserialize
  @Generated(from = "Edge", generator = "Immutables")
  static final class EdgeJson implements Edge {
    @JsonIgnore String identifier;
    @JsonIgnore String locationName;
    @JsonIgnore URI publicAddress;

    @JsonProperty(value = "identifier", required = true)
    public void setIdentifier(String identifier) {
      this.identifier = identifier;
    }

    @JsonProperty(value = "locationName", required = true)
    public void setLocationName(String locationName) {
      this.locationName = locationName;
    }

    @JsonProperty(value = "publicAddress", required = true)
    public void setPublicAddress(URI publicAddress) {
      this.publicAddress = publicAddress;
    }

    @Override
    public String getIdentifier() { throw new UnsupportedOperationException(); }

    @Override
    public String getLocationName() { throw new UnsupportedOperationException(); }

    @Override
    public URI getPublicAddress() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableEdge fromJson(EdgeJson json) {
    ImmutableEdge.Builder builder = ImmutableEdge.builder();
    if (json.identifier != null) {
      builder.identifier(json.identifier);
    }
    if (json.locationName != null) {
      builder.locationName(json.locationName);
    }
    if (json.publicAddress != null) {
      builder.publicAddress(json.publicAddress);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link Edge} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable Edge instance
   */
  public static ImmutableEdge copyOf(Edge instance) {
    if (instance instanceof ImmutableEdge) {
      return (ImmutableEdge) instance;
    }
    return ImmutableEdge.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableEdge ImmutableEdge}.
   * <pre>
   * ImmutableEdge.builder()
   *    .identifier(String) // required {@link Edge#getIdentifier() identifier}
   *    .locationName(String) // required {@link Edge#getLocationName() locationName}
   *    .publicAddress(URI) // required {@link Edge#getPublicAddress() publicAddress}
   *    .build();
   * </pre>
   * @return A new ImmutableEdge builder
   */
  public static ImmutableEdge.Builder builder() {
    return new ImmutableEdge.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableEdge ImmutableEdge}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "Edge", generator = "Immutables")
  public static final class Builder {
    private static final long INIT_BIT_IDENTIFIER = 0x1L;
    private static final long INIT_BIT_LOCATION_NAME = 0x2L;
    private static final long INIT_BIT_PUBLIC_ADDRESS = 0x4L;
    private long initBits = 0x7L;

    private String identifier;
    private String locationName;
    private URI publicAddress;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code Edge} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(Edge instance) {
      Objects.requireNonNull(instance, "instance");
      identifier(instance.getIdentifier());
      locationName(instance.getLocationName());
      publicAddress(instance.getPublicAddress());
      return this;
    }

    /**
     * Initializes the value for the {@link Edge#getIdentifier() identifier} attribute.
     * @param identifier The value for identifier 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(value = "identifier", required = true)
    public final Builder identifier(String identifier) {
      this.identifier = Objects.requireNonNull(identifier, "identifier");
      initBits &= ~INIT_BIT_IDENTIFIER;
      return this;
    }

    /**
     * Initializes the value for the {@link Edge#getLocationName() locationName} attribute.
     * @param locationName The value for locationName 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(value = "locationName", required = true)
    public final Builder locationName(String locationName) {
      this.locationName = Objects.requireNonNull(locationName, "locationName");
      initBits &= ~INIT_BIT_LOCATION_NAME;
      return this;
    }

    /**
     * Initializes the value for the {@link Edge#getPublicAddress() publicAddress} attribute.
     * @param publicAddress The value for publicAddress 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(value = "publicAddress", required = true)
    public final Builder publicAddress(URI publicAddress) {
      this.publicAddress = Objects.requireNonNull(publicAddress, "publicAddress");
      initBits &= ~INIT_BIT_PUBLIC_ADDRESS;
      return this;
    }

    /**
     * Builds a new {@link ImmutableEdge ImmutableEdge}.
     * @return An immutable instance of Edge
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableEdge build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableEdge(identifier, locationName, publicAddress);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_IDENTIFIER) != 0) attributes.add("identifier");
      if ((initBits & INIT_BIT_LOCATION_NAME) != 0) attributes.add("locationName");
      if ((initBits & INIT_BIT_PUBLIC_ADDRESS) != 0) attributes.add("publicAddress");
      return "Cannot build Edge, some of required attributes are not set " + attributes;
    }
  }
}
