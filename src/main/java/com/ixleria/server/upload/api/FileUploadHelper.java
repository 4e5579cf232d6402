/*
 * Saves an uploaded stream as a uniquely named file in the upload module's temporary naming
 * context and reports where it landed. The constructors settle on a usable file name, then
 * doUpload looks up the module, binds the stream under an id-prefixed base name and returns either
 * a file URL or an error text instead of throwing.
 */
package com.ixleria.server.upload.api;

import com.ixleria.core.directory.Lookup;
import com.ixleria.core.module.api.DefaultModule;
import com.ixleria.naming.ContextManager;
import com.ixleria.util.UuidUtils;

import java.io.File;
import java.io.InputStream;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.naming.resources.Resource;

public class FileUploadHelper
{
    /** Log object for this class. */
    private static Log log = LogFactory.getLog(FileUploadHelper.class);

    /**
     * Read once by doUpload; when it is null, doUpload returns the error text without touching the
     * upload module.
     */
    protected InputStream inputStream;
    protected String fileName;

    /**
     * Constructor for FileUploadHelper.
     */
    public FileUploadHelper(InputStream inputStream)
    {
        // Delegates with the fallback name "file", the same value the other constructor uses for a
        // null name.
        this(inputStream, "file");
    }

    /**
     * Constructor for FileUploadHelper.
     */
    public FileUploadHelper(InputStream inputStream, String fileName)
    {
        this.inputStream = inputStream;
        this.fileName = fileName;
        if (this.fileName == null)
        {
            this.fileName = "file";
        }
    }

    /**
     * Stores the stream in the upload module's temp context and returns the
     * URL of the stored file, or an error message.
     */
    public String doUpload()
    {
        // Preset error text, which is also what the caller gets back when the stored file turns
        // out to be empty.
        String responseMsg = "null input stream";

        if (inputStream != null)
        {
            try
            {
                DefaultModule uploadModule = (DefaultModule) Lookup
                        .get("com.ixleria.server.upload");
                Context uploadContext = ContextManager.getTempContext(uploadModule);
                String uploadPath = ContextManager.getContextPath(uploadContext);
                String uuid = UuidUtils.createOid();
                // A freshly generated id prefix keeps names unique, so two uploads of "report.doc"
                // get different bind paths of the form <id>.report.doc, and baseName drops any
                // directory parts the client sent.
                String bindPath = uuid + "." + baseName(fileName);
                Resource resource = new Resource(inputStream);

                uploadContext.bind(bindPath, resource);
                // The stored file is looked for under the context's directory path, using the same
                // relative name that was just bound.
                File tempFile = new File(uploadPath, bindPath);
                long fileSize = tempFile.length();

                // File.length returns 0 both for an empty file and for a missing one, so either
                // case removes the entry and leaves the "null input stream" reply.
                if (fileSize <= 0)
                {
                    tempFile.delete();
                }
                else
                {
                    responseMsg = tempFile.toURL().toExternalForm();
                }
            }
            catch (Exception e)
            {
                log.error("Error trying to upload file", e);
                // Any failure in lookup, binding or URL building comes back as text starting with
                // "ERROR: " instead of being thrown, so callers must inspect the returned string.
                responseMsg = "ERROR: " + e.toString();
            }
        }

        return responseMsg;
    }

    /**
     * Returns the last path component of the given name.
     */
    private static String baseName(String name)
    {
        if (name == null)
        {
            return "file";
        }
        // Whichever separator occurs last wins, so both slash and backslash paths work, and with
        // no separator idx is -1 and the whole name is kept; for example "C:\docs\a.txt" gives
        // "a.txt".
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(idx + 1);
        // Names that end in a separator, or are "." or "..", would not form a plain file name, so
        // they fall back to "file"; for example "upload/" yields "file".
        if (base.length() == 0 || base.equals(".") || base.equals(".."))
        {
            return "file";
        }
        return base;
    }
}
