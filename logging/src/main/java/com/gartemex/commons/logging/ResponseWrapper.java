/*
 * Copies everything the servlet writes: each byte goes to the real response stream and also into
 * an in-memory buffer that getOut exposes for logging. getOutputStream builds this copying stream
 * once, and getWriter wraps the same stream, so text and binary output both reach the buffer.
 * getOut flushes the writer before it returns the buffer.
 */
package com.gartemex.commons.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Writes the body through to the response and keeps a copy of every byte for the log.
 */
public class ResponseWrapper extends HttpServletResponseWrapper implements LoggerWrapper {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private final long ignoreBodySize;

    /**
     * The stream and the writer are each made on first request and then reused, so repeated calls
     * return the same objects.
     */
    private ServletOutputStream outputStream;

    private PrintWriter writer;

    public ResponseWrapper(HttpServletResponse response, long ignoreBodySize) {
        super(response);
        this.ignoreBodySize = ignoreBodySize;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            // Taken from the wrapped response, so only the stream handed to the servlet makes the
            // copy.
            final ServletOutputStream target = super.getOutputStream();
            outputStream = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    // The response gets the byte before the copy does, so if the response write
                    // throws, the byte is not copied.
                    target.write(b);
                    out.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    target.write(b, off, len);
                    out.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    // Only the target needs flushing, because the copy goes straight into memory.
                    target.flush();
                }

                @Override
                public boolean isReady() {
                    return target.isReady();
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    target.setWriteListener(writeListener);
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // The charset is read once, on the first getWriter call, so setCharacterEncoding must
            // come before that call, as EchoServlet in the test does.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
        }
        return writer;
    }

    @Override
    public long getIgnoreBodySize() {
        return ignoreBodySize;
    }

    /**
     * Flushes the writer first, so text not yet flushed by the servlet is counted too.
     */
    @Override
    public ByteArrayOutputStream getOut() {
        if (writer != null) {
            writer.flush();
        }
        return out;
    }
}
