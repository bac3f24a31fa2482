/*
 * Shows a one-time thank-you message in a dialog and builds a closable banner around a web view.
 * startAsync polls preferences for thankYouMessage up to three times, a second apart, on a
 * background thread, and removes the key once found so it is shown only once. It then posts a
 * Runnable to the main thread that renders the message as HTML in a WebView inside an AlertDialog,
 * provided the Activity is not finishing. WelcomeAsync does the same polling and display as an
 * AsyncTask. showBannerView reveals and animates a view, and topBannerView assembles a white
 * banner holding a given WebView, an overlay sized to it and a red close button that detaches the
 * banner.
 */
package com.ixvora.ixvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class WelcomeMessageAsync {
    SharedPreferences prefs;
    Context context;
    /**
     * The worker thread writes message and the posted Runnable reads it. Three missed reads leave
     * it null, which suppresses the dialog.
     */
    String message = "";

    public WelcomeMessageAsync(SharedPreferences prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
    }

    public void startAsync() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Each miss sleeps one second, including the third, so an absent message delays
                // the posted Runnable by about three seconds.
                for (int i = 0; i < 3; i++) {
                    message = WelcomeMessageAsync.this.prefs.getString("thankYouMessage", null);
                    if (message != null) {
                        SharedPreferences.Editor editor = WelcomeMessageAsync.this.prefs.edit();
                        editor.remove("thankYouMessage");
                        // apply writes to disk in the background, but the in-memory removal is
                        // immediate, so later reads in this process no longer find the message.
                        editor.apply();
                        break;
                    } else {
                        try {
                            // An interrupt only prints the stack trace, and the loop goes on to
                            // its next read.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Send message on main thread (UI Thread)
                Handler mainHandler = new Handler(context.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The context must be an Activity, or this cast throws on the UI thread.
                        // isFinishing keeps the dialog off an Activity that is closing.
                        if (message != null && !((Activity) context).isFinishing()) {
                            RelativeLayout layout = new RelativeLayout(context);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // RelativeLayout.TRUE turns the centering rule on.
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            WebView web = new WebView(context);
                            // The message is rendered as HTML markup in UTF-8, not as plain text.
                            web.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);
                            layout.addView(web, params);
                            new AlertDialog.Builder(context).setView(layout)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    }).create().show();
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();
    }

    /**
     * A non-static inner AsyncTask, so it must be created through a WelcomeMessageAsync instance
     * whose prefs and context it uses. doInBackground polls off the UI thread, and onPostExecute
     * shows the dialog on it.
     */
    public class WelcomeAsync extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String message = "";

            for (int i = 0; i < 3; i++) {
                message = WelcomeMessageAsync.this.prefs.getString("thankYouMessage", null);
                if (message != null) {
                    SharedPreferences.Editor editor = WelcomeMessageAsync.this.prefs.edit();
                    editor.remove("thankYouMessage");
                    // commit blocks until the removal is written, which is acceptable here because
                    // doInBackground runs off the UI thread.
                    editor.commit();
                    break;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns null when all three reads miss, and onPostExecute treats that as nothing to
            // show.
            return message;

        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            if (message != null && !((Activity) context).isFinishing()) {
                RelativeLayout layout = new RelativeLayout(context);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                WebView web = new WebView(context);
                web.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);
                layout.addView(web, params);
                new AlertDialog.Builder(context).setView(layout)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create().show();
            }
        }

    }

    /**
     * A GONE view is made visible before animating. An INVISIBLE view is left as it is and stays
     * hidden.
     */
    public void showBannerView(View view, Activity context) {

        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        }
        Animation animate = AnimationUtils.loadAnimation(context, R.anim.move);
        view.startAnimation(animate);

    }


    /**
     * Returns bannerRL for the caller to attach. wv must not already have a parent, because
     * addView would throw IllegalStateException.
     */
    public View topBannerView(Context context, final WebView wv) {

        RelativeLayout bannerRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerRL.setLayoutParams(bannerParams);
        bannerRL.setClickable(true);
        // setPadding takes raw pixels, not dp, so these margins shrink visually on denser screens.
        bannerRL.setPadding(10, 15, 10, 15);
        bannerRL.setBackgroundColor(Color.WHITE);

        // clickRL is added after wv and has no position rules, so it sits at the top-left and is
        // drawn above the web view.
        final RelativeLayout clickRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams clickRLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        clickRL.setLayoutParams(clickRLParams);

        bannerRL.addView(wv);

        // Match the click area's height to the web view once it has been measured
        ViewTreeObserver vto = wv.getViewTreeObserver();
        // Draw passes go on while wv has no height yet. Once wv has a nonzero measured height, the
        // overlay takes that height and the listener removes itself.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int finalHeight = wv.getMeasuredHeight();

                if (finalHeight != 0) {
                    clickRL.getLayoutParams().height = finalHeight;
                    clickRL.requestLayout();
                    wv.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                // Returning true lets the current frame draw whether or not the height has been
                // taken yet.
                return true;
            }
        });
        bannerRL.addView(clickRL);

        RelativeLayout closeRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams closeRLParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeRLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeRLParams.addRule(RelativeLayout.CENTER_VERTICAL);
        closeRL.setLayoutParams(closeRLParams);
        closeRL.setPadding(20, 20, 20, 20);
        closeRL.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout secCloseRL = new RelativeLayout(context);
        // secCloseRL reuses closeRLParams, so within closeRL it is also aligned right and centered
        // vertically.
        secCloseRL.setLayoutParams(closeRLParams);
        secCloseRL.setPadding(7, 7, 7, 7);
        secCloseRL.setBackgroundColor(Color.RED);

        ImageView closeIV = new ImageView(context);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(18, 18);
        closeIV.setLayoutParams(closeParams);
        // The icon is looked up by name at run time. If there is no drawable named closenv,
        // getIdentifier returns 0 and the red square shows with no image.
        int closeIV_ID = context.getResources().getIdentifier("closenv", "drawable", context.getPackageName());

        if (closeIV_ID != 0) {
            closeIV.setBackgroundResource(closeIV_ID);
        }

        // The tag links the close button to the banner it removes, so the listener needs no other
        // reference to it.
        closeRL.setTag(bannerRL);

        closeRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close action
                RelativeLayout banner = (RelativeLayout) v.getTag();
                // A banner that was already removed, or never attached, has no parent, and the
                // click then does nothing.
                if (banner.getParent() != null) {
                    ((ViewManager) banner.getParent()).removeView(banner);//removing from parent layout
                }
            }
        });

        // The nesting gives an 18 px icon inside a 7 px red border (32 px square) inside a 20 px
        // transparent margin, so the tap target is 72 px across.
        secCloseRL.addView(closeIV);
        closeRL.addView(secCloseRL);
        bannerRL.addView(closeRL);

        return bannerRL;
    }


}
