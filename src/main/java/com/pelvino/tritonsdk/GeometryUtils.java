/*
 * Static, stateless helpers for integer-pixel geometry and ARGB colours on android.graphics.Point
 * values. They cover distances, point-on-segment, point-in-triangle and even-odd polygon hit
 * tests, and rotation. alignTriangleToSegment places a three-point template, such as the arrow
 * heads, at the p2 end of a segment.
 */
package com.pelvino.tritonsdk;

import android.graphics.Color;
import android.graphics.Point;

public class GeometryUtils {

    public static double distance(Point p1, Point p2){
        return Math.sqrt((p1.x - p2.x)*(p1.x - p2.x) + (p1.y - p2.y)*(p1.y - p2.y));
    }

    /**
     * Uses the triangle inequality: |n1p| + |n2p| - |n1n2| is zero on the segment and grows off
     * it, and the result is compared against DrawableShape.randomSeed as the tolerance. Distances
     * are truncated ints; for example, n1=(0,0), n2=(10,0), p=(5,0) gives 5+5-10=0.
     */
    public static boolean isPointOnSegment(Point p, Point n1, Point n2){
        int distance    = distanceInt(n1, p);
        distance        += distanceInt(n2, p);
        distance        -= distanceInt(n1, n2);
        return (Math.abs(distance) < DrawableShape.randomSeed);
    }

    private static int crossProduct(Point a, Point b, Point c) { return ((a.x - c.x) * (b.y - c.y)) - ((a.y - c.y) * (b.x - c.x)); }

    /**
     * p is inside when all three cross products fall on the same side of zero, which works for
     * either winding order; a zero product counts with the positive side.
     */
    public static boolean isPointInTriangle(Point p, Point t1, Point t2, Point t3){
        boolean b1 = crossProduct(p, t1, t2) < 0.0f;
        boolean b2 = crossProduct(p, t2, t3) < 0.0f;
        boolean b3 = crossProduct(p, t3, t1) < 0.0f;
        return ((b1 == b2) && (b2 == b3));
    }

    /**
     * Returns teta minus alpha in degrees, truncated and not normalised, so the value can run from
     * -360 to 360.
     */
    public static int angleBetween(Point p1, Point p2, Point n1, Point n2){
        double alpha = Math.atan2(p1.y - p2.y, p1.x - p2.x);
        double teta = Math.atan2(n1.y - n2.y, n1.x - n2.x);
        int gamma = (int) - (180.0 * (alpha - teta) / Math.PI);
        return gamma;
    }

    public static Point rotatePoint(Point p, Point pivot, double angle){

        double theta = angle * Math.PI / 180;
        int x1 = (int) ( (p.x - pivot.x) * Math.cos(theta) - (p.y - pivot.y) * Math.sin(theta) + pivot.x );
        int y1 = (int) ((p.x - pivot.x) * Math.sin(theta) + (p.y - pivot.y) * Math.cos(theta) + pivot.y);

        return new Point(x1,y1);
    }

    public static Point[] leftArrowHeadPoints(){
        Point p1 = new Point(0,0);
        Point p2 = new Point(-10, +5);
        Point p3 = new Point(-10, -5);
        Point[] points = new Point[3];
        points[0] = p1;
        points[1] = p2;
        points[2] = p3;
        return  points;
    }

    public static Point[] rightArrowHeadPoints(){
        Point p1 = new Point(0,0);
        Point p2 = new Point(+10, +5);
        Point p3 = new Point(+10, -5);
        Point[] points = new Point[3];
        points[0] = p1;
        points[1] = p2;
        points[2] = p3;
        return  points;
    }

    /**
     * uy holds the cosine and ux the sine of the direction from p2 to p1, so each template point
     * is rotated to that direction and then moved to p2. A template point at (0,0) lands exactly
     * on p2.
     */
    public static void alignTriangleToSegment(Point[] triangle, Point[] object, Point p1, Point p2){
        double magnitude = distance(p1,p2);
        double ux = (p1.y - p2.y) / magnitude;
        double uy = (p1.x - p2.x) / magnitude;

        for (int i = 0;i<3;i++){
            int x = (int) (object[i].x * uy - object[i].y * ux + p2.x);
            int y = (int) (object[i].x * ux + object[i].y * uy + p2.y);
            Point p = new Point(x, y);
            triangle[i] = new Point(p.x, p.y);
        }
    }

    public static int distanceInt(final Point p1, final Point p2) {
        int dx = p1.x - p2.x;
        int dy = p1.y - p2.y;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Even-odd ray test: returns 1 when a ray from (x,y) toward +x crosses an odd number of edges.
     * Only edges straddling y are counted, so devisor is never zero. For example, with the square
     * (0,0),(10,0),(10,10),(0,10) and the point (5,5), the edge at x=10 is crossed and the edge at
     * x=0 is not, giving 1.
     */
    public static int polygonCrossingParity(final int polySides, final int[] polyX, final int[] polyY, int x, int y){
        int crossings;

        // loop through all edges of the polygon
        int i, j;

        crossings = 0;
        for (i = 0, j = polySides-1 ; i < polySides ; j = i++)
        {
            if ((polyY[i] > y) != (polyY[j] > y))
            {
                int delta = (polyX[j] - polyX[i]) * (y - polyY[i]);
                int devisor = (polyY[j] - polyY[i]);
                int slope =  delta / devisor;
                int exactX = slope + polyX[i];
                if (x < exactX){
                    crossings++;
                }
            }

        }
        int parity = (crossings % 2);
        return parity;
    }
    public static boolean isOpaqueArgb(final int argbColor) {
        return (argbColor & 0xff000000) == 0xff000000;
    }
    public static int toOpaqueRgb(final int argbColor) {
        final int r = (argbColor & 0x00ff0000) >> 16;
        final int g = (argbColor & 0x0000ff00) >> 8;
        final int b = (argbColor & 0x000000ff);
        return Color.rgb(r,g,b);
    }
    public static boolean isOpaque(int color) {
        return (color & 0xff000000) == 0xff000000;
    }
    /**
     * 0xff*(1<<24) overflows to the bit pattern 0xff000000, so the result is color's RGB with
     * alpha 0xff, or with alpha 0 when isOpaque is false.
     */
    public static int colorWithAlpha(int color, boolean isOpaque) {
        int RGB = 0x00000000;

        if (isOpaque) {
            RGB += 0xff * (1 << 24);
        }

        RGB += Color.red(color) * (1 << 16);
        RGB += Color.green(color) * (1 << 8);
        RGB += Color.blue(color);
        return RGB;
    }
}
