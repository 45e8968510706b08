/*
 * Reads a table of numeric points and gives every pair of dimensions a score. It also writes each
 * column and some per-point rank statistics to files under Constants.FILE_TMP_OUTPUT.
 * computeDataStatistics must run first: it creates those files, which loadData and loadStatistics
 * later read back, and it uses random ±1 sketch vectors to estimate a score for each pair.
 * constructGraph then visits the pairs in their sorted order and skips any pair for which one of
 * three cheap estimates falls below the current k-th best exact score. It computes the exact score
 * for the other pairs and writes an adjacency list that links the pairs scoring at or above the
 * final k-th best.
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

public class GraphConSketchRanking {
	
	/**
	 * Parses the first numDims fields of each of the first numPoints lines. means must arrive
	 * zeroed because each value is added as x/numPoints. Scanner.nextLine throws
	 * NoSuchElementException if the file has fewer lines.
	 */
	public static void readInputData(
			int numPoints, 
			int numDims, 
			String fileInput, 
			String delimiter, 
			double[][] data,
			double[] means) throws Exception{		
		Scanner scanner = new Scanner(new FileInputStream(fileInput));		
		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		BufferedWriter writer = null;
		String[] vals = null;

		for (int row = 0; row < numPoints; row++){
			String s = scanner.nextLine();
			vals = s.split(delimiter);
			for (int col = 0; col < numDims; col ++){
				data[row][col] = Double.parseDouble(vals[col]);				
				means[col] += data[row][col]/numPoints;
			}
		}
		for (int col = 0; col < numDims; col ++){
			// Writes one file per column, named col.dat, with one value per line and no trailing
			// newline; loadData reads these files back by the same name.
			writer = new BufferedWriter(new FileWriter(new File(tmpFolder +File.separator+ Integer.toString(col) +".dat")));
			for (int row = 0; row < numPoints; row++){
				writer.write(Double.toString(data[row][col]));
				if (row != numPoints - 1){
					writer.newLine();
				}
			}
			writer.flush();
			writer.close();
		}
		scanner.close();
	}
	
	/**
	 * Writes s1*s2 lines of numPoints tokens each; line number i*s1+j holds vector tmpPos.
	 * Returns, for each vector, its count of +1 tokens minus its count of -1 tokens, so the tokens
	 * "+1 +1 -1" give 1.
	 */
	public static int[] createRandomVectors(int numPoints, int s1, int s2, String fileOutput) throws Exception{
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File(fileOutput)));
		Random rand = new Random();
		int start = 0;
		int end = 1;
		
		int[] sumVectors = new int[s1 * s2];
		
		for (int i = 0; i < s2; i++){		
			for (int j = 0; j < s1; j++){
				int tmpPos = i * s1 + j;				
				sumVectors[tmpPos] = 0;
				for (int pid = 0; pid < numPoints; pid++){					
					// nextInt(2) yields 0 or 1 with equal chance, so every token is either +1 or
					// -1.
					double val = start + rand.nextInt(end - start + 1);
					if (val == 0){
						writer.write("+1 ");
						sumVectors[tmpPos] ++;
					}
					else if (val == 1){
						writer.write("-1 ");
						sumVectors[tmpPos] --;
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
	 * Fills sumDims with column totals, writes dim.txt statistics for every dimension, and fills
	 * dimsos, which must have length numDims*(numDims-1)/2, with one estimated score per pair,
	 * then sorts it.
	 */
	public static void computeDataStatistics(String fileInput,
			int numPoints, 
			int numDims, 
			double maxValue,
			double[] means, 
			SortedObject[] dimsos,
			String vectorFile1,
			String vectorFile2,
			int s1,
			int s2, 
			double[] sumDims) throws Exception{
		
		double[][] data = new double[numPoints][numDims];
		
		//read in original data		
		readInputData(numPoints, numDims, fileInput, Constants.FIELD_DELIMITER, data, means);
		
		//create random vectors
		int[] sumVectors1 = createRandomVectors(numPoints, s1, s2, vectorFile1);		
		// Only the signs in the second file are read below, so its returned sums are not kept.
		createRandomVectors(numPoints, s1, s2, vectorFile2);
		
		double[][] ret = new double[numPoints][4];
		SortedObject[] sos = new SortedObject[numPoints];
		SortedObjectComparator c = new SortedObjectComparator();
		double[][] coefs = new double[numDims][];
		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		BufferedWriter writer = null;
		// Slots [0, s1*s2) hold the sketch weighted by vector 1, slots [s1*s2, 2*s1*s2) hold the
		// sketch with full weights, and the last slot holds the total of column 1 of the per-point
		// statistics.
		double[][] vectorSums = new double[numDims][s1 * s2 * 2 + 1];
		
		for (int dim = 0; dim < numDims; dim++){			
			Scanner scanner1 = new Scanner(new FileInputStream(vectorFile1));
			Scanner scanner2 = new Scanner(new FileInputStream(vectorFile2));			
			coefs[dim] = new double[numDims - dim -1];
			sumDims[dim] = 0;
			//sort tuple first
			for (int pid = 0; pid < numPoints; pid ++){
				sumDims[dim] += data[pid][dim];
				// After the previous dimension's sort the array is reordered, but each slot is
				// overwritten with point pid, so every point still appears exactly once.
				if (sos[pid] == null){
					sos[pid] = new SortedObject(pid, data[pid][dim]);
				}
				else {
					sos[pid].index = pid;
					sos[pid].value = data[pid][dim];
				}
			}
			Arrays.sort(sos, c);
			
			double sumActual = 0;
			double sumsquare = 0;
			for (int i = 0; i < s2; i++){		
				for (int j = 0; j < s1; j++){
					// The scanners are reopened for each dimension, and reading lines in tmpPos
					// order matches the order in which createRandomVectors wrote them.
					String[] sVector1 = scanner1.nextLine().split(" ");
					String[] sVector2 = scanner2.nextLine().split(" ");
					int tmpPos = i * s1 + j;
					vectorSums[dim][tmpPos] = 0;
					vectorSums[dim][tmpPos + s1 * s2] = 0;
					
					int tmpVectorSum = sumVectors1[tmpPos];
					
					double sum = 0;
					double sumFull = 0;
					//comp by sketch
					for (int index = numPoints-1; index >= 0; index--){
						
						double sketchval = sum + tmpVectorSum * (maxValue - sos[index].value);
						// Example with maxValue 10 and sorted values 2, 5, 7: index 2 gives
						// 0+3*3=9, index 1 gives 3+2*5=13, and index 0 gives 8+1*8=16.
						double sketchvalFull = sumFull + (index+1) * (maxValue - sos[index].value);
						if (sVector2[sos[index].index].equals("+1")){
							vectorSums[dim][tmpPos] += sketchval;
							vectorSums[dim][tmpPos + s1 * s2] += sketchvalFull;
						}
						else{
							vectorSums[dim][tmpPos] -= sketchval;
							vectorSums[dim][tmpPos + s1 * s2] -= sketchvalFull;
						}
						
						sumFull += (maxValue - sos[index].value);
										
						if (sVector1[sos[index].index].equals("+1")){
							sum += (maxValue - sos[index].value);
							tmpVectorSum --;
						}
						else {
							sum -= (maxValue - sos[index].value);	
							tmpVectorSum ++;
						}
						
						// The per-point statistics do not depend on the vectors, so they are
						// filled only during the first vector pass.
						if (i == 0 && j==0)
						{
							ret[sos[index].index][0] = index + 1;
							ret[sos[index].index][1] = sumActual + (index + 1) * (maxValue - sos[index].value);
							
							// Row r of column 2 holds the id of the point at sorted position
							// numPoints-1-r, so reading this column from row 0 walks the sort
							// backwards.
							ret[numPoints-1-index][2] = sos[index].index; //sort
							
							ret[sos[index].index][3] = sumsquare + (index+1) * (maxValue - sos[index].value) * (maxValue - sos[index].value);
							sumActual += (maxValue - sos[index].value);
							sumsquare += (maxValue - sos[index].value) * (maxValue - sos[index].value);
							vectorSums[dim][s1 * s2 * 2] += ret[sos[index].index][1];
						}
					}					
				}	
			}
			
			//write out stats
			writer = new BufferedWriter(new FileWriter(new File(tmpFolder +File.separator+ Integer.toString(dim) +".txt")));
			for (int pid = 0; pid < numPoints; pid++){				
				for (int val = 0; val < 4; val++){
					if (val == 0)
						writer.write(Double.toString(ret[pid][val]));
					else
						writer.write(" " + Double.toString(ret[pid][val]));
				}
				if (pid != numPoints - 1)
					writer.newLine();
			}		
			writer.flush();
			writer.close();			
			
			scanner1.close();
			scanner2.close();
			
			System.out.println("sketch dim" + dim);
		}

		//compute coefficient for each dimension pair		
		int count = 0;
		// Each of the s2 groups averages s1 sketch products, and the median of the group averages
		// is taken.
		double[] t1 = new double[s2];
		double[] t2 = new double[s2];
		for (int dim1 = 0; dim1 < numDims; dim1++){
			for (int dim2 = dim1+1; dim2 < numDims; dim2++){
				for (int i = 0; i < s2; i++){
					t1[i] = 0;
					t2[i] = 0;
					for (int j = 0; j < s1; j++){
						int tmpPos = i * s1 + j;
						t1[i] += vectorSums[dim1][tmpPos] * vectorSums[dim2][tmpPos] / s1;
						t2[i] += vectorSums[dim1][tmpPos + s1 * s2] * vectorSums[dim2][tmpPos + s1 * s2] / s1;						
					}
					t1[i] = Math.abs(t1[i]); 
					t2[i] = Math.abs(t2[i]);
				}		
				Arrays.sort(t1);
				Arrays.sort(t2);
				
				double x1,x2;
				// With s2=5 the median is the sorted entry at index 2; with s2=4 it is the mean of
				// the entries at indices 1 and 2.
				if (s2%2 ==1){
					x1 = t1[(s2+1)/2-1];
					x2 = t2[(s2+1)/2-1];
				}
				else{
					x1 = (t1[s2/2-1] + t1[s2/2])/2;
					x2 = (t2[s2/2-1] + t2[s2/2])/2;
				}
				// Combines the vector-1 median, minus twice the full-weight median over numPoints,
				// with the product of the two dimensions' column-1 totals, each divided by
				// numPoints.
				coefs[dim1][dim2 -dim1 -1] = (x1 -  2 * x2 / numPoints) + 1.0*vectorSums[dim1][s1 * s2 * 2] / numPoints * (vectorSums[dim2][s1 * s2 * 2] / numPoints);
				dimsos[count++] = new SortedObject(dim1, dim2, coefs[dim1][dim2 - dim1 -1]);
			}
		}
		
		Arrays.sort(dimsos, c);
	}
	
	/**
	 * Reads back the column file written by readInputData for dimension dim.
	 */
	public static void loadData(int numPoints, int dim, String tmpFolder, double[] dt) throws Exception{
		Scanner scanner = new Scanner(new FileInputStream(tmpFolder +File.separator+ Integer.toString(dim) +".dat"));
		//read data		
		for (int pid = 0; pid < numPoints; pid++){			
			String s = scanner.nextLine();
			dt[pid] = Double.parseDouble(s);
		}
		scanner.close();
	}
	
	/**
	 * Reads back the four statistics per point written by computeDataStatistics for dimension dim.
	 */
	public static void loadStatistics(int numPoints, int dim, String tmpFolder, double[][] stats) throws Exception{
		Scanner scanner = new Scanner(new FileInputStream(tmpFolder +File.separator+ Integer.toString(dim) +".txt"));
		//read stats
		String[] vals = null;
		for (int pid = 0; pid < numPoints; pid++){
			String s = scanner.nextLine();
			vals = s.split(" ");
			for (int v = 0; v < 4; v++){
				stats[pid][v] = Double.parseDouble(vals[v]);
			}
		}
		
		scanner.close();
	}
	
	public static void constructGraph(String fileInput, 
			int numPoints, 
			int numDims, 
			double minVal,
			double maxVal, 
			int topK,  
			String graphFileOutput,
			String vectorFile1,
			String vectorFile2,
			int s1,
			int s2) throws Exception{
		
		double[] sumDims = new double[numDims];

		double[] means = new double[numDims];		
		// Holds one entry per unordered pair; for example, 4 dimensions give 6 pairs.
		SortedObject[] dimsos = new SortedObject[numDims * (numDims-1)/2];
		
		System.out.println("read input data...");
		computeDataStatistics(fileInput, numPoints, numDims, maxVal, means, dimsos, vectorFile1, vectorFile2, s1, s2, sumDims);
		System.out.println("end input data...");
		
		double[][] stats1 = new double[numPoints][4];
		double[][] stats2 = new double[numPoints][4];
		double[] dt1 = new double[numPoints];
		double[] dt2 = new double[numPoints];
		
		String tmpFolder = Constants.FILE_TMP_OUTPUT;
		
		//compute the actual degree for each pair of dimensions
		double[][] coefs = new double[numDims][];
		int numDimsLess = numDims -1;
		
		ArrayList<Double> topValues = new ArrayList<Double>();
		int numTopValues = 0;
		
		// Until topK exact scores are kept, cutoff stays at -Double.MAX_VALUE, and since
		// nonnegative estimates never fall below it, no pair is pruned before then.
		double cutoff = -Double.MAX_VALUE; //k-th largest coefficient
		
		ArrayList<Double> vals = new ArrayList<Double>(); //store remaining points
		
		int countprunes = 0;
		int prune1 = 0;
		int prune2 = 0;
		int prune3 = 0;
		int prune4 = 0;
		int countunchanged = 0;
		
		int dd1, dd2;		
		
		// Visits the pairs from the last entry of the sorted dimsos to the first.
		for (int loop = (dimsos.length - 1); loop >= 0; loop--){
			
			//load data for dim1
			dd1 = dimsos[loop].index;
			loadStatistics(numPoints, dd1, tmpFolder, stats1);
			loadData(numPoints, dd1, tmpFolder, dt1);
			
			//load data for dim2
			dd2 = dimsos[loop].index2;
			loadStatistics(numPoints, dd2, tmpFolder, stats2);
			loadData(numPoints, dd2, tmpFolder, dt2);
			
			// Rows of coefs are allocated only when one of their pairs is visited; the loop after
			// the main pass allocates any rows still missing.
			if (coefs[dd1] == null){
				coefs[dd1] = new double[numDims - dd1 -1];
			}
			
			double tmpcoeff1, tmpcoeff2;			
			double sd = sumDims[dd2];
			double sd2 = sumDims[dd1];	
			
			double x1 = 0;
			double x5 = 0;
			double x6 = 0;
			
			double x7 = 0;
			double x8 = 0;
			
			double x2 = 0;
			double x3 = 0;
			double x4 = 0;

			int tmpIndex1, tmpIndex2;
			vals.clear();
			for (int id1 = 0; id1 < numPoints; id1 ++ ){
				tmpIndex1 = (int) stats1[id1][2];
				tmpIndex2 = (int) stats2[id1][2];
				// sd is the dd2 total over the points not yet visited in dd1's reversed order.
				sd -= dt2[tmpIndex1];
				sd2 -= dt1[tmpIndex2];

				// Column 0 and column 2 come from the same sort, so rank-1 equals the number of
				// points still to visit, and M*(rank-1)-sd adds (maxVal - b) over those points.
				x1 += (maxVal - dt1[tmpIndex1]) * (maxVal * (stats1[tmpIndex1][0] - 1) - sd);
				
				x5 += (maxVal - dt1[tmpIndex1]) * (maxVal - dt2[tmpIndex1]);
				
				x6 += Math.sqrt(stats1[tmpIndex1][3] * stats2[tmpIndex1][3]);
				
				x7 += (maxVal - dt2[tmpIndex2]) * (maxVal * (stats2[tmpIndex2][0] - 1) - sd2);
				
				x8 += (maxVal - dt2[tmpIndex2]) * (maxVal - dt1[tmpIndex2]);
				
				x2 += stats1[tmpIndex1][1] * stats2[tmpIndex1][1];
				
				x3 += stats1[tmpIndex1][1];
				
				x4 += stats2[tmpIndex1][1];
				
				// vals lists the dd2 values in dd2's reversed sort order, and the exact pass
				// consumes this list.
				vals.add(dt2[(int) stats2[id1][2]]);
			}
		
			tmpcoeff1 = 2*x2/numPoints;
			tmpcoeff2 = x3/numPoints * (x4/numPoints);
			// Three estimates share the same correction terms; the second uses square roots of the
			// products of the squared-weight statistics, and the third swaps the roles of the two
			// dimensions.
			double estimatecoeff = x1 *2 + x5 - tmpcoeff1 + tmpcoeff2;			
			double estimatecoeff2 = x6 - tmpcoeff1 + tmpcoeff2;
			double estimatecoeff3 = x7 * 2 + x8 - tmpcoeff1 + tmpcoeff2;			

			
			if (estimatecoeff < 0 || estimatecoeff2 < 0 || estimatecoeff3 < 0){				
				System.out.println(estimatecoeff + " --- " + estimatecoeff2 + " --- " + estimatecoeff3);
				throw new Exception("wrong coefficient estimation");
			}
			// Only the first failing estimate is counted, in the order estimatecoeff, then
			// estimatecoeff2, then estimatecoeff3.
			if (estimatecoeff < cutoff || estimatecoeff2 < cutoff || estimatecoeff3 < cutoff){
				
				if (estimatecoeff < cutoff){
					prune2++;
				}				
				else if (estimatecoeff2 < cutoff){
					prune3++;
				}
				else{
					prune4++;
				}
				
				//prune
				countprunes++;
				coefs[dd1][dd2 - dd1 -1] = -Double.MAX_VALUE;
				
				vals.clear();
				System.out.println("prune " + countprunes + " times");
				countunchanged++;
				// countunchanged is reset only when a score enters the top list, so the pass stops
				// after MAX_UNCHANGED consecutive pairs that were either pruned or not inserted.
				if (countunchanged == Constants.MAX_UNCHANGED){
					break; //stop
				}
			}
			else{
				
				x1 = 0;
				sd = sumDims[dd2];
				double sum;
				
				for (int id1 = 0; id1 < numPoints; id1 ++ ){

					tmpIndex1 = (int) stats1[id1][2];
					int size = vals.size();
					int pos = -1;
					// sd equals the sum of the entries still in vals, so both branches add (maxVal
					// - a) times the total of (maxVal - v) over the entries before pos; the middle
					// comparison only picks which end to scan from.
					if (dt2[tmpIndex1] > vals.get((size-1)/2)){
						sum = 0;
						for (int id2 = 0; id2 < size; id2++){
							
							if (vals.get(id2) == dt2[tmpIndex1]){
								pos = id2;
								break;
							}
							
							x1 += (maxVal - dt1[tmpIndex1]) * (maxVal - vals.get(id2));
						}
						
						if (pos == -1){
							throw new Exception("something wrong...");
						}
					}
					else{
						sum = 0;
						for (int id2 = size-1; id2 >=0; id2--){
							
							if (vals.get(id2) == dt2[tmpIndex1]){
								pos = id2;
								break;
							}
							sum += vals.get(id2);						
						}
						if (pos == -1){
							throw new Exception("something wrong...");
						}
						
						x1 += (maxVal - dt1[tmpIndex1]) * (pos * maxVal - sd + sum + dt2[tmpIndex1]);
					}
					
					// Entries after pos each contribute (maxVal - a)(maxVal - b), and the matched
					// entry is then removed so it is not counted again.
					x1 += (vals.size()-pos-1) * (maxVal - dt1[tmpIndex1]) * (maxVal - dt2[tmpIndex1]);
					vals.remove(pos);
					sd -= dt2[tmpIndex1];
				}
				
				coefs[dd1][dd2 - dd1 -1] = x1 *2 + x5 - tmpcoeff1 + tmpcoeff2;
				
				if (coefs[dd1][dd2 - dd1 -1] < 0){
					
					System.out.println(x1 + " --- " + x5 + " --- " + x2 + " --- " + x3 + " --- " + x4 + " --- " + numPoints);
					throw new Exception("wrong coefficient computation");
				}
				
				numTopValues = topValues.size();
				// topValues is kept in descending order with at most topK entries.
				if (numTopValues < topK || (numTopValues == topK && coefs[dd1][dd2 - dd1 -1] > cutoff)){
					//add
					countunchanged = 0;
					numTopValues = topValues.size();
					int start = 0;
					int end = numTopValues - 1;
					boolean found = false;
					int mid = numTopValues;
					// Example: with list [9,5,2], inserting 6 checks mid 1 (5) and moves left,
					// then checks mid 0 (9) and moves right, ending at start 1; the list becomes
					// [9,6,5,2] and is trimmed to [9,6,5] when topK is 3.
					while (end >= start){
						mid = (end +  start) / 2;
						if (coefs[dd1][dd2 - dd1 -1] > topValues.get(mid)){
							end = mid - 1;					
						}
						else if (coefs[dd1][dd2 - dd1 -1] < topValues.get(mid)){
							start = mid + 1;
						}
						else {
							found = true;
							break;
						}
					}
					if (!found){
						mid = start;
					}
					
					topValues.add(mid,coefs[dd1][dd2 - dd1 -1]);
					numTopValues++;
					if (numTopValues > topK){
						for (int i = numTopValues-1; i >= topK; i--){
							//remove
							topValues.remove(i);
						}
					}
												
					numTopValues = topValues.size();
					if (numTopValues == topK){					
						// The cutoff becomes the smallest kept score.
						cutoff = topValues.get(topK-1);
					}
				}
				else{
					// A score not inserted counts toward the same stop limit as a pruned pair.
					countunchanged++;
					if (countunchanged == Constants.MAX_UNCHANGED){
						break; //stop
					}
				}
				System.out.println(cutoff);
				System.out.println("--------" + loop +"--------");
			}			
		}
		System.out.println("prune " + countprunes + " times");
		
		System.out.println("prune1 = " + prune1);
		System.out.println("prune2 = " + prune2);
		System.out.println("prune3 = " + prune3);
		System.out.println("prune4 = " + prune4);
		
		//set cutoff		
		cutoff = topValues.get(topValues.size()-1);
		int dim1, dim2;
		for (dim1= 0; dim1 < numDimsLess; dim1++){
			
			if (coefs[dim1] == null){
				coefs[dim1] = new double[numDims - dim1 -1];
			}
			for (dim2 = dim1+1; dim2 < numDims; dim2++){
				// Scores equal to the cutoff also become edges, so ties can yield more than topK
				// edges; pruned pairs hold -Double.MAX_VALUE and become 0.
				if (coefs[dim1][dim2 - dim1 -1] >= cutoff){
					coefs[dim1][dim2 - dim1 -1] = 1;
				}
				else{
					coefs[dim1][dim2 - dim1 -1] = 0;
				}
			}			
		}
		
		//write out pruned graph
		BufferedWriter writerGraph = new BufferedWriter(new FileWriter(new File(graphFileOutput)));
		// Line dim1 lists every adjacent dimension separated by spaces, with each pair looked up
		// in the upper triangle so the output is symmetric.
		for (dim1= 0; dim1 < numDims; dim1 ++){
			for (dim2 = 0; dim2 < numDims; dim2++){
				
				if (dim2 > dim1){
					if (coefs[dim1][dim2 - dim1 -1] == 1){
						writerGraph.write(dim2+" ");
					}
				}
				else if (dim2 < dim1){
					if (coefs[dim2][dim1 - dim2 -1] == 1){
						writerGraph.write(dim2+" ");
					}
				}
			}
			writerGraph.newLine();
		}
		writerGraph.flush();
		writerGraph.close();
	}


}
