/*
 * Keeps an ordered list of protocol extensions keyed by id, built from a given list, from a JSON
 * array parsed by Gson, or empty. Adding replaces the first entry with the same id, because
 * addExtension calls removeExtension first. Lookup and removal both scan in order and compare ids
 * with equals. Two helpers add fixed-id entries and return this for chaining.
 */
package com.dorrotro.android.uaf.extensions;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.utils.Charsets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExtensionList implements IExtensionList{


	public static final String SHOWWHENLOCKED_ID="dorrotro.showWhenLocked";
	public static final String FALLBACK_ID="dorrotro.fallback";
	
	private final List<Extension> extensions;

	public ExtensionList(List<Extension> extensions) {
		this.extensions = extensions;
	}
	
	public ExtensionList(JsonArray extensions) {
		this.extensions = new Gson().fromJson(extensions, new TypeToken<ArrayList<Extension>>(){}.getType());
	}
	
	public ExtensionList(){
		extensions= new ArrayList<Extension>();
	}
	
	@Override
	public void addExtension(String id,String data,boolean fail_if_unknown)
	{
		removeExtension(id);
		extensions.add(new Extension(id,data,fail_if_unknown));
	}

	@Override
	public Extension getExtension(String id)
	{
		// The list is null when the List constructor is given null, and lookup then returns null.
		if(extensions!=null){
			Iterator<Extension> list = extensions.iterator();
			while(list.hasNext()){
				Extension itm = list.next();
				if(itm.getId().equals(id))return itm;
			}
		}
		return null;
	}
	
	public ExtensionList addFallbackExtension(String fallback_url)
	{
		// The URL is UTF-8 encoded as URL-safe Base64 without line breaks or padding, so "a"
		// becomes "YQ" rather than "YQ==".
		addExtension(FALLBACK_ID, 
				new String(Base64.encode(fallback_url.getBytes(Charsets.utf8Charset), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
						Charsets.utf8Charset)
					,false);
		return this;
	}
	
	public ExtensionList addShowWhenLockedExtension()
	{
		addExtension(SHOWWHENLOCKED_ID, 
				"",false);
		return this;
	}

	@Override
	public void removeExtension(String id) {
		if (extensions != null){
			Iterator<Extension> list = extensions.iterator();
			while(list.hasNext()){
				Extension itm = list.next();
				if(itm.getId().equals(id))
				{
					// The break ends iteration right after list.remove, because calling next again
					// would throw ConcurrentModificationException.
					extensions.remove(itm);
					break;
				}
			}
		}
	}
	

	
	
	/**
	 * @return the extensions
	 */
	@Override
	public List<Extension> getExtensions() {
		// Returns the internal list itself, so changes made through it change this object.
		return extensions;
	}
	
}
