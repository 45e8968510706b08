/*
 * Builds a graph over the columns (dimensions) of a numeric data file, linking pairs of dimensions
 * whose sketch-based score ranks among the topK largest. computeDataStatistics reads the data and
 * writes each column to a .dat file. It draws random ±1 rows and, per dimension, writes a sketch
 * file and a statistics file; it also computes an absolute Pearson coefficient per pair, which
 * only sets the order in which pairs are visited. constructGraph reloads those files through
 * loadData and loadStatistics, skips pairs using bounds built from the statistics, estimates the
 * rest from the sketches and keeps a descending top-k list. All intermediate files sit in
 * Constants.FILE_TMP_OUTPUT and are named by dimension index, so both phases depend on that
 * folder.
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
 * construct correlated pair graph
 */
public class GraphConSketch {
	/**
	 * read data from file
	 * @param numPoints
	 * @param numDims
	 * @param fileInput
	 * @param delimiter
	 * @param data
	 * @param means
	 * @throws Exception
	 */
	public static void readInputData(final int numPoints, final int numDims, final String fileInput, final String delimiter, final double[][] data, final double[] means) throws Exception {
		// Only the first numPoints lines are read; each needs at least numDims fields after
		// splitting, and extra fields are ignored. means is accumulated with +=, so the caller
		// must pass it zeroed; adding each value divided by numPoints yields the mean in one pass.
		final Scanner scanner = new Scanner(new FileInputStream(fileInput));
		final String tmpFolder = Constants.FILE_TMP_OUTPUT;
		BufferedWriter writer = null;
		String[] vals = null;
		for (int i = 0; i < numPoints; i++) {
			String s = scanner.nextLine();
			vals = s.split(delimiter);
			for (int j = 0; j < numDims; j++) {
				data[i][j] = Double.parseDouble(vals[j]);
				means[j] += data[i][j] / numPoints;
			}
		}
		
		// One file per column, j.dat, one value per line with no trailing newline; loadData reads
		// these back by dimension index.
		for (int j = 0; j < numDims; j++) {
			writer = new BufferedWriter(new FileWriter(new File(tmpFolder + File.separator + Integer.toString(j) + ".dat")));
			for (int i = 0; i < numPoints; i++) {
				writer.write(Double.toString(data[i][j]));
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
	 * create a file (file name as fileOutput) that contains s1*s2 vectors (+1/-1) with length numPoints each
	 * 
	 * @param numPoints
	 * @param s1
	 * @param s2
	 * @param fileOutput
	 * @return
	 * @throws Exception
	 */
	public static int[] createRandomVectors(final int numPoints, final int s1, final int s2, final String fileOutput) throws Exception {
		// Each of the s1*s2 lines holds numPoints tokens, "+1 " or "-1 ", equally likely since
		// nextInt(end - start + 1) returns 0 or 1. Lines go i over s2 outermost, j over s1 inside,
		// so line i*s1+j matches sumVectors[i*s1+j], that line's sign total; tokens +1 -1 +1 give
		// 1. Readers must consume lines in this order.
		final BufferedWriter writer = new BufferedWriter(new FileWriter(new File(fileOutput)));
		final Random rand = new Random();
		int start = 0;
		int end = 1;

		int sumVectors[] = new int[s1 * s2];
		for (int i = 0; i < s2; i++) {
			for (int j = 0; j < s1; j++) {
				int tmpPos = i * s1 + j;
				sumVectors[tmpPos] = 0;
				for (int pid = 0; pid < numPoints; pid++) {
					double val = start + rand.nextInt(end - start + 1);
					if (val == 0) {
						writer.write("+1 ");
						sumVectors[tmpPos]++;
					} else if (val == 1) {
						writer.write("-1 ");
						sumVectors[tmpPos]--;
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
	 * compute attributes statistics for sketch estimation 
	 * @param fileInput
	 * @param numPoints
	 * @param numDims
	 * @param maxAtt
	 * @param means
	 * @param dimsos
	 * @param vectorFile file path to save sketch vectors
	 * @param s1
	 * @param s2
	 * @param sumDims
	 * @throws Exception
	 */
	public static void computeDataStatistics(final String fileInput, final int numPoints, final int numDims, final double maxAtt, final double[] means, final SortedObject[] dimsos,
			final String vectorFile, final int s1, final int s2, final double[] sumDims) throws Exception {
		/**
		 * read data create sketch vectors 
		 */
		double[][] data = new double[numPoints][numDims];
		// sumVectors gives each random line's sign total, which seeds the running sketch below.
		readInputData(numPoints, numDims, fileInput, Constants.FIELD_DELIMITER, data, means);
		int[] sumVectors = createRandomVectors(numPoints, s1, s2, vectorFile);

		/**
		 * per point statistics:
		 * 0 position in the sorted order
		 * 1 sum of sorted values used for the estimation
		 * 2 point id at a sorted position
		 * 3 sum of squared distances to the maximum value
		 */
		double[][] stats = new double[numPoints][4];
		// sos is reused across dimensions: entries are overwritten with the current column before
		// each sort, so after sorting sos[k] pairs a sorted position with the point id it came
		// from.
		SortedObject sos[] = new SortedObject[numPoints];
		SortedObjectComparator comparator = new SortedObjectComparator();
		// stds holds sums of squared deviations, not standard deviations; dividing by
		// sqrt(stds[d1]*stds[d2]) later cancels the missing 1/n factors, so the result is still
		// the Pearson coefficient.
		double[] stds = new double[numDims];
		double[][] coefs = new double[numDims][];

		// sketch computed in one pass
		// read random vectors from file

		final String tmpFolder = Constants.FILE_TMP_OUTPUT;
		BufferedWriter writer = null;
		for (int d = 0; d < numDims; d++) {
			// The vector file is reopened for every dimension, so each dimension reads the same
			// random lines in the same order; constructGraph relies on this to multiply two
			// dimensions' sketch lines line by line.
			Scanner scanner = new Scanner(new FileInputStream(vectorFile));
			coefs[d] = new double[numDims - d - 1];
			sumDims[d] = 0;
			stds[d] = 0;
			for (int pid = 0; pid < numPoints; pid++) {
				sumDims[d] += data[pid][d];
				if (sos[pid] == null) {
					sos[pid] = new SortedObject(pid, data[pid][d]);
				} else {
					sos[pid].index = pid;
					sos[pid].value = data[pid][d];
				}
				stds[d] += (data[pid][d] - means[d]) * (data[pid][d] - means[d]);
			}
			// SortedObjectComparator sets the order; positions are then counted from the end,
			// since the loop below walks index from numPoints-1 down to 0.
			Arrays.sort(sos, comparator);

			double sumActual = 0;
			double sumsquare = 0;
			writer = new BufferedWriter(new FileWriter(new File(tmpFolder + File.separator + Integer.toString(d) + "Sketch.txt")));
			for (int i = 0; i < s2; i++) {
				for (int j = 0; j < s1; j++) {
					// read
					String[] sVector = scanner.nextLine().split(" ");
					int tmpPos = i * s1 + j;
					int tmpVectorSum = sumVectors[tmpPos];
					double sum = 0;
					// sum holds the signed distances maxAtt - value of positions already passed,
					// and tmpVectorSum the sign total of positions not yet passed, the current one
					// included. Example, maxAtt 5, positions 0..2 with values 1,2,3 and signs
					// +1,-1,+1 (total 1): position 2 gives 0+1*2=2, then sum 2, total 0; position
					// 1 gives 2+0*3=2, then sum -1, total 1; position 0 gives -1+1*4=3. The k-th
					// value on a line belongs to sorted position numPoints-1-k.
					for (int index = numPoints - 1; index >= 0; index--) {
						double sketchval = sum + tmpVectorSum * (maxAtt - sos[index].value);
						// The sign is looked up by original point id, so a point carries the same
						// sign in every dimension's sketch.
						if (sVector[sos[index].index].equals("+1")) {
							sum += maxAtt - sos[index].value;
							tmpVectorSum--;
						} else {
							sum -= maxAtt - sos[index].value;
							tmpVectorSum++;
						}
						writer.write(Double.toString(sketchval) + " ");
						if (index == 0) {
							writer.newLine();
						}

						// get stats
						if (i == 0 && j == 0) {
							// index of sorted array
							stats[sos[index].index][0] = numPoints - 1 - index;
							// sum of ascending values from start to index
							stats[sos[index].index][1] = sumActual + (index + 1) * sos[index].value;
							// pos in sorted array to pid
							// copy index (original id) into the new index
							stats[(numPoints - 1 - index)][2] = sos[index].index;
							// squares sum
							stats[sos[index].index][3] = sumsquare + (index + 1.0) * (maxAtt - sos[index].value) * (maxAtt - sos[index].value);

							// Statistics depend only on the sorted column, so they are gathered
							// during the first random line only; with s1 or s2 zero they stay
							// zero. Because the running sums are updated afterwards, column 1 is
							// the sum over later positions plus (index+1) copies of this value,
							// and column 3 likewise with squared distances to maxAtt; values 1,2,3
							// at positions 0,1,2 give column 1 of 6, 7 and 9.
							sumActual += sos[index].value;
							sumsquare += (maxAtt - sos[index].value) * (maxAtt - sos[index].value);

							// Every index from 0 to numPoints-1 is visited once here, so using
							// index as a row id still sums cross products over all rows, giving
							// the Pearson numerator of d against each later dimension.
							for (int d2 = d + 1; d2 < numDims; d2++) {
								coefs[d][d2 - d - 1] += (data[index][d] - means[d]) * (data[index][d2] - means[d2]);
							}
						}
					}
				}
			}
			writer.flush();
			writer.close();

			// write the statistics of this dimension
			writer = new BufferedWriter(new FileWriter(new File(tmpFolder + File.separator + Integer.toString(d) + ".txt")));
			// d.txt holds one line per point id with four space-separated statistics and no
			// trailing newline, the layout loadStatistics expects; only column 2 is keyed by
			// sorted position instead of point id.
			for (int pid = 0; pid < numPoints; pid++) {
				for (int val = 0; val < 4; val++) {
					if (val == 0) {
						writer.write(Double.toString(stats[pid][val]));
					} else {
						writer.write(" " + Double.toString(stats[pid][val]));
					}
				}
				if (pid != numPoints - 1) {
					writer.newLine();
				}
			}
			writer.flush();
			writer.close();
			scanner.close();
			System.out.println("sketch dim" + d);
		}

		// Pairs are enumerated d1<d2 in row order, exactly numDims*(numDims-1)/2 of them, which
		// must equal dimsos's length. A zero-variance dimension scores 0 instead of dividing by
		// zero.
		int count = 0;
		// compute and sort coefficients
		for (int d1 = 0; d1 < numDims; d1++) {
			for (int d2 = d1 + 1; d2 < numDims; d2++) {
				if (stds[d1] == 0 || stds[d2] == 0) {
					coefs[d1][d2 - d1 - 1] = 0;
				} else {
					coefs[d1][d2 - d1 - 1] = Math.abs(coefs[d1][d2 - d1 - 1] / Math.sqrt(stds[d1] * stds[d2]));
				}
				dimsos[count++] = new SortedObject(d1, d2, coefs[d1][d2 - d1 - 1]);
			}
		}
		// Only this ordering is passed on; constructGraph walks dimsos from the last entry
		// backwards and computes its own scores.
		Arrays.sort(dimsos, comparator);
	}

	/**
	 * read data (original X_i) from hard disk
	 * 
	 * @param numPoints
	 * @param dim
	 * @param tmpFolder
	 * @param dt
	 * @throws Exception
	 */
	public static void loadData(final int numPoints, final int dim, final String tmpFolder, final double[] dt) throws Exception {
		// d.dat must hold at least numPoints lines; dt is indexed by point id.
		Scanner scanner = new Scanner(new FileInputStream(tmpFolder + File.separator + Integer.toString(dim) + ".dat"));
		for (int pid = 0; pid < numPoints; pid++) {
			String s = scanner.nextLine();
			dt[pid] = Double.parseDouble(s);
		}
		scanner.close();
	}

	/**
	 * read statistics from hard disk
	 * 
	 * @param numPoints
	 * @param dim
	 * @param tmpFolder
	 * @param stats
	 * @throws Exception
	 */
	public static void loadStatistics(final int numPoints, final int dim, final String tmpFolder, final double[][] stats) throws Exception {
		// Row pid receives the four values on line pid of d.txt, so column 2 still maps sorted
		// positions to point ids.
		Scanner scanner = new Scanner(new FileInputStream(tmpFolder + File.separator + Integer.toString(dim) + ".txt"));
		String[] vals = null;
		for (int pid = 0; pid < numPoints; pid++) {
			String s = scanner.nextLine();
			vals = s.split(" ");
			for (int v = 0; v < 4; v++) {
				stats[pid][v] = Double.parseDouble(vals[v]);
			}
		}
		scanner.close();

	}

	/**
	 * vectorFile, s1 and s2 must match between the sketch-writing and sketch-reading phases,
	 * because each sketch file is read back as s1*s2 lines in the same group order.
	 */
	public static void constructGraph(final String fileInput, final int numPoints, final int numDims, final double minAtt, final double maxAtt, final int topK, final String graphFileOutput,
			final String vectorFile, final int s1, final int s2) throws Exception {

		// read input data and compute statistics
		double[] sumDims = new double[numDims];
		double means[] = new double[numDims];

		SortedObject[] dimsos = new SortedObject[numDims * (numDims - 1) / 2];
		System.out.println("read input data...");
		computeDataStatistics(fileInput, numPoints, numDims, maxAtt, means, dimsos, vectorFile, s1, s2, sumDims);
		System.out.println("end input data...");
		double[][] stats1 = new double[numPoints][4];
		double[][] stats2 = new double[numPoints][4];
		double[] dt1 = new double[numPoints];
		double[] dt2 = new double[numPoints];
		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		// Separate from the coefficients inside computeDataStatistics; rows are allocated lazily,
		// unvisited pairs keep 0 and pruned pairs get -Double.MAX_VALUE.
		double[][] coefs = new double[numDims][];
		int numDimsLess = numDims - 1;
		ArrayList<Double> topValues = new ArrayList<Double>();
		int numTopValues = 0;
		// cutoff stays at -Double.MAX_VALUE until topValues holds topK entries, so no pair is
		// pruned or rejected before then.
		double cutoff = -Double.MAX_VALUE;
		int countunchanged = 0;
		int countprunes = 0;
		int prune1 = 0;
		int prune2 = 0;
		int prune3 = 0;
		int prune4 = 0;

		double sketchVals[] = new double[s2];
		// construct graph
		for (int loop = dimsos.length - 1; loop >= 0; loop--) {

			int dim1 = dimsos[loop].index;
			loadStatistics(numPoints, dim1, tmpFolder, stats1);
			loadData(numPoints, dim1, tmpFolder, dt1);
			int dim2 = dimsos[loop].index2;
			loadStatistics(numPoints, dim2, tmpFolder, stats2);
			loadData(numPoints, dim2, tmpFolder, dt2);

			// read sketches of dim1 and dim2 from HD
			Scanner scanner1 = new Scanner(new FileInputStream(tmpFolder + File.separator + Integer.toString(dim1) + "Sketch.txt"));
			Scanner scanner2 = new Scanner(new FileInputStream(tmpFolder + File.separator + Integer.toString(dim2) + "Sketch.txt"));
			if (coefs[dim1] == null) {
				coefs[dim1] = new double[numDims - dim1 - 1];
			}

			double tmpcoeff2;
			double estimatecoeff;
			double estimatecoeff2;
			double estimatecoeff3;
			// sd1 starts as the full dim2 sum and loses each visited point's dim2 value, so after
			// step id1 it is the dim2 sum over points still ahead in dim1's sorted order; sd2
			// mirrors this for dim2's order.
			double sd1 = sumDims[dim2];
			double sd2 = sumDims[dim1];
			double acc1 = 0;
			double acc5 = 0;
			double acc6 = 0;
			double acc7 = 0;
			double acc8 = 0;
			double acc2 = 0;
			double acc3 = 0;
			double acc4 = 0;
			for (int id1 = 0; id1 < numPoints; id1++) {
				int tmpindex1 = (int) stats1[id1][2];
				int tmpindex2 = (int) stats2[id1][2];

				// O[id1]
				sd1 = sd1 - dt2[tmpindex1];
				// stats1[tmpindex1][0] maps back to id1, so numPoints - id1 - 1 counts the points
				// ahead, and maxAtt times that count minus sd1 sums maxAtt - x2 over them. acc1
				// thus sums (maxAtt - x1 of p)*(maxAtt - x2 of q) over p before q; acc5 adds each
				// point paired with itself.
				acc1 += (maxAtt - dt1[tmpindex1]) * (maxAtt * (numPoints - stats1[tmpindex1][0] - 1) - sd1);
				acc5 += (maxAtt - dt1[tmpindex1]) * (maxAtt - dt2[tmpindex1]);
				acc6 += Math.sqrt(stats1[tmpindex1][3] * stats2[tmpindex1][3]);

				// O[id2]
				sd2 = sd2 - dt1[tmpindex2];
				// acc7 and acc8 repeat acc1 and acc5 with the dimensions' roles swapped, walking
				// dim2's sorted order.
				acc7 += (maxAtt - dt2[tmpindex2]) * (maxAtt * (numPoints - stats2[tmpindex2][0] - 1) - sd2);
				acc8 += (maxAtt - dt2[tmpindex2]) * (maxAtt - dt1[tmpindex2]);

				// add coefficient
				acc2 += (maxAtt * numPoints - stats1[tmpindex1][1]) * (maxAtt * numPoints - stats2[tmpindex1][1]);
				acc3 += (maxAtt * numPoints - stats1[tmpindex1][1]);
				acc4 += (maxAtt * numPoints - stats2[tmpindex1][1]);
			}

			// Every estimate below subtracts tmpcoeff1 and adds tmpcoeff2; numPoints 2, acc2 4,
			// acc3 6, acc4 2 give tmpcoeff1 = 4 and tmpcoeff2 = 3*1 = 3.
			double tmpcoeff1 = (2.0 * acc2) / numPoints;
			tmpcoeff2 = acc3 / numPoints * (acc4 / numPoints);
			// pruning bounds
			estimatecoeff = 2 * acc1 + acc5 - tmpcoeff1 + tmpcoeff2;
			estimatecoeff2 = acc6 - tmpcoeff1 + tmpcoeff2;
			estimatecoeff3 = 2 * acc7 + acc8 - tmpcoeff1 + tmpcoeff2;

			// A negative bound stops the whole run with an exception rather than being clamped.
			if (estimatecoeff < 0 || estimatecoeff2 < 0 || estimatecoeff3 < 0) {
				System.out.println(estimatecoeff + " --- " + estimatecoeff2 + " --- " + estimatecoeff3);
				throw new Exception("wrong coefficient estimation");
			}
			// A pair is skipped when any bound is below the smallest kept score, and its sketch
			// files are closed unread. Skips count toward countunchanged; MAX_UNCHANGED
			// consecutive pairs without an insertion end the loop, leaving later pairs unvisited.
			if ((estimatecoeff < cutoff) || (estimatecoeff2 < cutoff) || (estimatecoeff3 < cutoff)) {
				scanner1.close();
				scanner2.close();
				// prune2, prune3 and prune4 record which bound fired first, checked in that order;
				// prune1 is only printed.
				if (estimatecoeff < cutoff) {
					prune2++;
				} else {
					if (estimatecoeff2 < cutoff) {
						prune3++;
					} else {
						prune4++;
					}
				}
				countprunes++;
				coefs[dim1][dim2 - dim1 - 1] = -Double.MAX_VALUE;
				System.out.println("prune " + countprunes + " times");
				countunchanged++;
				if (countunchanged == Constants.MAX_UNCHANGED) {
					break;
				}
			} else {
				// compute coefficient using sketches
				for (int i = 0; i < s2; i++) {
					sketchVals[i] = 0;
					for (int j = 0; j < s1; j++) {
						String[] sVector1 = scanner1.nextLine().split(" ");
						String[] sVector2 = scanner2.nextLine().split(" ");
						for (int id1 = 0; id1 < numPoints; id1++) {
							// Line j of group i in both files came from the same random sign line.
							// Each point's entries are read at its sorted position in each
							// dimension, products are summed over points and averaged over the
							// group's s1 lines, and each group total is made absolute.
							int tmpindex1 = (int) stats1[id1][0];
							int tmpindex2 = (int) stats2[id1][0];
							sketchVals[i] += Double.parseDouble(sVector1[tmpindex1]) * Double.parseDouble(sVector2[tmpindex2]) / s1;
						}
					}
					sketchVals[i] = Math.abs(sketchVals[i]);
				}
				scanner1.close();
				scanner2.close();
				// pick median val
				Arrays.sort(sketchVals);
				// The median of the s2 group values is taken: s2 = 5 uses sorted index (5+1)/2-1 =
				// 2, s2 = 4 averages indices 1 and 2; acc1 is reused to hold it.
				if (s2 % 2 == 1) {
					acc1 = sketchVals[(s2 + 1) / 2 - 1];
				} else {
					acc1 = (sketchVals[s2 / 2 - 1] + sketchVals[s2 / 2]) / 2;
				}
				coefs[dim1][dim2 - dim1 - 1] = acc1 - tmpcoeff1 + tmpcoeff2;

				// Clamping at 0 keeps the score comparable with the non-negative bounds of later
				// pairs.
				if (coefs[dim1][dim2 - dim1 - 1] < 0) {
					coefs[dim1][dim2 - dim1 - 1] = 0;
				}

				numTopValues = topValues.size();
				// A score enters while the list has fewer than topK entries, or when it beats the
				// cutoff; entering resets countunchanged.
				if (numTopValues < topK || ((numTopValues == topK) && (coefs[dim1][dim2 - dim1 - 1] > cutoff))) {
					countunchanged = 0;
					numTopValues = topValues.size();
					// search the list by binary search
					int start = 0;
					int end = numTopValues - 1;
					boolean found = false;
					int pos = numTopValues;
					// topValues is kept descending: a larger value moves the search left. Example
					// [0.9, 0.5, 0.3] with 0.6: pos 1 sees 0.6 > 0.5, end 0; pos 0 sees 0.6 < 0.9,
					// start 1; the search ends and 0.6 goes in at start = 1. An equal value is
					// inserted at its match.
					while (end >= start) {
						pos = (end + start) / 2;
						if (coefs[dim1][dim2 - dim1 - 1] > topValues.get(pos))
							end = pos - 1;
						else if (coefs[dim1][dim2 - dim1 - 1] < topValues.get(pos))
							start = pos + 1;
						else {
							found = true;
							break;
						}
					}
					if (found == false) {
						pos = start;
					}
					topValues.add(pos, coefs[dim1][dim2 - dim1 - 1]);
					numTopValues++;
					// The list is trimmed to topK by dropping its smallest entries, and once full
					// the cutoff becomes the last entry; the example yields [0.9, 0.6, 0.5] with
					// cutoff 0.5.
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
		}

		System.out.println("prune " + countprunes + " times");
		System.out.println("prune1 = " + prune1);
		System.out.println("prune2 = " + prune2);
		System.out.println("prune3 = " + prune3);
		System.out.println("prune4 = " + prune4);
		// topValues must hold at least one entry here, or get throws.
		cutoff = topValues.get(topValues.size() - 1);
		// construct graph
		for (int d1 = 0; d1 < numDimsLess; d1++) {
			if (coefs[d1] == null) {
				coefs[d1] = new double[numDims - d1 - 1];
			}
			for (int d2 = d1 + 1; d2 < numDims; d2++) {
				// Pruned pairs at -Double.MAX_VALUE never pass, unvisited pairs still at 0 pass
				// only when the cutoff is at most 0, and ties with the cutoff all pass, so more
				// than topK edges can result.
				if (coefs[d1][d2 - d1 - 1] >= cutoff) {
					coefs[d1][d2 - d1 - 1] = 1;
				} else {
					coefs[d1][d2 - d1 - 1] = 0;
				}
			}
		}

		// Line d1 lists every dimension linked to d1, reading the upper-triangle flags from either
		// side so links appear in both lines; an unlinked dimension still gets an empty line.
		BufferedWriter writerGraph = new BufferedWriter(new FileWriter(new File(graphFileOutput)));
		for (int d1 = 0; d1 < numDims; d1++) {
			for (int d2 = 0; d2 < numDims; d2++) {
				if (d2 > d1) {
					if (coefs[d1][d2 - d1 - 1] == 1) {
						writerGraph.write(d2 + " ");
					}
				} else if (d2 < d1) {
					if (coefs[d2][d1 - d2 - 1] == 1) {
						writerGraph.write(d2 + " ");
					}
				}
			}
			writerGraph.newLine();
		}
		writerGraph.flush();
		writerGraph.close();
	}

}
