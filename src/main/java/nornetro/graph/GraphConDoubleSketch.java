/*
 * Builds a graph over the columns (dimensions) of a delimited numeric data file, linking pairs of
 * dimensions whose sketch-based score ranks among the top K. The data is read into memory and each
 * column is copied to a temp file. For every dimension, one sketch line is written from
 * projections against two files of random ±1 vectors. Pairs are then visited in the order of their
 * sorted absolute Pearson correlations, and each pair's sketches are multiplied and combined by a
 * median of means into a score. The scan stops early after Constants.MAX_UNCHANGED pairs in a row
 * fail to enter the top K. Both vector files must hold s1*s2 lines of numPoints tokens, in the
 * same point order as the data file.
 */
package nornetro.graph;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;

import nornetro.business.Constants;

/**
 * Every member is static; methods share data only through files in Constants.FILE_TMP_OUTPUT named
 * by dimension index.
 */
public class GraphConDoubleSketch {
	/**
	 * Expects mean zero-filled on entry, since it only adds to it. On return std holds the sum of
	 * squared deviations per dimension, not a standard deviation, and each column sits in
	 * <dim>.dat, one value per line with no trailing newline. Fields past numDims on a line are
	 * ignored.
	 */
	public static void readInputData(int numPoints, int numDims, String fileInput,
			String delimiter, double[][] data, double[] mean, double[] std)
			throws Exception {
		Scanner scanner = new Scanner(new FileInputStream(fileInput));
		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		BufferedWriter writer = null;
		String[] vals = null;
		String s;
		for (int i = 0; i < numPoints; i++) {
			s = scanner.nextLine();
			vals = s.split(delimiter);
			for (int j = 0; j < numDims; j++) {
				data[i][j] = Double.parseDouble(vals[j]);
				// Dividing each value by numPoints as it is added builds the mean in one pass,
				// e.g. values 2 and 4 with numPoints 2 give 1 + 2 = 3.
				mean[j] += data[i][j] / numPoints;
			}
		}
		for (int dim = 0; dim < numDims; dim++) {
			std[dim] = 0;
			writer = new BufferedWriter(new FileWriter(new File(tmpFolder
					+ File.separator + Integer.toString(dim) + ".dat")));
			for (int i = 0; i < numPoints; i++) {
				std[dim] += (data[i][dim] - mean[dim])
						* (data[i][dim] - mean[dim]);
				writer.write(Double.toString(data[i][dim]));
				if (i != numPoints - 1) {
					writer.newLine();
				}
			}
			writer.flush();
			writer.close();
		}
		scanner.close();
	}

	/**
	 * Each of the s1*s2 lines is summed into slot i*s1+j, matching its line order. Any of the
	 * first numPoints tokens other than +1 or -1 aborts with an exception.
	 */
	public static int[] readRandomVectors(int numPoints, int s1, int s2,
			String fileInput) throws Exception {
		Scanner scanner = new Scanner(new FileInputStream(fileInput));
		int[] sumVectors = new int[s1 * s2];
		String[] vals = null;
		for (int i = 0; i < s2; i++) {
			for (int j = 0; j < s1; j++) {
				vals = scanner.nextLine().split(" ");
				int tmpPos = i * s1 + j;
				sumVectors[tmpPos] = 0;
				for (int pid = 0; pid < numPoints; pid++) {
					if (vals[pid].equals("+1")) {
						sumVectors[tmpPos] += 1;
					} else if (vals[pid].equals("-1")) {
						sumVectors[tmpPos] -= 1;
					} else {
						throw new Exception("illegal input");
					}
				}
			}
		}
		scanner.close();
		return sumVectors;
	}

	/**
	 * Writes lines in the format readRandomVectors parses, each token followed by a space;
	 * nextInt(2) yields 0 or 1, mapped to +1 and -1.
	 */
	public static int[] createRandomVectors(int numPoints, int s1, int s2,
			String fileOutput) throws Exception {
		BufferedWriter writer = new BufferedWriter(
				new FileWriter(new File(fileOutput)));
		Random random = new Random();
		int start = 0;
		int end = 1;
		int rand = 0;
		int[] sumVectors = new int[s1 * s2];
		for (int i = 0; i < s2; i++) {
			for (int j = 0; j < s1; j++) {
				int tmpPos = i * s1 + j;
				sumVectors[tmpPos] = 0;
				for (int pid = 0; pid < numPoints; pid++) {
					rand = start + random.nextInt(end - start + 1);
					if (rand == 0) {
						writer.write("+1 ");
						sumVectors[tmpPos] += 1;
					} else if (rand == 1) {
						writer.write("-1 ");
						sumVectors[tmpPos] -= 1;
					}
				}
				writer.newLine();
			}
		}
		writer.flush();
		writer.close();
		return sumVectors;
	}

	/**
	 * Returns the upper triangle of a 0/1 adjacency matrix, indexed coefs[dim1][dim2-dim1-1] for
	 * dim2 > dim1. It also fills sumDims with column totals and dimsos with every pair, so dimsos
	 * needs room for numDims*(numDims-1)/2 entries.
	 */
	public static double[][] computeDataStatistics(String fileInput, int numPoints,
			int numDims, double maxValue, int topK, SortedObject[] dimsos,
			String vectorFile1, String vectorFile2, int s1, int s2, double[] sumDims)
			throws Exception {
		double[][] data = new double[numPoints][numDims];
		double[] mean = new double[numDims];
		double[] std = new double[numDims];
		// Elapsed milliseconds spent reading files are added to Constants.MISC here and around the
		// later reads.
		long startTime = System.currentTimeMillis();
		readInputData(numPoints, numDims, fileInput, Constants.FIELD_DELIMITER, data, mean,
				std);
		int[] sumVectors1 = readRandomVectors(numPoints, s1, s2, vectorFile1);
		long endTime = System.currentTimeMillis();
		Constants.MISC += endTime - startTime;
		// sos is reused across dimensions; after a sort its slots are reassigned in place, which
		// works because every slot gets a new index and value before the next sort.
		SortedObject[] sos = new SortedObject[numPoints];
		SortedObjectComparator c = new SortedObjectComparator();
		double[][] coefs = new double[numDims][];
		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		BufferedWriter writer = null;
		for (int dim1 = 0; dim1 < numDims; dim1++) {
			// Both vector files are reopened for each dimension so the same vector pairs are
			// applied to every column.
			Scanner scanner1 = new Scanner(new FileInputStream(vectorFile1));
			Scanner scanner2 = new Scanner(new FileInputStream(vectorFile2));
			writer = new BufferedWriter(new FileWriter(new File(tmpFolder
					+ File.separator + Integer.toString(dim1) + "Sketch.txt")));
			coefs[dim1] = new double[numDims - dim1 - 1];
			sumDims[dim1] = 0;
			for (int pid = 0; pid < numPoints; pid++) {
				sumDims[dim1] += data[pid][dim1];
				if (sos[pid] == null) {
					sos[pid] = new SortedObject(pid, data[pid][dim1]);
				} else {
					sos[pid].index = pid;
					sos[pid].value = data[pid][dim1];
				}
				// Accumulates the covariance numerator with every later dimension; it is turned
				// into a correlation after this loop.
				for (int dim2 = dim1 + 1; dim2 < numDims; dim2++) {
					coefs[dim1][dim2 - dim1 - 1] += (data[pid][dim1] - mean[dim1])
							* (data[pid][dim2] - mean[dim2]);
				}
			}
			Arrays.sort(sos, c);
			double sumActual = 0;
			double term3 = 0;
			for (int i = 0; i < s2; i++) {
				for (int j = 0; j < s1; j++) {
					startTime = System.currentTimeMillis();
					String[] sVector1 = scanner1.nextLine().split(" ");
					String[] sVector2 = scanner2.nextLine().split(" ");
					endTime = System.currentTimeMillis();
					Constants.MISC += endTime - startTime;
					int tmpPos = i * s1 + j;
					double term1 = 0;
					double term2 = 0;
					int tmpVectorSum = sumVectors1[tmpPos];
					double sum = 0;
					double sumFull = 0;
					// Walking the sorted slots from last to first, sum holds the r1-weighted
					// (maxValue - value) of slots already passed, and tmpVectorSum holds the r1
					// total of slots 0..pid. So sketchval weights each passed point by its own
					// (maxValue - value) and the rest by the current one's. term1 signs these by
					// r2; term2 does the same with every r1 taken as 1.
					for (int pid = numPoints - 1; pid >= 0; pid--) {
						double sketchval = sum
								+ tmpVectorSum
								* (maxValue - sos[pid].value);
						double sketchvalFull = sumFull
								+ (pid + 1)
								* (maxValue - sos[pid].value);
						if (sVector2[sos[pid].index].equals("+1")) {
							term1 += sketchval;
							term2 += sketchvalFull;
						} else {
							term1 -= sketchval;
							term2 -= sketchvalFull;
						}
						sumFull += maxValue
								- sos[pid].value;
						if (sVector1[sos[pid].index].equals("+1")) {
							sum += maxValue
									- sos[pid].value;
							tmpVectorSum--;
						} else {
							sum -= maxValue
									- sos[pid].value;
							tmpVectorSum++;
						}
						// term3 uses all-ones weights and no vector signs, so it is computed only
						// during the first pair.
						if ((i == 0) && (j == 0)) {
							term3 += sumActual
									+ (pid + 1)
									* (maxValue - sos[pid].value);
							sumActual += maxValue
									- sos[pid].value;
						}
					}
					// A sketch line holds s1*s2 term1/term2 pairs followed by term3, so term3 sits
					// at index 2*s1*s2 when read back.
					writer.write(Double.toString(term1) + " ");
					writer.write(Double.toString(term2) + " ");
				}
			}
			writer.write(Double.toString(term3));
			System.out.println();
			scanner1.close();
			scanner2.close();
			writer.flush();
			writer.close();
			System.out.println("sketch dim" + dim1);
		}
		data = null;
		int count = 0;
		for (int dim1 = 0; dim1 < numDims; dim1++) {
			for (int dim2 = dim1 + 1; dim2 < numDims; dim2++) {
				// Since std holds sums of squares, this is the absolute Pearson correlation; a
				// constant column gives 0 instead of a division by zero.
				if ((std[dim1] != 0) && (std[dim2] != 0))
					coefs[dim1][dim2 - dim1 - 1] = Math.abs(coefs[dim1][dim2
							- dim1 - 1]
							/ Math.sqrt(std[dim1] * std[dim2]));
				else {
					coefs[dim1][dim2 - dim1 - 1] = 0;
				}
				dimsos[count++] = new SortedObject(dim1, dim2,
						coefs[dim1][dim2 - dim1 - 1]);
				// Reset to 0 so pairs the scan below never reaches stay 0 in the result.
				coefs[dim1][dim2 - dim1 - 1] = 0;
			}
		}
		Arrays.sort(dimsos, c);
		ArrayList<Double> topValues = new ArrayList<>();
		int numTopValues = 0;
		int countunchanged = 0;
		double cutoff = -Double.MAX_VALUE;
		double[] t1 = new double[s2];
		double[] t2 = new double[s2];
		for (int loop = dimsos.length - 1; loop >= 0; loop--) {
			int dim1 = dimsos[loop].index;
			startTime = System.currentTimeMillis();
			Scanner scanner1 = new Scanner(new FileInputStream(tmpFolder + File.separator
					+ Integer.toString(dim1) + "Sketch.txt"));
			String[] sumsAttr1 = scanner1.nextLine().split(" ");
			scanner1.close();
			endTime = System.currentTimeMillis();
			Constants.MISC += endTime - startTime;
			int dim2 = dimsos[loop].index2;
			startTime = System.currentTimeMillis();
			Scanner scanner2 = new Scanner(new FileInputStream(tmpFolder + File.separator
					+ Integer.toString(dim2) + "Sketch.txt"));
			String[] sumsAttr2 = scanner2.nextLine().split(" ");
			scanner2.close();
			endTime = System.currentTimeMillis();
			Constants.MISC += endTime - startTime;
			int tmpPos = 0;
			// For each of the s2 groups, t1 and t2 are the absolute mean over s1 vectors of the
			// product of the two dimensions' term1 (or term2) values; tmpPos advances twice per j
			// because the pairs are interleaved.
			for (int i = 0; i < s2; i++) {
				t1[i] = 0;
				t2[i] = 0;
				for (int j = 0; j < s1; j++) {
					t1[i] += Double.parseDouble(sumsAttr1[tmpPos])
							* Double.parseDouble(sumsAttr2[tmpPos]) / s1;
					tmpPos++;
					t2[i] += Double.parseDouble(sumsAttr1[tmpPos])
							* Double.parseDouble(sumsAttr2[tmpPos]) / s1;
					tmpPos++;
				}
				t1[i] = Math.abs(t1[i]);
				t2[i] = Math.abs(t2[i]);
			}
			Arrays.sort(t1);
			Arrays.sort(t2);
			double x1 = 0;
			double x2 = 0;
			// Median over groups: s2 = 5 picks t[2], while s2 = 4 averages t[1] and t[2].
			if (s2 % 2 == 1) {
				x1 = t1[(s2 + 1) / 2 - 1];
				x2 = t2[(s2 + 1) / 2 - 1];
			} else {
				x1 = (t1[s2 / 2 - 1] + t1[s2 / 2]) / 2.0;
				x2 = (t2[s2 / 2 - 1] + t2[s2 / 2]) / 2.0;
			}
			// Combines the medians with both exact term3 values: score = x1 - 2*x2/n +
			// (term3a/n)*(term3b/n).
			coefs[dim1][dim2 - dim1 - 1] = (x1 - 2.0 * x2 / numPoints + Double
					.parseDouble(sumsAttr1[s1 * s2 * 2])
					/ numPoints
					* (Double.parseDouble(sumsAttr2[s1 * s2 * 2]) / numPoints));
			numTopValues = topValues.size();
			// A pair enters when the list is not full or it beats the current K-th value.
			// Otherwise it counts toward the early stop, which needs MAX_UNCHANGED rejections in a
			// row.
			if ((numTopValues < topK)
					|| ((numTopValues == topK) && (coefs[dim1][dim2 - dim1 - 1] > cutoff))) {
				countunchanged = 0;
				numTopValues = topValues.size();
				int start = 0;
				int end = numTopValues - 1;
				boolean found = false;
				int pos = numTopValues;
				// Binary search on the list, which is kept in descending order. With [0.9, 0.5,
				// 0.2] and 0.6, pos 1 moves end to 0 and pos 0 moves start to 1, so 0.6 goes in at
				// 1. With topK 3, 0.2 is then dropped and the cutoff becomes 0.5.
				while (end >= start) {
					pos = (end + start) / 2;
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
				numTopValues++;
				if (numTopValues > topK) {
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
					break;
				}
			}
			System.out.println(cutoff);
			System.out.println("--------" + loop + "--------");
		}
		// Entries at or above the smallest kept score become 1, so ties with it can yield more
		// than topK edges.
		cutoff = topValues.get(topValues.size() - 1);
		for (int dim1 = 0; dim1 < numDims; dim1++) {
			if (coefs[dim1] == null) {
				coefs[dim1] = new double[numDims - dim1 - 1];
			}
			for (int dim2 = dim1 + 1; dim2 < numDims; dim2++) {
				if (coefs[dim1][dim2 - dim1 - 1] >= cutoff) {
					coefs[dim1][dim2 - dim1 - 1] = 1;
				} else {
					coefs[dim1][dim2 - dim1 - 1] = 0;
				}
			}
		}
		return coefs;
	}

	/**
	 * Reads back the column file readInputData wrote for dim into dt[0..numPoints-1].
	 */
	public static void loadData(int numPoints, int dim, String tmpFolder, double[] dt)
			throws Exception {
		Scanner scanner = new Scanner(new FileInputStream(tmpFolder + File.separator
				+ Integer.toString(dim) + ".dat"));
		String s;
		for (int pid = 0; pid < numPoints; pid++) {
			s = scanner.nextLine();
			dt[pid] = Double.parseDouble(s);
		}
		scanner.close();
	}

	/**
	 * Reads numPoints lines of <dim>.txt, taking the first four space-separated numbers of each
	 * line into stats[pid][0..3].
	 */
	public static void loadStatistics(int numPoints, int dim, String tmpFolder,
			double[][] stats) throws Exception {
		Scanner scanner = new Scanner(new FileInputStream(tmpFolder + File.separator
				+ Integer.toString(dim) + ".txt"));
		String[] vals = null;
		String s;
		for (int pid = 0; pid < numPoints; pid++) {
			s = scanner.nextLine();
			vals = s.split(" ");
			for (int v = 0; v < 4; v++)
				stats[pid][v] = Double.parseDouble(vals[v]);
		}
		scanner.close();
	}

	/**
	 * Writes an adjacency list where line dim1 names every dim2 whose pair is marked 1,
	 * space-separated with a trailing space. The upper triangle is read in both directions, so
	 * each edge appears on both of its lines, and a dimension with no edges gets an empty line.
	 */
	public static void constructGraph(String fileInput, int numPoints, int numDims,
			double minVal, double maxVal, int topK, String graphFileOutput,
			String vectorFile1, String vectorFile2, int s1, int s2)
			throws Exception {
		double[] sumDims = new double[numDims];
		SortedObject[] dimsos = new SortedObject[numDims * (numDims - 1) / 2];
		System.out.println("read input data...");
		double[][] coefs = computeDataStatistics(fileInput, numPoints, numDims, maxVal, topK,
				dimsos, vectorFile1, vectorFile2, s1, s2, sumDims);
		System.out.println("end input data...");
		BufferedWriter writerGraph = new BufferedWriter(new FileWriter(new File(
				graphFileOutput)));
		for (int dim1 = 0; dim1 < numDims; dim1++) {
			for (int dim2 = 0; dim2 < numDims; dim2++)
				if (dim2 > dim1) {
					if (coefs[dim1][dim2 - dim1 - 1] == 1) {
						writerGraph
								.write(Integer.toString(dim2) + " ");
					}
				} else if ((dim2 < dim1)
						&& (coefs[dim2][dim1 - dim2 - 1] == 1)) {
					writerGraph.write(Integer.toString(dim2) + " ");
				}
			writerGraph.newLine();
		}
		writerGraph.flush();
		writerGraph.close();
	}
}
