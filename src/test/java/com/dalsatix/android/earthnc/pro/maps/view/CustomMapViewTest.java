/*
 * Robolectric tests for the map screen of MapActivity, which check pixels and map component state.
 * setUp builds a fresh resumed activity for each test and pulls out the fragment's map component,
 * its map view and its preview image, then records the map's size and its offset in the window.
 * The helpers draw the map alone or the whole window cut to the map, and send a two-finger pinch
 * through the decor view so touches take the normal dispatch path. The tests cover layout, scale
 * drawing and cleanup, pinch zoom and recentring, removal of POI places, and where place icons are
 * painted.
 */
package com.dalsatix.android.earthnc.pro.maps.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalsatix.android.earthnc.pro.HostTestRunner;
import com.dalsatix.android.earthnc.pro.maps.MapActivity;
import com.dalsatix.android.earthnc.pro.maps.fragment.MapFragment;
import com.dalsatix.android.earthnc.pro.maps.poi.AbstractPOIPlace;
import com.nutiteq.BasicMapComponent;
import com.nutiteq.components.Place;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.core.MappingCore;

import java.util.Queue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing real, so getPixel reads actual painted colours.
 */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomMapViewTest {
    private ActivityController<MapActivity> mController;
    private BasicMapComponent mComponent;
    private CustomMapView mMapView;
    private ImageView mPreview;
    private int mWidth;
    private int mHeight;
    private View mWindow;
    /**
     * The map's top-left corner in window coordinates, used to offset touch events and to cut the
     * window drawing.
     */
    private final int[] mLocation = new int[2];

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // views have been laid out before their sizes are read.
        mController = Robolectric.buildActivity(MapActivity.class).setup();
        MapFragment fragment = (MapFragment) mController.get().getFragmentManager().findFragmentById(android.R.id.content);
        mComponent = fragment.getMapComponent();
        ViewGroup layout = (ViewGroup) fragment.getView();
        mMapView = (CustomMapView) layout.getChildAt(0);
        mPreview = (ImageView) layout.getChildAt(1);
        mWidth = mMapView.getWidth();
        mHeight = mMapView.getHeight();
        mWindow = mController.get().getWindow().getDecorView();
        // Read after setup so the offset reflects the finished layout.
        mMapView.getLocationInWindow(mLocation);
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mMapView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The window drawn, cut to the map's place in it. */
    private Bitmap drawWindow() {
        Bitmap bitmap = Bitmap.createBitmap(mWindow.getWidth(), mWindow.getHeight(), Bitmap.Config.ARGB_8888);
        mWindow.draw(new Canvas(bitmap));
        // The cut is mWidth by mHeight at the map's offset, so the map must lie wholly inside the
        // window or createBitmap throws.
        return Bitmap.createBitmap(bitmap, mLocation[0], mLocation[1], mWidth, mHeight);
    }

    /** Two fingers above and below (focusX, focusY) on the map, moved from span `from` to span `to`, sent to the window. */
    private void pinch(float focusX, float focusY, float from, float to) {
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        for (int step = 0; step <= 12; step++) {
            // Steps 0 and 1 hold span `from`, steps 2 to 10 interpolate and steps 11 and 12 hold
            // `to`; for 200 to 400, step 6 gives 200 + 200 * 4 / 8 = 300.
            float span = step < 2 ? from : step > 10 ? to : from + (to - from) * (step - 2) / 8;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = coords[1].x = mLocation[0] + focusX;
            coords[0].y = mLocation[1] + focusY - span / 2;
            coords[1].y = mLocation[1] + focusY + span / 2;
            // The pointer index 1 is packed into the action bits so that the second finger goes
            // down and up on its own.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 11 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : step == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // A pointer count of 1 on the first and last events uses only coords[0]; events are 20
            // ms apart.
            mWindow.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, action, step == 0 || step == 12 ? 1 : 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Runs work posted while the events were handled, such as invalidations, before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapScreenLaysOutDrawsItsScaleAndCleansUp() {
        assertTrue(mWidth > 0 && mHeight > 0);
        assertEquals(View.GONE, mPreview.getVisibility());
        assertArrayEquals(new int[] {mWidth, mHeight}, new int[] {CompassView.sWidth, CompassView.sHeight});
        assertEquals(mWidth, mComponent.getFrontImage().getWidth());
        // Moving to the current middle point changes nothing visible but marks the component
        // changed, so the next draw repaints.
        mComponent.moveMap(mComponent.getMiddlePoint(), false);
        // Read from the window rather than the view, so a scale drawn by any view over the map
        // counts; the pixel is 12 in from the left and 10 up from the bottom.
        assertEquals(Color.BLACK, drawWindow().getPixel(12, mHeight - 10));

        // A new layout is expected to resize the component's screen image to match.
        mMapView.layout(0, 0, 200, 100);
        assertEquals(200, mComponent.getFrontImage().getWidth());

        Queue<Runnable> queue = MappingCore.getInstance().getTasksRunner().getQueue();
        queue.add(() -> { });
        // A repaint request is expected to empty the shared task queue.
        mMapView.needRepaint(true, false);
        assertTrue(queue.isEmpty());

        mController.pause().stop().destroy();
        // After destroy the component gets a fresh blank screen, so a black pixel here could only
        // come from the view still drawing a scale.
        mComponent.resize(mWidth, mHeight);
        assertNotEquals(Color.BLACK, draw().getPixel(12, mHeight - 10));
    }

    @Test
    public void pinchOutZoomsInTowardsTheFocusAndPinchInRemovesOnlyPoiPlaces() {
        Place poi = new AbstractPOIPlace(null, new WgsPoint(1, 1)) { };
        Place harbour = new Place(null, new WgsPoint(2, 2));
        mComponent.addPlace(poi);
        mComponent.addPlace(harbour);

        pinch(mWidth * 3 / 4f, mHeight / 2f, 200, 400);

        // The zoom starts at 3, so one pinch out adds a single level.
        assertEquals(4, mComponent.getZoom());
        // The focus is mWidth/4 right of centre; at zoom 4 the world is 256 << 4 = 4096 pixels
        // wide, so the middle moves mWidth/4 * 360/4096 degrees, which keeps the focus point fixed
        // on screen.
        assertEquals(mWidth / 4.0 / (256 << 4) * 360, mComponent.getMiddlePoint().getLon(), 0.2);
        assertEquals(View.GONE, mPreview.getVisibility());
        assertArrayEquals(new Place[] {poi, harbour}, mComponent.getAllPlaces());

        pinch(mWidth / 2f, mHeight / 2f, 400, 200);

        assertEquals(3, mComponent.getZoom());
        // Pinching in is expected to remove only the AbstractPOIPlace and keep the plain place.
        assertArrayEquals(new Place[] {harbour}, mComponent.getAllPlaces());
    }

    @Test
    public void pinchAtTheMapsMaxZoomNeitherZoomsNorRecentres() {
        // The component clamps the zoom to the map's range.
        mComponent.setZoom(18, false);
        double lon = mComponent.getMiddlePoint().getLon();

        pinch(mWidth * 3 / 4f, mHeight / 2f, 200, 400);

        assertEquals(18, mComponent.getZoom());
        // the first finger drags the map up and down only
        assertEquals(lon, mComponent.getMiddlePoint().getLon(), 1e-9);
    }

    private static Image solid(int height) {
        Bitmap bitmap = Bitmap.createBitmap(10, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return new Image(bitmap);
    }

    @Test
    public void placeIconsArePaintedAtTheirAnchorAndWaypointsRaised() {
        // A 10 by 10 icon with its default anchor is expected to be centred, so it covers x - 5 to
        // x + 4.
        mComponent.addPlace(new Place(new CustomPlaceIcon(solid(10)), mComponent.getMiddlePoint()));
        mComponent.addPlace(new Place(new CustomPlaceIcon(solid(57), 0, 0), new WgsPoint(22.5, 0)));

        Bitmap screen = draw();

        int x = mWidth / 2;
        int y = mHeight / 2;
        assertEquals(Color.RED, screen.getPixel(x - 5, y - 5));
        assertEquals(Color.RED, screen.getPixel(x + 4, y + 4));
        assertNotEquals(Color.RED, screen.getPixel(x - 6, y - 6));
        assertNotEquals(Color.RED, screen.getPixel(x + 5, y + 5));
        // 22.5 degrees east is 128 pixels at zoom 3; the waypoint icon is raised by 15
        assertEquals(Color.RED, screen.getPixel(x + 128, y - 15));
        assertNotEquals(Color.RED, screen.getPixel(x + 128, y - 16));
        // The 57-row icon covers y - 15 to y + 41 inclusive.
        assertEquals(Color.RED, screen.getPixel(x + 128, y + 41));
        assertNotEquals(Color.RED, screen.getPixel(x + 128, y + 42));
    }
}
