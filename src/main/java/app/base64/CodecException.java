package app.base64;

import java.io.IOException;

/**
 * Base class for checked I/O exceptions of the codec.
 */
public abstract class CodecException extends IOException {

    /**
     * Protected constructors on an abstract class mean only subclasses can be instantiated.
     * Callers can catch them as IOException.
     */
    protected CodecException(String msg) {
        super(msg);
    }

    protected CodecException(String msg, Throwable t) {
        super(msg, t);
    }
}
