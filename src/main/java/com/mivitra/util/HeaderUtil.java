package com.mivitra.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers the Volley requests send. No extra header is needed by the backend, so the map starts
 * empty; it is a new mutable map on each call so a request may add its own.
 */
public class HeaderUtil {

    public static Map<String, String> getHeaders() {
        return new HashMap<>();
    }
}
