/*
 * Reads every user, song, pace and rating row from the user_song_rates table, maps user and song
 * keys to dense integer indexes, and hands the tuples plus both maps to CPTF for training. The
 * trained model is then serialized to the first argument's path, default ./model.ser. Connection
 * settings come from the DB_HOST, DB_PORT, DB_NAME, DB_USER and DB_PASS environment variables.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Offline training class, read records from MySQL database, and run Context-aware Probabilistic Tensor Factorization
 * training process.
 */

public class Train {

    public static void main(String[] args) throws Exception {
        String outPath = args.length > 0 ? args[0] : "./model.ser";

        ArrayList<CPTF.Tuple> data = new ArrayList<>();
        TreeMap<String, Integer> users = new TreeMap<>(); // support string rather than integer id
        TreeMap<String, Integer> songs = new TreeMap<>();

        // Load MySQL jdbc driver
        Class.forName("com.mysql.jdbc.Driver");

        // JDBC connection
        String databaseURL = String.format("jdbc:mysql://%s:%s/%s", System.getenv("DB_HOST"),
                System.getenv("DB_PORT"), System.getenv("DB_NAME"));
        // An unset variable is formatted into the URL as the text null.
        Connection con = DriverManager.getConnection(databaseURL, System.getenv("DB_USER"),
                System.getenv("DB_PASS"));
        Statement stmt = con.createStatement();

        // Query all user-song-pace ratings
        String sql = String.format("SELECT user_id, song_id, pace, rating FROM %s.user_song_rates;", System.getenv("DB_NAME"));
        ResultSet rs = stmt.executeQuery(sql);
        int i = 1;
        while (rs.next()) {
            // Columns are joined and re-split on commas, so the third and fourth tokens must parse
            // as int and double; an SQL NULL becomes the text null and fails parsing.
            String record = rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + ","
                    + rs.getString(4);
            String[] tokens = record.split(","); // "<userId>,<songId>,4,1.475"
            String u = tokens[0]; // userId
            String s = tokens[1]; // songId
            int pace = Integer.parseInt(tokens[2]); // pace (categorical)
            double rate = Double.parseDouble(tokens[3]); // target user-song-pace value

            // A new key gets the map's current size as its index, so indexes run 0, 1, 2 in order
            // of first appearance, not key order; later rows for the same key reuse it.
            if (users.get(u) == null) {
                users.put(u, users.size());
            }
            if (songs.get(s) == null) {
                songs.put(s, songs.size());
            }

            // Each index array is user, song, pace, the same order Recommend passes to predict.
            data.add(new CPTF.Tuple(new int[]{users.get(u), songs.get(s), pace}, rate));
            System.out.printf("Retrieving record %d : %s\n", i++, record);
        }
        con.close();

        CPTF model = new CPTF(data, users, songs);
        model.buildModel();
        model.serialize(outPath);
    }

}
