/*
 * Runs the program's stages end to end on the sample data or on small hand-written inputs: binary
 * conversion, graph construction, clique mining, MDL merging, subspace filtering, and the outlier
 * and clustering tasks. Most tests drive MainClass through TestRuns and read the text files it
 * leaves in the temporary folder. Others write g.txt or n.txt by hand so that one stage can be
 * checked on its own, or call GraphMining, MDLMerge and LOFOutlier directly. Rows 50, 150 and 250
 * of the sample are expected to be the top outliers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nornetro.graph.GraphMining;
import nornetro.mdlmerge.MDLMerge;
import nornetro.outlierdetection.LOFOutlier;

class PipelineTest {
    @TempDir
    File dir;

    @Test
    void binaryConversionWritesIdDimsAndLabelPerRow() throws Exception {
        String out = TestRuns.path(dir, "sample.bin");
        // Called with five plain arguments (rows, dims, input, output, separator) rather than
        // option pairs.
        MainClass.main(new String[] {"300", "8", TestRuns.SAMPLE, out, ";"});
        List<String> rows = Files.readAllLines(new File(TestRuns.SAMPLE).toPath());
        // Each row takes a 4-byte id, 8 doubles of 8 bytes each and a 4-byte label: 72 bytes per
        // row, 21600 bytes for 300 rows.
        assertEquals(300 * (4 + 8 * 8 + 4), new File(out).length());
        try (DataInputStream in = new DataInputStream(new FileInputStream(out))) {
            for (int row = 0; row < 300; row++) {
                String[] vals = rows.get(row).split(";");
                // DataInputStream reads big-endian values, so this also pins the byte order of the
                // written file; ids are the 0-based row numbers and the label comes from the ninth
                // column.
                assertEquals(row, in.readInt());
                for (int d = 0; d < 8; d++)
                    assertEquals(Double.parseDouble(vals[d]), in.readDouble());
                assertEquals(Integer.parseInt(vals[8]), in.readInt());
            }
        }
    }

    @Test
    void dependencyGraphThenOutliers() throws Exception {
        TestRuns.run(TestRuns.options(dir, "-METHOD", "0", "-TASK", "0", "-NUM_NEIGHBORS", "5", "-NUM_OUTLIERS", "5"));
        assertEquals(8, TestRuns.lines(dir, "g.txt").size());
        assertEquals(TestRuns.SAMPLE_EDGES, TestRuns.edges(new File(dir, "g.txt")));
        // Cliques and subspaces are compared as sets, which leaves their line order open.
        assertEquals(Set.of("0,1,2", "3,4"), Set.copyOf(TestRuns.lines(dir, "c.txt")));
        assertEquals(Set.of("0,1,2", "3,4"), Set.copyOf(TestRuns.lines(dir, "n.txt")));
        List<String> outliers = TestRuns.lines(dir, "o.txt");
        assertEquals(5, outliers.size());
        // Only membership of the top three is checked, not their order.
        Set<String> top = Set.of(outliers.get(0).split(" ")[0], outliers.get(1).split(" ")[0], outliers.get(2).split(" ")[0]);
        assertEquals(Set.of("50", "150", "250"), top);
    }

    @Test
    void pearsonGraphThenClusters() throws Exception {
        TestRuns.run(TestRuns.options(dir, "-METHOD", "1", "-TASK", "1", "-EPSILON", "0.002"));
        assertEquals(TestRuns.SAMPLE_EDGES, TestRuns.edges(new File(dir, "g.txt")));
        List<String> planted = new ArrayList<>();
        for (String line : TestRuns.lines(dir, "o.txt")) {
            String[] t = line.split(" ");
            // A cluster line starts with an 8-value 0/1 mask of its subspace, then the number of
            // points, then the point ids; only clusters in the subspace of dims 3 and 4 are
            // examined.
            if (!String.join(" ", List.of(t).subList(0, 8)).equals("0 0 0 1 1 0 0 0"))
                continue;
            int even = 0;
            for (int i = 9; i < t.length; i++)
                even += Integer.parseInt(t[i]) % 2 == 0 ? 1 : 0;
            assertEquals(Integer.parseInt(t[8]), t.length - 9);
            // Each planted cluster must hold only even ids or only odd ids; exactly one of each is
            // expected, and each must have at least 140 points.
            planted.add(even == 0 ? "odd" : even == t.length - 9 ? "even" : "mixed");
            assertTrue(t.length - 9 >= 140);
        }
        assertEquals(Set.of("even", "odd"), Set.copyOf(planted));
        assertEquals(2, planted.size());
    }

    @Test
    void clusterTakesBorderPointSeenBeforeItsCorePoint() throws Exception {
        // rows 1..39 on a line 0.004 apart (all core); row 0 lies within epsilon of row 1 only
        StringBuilder sb = new StringBuilder("0.444;0.5;0\n");
        for (int i = 1; i < 40; i++)
            sb.append(0.5 + i * 0.004).append(";0.5;0\n");
        File data = new File(dir, "line.txt");
        Files.writeString(data.toPath(), sb);
        // Written by hand so that -STEPS AT clusters in the single subspace of dims 0 and 1
        // without mining it first.
        Files.writeString(new File(dir, "n.txt").toPath(), "0,1");
        TestRuns.run(TestRuns.options(dir, "-FILE_INPUT", data.getPath(), "-NUM_POINTS", "40", "-NUM_DIMS", "2",
            "-METHOD", "0", "-STEPS", "AT", "-NUM_SUBSPACES", "1", "-TASK", "1", "-EPSILON", "0.01"));
        List<String> clusters = TestRuns.lines(dir, "o.txt");
        assertEquals(1, clusters.size());
        // "1 1" is the mask of both dims, and 40 means every row ended up in this one cluster.
        assertTrue(clusters.get(0).startsWith("1 1 40 "));
        // Tokens 3 to 42 are the 40 ids, and row 0 must be among them.
        assertTrue(List.of(clusters.get(0).split(" ")).subList(3, 43).contains("0"));
    }

    @Test
    void sketchGraphHoldsEqualPair() throws Exception {
        File data = TestRuns.writeEqualPairData(dir, 100);
        TestRuns.run(TestRuns.options(dir, "-FILE_INPUT", data.getPath(), "-NUM_POINTS", "100", "-NUM_DIMS", "4",
            "-FACTOR", "0.125", "-METHOD", "5", "-S1", "3000", "-S2", "5"));
        // One graph line per dimension, including dims that have no neighbours.
        assertEquals(4, TestRuns.lines(dir, "g.txt").size());
        assertTrue(TestRuns.edges(new File(dir, "g.txt")).contains("0-1"));
    }

    @Test
    void randomSubspacesForBothTasks() throws Exception {
        TestRuns.run(TestRuns.options(dir, "-METHOD", "2", "-NUM_SUBSPACES", "3", "-TASK", "0", "-NUM_NEIGHBORS", "5"));
        assertEquals(3, TestRuns.lines(dir, "n.txt").size());
        List<String> scores = TestRuns.lines(dir, "o.txt");
        // All 300 rows get a score line, listed in id order rather than ranked by score.
        assertEquals(300, scores.size());
        for (int i = 0; i < 300; i++)
            assertEquals(Integer.toString(i), scores.get(i).split(" ")[0]);

        // Deleted so the assertions below read the clustering run's output, not the scores.
        new File(dir, "o.txt").delete();
        TestRuns.run(TestRuns.options(dir, "-METHOD", "2", "-NUM_SUBSPACES", "3", "-TASK", "1", "-EPSILON", "0.02"));
        for (String line : TestRuns.lines(dir, "o.txt")) {
            String[] t = line.split(" ");
            // The count that follows the mask must equal the number of ids listed.
            assertEquals(Integer.parseInt(t[8]), t.length - 9);
        }
        assertFalse(TestRuns.lines(dir, "o.txt").isEmpty());
    }

    @Test
    void lofScoresPlantedOutliersHighest() throws Exception {
        Files.writeString(new File(dir, "n.txt").toPath(), "0,1,2\n3,4");
        // The sample's edges written by hand, one line per dimension with trailing spaces and
        // empty lines for dims 5 to 7, so LOF runs without the graph and merge stages.
        Files.writeString(new File(dir, "g.txt").toPath(), "1 2 \n0 2 \n0 1 \n4 \n3 \n\n\n\n");
        LOFOutlier.mineOutliers(300, 8, 5, 2, TestRuns.SAMPLE, ";", TestRuns.path(dir, "n.txt"), TestRuns.path(dir, "o.txt"),
            TestRuns.path(dir, "g.txt"));
        List<String> lines = TestRuns.lines(dir, "o.txt");
        assertEquals(300, lines.size());
        // Sorted by the second token, the score, highest first.
        lines.sort((a, b) -> Double.compare(Double.parseDouble(b.split(" ")[1]), Double.parseDouble(a.split(" ")[1])));
        assertEquals(Set.of("50", "150", "250"),
            Set.of(lines.get(0).split(" ")[0], lines.get(1).split(" ")[0], lines.get(2).split(" ")[0]));
    }

    @Test
    void cliquesOfHandWrittenGraphThenMerge() throws Exception {
        // triangles 0-1-2 and 1-2-3 share an edge, 3-4 hangs off, 5-6 apart, 7 isolated
        Files.writeString(new File(dir, "g.txt").toPath(), "1 2 \n0 2 3 \n0 1 3 \n1 2 4 \n3 \n6 \n5 \n\n");
        // Dimension 7 is isolated, so it seeds no clique and is left out of the count of 7 dims
        // with a neighbour; 4 is the number of maximal cliques.
        List<Integer> vals = GraphMining.FindCliques(8, TestRuns.path(dir, "g.txt"), TestRuns.path(dir, "c.txt"),
            TestRuns.path(dir, "b.txt"));
        assertEquals(List.of(4, 7), vals);
        List<String> cliques = TestRuns.lines(dir, "c.txt");
        assertEquals(Set.of("0,1,2", "1,2,3", "3,4", "5,6"), Set.copyOf(cliques));
        List<String> rows = TestRuns.lines(dir, "b.txt");
        assertEquals(4, rows.size());
        for (int i = 0; i < 4; i++) {
            StringBuilder row = new StringBuilder();
            for (int d = 0; d < 7; d++)
                row.append(d == 0 ? "" : " ").append(("," + cliques.get(i) + ",").contains("," + d + ",") ? "1" : "0");
            assertEquals(row.toString(), rows.get(i));
        }

        // Traced through MDLMerge with log2(7) ≈ 2.81 and 4 cliques: merging 0,1,2 with 1,2,3
        // changes the length by about -5.3, the best pair; adding 3,4 to 0,1,2,3 then gives about
        // -0.15; joining the result with 5,6 would add about +5, so merging stops at two
        // subspaces.
        int n = MDLMerge.mergeCliques(7, 4, TestRuns.path(dir, "b.txt"), TestRuns.path(dir, "c.txt"), TestRuns.path(dir, "n.txt"));
        assertEquals(2, n);
        assertEquals(Set.of("0,1,2,3,4", "5,6"), Set.copyOf(TestRuns.lines(dir, "n.txt")));
    }

    @Test
    void filterKeepsSubspaceWithMostEdges() throws Exception {
        TestRuns.run(TestRuns.options(dir, "-METHOD", "0", "-FILE_I_OUTPUT", TestRuns.path(dir, "i.txt"), "-MAX_SUBSPACES", "1"));
        // 0,1,2 carries three edges against one for 3,4, so a limit of one subspace keeps 0,1,2.
        assertEquals(List.of("0,1,2"), TestRuns.lines(dir, "i.txt"));
    }

    @Test
    void stepsSplitMiningFromTask() throws Exception {
        TestRuns.run(TestRuns.options(dir, "-METHOD", "0", "-TASK", "0", "-NUM_NEIGHBORS", "5", "-NUM_OUTLIERS", "3",
            "-STEPS", "GC,FC,MC"));
        // The mining steps alone write the subspaces but no task output.
        assertTrue(new File(dir, "n.txt").exists());
        assertFalse(new File(dir, "o.txt").exists());

        // c.txt is removed to show that the AT step alone does not mine cliques again.
        new File(dir, "c.txt").delete();
        TestRuns.run(TestRuns.options(dir, "-METHOD", "0", "-TASK", "0", "-NUM_NEIGHBORS", "5", "-NUM_OUTLIERS", "3",
            "-STEPS", "AT", "-NUM_SUBSPACES", "2"));
        assertFalse(new File(dir, "c.txt").exists());
        assertEquals(3, TestRuns.lines(dir, "o.txt").size());

        new File(dir, "o.txt").delete();
        // The third run reuses the files already in dir, redoes clique finding before the task,
        // and must still rank the planted rows first.
        TestRuns.run(TestRuns.options(dir, "-METHOD", "0", "-TASK", "0", "-NUM_NEIGHBORS", "5", "-NUM_OUTLIERS", "3",
            "-STEPS", "FC,AT", "-NUM_SUBSPACES", "2"));
        List<String> outliers = TestRuns.lines(dir, "o.txt");
        assertEquals(Set.of("50", "150", "250"), Set.of(outliers.get(0).split(" ")[0], outliers.get(1).split(" ")[0],
            outliers.get(2).split(" ")[0]));
    }

    @Test
    void missingRequiredOptionIsReported() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // System.err is swapped for a buffer and restored in finally, so later tests print
        // normally.
        PrintStream old = System.err;
        System.setErr(new PrintStream(err));
        try {
            // Passed without TestRuns.options, so -NUM_DIMS and the other base options are absent.
            TestRuns.run("-FILE_INPUT", TestRuns.SAMPLE, "-NUM_POINTS", "300", "-MAX_VAL", "1", "-METHOD", "0",
                "-FILE_G_OUTPUT", TestRuns.path(dir, "g.txt"), "-FILE_RUNTIME_OUTPUT", TestRuns.path(dir, "rt.txt"));
        } finally {
            System.setErr(old);
        }
        // The missing option is named on standard error, and no file at all is created in dir, not
        // even the runtime file.
        assertTrue(err.toString().contains("Missing -NUM_DIMS"));
        assertEquals(0, dir.list().length);
    }
}
