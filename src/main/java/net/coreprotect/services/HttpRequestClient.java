/*
 * Performs a single HTTP or HTTPS request and follows redirects by hand, with fixed timeouts, a
 * cap on response size, and cooperative cancellation. execute opens one connection per hop and
 * checks each hop's scheme. It refuses HTTPS-to-HTTP downgrades and refuses to carry a request
 * body to another origin, and it turns a POST into a bodiless GET after a 303. Only a 200 response
 * has its body read, through limitedStream, which enforces MAX_RESPONSE_BYTES and checks for an
 * abort before every read. A cancellation, signalled by the supplier or by the thread's interrupt
 * flag, surfaces as ClosedByInterruptException. The status and body come back in an HttpResult.
 */
package net.coreprotect.services;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Bounded low level HTTP request helper.
 */
public final class HttpRequestClient {

    /**
     * Applied separately as the connect timeout and the read timeout on every hop.
     */
    public static final int HTTP_TIMEOUT_MILLIS = 5000;
    /**
     * The loop allows redirect counts 0 through 5, so at most six connections are made; a redirect
     * on the last one is returned instead of followed.
     */
    public static final int MAX_HTTP_REDIRECTS = 5;
    /**
     * 2 * 1024 * 1024 = 2,097,152 raw bytes, counted before UTF-8 decoding.
     */
    static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;

    private HttpRequestClient() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The body is null for any non-200 status, including a redirect that is not followed; for a
     * 200 it holds the joined lines or only the first line, depending on readFullBody.
     */
    public static final class HttpResult {

        private final int status;
        private final String body;

        public HttpResult(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public int status() {
            return status;
        }

        public String body() {
            return body;
        }
    }

    public static HttpResult execute(String initialUrl, String method, String userAgent, String contentType, byte[] postBody, boolean readFullBody) throws IOException {
        return execute(initialUrl, method, userAgent, contentType, postBody, readFullBody, null);
    }

    public static HttpResult execute(String initialUrl, String method, String userAgent, String contentType, byte[] postBody, boolean readFullBody, BooleanSupplier aborted) throws IOException {
        // A null supplier is replaced by one that never aborts, so isAborted can call it without a
        // null check.
        BooleanSupplier abortCheck = aborted != null ? aborted : () -> false;
        String currentUrl = initialUrl;
        String requestMethod = method;
        byte[] requestBody = postBody;

        for (int redirectCount = 0; redirectCount <= MAX_HTTP_REDIRECTS; redirectCount++) {
            if (isAborted(abortCheck)) {
                throw new ClosedByInterruptException();
            }

            URL url = URI.create(currentUrl).toURL();
            String currentScheme = url.getProtocol() == null ? "" : url.getProtocol().toLowerCase(Locale.ROOT);
            if (!"http".equals(currentScheme) && !"https".equals(currentScheme)) {
                throw new IOException("Unsupported HTTP scheme: " + currentScheme);
            }

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod(requestMethod);
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("User-Agent", userAgent);
                // Automatic redirects are turned off so that every hop goes through the scheme,
                // downgrade and origin checks below.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
                connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);

                // A body is written only for POST; with any other method postBody is ignored and
                // the request is sent without one.
                if (requestBody != null && "POST".equals(requestMethod)) {
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
                    connection.setDoOutput(true);

                    try (DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream())) {
                        outputStream.write(requestBody);
                    }
                }
                else {
                    connection.connect();
                }

                // Blocks until the response headers arrive, bounded by the read timeout.
                int status = connection.getResponseCode();
                if (isAborted(abortCheck)) {
                    throw new ClosedByInterruptException();
                }

                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307
                        || status == 308) {
                    String location = connection.getHeaderField("Location");
                    // A missing or blank Location, or a redirect on the final allowed hop, ends
                    // the loop and returns the redirect status with a null body.
                    if (location == null || location.trim().isEmpty() || redirectCount == MAX_HTTP_REDIRECTS) {
                        return new HttpResult(status, null);
                    }

                    URI nextUri;
                    try {
                        nextUri = url.toURI().resolve(location.trim());
                    }
                    catch (Exception e) {
                        throw new IOException("Invalid redirect URI", e);
                    }

                    String nextScheme = nextUri.getScheme() == null ? "" : nextUri.getScheme().toLowerCase(Locale.ROOT);
                    if (!"http".equals(nextScheme) && !"https".equals(nextScheme)) {
                        throw new IOException("Unsupported redirect scheme: " + nextScheme);
                    }
                    if ("https".equals(currentScheme) && "http".equals(nextScheme)) {
                        throw new IOException("Refusing HTTPS to HTTP downgrade redirect");
                    }

                    // A 303 after a POST switches to a GET and clears the body, so the
                    // cross-origin body check below no longer applies. A 307 or 308 keeps the
                    // method and body.
                    if (status == HttpURLConnection.HTTP_SEE_OTHER && "POST".equals(requestMethod)) {
                        requestMethod = "GET";
                        requestBody = null;
                    }

                    URL target = nextUri.toURL();
                    if (requestBody != null && (!currentScheme.equals(nextScheme)
                            || !url.getHost().equalsIgnoreCase(target.getHost())
                            || effectivePort(url) != effectivePort(target))) {
                        throw new IOException("Refusing cross-origin request body redirect");
                    }

                    // On the next pass the new URL's scheme becomes currentScheme, so the
                    // downgrade rule keeps applying across chained redirects.
                    currentUrl = nextUri.toString();
                    continue;
                }

                String body = null;
                if (status == HttpURLConnection.HTTP_OK) {
                    // A Content-Length of -1 (unknown) passes this early check; the limited stream
                    // still stops an oversized body while it is being read.
                    if (readFullBody && connection.getContentLengthLong() > MAX_RESPONSE_BYTES) {
                        throw new IOException("HTTP response too large");
                    }

                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        limitedStream(connection.getInputStream(), abortCheck),
                        StandardCharsets.UTF_8))) {
                        if (readFullBody) {
                            StringBuilder responseBuilder = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                if (isAborted(abortCheck)) {
                                    throw new ClosedByInterruptException();
                                }
                                // Lines are trimmed and joined with no separator, so "a\n b"
                                // becomes "ab".
                                responseBuilder.append(line.trim());
                            }
                            body = responseBuilder.toString();
                        }
                        else {
                            // Only the first line is read; it is null if the body is empty.
                            body = reader.readLine();
                        }
                    }
                }

                if (isAborted(abortCheck)) {
                    throw new ClosedByInterruptException();
                }
                return new HttpResult(status, body);
            }
            finally {
                // Runs on every exit, including the continue taken for a redirect, so each hop's
                // connection is released before the next one opens.
                connection.disconnect();
            }
        }

        throw new IOException("Too many redirects");
    }

    private static int effectivePort(URL url) {
        // getPort returns -1 when the URL has no explicit port; in that case the scheme default,
        // 80 or 443, is used.
        return url.getPort() >= 0 ? url.getPort() : url.getDefaultPort();
    }

    static InputStream limitedStream(InputStream source, BooleanSupplier aborted) {
        return new FilterInputStream(source) {
            // Counts down the bytes still allowed for this one stream.
            private int remaining = MAX_RESPONSE_BYTES;

            @Override
            public int read(byte[] bytes, int off, int len) throws IOException {
                if (isAborted(aborted)) {
                    throw new ClosedByInterruptException();
                }
                // Asks for one byte more than remaining, so the first byte past the limit is
                // detected. With remaining at 0, up to 1 byte is requested, and if it arrives then
                // n = 1 > 0 and the read throws.
                int n = super.read(bytes, off, Math.min(len, remaining + 1));
                if (n > remaining) {
                    throw new IOException("HTTP response too large");
                }
                // n is -1 at end of stream, so the counter changes only when data was actually
                // read.
                if (n > 0) {
                    remaining -= n;
                }
                return n;
            }

            @Override
            public int read() throws IOException {
                if (isAborted(aborted)) {
                    throw new ClosedByInterruptException();
                }
                int b = super.read();
                if (b >= 0) {
                    // In the single-byte path, a byte that arrives when nothing remains is the
                    // first byte over the limit.
                    if (remaining == 0) {
                        throw new IOException("HTTP response too large");
                    }
                    remaining--;
                }
                return b;
            }
        };
    }

    private static boolean isAborted(BooleanSupplier abortCheck) {
        // isInterrupted reads the interrupt flag without clearing it, so the caller can still see
        // the interrupt after the exception.
        return abortCheck.getAsBoolean() || Thread.currentThread().isInterrupted();
    }
}
