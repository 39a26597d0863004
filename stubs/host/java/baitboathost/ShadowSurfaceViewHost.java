/*
 * Host part, not app code: Robolectric's SurfaceView holder has no surface at all (null) and no canvas.
 * On Android a SurfaceView's surface exists but is invalid until the view is attached to a window, and
 * then it gives a canvas to draw on. This shadow does the same, drawing into a bitmap of the view's size.
 */
package baitboathost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceViewHost extends ShadowSurfaceView {
    @RealObject private SurfaceView mView;
    private volatile boolean mAttached;
    // Valid by its own answer, not by a native object: under NATIVE graphics a plain Surface never is.
    private final Surface mSurface = new Surface() {
        @Override
        public boolean isValid() {
            return mAttached;
        }
    };
    private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return mSurface;
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(Bitmap.createBitmap(Math.max(1, mView.getWidth()), Math.max(1, mView.getHeight()),
                    Bitmap.Config.ARGB_8888));
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }
    };

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }
}
