/*
 * Keeps string values by name, usually cookie values taken from Set-Cookie headers, in a single
 * map that every method reads or writes. Stored values may still carry attributes after a ";", and
 * getCookieValue and getCookies strip them. putCookies parses raw header strings and keeps only
 * the names it is asked for.
 */
package com.dorrotro.android.client.appsdk_plus;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionData {
   private final HashMap<String, String> cookieMap;

   public SessionData() {
      cookieMap = new HashMap<>();
   }

   public String get(String key) {
      return cookieMap.get(key);
   }

   public String getCookieValue(String key) {
      String s = get(key);
      // Only the part before the first ";" is returned, so "abc; Path=/" gives "abc" and "abc"
      // stays "abc".
      int n = s.indexOf(";");
      if (n == -1) {
         n = s.length();
      }

      return s.substring(0, n);
   }

   @NonNull
   public String getCookies() {
      StringBuilder cookies = new StringBuilder();

      // Builds a Cookie-style header such as "a=1; b=2"; pairs follow HashMap iteration order, not
      // insertion order.
      for (Map.Entry<String, String> cookie : cookieMap.entrySet()) {
         if (cookies.length() > 0) {
            cookies.append("; ");
         }

         cookies.append(cookie.getKey());
         cookies.append("=");

         String s = cookie.getValue();
         int n = s.indexOf(";");
         if (n == -1) {
            n = s.length();
         }
         cookies.append(s.substring(0, n));
      }

      return cookies.toString();
   }

   @NonNull
   public HashMap<String, String> getMap() {
      // A copy is returned, so edits to it leave the stored values unchanged.
      return new HashMap<>(cookieMap);
   }

   public void put(String key, String value) {
      cookieMap.put(key, value);
   }

   public void putAll(Map<String, String> m) {
      cookieMap.putAll(m);
   }

   public void putCookies(List<String> cookies, List<String> names) {
      for (String cookie : cookies) {
         // RFC6265 "set-cookie" is in following format:
         // set-cookie = set-cookie-string
         // set-cookie-string = cookie-pair *( ";" SP cookie-av )
         int n = cookie.indexOf(";");
         // When ";" is at index 0, the whole string is kept, the same as when there is no ";".
         if (n <= 0) {
            n = cookie.length();
         }

         cookie = cookie.substring(0, n);
         n = cookie.indexOf("=");
         // Pairs with no "=" or an empty value, such as "sid=", are skipped.
         if (n == -1 || n == cookie.length() - 1) {
            continue;
         }

         String sessName = cookie.substring(0, n);
         if (names.contains(sessName)) {
            // The value is everything after the first "=", so "a=b=c" stores "b=c" under "a".
            put(sessName, cookie.substring(cookie.indexOf("=") + 1));
         }
      }
   }

   public void putJsonObject(JSONObject sessionData) throws JSONException {
      Iterator<String> keys = sessionData.keys();
      while (keys.hasNext()) {
         String key = keys.next();
         put(key, sessionData.getString(key));
      }
   }

   public int size() {
      return cookieMap.size();
   }
}
