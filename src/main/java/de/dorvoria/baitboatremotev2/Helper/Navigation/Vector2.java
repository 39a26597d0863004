/*
 * Plane vector in metres with X east and Y north, built from geo points relative to a start point;
 * bearings are in degrees clockwise from north.
 */
package de.dorvoria.baitboatremotev2.Helper.Navigation;

import org.osmdroid.util.GeoPoint;

public class Vector2 {
    public Vector2(double x, double y) {
        X = x; Y = y;
    }

    public double X, Y;

    public double GetLength()
    {
        return Math.sqrt(X * X + Y * Y);
    }

    public double DirectionTo(Vector2 other)
    {
        // Gives the unsigned angle 0..180 from the normalised dot product; a zero-length vector
        // yields NaN.
        return ToDegrees(Math.acos((X * other.X + (Y * other.Y)) / (GetLength() * other.GetLength())));
    }

    public Vector2 Normalize()
    {
        return new Vector2(X / GetLength(), Y / GetLength());
    }



    /**
     * The unsigned angle from north is made negative for west-pointing vectors and wrapped: (1,0)
     * gives 90, (-1,0) gives 270.
     */
    public double GetBearing()
    {
        Vector2 nv = new Vector2(0, 1);
        double a = nv.DirectionTo(this);

        if (X < 0) a *= -1;
        if (a < 0) a += 360D;

        return a;
    }

    // Vector addition
    public Vector2 add(Vector2 b)
    {
        return new Vector2(X + b.X, Y + b.Y);
    }

    // Multiply a vector
    public Vector2 multiply(double b)
    {
        return new Vector2(X * b, Y * b);
    }

    // Substract a vector
    public Vector2 subtract(Vector2 b)
    {
        return new Vector2(X - b.X, Y - b.Y);
    }

    public static Vector2 DirVectorFromGeopoint(GeoPoint start, GeoPoint target)
    {
        double dist = start.distanceTo(target);
        double angle =  ToRadians(90D - (start.bearingTo(target)));
        // Converts the clockwise bearing to a math angle, so a bearing of 90 gives the east unit
        // vector, scaled to the distance.
        return new Vector2(Math.cos(angle), Math.sin(angle)).Normalize().Normalize().multiply(dist);
    }

    // To degrees
    public static double ToDegrees(double radian)
    {
        return radian * 180d / Math.PI;
    }

    // To radians
    public static double ToRadians(double degrees)
    {
        return degrees * Math.PI / 180d;
    }

}
