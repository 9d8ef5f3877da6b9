/*
 * Runs self-checks against BoundedHttps and returns a pass message, or throws at the first failed
 * expectation. It feeds raw HTTP responses from in-memory streams into readResponse to test body
 * framing and size limits. It also checks request-target building, literal address parsing, and
 * how a cancel token interacts with sockets and deadlines.
 */
package org.dralara.app;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class BoundedHttpsTests {
    /**
     * Lets lambdas that throw checked exceptions be passed to rejects.
     */
    interface Action { void run() throws Exception; }
    static void check(boolean condition, String message) { if (!condition) throw new AssertionError(message); }
    /**
     * Passes only when the action throws an Exception; a normal return becomes an AssertionError,
     * and an Error thrown inside is not caught, so it propagates.
     */
    static void rejects(Action action, String message) throws Exception {
        try { action.run(); } catch (Exception expected) { return; }
        throw new AssertionError(message);
    }
    /**
     * Encodes the response as US-ASCII, sets a deadline one minute ahead and uses a fresh
     * uncancelled token, so only the framing decides the outcome.
     */
    static byte[] read(String response) throws Exception {
        return BoundedHttps.readResponse(new ByteArrayInputStream(response.getBytes(StandardCharsets.US_ASCII)),
                System.currentTimeMillis() + 60000, new BoundedHttps.CancelToken());
    }

    public static String run() throws Exception {
        check(new String(read("HTTP/1.1 200 OK\r\nContent-Length: 11\r\n\r\n{\"ok\":true}"),
                StandardCharsets.UTF_8).equals("{\"ok\":true}"), "Content-Length preserves body");
        // Chunks of 4 and 7 bytes, one with an extension, join into the 11-byte body; the trailer
        // after the zero chunk must not appear in the result.
        check(new String(read("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" +
                "4;test=yes\r\n{\"ok\r\n7\r\n\":true}\r\n0\r\nX-Receipt: done\r\n\r\n"),
                StandardCharsets.UTF_8).equals("{\"ok\":true}"), "Chunk boundaries and trailers preserve body");
        // With no length header, the body runs to the end of the stream.
        check(new String(read("HTTP/1.0 200 OK\r\n\r\n{\"ok\":true}"), StandardCharsets.UTF_8)
                .equals("{\"ok\":true}"), "Connection-close framing");
        // The 100 response is consumed, and only the following 200 response's body is returned.
        check(new String(read("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 11\r\n\r\n{\"ok\":true}"),
                StandardCharsets.UTF_8).equals("{\"ok\":true}"), "Informational response is skipped");
        rejects(() -> read("HTTP/1.1 302 Found\r\nLocation: https://other.example/\r\n\r\n"),
                "Redirect must not be followed");
        // A declared length of 262145, one byte over 256 KiB, must fail even though no body bytes
        // follow.
        rejects(() -> read("HTTP/1.1 200 OK\r\nContent-Length: 262145\r\n\r\n"),
                "Oversized declared body rejected before allocation");
        rejects(() -> read("HTTP/1.1 200 OK\r\nContent-Length: 11\r\n\r\n{}"), "Truncated fixed body rejected");
        rejects(() -> read("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n" +
                "Transfer-Encoding: chunked\r\n\r\n0\r\n\r\n"), "Conflicting length and chunked headers rejected");
        rejects(() -> read("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nContent-Length: 0\r\n\r\n"),
                "Duplicate framing header rejected");
        // The same 262145 size, written in hex as a chunk-size line.
        rejects(() -> read("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" +
                Integer.toHexString(262145) + "\r\n"), "Oversized chunk rejected");
        // The single data byte "a" is followed by "X\n" where CRLF is required.
        rejects(() -> read("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1\r\naX\n0\r\n\r\n"),
                "Invalid chunk delimiter rejected");
        rejects(() -> read("HTTP/1.1 200 OK\n\n{}"), "Bare line feeds rejected");
        // 8193 characters plus the "X: " prefix make one header line longer than 8192.
        char[] header = new char[8193];
        Arrays.fill(header, 'x');
        rejects(() -> read("HTTP/1.1 200 OK\r\nX: " + new String(header) + "\r\n\r\n"),
                "Header length bounded");
        char[] body = new char[262145];
        Arrays.fill(body, 'x');
        // No length header, so the read-to-EOF path has to enforce the size limit itself.
        rejects(() -> read("HTTP/1.1 200 OK\r\n\r\n".concat(new String(body))), "EOF body bounded");

        // A bare host gets "/sync", a path ending in a slash gets "sync" appended, and a path that
        // already ends in /sync is left unchanged.
        check(BoundedHttps.requestTarget(new URI("https://one.example")).equals("/sync"), "Base endpoint path");
        check(BoundedHttps.requestTarget(new URI("https://one.example/prefix/"))
                .equals("/prefix/sync"), "Prefix endpoint path");
        check(BoundedHttps.requestTarget(new URI("https://one.example/prefix/sync"))
                .equals("/prefix/sync"), "Full endpoint is not appended twice");
        // Only numeric IPv4 or IPv6 literals are accepted; a hostname and the shorthand "127.1"
        // must both throw.
        check(BoundedHttps.literalAddress("192.0.2.1").getHostAddress().equals("192.0.2.1"),
                "IPv4 literal preserved");
        check(BoundedHttps.literalAddress("2001:db8::1").getAddress().length == 16,
                "IPv6 literal parsed");
        rejects(() -> BoundedHttps.literalAddress("not-a-literal.example"), "Hostname cannot enter address resolution");
        rejects(() -> BoundedHttps.literalAddress("127.1"), "Ambiguous shorthand rejected");

        // Order matters: the later bind and parse checks rely on this token already being
        // cancelled.
        BoundedHttps.CancelToken token = new BoundedHttps.CancelToken();
        Socket socket = new Socket();
        token.bind(socket);
        token.cancel();
        check(socket.isClosed(), "Cancellation closes current socket");
        Socket rejected = new Socket();
        rejects(() -> token.bind(rejected), "Cancelled token rejects subsequent sockets");
        check(rejected.isClosed(), "Rejected socket is closed");
        rejects(() -> BoundedHttps.readResponse(new ByteArrayInputStream(new byte[0]),
                System.currentTimeMillis() + 60000, token), "Cancelled parse stops immediately");
        // A deadline one millisecond in the past must fail before any byte is read.
        rejects(() -> BoundedHttps.readResponse(new ByteArrayInputStream(new byte[0]),
                System.currentTimeMillis() - 1, new BoundedHttps.CancelToken()),
                "Expired deadline stops before reading");
        return "PASS: bounded HTTPS framing, signed literal addresses, cancellation and deadlines";
    }
}
