/*
 * Compresses a delimited numeric file into a small set of centroids. compressData reads the rows
 * into memory, computing per-column means and sample standard deviations, then runs a two-pass
 * k-means whose seeds start near the mean. Points are assigned one at a time to the nearest seed,
 * with running coordinate sums kept in tmpSeedMeans that performMStep turns into centroids. Only
 * non-empty clusters are written, centroid coordinates to one file and member counts to another in
 * the same order, and their number is returned.
 */
package nornetro.business;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Scanner;

public class DataCompressor {
	/*
	aggregates incremental clustering methods
	*/

	public static int compressData(int numPoints, int numDims, String fileInput, 
		String delimiter, int NumSeeds, String clFileOutput, String clSizeFileOutput) throws Exception {
		
		double []means = new double[numDims];
		double []stds = new double[numDims];
		double [][]data = new double[numPoints][numDims];
		readInputData(numPoints, numDims, fileInput, delimiter, data, means, stds);
		int count = incrementalClusteringNewSeed(data, numPoints, numDims, NumSeeds, means, stds,
			clFileOutput, clSizeFileOutput, delimiter);
		return count;
	}
	
	public static void readInputData(int numPoints, int numDims, String fileInput, String delimiter, double [][]data, double []means, double []stds) throws Exception {
		/*
		read input file
		*/

		Scanner scanner = new Scanner(new FileInputStream(fileInput));
		
		String []vals = null;
		String s;
		for (int row = 0; row < numPoints; row++) {
		    s = scanner.nextLine();
		    vals = s.split(delimiter);
		    
		    for (int col = 0; col < numDims; col++) {
                   	data[row][col] = Double.parseDouble(vals[col]);
                   	// The mean builds up by adding each value already divided by numPoints, so the
                   	// means array must start at zero.
                   	means[col] += data[row][col] / (numPoints);
            }
		}// data loaded
		scanner.close();

    	for (int col = 0; col < numDims; col++) {
    		for (int row = 0; row < numPoints; row++) {
    			// Sample variance divides by numPoints - 1; Math.max keeps a single row from
    			// dividing by zero, giving a deviation of 0.
    			stds[col] += (data[row][col] - means[col]) * (data[row][col] - means[col]) / Math.max(numPoints - 1, 1);
    		}
    		stds[col] = Math.sqrt(stds[col]);
    	}
	}

	public static int incrementalClusteringNewSeed(double [][]data, int numPoints, int numDims, int NumSeeds, double []means, double []devs,
		String clFileOutput, String clSizeFileOutput, String delimiter) throws Exception {
		ArrayList<Integer> []tmpRet = new ArrayList[NumSeeds];
		double [][]tmpSeeds = new double[NumSeeds][numDims];
		double [][]tmpSeedMeans = new double[NumSeeds][numDims];
		
		for (int i = 0; i < NumSeeds; i++) {
		    tmpRet[i] = new ArrayList<Integer>();
		}		
		
		for (int pid = 0; pid < NumSeeds; pid++) {
			for (int dim = 0; dim < numDims; dim++) {
				// Example: numDims 10, NumSeeds 5, seed 4 at an even dimension sits at mean +
				// 4*dev/(10*4) = mean + dev/10, while seed 0 is the mean itself; Math.max stops a
				// single seed from dividing by zero.
				if (dim%2 == 0) tmpSeeds[pid][dim] = means[dim] + pid * devs[dim] / (numDims * Math.max(NumSeeds-1, 1));
				else tmpSeeds[pid][dim] = means[dim] - pid * devs[dim] / (numDims * Math.max(NumSeeds-1, 1));
			}
		}// initial seeds spread out from the mean, alternating direction per dimension
		
		// For 100 points, the first pass recomputes centroids after points 0, 10, 20 and so on.
		int numMSteps = (int)Math.sqrt(numPoints);
		for (int iteration = 0; iteration < 2; iteration++) {
			int tracknumber = 0;
			for (int pid = 0; pid < numPoints; pid++) {
				// find closest seed and assign point to it

				double min = Double.MAX_VALUE;
				int minSeedId = -1;
				for (int seedid = 0; seedid < NumSeeds; seedid++) {
					double dist = Distance(numDims, data[pid], tmpSeeds[seedid]);
					if (dist < min) {
						min = dist;
						minSeedId = seedid;
					}
				}
				
				tmpRet[minSeedId].add(new Integer(pid));

				// update seed mean
				for (int dim = 0; dim < numDims; dim++) {
					tmpSeedMeans[minSeedId][dim] += data[pid][dim];
				}

				// recompute seeds
				if (iteration == 0 && pid % numMSteps == 0) performMStep(data, numDims, tmpSeeds, tmpSeedMeans, tmpRet, true);
				if (pid % 100 == 0) {
					tracknumber++;
					System.out.println("point "+tracknumber*100);
				}
			}
			// The final pass keeps members, so the lists hold every point's last assignment and
			// the written sizes add up to numPoints.
			if (iteration == 1) performMStep(data, numDims, tmpSeeds, tmpSeedMeans, tmpRet, false);
			else performMStep(data, numDims, tmpSeeds, tmpSeedMeans, tmpRet, true);
			System.out.println("iteration "+iteration);
		}// M-E steps for seed adjustment (k-means)

		BufferedWriter writer = new BufferedWriter(new FileWriter(new File(clFileOutput)));
		BufferedWriter writerSize = new BufferedWriter(new FileWriter(new File(clSizeFileOutput)));
		int count =0;
		for (int seedid = 0; seedid < NumSeeds; seedid++) {
		
			// Seeds that drew no points are skipped, so the returned count can be smaller than
			// NumSeeds.
			if (tmpRet[seedid].size() > 0) {
				count++;
				for (int dim = 0; dim < numDims; dim++) {
					if (dim == 0) writer.write(Double.toString(tmpSeeds[seedid][dim]));
					else writer.write(delimiter + Double.toString(tmpSeeds[seedid][dim]));
				}
				writer.newLine();

				writerSize.write(Integer.toString(tmpRet[seedid].size()));
				writerSize.newLine();
			}
		}
		writer.flush();
		writer.close();
		writerSize.flush();
		writerSize.close();

		return count;
	}

	public static void performMStep(double [][]data, int numDims, double [][]seeds, 
									double [][] tmpSeedMeans, ArrayList<Integer> []members, boolean clearMembers) {
									// recompute centroid of each cluster (M-step)
		int numSeeds = seeds.length;
		for (int seedid = 0; seedid < numSeeds; seedid++) {
			int numPoints = members[seedid].size();
			for (int dim = 0; dim < numDims; dim++) {
				if (numPoints > 0) {
					// A cluster with no members keeps its previous centroid, while its sums are
					// reset so the next batch starts from zero.
					seeds[seedid][dim] = tmpSeedMeans[seedid][dim] / numPoints;
				}
				tmpSeedMeans[seedid][dim] = 0.0;
			}
			if (clearMembers) members[seedid].clear();
		}
	}

	public static double Distance(int numDims, double []p, double []q) {
		// Euclidean distance
		double sum = 0.0;
		for (int dim = 0; dim < numDims; dim++) {
			sum += Math.pow(Math.abs(p[dim] - q[dim]), 2);
		}
		return Math.pow(sum, 0.5);
	}

}
