/*
 * Applies typefaces loaded from app assets to views. Each Typeface is cached in a static table
 * keyed by asset path, under a soft reference, so the garbage collector may drop it and getFont
 * then loads it again.
 */
package com.pelnebex.deviant.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class UiUtil {

    public static final String TAG = "UiUtil";

    private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<String, SoftReference<Typeface>>();

    /**
     * Returns true only when a typeface was set, and false for a null or empty asset. Button is a
     * TextView subclass, so other views reach the Button cast, which throws and is caught; a
     * missing asset also ends in false.
     */
    public static boolean setCustomFont(View textViewOrButton, Context ctx, String asset) {
        boolean success = false;
        if (!TextUtils.isEmpty(asset)) {
            try {
                Typeface typeface = getFont(ctx, asset);
                if (textViewOrButton instanceof TextView) {
                	((TextView)textViewOrButton).setTypeface(typeface);
                } else {
                    ((Button)textViewOrButton).setTypeface(typeface);
                }
                success = true;
            } catch (Exception e) {
                Log.e(TAG, "Could not get typeface: "+asset);
            }
        }

        return success;
    }

    public static Typeface getFont(Context context, String name) {
        // Locking the table makes the check, load and put one step, so concurrent callers do not
        // load the same font twice.
        synchronized (fontCache) {
            if (fontCache.get(name) != null) {
            	Typeface cached = fontCache.get(name).get();
                if (cached != null) {
                    return cached;
                }
            }
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), name);
            fontCache.put(name, new SoftReference<Typeface>(typeface));
            return typeface;
        }
    }
}
