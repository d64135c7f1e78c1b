/*
 * Mutable 3D coordinate with public double x, y and z fields.
 */
package com.dravivo.viewer3d.measurement;

public class Vector3 {
    public double x;
    public double y;
    public double z;
}
