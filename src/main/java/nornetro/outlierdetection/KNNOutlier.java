/*
 * Finds the points with the largest sums of distances to their k nearest neighbours across several
 * dimension subspaces and writes them with their labels. mineOutliers reads the data and the
 * subspaces, then calls computeScores once per subspace. Those calls share one top list, held in
 * three parallel lists, so scores from earlier subspaces set the pruning threshold for later ones.
 * computeScores measures each point pair through insertNeighbors, which calls dist.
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

public class KNNOutlier 
{
	/**
	 * Fills caller-allocated arrays from the first numPoints lines: the delimiter is a
	 * String.split regular expression, fields 0 to numDims-1 become doubles and field numDims is
	 * the label, so each line needs at least numDims+1 fields.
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
		if(numSubspaces>1)
		{
			System.out.println(Constants.LOAD_GRAPH);
			// The graph is read only when there are several candidates and Constants.LOAD_GRAPH is
			// set; otherwise every pair count below stays zero.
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
			
			if(nls!=null)
			{
				for(int index1=0;index1<size;index1++)
				{
					int dim1=subspace.get(index1).intValue();
					
					for(int index2=index1+1;index2<size;index2++)
					{
						int dim2=subspace.get(index2).intValue();
						
						
						if(nls[dim1].contains(dim2))
						{
							count++;
						}
						
						
					}
					
				}
			}
			
			
			sos[row]=new SortedObject(row, count);
		}
		
		scanner.close();
		
		SortedObjectComparator c=new SortedObjectComparator();
		
		Arrays.sort(sos,c);
		
		int numKeeps=Math.min(numSubspaces, Constants.MAX_SUBSPACES);
		int count=0;
		
		
		// Takes up to min(numSubspaces, Constants.MAX_SUBSPACES) candidates from the end of the
		// sorted array; with no candidates an empty list is returned.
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

	public static ArrayList<Integer>[] loadGraph(int numDims,String graphFileInput) throws Exception
	{
		ArrayList<Integer>[] ret=new ArrayList[numDims];
		Scanner scanner=new Scanner(new FileInputStream(graphFileInput));
		
		for(int dim=0;dim<numDims;dim++)
		{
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

	public static void mineOutliers(int numPoints,int numDims,int knn,int maxNumOutliers,int numOrgSubspaces,String fileInput,String delimiter,String subspaceFileInput,String outlierFileOutput,String graphFileInput) throws Exception
	{
		System.out.println("maxNumOutliers = "+ maxNumOutliers);

		//STEP 1. Read the data from the inputfile
		double[][] data=new double[numPoints][numDims];
		String[] labels=new String[numPoints];
		readInputData(numPoints, numDims, fileInput, delimiter, data, labels);
		
		//STEP 2. Read  the subspaces
		ArrayList<ArrayList<Integer>> subspaces=readSubspaces(numDims, numOrgSubspaces, subspaceFileInput, graphFileInput);
			
		//STEP 3. Sort points in descending order of their distance to the k-th nearest neighbor
		
		ArrayList<Integer> outlierIds=new ArrayList<Integer>();
		// Entry j of outlierIds, classLabels and scores describes one point, and computeScores
		// keeps the three sorted by descending score.
		ArrayList<String> classLabels=new ArrayList<String>();
		ArrayList<Double> scores=new ArrayList<Double>();
		
		//STEP 4. For each subspace, compute the outlier scores of the points
		int numSubspaces=subspaces.size();
		
		double minval=-Constants.MAX_VAL;
		double maxval=Constants.MAX_VAL;
		
		for(int sid=0;sid<numSubspaces;sid++)
		{
			computeScores(numPoints, knn,maxNumOutliers,subspaces.get(sid), minval, maxval, data, labels, outlierIds, classLabels, scores);
			System.out.println("subspace "+sid);
		}
		
		BufferedWriter writer=new BufferedWriter(new FileWriter(new File(outlierFileOutput)));
		
		// Expects at least maxNumOutliers collected entries; with fewer, get throws
		// IndexOutOfBoundsException.
		for(int pid=0;pid<maxNumOutliers;pid++)
		{
			 writer.write(Integer.toString(outlierIds.get(pid).intValue())+" "+Double.toString(scores.get(pid).doubleValue())+" "+classLabels.get(pid));
			 
			 if(pid!=maxNumOutliers-1)
			 {
				 writer.newLine();
			 }
		 }
		
		writer.flush();
		writer.close();
		
	}
	
	/**
	 * Once the top list is full, c is its smallest score. After k neighbours are found a point's
	 * running sum can only fall as more candidates arrive, so a sum already below c cannot enter
	 * and that point's scan stops early.
	 */
	public static void computeScores(int numPoints,int k,int maxNumOutliers,ArrayList<Integer> useddims,double minval,double maxval,double[][] data,String[] labels,ArrayList<Integer> outlierIds,ArrayList<String> classLabels,ArrayList<Double> scores) throws Exception
	{
		double[] oscores=new double[numPoints];//outlier_scores of points in this subspace

		ArrayList<Integer>[] nns =new ArrayList[numPoints];
		ArrayList<Double>[] distnns=new ArrayList[numPoints];
		
		double c=0;
		
		int curNumOutliers=outlierIds.size();
		
		// While the list is not full c stays 0, so only a negative running sum could stop a scan.
		if(curNumOutliers==maxNumOutliers)
		{
			c=scores.get(maxNumOutliers-1).doubleValue();
		}
		
		System.out.println(c);
		
		for(int i=0;i<numPoints;i++)
		{
			nns[i]=new ArrayList<Integer>();
			distnns[i]=new ArrayList<Double>();
			
			oscores[i]=0;
			
			// A point also stays a candidate when fewer than k other points exist, since its
			// neighbour list never reaches size k.
			boolean isOutlier=true;
			for(int j=0;j<numPoints;j++)
			{
				if(j!=i)
				{
					insertNeighbors(numPoints, useddims, k, data, minval, maxval, i, j, nns[i], distnns[i], oscores);
				
					if(nns[i].size()==k)
					{
						if(oscores[i]<c)
						{
							isOutlier=false;
							break;
						}
					}
				}
			}
			
			System.out.println("processing point "+i);
			
			if(isOutlier)
			{
				boolean isContained=false;
				int  pos=-1;
				
				for(int j=0;j<curNumOutliers;j++)
				{
					int curId=outlierIds.get(j).intValue() ;
					
					if(curId==i)
					{
						isContained=true;
						pos=j;
						break;
					}
				}
				
				boolean mustUpdate=true;
				
				// A point listed from an earlier subspace keeps one entry: the old one is removed
				// only if the new score is higher.
				if(isContained)
				{
					if(oscores[i]>scores.get(pos).doubleValue())
					{
						 outlierIds.remove(pos);
						 classLabels.remove(pos);
						 scores.remove(pos);
						 
						 curNumOutliers--;
					}
					else
					{
						mustUpdate=false;
					}
				}
			
				if(mustUpdate)
				{
					double tmpScore=0;
					
					
					
					
					pos=curNumOutliers;
					
					// Finds the first score strictly below the new one; with scores [0.9, 0.5,
					// 0.5] and a new 0.5, pos stays 3, so ties go after existing entries.
					for(int j=curNumOutliers-1;j>=0;j--)
					{
						
						tmpScore=scores.get(j);
						
						if(oscores[i]<=tmpScore)
						{
							break;
						}
						else
						{
							pos=j;
						}
					}
					
					outlierIds.add(pos,new Integer(i));
					classLabels.add(pos,labels[i]);
					scores.add(pos,new Double(oscores[i]));
					
					curNumOutliers++;
					
					
					// One entry is added per point, so at most the last entry is dropped here.
					if(curNumOutliers>maxNumOutliers)
					{
						for(int j=curNumOutliers-1;j>=maxNumOutliers;j--)
						{
							outlierIds.remove(j);
							classLabels.remove(j);
							scores.remove(j);
						}
					}
				}
				
				curNumOutliers=scores.size();
				
				// Raises the threshold to the new smallest kept score so later points prune
				// sooner.
				if(curNumOutliers==maxNumOutliers)
				{
					c=scores.get(maxNumOutliers-1).doubleValue();
				}
			
				
			}
			
			
		}
	}

	/**
	 * Root-mean-square difference over the chosen dimensions, divided by maxval-minval:
	 * differences 3 and 4 give sum 25, mean 12.5, root about 3.536, then scaled; an empty
	 * dimension list gives 0/0, which is NaN.
	 */
	public static double dist(int numPoints,ArrayList<Integer> useddims,double[][] data,double minval,double maxval,int pid,int qid)
	{
		int numDims=useddims.size();
		
		double sum=0;
		for(int i=0;i<numDims;i++)
		{
			int curdim=(useddims.get(i)).intValue();
			sum+=Math.pow(Math.abs(data[pid][curdim]-data[qid][curdim]), 2);
		}
		
		return Math.pow(sum/numDims,0.5)/(maxval-minval);
	}
	
	/**
	 * Keeps nns and distnns ascending by distance with at most knn entries, and oscores[pid] equal
	 * to their sum: with knn 2, [0.1, 0.3] and a new 0.2, the list becomes [0.1, 0.2, 0.3] with
	 * sum 0.6, then 0.3 is subtracted and removed, leaving 0.3.
	 */
	public static void insertNeighbors(int numPoints,ArrayList<Integer> useddims,int knn,double[][] data,double minval,double maxval,int pid,int qid,ArrayList<Integer> nns,ArrayList<Double> distnns,double[] oscores)
	{
		int numNeighbors=nns.size();
		
			double totalDist=dist(numPoints,useddims,data,minval,maxval,pid,qid);
			
			double tmpDist=0;
			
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
			
			nns.add(pos,Integer.valueOf(qid));
			distnns.add(pos,Double.valueOf(totalDist));
			oscores[pid]+=totalDist;
			
			numNeighbors++;
			
			if(numNeighbors>knn)
			{
				for(int i=numNeighbors-1;i>=knn;i--)
				{
					oscores[pid]-=distnns.get(i).doubleValue();
					//remove the object at the specified position in this list
					// and shifts any subsequent elements to the left
					nns.remove(i);
					distnns.remove(i);
					
				}
			}
			
		
		
	}
}
