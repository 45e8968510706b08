package nornetro.business;

import java.util.Random;

/**
 * Every field is static and most are mutable, so they act as process-wide settings: an assignment
 * anywhere is seen by every reader.
 */
public class Constants {

    // Input parameters
    public static int S1 = 200;   // maximum sample size
    public static int S2 = 10;   // minimum sample size
    public static int NUM_POINTS = 10;   // total number of points (rows)
    public static int NUM_DIMS = 10;   // number of dimensions  (columns: without id-column)

    /**
     * These paths have no default and stay null until assigned.
     */
    public static String FILE_INPUT;
    public static String FILE_PROB_INPUT;
    public static String FILE_G_OUTPUT;
    public static String FILE_V_OUTPUT;
    public static String FILE_V_OUTPUT2;
    public static String FILE_C_OUTPUT;
    public static String FILE_B_OUTPUT;
    public static String FILE_N_OUTPUT;
    public static String FILE_I_OUTPUT = null;
    public static String FILE_CL_OUTPUT;
    public static String FILE_CLS_OUTPUT;
    public static String FILE_RUNTIME_OUTPUT;
    public static String FILE_O_OUTPUT;
    public static String FILE_TMP_OUTPUT;

    public static String FIELD_DELIMITER = ";";

    public static double MAX_VAL;  // maximum field value

    /**
     * Method codes run from 0 to 5. METHOD has no default, so it reads 0 (LS) unless set.
     */
    public static final int LS = 0, PE = 1, RF = 2, CD = 3, SK = 4, SR = 5;

    public static int METHOD;

    public static final int TN = 0, TD = 1;
    public static int THTYPE = TN;

    public static final int OUT = 0, CLUS = 1, DISCR = 2;
    /**
     * -1 matches none of OUT, CLUS or DISCR, so it marks the task as not yet chosen.
     */
    public static int TASK = -1;
    public static double FACTOR = 1.0;  // threshold adjustment factor. increased to find larger clusters, and decreased for smaller clusters
    public static int NUM_GROUPS = 50;   // number of subspace model groups


    public static final double LOG_BASE = 2.0;

    public static String STEPS = null;  // GC, FC, MC, AT
    public static final double MAX_ERROR = 0.00001;

    public static int NUM_SMRS = 5000;
    public static int NUM_OUTLIERS = 200;
    public static int NUM_NEIGHBORS = 0;
    public static int NUM_SUBSPACES = 0;
    public static int MAX_SUBSPACES = 100;
    public static int MAX_UNCHANGED = 2;
    public static long MISC = 0;
    public static double EPSILON = 0.02;
    public static int MIN_PTS = 10;
    public static double OVR = 0.5;
    public static boolean LOAD_GRAPH = true;

    /**
     * This stays null until assigned, so it has to be set before any draw.
     */
    public static Random RAND_GEN = null;


}
