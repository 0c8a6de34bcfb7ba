package com.midara.core.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request for PctApi.httpRequest: options keyed by the TaskOptions.OPTION_* strings, and an
 * optional body.
 */
public class PctRequest {
    private final Map<String, String> options = new LinkedHashMap<>();
    private byte[] body;

    public PctRequest option(String key, String value) {
        options.put(key, value);
        return this;
    }

    public PctRequest body(byte[] body) {
        this.body = body;
        return this;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public byte[] getBody() {
        return body;
    }
}
