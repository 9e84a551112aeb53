package com.torronix.develocity.artifactcache.gradle.projectregistry;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.immutables.value.Generated;

@JsonIgnoreProperties(ignoreUnknown = true)
@Generated(from = "ProjectRegistry", generator = "Immutables")
@SuppressFBWarnings
public final class ImmutableProjectRegistry implements ProjectRegistry {
  private final String rootPath;
  private final List<String> includedBuilds;

  private ImmutableProjectRegistry() {
    this.rootPath = null;
    this.includedBuilds = null;
  }

  private ImmutableProjectRegistry(String rootPath, Iterable<String> includedBuilds) {
    this.rootPath = Objects.requireNonNull(rootPath, "rootPath");
    this.includedBuilds = copyOfList(false, createSafeList(includedBuilds, /*checkNulls=*/true, /*skipNulls=*/false));
  }

  private ImmutableProjectRegistry(Builder builder) {
    this.rootPath = builder.rootPath;
    this.includedBuilds = copyOfList(true, builder.includedBuilds);
  }

  /**
   * @return The value of the {@code rootPath} attribute
   */
  @JsonProperty(value = "rootPath", required = true)
  @Override
  public String getRootPath() {
    return rootPath;
  }

  /**
   * @return The value of the {@code includedBuilds} attribute
   */
  @JsonProperty("includedBuilds")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @Override
  public List<String> getIncludedBuilds() {
    return includedBuilds;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableProjectRegistry} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableProjectRegistry
        && isEqualTo((ImmutableProjectRegistry) another);
  }

  private boolean isEqualTo(ImmutableProjectRegistry another) {
    return rootPath.equals(another.rootPath)
        && includedBuilds.equals(another.includedBuilds);
  }

  /**
   * Computes a hash code from attributes: {@code rootPath}, {@code includedBuilds}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + rootPath.hashCode();
    h += (h << 5) + includedBuilds.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code ProjectRegistry} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "ProjectRegistry{"
        + "rootPath=" + rootPath
        + ", includedBuilds=" + includedBuilds
        + "}";
  }

  /**
   * Used by Jackson to detect type id bound to abstract type and also during deserialization to instantiate delegate.
   * Should not be used explicitly.
   */
  @Deprecated
  @JsonDeserialize
  @Generated(from = "ProjectRegistry", generator = "Immutables")
  static final class JsonDelegate implements ProjectRegistry {
    @JsonIgnore
    String rootPath;
    @JsonIgnore
    List<String> includedBuilds = Collections.emptyList();

    @JsonProperty(value = "rootPath", required = true)
    public void setRootPath(String rootPath) {
      this.rootPath = rootPath;
    }

    @JsonProperty("includedBuilds")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public void setIncludedBuilds(List<String> includedBuilds) {
      this.includedBuilds = includedBuilds;
    }

    @Override
    public String getRootPath() { throw new UnsupportedOperationException(); }

    @Override
    public List<String> getIncludedBuilds() { throw new UnsupportedOperationException(); }
  }

  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableProjectRegistry fromJson(JsonDelegate json) {
    ImmutableProjectRegistry.Builder builder = ImmutableProjectRegistry.builder();
    if (json.rootPath != null) {
      builder.setRootPath(json.rootPath);
    }
    if (json.includedBuilds != null) {
      builder.addAllIncludedBuilds(json.includedBuilds);
    }
    return (ImmutableProjectRegistry) builder.build();
  }

  /**
   * Constructs a new validated instance of {@link ProjectRegistry ProjectRegistry}.
   * @param rootPath The value for the {@code rootPath} attribute
   * @param includedBuilds The value for the {@code includedBuilds} attribute
   * @return An immutable ProjectRegistry instance
   */
  public static ProjectRegistry of(String rootPath, List<String> includedBuilds) {
    return of(rootPath, (Iterable<String>) includedBuilds);
  }

  /**
   * Constructs a new validated instance of {@link ProjectRegistry ProjectRegistry}.
   * @param rootPath The value for the {@code rootPath} attribute
   * @param includedBuilds The value for the {@code includedBuilds} attribute
   * @return An immutable ProjectRegistry instance
   */
  public static ProjectRegistry of(String rootPath, Iterable<String> includedBuilds) {
    return validated(new ImmutableProjectRegistry(rootPath, includedBuilds));
  }

  private static ImmutableProjectRegistry validated(ImmutableProjectRegistry instance) {
    return (ImmutableProjectRegistry) instance.validate();
  }

  /**
   * Creates a builder for {@link ProjectRegistry ProjectRegistry}.
   * @return A new ProjectRegistry builder
   */
  public static ImmutableProjectRegistry.Builder builder() {
    return new ImmutableProjectRegistry.Builder();
  }

  /**
   * Builds instances of type {@link ProjectRegistry ProjectRegistry}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "ProjectRegistry", generator = "Immutables")
  public static final class Builder {
    private static final long INIT_BIT_ROOT_PATH = 0x1L;
    private long initBits = 0x1L;

    private String rootPath;
    private List<String> includedBuilds = new ArrayList<String>();

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code ProjectRegistry} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(ProjectRegistry instance) {
      Objects.requireNonNull(instance, "instance");
      setRootPath(instance.getRootPath());
      addAllIncludedBuilds(instance.getIncludedBuilds());
      return this;
    }

    /**
     * Initializes the value for the {@link ProjectRegistry#getRootPath() rootPath} attribute.
     * @param rootPath The value for rootPath 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(value = "rootPath", required = true)
    public final Builder setRootPath(String rootPath) {
      this.rootPath = Objects.requireNonNull(rootPath, "rootPath");
      initBits &= ~INIT_BIT_ROOT_PATH;
      return this;
    }

    /**
     * Adds one element to {@link ProjectRegistry#getIncludedBuilds() includedBuilds} list.
     * @param element A includedBuilds element
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addIncludedBuild(String element) {
      this.includedBuilds.add(Objects.requireNonNull(element, "includedBuilds element"));
      return this;
    }

    /**
     * Adds elements to {@link ProjectRegistry#getIncludedBuilds() includedBuilds} list.
     * @param elements An array of includedBuilds elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addIncludedBuilds(String... elements) {
      for (String element : elements) {
        this.includedBuilds.add(Objects.requireNonNull(element, "includedBuilds element"));
      }
      return this;
    }


    /**
     * Sets or replaces all elements for {@link ProjectRegistry#getIncludedBuilds() includedBuilds} list.
     * @param elements An iterable of includedBuilds elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("includedBuilds")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public final Builder setIncludedBuilds(Iterable<String> elements) {
      this.includedBuilds.clear();
      return addAllIncludedBuilds(elements);
    }

    /**
     * Adds elements to {@link ProjectRegistry#getIncludedBuilds() includedBuilds} list.
     * @param elements An iterable of includedBuilds elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addAllIncludedBuilds(Iterable<String> elements) {
      for (String element : elements) {
        this.includedBuilds.add(Objects.requireNonNull(element, "includedBuilds element"));
      }
      return this;
    }

    /**
     * Builds a new {@link ProjectRegistry ProjectRegistry}.
     * @return An immutable instance of ProjectRegistry
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ProjectRegistry build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return ImmutableProjectRegistry.validated(new ImmutableProjectRegistry(this));
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<String>();
      if ((initBits & INIT_BIT_ROOT_PATH) != 0) attributes.add("rootPath");
      return "Cannot build ProjectRegistry, some of required attributes are not set " + attributes;
    }
  }

  private static <T> List<T> createSafeList(Iterable<? extends T> iterable, boolean checkNulls, boolean skipNulls) {
    ArrayList<T> list;
    if (iterable instanceof Collection<?>) {
      int size = ((Collection<?>) iterable).size();
      if (size == 0) return Collections.emptyList();
      list = new ArrayList<T>(size);
    } else {
      list = new ArrayList<T>();
    }
    for (T element : iterable) {
      if (skipNulls && element == null) continue;
      if (checkNulls) Objects.requireNonNull(element, "element");
      list.add(element);
    }
    return list;
  }

  private static <T> List<T> copyOfList(boolean clone, List<? extends T> elements) {
    switch (elements.size()) {
    case 0:
      return Collections.emptyList();
    case 1:
      return Collections.singletonList(elements.get(0));
    default:
      if (clone) {
        return Collections.unmodifiableList(new ArrayList<T>(elements));
      } else {
        if (elements instanceof ArrayList<?>) {
          ((ArrayList<?>) elements).trimToSize();
        }
        return Collections.unmodifiableList(elements);
      }
    }
  }

}
