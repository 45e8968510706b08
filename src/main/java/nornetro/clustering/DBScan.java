/*
 * Clusters a delimited numeric data set with DBSCAN in each of several dimension subsets, drops
 * clusters that largely repeat another, and writes the rest to a text file. mineClusters reads
 * points via readInputData and ranked subsets via readSubspaces, which may score them against a
 * dimension graph from loadGraph; mineClustersRF takes the subsets directly. Per subset,
 * computeClusters grows clusters through expandCluster and regionQuery, measuring Euclidean
 * Distance over that subset's dimensions. The gamma helpers feed only optimalHForSubspace.
 */
package nornetro.clustering;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import nornetro.business.Constants;
import nornetro.graph.SortedObject;

public class DBScan {

	/**
	 * Reads exactly numPoints lines, each holding at least numDims+1 fields split by delimiter,
	 * which String.split treats as a regular expression. The first numDims fields fill data[row]
	 * and field numDims goes to labels[row]; the caller sizes both arrays. A short file throws
	 * NoSuchElementException, a short line ArrayIndexOutOfBoundsException.
	 */
	public static void readInputData(int numPoints, int numDims, String fileInput, String delimiter, double[][] data, String[] labels) throws Exception {

		Scanner scanner = new Scanner(new FileInputStream(fileInput));
		
		String[] vals = null;
		String s;
		
		
		for (int row = 0; row < numPoints; row++) {
			
			s = scanner.nextLine();
			vals = s.split(delimiter);

			for (int col = 0; col < numDims; col++) {
				data[row][col] = Double.parseDouble(vals[col]);
			}

			labels[row] = vals[numDims];
		}

		scanner.close();

	}

	/**
	 * Returns up to MAX_SUBSPACES subsets from the first numSubspaces comma-separated lines,
	 * highest score first. A subset's score counts pairs (earlier, later dimension in the line)
	 * where the later appears in the earlier's graph list; with one subset or no graph every score
	 * is 0.
	 */
	public static ArrayList<ArrayList<Integer>> readSubspaces(int numDims, int numSubspaces, String subspaceFileInput, String graphFileInput) throws Exception {
		ArrayList<ArrayList<Integer>> ret = new ArrayList<ArrayList<Integer>>();

		ArrayList<Integer>[] nls = null;

		if (numSubspaces > 1) {
			System.out.println(Constants.LOAD_GRAPH);
			
			if (Constants.LOAD_GRAPH) {
				nls = loadGraph(numDims, graphFileInput);
			} 
		}

		Scanner scanner = new Scanner(new FileInputStream(subspaceFileInput));
		
		String[] vals = null;
		String s;
		ArrayList<Integer> subspace = null;

		SortedObject[] sos = new SortedObject[numSubspaces];

		ArrayList<ArrayList<Integer>> candidates = new ArrayList<ArrayList<Integer>>();

		for (int row = 0; row < numSubspaces; row++) {
			subspace = new ArrayList<Integer>();
			
			s = scanner.nextLine();
			vals = s.split(",");

			for (int col = 0; col < vals.length; col++) {
				subspace.add(new Integer(vals[col]));
			}

			candidates.add(subspace);

			int size = subspace.size();
			int count = 0;
			
			if (nls != null) {

				for (int index1 = 0; index1 < size; index1++) {
					int dim1 = subspace.get(index1).intValue();
					for (int index2 = index1 + 1; index2 < size; index2++) {
						int dim2 = subspace.get(index2).intValue();
						if (nls[dim1].contains(dim2)) {
							count++;
						}
					}
				}
				
			}

			sos[row] = new SortedObject(row, count);
		}

		scanner.close();

		SortedObjectComparator c = new SortedObjectComparator();
		// Arrays.sort on objects is stable, so ties keep file order and the backward walk emits
		// them reversed: scores [2,0,2] for rows 0,1,2 sort to rows 1,0,2 and come out as rows
		// 2,0,1.
		Arrays.sort(sos, c);

		int numKeeps = Math.min(numSubspaces, Constants.MAX_SUBSPACES);
		int count = 0;

		for (int index = (numSubspaces - 1); index >= 0; index--) {
			System.out.println(sos[index].value);
			ret.add(candidates.get(sos[index].index));
			count++;
			if (count == numKeeps) {
				break;
			}
		}

		return ret;
	}

	/**
	 * Reads one line per dimension listing space-separated neighbor indices; a blank line gives an
	 * empty list. Lists are stored as read, so adjacency is symmetric only if the file is.
	 */
	public static ArrayList<Integer>[] loadGraph(int numDims, String graphFileInput) throws Exception {

		ArrayList<Integer>[] ret = new ArrayList[numDims];

		Scanner scanner = new Scanner(new FileInputStream(graphFileInput));
		
		String data;

		for (int dim = 0; dim < numDims; dim++) {
			ret[dim] = new ArrayList<Integer>();

			data = scanner.nextLine();

			if (!data.trim().equals("")) {
				String[] vertices = data.split(" ");

				for (int i = 0; i < vertices.length; i++) {
					ret[dim].add(new Integer(vertices[i]));
				}
			}
		}
		
		scanner.close();
		
		return ret;
	}

	public static void mineClusters(int numPoints, int numDims, int knn, int numOrgSubspaces, String fileInput, String delimiter, String subspaceFileInput, String clusterFileOutput, String graphFileInput) throws Exception {
		double[][] data = new double[numPoints][numDims];
		String[] labels = new String[numPoints];

		readInputData(numPoints, numDims, fileInput, delimiter, data, labels);

		ArrayList<ArrayList<Integer>> subspaces = readSubspaces(numDims, numOrgSubspaces, subspaceFileInput, graphFileInput);

		ArrayList<Cluster> candClusters = new ArrayList<Cluster>();
		ArrayList<Cluster> tmpClusters = null;
		
		int numSubspaces = subspaces.size();

		System.out.println("numSubspaces = " + numSubspaces);
		ArrayList<Integer> outliers = new ArrayList<Integer>();

		Cluster C1 = null;
		Cluster C2 = null;

		// Each new cluster is tested against every cluster kept so far. A pair is redundant when
		// they share at least OVR times the smaller dimension count and at least OVR times the
		// smaller point count; dims {1,2,3} and {2,3,4} share 2, so points are compared only if 2
		// >= OVR*3.
		for (int sid = 0; sid < numSubspaces; sid++) {
			tmpClusters = computeClusters(data, numPoints, subspaces.get(sid), outliers);

			int numClusters = tmpClusters.size();
			System.out.println("numClusters = " + numClusters);
			
			for (int j = 0; j < numClusters; j++) {
				boolean isAdd = true;

				C1 = tmpClusters.get(j);
				int cdims1 = C1.dims.size();
				int csize1 = C1.pointIDs.size();

				int nc = candClusters.size();

				for (int cid = 0; cid < nc; cid++) {
					C2 = candClusters.get(cid);
					int cdims2 = C2.dims.size();
					int csize2 = C2.pointIDs.size();

					int cdimovr = 0;

					for (int d1 = 0; d1 < cdims1; d1++) {

						for (int d2 = 0; d2 < cdims2; d2++) {
							if (C1.dims.get(d1).intValue() == C2.dims.get(d2).intValue()) {
								cdimovr++;
							}
						}
					}

					if (cdimovr < (Constants.OVR * Math.min(cdims1, cdims2))) {
						continue;
					}

					int csizeovr = 0;

					for (int p1 = 0; p1 < csize1; p1++) {

						for (int p2 = 0; p2 < csize2; p2++) {
							if (C1.pointIDs.get(p1).intValue() == C2.pointIDs.get(p2).intValue()) {
								csizeovr++;
							}
						}
					}

					if (csizeovr < (Constants.OVR * Math.min(csize1, csize2))) {
						continue;
					}

					// The cluster with fewer dimensions is dropped; on equal dimensions the new
					// one loses unless strictly larger. Dropping a kept one steps cid and nc back
					// so the shifted entry is not skipped, and scanning continues, so one new
					// cluster can displace several.
					if (cdims1 < cdims2) {
						tmpClusters.remove(j);
						j--;
						numClusters--;
						isAdd = false;
						break;
					} else if (cdims1 > cdims2) {
						candClusters.remove(cid);
						cid--;
						nc--;
					} else {
						if (csize1 <= csize2) {
							tmpClusters.remove(j);
							j--;
							numClusters--;
							isAdd = false;
							break;
						} else {
							candClusters.remove(cid);
							cid--;
							nc--;
						}
					}
				}

				if (isAdd) {
					candClusters.add(C1);
				}

			}

			System.out.println("subspace " + sid);
		} // for all subspaces

		// Each line holds numDims 0/1 flags marking the cluster's dimensions, then its size, then
		// its point indices, space-separated, with no newline after the last line.
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File(clusterFileOutput)));

		int numClusters = candClusters.size();

		Cluster C = null;

		for (int cid = 0; cid < numClusters; cid++) {
			C = candClusters.get(cid);

			for (int k = 0; k < numDims; k++) {
				if (C.dims.contains(k)) {
					writer.write("1 ");
				} else {
					writer.write("0 ");
				}
			}

			int clusterSize = C.pointIDs.size();
			writer.write(Integer.toString(clusterSize) + " ");

			for (int k = 0; k < clusterSize; k++) {
				if (k != (clusterSize - 1)) {
					writer.write(Integer.toString(C.pointIDs.get(k).intValue()) + " ");
				} else {
					writer.write(Integer.toString(C.pointIDs.get(k).intValue()));
				}
			}

			if (cid != (numClusters - 1)) {
				writer.newLine();
			}
		}

		writer.flush();
		writer.close();
	}

	/**
	 * Same pruning and output as mineClusters, but the subsets are passed in rather than read and
	 * ranked.
	 */
	public static void mineClustersRF(int numPoints, int numDims, int knn, ArrayList<ArrayList<Integer>> subspaces, String fileInput, String delimiter, String clusterFileOutput) throws Exception {
		double[][] data = new double[numPoints][numDims];
		String[] labels = new String[numPoints];
		
		readInputData(numPoints, numDims, fileInput, delimiter, data, labels);
		
		ArrayList<Cluster> candClusters = new ArrayList<Cluster>();
		ArrayList<Cluster> tmpClusters = null;
		
		int numSubspaces = subspaces.size();
		
		ArrayList<Integer> outliers = new ArrayList<Integer>();
		
		Cluster C1 = null;
		Cluster C2 = null;
		
		for (int sid = 0; sid < numSubspaces; sid++) {
			tmpClusters = computeClusters(data, numPoints, subspaces.get(sid), outliers);
			
			int numClusters = tmpClusters.size();

			for (int j = 0; j < numClusters; j++) {
				boolean isAdd = true;
				
				C1 = tmpClusters.get(j);
				int cdims1 = C1.dims.size();
				int csize1 = C1.pointIDs.size();

				int nc = candClusters.size();

				for (int cid = 0; cid < nc; cid++) {
					C2 = candClusters.get(cid);
					int cdims2 = C2.dims.size();
					int csize2 = C2.pointIDs.size();

					int cdimovr = 0;

					for (int d1 = 0; d1 < cdims1; d1++) {

						for (int d2 = 0; d2 < cdims2; d2++) {
							if (C1.dims.get(d1).intValue() == C2.dims.get(d2).intValue()) {
								cdimovr++;
							}
						}
					}

					if (cdimovr < (Constants.OVR * Math.min(cdims1, cdims2))) {
						continue;
					}

					int csizeovr = 0;

					for (int p1 = 0; p1 < csize1; p1++) {

						for (int p2 = 0; p2 < csize2; p2++) {
							if (C1.pointIDs.get(p1).intValue() == C2.pointIDs.get(p2).intValue()) {
								csizeovr++;
							}
						}
					}

					if (csizeovr < (Constants.OVR * Math.min(csize1, csize2))) {
						continue;
					}

					if (cdims1 < cdims2) {
						tmpClusters.remove(j);
						j--;
						numClusters--;
						isAdd = false;
						break;
					} else if (cdims1 > cdims2) {
						candClusters.remove(cid);
						cid--;
						nc--;
					} else {
						if (csize1 <= csize2) {							
							tmpClusters.remove(j);
							j--;
							numClusters--;
							isAdd = false;
							break;
						} else {
							candClusters.remove(cid);
							cid--;
							nc--;
						}
					}
				}

				if (isAdd) {
					candClusters.add(C1);
				}

			}
			
			System.out.println("subspace " + sid);
		} // for all subspaces
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File(clusterFileOutput)));
		
		int numClusters = candClusters.size();
		
		Cluster C = null;
		
		for (int cid = 0; cid < numClusters; cid++) {
			C = candClusters.get(cid);
			
			for (int k = 0; k < numDims; k++) {
				if (C.dims.contains(k)) {
					writer.write("1 ");
				} else {
					writer.write("0 ");
				}
			}
			
			int clusterSize = C.pointIDs.size();
			writer.write(Integer.toString(clusterSize) + " ");
			
			for (int k = 0; k < clusterSize; k++) {
				if (k != (clusterSize - 1)) {
					writer.write(Integer.toString(C.pointIDs.get(k).intValue()) + " ");
				} else {
					writer.write(Integer.toString(C.pointIDs.get(k).intValue()));
				}
			}
			
			if (cid != (numClusters - 1)) {
				writer.newLine();
			}
		}
		
		writer.flush();
		writer.close();
	}

	/**
	 * Each unvisited point with at least MinPts neighbors, itself included, seeds a cluster;
	 * others are appended to outliers, which callers share across subsets without deduplication,
	 * yet such a point can still join a later cluster as a border point. Clusters under 3*MinPts
	 * points are discarded.
	 */
	public static ArrayList<Cluster> computeClusters(double[][] data, int numPoints, ArrayList<Integer> dims, ArrayList<Integer> outliers) {
		ArrayList<Cluster> ret = new ArrayList<Cluster>();

		boolean[] visited = new boolean[numPoints];
		boolean[] isClusterMember = new boolean[numPoints];

		// initialize visit of all points to be false
		for (int i = 0; i < numPoints; i++) {
			visited[i] = false;
			isClusterMember[i] = false;
		}

		int numDims = dims.size();
		ArrayList<Integer> tmpNeighbors = null;

		double epsilon = Constants.EPSILON;
		// The radius is EPSILON * n^(1 - 1/d): n=1000, d=2 gives about 31.6*EPSILON, while d=1
		// leaves EPSILON unchanged.
		epsilon *= Math.pow((double)numPoints, 1.0 - 1.0 / (double)numDims);

		System.out.println(epsilon);		
		int MinPts = Constants.MIN_PTS;
		Cluster C = null;

		for (int i = 0; i < numPoints; i++) {
			if (!visited[i]) {
				visited[i] = true;

				tmpNeighbors = regionQuery(i, numPoints, data, dims, epsilon);

				if (tmpNeighbors.size() >= MinPts) {
					C = new Cluster();
					C.dims = new ArrayList<Integer>();

					for (int j = 0; j < numDims; j++) {
						C.dims.add(dims.get(j));
					}

					// visited and isClusterMember are shared across seeds, so no point lands in
					// two clusters of one subset.
					expandCluster(i, tmpNeighbors, C, epsilon, MinPts, numPoints, data, dims, visited, isClusterMember);

					if (C.pointIDs.size() >= (MinPts * 3)) {
						ret.add(C);
					}
				} else {
					outliers.add(new Integer(i));
				}
			}

		}

		return ret;
	}

	/**
	 * Breadth-first growth: neighbors serves as a queue extended in place, and raising
	 * numNeighbors makes appended points processed too. An unvisited neighbor with at least MinPts
	 * neighbors is a core point whose neighborhood is appended; repeats are skipped by the visited
	 * check. Any neighbor not yet in a cluster joins C.
	 */
	public static void expandCluster(int pointID, ArrayList<Integer> neighbors, Cluster C, double epsilon, int MinPts, int numPoints, double[][] data, ArrayList<Integer> S, boolean[] visited, boolean[] isClusterMember) {
		C.pointIDs.add(new Integer(pointID));
		isClusterMember[pointID] = true;

		int numNeighbors = neighbors.size();

		ArrayList<Integer> curNeighbors = null;
		int curID;
		int curNumNeighbors;

		for (int i = 0; i < numNeighbors; i++) {
			curID = neighbors.get(i).intValue();

			if (!visited[curID] && curID != pointID) {
				visited[curID] = true;

				curNeighbors = regionQuery(curID, numPoints, data, S, epsilon);

				curNumNeighbors = curNeighbors.size();
				if (curNumNeighbors >= MinPts) {
					for (int j = 0; j < curNumNeighbors; j++) {
						neighbors.add(curNeighbors.get(j));
					}

					numNeighbors += curNumNeighbors;
				}
			}

			if (!isClusterMember[curID]) {
				C.pointIDs.add(new Integer(curID));
				isClusterMember[curID] = true;
			}
		} // for all neighbors
	}

	/**
	 * Scans every point, so each call costs numPoints distance evaluations; pid itself is included
	 * at distance 0.
	 */
	public static ArrayList<Integer> regionQuery(int pid, int numPoints, double[][] data, ArrayList<Integer> S, double epsilon) {
		ArrayList<Integer> ret = new ArrayList<Integer>();

		double dist = 0;

		for (int i = 0; i < numPoints; i++) {
			dist = Distance(S, data, pid, i);

			if (dist <= epsilon) {
				ret.add(new Integer(i));
			}
		}

		return ret;
	}

	/**
	 * An empty dimension list gives distance 0.
	 */
	public static double Distance(ArrayList<Integer> useddims, double[][] data, int pid, int qid) {
		int numDims = useddims.size();

		double sum = 0.0;

		int curdim;

		for (int i = 0; i < numDims; i++) {
			curdim = useddims.get(i).intValue();

			sum += Math.pow(Math.abs(data[pid][curdim] - data[qid][curdim]), 2.0);
		}

		return (Math.pow(sum, 0.5));
	}

	/**
	 * Approximates the natural log of the gamma function for positive x with a fixed six-term
	 * series; gamma exponentiates it, so large arguments overflow to infinity.
	 */
	public static double logGamma(double x) {
		double tmp = (x - 0.5) * Math.log(x + 4.5) - (x + 4.5);
		double ser = 1.0 + 76.18009173 / (x + 0) - 86.50532033 / (x + 1) + 24.01409822 / (x + 2) - 1.231739516 / (x + 3) + 0.00120858003 / (x + 4) - 0.00000536382 / (x + 5);
		return tmp + Math.log(ser * Math.sqrt(2 * Math.PI));
	}

	public static double gamma(double x) {
		return Math.exp(logGamma(x));
	}

	public static double optimalHForSubspace(int n, int numDims) {
		double ret = 0.0;

		// For d=2: gamma(2)=1, so 8/π·6·(2√π)^2 = 192, times n^(-1/6); n=64 gives 96.
		ret = ((8 * gamma((double) numDims / 2.0 + 1)) / Math.pow(Math.PI, ((double) numDims / 2.0))) * (numDims + 4)
				* Math.pow((2.0 * Math.sqrt(Math.PI)), numDims) * Math.pow((double) n, -1.0 / ((double) numDims + 4.0));

		return ret;
	}

}
