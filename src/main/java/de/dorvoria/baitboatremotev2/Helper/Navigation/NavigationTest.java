/*
 * Builds fixed start, target and boat positions, converts them to metre vectors from the start,
 * and runs the track model with AngleWeight 1; the bearing it computes is neither returned nor
 * checked.
 */
package de.dorvoria.baitboatremotev2.Helper.Navigation;

import org.osmdroid.util.GeoPoint;

public class NavigationTest {
    public static void Test()
    {
        GeoPoint start = new GeoPoint(51.300233, 6.568032);
        GeoPoint target = new GeoPoint(51.300294, 6.566305);

        GeoPoint boat = new GeoPoint(51.300642, 6.567474);

        start.bearingTo(target);

        Vector2 track = Vector2.DirVectorFromGeopoint(start, target);
        BaitBoat bb = new BaitBoat();
        bb.AngleWeight = 1;


        bb.Position = Vector2.DirVectorFromGeopoint(start, boat);
        bb.HeadingVect = bb.CalculateNewHeading(Vector2.DirVectorFromGeopoint(start, target));

        double direction = bb.HeadingVect.GetBearing();
    }
}
