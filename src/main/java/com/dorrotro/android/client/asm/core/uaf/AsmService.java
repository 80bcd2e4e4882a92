/*
 * Exposes the shared ASM through a bound AIDL service. Each request is attributed to the first
 * package owning the calling UID and is processed without an activity proxy.
 */
package com.dorrotro.android.client.asm.core.uaf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.asm.service.IUafAsmService;

public class AsmService extends Service
{
    public static final int defaultResultCode = 0;

    /**
     * Static and reset after the first request, so the version is logged once per process.
     */
    private static boolean versionLogged = true;

    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.d("AsmService", String.format("onBind: %s", intent.toString()));

        return new AsmServiceImpl();
    }

    /**
     *  AIDL Stub for the ASM Service
     */
    public class AsmServiceImpl extends IUafAsmService.Stub
    {
        /**
         *  Implements the ASM Transaction and directs requests to the ASM
         */
        @Override
        public String sendRequest( final String message ) {

            PackageManager pm = getApplicationContext().getPackageManager();

            // Several packages can share a UID; only the first one listed is used as the caller.
            String packagenames[] = pm.getPackagesForUid( Binder.getCallingUid() );

            if (packagenames == null || packagenames.length == 0) {
                // A caller with no resolvable package gets null, and the request is not processed.
                return null;
            }

            Logger.i("AsmService", String.format("Processing ASM service request from %s", packagenames[0]));

            if (versionLogged)
            {
                Logger.i("ConfigReporter", String.format("ASMSDK Version : %s", "9.1.0.872"));
                versionLogged = false;
            }

            // Null stands in for the activity proxy, since this path has no activity.
            return( AsmFactory.createAsmInstance(getApplicationContext()).process(message, null, packagenames[0]) );
        }
    }

    @Override
    public void onCreate()
    {
        Logger.d("AsmService", "onCreate");
    }

    @Override
    public void onDestroy()
    {
        Logger.d("AsmService", "onDestroy");
        stopSelf();
        super.onDestroy();

    }

}
