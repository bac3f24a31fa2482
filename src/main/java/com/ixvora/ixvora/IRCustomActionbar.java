/*
 * Builds a custom title bar for the hosting Activity and also sets the window's status bar color.
 * The look comes from optional app resources found by name at runtime: colors, font asset, title
 * text and style, background, and close-button title, size and tint. Each setting falls back to a
 * fixed value or a default resource when it is absent, zero or in a form the code does not accept.
 * actionbarView returns a horizontal LinearLayout with a weighted spacer, the centered title, a
 * second weighted spacer, an optional close control and a fixed trailing spacer. Clicking the
 * close control, whether image or text, calls IxvoRaApi.closeButtonCallback and then finishes the
 * Activity.
 */
package com.ixvora.ixvora;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvora.ixvora.IRInterfaces.BitmapAsyncResponse;

/**
 * Holds one Activity and builds its bar on demand. The fields keep views and parsed settings that
 * actionbarView creates while it runs.
 */
public class IRCustomActionbar {
    /**
     * Source of the window, resources, assets and package name for every lookup, and the Activity
     * that the close control finishes.
     */
    private Activity context;

    private Button actionbar_button;
    private ImageButton ab_btn_imageView;
    private Integer btn_font_size;
    /**
     * Starts as an empty string so the tint checks below treat a missing ir_btnTintColor resource
     * as no tint, instead of meeting a null.
     */
    private String ir_btnTintColor = "";

    private RelativeLayout btn_relativelayout;
    private RelativeLayout.LayoutParams imgLayoutParams, buttonLayoutParams, tv_layoutParams;
    private RelativeLayout tv_relativeLayout;
    private RelativeLayout img_relativelayout;
    private Drawable drawable_buttonImg;

    private Integer tv_title_fontSize;

    private String actionbarTitleColor;
    /**
     * hasActionbarTitleColor and setActionbarDefaultTitleColor are recomputed inside
     * actionbarView, so their starting values only matter when the title color resource is
     * missing.
     */
    private Boolean hasActionbarTitleColor = true;
    private Boolean setActionbarDefaultTitleColor = true;
    private String actionbarBackground;
    /**
     * Starts true so that a missing ir_actionbarBackground resource skips every branch that clears
     * it and reaches the default-background block.
     */
    private Boolean setActionbarDefaultBg = true;
    private Boolean ActionbarAppearDefault = false;
    /**
     * The one view placed between the second spacer and the trailing spacer. It is either the
     * ImageButton or the text Button.
     */
    private View closeControl;
    private String actionbarButtonTitle;

    /**
     * Supplies the dp-to-pixel conversion for the bar height and the parser for "rgba(...)" color
     * strings.
     */
    private IRUtils irUtils;
    
    IRCustomActionbar(Activity context) {
        this.context = context;
        irUtils = new IRUtils(context);
    }

    /**
     * Each call creates a fresh view tree and returns it unattached, so the caller must add it to
     * a layout. Remote images arrive after the method has already returned.
     */
    View actionbarView() {

        Window window = context.getWindow();
        // Window.setStatusBarColor exists from Lollipop on; on older versions the status bar is
        // left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int ir_statusBarColorID = context.getResources().getIdentifier("ir_statusBarColor", "color", context.getPackageName());
            // getIdentifier returns 0 when no resource of that name and type exists. That 0 check
            // guards every optional setting in this method.
            if (ir_statusBarColorID != 0) {
                int ir_statusBarColor = context.getResources().getColor(ir_statusBarColorID);
                // A resolved color of 0 is treated the same as a missing resource, and the fixed
                // fallback is used instead.
                if (ir_statusBarColor != 0) {
                    window.setStatusBarColor(ir_statusBarColor);
                } else {
                    window.setStatusBarColor(Color.parseColor("#4cae4c"));
                }
            } else {
                window.setStatusBarColor(Color.parseColor("#4cae4c"));
            }
        }

        Typeface ir_customFont;
        // ir_fontStyle names an asset path passed to Typeface.createFromAsset. An empty value
        // keeps Typeface.DEFAULT. The resulting ir_customFont is shared by the title and the text
        // button.
        int ir_fontStyle = context.getResources().getIdentifier("ir_fontStyle", "string", context.getPackageName());
        if (ir_fontStyle != 0) {
            String fontName = context.getString(ir_fontStyle);
            if (fontName.equals("") || fontName.equals(null) || fontName.isEmpty()) {
                ir_customFont = Typeface.DEFAULT;
            } else {
                ir_customFont = Typeface.createFromAsset(context.getAssets(), fontName);
            }
        } else {
            ir_customFont = Typeface.DEFAULT;
        }

        final LinearLayout titleLL = new LinearLayout(context);
        // Height is 55 dp converted to pixels, so the bar keeps the same physical size across
        // screen densities. The padding below is in raw pixels.
        LinearLayout.LayoutParams titleBarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, irUtils.dpToPixel(55));
        titleLL.setLayoutParams(titleBarParams);
        titleLL.setOrientation(LinearLayout.HORIZONTAL);
        titleLL.setPadding(20, 30, 20, 30);

        // The background string is classified in a fixed order: image file extension (fetched
        // remotely), then drawable name, then "rgba(", then "#". For example, "#3F51B5" has length
        // 7 and is parsed, while "#FFF" falls to the default background and logs the warning.
        int ir_actionbarBgID = context.getResources().getIdentifier("ir_actionbarBackground", "string", context.getPackageName());
        if (ir_actionbarBgID != 0) {
            actionbarBackground = context.getString(ir_actionbarBgID);
            // Looked up before the classification so the drawable branch further down can reuse
            // the id.
            int ir_actionbarDrawableBg = context.getResources().getIdentifier(actionbarBackground, "drawable", context.getPackageName());

            Boolean isBackgroundImage = false;
            Boolean isOnlineImage = false;
            if (!actionbarBackground.isEmpty() && actionbarBackground != null) {
                // The extension test is case-sensitive, so only lower-case ".jpg", ".png", ".jpeg"
                // and ".gif" endings count as a remote image.
                if (actionbarBackground.endsWith(".jpg") || actionbarBackground.endsWith(".png") ||
                        actionbarBackground.endsWith(".jpeg") || actionbarBackground.endsWith(".gif")) {
                    isBackgroundImage = true;//Image
                    isOnlineImage = true; //Online
                } else if (ir_actionbarDrawableBg != 0) {
                    isBackgroundImage = true;//Image
                    isOnlineImage = false; //Drawable
                } else if (actionbarBackground.startsWith("rgba(")) {
                    setActionbarDefaultBg = false;
                    // rgba_calculate's array is read as alpha, red, green, blue, in that order, to
                    // match Color.argb's parameters.
                    int[] color_bg_argb = irUtils.rgba_calculate(actionbarBackground);
                    // View.setBackground exists from Jelly Bean on. Below that, no background is
                    // applied here, and the default block is also skipped because the flag was
                    // already cleared.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        titleLL.setBackground(new ColorDrawable(Color.argb(color_bg_argb[0], color_bg_argb[1], color_bg_argb[2], color_bg_argb[3])));
                    }
                } else if (actionbarBackground.startsWith("#")) {
                    setActionbarDefaultBg = false;
                    // Only the seven-character #RRGGBB form is applied. For example, "#FF3F51B5"
                    // with nine characters resets the flag and takes the default background.
                    if (actionbarBackground.length() == 7) {
                        titleLL.setBackgroundDrawable(new ColorDrawable(Color.parseColor(actionbarBackground)));
                    } else {
                        setActionbarDefaultBg = true;
                    }
                } else {
                    setActionbarDefaultBg = true;
                }
            } else {
                // An empty string leaves setActionbarDefaultBg at its initial true, so the
                // default-background block below still applies.
                ActionbarAppearDefault = true;
            }

            if (isBackgroundImage) {
                if (isOnlineImage) {// Loaded from Online
                    setActionbarDefaultBg = false;
                    // The task runs asynchronously. The bar is returned first and has no
                    // background until processFinish sets the bitmap, because clearing the flag
                    // suppresses the default color.
                    BitmapImageTask bitmapImageTask = new BitmapImageTask(new BitmapAsyncResponse() {
                        @Override
                        public void processFinish(Bitmap output) {
                            titleLL.setBackgroundDrawable(new BitmapDrawable(output));
                        }
                    });
                    bitmapImageTask.execute(actionbarBackground);
                } else {// Loaded from Drawable
                    try {
                        setActionbarDefaultBg = false;
                        // This local variable shadows the field of the same name. The field is
                        // used only for the close-button image.
                        Drawable drawable_buttonImg = context.getResources().getDrawable(ir_actionbarDrawableBg);
                        titleLL.setBackgroundDrawable(drawable_buttonImg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // This warning is logged for every fallback, including values that are not hex codes
        // at all and a missing ir_actionbarBackground resource.
        if (setActionbarDefaultBg == true) {
            IxvoRaApi.ir_myLog("Color Code Warning", "Hex color code format is not correct. Correct format is: #RRGGBB");
            // A default background comes from the color resource ir_actionbarDefaultBg when it
            // exists and is non-zero. Otherwise a fixed color is used.
            int ir_actionbarDefaultBgID = context.getResources().getIdentifier("ir_actionbarDefaultBg", "color", context.getPackageName());
            if (ir_actionbarDefaultBgID != 0) {
                int ir_actionbarDefaultBg = context.getResources().getColor(ir_actionbarDefaultBgID);
                if (ir_actionbarDefaultBg != 0) {
                    titleLL.setBackgroundDrawable(new ColorDrawable(ir_actionbarDefaultBg));
                } else {
                    titleLL.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3F51B5")));
                }
            } else {
                titleLL.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3F51B5")));
            }
        }

        titleLL.setGravity(Gravity.CENTER_VERTICAL);
        // With weightSum 1, the leftover width is split 0.6 before the title and 0.4 after it. For
        // example, 300 px left over gives 180 px before the title and 120 px between the title and
        // the close control.
        titleLL.setWeightSum(1);

        View spaceOneView = new View(context);
        spaceOneView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.6f));

        TextView titleTV = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleTV.setLayoutParams(titleParams);

        // The title key is chosen by the Activity's simple class name. "ShareScreen" uses the
        // share-screen title, and every other class uses the login title. The literal text "null"
        // counts as unset.
        String activityName = context.getClass().getSimpleName();
        if (activityName.equals("ShareScreen")) {//Share Screen
            int ir_actionbarShareScreenTitleID = context.getResources().getIdentifier("ir_actionbarShareScreenTitle", "string", context.getPackageName());
            if (ir_actionbarShareScreenTitleID != 0) {
                String ir_actionbarShareScreenTitle = context.getResources().getString(ir_actionbarShareScreenTitleID);
                if (ir_actionbarShareScreenTitle.isEmpty() || ir_actionbarShareScreenTitle.equals("null") || ir_actionbarShareScreenTitle.equals(null)) {
                    titleTV.setText("Sharing Screen");
                } else {
                    titleTV.setText(ir_actionbarShareScreenTitle);
                }
            } else {
                titleTV.setText("Sharing Screen");
            }
        } else {
            int ir_actionbarLoginScreenTitleID = context.getResources().getIdentifier("ir_actionbarLoginScreenTitle", "string", context.getPackageName());
            if (ir_actionbarLoginScreenTitleID != 0) {
                String ir_actionbarLoginScreenTitle = context.getResources().getString(ir_actionbarLoginScreenTitleID);
                if (ir_actionbarLoginScreenTitle.isEmpty() || ir_actionbarLoginScreenTitle.equals("null") || ir_actionbarLoginScreenTitle.equals(null)) {
                    titleTV.setText("Login Screen");
                } else {
                    titleTV.setText(ir_actionbarLoginScreenTitle);
                }
            } else {
                titleTV.setText("Login Screen");
            }
        }

        tv_relativeLayout = new RelativeLayout(context);
        // These RelativeLayout params with CENTER_IN_PARENT replace the LinearLayout params set on
        // titleTV a few lines above.
        tv_layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        tv_layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleTV.setLayoutParams(tv_layoutParams);

        // TextView.setTextSize(float) takes scaled pixels. A resource value of 0 falls back to 15
        // sp, the same as a missing resource.
        int ir_titleFontSizeID = context.getResources().getIdentifier("ir_titleFontSize", "integer", context.getPackageName());
        if (ir_titleFontSizeID != 0) {
            tv_title_fontSize = context.getResources().getInteger(ir_titleFontSizeID);
            if (tv_title_fontSize.equals(null) || tv_title_fontSize.equals("") || tv_title_fontSize.equals(0)) {
                titleTV.setTextSize(15);
            } else {
                titleTV.setTextSize(tv_title_fontSize);
            }
        } else {
            titleTV.setTextSize(15);
        }

        // A missing ir_actionbarTitleColor resource goes straight to the fixed fallback, with no
        // warning and no default-color lookup. A present but empty or malformed value logs the
        // warning and tries ir_actionbarDefaultTitleColor first.
        int ir_titleColorID = context.getResources().getIdentifier("ir_actionbarTitleColor", "string", context.getPackageName());
        if (ir_titleColorID != 0) {
            actionbarTitleColor = context.getResources().getString(ir_titleColorID);

            if (actionbarTitleColor.isEmpty() || actionbarTitleColor.equals(null)) {
                hasActionbarTitleColor = false;
            } else {
                hasActionbarTitleColor = true;
            }

            if (hasActionbarTitleColor == true) {
                if (actionbarTitleColor.startsWith("rgba(")) {
                    setActionbarDefaultTitleColor = false;
                    int[] ir_title_color_rgba = irUtils.rgba_calculate(actionbarTitleColor);
                    titleTV.setTextColor(Color.argb(ir_title_color_rgba[0], ir_title_color_rgba[1], ir_title_color_rgba[2], ir_title_color_rgba[3]));
                } else if (actionbarTitleColor.startsWith("#")) {
                    // As with the background, only #RRGGBB is applied. Other lengths starting with
                    // "#" take the default title color.
                    if (actionbarTitleColor.length() == 7) {
                        setActionbarDefaultTitleColor = false;
                        titleTV.setTextColor(Color.parseColor(actionbarTitleColor));
                    } else {
                        setActionbarDefaultTitleColor = true;
                    }
                } else {
                    setActionbarDefaultTitleColor = true;
                }
            } else {
                setActionbarDefaultTitleColor = true;
            }

            if (setActionbarDefaultTitleColor == true) {
                IxvoRaApi.ir_myLog("Color Code Warning", "Hex color code format is not correct. Correct format is: #RRGGBB");
                int ir_actionbarDefaultTitleColorID = context.getResources().getIdentifier("ir_actionbarDefaultTitleColor", "color", context.getPackageName());
                if (ir_actionbarDefaultTitleColorID != 0) {
                    int ir_actionbarDefaultTitleColor = context.getResources().getColor(ir_actionbarDefaultTitleColorID);
                    if (ir_actionbarDefaultTitleColor != 0) {
                        titleTV.setTextColor(ir_actionbarDefaultTitleColor);
                    } else {
                        titleTV.setTextColor(Color.parseColor("#4cae4c"));
                    }
                } else {
                    titleTV.setTextColor(Color.parseColor("#4cae4c"));
                }

            }
        } else {
            titleTV.setTextColor(Color.parseColor("#4cae4c"));
        }

        // The keyword must match exactly in lower case. Any other value, such as "Bold", falls to
        // BOLD, which is also the result when the key is missing.
        int ir_actionbarTitleStyleKey = context.getResources().getIdentifier("ir_actionbarTitleStyle", "string", context.getPackageName());
        if (ir_actionbarTitleStyleKey != 0) {
            String ir_typeface = context.getString(ir_actionbarTitleStyleKey);
            switch (ir_typeface) {
                case "bold":
                    titleTV.setTypeface(ir_customFont, Typeface.BOLD);
                    break;
                case "italic":
                    titleTV.setTypeface(ir_customFont, Typeface.ITALIC);
                    break;
                case "normal":
                    titleTV.setTypeface(ir_customFont, Typeface.NORMAL);
                    break;
                case "bold-italic":
                    titleTV.setTypeface(ir_customFont, Typeface.BOLD_ITALIC);
                    break;
                default:
                    titleTV.setTypeface(ir_customFont, Typeface.BOLD);
                    break;
            }

        } else {
            titleTV.setTypeface(ir_customFont, Typeface.BOLD);
        }

        View spaceTwoView = new View(context);
        spaceTwoView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.4f));

        // Stays true until one of the image branches clears it. A text button is built whenever it
        // stays true or no image was chosen.
        Boolean defaultCloseButtonValue = true;
        Boolean isButtonHasImage = false;
        int buttonImageType = 0; // buttonImageType = 0 for Online image, buttonImageType = 1 for Drawable image.
        // ir_actionbarButtonTitle serves three roles: a drawable name is tried first, then an
        // image URL by extension, and otherwise it is the button label. For example, "Close" with
        // no drawable of that name becomes a text button labelled "Close".
        int ir_actionbarButtonTitleID = context.getResources().getIdentifier("ir_actionbarButtonTitle", "string", context.getPackageName());
        if (ir_actionbarButtonTitleID != 0) {
            actionbarButtonTitle = context.getResources().getString(ir_actionbarButtonTitleID);
            if (actionbarButtonTitle.isEmpty() || actionbarButtonTitle.equals(null)) {
                defaultCloseButtonValue = true;
            } else {
                int resID = context.getResources().getIdentifier(actionbarButtonTitle, "drawable", context.getPackageName());
                if (resID != 0) {
                    isButtonHasImage = true;
                    buttonImageType = 1;// Given image name in Drawable.
                } else if (actionbarButtonTitle.endsWith(".jpg") || actionbarButtonTitle.endsWith(".png")
                        || actionbarButtonTitle.endsWith(".gif") || actionbarButtonTitle.endsWith(".jpeg")) {
                    isButtonHasImage = true;// Given image URL.
                    buttonImageType = 0; // Online Image
                } else {
                    isButtonHasImage = false;
                }

                // Read here for the image branches. It is read again before styling the text
                // button, so both paths use the same tint value.
                int ir_btnTintColorID = context.getResources().getIdentifier("ir_btnTintColor", "string", context.getPackageName());
                if (ir_btnTintColorID != 0) {
                    ir_btnTintColor = context.getString(ir_btnTintColorID);
                }
                if (isButtonHasImage == true) {
                    ab_btn_imageView = new ImageButton(context);
                    ab_btn_imageView.setAdjustViewBounds(true);

                    img_relativelayout = new RelativeLayout(context);
                    imgLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );

                    img_relativelayout.setLayoutParams(imgLayoutParams);
                    // The integer resources are used directly as pixel sizes in the layout params.
                    // A value of 0, or a missing resource, sets 50 px for the image button.
                    int ir_closeBtnWidthID = context.getResources().getIdentifier("ir_closeBtnWidth", "integer", context.getPackageName());
                    if (ir_closeBtnWidthID != 0) {
                        imgLayoutParams.width = context.getResources().getInteger(ir_closeBtnWidthID);
                        if (imgLayoutParams.width == 0) {
                            // Default value is 50 for width
                            ab_btn_imageView.setMinimumWidth(50);
                            imgLayoutParams.width = 50;
                        }
                    } else {
                        // Default value is 50 for width
                        ab_btn_imageView.setMinimumWidth(50);
                        imgLayoutParams.width = 50;
                    }
                    int ir_closeBtnHeightID = context.getResources().getIdentifier("ir_closeBtnHeight", "integer", context.getPackageName());
                    if (ir_closeBtnHeightID != 0) {
                        imgLayoutParams.height = context.getResources().getInteger(ir_closeBtnHeightID);
                        if (imgLayoutParams.height == 0) {
                            // Default value is 50 for height
                            ab_btn_imageView.setMinimumHeight(50);
                            imgLayoutParams.height = 50;
                        }
                    } else {
                        // Default value is 50 for height
                        ab_btn_imageView.setMinimumHeight(50);
                        imgLayoutParams.height = 50;
                    }
                    imgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    // When the download completes, the bitmap becomes the ImageButton's image
                    // content. The view-level color filter set just below tints that content.
                    if (buttonImageType == 0) {
                        defaultCloseButtonValue = false;
                        BitmapImageTask bitmapImageTask = new BitmapImageTask(new BitmapAsyncResponse() {
                            @Override
                            public void processFinish(Bitmap output) {
                                ab_btn_imageView.setImageBitmap(output);
                            }
                        });
                        bitmapImageTask.execute(actionbarButtonTitle);

                        // Tint rules: exact #RRGGBB is applied; other strings starting with "#"
                        // log the warning and use white; "rgba(...)" is parsed; anything else uses
                        // white. An empty tint leaves the image unfiltered.
                        if (!ir_btnTintColor.equals("") && !ir_btnTintColor.equals(null)) {
                            if (ir_btnTintColor.startsWith("#")) {
                                if (ir_btnTintColor.length() == 7) {
                                    ab_btn_imageView.setColorFilter(Color.parseColor(ir_btnTintColor), PorterDuff.Mode.SRC_ATOP);
                                } else {
                                    IxvoRaApi.ir_myLog("Color Code Warning", "Hex color code format is not correct. Correct format is: #RRGGBB");
                                    ab_btn_imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                }
                            } else if (ir_btnTintColor.startsWith("rgba(")) {
                                int[] ir_color_rgba = irUtils.rgba_calculate(ir_btnTintColor);
                                ab_btn_imageView.setColorFilter(Color.argb(ir_color_rgba[0], ir_color_rgba[1], ir_color_rgba[2], ir_color_rgba[3]), PorterDuff.Mode.SRC_ATOP);
                            } else {
                                ab_btn_imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            }
                        }

                    } else if (buttonImageType == 1) {
                        defaultCloseButtonValue = false;
                        // The drawable is set as the button's background rather than its image, so
                        // the tint is applied to the drawable itself instead of through the view's
                        // color filter.
                        drawable_buttonImg = context.getResources().getDrawable(resID);
                        ab_btn_imageView.setBackgroundDrawable(drawable_buttonImg);

                        try {
                            if (!ir_btnTintColor.equals("") && !ir_btnTintColor.equals(null)) {
                                if (ir_btnTintColor.startsWith("#")) {
                                    if (ir_btnTintColor.length() == 7) {
                                        drawable_buttonImg.setColorFilter(Color.parseColor(ir_btnTintColor), PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        IxvoRaApi.ir_myLog("Color Code Warning", "Hex color code format is not correct. Correct format is: #RRGGBB");
                                        drawable_buttonImg.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                    }
                                } else if (ir_btnTintColor.startsWith("rgba(")) {
                                    int[] ir_color_rgba = irUtils.rgba_calculate(ir_btnTintColor);
                                    drawable_buttonImg.setColorFilter(Color.argb(ir_color_rgba[0], ir_color_rgba[1], ir_color_rgba[2], ir_color_rgba[3]), PorterDuff.Mode.SRC_ATOP);
                                } else {
                                    drawable_buttonImg.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception from parsing or applying the tint lands here, and the
                            // text button is built in place of the image button.
                            isButtonHasImage = false;
                            e.printStackTrace();
                        }
                    } else {
                        defaultCloseButtonValue = true;
                    }

                    // Both close controls share this behavior: notify through
                    // IxvoRaApi.closeButtonCallback, then finish the Activity.
                    ab_btn_imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IxvoRaApi.closeButtonCallback();
                            context.finish();
                        }
                    });
                    ab_btn_imageView.setLayoutParams(imgLayoutParams);
                    // closeControl holds at most one close control. If the text button is built
                    // below, it replaces this one.
                    closeControl = ab_btn_imageView;
                } else {
                    isButtonHasImage = false;
                }
            }

            // The text button is also built when a drawable image's tint step threw, because that
            // catch resets isButtonHasImage. In that case it overwrites closeControl, so the image
            // button is never added.
            if (isButtonHasImage == false || defaultCloseButtonValue == true) {
                actionbar_button = new Button(context);
                // A transparent background lets the bar's own background show behind the label.
                actionbar_button.setBackgroundColor(Color.TRANSPARENT);

                btn_relativelayout = new RelativeLayout(context);
                buttonLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );

                btn_relativelayout.setLayoutParams(buttonLayoutParams);
                // The same integer resources size the text button, but a zero or missing value
                // falls back to 150 px instead of 50.
                int ir_closeBtnWidthID = context.getResources().getIdentifier("ir_closeBtnWidth", "integer", context.getPackageName());
                if (ir_closeBtnWidthID != 0) {
                    buttonLayoutParams.width = context.getResources().getInteger(ir_closeBtnWidthID);
                    if (buttonLayoutParams.width == 0) {
                        // Default value is 150 for width
                        actionbar_button.setMinimumWidth(150);
                        buttonLayoutParams.width = 150;
                    }
                } else {
                    // Default value is 150 for width
                    actionbar_button.setMinimumWidth(150);
                    buttonLayoutParams.width = 150;
                }

                // Keeps the label in the case it was typed, rather than the Button default of all
                // caps.
                actionbar_button.setAllCaps(false);

                int ir_closeBtnHeightID = context.getResources().getIdentifier("ir_closeBtnHeight", "integer", context.getPackageName());
                if (ir_closeBtnHeightID != 0) {
                    buttonLayoutParams.height = context.getResources().getInteger(ir_closeBtnHeightID);
                    if (buttonLayoutParams.height == 0) {
                        // Default value is 150 for height
                        actionbar_button.setMinimumHeight(150);
                        buttonLayoutParams.height = 150;
                    }
                } else {
                    // Default value is 150 for height
                    actionbar_button.setMinimumHeight(150);
                    buttonLayoutParams.height = 150;
                }
                buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                // Sizes are in scaled pixels. A value of 0, or a missing resource, gives 15 sp.
                int ir_closeBtnFontSizeID = context.getResources().getIdentifier("ir_closeBtnFontSize", "integer", context.getPackageName());
                if (ir_closeBtnFontSizeID != 0) {
                    btn_font_size = context.getResources().getInteger(ir_closeBtnFontSizeID);
                    if (btn_font_size.equals(null) || btn_font_size.equals("") || btn_font_size.equals(0)) {
                        actionbar_button.setTextSize(15);
                    } else {
                        actionbar_button.setTextSize(btn_font_size);
                    }
                } else {
                    actionbar_button.setTextSize(15);
                }

                int ir_btnTintColorID = context.getResources().getIdentifier("ir_btnTintColor", "string", context.getPackageName());
                if (ir_btnTintColorID != 0) {
                    ir_btnTintColor = context.getString(ir_btnTintColorID);
                }
                // The tint sets the label's text color using the same rules as the image tint. An
                // empty tint keeps the Button's default text color.
                if (!ir_btnTintColor.equals("") && !ir_btnTintColor.equals(null)) {
                    if (ir_btnTintColor.startsWith("#")) {
                        if (ir_btnTintColor.length() == 7) {
                            actionbar_button.setTextColor(Color.parseColor(ir_btnTintColor));
                        } else {
                            IxvoRaApi.ir_myLog("Color Code Warning", "Hex color code format is not correct. Correct format is: #RRGGBB");
                            actionbar_button.setTextColor(Color.WHITE);
                        }
                    } else if (ir_btnTintColor.startsWith("rgba(")) {
                        int[] ir_color_rgba = irUtils.rgba_calculate(ir_btnTintColor);
                        actionbar_button.setTextColor(Color.argb(ir_color_rgba[0], ir_color_rgba[1], ir_color_rgba[2], ir_color_rgba[3]));
                    } else {
                        actionbar_button.setTextColor(Color.WHITE);
                    }
                }

                // Labels of 1 to 15 characters are shown as given. Longer or empty ones become
                // "Done" and log a warning. For example, "Close" (5 characters) is kept, while
                // "Return to previous page" (23 characters) shows "Done".
                if (actionbarButtonTitle.length() > 15 || actionbarButtonTitle.length() <= 0) {
                    actionbar_button.setText("Done");
                    IxvoRaApi.ir_myLog("Text Length Warning", "Done button text cannot be more than 15 characters.");
                } else {
                    actionbar_button.setText(actionbarButtonTitle);
                }

                // Reads the same ir_actionbarTitleStyle key as the title, so the title and the
                // button label always share a style.
                int ir_actionbarBtnStyleKey = context.getResources().getIdentifier("ir_actionbarTitleStyle", "string", context.getPackageName());
                if (ir_actionbarBtnStyleKey != 0) {
                    String ir_typeface = context.getString(ir_actionbarBtnStyleKey);
                    switch (ir_typeface) {
                        case "bold":
                            actionbar_button.setTypeface(ir_customFont, Typeface.BOLD);
                            break;
                        case "italic":
                            actionbar_button.setTypeface(ir_customFont, Typeface.ITALIC);
                            break;
                        case "normal":
                            actionbar_button.setTypeface(ir_customFont, Typeface.NORMAL);
                            break;
                        case "bold-italic":
                            actionbar_button.setTypeface(ir_customFont, Typeface.BOLD_ITALIC);
                            break;
                        default:
                            actionbar_button.setTypeface(ir_customFont, Typeface.BOLD);
                            break;
                    }

                } else {
                    actionbar_button.setTypeface(ir_customFont, Typeface.BOLD);
                }

                actionbar_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IxvoRaApi.closeButtonCallback();
                        context.finish();
                    }
                });

                actionbar_button.setLayoutParams(buttonLayoutParams);
                closeControl = actionbar_button;
            }
        }

        View spaceThreeView = new View(context);
        // A fixed 25 px spacer keeps the close control off the right edge of the bar.
        spaceThreeView.setLayoutParams(new LinearLayout.LayoutParams(25, LinearLayout.LayoutParams.MATCH_PARENT));
        // The order of these addView calls fixes the left-to-right layout: spacer, title, spacer,
        // close control, trailing spacer.
        titleLL.addView(spaceOneView);
        titleLL.addView(titleTV);
        titleLL.addView(spaceTwoView);
        // closeControl stays null when ir_actionbarButtonTitle is not defined, and the bar then
        // has no close control.
        if (closeControl != null) {
            titleLL.addView(closeControl);
        }
        titleLL.addView(spaceThreeView);
        return titleLL;
    }
}
