package com.ixleria.io;

import org.apache.commons.httpclient.HttpClient;

/**
 * Hands out HTTP clients.
 */
public class HttpClientFactory
{
    /**
     * Returns a new HttpClient.
     */
    public static HttpClient getHttpClient()
    {
        return new HttpClient();
    }
}
