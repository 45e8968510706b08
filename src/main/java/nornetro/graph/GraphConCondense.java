/*
 * Builds an undirected graph over the dimensions of weighted cluster rows, linking the dimension
 * pairs whose score is among the topK largest. computeDataStatistics reads the rows and weights
 * through readInputData, which writes each dimension's values to <dim>.dat under
 * Constants.FILE_TMP_OUTPUT. It then writes per-dimension rank statistics to <dim>.txt and sorts
 * every dimension pair by absolute weighted correlation. constructGraph must run after those files
 * exist: it walks the pairs from the end of that sorted array and reloads both dimensions through
 * loadStatistics and loadData. For each pair it bounds or computes a score, keeps a descending
 * top-K list, and writes each dimension's neighbours as one line of graphFileOutput.
 */
package nornetro.graph;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import nornetro.business.Constants;

public class GraphConCondense {

	public GraphConCondense() {
		
	}
	
	/**
	 * Reads numClusters lines from each file in step: one integer weight from fileProbInput and
	 * numDims delimited values from fileInput. means must arrive zeroed, since each value is added
	 * in as weight*value/numPoints; with weights 2 and 3, values 4 and 6 and numPoints 5, the mean
	 * becomes 1.6 + 3.6 = 5.2.
	 */
	public static void readInputData(int numPoints, int numDims, int numClusters, String fileInput, String fileProbInput, String delimiter, double[][] data, int[] probs, double[] means) throws Exception {
		Scanner in = new Scanner(new FileInputStream(fileInput));
		Scanner inProb = new Scanner(new FileInputStream(fileProbInput));
		
		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		BufferedWriter writer = null;
		
		String s;
		
		String[] vals = null;
		
		for (int id = 0; id < numClusters; id++) {
			s = inProb.nextLine();
			probs[id] = Integer.parseInt(s);
			
			s = in.nextLine();
			vals = s.split(delimiter);
			
			for (int dim = 0; dim < numDims; dim++) {
				data[id][dim] = Double.parseDouble(vals[dim]);
				means[dim] += (probs[id]*data[id][dim]/numPoints);
			}
		}
		
		in.close();
		inProb.close();
		
		//write to files
		for (int dim = 0; dim < numDims; dim++) {
			// One value per cluster in row order, with no newline after the last, so loadData
			// reads back exactly numClusters lines.
			writer = new BufferedWriter(new FileWriter(new File(tmpFolder + File.separator + Integer.toString(dim) + ".dat")));
			
			for (int id = 0; id < numClusters; id++) {
				writer.write(Double.toString(data[id][dim]));
				
				if (id != numClusters - 1) {
					writer.newLine();
				}
			}
			
			writer.flush();
			writer.close();
		}
	}

	/**
	 * Fills sumDims with each dimension's weighted sum and dimsos with one entry per dimension
	 * pair, so dimsos needs numDims*(numDims-1)/2 slots. Each entry stores the lower dimension as
	 * index and the higher as index2, which constructGraph relies on when it indexes
	 * coefs[dim1][dim2 - dim1 - 1].
	 */
	public static void computeDataStatistics(String fileInput, String fileProbInput, double[] sumDims, int numPoints, int numDims, int numClusters, double maxValue, int[] probs, double[] means,
												SortedObject[] dimsos) throws Exception {
		
		double[][] data = new double[numClusters][numDims];
		readInputData(numPoints, numDims, numClusters, fileInput, fileProbInput, Constants.FIELD_DELIMITER, data, probs, means);
		
		double sum = 0;
		double sumsquare = 0;
		int num = 0;
		
		double[][] ret = new double[numClusters][4];
		// One object per cluster, reused across dimensions; sorting reorders the slots, so the
		// refill below rewrites index as well as value to make slot pid describe cluster pid
		// again.
		SortedObject[] sos = new SortedObject[numClusters];
		SortedObjectComparator c = new SortedObjectComparator();
		
		double[] stds = new double[numDims];
		// Upper triangle: row dim has one slot per higher dimension, so pair (a, b) with a < b
		// sits at coefs[a][b - a - 1].
		double[][] coefs = new double[numDims][];
		
		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		BufferedWriter writer = null;
		
		for (int dim = 0; dim < numDims; dim++) {
			coefs[dim] = new double[numDims - dim - 1];
			
			sumDims[dim] = 0;
			stds[dim] = 0;
			
			for (int pid = 0; pid < numClusters; pid++) {
				sumDims[dim] += probs[pid]*data[pid][dim];
				
				if (sos[pid] == null) {
					sos[pid] = new SortedObject(pid, data[pid][dim]);
				} else {
					sos[pid].index = pid;
					sos[pid].value = data[pid][dim];
				}
				
				// Accumulates weighted variance with no square root; the correlation step takes
				// the root of the product of two of these.
				stds[dim] += probs[pid]*(data[pid][dim] - means[dim])*(data[pid][dim] - means[dim])/numPoints;
			}
			
			Arrays.sort(sos, c);
			
			sum = 0;
			sumsquare = 0;
			num = numPoints;
			
			// Walks sorted slots from last to first; num is the weight not yet passed (current
			// included), sum and sumsquare the weighted totals already passed. Example, numPoints
			// 5, maxValue 10: A (weight 2, value 4) gets 5, 20, -, 180; then B (weight 3, value 7)
			// gets 3, 8+21=29, -, 72+27=99. Column 2 is filled by visit position, so row 0 holds
			// A's id and row 1 B's.
			for (int pid = numClusters - 1; pid >= 0; pid--) {
				ret[sos[pid].index][0] = num;
				ret[sos[pid].index][1] = sum + num*sos[pid].value;
				ret[numClusters - 1 - pid][2] = sos[pid].index;
				ret[sos[pid].index][3] = sumsquare + num*(maxValue - sos[pid].value)*(maxValue - sos[pid].value);
				
				sum = sum + probs[sos[pid].index]*sos[pid].value;
				sumsquare = sumsquare + probs[sos[pid].index]*(maxValue - sos[pid].value)*(maxValue - sos[pid].value);
				
				// Uses pid rather than sos[pid].index; every pid is visited once, so the
				// covariance sum over all clusters comes out the same.
				for (int dim1 = dim + 1; dim1 < numDims; dim1++) {
					coefs[dim][dim1 - dim - 1] += (probs[pid]*(data[pid][dim] - means[dim])*(data[pid][dim1] - means[dim1])/numPoints);
				}
				
				num = num - probs[sos[pid].index];
			}
			
			// Columns 0, 1 and 3 are in cluster order, column 2 lists cluster ids in visiting
			// order; loadStatistics reads the four space-separated values back.
			writer = new BufferedWriter(new FileWriter(new File(tmpFolder + File.separator + Integer.toString(dim) + ".txt")));
			
			for (int pid = 0; pid < numClusters; pid++) {
				for (int index = 0; index < 4; index++) {
					if (index == 0) {
						writer.write(Double.toString(ret[pid][index]));
					} else {
						writer.write(" " + Double.toString(ret[pid][index]));
					}
				}
				
				if (pid != numClusters - 1) {
					writer.newLine();
				}
			}
			
			writer.flush();
			writer.close();
		}
		
		int count = 0;
		
		for (int dim = 0; dim < numDims; dim++) {
			for (int dim1 = dim + 1; dim1 < numDims; dim1++) {
				// A zero variance leaves the correlation undefined, so the pair scores 0 instead
				// of dividing by zero.
				if (stds[dim] == 0 || stds[dim1] == 0) {
					coefs[dim][dim1 - dim - 1] = 0;
				} else {
					coefs[dim][dim1 - dim - 1] = Math.abs(coefs[dim][dim1 - dim - 1]/Math.sqrt(stds[dim]*stds[dim1]));
				}
				
				dimsos[count++] = new SortedObject(dim, dim1, coefs[dim][dim1 - dim - 1]);
			}
		}
		
		// Sorted with the same comparator as the clusters; constructGraph consumes it from the
		// last element backwards.
		Arrays.sort(dimsos, c);
	}
	
	/**
	 * numPoints is only the line count to read; constructGraph passes numClusters.
	 */
	public static void loadData(int numPoints, int dim, String tmpFolder, double[] dt) throws Exception {
		Scanner in = new Scanner(new FileInputStream(tmpFolder + File.separator + Integer.toString(dim) + ".dat"));
		String s;
		
		for (int pid = 0; pid < numPoints; pid++) {
			s = in.nextLine();
			dt[pid] = Double.parseDouble(s);
		}
		
		in.close();
	}
	
	public static void loadStatistics(int numPoints, int dim, String tmpFolder, double[][] stats) throws Exception {
		Scanner in = new Scanner(new FileInputStream(tmpFolder + File.separator + Integer.toString(dim) + ".txt"));
		
		String s;
		String[] vals = null;
		
		for (int pid = 0; pid < numPoints; pid++) {
			s = in.nextLine();
			
			vals = s.split(" ");
			
			for (int index = 0; index < 4; index++) {
				stats[pid][index] = Double.parseDouble(vals[index]);
			}
		}
		
		in.close();
	}
	
	/**
	 * Scores each pair at most once, in dimsos order from its end. cutoff stays at
	 * -Double.MAX_VALUE until topK scores are kept, so nothing is pruned before the list is full.
	 */
	public static void constructGraph(String fileInput, String fileProbInput, int numPoints, int numDims, int numClusters, double minVal, double maxVal, int topK, String graphFileOutput) throws Exception {
		double[] sumDims = new double[numDims];
		double[] means = new double[numDims];
		int[] probs = new int[numClusters];
		SortedObject[] dimsos = new SortedObject[numDims*(numDims-1)/2];
		
		System.out.println("read input data...");
		
		computeDataStatistics(fileInput, fileProbInput, sumDims, numPoints, numDims, numClusters, maxVal, probs, means, dimsos);
		
		System.out.println("end input data...");
		
		double[][] stats1 = new double[numClusters][4];
		double[][] stats2 = new double[numClusters][4];
		double[] dt1 = new double[numClusters];
		double[] dt2 = new double[numClusters];
		
		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		
		// Rows are allocated lazily; rows for dimensions never reached stay null until the
		// thresholding pass allocates them as zeros.
		double[][] coefs = new double[numDims][];
		
		int numDimsLess = numDims - 1;
		
		ArrayList<Double> topValues = new ArrayList<Double>();
		int numTopValues = 0;
		
		double sd;
		double sd2;
		double cutoff = -Double.MAX_VALUE;
		double x1 = 0;
		double x2 = 0;
		double x3 = 0;
		double x4 = 0;
		double x5 = 0;
		double x6 = 0;
		double x7 = 0;
		double x8 = 0;
		double estimatecoeff;
		double estimatecoeff2;
		double estimatecoeff3;
		
		int dim1;
		int dim2;
		
		ArrayList<Double> vals = new ArrayList<Double>();
		ArrayList<Integer> probVals = new ArrayList<Integer>();
		int tmpindex;
		int tmpindex2;
		int pos;
		int sumnumdim;
		double sum;
		int size;
		
		int countprunes = 0;
		
		int prune1 = 0;
		int prune2 = 0;
		int prune3 = 0;
		int prune4 = 0;
		
		// Counts consecutive pairs that were pruned or failed to enter the top list; reaching
		// Constants.MAX_UNCHANGED ends the scan early.
		int countunchanged = 0;
		
		for (int loop = dimsos.length - 1; loop >= 0; loop--) {
			dim1 = dimsos[loop].index;
			
			loadStatistics(numClusters, dim1, tmpFolder, stats1);
			loadData(numClusters, dim1, tmpFolder, dt1);
			
			dim2 = dimsos[loop].index2;
			
			loadStatistics(numClusters, dim2, tmpFolder, stats2);
			loadData(numClusters, dim2, tmpFolder, dt2);
			
			// dim1 is the lower dimension of each dimsos pair, so dim2 - dim1 - 1 is a valid slot.
			if (coefs[dim1] == null) {
				coefs[dim1] = new double[numDims - dim1 - 1];
			}
			
			sd = sumDims[dim2];
			sd2 = sumDims[dim1];
			x1 = 0;
			x5 = 0;
			x6 = 0;
			x7 = 0;
			x8 = 0;
			x2 = 0;
			x3 = 0;
			x4 = 0;
			
			vals.clear();
			probVals.clear();
			
			// tmpindex is the cluster at rank id1 in dim1, tmpindex2 the one at rank id1 in dim2.
			// After each step sd holds the dim2 weighted sum over clusters not yet visited in
			// dim1's order, and sd2 the dim1 sum over clusters not yet visited in dim2's order.
			for (int id1 = 0; id1 < numClusters; id1++) {
				tmpindex = (int) stats1[id1][2];
				tmpindex2 = (int) stats2[id1][2];
				
				sd -= probs[tmpindex]*dt2[tmpindex];
				sd2 -= probs[tmpindex2]*dt1[tmpindex2];
				
				x1 += probs[tmpindex]*(maxVal - dt1[tmpindex])*(maxVal*(stats1[tmpindex][0] - probs[tmpindex]) - sd);
				x5 += probs[tmpindex]*probs[tmpindex]*(maxVal - dt1[tmpindex])*(maxVal - dt2[tmpindex]);
				
				x6 += probs[tmpindex]*Math.sqrt(stats1[tmpindex][3]*stats2[tmpindex][3]);
				
				x7 += probs[tmpindex2]*(maxVal - dt2[tmpindex2])*(maxVal*(stats2[tmpindex2][0] - probs[tmpindex2]) - sd2);
				x8 += probs[tmpindex2]*probs[tmpindex2]*(maxVal - dt2[tmpindex2])*(maxVal - dt1[tmpindex2]);
				
				x2 += probs[tmpindex]*(maxVal*numPoints - stats1[tmpindex][1])*(maxVal*numPoints - stats2[tmpindex][1]);
				x3 += probs[tmpindex]*(maxVal*numPoints - stats1[tmpindex][1]);
				x4 += probs[tmpindex]*(maxVal*numPoints - stats2[tmpindex][1]);
				
				// vals and probVals list dim2 values and weights in dim2's visiting order; the
				// exact pass removes one entry per cluster.
				vals.add(dt2[(int) stats2[id1][2]]);
				probVals.add(probs[(int) stats2[id1][2]]);
			}
			
			// The three estimates share the x2, x3 and x4 terms and differ only in the leading
			// terms; any negative one is raised as an error.
			estimatecoeff = 2*x1 + x5 - 2.0/numPoints*x2 + 1.0/((double)numPoints*numPoints)*x3*x4;
			estimatecoeff2 = x6 - 2.0/numPoints*x2 + 1.0/((double)numPoints*numPoints)*x3*x4;
			estimatecoeff3 = 2*x7 + x8 - 2.0/numPoints*x2 + 1.0/((double)numPoints*numPoints)*x3*x4;
			
			if (estimatecoeff < 0 || estimatecoeff2 < 0 || estimatecoeff3 < 0) {
				throw new Exception("wrong coefficient estimation");
			}
			
			// Pruned when any estimate is below the current K-th best score; -Double.MAX_VALUE
			// makes thresholding map the slot to 0.
			if (estimatecoeff < cutoff || estimatecoeff2 < cutoff || estimatecoeff3 < cutoff) {
				//prune
				if (estimatecoeff < cutoff) {
					prune2++;
				} else if (estimatecoeff2 < cutoff) {
					prune3++;
				} else {
					prune4++;
				}
				
				countprunes++;
				coefs[dim1][dim2 - dim1 - 1]= -Double.MAX_VALUE;
				
				vals.clear();
				probVals.clear();
				
				System.out.println("prune " + countprunes + " times");
				
				countunchanged++;
				
				if (countunchanged == Constants.MAX_UNCHANGED) {
					// it has been too many times that the top values unchanged, the process should be terminated
					break;
				}
			} else {
				// Exact pass: x1 restarts at zero while x5, x2, x3 and x4 are reused. sd and
				// sumnumdim hold the dim2 weighted sum and total weight of clusters still in vals,
				// and are reduced after each removal.
				x1 = 0;
				sd = sumDims[dim2];
				sumnumdim = numPoints;
				
				for (int id1 = 0; id1 < numClusters; id1++) {
					tmpindex = (int) stats1[id1][2];
					size = vals.size();
					pos = -1;
					sum = 0;
					int tmpsumnum = 0;
					
					// Picks which end of the remaining list to scan from by comparing with its
					// middle entry. Both branches add the sum of w*(maxVal - v) over entries
					// before pos, scaled by this cluster's weight and (maxVal - dt1): the first
					// entry by entry, the second as (weight before pos)*maxVal minus (sd - sum -
					// own weighted value). Either way tmpsumnum ends as the weight of entries
					// after pos.
					if (dt2[tmpindex] > vals.get((size - 1)/2)) {
						for (int id2 = 0; id2 < size; id2++) {
							if (vals.get(id2) == dt2[tmpindex]) {
								pos = id2;
								
								break;
							}
							
							x1 += probs[tmpindex]*(maxVal - dt1[tmpindex])*probVals.get(id2)*(maxVal - vals.get(id2));
							tmpsumnum += probVals.get(id2);
						}
						tmpsumnum = sumnumdim - tmpsumnum - probs[tmpindex];
						
						if (pos == -1) {
							throw new Exception("something wrong...");
						}
					} else {
						for (int id2 = size - 1; id2 >= 0; id2--) {
							if (vals.get(id2) == dt2[tmpindex]) {
								pos = id2;
								
								break;
							}
							
							sum += probVals.get(id2)*vals.get(id2);
							tmpsumnum += probVals.get(id2);
						}
						
						if (pos == -1) {
							throw new Exception("something wrong...");
						}
						
						x1 += probs[tmpindex]*(maxVal - dt1[tmpindex])*((sumnumdim - tmpsumnum - probs[tmpindex])*maxVal - sd + sum + probs[tmpindex]*dt2[tmpindex]);
					}
					
					// Entries after pos each contribute this cluster's own (maxVal - dt2),
					// weighted by their total weight tmpsumnum.
					x1 += probs[tmpindex]*(maxVal - dt1[tmpindex])*tmpsumnum*(maxVal - dt2[tmpindex]);
					
					// Removing the matched entry keeps vals aligned with sd and sumnumdim for the
					// next cluster.
					vals.remove(pos);
					probVals.remove(pos);
					
					sd -= probs[tmpindex]*dt2[tmpindex];
					sumnumdim -= probs[tmpindex];
				}
				
				coefs[dim1][dim2 - dim1 - 1] = 2*x1 + x5 - 2.0/numPoints*x2 + 1.0/((double)numPoints*numPoints)*x3*x4;
				
				if (coefs[dim1][dim2 - dim1 - 1] < 0) {
					System.out.println(Double.toString(x1) + " --- " + Double.toString(x5) + " --- " + Double.toString(x2) + " --- " + Double.toString(x3) + " --- " + Double.toString(x4) + " --- " + Integer.toString(numClusters));
					throw new Exception("wrong coefficient computation");
				}
				
				// keep--- now handle topValues
				numTopValues = topValues.size();
				
				// Enters while fewer than topK scores are kept, or when strictly above cutoff once
				// full; a tie with cutoff stays out.
				if (numTopValues < topK || (numTopValues == topK && coefs[dim1][dim2 - dim1 - 1] > cutoff)) {
					countunchanged = 0;
					
					numTopValues = topValues.size();
					int start = 0;
					int end = numTopValues - 1;
					boolean found = false;
					pos = numTopValues;
					
					// Binary search over descending topValues. Example: [9, 5, 3], topK 3, new 6:
					// pos 1 (5) sets end 0, pos 0 (9) sets start 1, so 6 goes in at 1, giving [9,
					// 6, 5, 3], trimmed to [9, 6, 5] with cutoff 5.
					while (end >= start) {
						pos = (end + start)/2;
						
						if (coefs[dim1][dim2 - dim1 - 1] > topValues.get(pos)) {
							end = pos - 1;
						} else if (coefs[dim1][dim2 - dim1 - 1] < topValues.get(pos)) {
							start = pos + 1;
						} else {
							found = true;
							
							break;
						}
					}
					
					if (!found) {
						pos = start;
					}
					
					topValues.add(pos, coefs[dim1][dim2 - dim1 - 1]);
					
					if (++numTopValues > topK) {
						for (int i = numTopValues - 1; i >= topK; i--) {
							topValues.remove(i);
						}
					}
					
					numTopValues = topValues.size();
					
					if (numTopValues == topK) {
						cutoff = topValues.get(topK - 1);
					}
				} else {
					countunchanged++;
					
					if (countunchanged == Constants.MAX_UNCHANGED) {
						// it has been too many times that the top values unchanged, the process should be terminated
						break;
					}
				}
				
				System.out.println(cutoff);
				System.out.println("--------" + loop + "--------");
			}
		}
		
		System.out.println("prune " + countprunes + " times");
		System.out.println("prune1 = " + prune1);
		System.out.println("prune2 = " + prune2);
		System.out.println("prune3 = " + prune3);
		System.out.println("prune4 = " + prune4);
		
		// now write to a file the adjacency matrix
		cutoff = topValues.get(topValues.size() - 1);
		
		// Kept scores are nonnegative, so pruned slots become 0, and unreached pairs, left at 0,
		// become 1 only when cutoff is 0.
		for (dim1 = 0; dim1 < numDimsLess; dim1++) {
			if (coefs[dim1] == null) {
				coefs[dim1] = new double[numDims - dim1 - 1];
			}
			
			for (dim2 = dim1 + 1; dim2 < numDims; dim2++) {
				if (coefs[dim1][dim2 - dim1 - 1] >= cutoff) {
					coefs[dim1][dim2 - dim1 - 1] = 1;
				} else {
					coefs[dim1][dim2 - dim1 - 1] = 0;
				}
			}
		}
		
		BufferedWriter writerGraph = new BufferedWriter(new FileWriter(new File(graphFileOutput)));
		
		// One line per dimension listing its neighbours, each followed by a space, read from the
		// upper triangle on whichever side is lower so adjacency is symmetric; an isolated
		// dimension gets an empty line.
		for (dim1 = 0; dim1 < numDims; dim1++) {
			for (dim2 = 0; dim2 < numDims; dim2++) {
				if (dim2 > dim1) {
					if (coefs[dim1][dim2 - dim1 - 1] == 1) {
						writerGraph.write(dim2 + " ");
					}
				} else if (dim2 < dim1) {
					if (coefs[dim2][dim1 - dim2 - 1] == 1) {
						writerGraph.write(dim2 + " ");
					}
				}
			}
			
			writerGraph.newLine();
		}
		
		writerGraph.flush();
		writerGraph.close();
	}
}
