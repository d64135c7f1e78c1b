/*
 * Checks Measurement's distance, length, area, angle and radius calls on one fixed 3-4-5 right
 * triangle, whose points are packed as little-endian doubles. A second test checks that the length
 * call with index 2, the last of the three points, reports error code 1 with a zero length.
 */
package com.dravivo.viewer3d.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class MeasurementTest {

    // a 3-4-5 right triangle: the right angle at point 1
    private static final byte[] TRIANGLE = points(0, 0, 0, 3, 0, 0, 3, 4, 0);

    private final Measurement m = new Measurement();

    /**
     * Packs each coordinate as an 8-byte little-endian double, three per point, so the triangle's
     * three points take 72 bytes.
     */
    private static byte[] points(double... coordinates) {
        ByteBuffer buffer = ByteBuffer.allocate(coordinates.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (double c : coordinates) {
            buffer.putDouble(c);
        }
        return buffer.array();
    }

    @Test
    void measuresThroughTheLoadedLibraries() {
        // The expected values follow from the triangle: 5 is the hypotenuse from point 0 to point
        // 2, which has y 4, and 3 and 4 are the legs.
        DistanceResult distance = m.VisCore_Measurement_Entity_Distance_by_Index(TRIANGLE, 0, 0, 0, 0, TRIANGLE, 0, 0, 2, 0, 0);
        assertEquals(0, distance.errorCode);
        assertEquals(5, distance.distance, 1e-9);
        assertEquals(4, distance.clsPosition2.y, 1e-9);
        assertEquals(3, m.VisCore_Measurement_Entity_Distance_ID(TRIANGLE, 0, 0, null, TRIANGLE, 0, 1, null, 0).distance, 1e-9);

        assertEquals(4, m.VisCore_Measurement_Entity_Length_By_Index(TRIANGLE, 0, 0, 1, 0).length, 1e-9);
        assertEquals(3, m.VisCore_Measurement_Entity_Length_By_ID(TRIANGLE, 0, 0, 0).length, 1e-9);

        // 6 is half of 3 times 4.
        assertEquals(6, m.VisCore_Measurement_Entity_Area_By_Index(TRIANGLE, 0, 0, 0, 0).area, 1e-9);
        assertEquals(6, m.VisCore_Measurement_Entity_Area_By_ID(TRIANGLE, 0, 0, 0).area, 1e-9);

        AngleResult angle = m.VisCore_Measurement_Entity_Angle_By_Index(TRIANGLE, 0, 0, 0, 0, 0, 1, 0, 0);
        assertEquals(90, angle.angle, 1e-9);
        assertEquals(3, angle.clsPosition2.x, 1e-9);
        assertEquals(90, m.VisCore_Measurement_Entity_Angle_By_ID(TRIANGLE, 0, 1, 0, 0).angle, 1e-9);

        // 2.5 is half the hypotenuse, which for a right triangle is the radius of the circle
        // through its three points.
        RadiusResult radius = m.VisCore_Measurement_Entity_Radius_By_Index(TRIANGLE, 0, 0, 0, 0);
        assertTrue(radius.isCircle);
        assertEquals(2.5, radius.radius, 1e-9);
        assertEquals(2.5, m.VisCore_Measurement_Entity_Radius_By_ID(TRIANGLE, 0, 0, 0).radius, 1e-9);
    }

    @Test
    void indexPastTheLastPointIsAnError() {
        // Index 2 is the last point; the call reports error code 1 and leaves the length at 0.
        LengthResult length = m.VisCore_Measurement_Entity_Length_By_Index(TRIANGLE, 0, 0, 2, 0);
        assertEquals(1, length.errorCode);
        assertEquals(0, length.length);
    }
}
