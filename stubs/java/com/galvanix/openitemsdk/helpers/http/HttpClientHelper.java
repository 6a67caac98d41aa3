// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClientHelper {

    public static void GET(String url, HttpRequestAsyncTask.HttpResponseDelegate delegate) {
        new HttpRequestAsyncTask("GET", url, null, delegate).execute();
    }

    public static void POST(String url, Map<String, ?> params, HttpRequestAsyncTask.HttpResponseDelegate delegate) {
        new HttpRequestAsyncTask("POST", url, formEncode(params), delegate).execute();
    }

    public static void volleyPOSTFormData(String url, Map<String, ?> params, HttpRequestAsyncTask.HttpResponseDelegate delegate) {
        new HttpRequestAsyncTask("POST", url, formEncode(params), delegate).execute();
    }

    private static String formEncode(Map<String, ?> params) {
        StringBuilder body = new StringBuilder();
        if (params == null) return "";
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                Object value = entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(value == null ? "" : URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
