package gumi.builders;

/**
 * Stand-in for the gumi.builders URL builder, which no registry serves. It hands each call on to
 * io.mikael.urlbuilder.UrlBuilder (Maven Central) and keeps only the members the app calls.
 */
public final class UrlBuilder {

    private final io.mikael.urlbuilder.UrlBuilder builder;

    private UrlBuilder(io.mikael.urlbuilder.UrlBuilder builder) {
        this.builder = builder;
    }

    public static UrlBuilder empty() {
        return new UrlBuilder(io.mikael.urlbuilder.UrlBuilder.empty());
    }

    public static UrlBuilder fromString(String url) {
        return new UrlBuilder(io.mikael.urlbuilder.UrlBuilder.fromString(url));
    }

    public UrlBuilder encodeAs(String charsetName) {
        return new UrlBuilder(builder.encodeAs(charsetName));
    }

    /** Adds a parameter; a value that is not a String (a boolean) is sent as its text. */
    public UrlBuilder addParameter(String key, Object value) {
        return new UrlBuilder(builder.addParameter(key, value == null ? null : String.valueOf(value)));
    }

    /** The parameters alone, form-encoded as "a=1&b=2", without the leading "?". */
    public String queryParameters() {
        String url = builder.withPath(null).withFragment(null).toString();
        return url.startsWith("?") ? url.substring(1) : url;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
