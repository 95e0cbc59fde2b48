/*
 * Stand-in for the floating text button view (not served here): a frame holding one text label,
 * whose text is the layout's android:text.
 */
package ru.dimorinny.floatingtextbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FloatingTextButton extends FrameLayout {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public FloatingTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        int textRes = attrs.getAttributeResourceValue(ANDROID_NS, "text", 0);
        label.setTextColor(0xFFFFFFFF);
        label.setText(textRes != 0 ? context.getText(textRes) : attrs.getAttributeValue(ANDROID_NS, "text"));
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
