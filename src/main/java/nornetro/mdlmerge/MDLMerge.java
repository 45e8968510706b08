package nornetro.mdlmerge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.TreeSet;

public class MDLMerge 
{
	/**
	 * merge the cliques into subspaces by minimum description length and write one comma-separated subspace per line
	 * @param numDims number of columns of the binary clique matrix
	 * @param numCliques number of rows of the binary clique matrix
	 * @return number of subspaces
	 * @throws Exception
	 */
	public static int mergeCliques(int numDims,int numCliques,String binaryFileInput,String cliqueFileInput,String subspaceFileOutput) throws Exception
	{
		//the columns stand for the dimensions of the cliques, ascending
		TreeSet<Integer> dimSet=new TreeSet<Integer>();
		Scanner scanner=new Scanner(new FileInputStream(cliqueFileInput));
		for(int row=0;row<numCliques;row++)
		{
			String[] vals=scanner.nextLine().split(",");
			for(int i=0;i<vals.length;i++)
			{
				dimSet.add(Integer.valueOf(vals[i]));
			}
		}
		scanner.close();
		ArrayList<Integer> columns=new ArrayList<Integer>(dimSet);
		
		//one candidate per clique: its columns and the number of cliques it groups
		ArrayList<boolean[]> candidates=new ArrayList<boolean[]>();
		ArrayList<Integer> sizes=new ArrayList<Integer>();
		ArrayList<Integer> numMembers=new ArrayList<Integer>();
		scanner=new Scanner(new FileInputStream(binaryFileInput));
		for(int row=0;row<numCliques;row++)
		{
			String[] vals=scanner.nextLine().trim().split(" ");
			boolean[] candidate=new boolean[numDims];
			int size=0;
			for(int col=0;col<numDims;col++)
			{
				candidate[col]=vals[col].equals("1");
				size+=candidate[col]?1:0;
			}
			candidates.add(candidate);
			sizes.add(size);
			numMembers.add(1);
		}
		scanner.close();
		
		double logDims=log2(numDims);
		while(candidates.size()>1)
		{
			int k=candidates.size();
			double bestDelta=0;
			int best1=-1,best2=-1;
			for(int i=0;i<k;i++)
			{
				for(int j=i+1;j<k;j++)
				{
					int union=0;
					for(int col=0;col<numDims;col++)
					{
						union+=(candidates.get(i)[col]||candidates.get(j)[col])?1:0;
					}
					int n1=numMembers.get(i),n2=numMembers.get(j),s1=sizes.get(i),s2=sizes.get(j);
					//change of the description length: model, cliques given their subspace, subspace index of each clique
					double delta=(union-s1-s2)*logDims+((n1+n2)*union-n1*s1-n2*s2)+numCliques*(log2(k-1)-log2(k));
					if(delta<bestDelta)
					{
						bestDelta=delta;
						best1=i;
						best2=j;
					}
				}
			}
			if(best1==-1)
			{
				break;
			}
			boolean[] merged=candidates.get(best1);
			int size=0;
			for(int col=0;col<numDims;col++)
			{
				merged[col]=merged[col]||candidates.get(best2)[col];
				size+=merged[col]?1:0;
			}
			sizes.set(best1,size);
			numMembers.set(best1,numMembers.get(best1)+numMembers.get(best2));
			candidates.remove(best2);
			sizes.remove(best2);
			numMembers.remove(best2);
		}
		
		int n=candidates.size();
		BufferedWriter writer=new BufferedWriter(new FileWriter(new File(subspaceFileOutput)));
		for(int i=0;i<n;i++)
		{
			boolean first=true;
			for(int col=0;col<numDims;col++)
			{
				if(candidates.get(i)[col])
				{
					writer.write((first?"":",")+Integer.toString(columns.get(col)));
					first=false;
				}
			}
			if(i!=n-1)
			{
				writer.newLine();
			}
		}
		writer.flush();
		writer.close();
		return n;
	}
	
	private static double log2(int x)
	{
		return Math.log(x)/Math.log(2);
	}
}
