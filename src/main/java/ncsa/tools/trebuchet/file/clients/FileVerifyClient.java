/*
 * Answers existence, file and directory checks for "file" URIs by building a java.io.File from the
 * URI's path; validate accepts only the "file" scheme.
 */
package ncsa.tools.trebuchet.file.clients;

import java.io.File;
import java.net.URI;

import ncsa.tools.trebuchet.core.clients.VerifyClient;

public class FileVerifyClient extends VerifyClient {

    protected boolean validate(URI u) {
        return "file".equals(u.getScheme());
    }

    public boolean exists(URI u) {
        return new File(u.getPath()).exists();
    }

    public boolean isFile(URI u) {
        return new File(u.getPath()).isFile();
    }

    public boolean isDirectory(URI u) {
        return new File(u.getPath()).isDirectory();
    }
}
