/*
 * Checks the graph construction methods against the known edges of the sample data or a planted
 * pair of equal dimensions, running them through the command line via TestRuns or by calling the
 * constructor classes directly. Each test gets a fresh temporary folder with an empty tmp
 * subfolder, which is handed to the code as its temporary-file location. Several tests check
 * afterwards that tmp is empty again and that the process has the same number of open file
 * descriptors as before. Tests that call a constructor class directly set the shared Constants
 * themselves, since only TestRuns.run resets them.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nornetro.business.Constants;
import nornetro.graph.GraphConDiskBased;
import nornetro.graph.GraphConDoubleSketch;
import nornetro.graph.GraphConDoubleSketchMemory;
import nornetro.graph.GraphConSketchRanking;

class GraphConstructionTest {
    @TempDir
    File dir;
    File tmp;

    @BeforeEach
    void makeTmpFolder() {
        // Created before each test so the temporary output has a folder that exists;
        // assertTemporaryFilesGone later expects it to be empty.
        tmp = new File(dir, "tmp");
        tmp.mkdir();
    }

    private void assertTemporaryFilesGone() {
        assertEquals(0, tmp.list().length);
        // A name containing a backslash means a temporary file path was joined with a Windows
        // separator, so the file landed in dir instead of inside tmp.
        assertFalse(TestRuns.hasWindowsStyleName(dir));
    }

    @Test
    void condensedGraphHasSameEdgesAsExactGraph() throws Exception {
        TestRuns.run(TestRuns.options(dir, "-METHOD", "3", "-NUM_SMRS", "100", "-FILE_CL_OUTPUT", TestRuns.path(dir, "cl.txt"),
            "-FILE_CLS_OUTPUT", TestRuns.path(dir, "cls.txt"), "-FILE_TMP_OUTPUT", tmp.getPath()));
        assertEquals(TestRuns.SAMPLE_EDGES, TestRuns.edges(new File(dir, "g.txt")));
        // Each line of cls.txt is the size of one condensed group, so the sizes must add up to the
        // 300 sample rows, with each point counted once.
        int points = 0;
        for (String size : TestRuns.lines(dir, "cls.txt"))
            points += Integer.parseInt(size);
        assertEquals(300, points);
        assertTemporaryFilesGone();
    }

    @Test
    void condensedGraphOfMorePointsThanAnIntSquareHolds() throws Exception {
        // 50000 * 50000 = 2,500,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so this run
        // checks that the method still finds the equal pair when the number of point pairs does
        // not fit in an int.
        File data = TestRuns.writeEqualPairData(dir, 50000);
        TestRuns.run(TestRuns.options(dir, "-FILE_INPUT", data.getPath(), "-NUM_POINTS", "50000", "-NUM_DIMS", "4",
            "-FACTOR", "0.125", "-METHOD", "3", "-NUM_SMRS", "50", "-FILE_CL_OUTPUT", TestRuns.path(dir, "cl.txt"),
            "-FILE_CLS_OUTPUT", TestRuns.path(dir, "cls.txt"), "-FILE_TMP_OUTPUT", tmp.getPath()));
        assertTrue(TestRuns.edges(new File(dir, "g.txt")).contains("0-1"));
    }

    @Test
    void condensingIntoOneCentreOrFromOneRow() throws Exception {
        TestRuns.run(TestRuns.options(dir, "-METHOD", "3", "-NUM_SMRS", "1", "-STEPS", "GC", "-FILE_CL_OUTPUT",
            TestRuns.path(dir, "cl.txt"), "-FILE_CLS_OUTPUT", TestRuns.path(dir, "cls.txt"), "-FILE_TMP_OUTPUT", tmp.getPath()));
        // With a single centre, all 300 rows fall into one group.
        assertEquals(List.of("300"), TestRuns.lines(dir, "cls.txt"));

        // Deleted so the next assertion reads what the second run writes, not the first run's
        // file.
        new File(dir, "cls.txt").delete();
        TestRuns.run(TestRuns.options(dir, "-NUM_POINTS", "1", "-METHOD", "3", "-NUM_SMRS", "2", "-STEPS", "GC", "-FILE_CL_OUTPUT",
            TestRuns.path(dir, "cl.txt"), "-FILE_CLS_OUTPUT", TestRuns.path(dir, "cls.txt"), "-FILE_TMP_OUTPUT", tmp.getPath()));
        // A single row still yields exactly one group of size 1, although two centres are asked
        // for.
        assertEquals(List.of("1"), TestRuns.lines(dir, "cls.txt"));
    }

    @Test
    void graphKeepsAllPairsWhenAskedForMoreAndNoneForZero() throws Exception {
        for (String method : new String[] {"1", "5"}) {
            // Removed before each method so that a run which writes no graph cannot pass on the
            // previous method's file.
            new File(dir, "g.txt").delete();
            TestRuns.run(TestRuns.options(dir, "-METHOD", method, "-THTYPE", "1", "-FACTOR", "0.01", "-STEPS", "GC",
                "-S1", "300", "-S2", "5"));
            // -THTYPE 1 overrides the base options' 0 because the extra options come first; 28 = 8
            // * 7 / 2, every pair of the 8 dimensions.
            assertEquals(28, TestRuns.edges(new File(dir, "g.txt")).size());
        }

        // Without -THTYPE the base type 0 applies; a factor of 0 keeps no edge, yet the file still
        // has one line per dimension.
        TestRuns.run(TestRuns.options(dir, "-METHOD", "1", "-FACTOR", "0", "-STEPS", "GC"));
        assertEquals(8, TestRuns.lines(dir, "g.txt").size());
        assertEquals(Set.of(), TestRuns.edges(new File(dir, "g.txt")));
    }

    @Test
    void sketchGraphFindsEqualPair() throws Exception {
        File data = TestRuns.writeEqualPairData(dir, 100);
        // Counted through /proc, so this check needs Linux; an equal count afterwards shows the
        // run left no descriptor open.
        int openFiles = new File("/proc/self/fd").list().length;
        TestRuns.run(TestRuns.options(dir, "-FILE_INPUT", data.getPath(), "-NUM_POINTS", "100", "-NUM_DIMS", "4",
            "-FACTOR", "0.125", "-METHOD", "4", "-S1", "1000", "-S2", "5", "-FILE_V_OUTPUT", TestRuns.path(dir, "v.txt"),
            "-FILE_TMP_OUTPUT", tmp.getPath()));
        assertTrue(TestRuns.edges(new File(dir, "g.txt")).contains("0-1"));
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        assertTemporaryFilesGone();
    }

    @Test
    void diskBasedGraphHasSameEdgesAsExactGraph() throws Exception {
        // Set by hand because this direct call skips the reset done in TestRuns.run.
        Constants.MAX_UNCHANGED = 8;
        Constants.FILE_TMP_OUTPUT = tmp.getPath();
        GraphConDiskBased.constructGraph(TestRuns.SAMPLE, 300, 8, -1, 1, 4, TestRuns.path(dir, "g.txt"));
        assertEquals(TestRuns.SAMPLE_EDGES, TestRuns.edges(new File(dir, "g.txt")));
    }

    /** s2 15: with 5, about one run in a hundred ranks the planted pairs too low to be examined */
    @Test
    void sketchRankingGraphHasSameEdgesAsExactGraph() throws Exception {
        Constants.MAX_UNCHANGED = 8;
        Constants.FILE_TMP_OUTPUT = tmp.getPath();
        GraphConSketchRanking.constructGraph(TestRuns.SAMPLE, 300, 8, -1, 1, 4, TestRuns.path(dir, "g.txt"),
            TestRuns.path(dir, "v1.txt"), TestRuns.path(dir, "v2.txt"), 1000, 15);
        assertEquals(TestRuns.SAMPLE_EDGES, TestRuns.edges(new File(dir, "g.txt")));
    }

    /** s2 15: the median of 15 estimates; with 5, about one run in a hundred misses the pair */
    private Set<String> doubleSketchEdges(boolean inMemory, int topK) throws Exception {
        Constants.MAX_UNCHANGED = 2;
        Constants.FILE_TMP_OUTPUT = tmp.getPath();
        File data = TestRuns.writeEqualPairData(dir, 100);
        String v1 = TestRuns.path(dir, "v1.txt"), v2 = TestRuns.path(dir, "v2.txt"), g = TestRuns.path(dir, "g.txt");
        // The random vector files are written before the descriptor count, so the count measures
        // only the graph construction.
        GraphConDoubleSketch.createRandomVectors(100, 3000, 15, v1);
        GraphConDoubleSketch.createRandomVectors(100, 3000, 15, v2);
        int openFiles = new File("/proc/self/fd").list().length;
        if (inMemory)
            GraphConDoubleSketchMemory.constructGraph(data.getPath(), 100, 4, -1, 1, topK, g, v1, v2, 3000, 15);
        else
            GraphConDoubleSketch.constructGraph(data.getPath(), 100, 4, -1, 1, topK, g, v1, v2, 3000, 15);
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        return TestRuns.edges(new File(g));
    }

    @Test
    void doubleSketchFindsEqualPair() throws Exception {
        assertEquals(Set.of("0-1"), doubleSketchEdges(false, 1));
        // Four dimensions have 4 * 3 / 2 = 6 pairs, so a top-k of 7 keeps all of them.
        assertEquals(6, doubleSketchEdges(false, 7).size());
    }

    @Test
    void doubleSketchInMemoryFindsEqualPair() throws Exception {
        assertEquals(Set.of("0-1"), doubleSketchEdges(true, 1));
        assertEquals(6, doubleSketchEdges(true, 7).size());
    }
}
