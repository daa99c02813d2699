/*
 * Loads a serialized CPTF model, scores every song for one user under each pace index from 0 to
 * CPTF.PACES minus one, and prints one line of song ids per pace, highest score first. Arguments
 * give the model path, user key and list length, defaulting to ./model.ser, "1" and 10. A bounded
 * priority queue keeps the best candidates during the scan, then a second queue re-sorts them for
 * output.
 */
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Offline recommend class, load trained Context-aware Probabilistic Tensor Factorization model,
 * and provide top N song recommendation for specified user for pace 0-5.
 */

public class Recommend {

    /**
     * Pairs a song key with its predicted score; compareTo puts higher rates first, so natural
     * order is descending.
     */
    static class Song implements Comparable<Song> {
        String id;
        double rate;

        public Song(String id, double rate) {
            this.id = id;
            this.rate = rate;
        }

        @Override
        public int compareTo(Song o) {
            if (rate < o.rate) {
                return 1;
            } else if (rate > o.rate) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String path = args.length > 0 ? args[0] : "./model.ser";
        String u = args.length > 1 ? args[1] : "1";
        int limit = args.length > 2 ? Integer.parseInt(args[2]) : 10;

        CPTF model = deserialize(path);

        Integer user = model.users.get(u);
        if (user == null) {
            // An unknown user key falls back to the entry with the lowest key string.
            user = model.users.firstEntry().getValue();
        }

        for (int c = 0; c < CPTF.PACES; c++) {
            // use priority queue to store top N songs with highest value
            PriorityQueue<Song> q = new PriorityQueue<>(Collections.reverseOrder());
            for (Map.Entry<String, Integer> item : model.songs.entrySet()) {
                double rate = model.predict(new int[]{user, item.getValue(), c});
                q.add(new Song(item.getKey(), rate));
                // Reversed order puts the lowest rate at the head, so poll drops it; with limit 2
                // and rates 0.3, 0.9, 0.5, the third add evicts 0.3. A limit of zero or less
                // empties the queue on each add and prints a blank line.
                if (q.size() > limit) {
                    q.poll(); // drop song with smallest value
                }
            }
            // re-order remaining songs from highest to lowest value
            PriorityQueue<Song> ranked = new PriorityQueue<>();
            ranked.addAll(q);
            while (ranked.size() > 0) {
                System.out.print(ranked.poll().id);
                if (!ranked.isEmpty()) {
                    System.out.print(" ");
                }
            }
            System.out.println();
        }
    }

    static CPTF deserialize(String path) throws Exception {
        FileInputStream fileIn = new FileInputStream(path);
        ObjectInputStream in = new ObjectInputStream(fileIn);
        CPTF model = (CPTF) in.readObject();
        in.close();
        fileIn.close();
        return model;
    }
}
