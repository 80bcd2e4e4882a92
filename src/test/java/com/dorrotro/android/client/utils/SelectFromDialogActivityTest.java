package com.dorrotro.android.client.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dorrotro.android.common.R;
import com.dorrotro.android.host.Background;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SelectFromDialogActivityTest {

    @Before
    public void resetStatics() {
        FreshProcess.reset();
    }

    private FutureTask<Object> answer;

    private SelectFromDialogActivity open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityProxy proxy = ActivityProxy.createFromActivity(caller);
        Intent intent = proxy.createIntent(SelectFromDialogActivity.class);
        // Entries are shown in this order, and the result is the zero-based position of the chosen
        // row.
        intent.putStringArrayListExtra("DIALOGLIST", new ArrayList<>(Arrays.asList("Client A", "Client B", "Client C")));
        intent.putExtra("DIALOGTITLEID", "Pick a client");
        // startActivityForResult blocks until the activity returns, so it runs on a background
        // thread.
        answer = Background.start(() -> proxy.startActivityForResult(intent, null));
        return Background.startedActivity(caller, SelectFromDialogActivity.class).get();
    }

    @Test
    public void returnsTheChosenIndex() throws Exception {
        SelectFromDialogActivity activity = open();
        ListView list = activity.findViewById(R.id.dialog_list_view);
        // Clicking position 1, "Client B", returns 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(1, answer.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void backReturnsMinusOne() throws Exception {
        // Back returns -1: no entry was chosen.
        open().onBackPressed();
        assertEquals(-1, answer.get(5, TimeUnit.SECONDS));
    }
}
