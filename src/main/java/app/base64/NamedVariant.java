package app.base64;

/**
 * A variant that has a name.
 */
public interface NamedVariant {

    /**
     * Accessor for name of a variant.
     * 
     * @return Name of the variant
     */
    public String getName();
}
