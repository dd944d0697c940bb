package com.gartemex.commons.logging;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each request and response at info level, buffering bodies through wrappers that exist only
 * while info logging is enabled.
 */
public class CommonLoggingFilter implements Filter {

    private final Logger log = LoggerFactory.getLogger(CommonLoggingFilter.class);

    /**
     * body size bigger than 2k, do not print body log
     */
    private long ignoreBodySize = LoggerWrapper.IGNORE_BODY_SIZE;

    /**
     * false: print request and response log, true: print into one log.
     */
    private boolean merge = false;

    /**
     * calculate total time of request
     */
    private boolean totalTime = false;

    /*
    Get filter params.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String ignoreBodySizeStr = filterConfig.getInitParameter("ignoreBodySize");
        if (ignoreBodySizeStr != null && !ignoreBodySizeStr.trim().isEmpty()) {
            // A value that is not a number makes Long.valueOf throw NumberFormatException, so init
            // fails.
            ignoreBodySize = Long.valueOf(ignoreBodySizeStr.trim());
        }

        String mergeString = filterConfig.getInitParameter("mergeRequestAndResponse");
        if (mergeString != null && !mergeString.trim().isEmpty()) {
            // Boolean.valueOf yields true only for "true" in any letter case; any other text turns
            // merging off.
            merge = Boolean.valueOf(mergeString);
        }

        String totalTimeString = filterConfig.getInitParameter("totalTime");
        if (totalTimeString != null && !totalTimeString.trim().isEmpty()) {
            totalTime = Boolean.valueOf(totalTimeString);
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        // Taken before wrapping, so the total also covers wrapper setup and the request log.
        long startTime = System.currentTimeMillis();
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

        final String method = httpRequest.getMethod();
        final String queryString = httpRequest.getQueryString();
        final String path = httpRequest.getRequestURI() + (queryString != null ? "?" + queryString : "");
        // Every cast to RequestWrapper or ResponseWrapper below is only reached when this flag is
        // true.
        boolean infoLogEnabled = log.isInfoEnabled();

        if (infoLogEnabled) {
            servletRequest = new RequestWrapper(httpRequest, ignoreBodySize);
            servletResponse = new ResponseWrapper(httpResponse, ignoreBodySize);
        }

        // the wrappers only exist when info logging is enabled
        if (infoLogEnabled && !merge) {
            logRequest((RequestWrapper) servletRequest, method, path);
        }

        try {
            // The finally block still logs when the chain throws; the exception then propagates
            // unchanged.
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            if (infoLogEnabled) {
                try {
                    if (!merge) {
                        logResponse((ResponseWrapper) servletResponse, method, path);
                    } else {
                        logMergedRequestAndResponse((RequestWrapper) servletRequest, (ResponseWrapper) servletResponse, method, path);
                    }

                    if (totalTime) {
                        logTotalTime((RequestWrapper) servletRequest, method, path, startTime);
                    }
                } catch (Exception e) {
                    log.error("Print log error", e);
                }
            }
        }
    }

    private void logRequest(RequestWrapper httpRequest, String method, String path) {
        StringBuilder requestMsg = new StringBuilder();

        String bodyString = getRequestBodyString(httpRequest);

        //print request log
        requestMsg.append("Request ").append(method).append(" ").append(path).append(" for ").append(bodyString);
        log.info(requestMsg.toString());
    }

    private String getRequestBodyString(RequestWrapper httpRequest) {
        String bodyString;

        // Binary, multipart and oversized bodies all print as "{}", the same as an empty body.
        if (isBinaryContent(httpRequest) || isMultipart(httpRequest) || httpRequest.isBiggerThanIgnoreBody()) {
            bodyString = "{}";
        } else {
            byte[] content = httpRequest.toByteArray();

            if (content == null || content.length == 0) {
                bodyString = "{}";
            } else {
                // Decoded as UTF-8 whatever charset the request declares.
                bodyString = new String(content, Charset.forName("utf-8"));
            }
        }
        return bodyString;
    }

    private void logResponse(ResponseWrapper httpResponse, String method, String path) {
        StringBuilder responseMsg = new StringBuilder();

        String bodyString = getResponseBodyString(httpResponse);

        //print response log
        responseMsg.append("Response ").append(method).append(" ").append(path).append(" to ").append(bodyString);
        log.info(responseMsg.toString());
    }

    private String getResponseBodyString(ResponseWrapper httpResponse) {
        String bodyString;
        byte[] content = httpResponse.toByteArray();

        // The limit is exclusive: with 2048, a 2048-byte body prints and a 2049-byte one shows
        // "{}".
        if (content == null || content.length == 0 || httpResponse.isBiggerThanIgnoreBody()) {
            bodyString = "{}";
        } else {
            bodyString = new String(content, Charset.forName("utf-8"));
        }
        return bodyString;
    }

    private void logMergedRequestAndResponse(RequestWrapper httpRequest, ResponseWrapper httpResponse, String method, String path) {

        String requestBodyString = getRequestBodyString(httpRequest);
        String responseBodyString = getResponseBodyString(httpResponse);

        StringBuilder sb = new StringBuilder();
        // The merged line keeps the "Response" prefix, with the request body after " for " and the
        // response body after " to ".
        sb.append("Response ").append(method).append(" ").append(path)
                .append(" for ").append(requestBodyString)
                .append(" to ").append(responseBodyString);

        log.info(sb.toString());
    }

    private void logTotalTime(RequestWrapper httpRequest, String method, String path, long startTime) {
        String requestBodyString = getRequestBodyString(httpRequest);
        StringBuilder totalTimeMsg = new StringBuilder();

        // Wall-clock milliseconds, measured after the response log has been written.
        long total = System.currentTimeMillis() - startTime;
        totalTimeMsg.append("TotalTime ").append(total).append(" ms ")
                .append("Request ").append(method).append(" ").append(path)
                .append(" for ").append(requestBodyString);

        log.info(totalTimeMsg.toString());
    }

    private boolean isBinaryContent(HttpServletRequest httpServletRequest) {
        if (httpServletRequest.getContentType() == null) {
            return false;
        }

        // Prefix matching is case-sensitive.
        return httpServletRequest.getContentType().startsWith("image")
                || httpServletRequest.getContentType().startsWith("video")
                || httpServletRequest.getContentType().startsWith("audio");
    }

    private boolean isMultipart(HttpServletRequest httpServletRequest) {
        return httpServletRequest.getContentType() != null && httpServletRequest.getContentType().startsWith("multipart/form-data");
    }

}
