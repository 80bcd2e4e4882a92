package com.dorrotro.android.client.appsdk_plus.registration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.SessionData;

import fidoserver.FidoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FidoRegisterFragmentTest {
    private FidoServer server;

    @Before
    public void setUp() throws Exception {
        server = FidoServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheModalitiesTheServerPolicyAllows() {
        SessionData session = new SessionData();
        session.put("userName", "alice");
        AppSDKPlus sdk = new AppSDKPlus(new AppSdkPlusConfig(server.url() + "/fido/reg",
                server.url() + "/fido/auth", null, false), RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = sdk.getRegistrationFragment(activity, session, new HashMap<>());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ViewGroup list = fragment.requireView().findViewById(R.id.ll_list);

        long end = System.currentTimeMillis() + 30000;
        while (list.getChildCount() == 0) {
            assertTrue("no modality shown", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        View item = list.getChildAt(0);
        TextView title = item.findViewById(R.id.tv_modality_title);
        assertTrue(title != null && title.getText().length() > 0);
    }
}
