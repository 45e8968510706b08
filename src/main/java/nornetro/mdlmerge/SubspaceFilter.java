/*
 * Picks the most linked subspaces out of a file of candidates and writes them back out, one per
 * line. readSubspaces reads the candidates and scores each by its pairs of linked dimensions in a
 * graph file that loadGraph parses. It then keeps at most Constants.MAX_SUBSPACES of them, highest
 * score first. filterSubspaces writes the kept subspaces comma-separated.
 */
package nornetro.mdlmerge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import nornetro.business.Constants;
import nornetro.graph.SortedObject;

public class SubspaceFilter 
{
	/**
	 * writes the kept subspaces to subFilterFileOutput, one comma-separated subspace per line
	 */
	public static void filterSubspaces(int numDims,int numSubspaces,String subspaceFileInput,String graphFileInput,String subFilterFileOutput) throws Exception
	{
		//Read  the subspaces
		
        ArrayList<ArrayList<Integer>> subspaces=readSubspaces(numDims, numSubspaces, subspaceFileInput, graphFileInput);
		
		ArrayList<Integer> sub=null;
        int n=subspaces.size();
		
        BufferedWriter writer=new BufferedWriter(new FileWriter(new File(subFilterFileOutput)));
        
         //Write each subspace as a line of comma-separated dimensions
		for(int i=0;i<n;i++)
         {
        	sub=subspaces.get(i);
        	int size=sub.size();
        	for(int j=0;j<size;j++)
        	{
        		if(j==0)
        		{
        			writer.write(Integer.toString(sub.get(j).intValue()));
        		}
        		else
        		{
        			writer.write(","+Integer.toString(sub.get(j).intValue()));
        		}
        	}
        	// Line breaks go only between subspaces, so kept subspaces 3,7 and 1,4,9 give exactly
        	// two lines and no trailing newline.
        	if(i!=n-1)
			{
        	   writer.newLine();
			}
         }
          writer.flush();
    	 
		  writer.close();
	}
	 
	/**
	 * Reads exactly numDims lines, line d listing the neighbours of dimension d as
	 * single-space-separated integers; a blank line gives an empty list, and fewer than numDims
	 * lines makes nextLine throw.
	 */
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
		// With a single candidate there is nothing to rank, so the graph is not read and its count
		// stays zero.
		if(numSubspaces>1)
		{
			nls=loadGraph(numDims, graphFileInput);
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
		
		// Arrays.sort on objects is stable, so rows with equal counts stay in file order and the
		// backward loop below takes the later of them first.
		Arrays.sort(sos,c);
		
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
}
