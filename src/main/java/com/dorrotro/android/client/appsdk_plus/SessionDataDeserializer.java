/*
 * Turns a JSON object into a SessionData by reading it as a string-to-string HashMap and copying
 * every entry in with putAll.
 */
package com.dorrotro.android.client.appsdk_plus;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class SessionDataDeserializer implements JsonDeserializer<SessionData> {
  @Override
  public SessionData deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
     Type mapType = new TypeToken<HashMap<String, String>>(){}.getType();
     // Uses a plain new Gson rather than the context. Values must be JSON primitives; a nested
     // object or array fails.
     HashMap<String, String> map = new Gson().fromJson(json, mapType);

     SessionData sd = new SessionData();
     sd.putAll(map);

     return sd;
  }
}
