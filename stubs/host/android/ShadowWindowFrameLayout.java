// Stand-in for the window manager's visible frame of a window, which Robolectric's own View shadow
// gives as the whole display: as Android does, the window's display frame less its visible insets,
// which the soft keyboard sets (Host.keyboard stands for it). It serves the FrameLayouts that the
// app asks, the window's decor view and the activity's content.
package host.android;

import android.graphics.Rect;
import android.widget.FrameLayout;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FrameLayout.class)
public class ShadowWindowFrameLayout extends ShadowViewGroup {
    @Override
    protected void getWindowVisibleDisplayFrame(Rect outRect) {
        Object root = realView.getViewRootImpl();
        if (root == null) {
            super.getWindowVisibleDisplayFrame(outRect);
            return;
        }
        ReflectionHelpers.callInstanceMethod(root, "getWindowVisibleDisplayFrame", ClassParameter.from(Rect.class, outRect));
    }
}
