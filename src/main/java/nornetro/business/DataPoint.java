/*
 * Mutable record for one point: an id, a class ID and NUM_DIMS double coordinates.
 */
package nornetro.business;

public class DataPoint {

    public int id;
    public double fields[] = new double[Constants.NUM_DIMS];
    public int classID;
}
