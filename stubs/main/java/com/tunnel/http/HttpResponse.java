package com.tunnel.http;

/**
 * Stand-in for the outside library's HTTP response head parser (no registry serves it).
 */
public class HttpResponse {
    private int contentLength = -1;

    public static HttpResponse parse(String head) {
        HttpResponse response = new HttpResponse();
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
                response.contentLength = Integer.parseInt(line.substring(colon + 1).trim());
        }
        return response;
    }

    /** The Content-Length header's value, or -1 when there is none. */
    public int getContentLength() {
        return contentLength;
    }
}
