/*
 * Builds a graph whose nodes are the columns of a delimited numeric file, linking the column pairs
 * that score highest. readInputData loads the rows and per-column statistics, and
 * computeSumVectors and generateSingleVectors turn Xi_EH3 objects from Constants.RAND_GEN into ±1
 * signs per sketch cell. computeDataStatistics combines these with each column sorted by value
 * into one score per pair, keeps the topK scores, and marks pairs at or above the smallest kept
 * score with 1. constructGraph writes those marks as adjacency lines. Constants.RAND_GEN is
 * reseeded with one seed before each of the two sign passes so both see the same draws.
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

public class GraphDSDisk {
	/**
	 * Draws x in [0, 5*s1*s2) and XORs the sign bit in when a second draw h is odd. With s1*s2 =
	 * 6, tmp = 0.5 gives x = 15, and an odd h turns it negative.
	 */
	public static int Random_Generate (int s1, int s2)
	{
		double tmp = Constants.RAND_GEN.nextDouble();
		double val = s1*s2*5 * tmp;
		int x = (int)val;
		
		tmp = Constants.RAND_GEN.nextDouble();
		val = s1*s2*5 * tmp;
		int h = (int)val;
	  	// Because the result may be negative, callers' "% 2" can give -1, which the flip tests
	  	// treat like 1.
	  	return x^(((h&1)<<31));
	}
	
	/**
	 * Each of the two summed parts is below 2.5*s1*s2, so the result stays inside [0, 5*s1*s2) and
	 * is a valid index into the 5*s1*s2 Xi_EH3 array.
	 */
	public static int Random_Generate_In_Range (int s1, int s2)
	{
		double tmp = Constants.RAND_GEN.nextDouble();
		double val = s1*s2*2.5 * tmp;
		int x = (int)val;
		
		tmp = Constants.RAND_GEN.nextDouble();
		val = s1*s2*2.5 * tmp;
		int h = (int)val;
	  	return x+h;
	}

	/**
	 * Consumes RAND_GEN in exactly the order that computeDataStatistics replays: 2*5*s1*s2 draws
	 * for the generators, then per cell one range draw and one flip draw per id.
	 */
	public static int [] computeSumVectors (int numPoints, int s1, int s2) throws Exception
	{
		int [] sumVectors = new int[s1 * s2];
		int [] sumVectors2 = new int[s1 * s2];
		Xi_EH3 [] agms_eh3 = new Xi_EH3[5*s1 * s2];
		
		int i;
		for (i = 0; i < 5*s1 * s2; i++)
		{
			int I1 = Random_Generate(s1, s2);
	  		int I2 = Random_Generate(s1, s2);			
			agms_eh3[i] = new Xi_EH3(I1, I2);
		}	
		
		for (i = 0; i < s1 * s2; i++)
		{										
			sumVectors[i] = 0;
			
			// One generator is picked per cell and evaluated on 2*numPoints ids. The first
			// numPoints ids give the net sign count that is returned.
			int index = Random_Generate_In_Range(s1, s2);
			for (int pid = 0; pid < 2*numPoints; pid++)
			{
				// Ids are passed 1-based. A value other than 1 or -1 leaves the counts unchanged.
				int v = (int)agms_eh3[index].element(pid+1);
				
				int flip = Random_Generate(s1, s2) % 2;
															
				if (pid < numPoints)
				{					
					if (v == 1) {
						if (flip == 0)
							sumVectors[i]++;
						else
							sumVectors[i]--;
					}
					else
						if (v == -1) {
							if (flip == 0)
								sumVectors[i]--;
							else
								sumVectors[i]++;
						}						
					
				}
				else {
					if (v == 1) {
						if (flip == 0)
							sumVectors2[i]++;
						else
							sumVectors2[i]--;
					}
					else
						if (v == -1) {
							if (flip == 0)
								sumVectors2[i]--;
							else
								sumVectors2[i]++;
						}						
					
				}					
			}
			
			System.out.println("i = " + i);
		}		

	  	return sumVectors;
	}
	
	/**
	 * Replays one cell of computeSumVectors, writing ±1 per point into vector1 for ids below
	 * numPoints and into vector2 at pid-numPoints. Entries are written only when v is 1 or -1, so
	 * reused arrays otherwise keep earlier values.
	 */
	public static void generateSingleVectors(int numPoints, int s1, int s2, Xi_EH3[] agms_eh3, int [] vector1, int [] vector2) throws Exception
	{													
		int index = Random_Generate_In_Range(s1, s2);
		for (int pid = 0; pid < 2*numPoints; pid++)
		{
			int v = (int)agms_eh3[index].element(pid+1);
			int flip = Random_Generate(s1, s2) % 2;
														
			if (pid < numPoints)
			{					
				if (v == 1) {
					if (flip == 0){
						vector1[pid] = 1;
					}
					else
						vector1[pid] = -1;
				}
				else
					if (v == -1) {
						if (flip == 0){
							vector1[pid] = -1;
						}
						else
							vector1[pid] = 1;
					}						
				
			}
			else {
				if (v == 1) {
					if (flip == 0){
						vector2[pid-numPoints] = 1;
					}
					else
						vector2[pid-numPoints] = -1;
				}
				else
					if (v == -1) {
						if (flip == 0)
							vector2[pid-numPoints] = -1;
						else
							vector2[pid-numPoints] = 1;
					}						
				
			}	
		}					
	}

	/**
	 * means is accumulated with +=, so the caller must pass zeroed arrays. The file needs
	 * numPoints lines with at least numDims fields each.
	 */
	public static void readInputData(int numPoints, int numDims, String fileInput, String delimiter, double [][] data, double [] means, double[] stds) throws Exception
	{
		Scanner scanner = new Scanner(new FileInputStream(fileInput));
		String [] vals = null;
		for (int row = 0; row < numPoints; row++)	
		{
			String s = scanner.nextLine();	
			vals = s.split(delimiter);
			
			for (int col = 0; col < numDims; col++)
			{
					data[row][col] = Double.parseDouble(vals[col]);
					means[col] = means[col] + data[row][col]/numPoints;

			}
		}	
		
		// sum of squared deviations per column (not normalized)
		for (int col = 0; col < numDims; col++)
		{
			stds[col] = 0.0;
			for (int row = 0; row < numPoints; row++)
			{
				
				stds[col] = stds[col] + (data[row][col]-means[col])*(data[row][col]-means[col]);
			}						
		}				
			
		scanner.close();				
	}
	
	public static double[][] computeDataStatistics(String fileInput, int numPoints, int numDims, double maxValue, int topK, SortedObject[] dimsos, int s1, int s2, double [] sumDims) throws Exception
	{
		// The same seed is applied again before the generators are rebuilt below.
		long SEED = 1000000L;	
		
		double [][] data = new double[numPoints][numDims];
		double [] means = new double[numDims];	
		double [] stds = new double[numDims];
		
		long startTime = System.currentTimeMillis();
		
		readInputData(numPoints, numDims, fileInput, Constants.FIELD_DELIMITER, data, means, stds);
				
		Constants.RAND_GEN = new Random(SEED);
		int [] sumVectors1 = computeSumVectors(numPoints, s1, s2);			
		
		long endTime = System.currentTimeMillis();
		Constants.MISC = Constants.MISC + (endTime - startTime);
		
		SortedObject[][] sos = new SortedObject[numDims][numPoints];
		SortedObjectComparator c = new SortedObjectComparator();

		// coefs is upper-triangular: pair (dim, dim2) with dim2 > dim lives at
		// coefs[dim][dim2-dim-1]. For numDims = 4, pair (1,3) is coefs[1][1].
		double [][] coefs = new double[numDims][];
		double [][] vectorSums1 = new double[numDims][s1 * s2];
		double [][] vectorSums2 = new double[numDims][s1 * s2];
		double[] thirdSums = new double[numDims];
									
		for (int dim = 0; dim < numDims; dim++)
		{					
			coefs[dim] = new double[numDims-dim-1];
								
			sumDims[dim] = 0;
			for (int pid = 0; pid < numPoints; pid++)
			{
				sumDims[dim] = sumDims[dim] + data[pid][dim];
				sos[dim][pid] = new SortedObject(pid, data[pid][dim]);

				for (int dim2 = dim+1; dim2 < numDims; dim2++)
				{
					// Accumulates the covariance numerator, which is later divided by the square
					// root of the two squared-deviation sums.
					coefs[dim][dim2-dim-1] = coefs[dim][dim2-dim-1] + (data[pid][dim]-means[dim])*(data[pid][dim2]-means[dim2]);
				}														
			}
			
			// Each column's points are ordered by ascending value so the loop below can walk them
			// from largest to smallest.
			Arrays.sort(sos[dim], c);
		}			
		
		// reseed so the generators match those used in computeSumVectors
		Constants.RAND_GEN = new Random(SEED);
		Xi_EH3 [] agms_eh3 = new Xi_EH3[5*s1 * s2];
		int i;
		for (i = 0; i < 5*s1 * s2; i++)
		{
			int I1 = Random_Generate(s1, s2);
	  		int I2 = Random_Generate(s1, s2);			
			agms_eh3[i] = new Xi_EH3(I1, I2);
		}	
				
		System.out.println("compute real statistics");
		int [] vectorSet1 = new int[numPoints];
		int [] vectorSet2 = new int[numPoints];
		// tmpPos = i*s1+j increments in the same order as computeSumVectors' cells, so cell tmpPos
		// sees the same signs whose net count is sumVectors1[tmpPos].
		for (i = 0; i < s2; i++)
		{			
			
			for (int j = 0; j < s1; j++)
			{
				generateSingleVectors(numPoints, s1, s2, agms_eh3, vectorSet1, vectorSet2);				
				
				int tmpPos = i*s1+j;
				for (int dim = 0; dim < numDims; dim++)
				{																		
					double sumActual = 0;
					double term3 = 0;
					
					double term1 = 0;
					double term2 = 0;
					
					int tmpVectorSum = sumVectors1[tmpPos];
					double sum = 0;
					double sumFull = 0;										
					// sum holds the signed (maxValue - value) of points already passed, and
					// tmpVectorSum holds the net sign of the rest. sketchval therefore equals the
					// sum over all points of sign*min(maxValue-v_j, maxValue-v_index). For values
					// [1,3], maxValue 5 and both signs +1, index 1 gives 0+2*2=4, and index 0
					// gives 2+1*4=6.
					for (int index = numPoints-1; index >= 0; index--)
					{	
						double sketchval = sum + tmpVectorSum*(maxValue-sos[dim][index].value);
						double sketchvalFull = sumFull + (index+1)*(maxValue-sos[dim][index].value);
						
						if (vectorSet2[sos[dim][index].index] == 1) {
							term1 = term1 + sketchval; 
							term2 = term2 + sketchvalFull;
						}
						else {
							term1 = term1 - sketchval; 
							term2 = term2 - sketchvalFull;
						}
						
						sumFull = sumFull + (maxValue-sos[dim][index].value);
						
						if (vectorSet1[sos[dim][index].index] == 1) {
							sum = sum + (maxValue-sos[dim][index].value);
							tmpVectorSum--;
						}
						else {
							sum = sum - (maxValue-sos[dim][index].value);
							tmpVectorSum++;
						}																		
						
						// term3 ignores signs, so it is computed only for the first cell.
						if (i == 0 && j == 0) {
							term3 = term3 + (sumActual+(index+1)*(maxValue-sos[dim][index].value));
							sumActual = sumActual + (maxValue-sos[dim][index].value);
						}						
					}					
					
					vectorSums1[dim][tmpPos] = term1;
					vectorSums2[dim][tmpPos] = term2;
					
					if (i == 0 && j == 0)
						thirdSums[dim] = term3;
					
																										
						System.out.println("s1 = " + j + " --- s2 = " + i);									
				}											
			}								
		}
		
		data = null;
		
		int count = 0;
		for (int dim1 = 0; dim1 < numDims; dim1++)
		{
			for (int dim2 = dim1+1; dim2 < numDims; dim2++)
			{
				// Absolute correlation is used only to order pairs. A column with zero spread
				// gives 0.
				if (stds[dim1] != 0 && stds[dim2] != 0)
					coefs[dim1][dim2-dim1-1] = Math.abs(coefs[dim1][dim2-dim1-1]/Math.sqrt(stds[dim1]*stds[dim2]));
				else
					coefs[dim1][dim2-dim1-1] = 0;
				
				dimsos[count++] = new SortedObject(dim1, dim2, coefs[dim1][dim2-dim1-1]);
				
				coefs[dim1][dim2-dim1-1] = 0;
			}
		}
		
		Arrays.sort(dimsos, c);
				
		
		// top values kept in descending order
		ArrayList<Double> topValues = new ArrayList<Double>();
		
		int numTopValues = 0;
		
		double cutoff = -Double.MAX_VALUE;		
	
		double [] t1 = new double[s2];
		double [] t2 = new double[s2];	
		
		// Pairs are visited in descending correlation order, and each gets a score from the
		// sketches.
		for (int loop = dimsos.length-1; loop >= 0; loop-- )		
		{ 
			
			int dim1 = dimsos[loop].index;
			int dim2 = dimsos[loop].index2;
			
			for (i = 0; i < s2; i++)
			{
				t1[i] = 0;
				t2[i] = 0;
				
				for (int j = 0; j < s1; j++)
				{		
					int tmpPos = i*s1 + j;
					// Each t entry is the mean over s1 cells of the product of the two columns'
					// sketch sums.
					t1[i] = t1[i] + vectorSums1[dim1][tmpPos] * vectorSums1[dim2][tmpPos]/s1;					
					t2[i] = t2[i] + vectorSums2[dim1][tmpPos] * vectorSums2[dim2][tmpPos]/s1;
					
				}
			}
			
			// median of the s2 averaged estimates
			Arrays.sort(t1);
			Arrays.sort(t2);

			double x1;
			double x2;
			
			// For s2 = 5 this takes t[2]. For s2 = 4 it averages t[1] and t[2].
			if (s2 % 2 == 1) {
				x1 = t1[(s2+1)/2-1];
				x2 = t2[(s2+1)/2-1];
			}
			else {
				x1 = (t1[s2/2-1]+t1[s2/2])/2;
				x2 = (t2[s2/2-1]+t2[s2/2])/2;
			}				
			
			coefs[dim1][dim2-dim1-1] = x1-2*x2/numPoints+thirdSums[dim1]/numPoints*(thirdSums[dim2]/numPoints);
			
			
			numTopValues = topValues.size();
			// topValues is kept in descending order. Once it holds topK values, a new score must
			// beat its last entry.
			if (numTopValues < topK || (numTopValues == topK && coefs[dim1][dim2-dim1-1] > cutoff))
			{									
				numTopValues = topValues.size();
				int start = 0; int end = numTopValues-1;
				int pos = numTopValues;
				
				boolean found = false;
				// A binary search places larger scores toward the front. For the list [9,4] with a
				// new score of 6, it inserts at 1, giving [9,6,4], which is trimmed to [9,6] with
				// a cutoff of 6.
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
												
				if (++numTopValues > topK)
				{
					for (i = numTopValues-1; i >= topK; i--)
						topValues.remove(i);
				}
									
				numTopValues = topValues.size();
				if (numTopValues == topK)
					cutoff = topValues.get(topK-1);
			}							
			
			System.out.println(cutoff);
			System.out.println("--------" + loop + "--------");
		}
		
		// This needs at least one kept score, so topK must be at least 1 and there must be at
		// least one pair.
		cutoff = topValues.get(topValues.size()-1);
		
		for (int dim1 = 0; dim1 < numDims; dim1++)
		{
			if (coefs[dim1] == null)
				coefs[dim1] = new double[numDims-dim1-1];
			
			for (int dim2 = dim1+1; dim2 < numDims; dim2++)
			{
				// Scores tied with the cutoff also become edges, so more than topK pairs can be
				// marked.
				if (coefs[dim1][dim2-dim1-1] >= cutoff)
					coefs[dim1][dim2-dim1-1] = 1;
				else
					coefs[dim1][dim2-dim1-1] = 0;
			}
		}
		
		return coefs;
	}

	public static void loadData(int numPoints, int dim, String tmpFolder, double [] dt) throws Exception
	{
		// Reads one double per line from <dim>.dat in tmpFolder.
		Scanner scanner = new Scanner(new FileInputStream(tmpFolder + File.separator+Integer.toString(dim)+".dat"));
		
		for (int pid = 0; pid < numPoints; pid++)		
		{
			String s = scanner.nextLine();
			dt[pid] = Double.parseDouble(s);
		}
		
		scanner.close();		
	}

	public static void loadStatistics(int numPoints, int dim, String tmpFolder, double [][] stats) throws Exception
	{
		Scanner scanner = new Scanner(new FileInputStream(tmpFolder + File.separator+Integer.toString(dim)+".txt"));
		
		String[] vals = null;
		for (int pid = 0; pid < numPoints; pid++)		
		{
			String s = scanner.nextLine();
			// Each line must hold at least four space-separated numbers, and they fill
			// stats[pid][0..3].
			vals = s.split(" ");
			
			for (int v = 0; v < 4; v++)
				stats[pid][v] = Double.parseDouble(vals[v]);
		}
		
		scanner.close();		
	}
	
	public static void constructGraph(String fileInput, int numPoints, int numDims, double minVal, double maxVal, int topK, String graphFileOutput, int s1, int s2) throws Exception
	{
		double [] sumDims = new double[numDims];
		// Holds one entry per unordered column pair.
		SortedObject[] dimsos = new SortedObject[numDims*(numDims-1)/2];
		
		System.out.println("read input data...");		
				
		double [][] coefs = computeDataStatistics(fileInput, numPoints, numDims, maxVal, topK, dimsos, s1, s2, sumDims);
		
		System.out.println("end input data...");
		
		// one line per dimension listing its neighbours
		BufferedWriter writerGraph = new BufferedWriter(new FileWriter(new File(graphFileOutput)));	
		for (int dim1 = 0; dim1 < numDims; dim1++)
		{					
			for (int dim2 = 0; dim2 < numDims; dim2++)
			{
				if (dim2 > dim1)
				{
					if (coefs[dim1][dim2-dim1-1] == 1)
					{
						writerGraph.write(dim2 + " ");
					}									
				}
				else
					if (dim2 < dim1)
						if (coefs[dim2][dim1-dim2-1] == 1)
							writerGraph.write(dim2 + " ");									
			}
			
			writerGraph.newLine();								
		}
		
		writerGraph.flush();
		writerGraph.close();
		
	}
}
