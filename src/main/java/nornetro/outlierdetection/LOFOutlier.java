/*
 * Computes a Local Outlier Factor score for every data point in each of several dimension
 * subspaces, adds the scores per point, and writes one line per point with its index, total score
 * and label. mineOutliers reads the points, picks subspaces with readSubspaces (optionally ranked
 * by adjacency counts from the graph that loadGraph builds), then calls computeLOF once per
 * subspace; mineOutliersRF does the same with subspaces the caller supplies. computeLOF must run
 * computeNearestNeighbors before computeLRD, because reachability distances read the sorted
 * neighbor distances that the first step fills in.
 */
package nornetro.outlierdetection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import nornetro.business.Constants;
import nornetro.graph.SortedObject;
import nornetro.graph.SortedObjectComparator;

public class LOFOutlier 
{

	/**
	 * Splits each line with String.split, so the delimiter is a regular expression; the first
	 * numDims fields become doubles and the next one the label. The caller allocates both arrays
	 * with at least numPoints rows, and a file with fewer lines throws from nextLine.
	 */
	public static void readInputData(int numPoints,int numDims,String fileInput,String delimiter,double[][]data,String[] labels) throws Exception
	{
		Scanner scanner=new Scanner(new FileInputStream(fileInput));		
		String [] vals=null;
		
		for(int row=0;row<numPoints;row++)
		{
			String s=scanner.nextLine();
			
			vals=s.split(delimiter);
			
			for(int col=0;col<numDims;col++)
			{
				data[row][col]=Double.parseDouble(vals[col]);
			}
			
			// A line with only numDims fields has no label and throws
			// ArrayIndexOutOfBoundsException here.
			labels[row]=vals[numDims];
		}
		
		scanner.close();
	}
	
	/**
	 * read the subspaces from the file and keep only the most correlated subspaces
	 * @param numDims
	 * @param numSubspaces
	 * @param subspaceFileInput
	 * @param graphFileInput
	 * @return
	 * @throws Exception
	 */
	public static ArrayList<ArrayList<Integer>> readSubspaces(int numDims,int numSubspaces,String subspaceFileInput,String graphFileInput) throws Exception
	{
		ArrayList<ArrayList<Integer>> ret=new ArrayList<ArrayList<Integer>>();
	
		ArrayList<Integer>[] nls=null;
		// The graph is loaded only when there is more than one subspace; otherwise nls stays null
		// and every count below is 0.
		if(numSubspaces>1)
		{
			System.out.println(Constants.LOAD_GRAPH);
			if(Constants.LOAD_GRAPH)
			{
				nls=loadGraph(numDims, graphFileInput);
			}
		}
	
		
		Scanner scanner=new Scanner(new FileInputStream(subspaceFileInput));		
		String [] vals=null;
	
		ArrayList<Integer> subspace=null;
		
		
		SortedObject[] sos=new SortedObject[numSubspaces];
		
	
		ArrayList<ArrayList<Integer>> candidates=new ArrayList<ArrayList<Integer>>();
	
		for(int row=0;row<numSubspaces;row++)
		{
			subspace=new ArrayList<Integer>();
			
			String s=scanner.nextLine();
						
			vals=s.split(",");
			
			for(int col=0;col<vals.length;col++)
			{
				subspace.add(new Integer(vals[col]));
			}
		
			candidates.add(subspace);
			
			int size=subspace.size();
			
			int count=0;
			
			// count is the number of dimension pairs in this subspace where the later dimension
			// appears in the earlier one's adjacency list, e.g. subspace 1,3,5 with 3 in nls[1]
			// and 5 in nls[3] gives 2.
			if(nls!=null)
			{
				for(int index1=0;index1<size;index1++)
				{
					int dim1=subspace.get(index1).intValue();
					
					for(int index2=index1+1;index2<size;index2++)
					{
						int dim2=subspace.get(index2).intValue();
						
						
						// Dimension ids must lie in 0..numDims-1, since they index nls directly.
						if(nls[dim1].contains(dim2))
						{
							count++;
						}
						
						
					}
					
				}
			}
			
			
			// Pairs the line's position with its count, read back later as index and value so the
			// sort can reorder without losing the candidate.
			sos[row]=new SortedObject(row, count);
		}
		
		scanner.close();
		
		SortedObjectComparator c=new SortedObjectComparator();
		
		Arrays.sort(sos,c);
		
		// Keeps at most Constants.MAX_SUBSPACES, taken from the end of the sorted array.
		int numKeeps=Math.min(numSubspaces, Constants.MAX_SUBSPACES);
		int count=0;
		
		
		for(int index=numSubspaces-1;index>=0;index--)
		{
			System.out.println(sos[index].value);
			ret.add(candidates.get(sos[index].index));
			count++;
			
			if(count==numKeeps)
			{
				break;
			}
		}
		
		return ret;
	}

	/**
	 * Reads one line per dimension, each a space-separated list of integer vertex ids; a blank
	 * line gives that dimension an empty list.
	 */
	public static ArrayList<Integer>[] loadGraph(int numDims,String graphFileInput) throws Exception
	{
		ArrayList<Integer>[] ret=new ArrayList[numDims];
		Scanner scanner=new Scanner(new FileInputStream(graphFileInput));
		
		for(int dim=0;dim<numDims;dim++)
		{
			// Created before the blank-line check so every entry is non-null, which the contains
			// call in readSubspaces depends on.
			ret[dim]=new ArrayList<Integer>();
			
			String data=scanner.nextLine();
			
			if(data.trim().equals(""))
			{
				continue;
			}
			
			String[] vertices=data.split(" ");
			
			for(int i=0;i<vertices.length;i++)
			{
				ret[dim].add(new Integer(vertices[i]));
			}
			
		}
		
		
		scanner.close();
		
		return ret;
	}
	
	public static void mineOutliers(int numPoints,int numDims,int knn,int numOrgSubspaces,String fileInput,String delimiter,String subspaceFileInput,String outlierFileOutput,String graphFileInput) throws Exception
	{
		//STEP 1. Read the data from the inputfile
		double[][] data=new double[numPoints][numDims];
		String[] labels=new String[numPoints];
		readInputData(numPoints, numDims, fileInput, delimiter, data, labels);
				
		//STEP 2. Read  the subspaces
		ArrayList<ArrayList<Integer>> subspaces=readSubspaces(numDims, numOrgSubspaces, subspaceFileInput, graphFileInput);
		
		//STEP 3. Sum the LOF scores of each point over all subspaces
		double[] oscores=new double[numPoints];
		double[] tmpscores=null;
		
		int numSubspaces=subspaces.size();

		for(int sid=0;sid<numSubspaces;sid++)
		{
			tmpscores=computeLOF(data,numPoints,subspaces.get(sid),knn);
			if(tmpscores!=null)
			{
				for(int pid=0;pid<numPoints;pid++)
				{
					oscores[pid]+=tmpscores[pid];
				}
			}
			
			System.out.println("subspace "+sid);
			
			
		}
		
		
		// Output is in input order, "index score label" per line.
		BufferedWriter writer=new BufferedWriter(new FileWriter(new File(outlierFileOutput)));
		
		for(int i=0;i<numPoints;i++)
		{
			 writer.write(Integer.toString(i)+" "+Double.toString(oscores[i])+" "+labels[i]);
			 writer.newLine();
		 }
		
		
		 writer.flush();
		 writer.close();
	}

	public static void mineOutliersRF(int numPoints,int numDims,int knn,ArrayList<ArrayList<Integer>> subspaces,String fileInput,String delimiter,String outlierFileOutput) throws Exception
	{
		//STEP 1. Read the data from the inputfile
		double[][] data=new double[numPoints][numDims];
		String[] labels=new String[numPoints];
		readInputData(numPoints, numDims, fileInput, delimiter, data, labels);
					
		//STEP 2. Sum the LOF scores of each point over the given subspaces
		double[] oscores=new double[numPoints];
		double[] tmpscores=null;
		
		int numSubspaces=subspaces.size();

		for(int sid=0;sid<numSubspaces;sid++)
		{
			tmpscores=computeLOF(data,numPoints,subspaces.get(sid),knn);
			if(tmpscores!=null)
			{
				for(int pid=0;pid<numPoints;pid++)
				{
					oscores[pid]+=tmpscores[pid];
				}
			}
			
			System.out.println("subspace "+sid);
			
			
		}
		
		
		BufferedWriter writer=new BufferedWriter(new FileWriter(new File(outlierFileOutput)));
		
		for(int i=0;i<numPoints;i++)
		{
			 writer.write(Integer.toString(i)+" "+Double.toString(oscores[i])+" "+labels[i]);
			 writer.newLine();
		 }
		
		
		 writer.flush();
		 writer.close();
	}

	public static double[] computeLOF(double[][] data,int numPoints,ArrayList<Integer> useddims,int knn) throws Exception
	{
		double[] ret=new double[numPoints];
		
		ArrayList<Integer>[] nns=new ArrayList[numPoints];
		ArrayList<Double>[] distnns=new ArrayList[numPoints];
		
		double[] lrds=new double[numPoints];
		
		for(int i=0;i<numPoints;i++)
		{
			nns[i]=new ArrayList<Integer>();
			distnns[i]=new ArrayList<Double>();
			
			lrds[i]=0;
		}
		
		
		//compute the k nearest neighbors
		computeNearestNeighbors(data, numPoints, useddims, knn, nns, distnns, lrds);
		
		//compute the local reachability density
		computeLRD(data, numPoints, useddims, knn, nns, distnns, lrds);
		
		for(int i=0;i<numPoints;i++)
		{
			int numNeighbors=nns[i].size();
			double sum=0;
			
			for(int j=0;j<numNeighbors;j++)
			{
				sum+=lrds[nns[i].get(j).intValue()];
			}
			
		
			// A point whose own density is zero, NaN or infinite, or whose neighbor sum is not
			// finite, gets score 0 instead of a division result.
			if(lrds[i]==0||Double.isNaN(lrds[i])||Double.isInfinite(lrds[i])||Double.isNaN(sum)||Double.isInfinite(sum))
			{
				ret[i]=0;
			}
			else
			{
			
				// Mean neighbor density over own density: neighbors with lrd 2 and 4 and own lrd 1
				// give 6/(2*1)=3; values near 1 mean the point is as dense as its neighbors.
				ret[i]=sum/(numNeighbors*lrds[i]);
			}
		}
		
		
		
		return ret;
	}

	/**
	 * Local reachability density is neighbor count over summed reachability distances; two
	 * neighbors at reachability 0.5 and 1.5 give 2/2=1.
	 */
	public static void computeLRD(double[][] data,int numPoints,ArrayList<Integer> useddims,int knn,ArrayList<Integer>[] nns,ArrayList<Double>[] distnns,double[] lrds) throws Exception
	{
		for(int i=0;i<numPoints;i++)
		{
			int numNeighbors=nns[i].size();
			double sum=0;
			
			for(int j=0;j<numNeighbors;j++)
			{
				sum+=reachabilityDistance(data, useddims, knn, i, nns[i].get(j), nns, distnns);
			}
			
			// A zero sum with neighbors present means all neighbors coincide with the point, so
			// density is set to Constants.MAX_VAL to avoid dividing by zero.
			if(sum==0)
			{
				if(numNeighbors==0)
				{
					lrds[i]=0;
				}
				else
				{
					lrds[i]=Constants.MAX_VAL;
				}
			}
			else
			{
				lrds[i]=numNeighbors/sum;
			}
		}
	}

	/**
	 * Compares every ordered pair, so it takes numPoints squared distance calls; each point's list
	 * ends sorted by ascending distance and capped at knn.
	 */
	public static void computeNearestNeighbors(double[][] data,int numPoints,ArrayList<Integer> useddims,int knn,ArrayList<Integer>[] nns,ArrayList<Double>[] distnns,double[] lrds)
	{
		for(int i=0;i<numPoints;i++)
		{
			for(int j=0;j<numPoints;j++)
			{
				if(j!=i)
				{
					insertNeighbors(numPoints, useddims, knn, data, i, j, nns[i], distnns[i]);
				}
			}
		}
	}

	public static double reachabilityDistance(double[][] data,ArrayList<Integer> useddims,int knn,int pid,int qid,ArrayList<Integer>[] nns,ArrayList<Double>[] distnns) 
	{
		
		// The distance from qid to its knn-th neighbor; this needs numPoints greater than knn, or
		// get throws IndexOutOfBoundsException.
		double qKthDist=distnns[qid].get(knn-1).doubleValue();
		
		double dist=Distance(useddims, data, pid, qid);
		
		return Math.max(qKthDist, dist);
	}
	
	
	
	/**
	 * Euclidean distance restricted to the dimensions listed in useddims.
	 */
	public static double Distance(ArrayList<Integer> useddims,double[][] data,int pid,int qid)
	{
		int numDims=useddims.size();

		double sum=0;
		for(int i=0;i<numDims;i++)
		{
			int curdim=(useddims.get(i)).intValue();
			sum+=Math.pow(Math.abs(data[pid][curdim]-data[qid][curdim]), 2);
		}
		
		return Math.pow(sum,0.5);
		
	}
	
	public static void insertNeighbors(int numPoints,ArrayList<Integer> useddims,int knn,double[][] data,int pid,int qid,ArrayList<Integer> nns,ArrayList<Double> distnns)
	{
		int numNeighbors=nns.size();
		
			double totalDist=Distance(useddims, data, pid, qid);
			
			
			double tmpDist=0;
			
			// Scanning from the back finds the first slot whose distance exceeds the new one,
			// keeping the list ascending; ties go after existing equal distances.
			int pos=numNeighbors;
			
			for(int i=numNeighbors-1;i>=0;i--)
			{
				tmpDist=distnns.get(i).doubleValue();
				
				if(totalDist>=tmpDist)
				{
					break;
				}
				else
				{
					pos=i;
				}
			}
			
			// Example: distances [1,3,5] and new distance 3 give pos 2 and [1,3,3,5]; with knn 3
			// the trim below drops the 5.
			nns.add(pos,Integer.valueOf(qid));
			distnns.add(pos,Double.valueOf(totalDist));
			
			
			numNeighbors++;
			
			// Each call adds one entry, so once the list is full this removes exactly the single
			// surplus tail element.
			if(numNeighbors>knn)
			{
				for(int i=numNeighbors-1;i>=knn;i--)
				{
					//remove the object at the specified position in this list
					// and shifts any subsequent elements to the left
					nns.remove(i);
					distnns.remove(i);
					
				}
			}
			
		
		
	}
	
}
