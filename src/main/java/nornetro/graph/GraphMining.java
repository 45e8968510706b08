package nornetro.graph;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

import nornetro.mdlmerge.SubspaceFilter;

public class GraphMining {

	/**
	 * read the graph file into neighbour lists and degree buckets
	 */
	private static GraphAndDegree loadGraph(int numDims, String graphFileInput) throws Exception {
		GraphAndDegree ret = new GraphAndDegree();
		ret.neighborLists = SubspaceFilter.loadGraph(numDims, graphFileInput);
		ret.D = new ArrayList[numDims];
		ret.isoVertices = new ArrayList<Integer>();
		ret.count = 0;
		for (int dim = 0; dim < numDims; dim++) {
			ret.D[dim] = new ArrayList<Integer>();
		}
		for (int dim = 0; dim < numDims; dim++) {
			int degree = ret.neighborLists[dim].size();
			ret.D[degree].add(dim);
			if (degree == 0) {
				ret.isoVertices.add(dim);
			} else {
				ret.count++;
			}
		}
		return ret;
	}

	/**
	 * order the dimensions by repeatedly removing one of the smallest remaining degree
	 */
	private static ArrayList<Integer> degeneracyOrder(int numDims, GraphAndDegree g) {
		ArrayList<Integer> order = new ArrayList<Integer>();
		int[] degrees = new int[numDims];
		boolean[] removed = new boolean[numDims];
		for (int dim = 0; dim < numDims; dim++) {
			degrees[dim] = g.neighborLists[dim].size();
		}

		for (int step = 0; step < numDims; step++) {
			int k = 0;
			while (g.D[k].isEmpty()) {
				k++;
			}
			int v = g.D[k].remove(0);
			removed[v] = true;
			order.add(v);
			for (int w : g.neighborLists[v]) {
				if (!removed[w]) {
					g.D[degrees[w]].remove(Integer.valueOf(w));
					degrees[w]--;
					g.D[degrees[w]].add(w);
				}
			}
		}
		return order;
	}

	/**
	 * Bron-Kerbosch with pivoting: reports every maximal clique that contains R, extended by P and not by X
	 */
	private static void bronKerbosch(ArrayList<Integer> R, ArrayList<Integer> P, ArrayList<Integer> X, ArrayList<Integer>[] neighborLists, ArrayList<ArrayList<Integer>> cliques) {
		if (P.isEmpty() && X.isEmpty()) {
			ArrayList<Integer> clique = new ArrayList<Integer>(R);
			Collections.sort(clique);
			cliques.add(clique);
			return;
		}

		// pivot: the vertex of P and X with the most neighbours in P
		int pivot = -1;
		int maxCount = -1;
		ArrayList<Integer> PX = new ArrayList<Integer>(P);
		PX.addAll(X);
		for (int u : PX) {
			int count = 0;
			for (int v : P) {
				if (neighborLists[u].contains(v)) {
					count++;
				}
			}
			if (count > maxCount) {
				maxCount = count;
				pivot = u;
			}
		}

		ArrayList<Integer> candidates = new ArrayList<Integer>(P);
		candidates.removeAll(neighborLists[pivot]);
		for (int v : candidates) {
			ArrayList<Integer> newR = new ArrayList<Integer>(R);
			newR.add(v);
			ArrayList<Integer> newP = new ArrayList<Integer>(P);
			newP.retainAll(neighborLists[v]);
			ArrayList<Integer> newX = new ArrayList<Integer>(X);
			newX.retainAll(neighborLists[v]);
			bronKerbosch(newR, newP, newX, neighborLists, cliques);
			P.remove(Integer.valueOf(v));
			X.add(v);
		}
	}

	/**
	 * mine the maximal cliques of the graph, write them (one comma-separated clique per line) and their binary matrix
	 * (one line per clique, one 0/1 value per dimension that has a neighbour)
	 * @return number of cliques, number of dimensions that have a neighbour
	 */
	public static ArrayList<Integer> FindCliques(int numDims, String graphFileInput, String cliqueFileOutput, String binaryFileOutput) throws Exception {
		GraphAndDegree g = loadGraph(numDims, graphFileInput);
		ArrayList<Integer> order = degeneracyOrder(numDims, g);
		int[] positions = new int[numDims];
		for (int i = 0; i < numDims; i++) {
			positions[order.get(i)] = i;
		}

		ArrayList<ArrayList<Integer>> cliques = new ArrayList<ArrayList<Integer>>();
		for (int v : order) {
			if (g.isoVertices.contains(v)) {
				continue; // isolated dimensions form no clique
			}
			ArrayList<Integer> R = new ArrayList<Integer>();
			R.add(v);
			ArrayList<Integer> P = new ArrayList<Integer>();
			ArrayList<Integer> X = new ArrayList<Integer>();
			for (int w : g.neighborLists[v]) {
				if (positions[w] > positions[v]) {
					P.add(w);
				} else {
					X.add(w);
				}
			}
			bronKerbosch(R, P, X, g.neighborLists, cliques);
		}

		int numCliques = cliques.size();
		BufferedWriter writerClique = new BufferedWriter(new FileWriter(new File(cliqueFileOutput)));
		BufferedWriter writerBinary = new BufferedWriter(new FileWriter(new File(binaryFileOutput)));
		for (int cid = 0; cid < numCliques; cid++) {
			ArrayList<Integer> clique = cliques.get(cid);
			for (int j = 0; j < clique.size(); j++) {
				if (j == 0) {
					writerClique.write(Integer.toString(clique.get(j)));
				} else {
					writerClique.write("," + Integer.toString(clique.get(j)));
				}
			}

			boolean first = true;
			for (int dim = 0; dim < numDims; dim++) {
				if (g.isoVertices.contains(dim)) {
					continue;
				}
				if (!first) {
					writerBinary.write(" ");
				}
				writerBinary.write(clique.contains(dim) ? "1" : "0");
				first = false;
			}

			if (cid != numCliques - 1) {
				writerClique.newLine();
				writerBinary.newLine();
			}
		}
		writerClique.flush();
		writerClique.close();
		writerBinary.flush();
		writerBinary.close();

		ArrayList<Integer> ret = new ArrayList<Integer>();
		ret.add(numCliques);
		ret.add(g.count);
		return ret;
	}
}
