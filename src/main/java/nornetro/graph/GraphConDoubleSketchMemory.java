/*
 * Builds an undirected graph over the columns of a numeric table, linking column pairs whose
 * sketched score is among the topK largest. computeDataStatistics reads the rows and two ±1 random
 * matrices, and computes exact absolute Pearson correlations that are used only to order the
 * pairs. For each column it then builds one sketch per matrix row from a pass over the column's
 * sorted values, combines two columns' sketches by a median of group means, and keeps a descending
 * top-K list. constructGraph turns the resulting 0/1 upper-triangle matrix into adjacency lines.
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

public class GraphConDoubleSketchMemory{
	/**
	 * Parses the first numDims fields of numPoints lines. means gets x/numPoints added per value,
	 * so it must start at zero and ends as the column averages. stds ends as each column's sum of
	 * squared deviations, neither divided nor rooted, which is the form the sqrt(stds[a]*stds[b])
	 * normalisation needs.
	 */
	public static void readInputData(int numPoints, int numDims, String fileInput, String delimiter, double[][] data, double[] means, double[] stds) throws Exception{
		Scanner scanner=new Scanner(new FileInputStream(fileInput));
		String[] vals=null;
		for(int row=0;row<numPoints;row++) {
			String s=scanner.nextLine();
			vals=s.split(delimiter);
			for(int col=0;col<numDims;col++) {
				data[row][col]=Double.parseDouble(vals[col]);
				means[col]+=data[row][col]/numPoints;
			}
		}
		for(int col=0;col<numDims;col++) {
			stds[col]=0;
			for(int row=0;row<numPoints;row++)
				stds[col]+=(data[row][col]-means[col])*(data[row][col]-means[col]);
		}
		scanner.close();
	}
	
	/**
	 * Reads s1*s2 lines of numPoints tokens, each exactly "+1" or "-1", into row i*s1+j (group i,
	 * member j) and returns each row's sum; for example, +1 -1 +1 sums to 1, and any other token
	 * throws.
	 */
	public static int[] readRandomVectors(int numPoints, int s1, int s2, String fileInput, int[][] vectorSet) throws Exception {
		Scanner scanner=new Scanner(new FileInputStream(fileInput));
		
		// compute sum of each vector
		int[] sumVectors=new int[s1*s2];
		
		String[] vals=null;
		for(int i=0;i<s2;i++) {
			for(int j=0;j<s1;j++) {
				vals=scanner.nextLine().split(" ");
				int tmpPos=i*s1+j;
				sumVectors[tmpPos]=0;
				for(int pid=0;pid<numPoints;pid++) {
					if(vals[pid].equals("+1")) {
						vectorSet[tmpPos][pid]=1;
						sumVectors[tmpPos]++;
					}else if(vals[pid].equals("-1")) {
						vectorSet[tmpPos][pid]=-1;
						sumVectors[tmpPos]--;
					}else
						throw new Exception("illegal input");
				}
			}
		}
		scanner.close();
		return sumVectors;
	}
	
	/**
	 * nextInt(2) yields 0 or 1, mapped to +1 and -1, so every entry is set in the same i*s1+j
	 * layout.
	 */
	public static int[] createRandomVectors(int numPoints, int s1, int s2, String fileOutput, int[][] vectorSet) throws Exception {
		Random rand=new Random();
		// The range is from 0 to 1 (both inclusive).
		int start=0,end=1;
		
		// compute sum of each vector
		int[] sumVectors=new int[s1*s2];
		for(int i=0;i<s2;i++) {
			for(int j=0;j<s1;j++) {
				int tmpPos=i*s1+j;
				sumVectors[tmpPos]=0;
				for(int pid=0;pid<numPoints;pid++) {
					double val=start+rand.nextInt(end-start+1);
					if(val==0) {
						vectorSet[tmpPos][pid]=1;
						sumVectors[tmpPos]++;
					}else if(val==1) {
						vectorSet[tmpPos][pid]=-1;
						sumVectors[tmpPos]--;
					}
				}
				System.out.println(sumVectors[tmpPos]);
			}
		}
		return sumVectors;
	}
	
	// compute the statistics we need for all pairs of attributes
	public static double[][] computeDataStatistics(String fileInput, int numPoints, int numDims, double maxValue, int topK, SortedObject[] dimsos, String vectorFile1, String vectorFile2, int s1, int s2, double[] sumDims) throws Exception {
		// dimsos must have numDims*(numDims-1)/2 slots and sumDims receives column totals; the
		// returned coefs[a][b-a-1] is 1 for a kept pair (a,b), else 0.
		double[][] data=new double[numPoints][numDims];

		// compute means, variances.
		double[] means=new double[numDims];
		double[] stds=new double[numDims];
		// Only reading the table and both vector files is timed, with the elapsed milliseconds
		// added to Constants.MISC.
		long startTime=System.currentTimeMillis();
		readInputData(numPoints, numDims, fileInput, Constants.FIELD_DELIMITER, data, means, stds);		
		
		// allocate the two random matrixes
		int[][] vectorSet1=new int[s1*s2][numPoints];
		int[][] vectorSet2=new int[s1*s2][numPoints];
		
		// read vectorSet1 and vectorSet2
		int[] sumVectors1=readRandomVectors(numPoints, s1, s2, vectorFile1, vectorSet1);
		readRandomVectors(numPoints, s1, s2, vectorFile2, vectorSet2);
		long endTime=System.currentTimeMillis();
		Constants.MISC+=endTime-startTime;
		
		SortedObject[] sos=new SortedObject[numPoints];
		SortedObjectComparator c=new SortedObjectComparator();
		double[][] coefs=new double[numDims][];
		
		double[][] vectorSums1=new double[numDims][s1*s2];
		double[][] vectorSums2=new double[numDims][s1*s2];
		double[] thirdSums=new double[numDims];

		for(int dim=0;dim<numDims;dim++) {
			coefs[dim]=new double[numDims-dim-1];
			sumDims[dim]=0;

			// compute Actual Sum
			for(int pid=0;pid<numPoints;pid++) {
				sumDims[dim]+=data[pid][dim];

				// sos is reused across columns and the previous sort left it permuted, so each
				// slot's index and value are overwritten.
				if(sos[pid]==null)
					sos[pid]=new SortedObject(pid, data[pid][dim]);
				else {
					sos[pid].index=pid;
					sos[pid].value=data[pid][dim];
				}

				for(int dim2=dim+1;dim2<numDims;dim2++)
					coefs[dim][dim2-dim-1]+=(data[pid][dim]-means[dim])*(data[pid][dim2]-means[dim2]);
			}

			Arrays.sort(sos, c);

			double sumActual=0;
			double term3=0;
			for(int i=0;i<s2;i++) {
				for(int j=0;j<s1;j++) {
					int tmpPos=i*s1+j;

					double term1=0;
					double term2=0;
					
					int tmpVectorSum=sumVectors1[tmpPos];

					double sum=0;
					double sumFull=0;

					// update sum based on next value
					for(int index=numPoints-1;index>=0;index--) {
						// compute sketch
						double sketchval=(sum+tmpVectorSum*(maxValue-sos[index].value));
						// With w=maxValue-value, sketchval is the v1-weighted sum over all points
						// of w for points already visited and the current w for the rest.
						// sketchvalFull does this with all weights 1, index+1 being the unvisited
						// count; for example, visited w's 2 and 3, then current w 1 at index 4,
						// give 5+5*1=10.
						double sketchvalFull=(sumFull+(index+1)*(maxValue-sos[index].value));

						// The second matrix's entry at the point's original position signs the
						// contribution, making term1 and term2 inner products with that row.
						if(vectorSet2[tmpPos][sos[index].index]==1) {
							term1+=sketchval;
							term2+=sketchvalFull;
						}else {
							term1-=sketchval;
							term2-=sketchvalFull;
						}
						sumFull+=maxValue-sos[index].value;

						// we need to update two values:
						// sum: the intermediate sketch so far
						// tmpVectorSum: used to indicate addition or subtraction next
						if(vectorSet1[tmpPos][sos[index].index]==1) {
							sum+=maxValue-sos[index].value;
							tmpVectorSum--;
						}else {
							sum-=maxValue-sos[index].value;
							tmpVectorSum++;
						}
						
						
						// i==0&&j==0 is not necessary to save in terms of time complexity
						// we just save it to avoid a separate loop to compute the actual third sum
						if(i==0&&j==0) {
							// term3 is sketchvalFull summed with all plus signs and is identical
							// for every row, so only the first row computes it; sumActual restarts
							// per column.
							term3+=(sumActual+(index+1)*(maxValue-sos[index].value));
							sumActual+=maxValue-sos[index].value;
						}
					}

					vectorSums1[dim][tmpPos]=term1;
					vectorSums2[dim][tmpPos]=term2;
				}
			}	
			thirdSums[dim]=term3;
			System.out.println("sketch dim"+dim);
		}

		data=null;// release data

		// sort all pairs of dimensions based on the correlation with absolute value
		int count=0;
		for(int dim1=0;dim1<numDims;dim1++) 
			for(int dim2=dim1+1;dim2<numDims;dim2++) {
				// The absolute Pearson value, 0 for a constant column, goes only into dimsos for
				// ordering; the coefs slot is then cleared to hold the sketched score.
				if(stds[dim1]==0||stds[dim2]==0)
					coefs[dim1][dim2-dim1-1]=0;
				else
					coefs[dim1][dim2-dim1-1]=Math.abs(coefs[dim1][dim2-dim1-1]/Math.sqrt(stds[dim1]*stds[dim2]));

				dimsos[count++]=new SortedObject(dim1, dim2, coefs[dim1][dim2-dim1-1]);

				coefs[dim1][dim2-dim1-1]=0;
			}

		Arrays.sort(dimsos, c);

		// compute strongest pairs by checking each pair sequentially

		// record top correlations
		ArrayList<Double> topValues=new ArrayList<Double>();
		int numTopValues=0;
		double cutoff=-Double.MAX_VALUE;

		double[] t1=new double[s2];
		double[] t2=new double[s2];
		// Every pair is scored, so the visiting order affects only the printed progress.
		for(int loop=dimsos.length-1;loop>=0;loop--) {
			int dim1=dimsos[loop].index;
			int dim2=dimsos[loop].index2;

			// compute correlation
			for(int i=0;i<s2;i++) {
				t1[i]=0;
				t2[i]=0;
				for(int j=0;j<s1;j++) {
					int tmpPos=i*s1+j;
					// t1[i] averages the two columns' sketch products over group i's s1 rows; then
					// a median over the groups is taken, for example sorted t1[2] when s2=5, or
					// the mean of t1[1] and t1[2] when s2=4.
					t1[i]+=vectorSums1[dim1][tmpPos]*vectorSums1[dim2][tmpPos]/s1; 
					t2[i]+=vectorSums2[dim1][tmpPos]*vectorSums2[dim2][tmpPos]/s1;
				}
			}
			Arrays.sort(t1);
			Arrays.sort(t2);
			
			// read median values
			double x1, x2;
			if(s2%2==1) {
				x1=t1[(s2+1)/2-1];
				x2=t2[(s2+1)/2-1];
			}else {
				x1=(t1[s2/2-1]+t1[s2/2])/2;
				x2=(t2[s2/2-1]+t2[s2/2])/2;
			}
			
			// save to correlation array
			// example: <x1, x2, (x1-x2)^2>
			// x1=<v1, v2, v3>, x2=<v1, v2, v3>
			//(v1-v2)*(v1-v2)=v1*v1-2*v1*v2+v2*v2
			coefs[dim1][dim2-dim1-1]=x1-2*x2/numPoints+(thirdSums[dim1]/numPoints)*(thirdSums[dim2]/numPoints);
			// topValues stays descending; a score enters while fewer than topK are held or when it
			// beats cutoff, the smallest held.
			numTopValues=topValues.size();
			if(numTopValues<topK||(numTopValues==topK&&coefs[dim1][dim2-dim1-1]>cutoff)) {
				numTopValues=topValues.size();

				// binary search to find the correct position for insertion
				int start=0,end=numTopValues-1;
				boolean found=false;
				int pos=numTopValues;
				// Larger scores move left; an equal value reuses its position, otherwise start is
				// the insertion point, for example 0.5 into [0.9, 0.4] gives 1.
				while(end>=start) {
					pos=(end+start)/2;
					if(coefs[dim1][dim2-dim1-1]>topValues.get(pos))
						end=pos-1;
					else if(coefs[dim1][dim2-dim1-1]<topValues.get(pos))
						start=pos+1;
					else {
						found=true;
						break;
					}
				}

				if(!found)
					pos=start;

				topValues.add(pos, coefs[dim1][dim2-dim1-1]);
				if(++numTopValues>topK) {
					for(int i=numTopValues-1;i>=topK;i--)
						topValues.remove(i);		    	  
				}

				numTopValues=topValues.size();
				if(numTopValues==topK)
					cutoff=topValues.get(topK-1);
			}

			System.out.println(cutoff);
			System.out.println("--------"+loop+"--------");		    
		}
		
		
		// give other dimension pairs with zero values
		cutoff=topValues.get(topValues.size()-1);
		
		// cutoff needs at least one held score, hence topK of at least 1; scores at or above it
		// become 1, so ties can exceed topK edges.
		for(int dim1=0;dim1<numDims;dim1++) {
			if(coefs[dim1]==null)
				coefs[dim1]=new double[numDims-dim1-1];
			
			for(int dim2=dim1+1;dim2<numDims;dim2++) {
				if(coefs[dim1][dim2-dim1-1]>=cutoff)
					coefs[dim1][dim2-dim1-1]=1;
				else 
					coefs[dim1][dim2-dim1-1]=0;
			}
		}
		
		return coefs;
	}
	
	// load data
	public static void loadData(int numPoints, int dim, String tmpFolder, double[] dt) throws Exception{
		// Reads one double per line from <dim>.dat in tmpFolder, for example 3.dat for column 3.
		Scanner scanner=new Scanner(new FileInputStream(tmpFolder+File.separator+Integer.toString(dim)+".dat"));
		for(int pid=0;pid<numPoints;pid++) {
			String s=scanner.nextLine();
			dt[pid]=Double.parseDouble(s);
		}
		scanner.close();
	}
	
	// load statistics
	public static void loadStatistics(int numPoints, int dim, String tmpFolder, double[][] stats) throws Exception{
		// Each line of <dim>.txt supplies its first four space-separated numbers.
		Scanner scanner=new Scanner(new FileInputStream(tmpFolder+File.separator+Integer.toString(dim)+".txt"));
		String[] vals=null;
		for(int pid=0;pid<numPoints;pid++) {
			String s=scanner.nextLine();
			vals=s.split(" ");
			for(int v=0;v<4;v++)
				stats[pid][v]=Double.parseDouble(vals[v]);
		}
		scanner.close();
	}
	
	// construct the graph from the input dataset
	// Note: The edges only have a user-defined maximum number
	public static void constructGraph(String fileInput, int numPoints, int numDims, double minVal, double maxVal, int topK, String graphFileOutput, String vectorFile1, String vectorFile2, int s1, int s2) throws Exception {
		// sum of each dimension
		double[] sumDims=new double[numDims];

		// all pairs of attributes
		SortedObject[] dimsos=new SortedObject[numDims*(numDims-1)/2]; 

		System.out.println("read input data...");

		double[][] coefs=computeDataStatistics(fileInput, numPoints, numDims, maxVal, topK, dimsos, vectorFile1, vectorFile2, s1, s2, sumDims);

		System.out.println("end input data...");

		// output graph
		BufferedWriter writerGraph=new BufferedWriter(new FileWriter(new File(graphFileOutput)));
		// One line per column lists its neighbours, each followed by a space; the pair (a,b) with
		// a<b is read at coefs[a][b-a-1] from both sides, so each edge appears on both lines.
		for(int dim1=0;dim1<numDims;dim1++) {
			for(int dim2=0;dim2<numDims;dim2++) {
				if(dim2>dim1) {
					if(coefs[dim1][dim2-dim1-1]==1)
						writerGraph.write(dim2+" ");
				}else if(dim2<dim1) {
					if(coefs[dim2][dim1-dim2-1]==1)
						writerGraph.write(dim2+" ");
				}
			}
			writerGraph.newLine();
		}
		writerGraph.flush();
		writerGraph.close();
	}
}
