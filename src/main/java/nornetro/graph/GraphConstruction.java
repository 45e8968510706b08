/*
 * Picks which pairs of data dimensions to join in a graph. It reads delimited numeric rows and
 * computes per-dimension sort statistics. It then visits dimension pairs in the order of their
 * sorted absolute Pearson correlations. Each pair is first tested against cheap bounds, and only
 * pairs that pass get an exact score. A descending list of the topK best scores sets the pruning
 * cutoff, and the pass stops after Constants.MAX_UNCHANGED consecutive pairs that do not enter
 * that list. The chosen pairs are written as symmetric adjacency lines. Separate helpers read
 * fixed-width binary records and compute cumulative entropy, alone or conditioned on another
 * dimension binned into equal-width groups.
 */
package nornetro.graph;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import nornetro.business.Constants;
import nornetro.business.DataPoint;

public class GraphConstruction
{	
	/**
	 * Reads one fixed-width record, laid out as an int id, numDims doubles and an int class id,
	 * into ret. pointSize must match that layout: with numDims = 2 a record is 4+16+4 = 24 bytes,
	 * so pointID 3 starts at byte 72.
	 */
	public static void readPoint(RandomAccessFile raf, int numDims, long pointSize, long pointID, DataPoint ret) throws Exception
	{	
		long pos = pointSize*pointID;
		raf.seek(pos);
		ret.id = raf.readInt();
		for (int i=0;i<numDims; i++)
			ret.fields[i] = raf.readDouble();

		ret.classID = raf.readInt();
	}

	/**
	 * means must start at zero because each value adds value/numPoints to it. split treats
	 * delimiter as a regex, columns beyond numDims are ignored, and a file with fewer than
	 * numPoints lines makes nextLine throw.
	 */
	public static void readInputData(int numPoints, int numDims, String fileInput, String delimiter, double[][] data, double[] means) throws Exception
	{
		Scanner scanner = new Scanner(new FileInputStream(fileInput));
		String vals[] = null, s;
		for (int row=0; row<numPoints; row++)
		{
			s = scanner.nextLine();
			vals = s.split(delimiter);
			for (int col=0; col<numDims; col++)
			{
				data[row][col] = Double.parseDouble(vals[col]);
				means[col] += ((data[row][col])/numPoints);
			}
		}
		scanner.close();
	}

	/**
	 * Fills sumDims and specialsums per dimension and fills dimsos with every dimension pair
	 * sorted by absolute correlation. Returns, per point and dimension, four numbers built from
	 * that dimension's sorted order.
	 */
	public static double[][][] computeDataStatistics(double[][] data, double[] sumDims, int numPoints, int numDims, double maxValue, double[] means, SortedObject[] dimsos, double[] specialsums) throws Exception
	{
		double[][][] ret = new double[numPoints][numDims][4];
		SortedObject[] sos = new SortedObject[numPoints];
		SortedObjectComparator c = new SortedObjectComparator();
		double[] stds = new double[numDims];
		double[][] coefs = new double[numDims][]; 
		for (int dim=0; dim<numDims; dim++)
		{
			coefs[dim] = new double[numDims-dim-1];
			sumDims[dim] = 0;
			stds[dim] = 0;
			specialsums[dim] = 0;
			for (int pid=0; pid<numPoints; pid++)
			{
				sumDims[dim] += data[pid][dim];
				// The sort permutes sos, so every slot is reset to (pid, value) for the current
				// dimension before sorting again.
				if (sos[pid] == null)
					sos[pid] = new SortedObject(pid, data[pid][dim]);
				else
				{
					sos[pid].index = pid;
					sos[pid].value = data[pid][dim];
				}
				stds[dim] += (data[pid][dim]-means[dim])*(data[pid][dim]-means[dim]);
			}
			Arrays.sort(sos, c);
			double sum = 0, sumsquare = 0;
			// Walks sorted positions from last to first, so sum and sumsquare hold only the
			// entries after the current position. The cross-product loop uses index as a row id;
			// since it still covers every row once, it yields the full covariance sum.
			for (int index=numPoints-1; index>=0; index--)
			{
				// [0] is the 1-based sorted rank; [1] is the sum of later values plus rank times
				// this value.
				ret[sos[index].index][dim][0] = index+1;
				ret[sos[index].index][dim][1] = sum+(index+1)*sos[index].value;
				// Unlike the other slots, [2] is indexed by position: slot k holds the pid at
				// sorted position n-1-k, giving the reversed order that constructGraph walks.
				ret[numPoints-1-index][dim][2] = sos[index].index;
				ret[sos[index].index][dim][3] = sumsquare+(index+1)*(maxValue-sos[index].value)*(maxValue-sos[index].value);
				sum += sos[index].value;
				sumsquare += (maxValue-sos[index].value)*(maxValue-sos[index].value);
				//also compute the correlation coefficients between dim and dim2 (>dim)
				for (int dim2=dim+1; dim2<numDims; dim2++)
					coefs[dim][dim2-dim-1] += (data[index][dim]-means[dim])*(data[index][dim2]-means[dim2]);

				// Accumulates, over all points, n*maxValue minus the point's [1] statistic;
				// constructGraph uses it in its cheapest bound.
				specialsums[dim] += maxValue*numPoints-ret[sos[index].index][dim][1];
			}			
		}


		int count=0;
		for (int dim1=0; dim1<numDims; dim1++)
		{
			for (int dim2=dim1+1; dim2<numDims; dim2++)
			{
				// stds holds raw sums of squared deviations, so this ratio is the absolute Pearson
				// correlation; it is set to 0 if either dimension is constant.
				if (stds[dim1]!=0 && stds[dim2]!=0)
					coefs[dim1][dim2-dim1-1] = Math.abs(coefs[dim1][dim2-dim1-1]/Math.sqrt(stds[dim1]*stds[dim2]));
				else
					coefs[dim1][dim2-dim1-1] = 0;

				// dimsos needs exactly numDims*(numDims-1)/2 slots, one per pair with dim1 < dim2.
				dimsos[count++] = new SortedObject(dim1, dim2, coefs[dim1][dim2-dim1-1]);
			}
		}

		Arrays.sort(dimsos, c);

		return ret;
	}

	public static void constructGraph(String fileInput, int numPoints, int numDims, double minVal, double maxVal, int topK, String graphFileOutput) throws Exception
	{
		double[][] data = new double[numPoints][numDims];
		double[] sumDims = new double[numDims],  specialsums = new double[numDims], means = new double[numDims];
		SortedObject[] dimsos = new SortedObject[numDims*(numDims-1)/2]; //one entry per pair (dim1, dim2), storing v(dim1, dim2)

		System.out.println("read input data...");
		readInputData(numPoints, numDims, fileInput, Constants.FIELD_DELIMITER, data, means);
		double[][][] datastats = computeDataStatistics(data, sumDims, numPoints, numDims, maxVal, means, dimsos, specialsums);
		System.out.println("end input data...");

		double[][] coefs = new double[numDims][];
		//triangular storage to save memory: coefs[dim1][dim2-dim1-1] stores v(dim1, dim2) for dim2 > dim1
		int numDimsLess = numDims-1;
		ArrayList<Double> topValues = new ArrayList<Double>();
		int numTopValues = 0;
		double cutoff = -Double.MAX_VALUE;		
		ArrayList<Double> vals = new ArrayList<Double>();

		int countprunes=0, prune1=0, prune2=0, prune3=0, prune4=0, countunchanged = 0;
		// Pairs are taken from the end of the sorted dimsos. Until topK scores are kept, cutoff
		// stays at -Double.MAX_VALUE and nothing can be pruned.
		for (int loop=dimsos.length-1; loop>=0; loop--)
		{
			int dim1 = dimsos[loop].index, dim2 = dimsos[loop].index2;
			
			if (coefs[dim1]==null)
				coefs[dim1] = new double[numDims-dim1-1];

			//prune the combination by estimation
			double estimatecoeff = (numPoints-2)*(numPoints*maxVal-sumDims[dim1])*(numPoints*maxVal-sumDims[dim2]) + (1.0/((double)numPoints*numPoints))*specialsums[dim1]*specialsums[dim2];
			// This bound uses only precomputed sums, so pruning here costs no pass over the
			// points.
			if (estimatecoeff<cutoff)
			{
				countprunes++;
				prune1++;
				// -Double.MAX_VALUE keeps a pruned pair below any final cutoff, so it never
				// becomes an edge.
				coefs[dim1][dim2-dim1-1] = -Double.MAX_VALUE;
				vals.clear();		
				System.out.println("prune "+countprunes+" times");

				countunchanged++;
				// The counter is reset only when a score enters the top list, so the loop ends
				// after MAX_UNCHANGED consecutive pairs that fail to enter.
				if (countunchanged==Constants.MAX_UNCHANGED)
					break; //can finish
				continue;
			}

			//non prune
			//compute real outlying values
			double sd = sumDims[dim2], sd2 = sumDims[dim1]; 
			double x1=0, x5=0, x6=0, x7=0, x8=0, x2=0, x3=0, x4=0;
			vals.clear();
			// tmpindex walks points in dim1's reversed order and tmpindex2 in dim2's. x2..x5 sum
			// over all points regardless of order and are reused in the exact score.
			for (int id1=0; id1<numPoints; id1++)
			{
				int tmpindex = (int)datastats[id1][dim1][2];
				int tmpindex2 = (int)datastats[id1][dim2][2];
				sd -= data[tmpindex][dim2];
				sd2 -= data[tmpindex2][dim1];
				// sd is sumDims[dim2] minus the dim2 values of the points already visited in dim1
				// order.
				x1 += (maxVal - data[tmpindex][dim1])*(maxVal * (datastats[tmpindex][dim1][0]-1) - sd); 
				x5 += (maxVal - data[tmpindex][dim1])*(maxVal - data[tmpindex][dim2]);
				x6 += Math.sqrt(datastats[tmpindex][dim1][3]*datastats[tmpindex][dim2][3]); 
				x7 += (maxVal - data[tmpindex2][dim2])*(maxVal * (datastats[tmpindex2][dim2][0]-1) - sd2); 
				x8 += (maxVal - data[tmpindex2][dim2])*(maxVal - data[tmpindex2][dim1]);
				x2 += (maxVal * numPoints - datastats[tmpindex][dim1][1]) * (maxVal * numPoints - datastats[tmpindex][dim2][1]); 
				x3 += (maxVal * numPoints - datastats[tmpindex][dim1][1]); 
				x4 += (maxVal * numPoints - datastats[tmpindex][dim2][1]); 
				// vals receives dim2 values in dim2's slot order, and the exact pass consumes it.
				vals.add(data[(int)datastats[id1][dim2][2]][dim2]);
			}
			double tmpcoeff1 = 2*x2/numPoints, tmpcoeff2 = (x3/numPoints)*(x4/numPoints);
			estimatecoeff = 2*x1 + x5 - tmpcoeff1 + tmpcoeff2;
			double estimatecoeff2 = x6 - tmpcoeff1 + tmpcoeff2; 
			double estimatecoeff3 = 2*x7 + x8 - tmpcoeff1 +tmpcoeff2;

			// Any negative estimate aborts the whole construction with an exception.
			if (estimatecoeff<0 || estimatecoeff2<0 || estimatecoeff3<0)
			{
				System.out.println(tmpcoeff2);
				throw new Exception("wrong coefficient estimation");
			}

			// A pair is pruned if any estimate is below cutoff; the counters credit only the first
			// failing test.
			if (estimatecoeff<cutoff || estimatecoeff2<cutoff || estimatecoeff3<cutoff)
			{
				countprunes++;
				if (estimatecoeff<cutoff)
					prune2++;
				else 
				{
					if (estimatecoeff2<cutoff)
						prune3++;
					else
						prune4++;
				}

				coefs[dim1][dim2-dim1-1] = -Double.MAX_VALUE;
				vals.clear();		
				System.out.println("prune "+countprunes+" times");

				countunchanged++;
				if (countunchanged==Constants.MAX_UNCHANGED)
					break; //can finish
				continue;
			}

			//true coefficients are large, so we compute them exactly now, thanks to the sorting technique!
			x1 = 0;
			sd = sumDims[dim2];
			for (int id1=0; id1<numPoints; id1++)
			{
				int tmpindex = (int)datastats[id1][dim1][2];
				//linear scan to compute the sum of smaller outlying values
				int size = vals.size(), pos = -1;					
				// Both branches add the sum of (maxVal-a)*(maxVal-v) over the entries before the
				// match. Example with vals [5,3,2], maxVal 10, a 4, b 3 and sd 10: forward gives
				// 6*5 = 30; backward gets sum 2 and pos 1, giving 6*(10-10+2+3) = 30.
				if (data[tmpindex][dim2]>vals.get((size-1)/2)) //pick the scan direction from the middle element
				{
					double sum = 0;
					for (int id2=0; id2<size; id2++)
					{
						if (vals.get(id2)==data[tmpindex][dim2])
						{
							pos = id2;
							break;
						}

						x1 += (maxVal - data[tmpindex][dim1])*(maxVal - vals.get(id2));
					}
					if (pos==-1)
						throw new Exception("something wrong...");
				}
				else
				{
					double sum = 0;
					for (int id2=size-1; id2>=0; id2--)
					{
						if (vals.get(id2)==data[tmpindex][dim2])
						{
							pos = id2;
							break;
						}					
						sum += vals.get(id2);
					}
					if (pos==-1)
						throw new Exception("something wrong...");
					//sum contains the sum of all large values
					x1 += (maxVal - data[tmpindex][dim1])*(pos*maxVal - sd + sum + data[tmpindex][dim2]);
				}
				// Each entry after pos adds (maxVal-a)*(maxVal-b); in the example that is 1*6*7 =
				// 42.
				x1 += (vals.size()-pos-1)*(maxVal - data[tmpindex][dim1])*(maxVal - data[tmpindex][dim2]);
				//remove and update
				vals.remove(pos);
				// Keeps sd equal to the sum of what remains in vals, which the backward branch
				// relies on.
				sd -= data[tmpindex][dim2];	
			}

			coefs[dim1][dim2-dim1-1] = 2*x1+x5 - tmpcoeff1 + tmpcoeff2;
			// Scores are clamped to at least 0.
			if (coefs[dim1][dim2-dim1-1]<0) coefs[dim1][dim2-dim1-1] = 0;
			//update top values
			numTopValues = topValues.size();
			if (numTopValues<topK || (numTopValues==topK && coefs[dim1][dim2-dim1-1]>cutoff))
			{
				countunchanged=0;
				//search the proper place to insert the new value
				numTopValues = topValues.size();
				int start = 0, end = numTopValues-1, pos = numTopValues;
				boolean found = false;

				// topValues is kept in descending order. An equal value is inserted at the
				// matching index; otherwise start marks the insertion point.
				while (end>=start)
				{
					pos = (end+start)/2;
					if (coefs[dim1][dim2-dim1-1]>topValues.get(pos)) //larger than the current value
						end = pos-1; //search the left half
					else 
						if (coefs[dim1][dim2-dim1-1]<topValues.get(pos))
							start = pos+1; //search the right half
						else
						{
							found = true;
							break;
						}
				}

				if (found==false)
					pos = start; //insert this item the pos-th place

				topValues.add(pos, coefs[dim1][dim2-dim1-1]);
				numTopValues++;
				// Trims the list back to topK entries after the insert.
				if (numTopValues > topK) //maintain a fix number of top values
				{
					for (int i=numTopValues-1; i>=topK; i--)
						topValues.remove(i);
				}

				//reset min
				numTopValues = topValues.size();
				// Once full, cutoff is the smallest kept score.
				if (numTopValues==topK)
					cutoff = topValues.get(topK-1);
			}
			else
			{
				countunchanged++;
				if (countunchanged==Constants.MAX_UNCHANGED)
					break; //can finish
			}

			System.out.println(cutoff);			
			System.out.println("--------"+loop+"--------");
		}

		System.out.println("prune "+countprunes+" times");
		System.out.println("prune1 = "+prune1);
		System.out.println("prune2 = "+prune2);
		System.out.println("prune3 = "+prune3);
		System.out.println("prune4 = "+prune4);



		//select top topK values into the graph
		cutoff = topValues.get(topValues.size()-1);

		// Just above, cutoff was set to the last kept score, which needs topValues to be
		// non-empty. Rows that were never allocated are created here so the scan below can read
		// them.
		for (int dim1=0; dim1<numDimsLess; dim1++)
		{
			if (coefs[dim1]==null)
				coefs[dim1] = new double[numDims-dim1-1];
			
			for (int dim2=dim1+1; dim2<numDims; dim2++)
			{
				// Ties with cutoff all become edges, so the graph can have more than topK edges.
				if (coefs[dim1][dim2-dim1-1]>=cutoff) //found an edge
					coefs[dim1][dim2-dim1-1] = 1;
				else
					coefs[dim1][dim2-dim1-1] = 0;					
			}
		}

		//output the graph
		BufferedWriter writerGraph = new BufferedWriter(new FileWriter(new File(graphFileOutput)));
		// One line per dimension lists its neighbour indices, each followed by a space. Both
		// halves read the same triangular cell, so the output is symmetric.
		for (int dim1=0; dim1<numDims; dim1++)
		{
			for (int dim2=0; dim2<numDims; dim2++)
			{
				if (dim2>dim1)
				{
					if (coefs[dim1][dim2-dim1-1]==1)
						writerGraph.write(dim2+" ");
				}
				else 
					if (dim2<dim1)
					{
						if (coefs[dim2][dim1-dim2-1]==1)
							writerGraph.write(dim2+" ");
					}
			}
			writerGraph.newLine();
		}
		
		writerGraph.close();
	}

	/**
	 * Returns the cumulative entropy of dim1 minus its weighted entropy within equal-width bins of
	 * dim2, caching dim1's unconditional value in allces/isthere. sos1 must be indexed by point
	 * id.
	 */
	public static double computeCorrCE(int dim1, SortedObject[] sos1, int dim2, SortedObject[] sos2, double[] allces, boolean[] isthere, double minVal, double maxVal, SortedObjectComparator c) throws Exception
	{
		double ret = 0;
		if (isthere[dim1]==false)
		{
			// computeCE sorts its argument in place, so a copy of the array is sorted and sos1
			// keeps its id order for the lookups below.
			allces[dim1] = computeCE(sos1.clone(), false, c);
			isthere[dim1] = true;
		}

		int numGroups=Constants.NUM_GROUPS;
		double width = (maxVal-minVal)/numGroups, lb, ub;
		int numPoints = sos1.length;
		ArrayList<Double> data = new ArrayList<Double>();
		double condce = 0;

		for (int gid=0; gid<numGroups; gid++)
		{
			data.clear();
			// Bins are (lb, ub]. The first lower bound is lowered by 1 so that a value equal to
			// minVal falls in bin 0, and values above maxVal fall in no bin.
			if (gid==0)
				lb = minVal+gid*width-1; //so that the first value can be always contained 
			else
				lb = minVal+gid*width;

			ub = minVal+(gid+1)*width;
			for (int index=0; index<numPoints; index++)
			{
				if (sos2[index].value>lb && sos2[index].value<=ub)
					data.add(sos1[sos2[index].index].value);
			}

			// Each bin's entropy is weighted by the fraction of points it holds.
			condce += ((data.size()*computeCE(data, false))/numPoints);
		}

		ret = allces[dim1] - condce;
		// Small negative results from rounding are returned as they are; only values below -1e-05
		// throw.
		if (ret < -1e-05)
		{
			System.out.println(ret);
			throw new Exception("error in CE computation!");
		}
		
		return ret;
	}

	/**
	 * Sorts vals in place unless hasSorted is true, then computes -Σ(v[i+1]-v[i])·F·log2 F with F
	 * = (i+1)/n. Zero or one item gives 0.
	 */
	public static double computeCE(SortedObject[] vals, boolean hasSorted, SortedObjectComparator c)
	{
		int num_items = vals.length;
		if (hasSorted==false)
			Arrays.sort(vals, c);

		double ce = 0, logBase = Math.log(2);
		for (int i=0; i<num_items-1; i++)
		{
			if (vals[i+1].value==vals[i].value) 
				continue;

			// Equal neighbours are skipped because their gap adds nothing.
			ce += ((vals[i+1].value-vals[i].value)*((i+1)/(1.0*num_items))*Math.log((i+1)/(1.0*num_items)))/logBase;
		}// just compute the expected entropy; multiply all events by 1/num_items
		return -ce;
	}

	/**
	 * Copies and sorts the values ascending. For [1,3,4] the terms are 2·(1/3)·log2(1/3) ≈ -1.057
	 * and 1·(2/3)·log2(2/3) ≈ -0.390, so it returns ≈ 1.447.
	 */
	public static double computeCE(ArrayList<Double> data, boolean hasSorted)
	{
		double[] vals = new double[data.size()];
		for (int i=0; i<vals.length; i++)
			vals[i] = data.get(i);
		int num_items = vals.length;
		if (hasSorted==false)
			Arrays.sort(vals);

		double ce = 0, logBase = Math.log(2);
		for (int i=0; i<num_items-1; i++)
		{
			if (vals[i+1]==vals[i]) 
				continue;

			ce += ((vals[i+1]-vals[i])*((i+1)/(1.0*num_items))*Math.log((i+1)/(1.0*num_items)))/logBase;
		}// just compute the expected entropy; multiply all events by 1/num_items
		return -ce;
	}
}
