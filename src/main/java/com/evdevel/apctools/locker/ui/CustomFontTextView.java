/*
 * A TextView whose typeface is loaded from the app's assets under fonts/, named either by the
 * first attribute of the CustomFontTextView styleable in XML or later through setOverrideFontName.
 */
package com.evdevel.apctools.locker.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evdevel.apctools.R;

public class CustomFontTextView extends TextView {

    private String mOverrideFontName;

    public CustomFontTextView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(attr);
    }

    public CustomFontTextView(Context context, AttributeSet attr) {
        super(context, attr);
        init(attr);
    }

    public CustomFontTextView(Context context) {
        super(context);
        init(null);
    }

    public void setOverrideFontName(String overrideFontName) {
        mOverrideFontName = overrideFontName;
        // A null name is stored but leaves the current typeface unchanged; a name such as Bold.ttf
        // loads fonts/Bold.ttf.
        if (overrideFontName != null) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"
                    + overrideFontName);
            setTypeface(typeface);
        }
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.CustomFontTextView);
            // During construction mOverrideFontName is still null, so the XML attribute decides
            // the font.
            String fontName = mOverrideFontName == null ? a.getString(0) : mOverrideFontName;
            if (fontName != null) {
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"
                        + fontName);
                setTypeface(typeface);
            }
            // Returns the TypedArray to the framework for reuse; it must not be read after this.
            a.recycle();
        }
    }
}
