// Stand-in for a network label printer: a loopback listener that saves each job's bytes.
// Run as `java stubs/PrinterStub.java PORT FILE`: for each connection it writes all the bytes it
// receives to FILE, replacing it, and prints the byte count and the job's first text line.

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PrinterStub {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("printer stand-in listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket connection = server.accept(); InputStream input = connection.getInputStream()) {
                    byte[] job = input.readAllBytes();
                    Files.write(file, job);
                    String first = new String(job, StandardCharsets.ISO_8859_1).split("\r?\n", 2)[0];
                    String shown = first.replaceAll("[^\\x20-\\x7E]", ".");
                    System.out.println(job.length + " bytes: " + shown.substring(0, Math.min(shown.length(), 60)));
                }
            }
        }
    }
}
