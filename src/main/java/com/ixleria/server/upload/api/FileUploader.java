/*
 * Sends a request body to a URL with an HTTP POST through Commons HttpClient and keeps the
 * server's reply text for later reads. A caller builds the uploader with a client or null, a
 * target URL, and either a ready RequestEntity or a stream plus its length, then calls upload.
 * Only after a successful upload do getResponseString and getDeferredStream see the reply.
 * setConnectionTimeout has to be called before upload and only affects a client that upload
 * creates itself.
 */
package com.ixleria.server.upload.api;

import com.ixleria.io.DeferredInputStream;
import com.ixleria.io.HttpClientFactory;
import com.ixleria.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUploader 
{    
    /** Log object for this class. */
    private static Log log = LogFactory.getLog(FileUploader.class);
    
    /**
     * Connection timeout in milliseconds, applied when upload has to create its own client.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;

    protected RequestEntity requestEntity;
    protected String uploadURL;
    protected String responseString;
    /**
     * Only used if httpClient is null at upload time; a client supplied by the caller keeps its
     * own settings.
     */
    protected int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    
    /** The http client to use to upload. */
    protected HttpClient httpClient = null;
    
    public FileUploader(HttpClient httpClient, String uploadURL, RequestEntity requestEntity) 
    {
        this.httpClient = httpClient;
        this.uploadURL = uploadURL;
        this.requestEntity = requestEntity;
    }

    /**
     * Wraps the stream in an InputStreamRequestEntity with the given length; the stream is read
     * when upload executes the POST, not here.
     */
    public FileUploader(HttpClient httpClient, String uploadURL, InputStream inputStream, long contentLength) 
    {   
        this.httpClient = httpClient;
        this.uploadURL = uploadURL;
        this.requestEntity = new InputStreamRequestEntity(inputStream, contentLength);
    }
    
    /**
     * upload
     */
    public void upload() throws UploadException
    {   
        log.debug("upload()");
        String response = null;
        PostMethod postMethod = null;
        // Stays -1 if an exception occurs before a status is read, and that value is passed into
        // the wrapping UploadException.
        int status = -1;
        
        try 
        {
            HttpClient client = httpClient;

            // A null client means a fresh one from HttpClientFactory, and only then is
            // connectionTimeout set on its connection manager.
            if (client == null)
            {
                client = HttpClientFactory.getHttpClient();

                client.getHttpConnectionManager().
                    getParams().setConnectionTimeout(connectionTimeout);
            }

            //  Construct a PostMethod that will be used to upload the file 
            postMethod = new PostMethod(uploadURL);
            
            //  Use the specified RequestEntity
            postMethod.setRequestEntity(requestEntity);
            
            //  Execute the request, and retrieve the result, and status code.
            client.executeMethod(postMethod);
            
            status = postMethod.getStatusCode();
            
            log.debug("  - statusCode = " + status);
            log.debug("  - statusText = " + HttpStatus.getStatusText(status));
            
            // Both 200 and 302 count as success and have their body read; any other status becomes
            // an UploadException carrying the URL and the status text.
            if (status == HttpStatus.SC_OK || status==HttpStatus.SC_MOVED_TEMPORARILY)
            {
                response = convertStreamToString(postMethod.getResponseBodyAsStream());
                log.debug("  - response = " + response);
            }
            else
            {
                log.error("Upload failed, Status=" + HttpStatus.getStatusText(status));
                
                throw new UploadException("Upload failed, URL=" + uploadURL + ", Status=" 
                    + HttpStatus.getStatusText(status), status);
            }
        }
        catch (UploadException ue)
        {
            // Rethrown as is, so the status-specific exception is not rewrapped by the generic
            // handler below.
            throw ue;
        }
        catch (Exception ex)
        {
            log.error("Unknown Error occurred", ex);
            
            throw new UploadException("Unknown Error occurred", ex, status);
        }
        finally
        {
            if (postMethod != null)
            {
                // Runs on success and failure alike, after the body has already been read on the
                // success path, so the connection goes back to its manager.
                postMethod.releaseConnection();
            }
        }
        
        // Reached only on success; a failed upload leaves any earlier responseString untouched.
        responseString = response;
    }
    
    /**
     * convertStreamToString
     */
    protected String convertStreamToString(InputStream is) throws IOException 
    {
        StringBuffer sb = new StringBuffer();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        
        // readLine strips line terminators and nothing is put between lines, so a body of "a\nb"
        // becomes "ab"; the bytes are decoded with the platform default charset.
        while ((line = br.readLine()) != null) 
        {
            sb.append(line);
        }
        
        return sb.toString();
    }

    public void setConnectionTimeout(int connectionTimeout)
    {
        this.connectionTimeout = connectionTimeout;
    }

    //============================================================
    // Getter methods
    //============================================================
    
    /**
     * getResponseString
     */
    public String getResponseString()
    {
        return responseString;
    }

    /**
     * Needs a prior successful upload with a non-empty reply; otherwise it throws
     * NullPointerException, and it does so for an empty string as well.
     */
    public InputStream getDeferredStream() throws MalformedURLException
    {
        String resStr = getResponseString();
        
        if (StringUtils.isEmpty(resStr))
        {
            throw new NullPointerException("The response string is null.");
        }
        
        // The reply string is passed as both constructor arguments.
        return new DeferredInputStream(resStr, resStr);
    }

    public static void main(String[] args)
    {
        String targetURL = "http://localhost/upload";
        File targetFile = new File("c:/test.doc");

        // Exactly two arguments replace the default URL and file; any other count keeps the
        // defaults.
        if (args.length == 2)
        {
            targetURL = args[0];
            targetFile = new File(args[1]);
        }

        try
        {
            // Passing a null client makes upload build one from the factory with the default
            // timeout, and the file's length becomes the content length.
            FileUploader fu = new FileUploader(null, targetURL, new FileInputStream(targetFile), targetFile.length());

            fu.upload();

            System.out.println(fu.getResponseString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
