/*
 * Takes an ASM request message from an Intent extra and rejects callers that were not started
 * through startActivityForResult. It then processes the request on the thread pool through the
 * shared ASM instance. The activity registers with ActivityTracker under an id kept in its saved
 * state, so a recreated instance reattaches under the same id. The background task delivers its
 * reply through the tracker rather than to a fixed activity object. A RuntimeException during
 * processing becomes a failure response in JSON and is not propagated.
 */
package com.dorrotro.android.client.asm.core.uaf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.uaf.json.ASMResponse;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.ActivityTracker;
import com.dorrotro.android.client.utils.ExceptionEncoder;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.StrictTypeAdapter;

import java.util.ArrayList;

/**
 * Activity entry point for ASM requests sent via startActivityForResult. The request is
 * processed in the background and the response is returned via Intent.
 */
public class AsmActivity extends Activity
{
	/**
	 * result code to indicate that the request failed or was canceled
	 */
	public static final int CANCELED_RESULT_CODE = 0;

	/**
	 * Links the background task to whichever activity instance currently holds this id, across
	 * recreation.
	 */
	private int activityId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		final String message = intent.getStringExtra("message");

		/* The calling package is only known when started via startActivityForResult */
		String packageName = null;
		ComponentName remote = getCallingActivity();
		if (remote != null)
		{
			packageName = remote.getPackageName();
		}

		// Without a known caller, the activity returns the canceled code with an error message and
		// finishes before any processing.
		if (packageName == null || packageName.equals(""))
		{
			Logger.e("AsmActivity", "Cannot obtain calling package name. ASM must be called via startActivityForResult.");
			Intent ret = new Intent();
			ret.putExtra("message", "Cannot obtain calling package name. ASM must be called via startActivityForResult.");
			Logger.i("AsmActivity", String.format("Send response back via Intent (result=%s): %s", CANCELED_RESULT_CODE, "Cannot obtain calling package name. ASM must be called via startActivityForResult."));
			setResult(CANCELED_RESULT_CODE, ret);

			finish();
			return;
		}

		Logger.i("AsmActivity", String.format("Received request via Intent: %s", message));
		// Only a fresh creation starts the task. A recreated activity only reattaches, so a
		// request is never processed twice.
		if (savedInstanceState == null)
		{
			/* This is new call, register this instance */
			activityId = ActivityTracker.getActivityTracker().generateActivityId();
			ActivityTracker.getActivityTracker().onCreateActivity(activityId, this);

			new MessageProcessorTask(message, packageName, activityId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
		else
		{
			/* Recovering state after recreation */
			activityId = savedInstanceState.getInt("activityId");
			ActivityTracker.getActivityTracker().onCreateActivity(activityId, this);
		}
	}
	
	/**
	 * Overriding without calling super keeps the back button from finishing the activity while a
	 * request is in progress.
	 */
	@Override
	public void onBackPressed()
	{
		// The system back button is ignored.
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Reports destruction to the tracker under the same id used in onCreate.
		ActivityTracker.getActivityTracker().onDestroyActivity(activityId);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("activityId", activityId);
	}

	public static final class MessageProcessorTask extends AsyncTask<AsmActivity, Void, String>
	{
		private final String requestMessage;
		private final String packageName;
		private final int activityId;

		/**
		 * Static, so the version line is logged by the first task in the process only.
		 */
		private static boolean versionLogged = true;

		public MessageProcessorTask(String requestMessage, String packageName, int activityId)
		{
			this.requestMessage = requestMessage;
			this.packageName = packageName;
			this.activityId = activityId;
		}

		@Override
		protected String doInBackground(AsmActivity... asmActivity)
		{
			AsmActivity activity = asmActivity[0];

			if (versionLogged)
			{
				Logger.i("ConfigReporter", String.format("ASMSDK Version : %s", "9.1.0.872"));
				versionLogged = false;
			}

			final ActivityProxy activityProxy = ActivityProxy.createFromActivity(activity);
			String responseMessage;
			try
			{
				responseMessage = AsmFactory.createAsmInstance(activity.getApplicationContext()).process(requestMessage, activityProxy, packageName);
			}
			catch (RuntimeException e)
			{
				Logger.e("AsmActivity", String.format("Asm request processing failed on request: %s", requestMessage), e);

				// Builds the failure response: any extensions carried by an AsmException first,
				// then an extension that encodes the exception itself, serialized with the strict
				// Gson builder.
				ASMResponse responseBody = new ASMResponse();
				responseBody.setOutcome(Outcome.FAILURE);

				if (responseBody.exts == null)
				{
					responseBody.exts = new ArrayList<>();
				}
				if (e instanceof AsmException)
				{
					AsmException ae = (AsmException) e;
					if (ae.getExtensions() != null)
					{
						responseBody.exts.addAll(ae.getExtensions());
					}
				}
				responseBody.exts.add(ExceptionEncoder.createExceptionExtension(e));

				responseMessage = StrictTypeAdapter.GsonBuilder().create().toJson(responseBody);
			}

			// The proxy is finished on both the success path and the failure path before the reply
			// is returned.
			activityProxy.finish();
			return responseMessage;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			Intent ret = new Intent();
			// A null result yields an Intent without the message extra, but still with RESULT_OK.
			if(result != null)
			{
				ret.putExtra("message", result);
			}

			Logger.i("AsmActivity", "Send response back via Intent (result = RESULT_OK)");
			/* Provide asynchronous result to the ASM Activity, once it is started */
			ActivityTracker.SetResultUpdater resultUpdater = new ActivityTracker.SetResultUpdater(Activity.RESULT_OK, ret);
			// Routing the result by id lets it reach the current instance even if the activity was
			// recreated while the task ran.
			ActivityTracker.getActivityTracker().updateActivity(activityId, resultUpdater);
		}
	}
}
