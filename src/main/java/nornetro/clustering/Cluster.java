/*
 * Holds a cluster's point IDs (starting empty) and its dims list (starting null).
 */
package nornetro.clustering;

import java.util.ArrayList;

public class Cluster {
    public ArrayList<Integer> dims;
    public ArrayList<Integer> pointIDs = new ArrayList<Integer>();
}
