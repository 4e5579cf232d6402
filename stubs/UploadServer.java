// A stand-in for the upload server that FileUploader posts to. It hands each body posted to
// /upload to the project's own FileUploadHelper and answers what that returns.
// Run: java -cp "target/classes:target/lib/*" stubs/UploadServer.java [PORT]

import com.ixleria.core.directory.Lookup;
import com.ixleria.core.module.api.DefaultModule;
import com.ixleria.server.upload.api.FileUploadHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class UploadServer
{
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Lookup.put("com.ixleria.server.upload", new DefaultModule("com.ixleria.server.upload"));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/upload", exchange ->
        {
            String name = null;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null)
            {
                for (String param : query.split("&"))
                {
                    if (param.startsWith("name="))
                    {
                        name = URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8);
                    }
                }
            }
            String result = new FileUploadHelper(exchange.getRequestBody(), name).doUpload();
            byte[] body = result.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Upload server stand-in listening on http://localhost:" + port + "/upload");
    }
}
