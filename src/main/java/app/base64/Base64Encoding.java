/*
 * Holds the settings of one Base64 variant in final fields, and its name serves both as its
 * NamedVariant name and as its text form. The two derived constructors reuse the alphabet of an
 * existing variant: one also keeps its padding and changes only the name and line length, the
 * other sets the padding anew. Both end in the full constructor.
 */
package app.base64;

/**
 * One Base64 variant: its alphabet, whether output is padded (and with which character), and the
 * longest line it writes.
 */
public final class Base64Encoding implements NamedVariant {
    private final String name;
    private final String alphabet;
    private final boolean padding;
    private final char paddingChar;
    private final int maxLineLength;

    public Base64Encoding(String name, String alphabet, boolean padding, char paddingChar, int maxLineLength) {
        this.name = name;
        this.alphabet = alphabet;
        this.padding = padding;
        this.paddingChar = paddingChar;
        this.maxLineLength = maxLineLength;
    }

    public Base64Encoding(Base64Encoding base, String name, int maxLineLength) {
        this(base, name, base.padding, base.paddingChar, maxLineLength);
    }

    public Base64Encoding(Base64Encoding base, String name, boolean padding, char paddingChar, int maxLineLength) {
        this(name, base.alphabet, padding, paddingChar, maxLineLength);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
