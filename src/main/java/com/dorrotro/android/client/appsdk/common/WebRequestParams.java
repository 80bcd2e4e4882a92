/*
 * Loads the bundled FIDO JavaScript from raw resources and holds a request's origin, TLS data and
 * policy-only flag.
 */
package com.dorrotro.android.client.appsdk.common;

import android.content.Context;

import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

public class WebRequestParams
{
    private String  url = null;
    private String tlsData = null;
    private boolean checkPolicyOnly = false;

    public static String getFidoJS(Context context) {
        String fido = null;
        // The script is mfacsdk, then a newline, then injectedfido.
        String mfacSdk = readRawFile(context,"mfacsdk");
        if(mfacSdk != null){
            fido = mfacSdk + "\n";
        }
        String injectedFido = readRawFile(context,"injectedfido");
        if(injectedFido != null){
            fido = fido + injectedFido;
        }
        return fido;
    }

    public static String readRawFile(Context context, String fileName) {
        InputStream is = null;
        String res = null;
        try
        {
            // The raw resource is looked up by its name in the app's own package.
            int rid = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
            is = context.getResources().openRawResource(rid);
            // The buffer size is whatever available() reports, and a single read fills it.
            byte[] data = new byte[is.available()];
            is.read(data);
            res = new String(data, Charsets.utf8Charset);
        }
        catch(IOException e)
        {
            // On a read error the error is logged and null is returned.
            Logger.e("WebRequestParams", "Error reading "+fileName+" file",e);
        }
        finally {
            try {
                if(is != null){
                    is.close();
                }
            } catch (IOException e) {
                Logger.e("WebRequestParams", "Error reading "+fileName+" file",e);
                // A failed close also discards content that was already read, so the method
                // returns null.
                res = null;
            }
        }
        return res;
    }

    /**
     * The query is cut first, then everything after the last '/'. For example "a/b/c?x=1/y"
     * becomes "a/b/c" and then "a/b/", keeping the trailing slash. A string with no '/' is stored
     * unchanged.
     */
    public void setOrigin(final String anOrigin) {
        String origin = anOrigin;
        int urlPos = origin.indexOf('?');
        if (urlPos != -1)
            origin = origin.substring(0, urlPos);

        urlPos = origin.lastIndexOf('/');
        if (urlPos != -1) {
            urlPos ++;
            origin = origin.substring(0, urlPos);
        }

        url = origin;
    }

    /**
     * Returns false unless setCheckPolicyOnly has set it.
     */
    public  boolean getCheckPolicyOnly(){
      return  checkPolicyOnly;
    }

    /**
     * Returns null until setOrigin is called.
     */
    public  String getOrigin(){
        return  url;
    }
    public  String getTlsData(){
        return  tlsData;
    }
    public void setCheckPolicyOnly( boolean  check){
        checkPolicyOnly = check;
    }

    public void setTlsData( String  aTlsData){
        tlsData = aTlsData;
    }


}
