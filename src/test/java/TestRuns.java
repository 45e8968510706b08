import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import nornetro.business.Constants;

/** Runs the program as a user does and reads what it writes. */
class TestRuns {
    static final String SAMPLE = "data/sample.txt"; // 300 rows, 8 dims: 0,1,2 and 3,4 dependent; rows 50, 150, 250 break 0-1
    static final Set<String> SAMPLE_EDGES = Set.of("0-1", "0-2", "1-2", "3-4");

    /** resets the Constants that an earlier run changed, then runs MainClass.main */
    static void run(String... args) {
        Constants.MAX_UNCHANGED = 2;
        Constants.STEPS = null;
        Constants.FILE_I_OUTPUT = null;
        Constants.FILE_TMP_OUTPUT = null;
        Constants.TASK = -1;
        Constants.MAX_SUBSPACES = 100;
        Constants.NUM_SUBSPACES = 0;
        MainClass.main(args);
    }

    /** the sample run's options; the first of two same options counts, so `more` goes first */
    static String[] options(File dir, String... more) {
        String[] base = {"-FILE_INPUT", SAMPLE, "-NUM_POINTS", "300", "-NUM_DIMS", "8", "-MAX_VAL", "1",
            "-THTYPE", "0", "-FACTOR", "0.25",
            "-FILE_G_OUTPUT", path(dir, "g.txt"), "-FILE_C_OUTPUT", path(dir, "c.txt"), "-FILE_B_OUTPUT", path(dir, "b.txt"),
            "-FILE_N_OUTPUT", path(dir, "n.txt"), "-FILE_O_OUTPUT", path(dir, "o.txt"), "-FILE_RUNTIME_OUTPUT", path(dir, "rt.txt")};
        String[] ret = new String[base.length + more.length];
        // more is copied ahead of base, so its options override the base ones.
        System.arraycopy(more, 0, ret, 0, more.length);
        System.arraycopy(base, 0, ret, more.length, base.length);
        return ret;
    }

    static String path(File dir, String name) {
        return new File(dir, name).getPath();
    }

    static List<String> lines(File dir, String name) throws IOException {
        return Files.readAllLines(new File(dir, name).toPath());
    }

    /** the edges "a-b" (a < b) of a graph file */
    static Set<String> edges(File graphFile) throws IOException {
        // The TreeSet drops the duplicate that comes from listing an edge on both of its dims'
        // lines.
        Set<String> ret = new TreeSet<>();
        List<String> lines = Files.readAllLines(graphFile.toPath());
        // Line d lists the neighbours of dim d.
        for (int d = 0; d < lines.size(); d++)
            for (String n : lines.get(d).trim().split(" "))
                if (!n.isEmpty())
                    ret.add(Math.min(d, Integer.parseInt(n)) + "-" + Math.max(d, Integer.parseInt(n)));
        return ret;
    }

    /** `rows` rows: dim 1 equals dim 0, dims 2 and 3 independent uniform */
    static File writeEqualPairData(File dir, int rows) throws IOException {
        // A fixed seed writes the same data on every call, so sketch results can be repeated.
        Random random = new Random(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows; i++) {
            double x = random.nextDouble();
            sb.append(x).append(';').append(x).append(';').append(random.nextDouble()).append(';')
              .append(random.nextDouble()).append(";0\n");
        }
        File ret = new File(dir, "pair.txt");
        Files.writeString(ret.toPath(), sb);
        return ret;
    }

    /** names that a temporary file written as folder + "\\" + name would have */
    static boolean hasWindowsStyleName(File dir) {
        for (String name : dir.list())
            if (name.contains("\\"))
                return true;
        return false;
    }
}
