package io.lorrerel.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the SDK's dialogs. The constructor builds the content from customView and shows the
 * dialog at once, so a subclass constructor may fill the views or dismiss the dialog right after
 * calling super.
 */
public abstract class LorreRelCommonBaseDialog extends Dialog implements View.OnClickListener {
    protected Activity m_activity;

    public LorreRelCommonBaseDialog(Activity activity) {
        super(activity);
        // m_activity is set before customView runs, because subclasses build their views with it.
        m_activity = activity;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window lets the rounded corners of the content show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(customView(activity));
        show();
    }

    public abstract View customView(Activity activity);

    public abstract int getMargin();

    /**
     * Full size of the display in pixels, system bars included.
     */
    @SuppressWarnings("deprecation")
    protected Point getScreenRealSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * dp to pixels for this activity's display, rounded to the nearest pixel.
     */
    protected int getConvertDensity(int dp) {
        float density = m_activity.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    protected void setCustomBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
