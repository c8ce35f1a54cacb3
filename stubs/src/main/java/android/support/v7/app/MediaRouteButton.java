// Stand-in for mediarouter-v7's MediaRouteButton (mediarouter-v7 is not served). Once it has a
// route selector, a click selects the stand-in cast route, or unselects it when it is selected.
// It draws a frame, filled while the route is selected.
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MediaRouteSelector _selector;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setContentDescription("Cast");
        _paint.setColor(Color.WHITE);
        _paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        _selector = selector;
    }

    /**
     * A click here selects or unselects the route at once, where the real button opens a chooser
     * or controller dialog.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        if (_selector == null)
            return false;
        MediaRouter router = MediaRouter.getInstance(getContext());
        MediaRouter.RouteInfo route = router.getRoutes().get(0);
        if (route.isSelected())
            router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        else
            router.selectRoute(route);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = getWidth() / 4f;
        boolean selected = MediaRouter.getInstance(getContext()).getRoutes().get(0).isSelected();
        _paint.setStyle(selected ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawRect(inset, getHeight() / 4f, getWidth() - inset, getHeight() * 3 / 4f, _paint);
    }
}
