/*
 * Trains a model from database rows end to end: it connects to a MySQL database named by
 * environment variables, replaces the contents of user_song_rates with five rows, runs Train.main
 * to write a model file, reads it back with Recommend.deserialize, and checks the name-to-index
 * maps and each row's predicted rating.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;

public class TrainTest {

    @Test
    public void trainsModelFromDatabaseRows() throws Exception {
        String url = String.format("jdbc:mysql://%s:%s/%s", System.getenv("DB_HOST"),
                System.getenv("DB_PORT"), System.getenv("DB_NAME"));
        Object[][] rows = {{"u2", "s3", 0, 4.0}, {"u1", "s1", 1, 1.5}, {"u2", "s2", 5, 2.0},
                {"u1", "s3", 3, 3.5}, {"u1", "s2", 0, 0.5}};
        try (Connection con = DriverManager.getConnection(url, System.getenv("DB_USER"), System.getenv("DB_PASS"))) {
            // Clearing the table leaves exactly these five rows for training, which the expected
            // maps depend on.
            con.createStatement().executeUpdate("DELETE FROM user_song_rates");
            PreparedStatement insert = con.prepareStatement("INSERT INTO user_song_rates VALUES (?, ?, ?, ?)");
            for (Object[] row : rows) {
                for (int i = 0; i < 4; i++) {
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }
        File file = File.createTempFile("model", ".ser");
        file.deleteOnExit();

        Train.main(new String[]{file.getPath()});
        CPTF model = Recommend.deserialize(file.getPath());

        // The expected indices follow the order in which names first appear in rows (u2 before
        // u1), not alphabetical order.
        assertEquals(Map.of("u2", 0, "u1", 1), model.users);
        assertEquals(Map.of("s3", 0, "s1", 1, "s2", 2), model.songs);
        for (Object[] row : rows) {
            int[] indices = {model.users.get(row[0]), model.songs.get(row[1]), (Integer) row[2]};
            assertEquals((Double) row[3], model.predict(indices), 0.1);
        }
    }
}
