package com.ixvora.ixvora;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONObject;

/**
 * The callbacks through which the SDK hands results back to the host app and to its own views.
 */
public class IRInterfaces {

    public interface IRCloseButtonCallbackInterface {
        void HandleDoneButtonAction();
    }

    public interface IRTrackingCallback {
        void ir_trackingCallbackForEventName(JSONObject trackingResponse);
    }

    public interface IxvoRaSharingInterface {
        void getShareData(JSONObject shareData);
    }

    public interface ShareBtnViewInterface {
        void getShareBtnView(View view);
    }

    public interface UserDetailsCallback {
        void userDetails(JSONObject apiResponse);
    }

    public interface BitmapAsyncResponse {
        void processFinish(Bitmap output);
    }

    public interface IRContactInterface {
    }
}
