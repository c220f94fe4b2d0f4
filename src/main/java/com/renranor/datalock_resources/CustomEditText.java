/*
 * An AppCompat edit text that sets a rounded background drawable in its two-argument constructor,
 * the one used when the view is inflated from a layout; getBackground just returns the superclass
 * result.
 */
package com.renranor.datalock_resources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {

    Context context;
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setBackground(context.getDrawable(DrawableIds.rounded_edittext));
    }

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }
}
