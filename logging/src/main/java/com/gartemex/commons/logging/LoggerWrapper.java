package com.gartemex.commons.logging;

import java.io.ByteArrayOutputStream;

public interface LoggerWrapper {

    /**
     * body size bigger than 2k, do not print body log
     */
    long IGNORE_BODY_SIZE = 2048;

    long getIgnoreBodySize();

    default byte[] toByteArray() {
        return getOut().toByteArray();
    }

    default boolean isBiggerThanIgnoreBody() {
        // Strictly greater: a body of exactly the limit still counts as loggable.
        return getOut().size() > getIgnoreBodySize();
    }

    ByteArrayOutputStream getOut();

}
