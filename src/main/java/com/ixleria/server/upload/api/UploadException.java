package com.ixleria.server.upload.api;

/**
 * Thrown when an upload fails; carries the HTTP status, or -1 when no status was read.
 */
public class UploadException extends Exception
{
    protected int status;

    public UploadException(String message, int status)
    {
        super(message);
        this.status = status;
    }

    public UploadException(String message, Throwable cause, int status)
    {
        super(message, cause);
        this.status = status;
    }

    /**
     * getStatus
     */
    public int getStatus()
    {
        return status;
    }
}
