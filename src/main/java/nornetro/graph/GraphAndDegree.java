/*
 * Bundles two arrays of integer lists, an integer list and a count, without behavior.
 */
package nornetro.graph;

import java.util.ArrayList;

class GraphAndDegree {
	ArrayList<Integer>[] D;
	ArrayList<Integer>[] neighborLists;
	ArrayList<Integer> isoVertices;
	int count;
}
