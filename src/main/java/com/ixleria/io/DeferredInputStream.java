/*
 * Wraps a URL as an InputStream whose connection getStream opens on the first read, so
 * construction does no network work; both read methods share that one cached stream, close acts
 * only if a read opened it, and toString gives the name, not the URL.
 */
package com.ixleria.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An InputStream over a URL that is opened only on its first read.
 */
public class DeferredInputStream extends InputStream
{
    protected URL url;
    protected String name;
    protected InputStream stream;

    public DeferredInputStream(String url, String name) throws MalformedURLException
    {
        // A malformed URL string fails here in the constructor, before any read.
        this.url = new URL(url);
        this.name = name;
    }

    /**
     * Opens the URL on first use.
     */
    protected InputStream getStream() throws IOException
    {
        if (stream == null)
        {
            stream = url.openStream();
        }
        return stream;
    }

    public int read() throws IOException
    {
        return getStream().read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return getStream().read(b, off, len);
    }

    public void close() throws IOException
    {
        if (stream != null)
        {
            stream.close();
        }
    }

    public String toString()
    {
        return name;
    }
}
