import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;
import java.util.TreeMap;

/**
 * Context-aware Probabilistic Tensor Factorization: the user x song x pace tensor is factored into
 * three latent factor matrices of rank K (CANDECOMP/PARAFAC), fitted by stochastic gradient descent
 * to the maximum a posteriori estimate (squared error plus Gaussian priors on the factors).
 */

public class CPTF implements Serializable {

    static final int RANK = 10;
    static final int PACES = 6; // pace 0-5
    static final double LEARNING_RATE = 0.01;
    static final double LAMBDA = 0.01; // Gaussian prior, as L2 penalty
    static final int EPOCHS = 1000;
    static final long SEED = 42;

    static class Tuple {
        int[] indices; // user, song, pace
        double value;

        public Tuple(int[] indices, double value) {
            this.indices = indices;
            this.value = value;
        }
    }

    TreeMap<String, Integer> users;
    TreeMap<String, Integer> songs;
    double[][][] factors; // factors[mode][index][k], modes user, song, pace
    transient ArrayList<Tuple> data;

    public CPTF(ArrayList<Tuple> data, TreeMap<String, Integer> users, TreeMap<String, Integer> songs) {
        this.data = data;
        this.users = users;
        this.songs = songs;
    }

    public void buildModel() {
        Random random = new Random(SEED);
        int[] sizes = {users.size(), songs.size(), PACES};
        factors = new double[sizes.length][][];
        for (int m = 0; m < sizes.length; m++) {
            factors[m] = new double[sizes[m]][RANK];
            for (double[] row : factors[m]) {
                for (int k = 0; k < RANK; k++) {
                    row[k] = random.nextDouble();
                }
            }
        }
        double[] old = new double[sizes.length]; // the k-th entries before the step
        for (int epoch = 0; epoch < EPOCHS; epoch++) {
            for (Tuple t : data) {
                double err = t.value - predict(t.indices);
                for (int k = 0; k < RANK; k++) {
                    for (int m = 0; m < sizes.length; m++) {
                        old[m] = factors[m][t.indices[m]][k];
                    }
                    for (int m = 0; m < sizes.length; m++) {
                        // product of the other modes' k-th entries
                        double others = 1;
                        for (int n = 0; n < sizes.length; n++) {
                            if (n != m) {
                                others *= old[n];
                            }
                        }
                        factors[m][t.indices[m]][k] += LEARNING_RATE * (err * others - LAMBDA * old[m]);
                    }
                }
            }
        }
    }

    public double predict(int[] indices) {
        double sum = 0;
        for (int k = 0; k < RANK; k++) {
            double product = 1;
            for (int m = 0; m < indices.length; m++) {
                product *= factors[m][indices[m]][k];
            }
            sum += product;
        }
        return sum;
    }

    public void serialize(String path) throws Exception {
        FileOutputStream fileOut = new FileOutputStream(path);
        ObjectOutputStream out = new ObjectOutputStream(fileOut);
        out.writeObject(this);
        out.close();
        fileOut.close();
    }
}
