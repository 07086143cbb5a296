/*
 * Contract for reply holders that fill their own state from one JSON reply object.
 */
package com.solralix.util.request;

import org.json.JSONObject;

public interface JsonParseAble {

public void parse(JSONObject json);

}
