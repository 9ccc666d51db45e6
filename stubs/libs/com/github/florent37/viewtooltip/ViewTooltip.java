package com.github.florent37.viewtooltip;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the ViewTooltip library, which the registry does not serve: only the tooltip view
 * and its close(), which removes it from its parent.
 */
public class ViewTooltip {

    public static class TooltipView extends FrameLayout {

        public TooltipView(Context context) {
            super(context);
        }

        public void close() {
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        }
    }
}
