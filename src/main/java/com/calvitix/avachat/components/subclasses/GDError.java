/*
 * Unchecked error carrying an integer code and an optional details map. The message constructor
 * sets code 0; wrapping an exception takes its string form as the message, keeps it as the cause,
 * and sets CancellationCode only for a CancellationException, otherwise the code stays 0.
 */
package com.calvitix.avachat.components.subclasses;

import java.util.AbstractMap;
import java.util.concurrent.CancellationException;

public class GDError extends Error
{
    public static final int CancellationCode = -9999;

    private int code;

    private AbstractMap<String, Object> details;

    public GDError(String error)
    {
        super(error);

        this.setCode(0);
    }

    public GDError(Exception ext)
    {
        super(String.format("%s", ext), ext);

        if (ext instanceof CancellationException)
            this.setCode(GDError.CancellationCode);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public AbstractMap<String, Object> getDetails() {
        return details;
    }

    public void setDetails(AbstractMap<String, Object> details) {
        this.details = details;
    }
}
