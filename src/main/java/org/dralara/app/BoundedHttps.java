/*
 * Sends one JSON body as an HTTPS POST to a gateway and returns the bounded HTTP/1.1 response
 * parsed as a JSONObject, all within a wall-clock deadline and cancellable from another thread.
 * withRoutes walks the routes, ordered by the GatewayPool when one exists, and exchangeRoute walks
 * each route's expected IP addresses: TCP connect, TLS handshake with hostname verification, then
 * the request bytes. Failures before the request is written move on to the next address or route;
 * once writing starts, any failure propagates. A shared CancelToken lets a scheduled cutoff close
 * the active socket so that blocked I/O ends at the deadline.
 */
package org.dralara.app;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public final class BoundedHttps {
  /**
   * Closing the bound socket is how a connect, handshake or read blocked in another thread gets
   * interrupted; cancelled is volatile so check() sees it without taking the lock.
   */
  public static final class CancelToken {
    public volatile boolean cancelled;
    volatile Socket activeSocket;

    /**
     * Synchronized with bind, so a socket being bound at the same moment is either closed here or
     * refused by bind because the flag is already set.
     */
    public synchronized void cancel() {
      cancelled = true;
      close(activeSocket);
      activeSocket = null;
    }

    /**
     * The flag is set at once so polling code stops at its next check, while the locked close runs
     * on a daemon thread; the caller never waits for the monitor or the socket close.
     */
    public void cancelAsync() {
      cancelled = true;
      Thread thread = new Thread(this::cancel, "charity-https-cancel");
      thread.setDaemon(true);
      thread.start();
    }

    /**
     * exchangeRoute binds the raw TCP socket first and then the SSL wrapper, replacing it. If
     * cancel already ran, the new socket is closed and nothing connects after cancellation.
     */
    synchronized void bind(Socket socket) throws IOException {
      if (cancelled) {
        close(socket);
        throw new IOException("Exchange cancelled");
      }
      activeSocket = socket;
    }

    /**
     * Only the socket that is still bound is cleared, so a stale release cannot drop a newer
     * binding.
     */
    synchronized void release(Socket socket) {
      if (activeSocket == socket) activeSocket = null;
    }
  }

  /**
   * MAX_LINE and MAX_HEADERS bound incoming header lines and total header bytes (MAX_HEADERS also
   * caps the outgoing request header), MAX_RESPONSE bounds the body, and MAX_REQUEST bounds the
   * body sent.
   */
  static final int MAX_LINE = 8 * 1024;
  static final int MAX_HEADERS = 16 * 1024;
  static final int MAX_RESPONSE = 256 * 1024;
  static final int MAX_REQUEST = 256 * 1024;
  /**
   * One daemon thread runs every exchange's cutoff task and does not keep the JVM alive.
   */
  private static final ScheduledExecutorService deadlines =
      Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "charity-https-cutoff");
        thread.setDaemon(true);
        return thread;
      });

  private BoundedHttps() {}

  private static void close(Socket socket) {
    if (socket != null) try { socket.close(); } catch (IOException ignored) {}
  }

  private static void check(long deadline, CancelToken token) throws IOException {
    if (token.cancelled) throw new IOException("Exchange cancelled");
    if (System.currentTimeMillis() >= deadline) throw new IOException("Sync window ended");
  }

  /**
   * Caps the remaining time for socket timeouts, e.g. 1,500 ms left with max 3,000 gives 1,500. It
   * throws rather than return 0, because Java treats a timeout of 0 as waiting forever.
   */
  private static int timeout(long deadline, int max) throws IOException {
    long remaining = deadline - System.currentTimeMillis();
    if (remaining <= 0) throw new IOException("Sync window ended");
    return (int) Math.min(max, remaining);
  }

  static InetAddress literalAddress(String address) throws Exception {
    return InetAddress.getByName(NetworkConfig.normalizeIp(address));
  }

  /**
   * Trailing slashes are stripped and /sync appended unless already present: "/api/" gives
   * "/api/sync", an empty path gives "/sync", and "/api/sync/" gives "/api/sync".
   */
  static String requestTarget(URI url) {
    String path = url.getRawPath();
    if (path == null || path.isEmpty()) path = "";
    while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    return path.endsWith("/sync") ? path : path + "/sync";
  }

  /**
   * Swaps the /sync suffix for the route, so a path of "/api" becomes "/api/sync" and then
   * "/api/admin/login".
   */
  static String adminTarget(URI url, String route) throws IOException {
    if (!"/admin/login".equals(route) && !"/admin/announce".equals(route)
        && !"/admin/challenge".equals(route) && !"/enroll".equals(route)
        && !"/invite".equals(route)) throw new IOException("Unsupported secure route");
    String sync = requestTarget(url);
    return sync.substring(0, sync.length() - "/sync".length()) + route;
  }

  public static JSONObject post(
      NetworkConfig.Endpoint endpoint, byte[] body, long deadline, CancelToken token)
      throws Exception {
    return exchange(endpoint, body, deadline, token, null);
  }

  /**
   * Rejecting the route here, before withRoutes, keeps a bad route name from reaching
   * exchangeRoute, whose IOException would be treated as a strict failure and mark the gateway
   * failed.
   */
  public static JSONObject postPath(
      NetworkConfig.Endpoint endpoint, String route, byte[] body, long deadline,
      CancelToken token) throws Exception {
    if (!"/admin/login".equals(route) && !"/admin/announce".equals(route)
        && !"/admin/challenge".equals(route) && !"/enroll".equals(route)
        && !"/invite".equals(route)) throw new IOException("Unsupported secure route");
    return exchange(endpoint, body, deadline, token, route);
  }

  private static JSONObject exchange(
      NetworkConfig.Endpoint endpoint, byte[] body, long deadline, CancelToken token,
      String route) throws Exception {
    return withRoutes(endpoint, selected -> exchangeRoute(
        selected, body, deadline, token, route));
  }

  /**
   * One attempt against one route; throwing BeforePostException tells withRoutes to try the next
   * route.
   */
  interface RouteAttempt {
    JSONObject run(NetworkConfig.Endpoint endpoint) throws Exception;
  }

  interface FailureListener {
    void failed(NetworkConfig.Endpoint endpoint, String category);
  }

  /**
   * Set per thread by the caller of withRoutes; when unset, pre-POST failures are not reported.
   */
  static final ThreadLocal<FailureListener> failureListener = new ThreadLocal<>();

  	/**
  	 * Thrown for any non-200 final status after the request was sent, so withRoutes never retries
  	 * it.
  	 */
  	static final class HttpStatusException extends IOException {
		final int status;

		HttpStatusException(int status) {
			super("Secure HTTP status " + status);
			this.status = status;
		}
	}

	/** The route failed before POST bytes could leave the address. */
	static final class BeforePostException extends IOException {
		BeforePostException(IOException cause) {
			super("No signed gateway reachable before POST", cause);
		}
	}

  /**
   * If the pool is null, the configured order is used as is. Any exception other than
   * BeforePostException, including HTTP status, JSON, cancellation and deadline errors, marks the
   * route failed and is rethrown without trying further routes, so a request that may have reached
   * a server is never sent twice. An empty route list ends with "No gateway route".
   */
  static JSONObject withRoutes(NetworkConfig.Endpoint endpoint, RouteAttempt attempt)
      throws Exception {
    if (endpoint == null) throw new IOException("Signed endpoint required");
    GatewayPool pool = GatewayPool.current();
    List<NetworkConfig.Endpoint> configured = endpoint.routes();
    List<NetworkConfig.Endpoint> routes = pool == null ? configured
        : pool.select(configured, route -> route.url, System.currentTimeMillis());
    IOException sawIo = null;
    for (NetworkConfig.Endpoint route : routes) {
      try {
        JSONObject response = attempt.run(route);
        if (pool != null) pool.transportSucceeded(route.url);
        return response;
      } catch (BeforePostException e) {
        if (pool != null) pool.failed(route.url, System.currentTimeMillis());
        FailureListener listener = failureListener.get();
        // The category comes from the cause: a connect or handshake read timeout, or the pre-POST
        // budget check, gives "timeout", a TLS failure gives "tls", anything else "connect".
        if (listener != null) listener.failed(route, e.getCause() instanceof SocketTimeoutException
            ? "timeout" : e.getCause() instanceof SSLException
            ? "tls" : "connect");
        sawIo = e;
      } catch (Exception strict) {
        if (pool != null) pool.failed(route.url, System.currentTimeMillis());
        throw strict;
      }
    }
    throw sawIo == null ? new IOException("No gateway route") : sawIo;
  }

  private static JSONObject exchangeRoute(
      NetworkConfig.Endpoint endpoint, byte[] body, long deadline, CancelToken token,
      String route) throws Exception {
    if (token == null) throw new IllegalArgumentException("Cancellation token required");
    if (endpoint == null || body == null || body.length > MAX_REQUEST) {
      throw new IOException("Request exceeds budget");
    }
    check(deadline, token);
    // Re-parsing the ASCII form leaves only ASCII in the raw path and authority that are encoded
    // into the US_ASCII header below.
    URI url = new URI(new URI(endpoint.url).toASCIIString());
    String host = url.getHost();
    int port = url.getPort() < 0 ? 443 : url.getPort();
    // getPort is -1 when absent, which maps to 443 above. User info, query and fragment are
    // refused so the request line and Host header come only from host, port and path.
    boolean invalid = !"https".equalsIgnoreCase(url.getScheme()) || host == null
        || url.getRawUserInfo() != null || url.getRawQuery() != null
        || url.getRawFragment() != null || url.getPort() == 0 || url.getPort() > 65535;
    if (invalid) throw new IOException("Invalid HTTPS endpoint");
    // getHost returns IPv6 literals bracketed, e.g. "[::1]"; the bare form is needed for the TLS
    // socket and the SNI test.
    if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
    // The Host header keeps the raw authority with brackets and any explicit port, e.g.
    // "[::1]:8443".
    String authority = url.getRawAuthority();
    byte[] header = ("POST " + (route == null ? requestTarget(url) : adminTarget(url, route))
        + " HTTP/1.1\r\nHost: " + authority
        + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
    // Connections go only to these listed addresses; the URL host is used for the Host header, SNI
    // and certificate checks.
    if (header.length > MAX_HEADERS || endpoint.expectedIps.isEmpty()) {
      throw new IOException("Invalid endpoint metadata");
    }
    // When the deadline passes, the token is cancelled, closing whichever socket is bound. The
    // token stays cancelled afterwards.
    ScheduledFuture<?> cutoff = deadlines.schedule(token::cancel,
        timeout(deadline, Integer.MAX_VALUE), TimeUnit.MILLISECONDS);
    boolean postSent = false;
    // A single 6-second budget, capped by the deadline, covers connecting and handshaking across
    // all of this route's addresses; each connect waits at most 2 s and each handshake read at
    // most 3 s.
    long connectDeadline = Math.min(deadline, System.currentTimeMillis() + 6_000);
    try {
      IOException lastAddress = null;
      for (String address : endpoint.expectedIps) {
        check(deadline, token);
        if (System.currentTimeMillis() >= connectDeadline) {
          throw new BeforePostException(lastAddress != null ? lastAddress
              : new IOException("No reachable signed address"));
        }
        Socket tcp = new Socket();
        SSLSocket security = null;
        try {
          // Binding before connect lets a cancel during the connect close this socket.
          token.bind(tcp);
          InetAddress resolved = literalAddress(address);
          check(deadline, token);
          tcp.connect(new InetSocketAddress(resolved, port), timeout(connectDeadline, 2_000));
          tcp.setSoTimeout(timeout(connectDeadline, 3_000));
          // The TLS socket is layered on the connected TCP socket with autoClose true, so closing
          // it also closes tcp.
          security = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
              .createSocket(tcp, host, port, true);
          token.bind(security);
          SSLParameters parameters = security.getSSLParameters();
          // With the HTTPS algorithm the handshake checks the certificate against the URL host,
          // even though the connection went to a literal IP.
          parameters.setEndpointIdentificationAlgorithm("HTTPS");
          // Literal IP hosts are sent without an SNI name.
          if (host.indexOf(':') < 0 && !host.matches("[0-9.]+")) {
            parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
          }
          security.setSSLParameters(parameters);
          security.setSoTimeout(timeout(connectDeadline, 3_000));
          security.startHandshake();
          check(deadline, token);
          // A handshake that finishes after the budget is still a pre-POST failure; the
          // SocketTimeoutException is caught below and reported as "timeout".
          if (System.currentTimeMillis() >= connectDeadline) {
            throw new SocketTimeoutException("Gateway pre-POST budget ended");
          }
          // Response reads may now block up to 15 s each, but never past the overall deadline.
          security.setSoTimeout(timeout(deadline, 15_000));
          // From here on a failure is never retried on another address.
          postSent = true;
          check(deadline, token);
          OutputStream request = security.getOutputStream();
          request.write(header);
          check(deadline, token);
          request.write(body);
          request.flush();
          byte[] responseBytes = readResponse(security.getInputStream(), deadline, token);
          check(deadline, token);
          // Malformed UTF-8 raises a CharacterCodingException instead of being replaced; since
          // postSent is true it propagates.
          String text = StandardCharsets.UTF_8.newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(responseBytes)).toString();
          return new JSONObject(text);
        } catch (IOException retry) {
          close(security);
          close(tcp);
          if (postSent) {
            throw retry;
          }
          lastAddress = retry;
          check(deadline, token);
        } catch (Exception strict) {
          close(security);
          close(tcp);
          throw strict;
        } finally {
          close(security);
          close(tcp);
          token.release(security != null ? security : tcp);
        }
      }
      // Every address failed before the POST, so withRoutes may try the next route.
      throw new BeforePostException(lastAddress != null ? lastAddress
          : new IOException("No reachable signed address"));
    } finally {
      // The cutoff is cancelled without interrupting it, so it does not fire after this exchange
      // ends.
      cutoff.cancel(false);
    }
  }

  /**
   * The deadline and cancellation are checked on both sides of each blocking single-byte read; -1
   * at end of stream is passed through.
   */
  private static int next(InputStream input, long deadline, CancelToken token) throws IOException {
    check(deadline, token);
    int value = input.read();
    check(deadline, token);
    return value;
  }

  /**
   * Reads one CRLF-terminated line of printable ASCII. total[0] is shared across calls and counts
   * every byte including CRLF, so a 10-character line adds 12. A line's content can be at most
   * 8,191 bytes, since the CR of an 8,192-byte line fails the size check.
   */
  private static String line(InputStream input, long deadline, CancelToken token, int[] total)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    while (true) {
      int value = next(input, deadline, token);
      if (value < 0) throw new EOFException("Truncated HTTP headers");
      total[0]++;
      if (total[0] > MAX_HEADERS || bytes.size() >= MAX_LINE) {
        throw new IOException("HTTP headers exceed budget");
      }
      if (value == '\r') {
        if (next(input, deadline, token) != '\n') {
          throw new IOException("Invalid HTTP line ending");
        }
        total[0]++;
        if (total[0] > MAX_HEADERS) throw new IOException("HTTP headers exceed budget");
        return bytes.toString("US-ASCII");
      }
      if (value == '\n' || value < 0x20 || value > 0x7e) {
        throw new IOException("Invalid HTTP header character");
      }
      bytes.write(value);
    }
  }

  /**
   * Reads header lines up to the blank line; the 65th header throws. Names are lowercased and must
   * be token characters, so "Name :" is refused. Repeated headers are comma-joined, except framing
   * headers, whose repetition is refused.
   */
  private static Map<String, String> headers(
      InputStream input, long deadline, CancelToken token, int[] total) throws IOException {
    Map<String, String> values = new LinkedHashMap<>();
    int count = 0;
    while (true) {
      String value = line(input, deadline, token, total);
      if (value.isEmpty()) return values;
      if (count++ >= 64) throw new IOException("Too many HTTP headers");
      int colon = value.indexOf(':');
      if (colon <= 0) throw new IOException("Invalid HTTP header");
      String name = value.substring(0, colon);
      if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) {
        throw new IOException("Invalid HTTP header name");
      }
      String key = name.toLowerCase(Locale.ROOT);
      String old = values.get(key);
      String next = value.substring(colon + 1).trim();
      if (old != null) {
        if (key.equals("content-length") || key.equals("transfer-encoding")) {
          throw new IOException("Ambiguous HTTP framing");
        }
        next = old + "," + next;
      }
      values.put(key, next);
    }
  }

  /**
   * Reads exactly count bytes or fails. The buffer is at least one byte so a zero count is valid;
   * a zero-length read is retried.
   */
  private static void append(
      ByteArrayOutputStream response, InputStream input, int count, long deadline,
      CancelToken token) throws IOException {
    if (count < 0 || response.size() + count > MAX_RESPONSE) {
      throw new IOException("Response exceeds budget");
    }
    byte[] buffer = new byte[Math.min(4096, Math.max(1, count))];
    int remaining = count;
    while (remaining > 0) {
      check(deadline, token);
      int read = input.read(buffer, 0, Math.min(remaining, buffer.length));
      check(deadline, token);
      if (read < 0) throw new EOFException("Truncated response body");
      if (read == 0) continue;
      response.write(buffer, 0, read);
      remaining -= read;
    }
  }

  /**
   * Only status 200 is accepted. Framing is chunked, Content-Length or, when neither is sent, read
   * until close, which the request's Connection: close permits.
   */
  static byte[] readResponse(InputStream input, long deadline, CancelToken token)
      throws IOException {
    int[] total = {0};
    int status = 0;
    Map<String, String> headers = null;
    for (int attempt = 0; attempt < 5; attempt++) {
      String statusLine = line(input, deadline, token, total);
      if (!statusLine.matches("HTTP/1\\.[01] [0-9]{3}(?: .*)?")) {
        throw new IOException("Invalid HTTP status");
      }
      // The regex guarantees characters 9 to 11 are the code, e.g. "HTTP/1.1 200 OK" gives "200".
      status = Integer.parseInt(statusLine.substring(9, 12));
      headers = headers(input, deadline, token, total);
      // Up to four interim 1xx responses are skipped; 101 or a fifth one is refused. headers is
      // always set once the loop exits without throwing.
      if (status >= 200) break;
      if (status == 101 || attempt == 4) {
        throw new IOException("Unsupported HTTP informational response");
      }
    }
    if (status != 200) throw new HttpStatusException(status);
    String transfer = headers.get("transfer-encoding");
    String length = headers.get("content-length");
    String encoding = headers.get("content-encoding");
    if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
      throw new IOException("Unsupported response encoding");
    }
    if (transfer != null && length != null) throw new IOException("Ambiguous HTTP framing");
    ByteArrayOutputStream response = new ByteArrayOutputStream();
    if (transfer != null) {
      if (!transfer.equalsIgnoreCase("chunked")) throw new IOException("Unsupported transfer encoding");
      // Chunk-size lines and trailers share their own counter, so all chunk framing together is
      // limited to MAX_HEADERS bytes, separate from the status and header lines.
      int[] chunkTotal = {0};
      while (true) {
        String chunk = line(input, deadline, token, chunkTotal);
        int extension = chunk.indexOf(';');
        if (extension >= 0) chunk = chunk.substring(0, extension);
        // At most eight hex digits, so the size fits a long before the budget check; "ffffffff" is
        // 4,294,967,295, above 262,144, and is refused before the int cast.
        if (!chunk.matches("[0-9a-fA-F]{1,8}")) throw new IOException("Invalid chunk size");
        long count = Long.parseLong(chunk, 16);
        if (count > MAX_RESPONSE - response.size()) {
          throw new IOException("Response exceeds budget");
        }
        if (count == 0) {
          Map<String, String> trailers = headers(input, deadline, token, chunkTotal);
          if (trailers.containsKey("content-length") || trailers.containsKey("transfer-encoding")) {
            throw new IOException("Invalid framing trailer");
          }
          break;
        }
        append(response, input, (int) count, deadline, token);
        // Each chunk's data must be followed by exactly CRLF.
        if (next(input, deadline, token) != '\r' || next(input, deadline, token) != '\n') {
          throw new IOException("Invalid chunk delimiter");
        }
      }
    } else if (length != null) {
      // Ten digits still fit a long, so "9999999999" is refused by the budget check instead of
      // overflowing the int cast.
      if (!length.matches("[0-9]{1,10}")) throw new IOException("Invalid content length");
      long count = Long.parseLong(length);
      if (count > MAX_RESPONSE) throw new IOException("Response exceeds budget");
      append(response, input, (int) count, deadline, token);
    } else {
      byte[] buffer = new byte[4096];
      while (true) {
        check(deadline, token);
        int read = input.read(buffer);
        check(deadline, token);
        if (read < 0) break;
        if (response.size() + read > MAX_RESPONSE) {
          throw new IOException("Response exceeds budget");
        }
        response.write(buffer, 0, read);
      }
    }
    return response.toByteArray();
  }
}
