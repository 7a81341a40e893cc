package net.galmelin.galmelin;

import java.util.ArrayList;
import java.util.List;

public class HttpHeaders {
    private List<Header> headers = new ArrayList<>();

    public static class Header {
        final String name;
        final String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Emits headers in insertion order and allows duplicates. The final CRLF ends the header
     * block.
     */
    public String build() {
        StringBuilder sb = new StringBuilder();
        for (Header header : this.headers) {
            sb.append(String.format("%s: %s\r\n", header.name, header.value));
        }
        sb.append("\r\n");
        return sb.toString();
    }

    public void addHeader(Header header) {
        this.headers.add(header);
    }
}
