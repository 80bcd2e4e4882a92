/*
 * Runs an out-of-band FIDO authentication shown as a QR code and reports its progress to an
 * IOobLiveData listener. MethodUI calls getInitDataUI to put the QR request options into the
 * method data, then calls getUpdateData repeatedly. Each update maps the server state to listener
 * events and reports an OperationState through onUICompleted. finish releases a semaphore that a
 * waiting update picks up; this marks the operation cancelled, so the next UI pass reports
 * CANCELED. The listener must be set with setLiveData before updates, because the state handlers
 * call it without a null check.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.Gson;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class FidoOOBAuthMethodUI extends MethodUI {
  public static final String FIDO_OOB_METHOD_TYPE = "FIDO OOB Auth";
  private final String logTag = "FidoOOBAuthMethodUI";

  private IOobLiveData liveData;
  private OobInformation oobInfo;
  private final Context context;
  private boolean cancelled = false;
  /**
   * Starts with no permits; finish adds one, and getUpdateData takes it to learn that the
   * operation was ended locally.
   */
  private final Semaphore completionSignal = new Semaphore(0);
  /**
   * Ensures onOobReceived fires only for the first PENDING state.
   */
  private boolean oobReceived = false;
  /**
   * Lets the very first update run without waiting on the semaphore.
   */
  private boolean firstUpdate = true;
  private final HashMap<String, String> requestParams;

  public FidoOOBAuthMethodUI(Context context, HashMap<String, String> requestParams) {
    this.context = context;
    this.requestParams = requestParams;
  }

  /**
   * Requires modeResult with qrCode.qrImage and rawData. The Base64 image is decoded, turned into
   * a bitmap and scaled to 600x600 pixels. A missing part or an undecodable image ends with
   * INVALID_QR; when the image itself fails, the listener is told first.
   */
  private OobInformation parseOobInformation(AdaptiveMethod method) {
    Gson gson = new Gson();
    OobModeResultData qrCodeJSON = gson.fromJson(gson.toJsonTree(method.data).getAsJsonObject(), OobModeResultData.class);

    if (qrCodeJSON != null && qrCodeJSON.modeResult != null &&
            qrCodeJSON.modeResult.qrCode != null &&
            qrCodeJSON.modeResult.qrCode.qrImage != null &&
            qrCodeJSON.modeResult.rawData != null) {
      byte[] qrImage = Base64.decode(qrCodeJSON.modeResult.qrCode.qrImage, Base64.DEFAULT);
      if (qrImage == null) {
        liveData.onOperationCompleted(ResultType.INVALID_QR, UiConfig.getText(context, UIConfigTags.GLOBAL_LEVEL, "error_default", R.string.nnl_result_default));
        throw new AppSDKException(ResultType.INVALID_QR);
      }

      Bitmap bitmap = BitmapFactory.decodeByteArray(qrImage, 0, qrImage.length);
      if (bitmap == null) {
        liveData.onOperationCompleted(ResultType.INVALID_QR, UiConfig.getText(context, UIConfigTags.GLOBAL_LEVEL, "error_default", com.dorrotro.android.client.appsdk.R.string.nnl_result_default));
        throw new AppSDKException(ResultType.INVALID_QR, "Failed to create bitmap");
      }
      bitmap = Bitmap.createScaledBitmap(bitmap, 600, 600, false);
      final OobInformation oobInfo = new OobInformation(bitmap, null, false, method.lifetimeMillis, qrCodeJSON.modeResult.rawData);

      return oobInfo;
    }

    throw new AppSDKException(ResultType.INVALID_QR);
  }

  @Override
  public void finish(AdaptiveMethod method) {
    completionSignal.release();
  }

  @Override
  public OperationState getUpdateData(AdaptiveMethod currentMethod) {
    // After the first call, unless already cancelled or succeeded, waits up to 2000 ms for finish
    // to release the semaphore. Getting the permit sets cancelled, a timeout leaves it false and
    // an interrupt counts as cancelled. With no finish, each such update therefore blocks for the
    // full 2000 ms.
    if (!firstUpdate && !cancelled && !currentMethod.state.equals("SUCCEEDED")) {
      try {
        cancelled = completionSignal.tryAcquire(2000, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e) {
        Logger.e(logTag, "FidoOOBAuthMethodUI is interrupted by the system", e);
        cancelled = true;
      }
    }
    firstUpdate = false;
    return super.getUpdateData(currentMethod);
  }

  @Override
  protected void getInitDataUI(List<AdaptiveMethod> adaptiveMethods) {
    String qrType = null;
    String qrWebUrl = null;

    if (requestParams != null) {
      if (requestParams.containsKey("qrType")) {
        qrType = requestParams.get("qrType");
      }

      if (requestParams.containsKey("qrWebUrl")) {
        qrWebUrl = requestParams.get("qrWebUrl");
      }
    }

    final AdaptiveMethod method = adaptiveMethods.get(0);
    // qrWebUrl and qrType stay null when the request params lack them. The result is returned as
    // OP_INIT through onUICompleted.
    OobModeRequestData details = new OobModeRequestData(true, true, false, qrWebUrl, qrType);
    method.data = details.toJSON();
    onUICompleted(method, OperationState.OP_INIT);
  }

  @Override
  protected void getUpdateDataUI(AdaptiveMethod currentMethod) {
    // A local cancel takes precedence over whatever state the server reports.
    if (cancelled) {
      liveData.onOperationCompleted(ResultType.CANCELED, null);
      onUICompleted(currentMethod, OperationState.OP_CANCEL);
      return;
    }
    switch (currentMethod.state) {
      case "CANCELLED":
        liveData.onFinish();
        liveData.onOperationCompleted(ResultType.CANCELED, null);
        onUICompleted(currentMethod, OperationState.OP_CANCEL);
        break;

      case "SUCCEEDED":
        liveData.onFinish();
        liveData.onOperationCompleted(ResultType.SUCCESS, null);
        onUICompleted(currentMethod, OperationState.OP_SUCCESS);
        break;

      case "PENDING":
        if (!oobReceived) {
          oobReceived = true;
          // Expects data.additionalInfo.device to be a JSON object; its JSON text is passed to the
          // listener.
          liveData.onOobReceived(currentMethod.data.getAsJsonObject("additionalInfo").getAsJsonObject("device").toString());
        }
        onUICompleted(currentMethod, OperationState.OP_UPDATE);
        break;

      case "AWAITING_USER_ACTION":
        // The QR code is parsed once and cached, but onOperationStarted is called on every
        // AWAITING_USER_ACTION update.
        if (oobInfo == null) {
          oobInfo = parseOobInformation(currentMethod);
        }
        liveData.onOperationStarted(oobInfo, OperationType.AUTHENTICATION);
        onUICompleted(currentMethod, OperationState.OP_UPDATE);
        break;

      case "FAILED": {
        // The server error code is mapped to an AdaptiveStatus and then to a ResultType. The
        // listener receives that type's message before the exception is thrown.
        AdaptiveStatus status = AdaptiveStatus.fromErrorCode(currentMethod.errorCode);
        ResultType resultType = AdaptiveErrorInfoHelper.adaptiveStatus2ResultType(status);
        liveData.onOperationCompleted(resultType, resultType.getMessage(context));
        throw new AppSDKException(resultType);
      }

      default:
        onUICompleted(currentMethod, OperationState.OP_UPDATE);
        break;
    }
  }

  public void setLiveData(IOobLiveData liveData) {
    this.liveData = liveData;
  }
}
