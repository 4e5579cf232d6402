/*
 * Tests FileUploader against an in-process HttpServer on a free localhost port. On that server,
 * /store passes the posted body through FileUploadHelper and answers with its result. Any other
 * path answers with the status number written in the path and the body line1\nline2\n. The tests
 * cover main printing the stored URL and reading the stored file back through getDeferredStream.
 * They also cover the response text kept for 200 and 302 replies and the status carried by
 * UploadException, including after a failure.
 */
package com.ixleria.server.upload.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixleria.core.directory.Lookup;
import com.ixleria.core.module.api.DefaultModule;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileUploaderTest
{
    private static HttpServer server;
    private static String base;

    /** /store hands the body to FileUploadHelper; /NNN answers status NNN with a two-line body. */
    @BeforeClass
    public static void startServer() throws Exception
    {
        // The /store handler runs FileUploadHelper inside this test's JVM, so the module must be
        // registered here too.
        Lookup.put("com.ixleria.server.upload", new DefaultModule("com.ixleria.server.upload"));
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath().substring(1);
            boolean store = path.equals("store");
            byte[] body = store
                    ? new FileUploadHelper(exchange.getRequestBody()).doUpload().getBytes()
                    : "line1\nline2\n".getBytes();
            // Any path other than store must parse as an int, because it becomes the status; for
            // example, /404 answers 404 with the two-line body.
            exchange.sendResponseHeaders(store ? 200 : Integer.parseInt(path), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop(0);
    }

    private static FileUploader uploader(String url)
    {
        // Every test posts the fixed body "data", which /store writes to a file.
        return new FileUploader(null, url, new ByteArrayRequestEntity("data".getBytes()));
    }

    @Test
    public void mainUploadsFileAndPrintsStoredUrl() throws Exception
    {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "hello".getBytes());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main writes the stored URL to System.out, so the output is captured here and restored in
        // finally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try
        {
            FileUploader.main(new String[] {base + "store", file.getPath()});
        }
        finally
        {
            System.setOut(out);
        }

        URI stored = new URI(printed.toString().trim());
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(Paths.get(stored)));
    }

    @Test
    public void deferredStreamReadsBackUploadedFile() throws Exception
    {
        FileUploader fu = uploader(base + "store");
        fu.upload();

        // The deferred stream is expected to open the URL that /store returned, so reading it
        // gives back data.
        try (InputStream in = fu.getDeferredStream())
        {
            assertArrayEquals("data".getBytes(), in.readAllBytes());
        }
    }

    /**
     * Without a prior upload there is no response to build the stream from, and a
     * NullPointerException is expected.
     */
    @Test(expected = NullPointerException.class)
    public void deferredStreamNeedsAResponse() throws Exception
    {
        uploader(base + "store").getDeferredStream();
    }

    @Test
    public void okAndRedirectRepliesAreKeptJoined() throws Exception
    {
        for (String status : new String[] {"200", "302"})
        {
            FileUploader fu = uploader(base + status);
            fu.upload();
            // Line breaks are dropped, so line1\nline2\n comes back as line1line2 for both 200 and
            // 302.
            assertEquals("line1line2", fu.getResponseString());
        }
    }

    @Test
    public void failedStatusThrowsAndKeepsEarlierResponse() throws Exception
    {
        FileUploader fu = uploader(base + "200");
        fu.upload();
        // uploadURL is changed in place, so the second call on the same uploader hits /404.
        fu.uploadURL = base + "404";
        try
        {
            fu.upload();
            fail("404 accepted");
        }
        catch (UploadException e)
        {
            assertEquals(404, e.getStatus());
        }
        // After the failed call, the text from the earlier 200 reply is still returned.
        assertEquals("line1line2", fu.getResponseString());
    }

    @Test
    public void refusedConnectionHasNoStatus() throws Exception
    {
        int port;
        // Binding a socket and closing it at once yields a port with nothing listening, so the
        // upload's connection is refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        try
        {
            uploader("http://localhost:" + port + "/upload").upload();
            fail("refused connection accepted");
        }
        catch (UploadException e)
        {
            // -1 means no HTTP status was read, as UploadException documents.
            assertEquals(-1, e.getStatus());
        }
    }
}
