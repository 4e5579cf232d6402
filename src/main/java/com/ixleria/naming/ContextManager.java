package com.ixleria.naming;

import com.ixleria.core.module.api.DefaultModule;

import java.io.File;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.naming.resources.FileDirContext;

/**
 * Gives naming contexts for modules.
 */
public class ContextManager
{
    /**
     * Returns a context over the module's temp folder, a folder named after the module under
     * java.io.tmpdir, made if missing.
     */
    public static Context getTempContext(DefaultModule module)
    {
        File dir = new File(System.getProperty("java.io.tmpdir"), module.getName());
        dir.mkdirs();
        FileDirContext context = new FileDirContext();
        context.setDocBase(dir.getAbsolutePath());
        return context;
    }

    /**
     * Returns the path of the folder behind the context.
     */
    public static String getContextPath(Context context) throws NamingException
    {
        return context.getNameInNamespace();
    }
}
