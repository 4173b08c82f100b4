// Stand-in for Capacitor's JSArray: a JSONArray.
package com.getcapacitor;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray(Collection<?> values) {
        super(values);
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
