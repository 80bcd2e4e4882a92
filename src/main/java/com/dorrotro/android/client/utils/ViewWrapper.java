/*
 * Applies the shared JSON UI configuration to a view tree. onShow fetches the wrapper from
 * UiConfig, and applyConfig reads each view's tag string, optionally narrows the config to a named
 * level, then looks up a style, a text and an image for that view and applies them by view type.
 * Children are visited recursively with the narrowed config, so a level chosen on a parent holds
 * for its whole subtree unless a child picks its own. Images come from a URL on a background
 * thread, from assets or app files, or from drawable resources, and colors and images can switch
 * to dark_ variants in night mode.
 */
package com.dorrotro.android.client.utils;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.dynatrace.android.callback.Callback;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ViewWrapper {
    private final View view;
    public static final String AUTHENTICATOR_MAP = "authenticatorMap";
    public static final String POLICY_MAP = "policyMap";
    public static final String REASONCODE_MAP = "reasonCodeMap";

    public ViewWrapper(View view){
        this.view = view;
    }

    /**
     * Styles one view and then its descendants; the level, style, string and image names all come
     * from the Tag parsed from the view's tag, and each lookup uses searchUp on the current
     * wrapper.
     */
    private void applyConfig(JsonWrapper jsonWrapper){
        Tag tag = new Tag((String) view.getTag());
        JsonWrapper currentWrapper = jsonWrapper;
        // When the tag names a level that getLevel finds, that sub-config replaces the inherited
        // one for this view and everything below it.
        JsonWrapper jsonLevelWrapper = jsonWrapper.getLevel(tag.getValue(JsonWrapper.Key.level));
        if(jsonLevelWrapper != null)
            currentWrapper = jsonLevelWrapper;

        JsonElement jsonStyle = currentWrapper.searchUp(JsonWrapper.Key.styles.name(), tag.getValue(JsonWrapper.Key.styles));
        if(jsonStyle != null) {
            JsonObject jsonStyleObject = jsonStyle.getAsJsonObject();
            // A runtime failure while styling, such as a color string Color.parseColor cannot
            // read, is logged and does not stop the text and image steps below.
            try {
                // EditText, Button and Switch are TextViews and take the first branch; a
                // ProgressBar is neither a TextView nor a ViewGroup, so it reaches the last test.
                if (view instanceof TextView)
                    applyTextStyle((TextView) view, jsonStyleObject);
                else if (view instanceof ViewGroup)
                    applyGroupStyle((ViewGroup) view, jsonStyleObject);
                else if (view instanceof ProgressBar)
                    applyProgressStyle((ProgressBar) view, jsonStyleObject);
            } catch (RuntimeException e) {
                Logger.e("ViewWrapper", "Something went wrong while applying JSON styles to the views", e);
            }
        }

        JsonElement jsonText = currentWrapper.searchUp(JsonWrapper.Key.strings.name(), tag.getValue(JsonWrapper.Key.strings));
        if(jsonText != null) {
            String text = jsonText.getAsString();
            // EditText is tested first because it is also a TextView; for it the string becomes
            // the hint, not the content.
            if (view instanceof EditText)
                ((EditText) view).setHint(text);
            else if (view instanceof TextView)
                ((TextView) view).setText(text);
        }

        JsonElement jsonImage = currentWrapper.searchUp(JsonWrapper.Key.images.name(), tag.getValue(JsonWrapper.Key.images));
        if(jsonImage != null) {
            // The dark variant is named by prefixing dark_, e.g. image logo gives dark_logo; it is
            // used only in night mode and only if present, otherwise the normal image loads.
            JsonElement jsonDarkImage = currentWrapper.searchUp(JsonWrapper.Key.images.name(), "dark_" + tag.getValue(JsonWrapper.Key.images));
            if (isDarkModeEnabled() && jsonDarkImage != null)
                loadImage(view, jsonDarkImage.getAsString());
            else
                loadImage(view, jsonImage.getAsString());
        }

        // Children get currentWrapper, not the wrapper passed in, which carries this view's level
        // choice down the tree.
        if(view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
                new ViewWrapper(viewGroup.getChildAt(i)).applyConfig(currentWrapper);
        }

    }

    /**
     * Fetches the image on a new thread for each call, keeping the network off the UI thread. The
     * connection goes through Callback's openConnection and getInputStream, and the view must be
     * an ImageView. Any exception, including one from a non-HTTP URL or from the cast, is only
     * logged.
     */
    public void downloadImage(View view, String urlImage){
        new Thread(() -> {
            try {
                URL url = new URL(urlImage);
                URLConnection urlConnection = url.openConnection();
                Callback.openConnection(urlConnection);
                HttpURLConnection connection = (HttpURLConnection) urlConnection;
                connection.setDoInput(true);
                connection.connect();
                InputStream input = Callback.getInputStream(connection);
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                ImageView imageView = (ImageView) view;
                // views may only be touched on the UI thread
                imageView.post(() -> imageView.setImageBitmap(myBitmap));

            } catch (Exception e){
                Logger.e("ViewWrapper", "Error downloading image: " + e.getMessage());
            }
        }).start();
    }

    public boolean isDarkModeEnabled() {
        // True only when the night bits of uiMode equal UI_MODE_NIGHT_YES; both the not-night and
        // the undefined settings count as light.
        return (view.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Entry point for callers: applies the process-wide wrapper from UiConfig, loaded on first
     * use, to this view and its subtree.
     */
    public void onShow(){
        /** Apply configuration from the JSON file */
        if(UiConfig.getJsonWrapper(view.getContext()) != null)
            applyConfig(UiConfig.getJsonWrapper(view.getContext()));
    }

    @SuppressLint("DiscouragedApi")
    private void loadImage(View view, String image) {
        InputStream ims = null;
        try {
            if(URLUtil.isValidUrl(image)) {
                downloadImage(view, image);
                return;
            }
            // e.g. images/icons/logo.png becomes logo.png.
            if(image.contains("/"))
                image = image.substring(image.lastIndexOf("/")+1);
            try {
                // The source depends only on whether the assets img folder has any entries: if so,
                // only img/<name> in assets is tried, otherwise only the app's private file of
                // that name; a FileNotFoundException from either leaves ims null and falls through
                // to resources.
                ims = view.getContext().getAssets().list("img").length > 0 ? view.getContext().getAssets().open( "img/" + image) : view.getContext().openFileInput(image);
            } catch (FileNotFoundException exception) {
                Logger.w("ViewWrapper", "image file " + image + "not found neither in assets nor in data folder will try to use resources");
            }
            if(ims != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(ims);
                // decodeStream returns null for data it cannot decode, and then the view is left
                // as it was.
                if (bitmap != null) {
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageBitmap(bitmap);
                    }
                    // Button is a TextView, not an ImageView, so here the bitmap replaces each
                    // compound drawable already set, in start, top, end, bottom order; empty slots
                    // stay empty.
                    if (view instanceof Button) {
                        Drawable drawableBackground = new BitmapDrawable(view.getResources(), bitmap);
                        Drawable[] drawables = ((Button) view).getCompoundDrawablesRelative();
                        for(int i = 0; i < drawables.length; i++)
                            if(drawables[i] != null)
                                drawables[i] = drawableBackground;
                        ((Button) view).setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
                    }
                }
            } else if (view.getContext().getResources().getIdentifier(image, "drawable", view.getContext().getPackageName()) != 0) {
                ((ImageView) view).setImageResource(view.getContext().getResources().getIdentifier(image, "drawable", view.getContext().getPackageName()));
            }
        } catch (IOException | RuntimeException e){
            Logger.e("ViewWrapper", "Something went wrong while applying an image to the view", e);
        }
        finally {
            // The stream is closed whichever path ran, and an error on close is ignored.
            if(ims != null)
                try {
                    ims.close();
                } catch (IOException ignored) {
                }
        }
    }

    /**
     * Builds a fresh rectangle background and always sets it at the end, so the view's previous
     * background is replaced even when the style has none of the keys below. Sizes are in dp,
     * colors are strings for Color.parseColor such as #RRGGBB or a color name, and each dark_ key
     * wins only in night mode.
     */
    private void applyTextStyle(TextView textView, JsonObject jsonStyles){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        if(jsonStyles.has("corner_radius"))
            gradientDrawable.setCornerRadius(dpToPx(jsonStyles.get("corner_radius").getAsInt()));

        if(jsonStyles.has("background_color")) {
            String backgroundColor;
            if(isDarkModeEnabled() && jsonStyles.has("dark_background_color"))
                backgroundColor = jsonStyles.get("dark_background_color").getAsString();
            else
                backgroundColor = jsonStyles.get("background_color").getAsString();
            // From API 23 the fill is a ColorStateList with an enabled and a disabled color;
            // disable_color defaults to the enabled color, so without it a disabled view looks the
            // same. Older versions get one plain color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String backgroundDisableColor = backgroundColor;
                if (jsonStyles.has("disable_color"))
                    backgroundDisableColor = jsonStyles.get("disable_color").getAsString();
                // A state list is matched top to bottom, so enabled views take the first color and
                // all others match the negated state and take the second.
                int[][] states = {new int[]{android.R.attr.state_enabled}, new int[]{-android.R.attr.state_enabled}};
                int[] colors = new int[]{Color.parseColor(backgroundColor), Color.parseColor(backgroundDisableColor)};
                gradientDrawable.setColor(new ColorStateList(states, colors));
            } else
                gradientDrawable.setColor(Color.parseColor(backgroundColor));
        }

        if(jsonStyles.has("text_color")) {
            String textColor;
            if(isDarkModeEnabled() && jsonStyles.has("dark_text_color"))
                textColor = jsonStyles.get("dark_text_color").getAsString();
            else
                textColor = jsonStyles.get("text_color").getAsString();
            textView.setTextColor(Color.parseColor(textColor));
        }

        if(jsonStyles.has("border_size")) {
            // The border color defaults to gray when only border_size is given; e.g. border_size 1
            // at density 3 draws a 3 px gray stroke.
            String borderColor = "gray";
            if(jsonStyles.has("border_color"))
                borderColor = jsonStyles.get("border_color").getAsString();
            gradientDrawable.setStroke(dpToPx(jsonStyles.get("border_size").getAsInt()), Color.parseColor(borderColor));
        }

        if (jsonStyles.has("text_alignment")) {
            String textAlignment = jsonStyles.get("text_alignment").getAsString();
            // 0 marks an unknown alignment value, which leaves the gravity unchanged; left and
            // right map to start and end, so they flip in right-to-left layouts, and both keep
            // vertical centering.
            int alignment = 0;
            switch (textAlignment) {
                case "center":
                    alignment = Gravity.CENTER;
                    break;
                case "left":
                    alignment = Gravity.START | Gravity.CENTER_VERTICAL;
                    break;
                case "right":
                    alignment = Gravity.END | Gravity.CENTER_VERTICAL;
                    break;
            }
            if (alignment != 0)
                textView.setGravity(alignment);
        }

        if(textView instanceof Switch) {
            Switch switchView = (Switch) textView;
            int[][] states = {new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}};
            // Thumb and track tints are each applied only when both colors are given; the first
            // color goes with the checked state and the second with unchecked.
            if(jsonStyles.has("thumb_enable_color") && jsonStyles.has("thumb_disable_color")) {
                int[] thumbColors = new int[]{Color.parseColor(jsonStyles.get("thumb_enable_color").getAsString()), Color.parseColor(jsonStyles.get("thumb_disable_color").getAsString())};
                DrawableCompat.setTintList(DrawableCompat.wrap(switchView.getThumbDrawable()), new ColorStateList(states, thumbColors));
            }
            if(jsonStyles.has("track_enable_color") && jsonStyles.has("track_disable_color")) {
                int[] trackColors = new int[]{Color.parseColor(jsonStyles.get("track_enable_color").getAsString()), Color.parseColor(jsonStyles.get("track_disable_color").getAsString())};
                DrawableCompat.setTintList(DrawableCompat.wrap(switchView.getTrackDrawable()), new ColorStateList(states, trackColors));
            }
        }
        textView.setBackground(gradientDrawable);
    }

    /**
     * Group styling reads only corner_radius and background_color, with its dark variant, using a
     * single color with no disabled state; like text styling it always replaces the background.
     */
    private void applyGroupStyle(ViewGroup viewGroup, JsonObject jsonStyles){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        if(jsonStyles.has("corner_radius"))
            gradientDrawable.setCornerRadius(dpToPx(jsonStyles.get("corner_radius").getAsInt()));

        if(jsonStyles.has("background_color")) {
            String backgroundColor;
            if(isDarkModeEnabled() && jsonStyles.has("dark_background_color"))
                backgroundColor = jsonStyles.get("dark_background_color").getAsString();
            else
                backgroundColor = jsonStyles.get("background_color").getAsString();
            gradientDrawable.setColor(Color.parseColor(backgroundColor));
        }

        viewGroup.setBackground(gradientDrawable);
    }

    /**
     * Only the indeterminate tint is set, and only when progress_bar_color is present; otherwise
     * the bar is left as it was.
     */
    private void applyProgressStyle(ProgressBar progressBar, JsonObject jsonStyles){
        if(jsonStyles.has("progress_bar_color")) {
            String progressBarColor;
            if(isDarkModeEnabled() && jsonStyles.has("dark_progress_bar_color"))
                progressBarColor = jsonStyles.get("dark_progress_bar_color").getAsString();
            else
                progressBarColor = jsonStyles.get("progress_bar_color").getAsString();
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(progressBarColor)));
        }

    }

    /**
     * Uses the system display density and truncates toward zero; e.g. 5 dp at density 2.625 gives
     * 13.125, stored as 13 px.
     */
    private static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

}
