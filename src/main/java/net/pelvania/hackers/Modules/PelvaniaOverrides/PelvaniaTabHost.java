package net.pelvania.hackers.Modules.PelvaniaOverrides;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * The TabHost that the layouts use.
 */
public class PelvaniaTabHost extends TabHost {
    public PelvaniaTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
