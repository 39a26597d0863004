/*
 * Host part, not app code: Robolectric's ShadowZoomButtonsController skips the real constructor, so the
 * map view's zoom calls would hit fields that were never set. A host without on-screen zoom buttons
 * just ignores them.
 */
package baitboathost;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsControllerNoop extends ShadowZoomButtonsController {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
