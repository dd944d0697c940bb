/*
 * Buffers the request body in memory when the wrapper is made and serves it back through fresh
 * in-memory streams. The servlet can then read the body while the same bytes stay available
 * through getOut for logging. The wrapper must be made before anything reads the original stream,
 * because the constructor drains that stream and the body can then only be read through this
 * wrapper.
 */
package com.gartemex.commons.logging;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Reads the whole request body when made, so it can be logged and still be read by the servlet.
 */
public class RequestWrapper extends HttpServletRequestWrapper implements LoggerWrapper {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private final long ignoreBodySize;

    public RequestWrapper(HttpServletRequest request, long ignoreBodySize) throws IOException {
        super(request);
        this.ignoreBodySize = ignoreBodySize;
        InputStream in = request.getInputStream();
        byte[] buffer = new byte[4096];
        // Reads to the end of the stream in 4096-byte chunks, so the whole body is held in memory
        // whatever its size.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    @Override
    public ServletInputStream getInputStream() {
        // Builds a new stream over a copy of the buffer on each call, so every call starts again
        // at the first byte.
        final ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }

            @Override
            public boolean isFinished() {
                // available() counts the bytes left in the buffer, so this turns true once all of
                // them are read, and at once for an empty body.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Non-blocking reads with a listener are not supported; blocking reads return at
                // once because the data is already in memory.
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        String encoding = getCharacterEncoding();
        // Falls back to ISO-8859-1 when the request names no charset, so a UTF-8 body needs a
        // charset in its content type to decode correctly.
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding != null ? encoding : "ISO-8859-1"));
    }

    @Override
    public long getIgnoreBodySize() {
        return ignoreBodySize;
    }

    @Override
    public ByteArrayOutputStream getOut() {
        // Returns the buffer itself, not a copy.
        return out;
    }
}
