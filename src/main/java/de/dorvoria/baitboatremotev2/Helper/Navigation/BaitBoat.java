package de.dorvoria.baitboatremotev2.Helper.Navigation;

/**
 * Steering model in local meter vectors. The track runs from the origin (start point) towards the
 * target.
 */
public class BaitBoat {
    // Use this class to generate a simple steering simulation

    // More than 90° may have no effect..
    public double AngleWeight = 4;
    public double DistToTrack = 0;
public Vector2 Position, HeadingVect;
    public void Drive(Vector2 target)
    {
  // Updates the new heading and sets the new position.
        HeadingVect = CalculateNewHeading(target);
        Vector2 v = new Vector2(0.8,0);
        Vector2 sp=HeadingVect.add(v);
        Position = Position.add(sp);
    }

    /**
     * Sets DistToTrack to the perpendicular distance from Position to the track. It is never
     * negative, because the angle comes from acos. Under 1 m it returns the plain track direction.
     */
    public Vector2 CalculateNewHeading(Vector2 target)
    {
        // Get the angle to the target
        double a = Position.DirectionTo(target);

        // Get the hypotenuse
        double hyp = Position.GetLength();

        // Get the oposite to the angle (distance to track)
        double oposite = Math.sin(Vector2.ToRadians(a)) * hyp; // Use sin here

        // Check if oposite/Distance to track is small. No need to change course then.
        DistToTrack = oposite;
        if (hyp == 0 || oposite < 1) // the start point itself gives no angle, but lies on the track
        {
            return target.Normalize();
        } // Return the direction of the track.

        // Otherwise calculate all we need
        // Over to the adjacent
        double adjacent = Math.cos(Vector2.ToRadians(a)) * hyp; // Use cos her



        // Next calculate the new perfect vector pointing towards the target
        Vector2 perfect = target.Normalize().multiply(adjacent);

        // Calculate the angle needed to be steered to
        Vector2 SteerNoErr = target.subtract(Position);
        Vector2 SteerErr = perfect.subtract(Position);

        // Execute steering with error. Subtract an angle from the SteerDir either on the left or right.
        // Angle to subtract is the angle between SteerNoErr & SteerErr divided by AngleWeight.

        // Get the One side of the error value
        double angleToCorrect = SteerErr.GetBearing();

        double SteerDirCorrected = SteerNoErr.GetBearing();

        // Get the other side of the error
        double other = SteerErr.DirectionTo(SteerNoErr);

        // Divide for weight.
        double w = other * (1D / AngleWeight);

        // Subtract or add it to correct the steering.
        if (target.GetBearing() < 90 || target.GetBearing() > 270) { if (SteerErr.X < 0) { w *= -1; } }
        else { if (SteerErr.X > 0) { w *= -1; } };

        SteerDirCorrected += w;

        // Convert bearing to math angle
        SteerDirCorrected = 90D - SteerDirCorrected;

        // Convert back
        SteerDirCorrected = Vector2.ToRadians(SteerDirCorrected);
        return new Vector2(Math.cos(SteerDirCorrected), Math.sin(SteerDirCorrected)).Normalize().Normalize();
    }
}
