/*
 * Stand-in for the application server's file transfer service: an MBean through which admin
 * clients send files to the server process before a command runs and fetch the files a command
 * wrote. The server's copies live in a folder of their own.
 */
package com.ibm.websphere.management.filetransfer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.management.MXBean;

@MXBean
public interface FileTransfer {
    String NAME = "cmdframework:type=FileTransfer";

    /** Stores the content as a new file of the transfer folder and returns its path. */
    String uploadFile(String fileName, byte[] content) throws IOException;

    /** Returns a new path in the transfer folder for a file that a command will write. */
    String createFilePath(String fileName) throws IOException;

    /** Returns the content of a file of the transfer folder and deletes that file. */
    byte[] downloadFile(String path) throws IOException;

    class Service implements FileTransfer {
        private File dir;

        public Service() throws IOException {
            dir = Files.createTempDirectory("filetransfer").toFile();
        }

        public String uploadFile(String fileName, byte[] content) throws IOException {
            String path = createFilePath(fileName);
            Files.write(new File(path).toPath(), content);
            return path;
        }

        public String createFilePath(String fileName) throws IOException {
            return File.createTempFile("file", "-" + new File(fileName).getName(), dir).getPath();
        }

        public byte[] downloadFile(String path) throws IOException {
            File file = new File(path);
            if (!dir.equals(file.getParentFile()))
                throw new IOException("not a transfer file: " + path);
            byte[] content = Files.readAllBytes(file.toPath());
            file.delete();
            return content;
        }
    }
}
