/*
 * Plain holder for an angle value, its error code and two Vector3 positions.
 */
package com.dravivo.viewer3d.measurement;

public class AngleResult {
    public int errorCode;
    public double angle;
    public Vector3 clsPosition1;
    public Vector3 clsPosition2;
}
