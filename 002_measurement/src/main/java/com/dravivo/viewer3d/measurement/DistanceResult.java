/*
 * Plain holder for a distance, its error code and two Vector3 positions.
 */
package com.dravivo.viewer3d.measurement;

public class DistanceResult {
    public int errorCode;
    public double distance;
    public Vector3 clsPosition1;
    public Vector3 clsPosition2; 
}
