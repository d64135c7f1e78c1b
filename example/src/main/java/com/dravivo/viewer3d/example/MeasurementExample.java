/*
 * Turns each x,y,z argument into three little-endian doubles, the layout MeasurementTest uses, and
 * passes the packed bytes to each call with fixed indices 0 and 1. Each result's public fields are
 * then printed by reflection, one line per call.
 */
package com.dravivo.viewer3d.example;

import com.dravivo.viewer3d.measurement.Measurement;
import com.dravivo.viewer3d.measurement.Vector3;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Calls every Measurement method once on the points given as x,y,z arguments.
 * Usage: MeasurementExample x,y,z x,y,z ...
 */
public class MeasurementExample {

    public static void main(String[] args) throws Exception {
        // 24 bytes per argument, room for three 8-byte doubles; an argument with fewer coordinates
        // shifts the points after it and leaves zeros at the end.
        ByteBuffer points = ByteBuffer.allocate(args.length * 24).order(ByteOrder.LITTLE_ENDIAN);
        for (String arg : args) {
            for (String coordinate : arg.split(",")) {
                points.putDouble(Double.parseDouble(coordinate));
            }
        }
        // array() returns the whole backing array, including any bytes never written.
        byte[] cntx = points.array();

        Measurement m = new Measurement();
        // The distance calls use the points at indices 0 and 1, where the test used 0 and 2.
        print("distance by index 0-1", m.VisCore_Measurement_Entity_Distance_by_Index(cntx, 0, 0, 0, 0, cntx, 0, 0, 1, 0, 0));
        print("distance by id 0-1", m.VisCore_Measurement_Entity_Distance_ID(cntx, 0, 0, null, cntx, 0, 1, null, 0));
        print("length by index 0", m.VisCore_Measurement_Entity_Length_By_Index(cntx, 0, 0, 0, 0));
        print("length by id 0", m.VisCore_Measurement_Entity_Length_By_ID(cntx, 0, 0, 0));
        print("area by index", m.VisCore_Measurement_Entity_Area_By_Index(cntx, 0, 0, 0, 0));
        print("area by id", m.VisCore_Measurement_Entity_Area_By_ID(cntx, 0, 0, 0));
        print("angle by index 0-1", m.VisCore_Measurement_Entity_Angle_By_Index(cntx, 0, 0, 0, 0, 0, 1, 0, 0));
        print("angle by id 1", m.VisCore_Measurement_Entity_Angle_By_ID(cntx, 0, 1, 0, 0));
        print("radius by index 0", m.VisCore_Measurement_Entity_Radius_By_Index(cntx, 0, 0, 0, 0));
        print("radius by id 0", m.VisCore_Measurement_Entity_Radius_By_ID(cntx, 0, 0, 0));
    }

    private static void print(String call, Object result) throws IllegalAccessException {
        StringBuilder line = new StringBuilder(call + ":");
        // getFields lists only public fields, inherited ones included, in no guaranteed order, so
        // the printed order can vary.
        for (Field field : result.getClass().getFields()) {
            Object value = field.get(result);
            // Vector3 values print as (x, y, z); every other value prints with its toString.
            if (value instanceof Vector3) {
                Vector3 v = (Vector3) value;
                value = "(" + v.x + ", " + v.y + ", " + v.z + ")";
            }
            line.append(' ').append(field.getName()).append('=').append(value);
        }
        System.out.println(line);
    }
}
