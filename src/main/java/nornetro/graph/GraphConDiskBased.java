/*
 * Builds a graph over the data's dimensions, linking each dimension to the others whose pair score
 * ranks among the top topK. computeDataStatistics, through readInputData, loads the input once,
 * writes each column to <dim>.dat and per-point rank statistics to <dim>.txt under
 * Constants.FILE_TMP_OUTPUT, and orders all dimension pairs by absolute Pearson correlation.
 * constructGraph walks those pairs from the end of that order and reloads both dimensions through
 * loadData and loadStatistics. It drops a pair when an estimate falls below the current top-K
 * cutoff, and otherwise computes the pair's exact score. The kept scores decide which pairs are
 * written as edges.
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

public class GraphConDiskBased {

	/**
	 * read input data and write each dimension to its own temporary file
	 *
	 * @param numPoints: the number of data points
	 * @param numDims: number of dimensions
	 * @param fileInput: input file name
	 * @param delimiter: field delimiter
	 * @param data: the input data
	 * @param means: the means of each dimensions
	 *
	 * @throws Exception
	 * */
	public static void readInputData(final int numPoints, final int numDims, final String fileInput,
			final String delimiter, double[][] data, double[] means) throws Exception {

		// Expects at least numPoints lines, each with at least numDims fields; fewer makes
		// nextLine or the array access throw.
		Scanner scanner = new Scanner(new FileInputStream(fileInput));
		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		BufferedWriter writer = null;

		String[] vals = null;

		for(int i = 0; i < numPoints; i++){
			String s = scanner.nextLine();

			// data preparation
			vals = s.split(delimiter);
			for(int j = 0; j < numDims; j++){
				data[i][j] = Double.parseDouble(vals[j]);
				// means must arrive zeroed because this only adds; dividing each value by
				// numPoints yields the mean without a second pass.
				means[j] += data[i][j]/numPoints;
			}
		}

		// Each column goes to <dim>.dat, one value per line with no newline after the last, which
		// is the layout loadData reads back.
		for (int i = 0; i < numDims; i++){

			writer = new BufferedWriter(new FileWriter(new File(tmpFolder + File.separator + Integer.toString(i) + ".dat")));

			for( int j = 0; j < numPoints; j++ ){
				writer.write( Double.toString(data[j][i]) );
				if (j != numPoints-1){
					writer.newLine();
				}
			}

			writer.flush();
			writer.close();
		}

		scanner.close();
	}

	/**
	 * compute some statistics of the data and write them per dimension to temporary files
	 *
	 * @param fileInput: input file name
	 * @param sumDims: the sums of each dimension
	 * @param numPoints: the number of data points
	 * @param numDims: number of dimensions
	 * @param maxValue: maximum value among all points and dimensions
	 * @param means: the means of each dimensions
	 * @param dimsos: dimension pairs sorted by correlation coefficient
	 * @param specialsums: per dimension sums used for the coefficient estimation
	 *
	 * @throws Exception
	 * */
	public static void computeDataStatistics(final String fileInput, double[] sumDims, final int numPoints, final int numDims, final double maxValue,
			double[] means, SortedObject[] dimsos, double[] specialsums) throws Exception {

		double[][] data = new double[numPoints][numDims];
		readInputData(numPoints, numDims, fileInput, Constants.FIELD_DELIMITER, data, means);

		// Columns 0, 1 and 3 are indexed by point: its 1-based sorted rank, rank times value plus
		// the sum of values sorted after it, and the same with squared distances from maxValue.
		// Column 2 is indexed by row and lists point indices from the last sorted position to the
		// first.
		double[][] stats = new double[numPoints][4];	// store statistics: now we store 4 statistics
		SortedObject[] sortedObjects = new SortedObject[numPoints];
		SortedObjectComparator comparator = new SortedObjectComparator();

		double sum = 0;
		double sumsquare = 0;
		double[] stds = new double[numDims];
		double[][] coefs = new double[numDims][];

		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		BufferedWriter writer = null;

		for(int i = 0; i < numDims; i++){

			// Upper-triangle layout used throughout: pair (i, k) with k > i lives at
			// coefs[i][k-i-1], so with 4 dimensions pair (1,3) is coefs[1][1].
			coefs[i] = new double[numDims-i-1];

			sumDims[i] = sum = 0.0;
			stds[i] = 0;
			specialsums[i] = 0;

			for(int j = 0; j < numPoints; j++){
				sumDims[i] += data[j][i];
				// sortedObjects is reused across dimensions, and sorting moves entries, so index
				// and value are both reset.
				if(sortedObjects[j] == null){
					sortedObjects[j] = new SortedObject(j, data[j][i]);
				}
				else{
					sortedObjects[j].index = j;
					sortedObjects[j].value = data[j][i];
				}

				// Sum of squared deviations, not a standard deviation; its square root in the
				// correlation below cancels the 1/n factors.
				stds[i] += (data[j][i]-means[i])*(data[j][i]-means[i]);
			}

			/** sort data increasingly */
			Arrays.sort(sortedObjects, comparator);

			sum = 0.0;
			sumsquare = 0.0;
			// Walking from last to first keeps sum and sumsquare as totals over positions after j.
			// With sorted values 1,3,5, column 1 becomes 3*5=15, then 2*3+5=11, then 1*1+8=9.
			for( int j = numPoints-1; j >= 0; j-- ){
				stats[sortedObjects[j].index][0] = j+1;
				stats[sortedObjects[j].index][1] = sum + (j+1)*sortedObjects[j].value;
				stats[numPoints-1-j][2] = sortedObjects[j].index;
				stats[sortedObjects[j].index][3] = sumsquare + (j+1)*(maxValue - sortedObjects[j].value)*(maxValue - sortedObjects[j].value);
				sum += sortedObjects[j].value;
				sumsquare += ((maxValue - sortedObjects[j].value)*(maxValue - sortedObjects[j].value));

				for (int k = i+1; k < numDims; k++){
					// Covariance numerator; using the loop counter j instead of the sorted index
					// is harmless because every point is visited once.
					coefs[i][k-i-1] += (data[j][i]-means[i])*(data[j][k]-means[k]);
				}

				// constructGraph's first bound multiplies these per-dimension totals for a pair.
				specialsums[i] += (maxValue*numPoints-stats[sortedObjects[j].index][1]);
			}

			// output sorted info
			writer = new BufferedWriter(new FileWriter(new File(tmpFolder + File.separator + Integer.toString(i) + ".txt")));
			// Four space-separated numbers per row in row order, matching the split(" ") in
			// loadStatistics.
			for(int j = 0; j < numPoints; j++){
				for( int k = 0; k < 4; k++)
				{
					if(k == 0)
						writer.write(Double.toString(stats[j][k]));
					else
						writer.write(" " + Double.toString(stats[j][k]));
				}
				if ( j != numPoints-1 ){
					writer.newLine();
				}
			}

			writer.flush();
			writer.close();
		}

		int count = 0;
		for(int i = 0; i < numDims; i++){
			for(int j = i+1; j < numDims; j++){
				// A constant dimension scores 0 instead of dividing by zero; these correlations
				// only order dimsos.
				if(stds[i] == 0 || stds[j] == 0)
					coefs[i][j-i-1] = 0;
				else
					coefs[i][j-i-1] = Math.abs(coefs[i][j-i-1]/Math.sqrt(stds[i]*stds[j]));

				// dimsos needs numDims*(numDims-1)/2 slots; each entry keeps the smaller dimension
				// in index and the larger in index2.
				dimsos[count++] = new SortedObject(i, j, coefs[i][j-i-1]);
			}
		}

		Arrays.sort(dimsos, comparator);
	}

	/**
	 * Reads the first numPoints lines of <dim>.dat into dt, which must hold numPoints entries.
	 */
	public static void loadData(final int numPoints, final int dim, final String tmpFolder, double[] dt) throws Exception {

		Scanner scanner = new Scanner(new FileInputStream(tmpFolder + File.separator + Integer.toString(dim) + ".dat"));
		for(int i = 0; i < numPoints; i++){
			String s = scanner.nextLine();
			dt[i] = Double.parseDouble(s);
		}
		scanner.close();
	}

	/**
	 * stats must be numPoints by 4; rows keep the mixed point/row indexing of the stats columns.
	 */
	public static void loadStatistics(final int numPoints, final int dim, final String tmpFolder, double[][] stats) throws Exception {

		Scanner scanner = new Scanner(new FileInputStream(tmpFolder + File.separator + Integer.toString(dim) + ".txt"));
		String[] vals = null;
		for(int i = 0; i < numPoints; i++){
			String s = scanner.nextLine();
			vals = s.split(" ");
			for(int j = 0; j < 4; j++){
				stats[i][j] = Double.parseDouble(vals[j]);
			}
		}
		scanner.close();
	}

	public static void constructGraph(final String fileInput, final int numPoints, final int numDims, final double minVal,
			final double maxVal, final int topK, final String graphFileOutput)
					throws Exception{

		double[] sumDims = new double[numDims];
		double[] specialsums = new double[numDims];
		double[] means = new double[numDims];
		SortedObject[] dimsos = new SortedObject[numDims*(numDims-1)/2];

		System.out.println("read input data...");

		computeDataStatistics(fileInput, sumDims, numPoints, numDims, maxVal, means, dimsos, specialsums);

		System.out.println("end input data...");

		double[][] stats1 = new double[numPoints][4];
		double[][] stats2 = new double[numPoints][4];
		double[] dt1 = new double[numPoints];
		double[] dt2 = new double[numPoints];

		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		// Holds the new pair scores, separate from the correlations in computeDataStatistics; rows
		// are allocated lazily in the same triangle layout.
		double[][] coefs = new double[numDims][];
		int numDimsLess = numDims - 1;

		ArrayList<Double> topValues = new ArrayList<Double>();
		int numTopValues = 0, pos = 0, start, end;
		boolean found = false;

		// Until topK scores are collected the cutoff stays at -Double.MAX_VALUE, so nothing is
		// pruned before then.
		double cutoff = -Double.MAX_VALUE;
		double estimatecoeff;
		double sd, sd2, x1, x5, x6, x7, x8, x2, x3, x4;
		ArrayList<Double> vals = new ArrayList<Double>();
		int tmpindex, tmpindex2,size;
		double tmpcoeff1, tmpcoeff2, estimatecoeff2, estimatecoeff3;

		int countprunes=0, prune1=0, prune2=0, prune3=0, prune4=0, countunchanged = 0;
		// The loop stops once Constants.MAX_UNCHANGED consecutive pairs leave the top list
		// unchanged; pairs never visited keep score 0.
		for(int i = dimsos.length-1; i >= 0; i--){

			int dim1 = dimsos[i].index;
			loadStatistics(numPoints, dim1, tmpFolder, stats1);
			loadData(numPoints, dim1, tmpFolder, dt1);

			int dim2 = dimsos[i].index2;
			loadStatistics(numPoints, dim2, tmpFolder, stats2);
			loadData(numPoints, dim2, tmpFolder, dt2);

			if(coefs[dim1] == null){
				coefs[dim1] = new double[numDims-dim1-1];
			}

			// Bound built from per-dimension sums only, so a pair failing it costs just the file
			// loads.
			estimatecoeff = (numPoints-2)*(numPoints*maxVal-sumDims[dim1])*(numPoints*maxVal-sumDims[dim2])
					+ (1.0/((double)numPoints*numPoints))*specialsums[dim1]*specialsums[dim2];
			if(estimatecoeff < cutoff){
				countprunes++;
				prune1++;
				coefs[dim1][dim2-dim1-1] = -Double.MAX_VALUE;
				vals.clear();
				System.out.println("prune " + countprunes + " times");
				/** stop loop if the number of consecutive loops in which the result is not changed reaches a threshold */
				countunchanged++;
				// Pruned pairs extend the unchanged streak just as scored pairs that miss the top
				// list do.
				if(countunchanged == Constants.MAX_UNCHANGED){
					break;
				}
				continue;
			}
			else{
				sd = sumDims[dim2];
				sd2 = sumDims[dim1];
				x1 = x5 = x6 = x7 = x8 = x2 = x3 = x4 = 0.0;

				vals.clear();
				// tmpcount walks column 2, so tmpindex visits points in dim1's reversed sorted
				// order and tmpindex2 in dim2's.
				for(int tmpcount = 0; tmpcount < numPoints; tmpcount++){
					tmpindex = (int)stats1[tmpcount][2];
					tmpindex2 = (int)stats2[tmpcount][2];

					// sd becomes the dim2 sum over points not yet visited in dim1's order, which
					// x1 weighs against the current point's rank.
					sd -= dt2[tmpindex];
					sd2 -= dt1[tmpindex2];

					x1 += (maxVal-dt1[tmpindex])*(maxVal*(stats1[tmpindex][0]-1)-sd);
					// x5 and x8 both sum (maxVal - x)(maxVal - y) over every point, only in
					// different orders.
					x5 += (maxVal-dt1[tmpindex])*(maxVal-dt2[tmpindex]);
					x6 += Math.sqrt(stats1[tmpindex][3]*stats2[tmpindex][3]);
					x7 += (maxVal-dt2[tmpindex2])*(maxVal*(stats2[tmpindex2][0]-1)-sd2);
					x8 += (maxVal-dt2[tmpindex2])*(maxVal-dt1[tmpindex2]);
					x2 += (maxVal*numPoints-stats1[tmpindex][1])*(maxVal*numPoints-stats2[tmpindex][1]);

					x3 += (maxVal*numPoints-stats1[tmpindex][1]);
					x4 += (maxVal*numPoints-stats2[tmpindex][1]);

					// vals lists dim2 values in dim2's column-2 order; the exact pass searches and
					// shrinks it.
					vals.add(dt2[(int)stats2[tmpcount][2]]);
				}

				// These two terms are shared by the three estimates and the exact score, which
				// differ only in their leading terms.
				tmpcoeff1 = 2*x2/numPoints;
				tmpcoeff2 = ((x3/numPoints)*(x4/numPoints));
				estimatecoeff = x1*2+x5-tmpcoeff1+tmpcoeff2;
				estimatecoeff2 = x6-tmpcoeff1+tmpcoeff2;
				estimatecoeff3 = x7*2+x8-tmpcoeff1+tmpcoeff2;

				// A negative estimate aborts the whole run.
				if((estimatecoeff < 0) || (estimatecoeff2 < 0) || (estimatecoeff3 < 0)){
					System.out.println(estimatecoeff + " --- " + estimatecoeff2 + " --- " + estimatecoeff3);
					throw new Exception("wrong coefficient estimation");
				}

				if(!((estimatecoeff < cutoff) || (estimatecoeff2 < cutoff) || (estimatecoeff3 < cutoff))){
					x1 = 0.0;
					sd = sumDims[dim2];

					// For each point p in dim1's order, vals holds dim2 values of points not yet
					// processed; both branches add (maxVal - dt1[p]) times the sum of (maxVal - v)
					// over entries before p's match, scanning from the end the median test picks.
					for(int j = 0; j < numPoints; j++){
						tmpindex = (int)stats1[j][2];
						size = vals.size();
						pos = -1;
						double sum;
						if(dt2[tmpindex] > vals.get((size-1)/2)){
							sum = 0.0;
							for(int l = 0; l < size; l++){
								// The Double is unboxed, so this is a numeric comparison; among
								// duplicates the first match in scan direction wins, and a value
								// with no match throws.
								if(vals.get(l) == dt2[tmpindex]){
									pos = l;
									break;
								}
								x1 += (maxVal-dt1[tmpindex])*(maxVal-vals.get(l));
							}
							
							if(pos == -1){
								throw new Exception("something wrong...");
							}
						}
						else{
							
							sum = 0.0;
							for(int l = size-1; l >= 0; l--){
								if(vals.get(l) == dt2[tmpindex]){
									pos = l;
									break;
								}
								sum += vals.get(l);
							}
							
							if(pos == -1){
								throw new Exception("something wrong...");
							}
							// sd minus the entries after pos and p's own value is the sum before
							// pos. Example: vals 5,3,1, value 3 scanned from the back gives sum=1,
							// pos=1, sd=9, so 1*maxVal-9+1+3 = maxVal-5 = (maxVal-5).
							x1 += (maxVal-dt1[tmpindex])*(pos*maxVal-sd+sum+dt2[tmpindex]);
						}

						// Entries after the match use p's own dim2 value; vals.size() is still the
						// size before the removal below.
						x1 += (vals.size()-pos-1)*(maxVal-dt1[tmpindex])*(maxVal-dt2[tmpindex]);

						// Removing p keeps vals and sd in step with the points still to come.
						vals.remove(pos);
						sd -= dt2[tmpindex];
					}

					coefs[dim1][dim2-dim1-1] = x1*2+x5-tmpcoeff1+tmpcoeff2;

					if(coefs[dim1][dim2-dim1-1] < 0) coefs[dim1][dim2-dim1-1] = 0;

					numTopValues = topValues.size();
					// topValues stays in descending order with at most topK entries; a score
					// enters while the list is short or when it beats the smallest kept score.
					if((numTopValues < topK) || ((numTopValues == topK) && (coefs[dim1][dim2-dim1-1] > cutoff))){

						countunchanged = 0;

						/** insert a new top value into the array list */
						numTopValues = topValues.size();
						// Binary search moving left when the score is larger: list 0.9,0.5 with
						// score 0.7 ends at start=1, giving 0.9,0.7,0.5.
						start = 0;
						end = numTopValues - 1;
						found = false;
						pos = numTopValues;
						while (end >= start)
						{
							pos = (end+start)/2;
							if (coefs[dim1][dim2-dim1-1] > topValues.get(pos))
								end = pos-1;
							else
								if (coefs[dim1][dim2-dim1-1] < topValues.get(pos))
									start = pos+1;
								else
								{
									found = true;
									break;
								}
						}

						if (!found)
							pos = start;

						topValues.add(pos, coefs[dim1][dim2-dim1-1]);

						numTopValues++;
						if(numTopValues > topK){
							for(pos = numTopValues - 1; pos >= topK; pos--){
								topValues.remove(pos);
							}
						}
						numTopValues = topValues.size();
						// Once the list is full, the cutoff becomes its smallest score, which
						// enables pruning.
						if(numTopValues == topK){
							cutoff = topValues.get(topK-1);
						}
					}
					else{
						countunchanged++;
						if(countunchanged == Constants.MAX_UNCHANGED){
							break;
						}
					}

					System.out.println(cutoff);
					System.out.println("--------" + i + "--------");
				}
				else{
					
					// Records which estimate rejected the pair, checking first, second, then
					// third.
					if(estimatecoeff < cutoff){
						prune2++;
					}else
						if(estimatecoeff2 < cutoff){
							prune3++;
						}else
							prune4++;
					
					countprunes++;
					coefs[dim1][dim2-dim1-1] = -Double.MAX_VALUE;
					vals.clear();
					System.out.println("prune " + countprunes + " times");
					countunchanged++;
					if(countunchanged == Constants.MAX_UNCHANGED){
						break;
					}
					continue;
				}
			}
		}
		
		System.out.println("prune " + countprunes + " times");
		
		System.out.println("prune1 = " + prune1);
		System.out.println("prune2 = " + prune2);
		System.out.println("prune3 = " + prune3);
		System.out.println("prune4 = " + prune4);

		// Needs at least one scored pair, since get on an empty list throws.
		cutoff = topValues.get(topValues.size()-1);
		for(int i = 0; i < numDimsLess; i++){
			if(coefs[i] == null){
				coefs[i] = new double[numDims-i-1];
			}
			for(int j = i+1; j < numDims; j++){
				// Scores equal to the cutoff also become edges, so ties can give more than topK;
				// pruned pairs hold -Double.MAX_VALUE and become 0.
				if(coefs[i][j-i-1] >= cutoff){
					coefs[i][j-i-1] = 1;
				}
				else{
					coefs[i][j-i-1] = 0;
				}
			}
		}

		// Line i lists each dimension linked to i followed by a space, reading the triangle from
		// whichever side stores the pair; every line ends with a newline.
		BufferedWriter writerGraph = new BufferedWriter(new FileWriter(new File(graphFileOutput)));
		for(int i = 0; i < numDims; i++){
			for(int j = 0; j < numDims; j++){
				if(j > i){
					if(coefs[i][j-i-1] == 1) writerGraph.write(j + " ");
				}else
					if(j < i){
						if(coefs[j][i-j-1] == 1) writerGraph.write(j + " ");
					}
			}
			writerGraph.newLine();
		}

		writerGraph.flush();
		writerGraph.close();
	}
}
