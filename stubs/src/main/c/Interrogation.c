/*
 * Stand-in for the native measurement library Interrogation, which can't be had here.
 * It implements the native methods of com.dravivo.viewer3d.measurement.Measurement on a plain model:
 * cntx holds the points as little-endian 8-byte doubles, x y z per point, numbered from 0.
 * Point n is vertex n; edge n runs from point n to point n+1. The id, visType, pntType, mode and
 * coordinate-system arguments are taken and not used. errorCode is 0 on success, and 1, with the
 * other fields left at 0, when a point that the call needs isn't in cntx.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <string.h>

#define PKG "com/dravivo/viewer3d/measurement/"
#define FN(name) JNIEXPORT jobject JNICALL \
    Java_com_dravivo_viewer3d_measurement_Measurement_VisCore_1Measurement_1Entity_1##name

typedef struct { double x, y, z; } vec;

/* Reads point n of cntx into p; returns 0 when cntx holds no such point. */
static int point(JNIEnv *env, jbyteArray cntx, jint n, vec *p) {
    jbyte b[24];
    double d[3];
    if (cntx == NULL || n < 0 || ((jlong) n + 1) * 24 > (*env)->GetArrayLength(env, cntx)) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, cntx, n * 24, 24, b);
    for (int i = 0; i < 3; i++) {
        uint64_t bits = 0;
        for (int k = 7; k >= 0; k--) {
            bits = bits << 8 | (uint8_t) b[i * 8 + k];
        }
        memcpy(&d[i], &bits, 8);
    }
    p->x = d[0];
    p->y = d[1];
    p->z = d[2];
    return 1;
}

static int count(JNIEnv *env, jbyteArray cntx) {
    return cntx == NULL ? 0 : (*env)->GetArrayLength(env, cntx) / 24;
}

static vec sub(vec a, vec b) { vec r = {a.x - b.x, a.y - b.y, a.z - b.z}; return r; }
static vec cross(vec a, vec b) { vec r = {a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x}; return r; }
static double dot(vec a, vec b) { return a.x * b.x + a.y * b.y + a.z * b.z; }
static double norm(vec a) { return sqrt(dot(a, a)); }

static jobject create(JNIEnv *env, const char *name) {
    return (*env)->AllocObject(env, (*env)->FindClass(env, name));
}

static void setInt(JNIEnv *env, jobject o, const char *field, jint v) {
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), field, "I"), v);
}

static void setDouble(JNIEnv *env, jobject o, const char *field, double v) {
    (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), field, "D"), v);
}

static void setVector(JNIEnv *env, jobject o, const char *field, vec p) {
    jobject v = create(env, PKG "Vector3");
    setDouble(env, v, "x", p.x);
    setDouble(env, v, "y", p.y);
    setDouble(env, v, "z", p.z);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), field,
            "L" PKG "Vector3;"), v);
}

static jobject distance(JNIEnv *env, jbyteArray cntx1, jint n1, jbyteArray cntx2, jint n2) {
    jobject r = create(env, PKG "DistanceResult");
    vec p1, p2;
    if (!point(env, cntx1, n1, &p1) || !point(env, cntx2, n2, &p2)) {
        setInt(env, r, "errorCode", 1);
        return r;
    }
    setDouble(env, r, "distance", norm(sub(p2, p1)));
    setVector(env, r, "clsPosition1", p1);
    setVector(env, r, "clsPosition2", p2);
    return r;
}

static jobject length(JNIEnv *env, jbyteArray cntx, jint n) {
    jobject r = create(env, PKG "LengthResult");
    vec p1, p2;
    if (!point(env, cntx, n, &p1) || !point(env, cntx, n + 1, &p2)) {
        setInt(env, r, "errorCode", 1);
        return r;
    }
    setDouble(env, r, "length", norm(sub(p2, p1)));
    return r;
}

/* The area of the planar polygon through all points, in order: half the length of the vector area. */
static jobject area(JNIEnv *env, jbyteArray cntx) {
    jobject r = create(env, PKG "AreaResult");
    int n = count(env, cntx);
    vec sum = {0, 0, 0}, p1, p2;
    if (n < 3) {
        setInt(env, r, "errorCode", 1);
        return r;
    }
    for (int i = 0; i < n; i++) {
        point(env, cntx, i, &p1);
        point(env, cntx, (i + 1) % n, &p2);
        vec c = cross(p1, p2);
        sum.x += c.x;
        sum.y += c.y;
        sum.z += c.z;
    }
    setDouble(env, r, "area", norm(sum) / 2);
    return r;
}

/* The angle in degrees between the vectors a0->a1 and b0->b1; the positions are points pos1 and pos2. */
static jobject angle(JNIEnv *env, jbyteArray cntx, jint a0, jint a1, jint b0, jint b1, jint pos1, jint pos2) {
    jobject r = create(env, PKG "AngleResult");
    vec pa0, pa1, pb0, pb1, q1, q2;
    if (!point(env, cntx, a0, &pa0) || !point(env, cntx, a1, &pa1) || !point(env, cntx, b0, &pb0)
            || !point(env, cntx, b1, &pb1) || !point(env, cntx, pos1, &q1) || !point(env, cntx, pos2, &q2)) {
        setInt(env, r, "errorCode", 1);
        return r;
    }
    vec a = sub(pa1, pa0), b = sub(pb1, pb0);
    setDouble(env, r, "angle", atan2(norm(cross(a, b)), dot(a, b)) * 180 / M_PI);
    setVector(env, r, "clsPosition1", q1);
    setVector(env, r, "clsPosition2", q2);
    return r;
}

/* The circle through points n, n+1 and n+2; no circle when the three lie on one line. */
static jobject radius(JNIEnv *env, jbyteArray cntx, jint n) {
    jobject r = create(env, PKG "RadiusResult");
    vec p0, p1, p2;
    if (!point(env, cntx, n, &p0) || !point(env, cntx, n + 1, &p1) || !point(env, cntx, n + 2, &p2)) {
        setInt(env, r, "errorCode", 1);
        return r;
    }
    vec a = sub(p1, p0), b = sub(p2, p0), c = sub(p2, p1);
    double twiceArea = norm(cross(a, b));
    if (twiceArea <= 1e-12 * norm(a) * norm(b)) {
        return r;
    }
    (*env)->SetBooleanField(env, r, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, r), "isCircle", "Z"), JNI_TRUE);
    setDouble(env, r, "radius", norm(a) * norm(b) * norm(c) / (2 * twiceArea));
    return r;
}

FN(Distance_1by_1Index)(JNIEnv *env, jobject self, jbyteArray cntx1, jlong id1, jint visType1,
        jint index1, jint pntType1, jbyteArray cntx2, jlong id2, jint visType2, jint index2, jint pntType2,
        jint coordzn) {
    return distance(env, cntx1, index1, cntx2, index2);
}

FN(Distance_1ID)(JNIEnv *env, jobject self, jbyteArray cntx1, jlong id1, jint vertexId1,
        jdoubleArray attrId1, jbyteArray cntx2, jlong id2, jint vertexId2, jdoubleArray attrId2, jint coordzn) {
    return distance(env, cntx1, vertexId1, cntx2, vertexId2);
}

FN(Length_1By_1Index)(JNIEnv *env, jobject self, jbyteArray cntx, jlong id, jint visType,
        jint visTypeIndex, jint mode) {
    return length(env, cntx, visTypeIndex);
}

FN(Length_1By_1ID)(JNIEnv *env, jobject self, jbyteArray cntx, jlong id, jint entityId, jint mode) {
    return length(env, cntx, entityId);
}

FN(Area_1By_1Index)(JNIEnv *env, jobject self, jbyteArray cntx, jlong id, jint visType, jint vtIndex,
        jint polyCoordnSys) {
    return area(env, cntx);
}

FN(Area_1By_1ID)(JNIEnv *env, jobject self, jbyteArray cntx, jlong id, jint entityIndex,
        jint polyCoordnSys) {
    return area(env, cntx);
}

FN(Angle_1By_1Index)(JNIEnv *env, jobject self, jbyteArray cntx, jlong id, jint visType1,
        jint visTypeIndex1, jint pntType1, jint visType2, jint visTypeIndex2, jint pntType2, jint coordSys) {
    return angle(env, cntx, visTypeIndex1, visTypeIndex1 + 1, visTypeIndex2, visTypeIndex2 + 1,
            visTypeIndex1, visTypeIndex2);
}

FN(Angle_1By_1ID)(JNIEnv *env, jobject self, jbyteArray cntx, jlong id, jint entityIndex,
        jint pntType1, jint pntType2) {
    return angle(env, cntx, entityIndex, entityIndex - 1, entityIndex, entityIndex + 1,
            entityIndex - 1, entityIndex + 1);
}

FN(Radius_1By_1Index)(JNIEnv *env, jobject self, jbyteArray cntx, jlong id, jint visType,
        jint visTypeIndex, jint pntType) {
    return radius(env, cntx, visTypeIndex);
}

FN(Radius_1By_1ID)(JNIEnv *env, jobject self, jbyteArray cntx, jlong id, jint entityId,
        jint pntType) {
    return radius(env, cntx, entityId);
}
