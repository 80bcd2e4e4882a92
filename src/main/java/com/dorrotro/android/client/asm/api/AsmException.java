package com.dorrotro.android.client.asm.api;

import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.client.utils.Outcome;

import java.util.List;

/**
 * Runtime exception of the ASM. It carries the {@link Outcome} that becomes the ASM status code
 * and optionally extensions that are returned to the caller with the error.
 */
public class AsmException extends RuntimeException {

    private final Outcome error;

    private List<Extension> extensions;

    public AsmException(final Outcome error) {
        super(error.name());
        this.error = error;
    }

    public AsmException(final Outcome error, final String message) {
        super(message);
        this.error = error;
    }

    public AsmException(final Outcome error, final String message, final Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public AsmException(final Outcome error, final String message, final List<Extension> extensions) {
        super(message);
        this.error = error;
        this.extensions = extensions;
    }

    /**
     * @return the outcome reported for this failure
     */
    public Outcome error() {
        return error;
    }

    /**
     * @return extensions to return with the error, or null
     */
    public List<Extension> getExtensions() {
        return extensions;
    }
}
