/*
 * Declares native measurement calls for distance, length, area, angle and radius, each returning
 * one of the plain result holders. The static block runs LibManager.load once, when the class is
 * initialised, so the native libraries are bound before any of these methods is called. The Index
 * variants name their target by visType and an index, and the ID variants by an entity or vertex
 * id; both kinds take a byte[] context and a long id.
 */
package com.dravivo.viewer3d.measurement;

public class Measurement {
	
	static {
		// A load failure is caught and only printed, so class initialisation still finishes and
		// errors surface at the first native call.
		try {
			LibManager.load();
		} catch (Exception e) {
			System.err.println (e);
		}
	}
	
	/**  根据实体索引获取距离 */
    public native DistanceResult VisCore_Measurement_Entity_Distance_by_Index (
            byte[] cntx1, long id1, int visType1, int index1, int pntType1, byte[] cntx2, 
            long id2, int visType2, int index2, int pntType2, int coordzn);
    /**
     * This variant names each side by a vertex id and a double[] attribute array instead of a
     * visType and index pair.
     */
    public native DistanceResult VisCore_Measurement_Entity_Distance_ID (
            byte[] cntx1, long id1, int vertexId1, double[] attrId1, byte[] cntx2, long id2, int vertexId2, double[] attrId2, 
            int coordzn);
    public native LengthResult VisCore_Measurement_Entity_Length_By_Index(byte[] cntx, long id, int visType, int visTypeIndex, int mode);
    public native LengthResult  VisCore_Measurement_Entity_Length_By_ID (byte[] cntx, long id, int entityId, int mode);
    public native AreaResult VisCore_Measurement_Entity_Area_By_Index(byte[] cntx, long id, int visType, int vtIndex, int polyCoordnSys);
    public native AreaResult VisCore_Measurement_Entity_Area_By_ID(byte[] cntx, long id, int entityIndex, int polyCoordnSys);
    public native AngleResult VisCore_Measurement_Entity_Angle_By_Index(byte[] cntx, long id, int visType1, int visTypeIndex1, int pntType1,
            int visType2, int visTypeIndex2, int pntType2, int coordSys);
    /**
     * This variant takes one entity and one context, so both point types refer to the same entity.
     */
    public native AngleResult VisCore_Measurement_Entity_Angle_By_ID(byte[] cntx, long id, int entityIndex, int pntType1, int pntType2);
    public native RadiusResult VisCore_Measurement_Entity_Radius_By_Index(byte[] cntx, long id, int visType, int visTypeIndex, int pntType);
    public native RadiusResult VisCore_Measurement_Entity_Radius_By_ID(byte[] cntx, long id, int entityId, int pntType);
}
