/*
 * Gson serializer that writes a SessionData as the JSON tree of its getMap result, so the map
 * entries become the JSON members.
 */
package com.dorrotro.android.client.appsdk_plus;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SessionDataSerializer implements JsonSerializer<SessionData> {
  @Override
  public JsonElement serialize(SessionData sessionData, Type type, JsonSerializationContext context) {
     return new Gson().toJsonTree(sessionData.getMap());
  }
}
