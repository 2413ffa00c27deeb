/*
 * Stand-in for the 41CL calculator; it is no part of the program. It plays the calculator's side
 * of --upload, --download and --impexp over one end of a serial line, such as a socat
 * pseudo-terminal pair, which it opens as a plain file. Run it with no libraries:
 *
 *   java stubs/Calculator41CL.java receive PORT FILE    read 8192 bytes and save them to FILE
 *   java stubs/Calculator41CL.java send PORT FILE       write the 8192 bytes of FILE
 *   java stubs/Calculator41CL.java impexp PORT [import PAGE FILE] [export PAGE FILE] ...
 *       open ('A', waits for 'B'); import: 'S' and PAGE, then read 8192 bytes and save them to
 *       FILE; export: 'U' and PAGE, waits for 'V', then write the 8192 bytes of FILE;
 *       close ('W', waits for 'X'). PAGE is hexadecimal, sent as three digits lowest first.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Calculator41CL {

    private static final int IMAGE_SIZE = 8192;

    public static void main(final String[] args) throws Exception {
        try (InputStream in = new FileInputStream(args[1]);
             OutputStream out = new FileOutputStream(args[1])) {
            switch (args[0]) {
            case "receive":
                save(args[2], readFully(in, IMAGE_SIZE));
                break;
            case "send":
                out.write(Files.readAllBytes(Paths.get(args[2])));
                break;
            case "impexp":
                exchange(in, out, 'A', 'B');
                for (int i = 2; i + 2 < args.length; i += 3) {
                    final int page = Integer.parseInt(args[i + 1], 16);
                    if (args[i].equals("import")) {
                        sendRequest(out, 'S', page);
                        save(args[i + 2], readFully(in, IMAGE_SIZE));
                    } else {
                        sendRequest(out, 'U', page);
                        expect(in, 'V');
                        out.write(Files.readAllBytes(Paths.get(args[i + 2])));
                    }
                }
                exchange(in, out, 'W', 'X');
                break;
            default:
                throw new IllegalArgumentException("unknown mode " + args[0]);
            }
            out.flush();
        }
    }

    /** Sends a frame and the page number as three hex digits, lowest first. */
    private static void sendRequest(final OutputStream out, final char frame, final int page) throws IOException {
        final String digits = String.format("%03X", page);
        out.write(new byte[] { (byte) frame, (byte) digits.charAt(2), (byte) digits.charAt(1), (byte) digits.charAt(0) });
        System.out.println("sent " + frame + " page " + digits);
    }

    private static void exchange(final InputStream in, final OutputStream out, final char request, final char response) throws IOException {
        out.write(request);
        System.out.println("sent " + request);
        expect(in, response);
    }

    private static void expect(final InputStream in, final char frame) throws IOException {
        final int received = readFully(in, 1)[0];
        if (received != frame) {
            throw new IOException(String.format("expected %c, received 0x%02X", frame, received));
        }
        System.out.println("received " + frame);
    }

    private static byte[] readFully(final InputStream in, final int count) throws IOException {
        final byte[] buffer = new byte[count];
        int read = 0;
        while (read < count) {
            final int n = in.read(buffer, read, count - read);
            if (n < 0) {
                throw new IOException("line closed after " + read + " of " + count + " bytes");
            }
            read += n;
        }
        return buffer;
    }

    private static void save(final String fileName, final byte[] image) throws IOException {
        Files.write(Paths.get(fileName), image);
        System.out.println("saved " + fileName);
    }
}
