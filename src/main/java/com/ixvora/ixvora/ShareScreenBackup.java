/*
 * Shows a referral share screen and reports which app each share goes through. onCreate reads
 * campaign and user details from the "com.ixvora.sdk.sharescreen.params" bundle and fills the
 * referral placeholders in the campaign's HTML description and share text. It then calls buildUI
 * and attaches click handlers. buildUI creates an icon only for each sharing app that appInfo
 * finds installed, and onCreate attaches a listener only to icons that exist. Each icon click
 * sends the same shareText through an ACTION_SEND chooser limited to that app's package, then
 * calls track with a channel label. The statistics, terms and how-it-works links each open their
 * HTML in a WebView inside an AlertDialog.
 */
package com.ixvora.ixvora;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareScreenBackup extends FragmentActivity {

	private JSONObject campaignInfo;
	private JSONObject userStats;
	/**
	 * Also used, as a decimal string, as the key into the referral stats JSON stored in
	 * preferences.
	 */
	private int campaignID;
	private int userID;
	private String email;
	private String name;
	private String referral_code;
	private String unique_code;
	private String popup_description;
	private String popup_shareText;
	private String tnc_text;
	private String hiw_text;
	private String stats_text;
	/**
	 * Referral link, a space, then the filled share text. It stays null if any JSON read before it
	 * fails, and every app icon shares it.
	 */
	private String shareText;
	/**
	 * Stays null unless "inviteMailSubj" is read; Gmail gets it only when set, while the More
	 * options button puts it even when null.
	 */
	private String shareSubject = null;
	private String referral_link;
	/**
	 * Each icon field stays null unless buildUI found the matching app installed, which is why
	 * onCreate checks each one before adding a listener.
	 */
	private ImageView whatsapp_icon;
	private ImageView twitter_icon;
	private ImageView gmail_icon;
	private ImageView fb_icon;
	private ImageView li_icon;
	private ImageView gp_icon;
	private ImageView pi_icon;
	private ImageView sms_icon;
	private Button shareBtnView;
	private TextView statisticsView;
	private TextView tnc;
	private TextView hiw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The caller must supply this bundle; an absent int key reads as 0 and an absent string
		// key as null.
		Bundle params = this.getIntent().getBundleExtra(
				"com.ixvora.sdk.sharescreen.params");
		this.campaignID = params.getInt("campaignID");
		this.userID = params.getInt("userID");
		this.email = params.getString("email");
		this.name = params.getString("name");
		this.referral_code = params.getString("referral_code");

		// These steps run in order and a JSONException ends the block at the failing read: e.g. if
		// userStats lacks "unique_code", stats_text, the placeholder replacement, shareText and
		// shareSubject all stay unset, and buildUI shows the description with its placeholders
		// still in it.
		try {
			this.campaignInfo = new JSONObject(params.getString("campaignInfo"));
			popup_description = campaignInfo.getString("description");
			popup_shareText = campaignInfo.getString("shareText");
			tnc_text = campaignInfo.getString("tnc");
			hiw_text = campaignInfo.getString("howItWorks");

			this.userStats = new JSONObject(params.getString("userStats"));
			referral_link = userStats.getString("referral_link");
			unique_code = userStats.getString("unique_code");
			stats_text = userStats.getString("referral_stats");

			// String.replace substitutes every occurrence, so "Use {referrer code} or {referrer
			// code}" with code AB12 becomes "Use AB12 or AB12".
			popup_description = popup_description.replace("{referral link}",
					referral_link);
			popup_description = popup_description.replace("{referrer code}",
					referral_code);
			popup_description = popup_description.replace("{unique code}",
					unique_code);

			// The share text gets only the two code placeholders replaced; the link is prepended
			// on the next step instead.
			popup_shareText = popup_shareText.replace("{referrer code}",
					referral_code);
			popup_shareText = popup_shareText.replace("{unique code}",
					unique_code);

			// E.g. link "L" and share text "Join now" give "L Join now".
			shareText = referral_link + " " + popup_shareText;
			shareSubject = campaignInfo.getString("inviteMailSubj");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// buildUI has to run before any listener is attached, because it creates the icons,
		// button, statistics view and footer links that the listeners go on.
		buildUI();
		// Each handler below limits the intent to one app package and reports a fixed label to
		// track after starting the chooser; the WhatsApp label is "watsapp" as written.
		if (whatsapp_icon != null) {
			whatsapp_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// Getting intent
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.setPackage("com.whatsapp");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(Intent.createChooser(sharingIntent,
							"Share via"));
					track("watsapp");

				}
			});
		}

		if (gmail_icon != null) {
			gmail_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Getting intent
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.setPackage("com.google.android.gm");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					// Only the Gmail handler adds a subject, and only when inviteMailSubj was
					// read.
					if (shareSubject != null) {
						sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
								shareSubject);
					}

					startActivity(Intent.createChooser(sharingIntent,
							"Share via"));
					track("email");
				}
			});
		}

		if (fb_icon != null) {
			fb_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// Getting intent
					Intent sharingIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.setPackage("com.facebook.katana");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(Intent.createChooser(sharingIntent,
							"Share via"));

					track("fbShare");

				}
			});
		}

		if (twitter_icon != null) {
			twitter_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// Getting intent
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.setPackage("com.twitter.android");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(Intent.createChooser(sharingIntent,
							"Share via"));

					track("tweet");

				}
			});
		}

		if (li_icon != null) {
			li_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// Getting intent
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.setPackage("com.linkedin.android");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(Intent.createChooser(sharingIntent,
							"Share via"));

					track("linkedin");

				}
			});
		}

		if (gp_icon != null) {
			gp_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// Getting intent
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.setPackage("com.google.android.apps.plus");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(Intent.createChooser(sharingIntent,
							"Share via"));

					track("gShare");

				}
			});
		}

		if (pi_icon != null) {
			pi_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// Getting intent
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.setPackage("com.pinterest");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(Intent.createChooser(sharingIntent,
							"Share via"));

					track("pinterest");

				}
			});
		}

		if (sms_icon != null) {
			sms_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// Getting intent
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						String defaultSmsPackageName = Telephony.Sms
								.getDefaultSmsPackage(getApplicationContext());
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.setPackage(defaultSmsPackageName);
						sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						startActivity(Intent.createChooser(sharingIntent,
								"Share via"));

						track("sms");
					}

				}
			});
		}

		// No package is set here, so the chooser lists every app that handles a text ACTION_SEND,
		// and this button does not call track.
		shareBtnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// Rebuilt locally from the same two fields, so it has the same value as the
				// shareText field.
				String shareText = referral_link + " " + popup_shareText;
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						shareSubject);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						shareText);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));

			}
		});
		statisticsView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Prefers stats saved in the "IxvoRa" preferences under "referral_stats", a JSON
				// object keyed by campaign ID, e.g. {"42": "..."} for campaign 42; if that key is
				// missing, getString throws and the current stats_text is shown.
				try {
					SharedPreferences prefs = getSharedPreferences(
							"IxvoRa",
							android.content.Context.MODE_PRIVATE);
					String referral_stats_str = prefs.getString(
							"referral_stats", null);

					if (referral_stats_str != null) {
						JSONObject referral_stats_obj = new JSONObject(
								referral_stats_str);
						String current_stats = referral_stats_obj
								.getString(String.valueOf(campaignID));

						if (current_stats != null) {
							// Overwrites the field, so a later click whose stored entry is gone
							// still shows this value.
							stats_text = current_stats;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Each click builds a new WebView for the HTML; the Close button's listener does
				// nothing itself, and the dialog closes on that button press.
				WebView web = new WebView(ShareScreenBackup.this);
				web.loadDataWithBaseURL(null, stats_text, "text/html", "utf-8", null);
				new AlertDialog.Builder(ShareScreenBackup.this)
						.setView(web)
						.setPositiveButton("Close",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).create().show();

			}
		});
		// tnc and hiw exist only when their text is non-empty, the same condition buildUI used to
		// create them, so these listeners never attach to a null view.
		if (!TextUtils.isEmpty(tnc_text)) {
			tnc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebView web = new WebView(ShareScreenBackup.this);
					web.loadDataWithBaseURL(null, tnc_text, "text/html", "utf-8", null);
					new AlertDialog.Builder(ShareScreenBackup.this)
							.setView(web)
							.setPositiveButton("Close",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).create().show();

				}
			});
		}
		if (!TextUtils.isEmpty(hiw_text)) {
			hiw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebView web = new WebView(ShareScreenBackup.this);
					web.loadDataWithBaseURL(null, hiw_text, "text/html", "utf-8", null);
					new AlertDialog.Builder(ShareScreenBackup.this)
							.setView(web)
							.setPositiveButton("Close",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).create().show();

				}
			});
		}

	}

	/**
	 * Builds one icon slot with layout weight 1 and 8dp margins, so three slots fill a row whose
	 * weight sum is 3; buildUI also uses it for invisible placeholder slots.
	 */
	public ImageView getCustomImage() {

		int pixel8dp = dpToPixel(8);

		ImageView dummyIV = new ImageView(this);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		params.setMargins(pixel8dp, pixel8dp, pixel8dp, pixel8dp);

		// Exact density matches give 48, 72, 96 or 144 pixels, each 48dp; any other density, such
		// as 2.625, leaves both dimensions at WRAP_CONTENT.
		if (getResources().getDisplayMetrics().density == 1) {
			params.height = 48;
			params.width = 48;
		} else if (getResources().getDisplayMetrics().density == 1.5) {
			params.height = 72;
			params.width = 72;
		} else if (getResources().getDisplayMetrics().density == 2) {
			params.height = 96;
			params.width = 96;
		} else if (getResources().getDisplayMetrics().density == 3) {
			params.height = 144;
			params.width = 144;
		}

		dummyIV.setLayoutParams(params);

		return dummyIV;
	}

	/**
	 * Builds root, then ScrollView, then a content column holding the description WebView, three
	 * icon rows, the More options button, the statistics link and the footer, and sets root as the
	 * content view. Icons are placed in a fixed order, and countBtns, the number placed so far,
	 * picks each icon's row.
	 */
	private void buildUI() {

		int pixel8dp = dpToPixel(8);
		// Doubles the rounded 8dp value rather than converting 16dp, so it can be off by a pixel:
		// at density 1.33 it is 22 while dpToPixel(16) gives 21.
		int pixel16dp = pixel8dp * 2;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setBackgroundColor(Color.WHITE);

		ScrollView scrollView = new ScrollView(this);
		// fillViewport stretches the content column to the visible height when its content is
		// shorter.
		scrollView.setFillViewport(true);
		root.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		root.addView(scrollView);

		LinearLayout cnt = new LinearLayout(this);
		cnt.setOrientation(LinearLayout.VERTICAL);
		cnt.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		cnt.setGravity(Gravity.CENTER_HORIZONTAL);
		scrollView.addView(cnt);

		final WebView web = new WebView(this);
		// Uses popup_description as onCreate left it, so the JSON reads must run before this
		// method.
		web.loadDataWithBaseURL(null, popup_description, "text/html", "utf-8", null);

		// Draw passes go on while the WebView has no measured height. Once it has one, the
		// listener removes itself and a client is installed that resets the height to
		// WRAP_CONTENT once the page finishes loading.
		ViewTreeObserver viewTreeObserver = web.getViewTreeObserver();
		viewTreeObserver
				.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						int height = web.getMeasuredHeight();

						if (height != 0) {
							web.setWebViewClient(new WebViewClient() {

								public void onPageFinished(WebView view,
										String url) {
									web.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
									web.requestLayout();
								}
							});
							web.getViewTreeObserver()
									.removeOnPreDrawListener(this);
						}
						// Returning true lets each draw pass go ahead whether or not the listener
						// was removed.
						return true;
					}
				});

		cnt.addView(web);

		LinearLayout share = new LinearLayout(this);
		share.setOrientation(LinearLayout.HORIZONTAL);
		share.setGravity(Gravity.CENTER_HORIZONTAL);
		// The weight sum of 3 matches three weight-1 slots from getCustomImage, so a row spreads
		// evenly only with three children; the padding step below adds placeholders to reach that.
		share.setWeightSum(3.0f);
		cnt.addView(share);

		LinearLayout share_2 = new LinearLayout(this);
		share_2.setOrientation(LinearLayout.HORIZONTAL);
		share_2.setGravity(Gravity.CENTER_HORIZONTAL);
		share_2.setWeightSum(3.0f);
		cnt.addView(share_2);

		LinearLayout share_3 = new LinearLayout(this);
		share_3.setOrientation(LinearLayout.HORIZONTAL);
		share_3.setGravity(Gravity.CENTER_HORIZONTAL);
		share_3.setWeightSum(3.0f);
		cnt.addView(share_3);

		int countBtns = 0;
		// WhatsApp, Gmail and Facebook are checked first, so at most three icons exist by then and
		// each goes into the first row.
		ApplicationInfo appInfo = appInfo("com.whatsapp");
		if (appInfo != null) {
			Drawable icon = appInfo.loadIcon(getPackageManager());
			whatsapp_icon = getCustomImage();
			whatsapp_icon.setImageDrawable(icon);

			share.addView(whatsapp_icon);
			countBtns++;
		}

		// Android Email Application
		appInfo = appInfo("com.google.android.gm");
		if (appInfo != null) {
			Drawable icon = appInfo.loadIcon(getPackageManager());
			gmail_icon = getCustomImage();
			gmail_icon.setImageDrawable(icon);

			share.addView(gmail_icon);
			countBtns++;
		}

		// Facebook Application

		appInfo = appInfo("com.facebook.katana");
		if (appInfo != null) {
			Drawable icon = appInfo.loadIcon(getPackageManager());
			fb_icon = getCustomImage();
			fb_icon.setImageDrawable(icon);

			share.addView(fb_icon);
			countBtns++;
		}

		appInfo = appInfo("com.twitter.android");
		if (appInfo != null) {
			Drawable icon = appInfo.loadIcon(getPackageManager());

			twitter_icon = getCustomImage();
			twitter_icon.setImageDrawable(icon);
			// countBtns > 2 means the first row already holds three icons; e.g. with WhatsApp and
			// Facebook installed but not Gmail, countBtns is 2 and Twitter joins the first row.
			if (countBtns > 2) {
				share_2.addView(twitter_icon);
			} else {
				share.addView(twitter_icon);
			}
			countBtns++;
		}

		appInfo = appInfo("com.linkedin.android");
		if (appInfo != null) {
			Drawable icon = appInfo.loadIcon(getPackageManager());

			li_icon = getCustomImage();
			li_icon.setImageDrawable(icon);

			if (countBtns > 2) {
				share_2.addView(li_icon);
			} else {
				share.addView(li_icon);
			}
			countBtns++;
		}

		// The default SMS app is looked up only on KitKat or newer, so older versions get no SMS
		// icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String defaultSmsPackageName = Telephony.Sms
					.getDefaultSmsPackage(getApplicationContext());
			appInfo = appInfo(defaultSmsPackageName);
			if (appInfo != null) {
				Drawable icon = appInfo.loadIcon(getPackageManager());
				sms_icon = getCustomImage();
				sms_icon.setImageDrawable(icon);
				if (countBtns > 2) {
					share_2.addView(sms_icon);
				} else {
					share.addView(sms_icon);
				}
				countBtns++;
			}
		}

		appInfo = appInfo("com.google.android.apps.plus");
		if (appInfo != null) {
			Drawable icon = appInfo.loadIcon(getPackageManager());
			gp_icon = getCustomImage();
			gp_icon.setImageDrawable(icon);

			// Google+ and Pinterest are checked after up to six icons, so they can reach the third
			// row; with all eight apps installed the rows hold 3, 3 and 2.
			if (countBtns > 5) {
				share_3.addView(gp_icon);
			} else if (countBtns > 2) {
				share_2.addView(gp_icon);
			} else {
				share.addView(gp_icon);
			}
			countBtns++;
		}
		appInfo = appInfo("com.pinterest");
		if (appInfo != null) {
			Drawable icon = appInfo.loadIcon(getPackageManager());
			pi_icon = getCustomImage();
			pi_icon.setImageDrawable(icon);

			if (countBtns > 5) {
				share_3.addView(pi_icon);
			} else if (countBtns > 2) {
				share_2.addView(pi_icon);
			} else {
				share.addView(pi_icon);
			}
			countBtns++;
		}

		// Pad the last row with invisible placeholders so icons stay aligned
		int rem = countBtns % 3;
		if (rem != 0) {
			ImageView dummyIV = getCustomImage();
			dummyIV.setVisibility(View.INVISIBLE);
			if (countBtns < 3) {
				share.addView(dummyIV);
			} else if (countBtns < 6) {
				share_2.addView(dummyIV);
			} else if (countBtns < 9) {
				share_3.addView(dummyIV);
			}
			if (rem == 1) {
				ImageView dummyImg = getCustomImage();
				dummyImg.setVisibility(View.INVISIBLE);
				if (countBtns < 3) {
					share.addView(dummyImg);
				} else if (countBtns < 6) {
					share_2.addView(dummyImg);
				} else if (countBtns < 9) {
					share_3.addView(dummyImg);
				}
			}
		}

		shareBtnView = new Button(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(pixel16dp, pixel16dp, pixel16dp, pixel16dp);
		shareBtnView.setLayoutParams(params);
		shareBtnView.setText(getString(R.string.more_options));
		shareBtnView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		shareBtnView.setBackgroundColor(Color.parseColor("#4cae4c"));
		shareBtnView.setTextColor(Color.WHITE);
		cnt.addView(shareBtnView);

		statisticsView = new TextView(this);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(pixel16dp, pixel16dp, pixel16dp, pixel16dp);
		statisticsView.setLayoutParams(params);
		statisticsView.setText(getString(R.string.stats));
		statisticsView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		cnt.addView(statisticsView);

		LinearLayout footer = new LinearLayout(this);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.CENTER_HORIZONTAL);
		footer.setWeightSum(2.0f);
		cnt.addView(footer);

		if (!TextUtils.isEmpty(tnc_text)) {
			tnc = new TextView(this);
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(pixel8dp, pixel8dp, pixel8dp, pixel8dp);
			tnc.setLayoutParams(params);
			tnc.setText(getString(R.string.tnc));
			footer.addView(tnc);
		}

		// The separator appears only when both footer links do.
		if (!TextUtils.isEmpty(tnc_text) && !TextUtils.isEmpty(hiw_text)) {
			TextView slash = new TextView(this);
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(pixel8dp, pixel8dp, pixel8dp, pixel8dp);
			slash.setLayoutParams(params);
			slash.setText("|");
			footer.addView(slash);
		}
		if (!TextUtils.isEmpty(hiw_text)) {
			hiw = new TextView(this);
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(pixel8dp, pixel8dp, pixel8dp, pixel8dp);
			hiw.setLayoutParams(params);
			hiw.setText(getString(R.string.how_it_works));
			footer.addView(hiw);
		}

		setContentView(root);
	}

	/**
	 * Scales by screen density and rounds by adding 0.5 before truncating: 8dp at density 1.33 is
	 * 10.64 + 0.5 = 11.14, giving 11.
	 */
	private int dpToPixel(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Returns the installed app's info, or null after logging when the package is not found;
	 * buildUI reads null as "not installed" and adds no icon.
	 */
	private ApplicationInfo appInfo(String package_name) {
		PackageManager pm = getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(package_name,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getName(),
					package_name + " not available", e);
		}
		return appInfo;
	}

	/**
	 * 
	 * @param source
	 */
	private void track(String source) {

		// Reports one share event with the user ID, the campaign ID and the source label. The work
		// goes to TrackInviteAsync along with the "IxvoRa" preferences.
		Bundle params = new Bundle();
		params.putInt("userID", userID);
		params.putInt("campaignID", campaignID);
		params.putString("source", source);
		// This is the same "IxvoRa" preferences file that the statistics link reads its stored
		// stats from.
		SharedPreferences prefs = getSharedPreferences(
				"IxvoRa",
				android.content.Context.MODE_PRIVATE);

		TrackInviteAsync trackInviteAsync = new TrackInviteAsync(this, prefs,
				params);
		trackInviteAsync.startAsync();
	}

}
