// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers.http;

import org.json.JSONArray;
import org.json.JSONObject;

/** One HTTP reply: the raw body, its JSON form when it is JSON, and the failure if there was one. */
public class HttpResponseResult {
    public Exception Error;
    public JSONObject JSONObjectResult;
    public JSONArray JSONArrayResult;
    public String StringResult;
}
