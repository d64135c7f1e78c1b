/*
 * Plain holder pairing an area value with the error code returned alongside it.
 */
package com.dravivo.viewer3d.measurement;

public class AreaResult {
    public int errorCode;
    public double area;
}
