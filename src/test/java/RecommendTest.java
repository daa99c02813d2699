/*
 * Checks the recommender end to end: the test trains a CPTF model on a tiny two-user dataset,
 * writes it to a temporary file, passes the path, a user name and a count to Recommend.main, and
 * checks the printed lines, which run captures as a string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.TreeMap;
import org.junit.Test;

public class RecommendTest {

    static String run(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer so everything Recommend.main prints lands in the
        // returned string; the finally block restores the real stream even when main throws.
        System.setOut(new PrintStream(buffer));
        try {
            Recommend.main(args);
        } finally {
            System.setOut(stdout);
        }
        return buffer.toString();
    }

    @Test
    public void printsTopSongsForEachPace() throws Exception {
        TreeMap<String, Integer> users = new TreeMap<>();
        users.put("ann", 0);
        users.put("bob", 1);
        TreeMap<String, Integer> songs = new TreeMap<>();
        songs.put("a", 0);
        songs.put("b", 1);
        songs.put("c", 2);
        ArrayList<CPTF.Tuple> data = new ArrayList<>();
        // ann likes song a at pace 0 and song b at pace 1; bob the other way round
        double[][] ann = {{5, 1, 3}, {1, 5, 3}};
        for (int pace = 0; pace < 2; pace++) {
            for (int song = 0; song < 3; song++) {
                data.add(new CPTF.Tuple(new int[]{0, song, pace}, ann[pace][song]));
                // Bob's rating is 6 minus ann's, so at pace 0 ann rates a=5, b=1, c=3 while bob
                // rates a=1, b=5, c=3.
                data.add(new CPTF.Tuple(new int[]{1, song, pace}, 6 - ann[pace][song]));
            }
        }
        CPTF model = new CPTF(data, users, songs);
        model.buildModel();
        File file = File.createTempFile("model", ".ser");
        file.deleteOnExit();
        model.serialize(file.getPath());

        String out = run(file.getPath(), "ann", "2");
        String[] lines = out.split("\n", -1);
        assertEquals(7, lines.length); // six lines, each ended by a newline
        for (int c = 0; c < 6; c++) {
            assertTrue(lines[c], lines[c].split(" ").length <= 2);
        }
        // Ann's top two are a (5) then c (3) at pace 0, and b (5) then c (3) at pace 1.
        assertEquals("a c", lines[0]);
        assertEquals("b c", lines[1]);
        assertTrue(run(file.getPath(), "bob", "2").startsWith("b c\na c\n"));

        // an unknown user falls back to the first user by key, ann
        assertEquals(out, run(file.getPath(), "nobody", "2"));
    }
}
