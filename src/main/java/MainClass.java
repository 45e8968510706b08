/*
 * Runs a command-line pipeline that searches for subspaces of a dataset and then finds outliers or
 * clusters in them. With exactly five arguments it only converts a text data file to binary.
 * Otherwise readInputString copies named flags into static Constants fields, and main derives a
 * top-K count. main then either runs graph-based stages (graph construction, clique mining, merge
 * and optional filtering) or draws random subspaces, and finally starts the chosen mining task.
 * The stages pass data through files whose paths sit in Constants, and the STEPS string selects
 * which stages run.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import nornetro.business.Constants;
import nornetro.business.DataCompressor;
import nornetro.business.DataReader;
import nornetro.clustering.DBScan;
import nornetro.graph.GraphConCondense;
import nornetro.graph.GraphConLinear;
import nornetro.graph.GraphConSketch;
import nornetro.graph.GraphConstruction;
import nornetro.graph.GraphDSDisk;
import nornetro.graph.GraphMining;
import nornetro.mdlmerge.MDLMerge;
import nornetro.mdlmerge.SubspaceFilter;
import nornetro.outlierdetection.KNNOutlier;
import nornetro.outlierdetection.LOFOutlier;

public class MainClass {
    
    public static void main(String args[]) 
    {        
        try {
            // totalMemory is the heap currently reserved by the JVM, not the maximum it may grow
            // to, so the printed figure reflects startup state only.
            long heapSize = Runtime.getRuntime().totalMemory();
            System.out.println("Heap Size = " + heapSize);
            // Only an argument count of exactly five selects conversion, and the first two are
            // parsed as ints. Any other count, including zero, goes to flag parsing, where missing
            // required flags raise exceptions caught at the bottom.
            if(args.length == 5) { // convert a text data file into a binary file
                DataReader.generateBinaryFile(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3], args[4]);
            } else {
                // Must run before anything below, because every later line reads Constants fields
                // that this call fills in.
                readInputString(args);
                int topK = 0;
                if(Constants.THTYPE == Constants.TN) {
                    // NUM_DIMS times log10(NUM_POINTS) times FACTOR, truncated. For example, 8
                    // dims, 2000 points and FACTOR 1 give 8 × 3.301 = 26.4, so topK = 26.
                    topK = (int)(Constants.NUM_DIMS * Math.log(Constants.NUM_POINTS)*Constants.FACTOR/Math.log(10));                    
                } else {
                    // NUM_DIMS*(NUM_DIMS-1) is twice the number of dimension pairs, and FACTOR is
                    // a double, so the division is floating. For example, 10 dims with FACTOR 2
                    // give 90 / 4 = 22.5, so topK = 22.
                    topK = (int)(Constants.NUM_DIMS * (Constants.NUM_DIMS-1)/(2*Constants.FACTOR));
                }        
                // Rewrites the static field in place, so from here on it holds the parsed value
                // multiplied by topK.
                Constants.MAX_UNCHANGED = Constants.MAX_UNCHANGED * topK;
                
                // Timing starts after parsing, so argument handling is excluded from the reported
                // runtime.
                long start = System.currentTimeMillis();
                // These five METHOD values take the graph path. Every other value, including RF,
                // falls to the random-subspace branch below.
                if(Constants.METHOD == Constants.LS || Constants.METHOD == Constants.CD || Constants.METHOD == Constants.SK || Constants.METHOD == Constants.SR || Constants.METHOD == Constants.PE) {
                    System.out.println("construct graph...");
                    // A null STEPS runs every stage. Otherwise each stage runs when its two-letter
                    // code appears anywhere in the string, because contains is a substring test,
                    // so "GC,FC" runs only construction and clique mining.
                    if(Constants.STEPS == null || Constants.STEPS.contains("GC")) {
                        File file = null;
                        String[] myFiles = null;  
                        switch(Constants.METHOD) {
                            case Constants.LS:                                
                                GraphConstruction.constructGraph(Constants.FILE_INPUT, Constants.NUM_POINTS, Constants.NUM_DIMS, -Constants.MAX_VAL, Constants.MAX_VAL, topK, Constants.FILE_G_OUTPUT);
                                // When a temp path is given and is a directory, each direct entry
                                // is deleted. File.delete returns false for a non-empty
                                // subdirectory, so nested content survives without any error.
                                if(Constants.FILE_TMP_OUTPUT != null) {
                                    file = new File(Constants.FILE_TMP_OUTPUT);
                                    if(file.isDirectory()) {
                                        myFiles = file.list();
                                        for(int i=0; i<myFiles.length; i++) {
                                            File myFile = new File(file, myFiles[i]); 
                                            myFile.delete();
                                        }
                                    }
                                }
                                break;
                            case Constants.CD: 
                                // Condensed mode first writes summaries to the CL and CLS files
                                // and returns their count. The graph builder then reads those same
                                // two files and needs that count.
                                int numSmrs = DataCompressor.compressData(Constants.NUM_POINTS, Constants.NUM_DIMS, Constants.FILE_INPUT, Constants.FIELD_DELIMITER, Constants.NUM_SMRS, Constants.FILE_CL_OUTPUT, Constants.FILE_CLS_OUTPUT);                                
                                GraphConCondense.constructGraph(Constants.FILE_CL_OUTPUT, Constants.FILE_CLS_OUTPUT, Constants.NUM_POINTS, Constants.NUM_DIMS, numSmrs, -Constants.MAX_VAL, Constants.MAX_VAL, topK, Constants.FILE_G_OUTPUT);
                                if(Constants.FILE_TMP_OUTPUT != null) {
                                    file = new File(Constants.FILE_TMP_OUTPUT);
                                    if(file.isDirectory()) {
                                        myFiles = file.list();
                                        for(int i=0; i<myFiles.length; i++) {
                                            File myFile = new File(file, myFiles[i]); 
                                            myFile.delete();
                                        }
                                    }
                                }
                                break;
                            case Constants.PE:
                                // Unlike the other builders, this one receives only MAX_VAL with
                                // no negated lower bound, and no temp-directory cleanup follows.
                                GraphConLinear.constructGraph(Constants.FILE_INPUT, Constants.NUM_POINTS, Constants.NUM_DIMS, Constants.MAX_VAL, topK, Constants.FILE_G_OUTPUT);
                                break;
                            case Constants.SK:
                                // The sketch builder also takes S1, S2 and the V output path.
                                // These are optional flags, so it sees their default values if
                                // they were not given.
                                GraphConSketch.constructGraph(Constants.FILE_INPUT, Constants.NUM_POINTS, Constants.NUM_DIMS, -Constants.MAX_VAL, Constants.MAX_VAL, topK, Constants.FILE_G_OUTPUT, Constants.FILE_V_OUTPUT, Constants.S1, Constants.S2);
                                if(Constants.FILE_TMP_OUTPUT != null) {
                                    file = new File(Constants.FILE_TMP_OUTPUT);
                                    if(file.isDirectory()) {
                                        myFiles = file.list();
                                        for(int i=0; i<myFiles.length; i++) {
                                            File myFile = new File(file, myFiles[i]); 
                                            myFile.delete();
                                        }
                                    }
                                }
                                break;
                            case Constants.SR:
                                System.out.println("sketch ranking");
                                // Same argument list as the sketch builder except that no V output
                                // file is passed.
                                GraphDSDisk.constructGraph(Constants.FILE_INPUT, Constants.NUM_POINTS, Constants.NUM_DIMS, -Constants.MAX_VAL, Constants.MAX_VAL, topK, Constants.FILE_G_OUTPUT, Constants.S1, Constants.S2);
                                if(Constants.FILE_TMP_OUTPUT != null) {
                                    file = new File(Constants.FILE_TMP_OUTPUT);
                                    if(file.isDirectory()) {
                                        myFiles = file.list();
                                        for(int i=0; i<myFiles.length; i++) {
                                            File myFile = new File(file, myFiles[i]); 
                                            myFile.delete();
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    System.out.println("mine cliques...");
                    // Both counts stay 0 when FC is not in STEPS, and those zeros are then what
                    // the merge stage receives if MC runs.
                    int numCliques = 0;
                    int numDims = 0;
                    if(Constants.STEPS == null || Constants.STEPS.contains("FC")) {
                        // Reads the graph file written by construction and writes the C and B
                        // files that the merge step reads. Element 0 of the result becomes
                        // numCliques and element 1 becomes numDims.
                        ArrayList<Integer> vals = GraphMining.FindCliques(Constants.NUM_DIMS, Constants.FILE_G_OUTPUT, Constants.FILE_C_OUTPUT, Constants.FILE_B_OUTPUT);   
                        numCliques = vals.get(0);
                        numDims = vals.get(1);
                    }
                    
                    System.out.println("merge cliques...");
                    // This preset value is used only when MC is skipped. readInputString requires
                    // -NUM_SUBSPACES exactly when STEPS contains AT but not MC.
                    int numSubspaces = Constants.NUM_SUBSPACES; // pre-defined number of subspaces
                    if(Constants.STEPS == null || Constants.STEPS.contains("MC")) {
                        // The returned count replaces the preset and tells the later stages how
                        // many subspaces the N file holds.
                        numSubspaces = MDLMerge.mergeCliques(numDims, numCliques, Constants.FILE_B_OUTPUT, Constants.FILE_C_OUTPUT, Constants.FILE_N_OUTPUT);
                        if(Constants.FILE_I_OUTPUT != null) {
                            SubspaceFilter.filterSubspaces(Constants.NUM_DIMS, numSubspaces, Constants.FILE_N_OUTPUT, Constants.FILE_G_OUTPUT, Constants.FILE_I_OUTPUT);
                        }
                    }
                    if(Constants.STEPS == null || Constants.STEPS.contains("AT")) {
                        // DISCR and unrecognised TASK values run no miner. Only the default case
                        // prints a message.
                        switch(Constants.TASK) {
                            case Constants.OUT:
                                System.out.println("outlier mining...");
                                // Graph-based outlier mining uses the k-nearest-neighbour miner,
                                // which reads the original input plus the N and G files.
                                KNNOutlier.mineOutliers(Constants.NUM_POINTS, Constants.NUM_DIMS, Constants.NUM_NEIGHBORS, Constants.NUM_OUTLIERS, numSubspaces, Constants.FILE_INPUT, Constants.FIELD_DELIMITER, Constants.FILE_N_OUTPUT, Constants.FILE_O_OUTPUT, Constants.FILE_G_OUTPUT);
                                break;
                            case Constants.CLUS:
                                System.out.println("clustering...");
                                DBScan.mineClusters(Constants.NUM_POINTS, Constants.NUM_DIMS, Constants.NUM_NEIGHBORS, numSubspaces, Constants.FILE_INPUT, Constants.FIELD_DELIMITER, Constants.FILE_N_OUTPUT, Constants.FILE_O_OUTPUT, Constants.FILE_G_OUTPUT);
                                break;
                            case Constants.DISCR:
                                break;
                            default:
                                System.out.println("no further task, program terminates...");
                                break;
                        }
                    }
                } else {
                    // random subspaces instead of graph-based ones
                    int totalNumSubspaces = Constants.NUM_SUBSPACES;
                    // The dimension-count generator is seeded by default, while the window
                    // generator is seeded from the clock plus an offset. Neither is fixed, so runs
                    // are not reproducible.
                    Random dimGenerator = new Random();
                    Random subspaceIndexBlock = new Random(System.currentTimeMillis()+1000000);
                    // Only the RF case of readInputString guarantees NUM_SUBSPACES was parsed. For
                    // other METHOD values outside the graph list, its default value is used.
                    ArrayList<ArrayList<Integer>> subspaces = getRandomSubspaces(Constants.NUM_DIMS, totalNumSubspaces, dimGenerator, subspaceIndexBlock);
                    // The subspaces go to the N file before mining and are also passed to the
                    // miners in memory.
                    writeSubspaces(subspaces, Constants.FILE_N_OUTPUT);
                    switch(Constants.TASK) {
                        case Constants.OUT: // anomaly detection                    
                            System.out.println("outlier mining...");                    
                            // The random branch mines outliers with LOF, not the
                            // k-nearest-neighbour miner used in the graph branch.
                            LOFOutlier.mineOutliersRF(Constants.NUM_POINTS, Constants.NUM_DIMS, Constants.NUM_NEIGHBORS, subspaces, Constants.FILE_INPUT, Constants.FIELD_DELIMITER, Constants.FILE_O_OUTPUT);
                            break;
                        case Constants.CLUS: // clustering
                            System.out.println("clustering...");
                            DBScan.mineClustersRF(Constants.NUM_POINTS, Constants.NUM_DIMS, Constants.NUM_NEIGHBORS, subspaces, Constants.FILE_INPUT, Constants.FIELD_DELIMITER, Constants.FILE_O_OUTPUT);
                            break;
                        case Constants.DISCR:
                            break;
                        default:
                            System.out.println("no further task, program terminates...");
                            break;
                    }
                }
                long end = System.currentTimeMillis();
                // The runtime path is optional during parsing. new File(null) throws
                // NullPointerException, which the catch below prints after all the work has
                // already run.
                BufferedWriter writerRuntime = new BufferedWriter(new FileWriter(new File(Constants.FILE_RUNTIME_OUTPUT)));
                // Reported runtime is wall-clock milliseconds since start, minus whatever
                // Constants.MISC holds at this point.
                writerRuntime.write(Long.toString((end - start - Constants.MISC)));
                writerRuntime.flush();
                writerRuntime.close();
            }
        } catch (Exception ex) {
            // Any failure, including the "Missing -..." messages, is only printed, and main then
            // returns normally.
            ex.printStackTrace();
        }
    }
    
    public static void readInputString(String[] args) 
    throws Exception
    {
        // Scanning stops one short of the end so args[i + 1] always exists. A flag given as the
        // very last argument is therefore treated as absent.
        int total = args.length - 1;
        boolean found = false;
        // Matching is exact and case-sensitive, and break makes the first occurrence win. The
        // value is simply the next token, even if that token is another flag.
        for(int i=0; i<total; i++) {
            if(args[i].equals("-FILE_INPUT")) {
                Constants.FILE_INPUT = args[i + 1];
                found = true;
                break;
            }
        }
        // Required flags throw as soon as they are missing, so parsing stops there and later flags
        // are left unset.
        if(!found)
            throw new Exception("Missing -FILE_INPUT");
        
        // For optional flags, found is reset but never checked, so an absent flag leaves the
        // Constants field at its previous value.
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-FILE_G_OUTPUT")) {
                Constants.FILE_G_OUTPUT = args[i + 1];
                found = true;
                break;
            }
        }
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-FILE_V_OUTPUT")) {
                Constants.FILE_V_OUTPUT = args[i + 1];
                found = true;
                break;
            }
        }
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-FILE_V_OUTPUT2")) {
                Constants.FILE_V_OUTPUT2 = args[i + 1];
                found = true;
                break;
            }
        }
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-FILE_C_OUTPUT")) {
                Constants.FILE_C_OUTPUT = args[i + 1];
                found = true;
                break;
            }
        }
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-FILE_B_OUTPUT")) {
                Constants.FILE_B_OUTPUT = args[i + 1];
                found = true;
                break;
            }
        }
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-FILE_N_OUTPUT")) {
                Constants.FILE_N_OUTPUT = args[i + 1];
                found = true;
                break;
            }
        }
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-FILE_I_OUTPUT")) {
                Constants.FILE_I_OUTPUT = args[i + 1];
                found = true;
                break;
            }
        } 
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-FILE_TMP_OUTPUT")) {
                Constants.FILE_TMP_OUTPUT = args[i + 1];
                found = true;
                break;
            }
        }
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-FILE_CL_OUTPUT")) {
                Constants.FILE_CL_OUTPUT = args[i + 1];
                found = true;
                break;
            }
        }
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-FILE_CLS_OUTPUT")) {
                Constants.FILE_CLS_OUTPUT = args[i + 1];
                found = true;
                break;
            }
        }
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-FILE_RUNTIME_OUTPUT")) {
                Constants.FILE_RUNTIME_OUTPUT = args[i + 1];
                found = true;
                break;
            }
        }
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-NUM_POINTS")) {
                // A non-numeric value makes Integer.parseInt throw NumberFormatException, which
                // propagates out just like a missing flag.
                Constants.NUM_POINTS = Integer.parseInt(args[i + 1]);
                found = true;
                break;
            }
        }
        if(!found)
            throw new Exception("Missing -NUM_POINTS");
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-NUM_DIMS")) {
                Constants.NUM_DIMS = Integer.parseInt(args[i + 1]);
                found = true;
                break;
            }
        }
        if(!found)
            throw new Exception("Missing -NUM_DIMS");
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-MAX_VAL")) {
                Constants.MAX_VAL = Double.parseDouble(args[i + 1]);
                found = true;
                break;
            }
        }
        if(!found)
            throw new Exception("Missing -MAX_VAL");
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-METHOD")) {
                Constants.METHOD = Integer.parseInt(args[i + 1]);
                found = true;
                break;
            }
        }
        if(!found)
            throw new Exception("Missing -METHOD");
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-MAX_SUBSPACES")) {
                Constants.MAX_SUBSPACES = Integer.parseInt(args[i + 1]);
                found = true;
                break;
            }
        }
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-S2")) {
                Constants.S2 = Integer.parseInt(args[i + 1]);
                found = true;
                break;
            }
        }        
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-S1")) {
                Constants.S1 = Integer.parseInt(args[i + 1]);
                found = true;
                break;
            }
        }   
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-EPSILON")) {
                Constants.EPSILON = Double.parseDouble(args[i + 1]);
                found = true;
                break;
            }
        }        
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-MIN_PTS")) {
                Constants.MIN_PTS = Integer.parseInt(args[i + 1]);
                found = true;
                break;
            }
        }        

        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-OVR")) {
                Constants.OVR = Double.parseDouble(args[i + 1]);
                found = true;
                break;
            }
        }                
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-LOAD_GRAPH")) {
                Constants.LOAD_GRAPH = Boolean.parseBoolean(args[i + 1]);
                found = true;
                break;
            }
        } 
        
        // Method-specific flags are read only for the listed METHOD values. Any other value reads
        // none of them and requires neither -THTYPE nor -FACTOR.
        switch(Constants.METHOD) {
            case Constants.LS:
            case Constants.PE:
            case Constants.CD:
            case Constants.SK:
            case Constants.SR:
                found = false;
                for(int i=0; i<total; i++) {
                    if(args[i].equals("-NUM_SMRS")) {
                        Constants.NUM_SMRS = Integer.parseInt(args[i + 1]);
                        found = true;
                        break;
                    }
                }
                
                found = false;
                for(int i=0; i<total; i++) {
                    if(args[i].equals("-THTYPE")) {
                        Constants.THTYPE = Integer.parseInt(args[i + 1]);
                        found = true;
                        break;
                    }
                }
                if(!found)
                    throw new Exception("Missing -THTYPE");                
                
                found = false;
                for(int i=0; i<total; i++) {
                    if(args[i].equals("-FACTOR")) {
                        Constants.FACTOR = Double.parseDouble(args[i + 1]);
                        found = true;
                        break;
                    }
                }
                if(!found)
                    throw new Exception("Missing -FACTOR");                                   
                
                found = false;
                
                for(int i=0; i<total; i++) {
                    if(args[i].equals("-STEPS")) {
                        Constants.STEPS = args[i + 1];
                        found = true;
                        break;
                    }
                }
                // When AT runs but MC does not, no merge step will supply the subspace count, so
                // -NUM_SUBSPACES becomes mandatory.
                if(Constants.STEPS != null && Constants.STEPS.contains("AT") && !Constants.STEPS.contains("MC")) {
                    found = false;
                    for(int i=0; i<total; i++) {
                        if(args[i].equals("-NUM_SUBSPACES")) {
                            Constants.NUM_SUBSPACES = Integer.parseInt(args[i + 1]);
                            found = true;
                            break;
                        }
                    }
                    if(!found)
                        throw new Exception("Missing -NUM_SUBSPACES");        
                }
                break;
            case Constants.RF:
                found = false;
                for(int i=0; i<total; i++) {
                    if(args[i].equals("-NUM_SUBSPACES")) {
                        Constants.NUM_SUBSPACES = Integer.parseInt(args[i + 1]);
                        found = true;
                        break;
                    }
                }
                if(!found)
                    throw new Exception("Missing -NUM_SUBSPACES");        
                
                break;
        }
        
        found = false;
        for(int i=0; i<total; i++) {
            if(args[i].equals("-TASK")) {
                Constants.TASK = Integer.parseInt(args[i + 1]);
                found = true;
                break;
            }
        }
        
        // Outlier mining requires -NUM_NEIGHBORS and -FILE_O_OUTPUT, while -NUM_OUTLIERS stays
        // optional. The return skips the clustering block.
        if(Constants.TASK == Constants.OUT) { // outlier mining specific parameters
            found = false;
            for(int i=0; i<total; i++) {
                if(args[i].equals("-NUM_OUTLIERS")) {
                    Constants.NUM_OUTLIERS = Integer.parseInt(args[i + 1]);
                    found = true;
                    break;
                }
            }
            
            found = false;
            for(int i=0; i<total; i++) {
                if(args[i].equals("-NUM_NEIGHBORS")) {
                    Constants.NUM_NEIGHBORS = Integer.parseInt(args[i + 1]);
                    found = true;
                    break;
                }
            }
            if(!found)
                throw new Exception("Missing -NUM_NEIGHBORS");
            
            found = false;
            for(int i=0; i<total; i++) {
                if(args[i].equals("-FILE_O_OUTPUT")) {
                    Constants.FILE_O_OUTPUT = args[i + 1];
                    found = true;
                    break;
                }
            }
            if(!found)
                throw new Exception("Missing -FILE_O_OUTPUT");
            return;
        }
        
        // Clustering requires only the output path. NUM_NEIGHBORS, which the cluster miners also
        // receive, keeps its default unless it was set elsewhere.
        if(Constants.TASK == Constants.CLUS) {
            found = false;
            for(int i=0; i<total; i++) {
                if(args[i].equals("-FILE_O_OUTPUT")) {
                    Constants.FILE_O_OUTPUT = args[i + 1];
                    found = true;
                    break;
                }
            }
            if(!found)
                throw new Exception("Missing -FILE_O_OUTPUT");
            return;
        }
    }
    
    /**
     * Returns an int drawn between start and end by one of two schemes, chosen by useFraction.
     * nextInt throws IllegalArgumentException when end is below start, since end - start + 1 is
     * then zero or negative.
     */
    public static int generateRandomNumber(Random generator,
                                           int start, 
                                           int end, 
                                           boolean useFraction)
    {
        int retVal;        
        if(useFraction == false) {
            double v = (double)start;
            // Each of the two terms is below (end - start) / 2, so v lands in [start, end) with a
            // bias toward low values. For start 2 and end 4, each term is under 1, so v is under 4
            // and the result is 2 or 3, never 4. When end equals start, the result is start.
            v += generator.nextInt(end - start + 1) * generator.nextDouble() * 0.5;
            v += generator.nextInt(end - start + 1) * generator.nextDouble() * 0.5;
            retVal =(int) v;
        } else {
            // The uniform scheme widens to long so that end - start + 1 cannot overflow. For start
            // 0 and end 9, range is 10 and the result is any of 0 through 9.
            long range = (long)end - (long)start + 1;

            // compute a fraction of the range, 0 <= frac < range
            long fraction = (long)(range * generator.nextDouble());
            retVal =(int)(fraction + start);         
        }        
        return retVal;
    }
    
    /**
     * Each subspace is a contiguous window of a freshly shuffled index list, so dimensions are
     * distinct within one subspace. Different subspaces may still repeat or overlap.
     */
    public static ArrayList<ArrayList<Integer>> getRandomSubspaces(int numDims,
                                                                   int numSubspaces,
                                                                   Random dimGenerator, // helps to decide the dimensionality of a subspace
                                                                   Random subspaceIndexBlock // helps to decide which dimension is included in a subspace
                                                                   )
    {
        ArrayList<ArrayList<Integer>> ret = new ArrayList<ArrayList<Integer>>();
        ArrayList<Integer> tmpSubspace = null;
        int lowerBound = 2;
        // The upper bound is floor(log10(NUM_POINTS)) taken from Constants, not from the
        // arguments. Below 100 points it falls under 2 and the first draw throws.
        int upperBound = (int)(Math.log(Constants.NUM_POINTS)/Math.log(10));
        ArrayList<Integer> dims = new ArrayList<Integer>();
        for(int i=0; i<numDims; i++)
            dims.add(new Integer(i));
        for(int i=0; i<numSubspaces; i++) {
            Collections.shuffle(dims);
            // Sizes fall in [2, upperBound) by the skewed scheme, or equal 2 when the bound is 2.
            // For example, 50000 points give a bound of 4, so sizes are 2 or 3.
            int subspaceDim = generateRandomNumber(dimGenerator,
                                                   lowerBound, 
                                                   upperBound, 
                                                   false);   
            // The skewed draw keeps pos below maxPos whenever maxPos is positive, so pos +
            // subspaceDim never passes numDims. For 10 dims and size 3, maxPos is 7 and pos is 0
            // through 6. A size larger than numDims makes maxPos negative, and nextInt then
            // throws.
            int maxPos = numDims - subspaceDim;
            int pos = generateRandomNumber(subspaceIndexBlock, 0, maxPos, false);            
            tmpSubspace = new ArrayList<Integer>();
            for(int j=0; j<subspaceDim; j++)
                tmpSubspace.add(new Integer(dims.get(pos + j)));
            ret.add(tmpSubspace);
        }       
        return ret;
    }
    
    /**
     * Deterministic: returns the last numDims indices of totalNumDims. For example, 10 and 3 give
     * [7, 8, 9], and a numDims of 0 or less gives an empty list.
     */
    public static ArrayList<Integer> getOneRandomSubspace(int totalNumDims, int numDims)
    {
        ArrayList<Integer> ret = new ArrayList<Integer>();
        int start = totalNumDims - numDims;
        for(int i=start; i<totalNumDims; i++)
            ret.add(new Integer(i));
        return ret;
    }
    
    /**
     * Writes each subspace as its comma-joined indices on one line, with no separator after the
     * last line. For example, [[3,7],[1,4,9]] becomes "3,7" then "1,4,9". An empty subspace gives
     * an empty line and an empty list gives an empty file.
     */
    public static void writeSubspaces(ArrayList<ArrayList<Integer>> subspaces, String subspaceFileOutput) throws Exception
    {
        ArrayList<Integer> sub = null;
        int n = subspaces.size();
        BufferedWriter writer = new BufferedWriter(new FileWriter(new File(subspaceFileOutput)));
        // one comma-separated subspace per line
        for(int i=0; i<n; i++) {        
            sub = subspaces.get(i);   
            int size = sub.size();     
            for(int j=0; j<size; j++) {
                if(j == 0)
                    writer.write(Integer.toString(sub.get(j)));
                else
                    writer.write("," + Integer.toString(sub.get(j)));
            }
            // The separator comes from BufferedWriter.newLine, so it follows the platform's line
            // separator.
            if(i != (n-1))
                writer.newLine();
        }
        writer.flush();
        writer.close();
    }    
}
