/*
 * Tests FileUploadHelper directly on byte streams, with its module registered in Lookup before any
 * test runs. A successful upload is expected to return a file: URL that can be read back. An empty
 * or null stream is expected to return the text "null input stream", and a stream that fails on
 * read an "ERROR: " message.
 */
package com.ixleria.server.upload.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixleria.core.directory.Lookup;
import com.ixleria.core.module.api.DefaultModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileUploadHelperTest
{
    @BeforeClass
    public static void registerModule()
    {
        // Registered once for the whole class under this name; emptyOrNullStreamStoresNothing
        // counts the files in the folder of the same name under java.io.tmpdir.
        Lookup.put("com.ixleria.server.upload", new DefaultModule("com.ixleria.server.upload"));
    }

    private static String upload(byte[] bytes, String name)
    {
        return new FileUploadHelper(new ByteArrayInputStream(bytes), name).doUpload();
    }

    @Test
    public void storesEachUploadUnderItsOwnUrl() throws Exception
    {
        // The same name is uploaded twice, so the two results can differ only in the part before
        // the ".a.txt" ending.
        String first = upload("one".getBytes(), "a.txt");
        String second = upload("two".getBytes(), "a.txt");

        assertNotEquals(first, second);
        assertTrue(first, first.startsWith("file:") && first.endsWith(".a.txt"));
        assertTrue(second, second.startsWith("file:") && second.endsWith(".a.txt"));
        // Turning each file: URL into a Path reads back exactly the bytes sent, so the second
        // upload did not overwrite the first.
        assertArrayEquals("one".getBytes(), Files.readAllBytes(Paths.get(new URI(first))));
        assertArrayEquals("two".getBytes(), Files.readAllBytes(Paths.get(new URI(second))));
    }

    @Test
    public void emptyOrNullStreamStoresNothing()
    {
        File dir = new File(System.getProperty("java.io.tmpdir"), "com.ixleria.server.upload");
        // Uploading once first makes sure the folder exists, since File.list() returns null for a
        // missing folder.
        upload("x".getBytes(), "x");
        int files = dir.list().length;

        // An empty stream gives the same text as a null stream, and the unchanged file count shows
        // nothing was written.
        assertEquals("null input stream", upload(new byte[0], "empty.txt"));
        assertEquals(files, dir.list().length);
        assertEquals("null input stream", new FileUploadHelper(null).doUpload());
    }

    @Test
    public void keepsOnlyASafeBaseName()
    {
        // Both \ and / are treated as separators, so only x.doc is kept, and a name of .. ends up
        // as file.
        assertTrue(upload("x".getBytes(), "dir\\sub/x.doc").endsWith(".x.doc"));
        assertTrue(upload("x".getBytes(), "..").endsWith(".file"));
    }

    @Test
    public void failureComesBackAsErrorMessage()
    {
        // Every read throws, so the IOException is expected to come back as an "ERROR: " string
        // rather than be thrown.
        InputStream broken = new InputStream()
        {
            public int read() throws IOException
            {
                throw new IOException("broken");
            }
        };

        String result = new FileUploadHelper(broken, "b.txt").doUpload();

        assertTrue(result, result.startsWith("ERROR: "));
    }
}
