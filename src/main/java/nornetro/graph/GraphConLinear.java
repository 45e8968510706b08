/*
 * Builds the same column graph from exact statistics. It computes every pair's absolute Pearson
 * correlation, keeps the pairs at or above a cutoff taken from the sorted pairs, and writes one
 * adjacency line per column.
 */
package nornetro.graph;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Scanner;

import nornetro.business.Constants;

public class GraphConLinear{
	/**
	 * Sums x/numPoints into means, which must start at zero.
	 */
	public static void readInputData(int numPoints, int numDims, String fileInput, String delimiter, double[][] data, double[] means) throws Exception {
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
		scanner.close();
	}

	// construct the graph from the input dataset
	// Note: The edges only have the user-defined maximum number
	public static void constructGraph(String fileInput, int numPoints, int numDims, double maxValue, int topK, String graphFileOutput) throws Exception {
		// declare original dataset
		double[][] data=new double[numPoints][numDims];
		// compute means
		double[] means=new double[numDims];
		// all pairs of attributes
		SortedObject[] dimsos=new SortedObject[numDims*(numDims-1)/2]; 
		System.out.println("read input data...");
		readInputData(numPoints, numDims, fileInput, Constants.FIELD_DELIMITER, data, means);
		System.out.println("end input data...");

		// compute statistics
		SortedObjectComparator c=new SortedObjectComparator();
		double[] stds=new double[numDims];
		double[][] coefs=new double[numDims][];
		// stds gets each column's sum of squared deviations, and coefs[dim][dim2-dim-1] the
		// covariance sum with each later column; dividing by sqrt(stds[a]*stds[b]) yields the
		// correlation, 0 for a constant column.
		for(int dim=0;dim<numDims;dim++) {
			coefs[dim]=new double[numDims-dim-1];
			stds[dim]=0;
			for(int pid=0;pid<numPoints;pid++)
				stds[dim]+=(data[pid][dim]-means[dim])*(data[pid][dim]-means[dim]); 

			// reverse order
			for(int index=numPoints-1;index>=0;index--)
				for(int dim2=dim+1;dim2<numDims;dim2++)
					coefs[dim][dim2-dim-1]+=(data[index][dim]-means[dim])*(data[index][dim2]-means[dim2]);
		}
		int count=0;
		for(int dim1=0;dim1<numDims;dim1++) 
			for(int dim2=dim1+1;dim2<numDims;dim2++) {
				if(stds[dim1]==0||stds[dim2]==0)
					coefs[dim1][dim2-dim1-1]=0;
				else
					coefs[dim1][dim2-dim1-1]=Math.abs(coefs[dim1][dim2-dim1-1]/Math.sqrt(stds[dim1]*stds[dim2]));

				dimsos[count++]=new SortedObject(dim1, dim2, coefs[dim1][dim2-dim1-1]);
			}
		// sort all pairs of dimensions based on the correlation with absolute value
		Arrays.sort(dimsos, c);
		// cutoff is the value topK entries from the end, for example dimsos[7] for 10 pairs and
		// topK=3. A topK above the pair count clamps to dimsos[0], and a topK of 0 or less gives
		// Double.MAX_VALUE, which no absolute correlation reaches.
		double cutoff=topK>0?dimsos[Math.max(dimsos.length-topK, 0)].value:Double.MAX_VALUE;
		// chop the edges based on cutoff values (allow ties)
		int numDimsLess=numDims-1;
		// Ties with cutoff are kept, so more than topK edges can result.
		for(int dim1=0;dim1<numDimsLess;dim1++) {
			for(int dim2=dim1+1;dim2<numDims;dim2++) {
				if(coefs[dim1][dim2-dim1-1]>=cutoff)
					coefs[dim1][dim2-dim1-1]=1;
				else 
					coefs[dim1][dim2-dim1-1]=0;
			}
		}
		// output graph
		BufferedWriter writerGraph=new BufferedWriter(new FileWriter(new File(graphFileOutput)));
		// Upper-triangle lookup from both sides lists each edge under both of its columns.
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
		writerGraph.close();	
	}
}
