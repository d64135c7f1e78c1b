/*
 * Plain holder for a radius, its error code and an isCircle flag.
 */
package com.dravivo.viewer3d.measurement;

public class RadiusResult {
    public int errorCode;
    public boolean isCircle;
    public double radius;
}
