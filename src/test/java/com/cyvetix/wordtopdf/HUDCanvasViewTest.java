/*
 * Checks that HUDCanvasView draws shapes in the order added, each with its fill paint and then its
 * outline paint when one is given. Each shape is sized to the view minus its padding.
 * RecordingShape logs each draw call's paint style and size into mDrawn instead of painting.
 */
package com.cyvetix.wordtopdf;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.RectShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HUDCanvasViewTest {

    private final List<String> mDrawn = new ArrayList<>();

    private class RecordingShape extends RectShape {
        private final String mName;

        RecordingShape(String name) {
            mName = name;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // Both paints passed in are plain new Paint() objects with the default FILL style, so
            // an outline entry shows that the view drew with the second paint set to STROKE.
            mDrawn.add(mName + (paint.getStyle() == Paint.Style.STROKE ? " outline " : " fill ")
                    + (int) getWidth() + "x" + (int) getHeight());
        }
    }

    @Test
    public void drawsEachShapeFillThenOutlineInOrderInsideThePadding() {
        HUDCanvasView view = new HUDCanvasView(RuntimeEnvironment.getApplication());
        view.setPadding(10, 5, 10, 5);
        // 200 less 10+10 and 100 less 5+5 give the 180x90 each shape is expected to be resized to.
        view.layout(0, 0, 200, 100);
        view.addShape(new RecordingShape("first"), new Paint(), new Paint());
        // A null outline paint means no outline entry for the second shape.
        view.addShape(new RecordingShape("second"), new Paint(), null);
        view.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(List.of("first fill 180x90", "first outline 180x90", "second fill 180x90"), mDrawn);
    }
}
