/*
 * Plain holder for a length, its error code and an int shape value.
 */
package com.dravivo.viewer3d.measurement;

public class LengthResult {
    public int errorCode;
    public double length;
    public int shape;
}
