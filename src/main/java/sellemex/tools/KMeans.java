package sellemex.tools;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * The K-means algorithm is one of the simplest yet very often efficient
 * clustering algorithms. The value of K is needed to be selected by user. In
 * the implementation below the K, number of clusters, is passed to the
 * doClustering() function which clusters the input data and returns a list
 * with the cluster centroids. Each input record gets the cluster number of its
 * closest centroid assigned. The distance between values / centroids is the
 * Euclidean distance.
 *
 */
public class KMeans {

    /**
     * KEEP_ENDPOINTS pins the first and last input records as fixed outer centroids; DEFAULT
     * recomputes every centroid from its members.
     */
    public enum Options {DEFAULT, KEEP_ENDPOINTS}

    private static boolean Debug = false;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        test();
    }

    public static void test() {
        LinkedList<Point> data = new LinkedList<Point>();
        data.add(new Point(1, 1));
        data.add(new Point(1, 2));
        data.add(new Point(2, 1));
        data.add(new Point(2, 2));
        data.add(new Point(40, 40));
        data.add(new Point(40, 50));
        data.add(new Point(50, 40));
        data.add(new Point(50, 50));

        ArrayList<Record> records = new ArrayList<Record>();
        LinkedList<ArrayList<Double>> valuesList = new LinkedList<ArrayList<Double>>();

        for (Point p : data) {
            ArrayList<Double> record = new ArrayList<Double>();
            record.add((double) p.x);
            record.add((double) p.y);
            records.add(new Record(record));
        }

        KMeans km = new KMeans();
        ArrayList<Record> clusteredData = km.doClustering(records, 4, Options.KEEP_ENDPOINTS);
    }

    /**
     * Creates K initial clusters from the records of the data
     *
     * @param data List with values to generate clusters
     * @param numOfClusters K, number of clusters
     * @param o KEEP_ENDPOINTS uses the first and the last record as outer clusters
     */
    public ArrayList<Record> createClustersRandom(ArrayList<Record> data, int numOfClusters, Options o) {
        // The shuffled copy is never read below; the seeds are taken from data in list order, so
        // seeding is deterministic.
        ArrayList<Record> cloneData = new ArrayList<Record>(Record.clone(data));
        ArrayList<Record> clusters = new ArrayList<Record>();

        Collections.shuffle(cloneData); // shuffle data to get a random order

        int i = 0;
        Record r;

        if (o == Options.KEEP_ENDPOINTS) {
            r = new Record(data.get(0));
            r.cluster = i++;
            clusters.add(r);

            // Middle seeds come from data[1..K-2] with ids 1..K-2, so the last record gets id K-1
            // and ids stay contiguous from 0.
            for (int j = 1; j < numOfClusters - 1; j++) {
                r = new Record(data.get(j));
                r.cluster = i++;
                clusters.add(r);
            }

            // With K == 1 this adds a second seed, so KEEP_ENDPOINTS always yields at least two
            // centroids.
            r = new Record(data.get(data.size() - 1));
            r.cluster = i++;
            clusters.add(r);
        } else {
            // Requires data.size() >= numOfClusters; doClustering caps K to the data size before
            // calling.
            for (i = 0; i < numOfClusters; i++) {
                // select clusters from different index
                r = new Record(data.get(i));
                r.cluster = i;
                clusters.add(r);
            }
        }

        return clusters;
    }

    /**
     * Assigns all the values to the closest mean point to form a cluster.
     *
     * @param data A list with the values
     * @param clusters A list with the cluster centroids
     */
    public void assignDataToClustersByDistance(ArrayList<Record> data, ArrayList<Record> clusters) {
        for (Record r : data) {
            // Every record is reassigned from scratch; on a tie the earlier centroid in the list
            // keeps the record because the test is strict.
            double minDist = Double.MAX_VALUE;

            for (Record centroid : clusters) {
                // distanceSq returns the square-rooted Euclidean distance, so minDist and
                // r.distance hold the plain distance.
                double dist = centroid.distanceSq(r);

                if (dist < minDist) {
                    minDist = dist;
                    r.cluster = centroid.cluster;
                    r.distance = minDist;

                    if (Debug) {
                        System.out.print("Point (" + r.getAttributes().get(0) + "," + r.getAttributes().get(1) + ")"
                                + " -> Cluster: " + centroid.cluster + " dist: " + dist
                                + "\n");
                    }
                }
            }
        }
    }

    /**
     * Returns the centroid whose members have the largest root of summed distances, or null when
     * every cluster is empty or all members sit on their centroids.
     */
    public Record getMaxVarianceCluster(ArrayList<Record> data, ArrayList<Record> clusters) {
        Record maxCluster = null;
        double maxVariance = 0;

        for (Record centroid : clusters) {
            double dist = 0;

            for (Record r : getRecordsOfCluster(data, centroid.cluster)) {
                dist += centroid.distanceSq(r);
            }

            dist = Math.sqrt(dist);

            if (dist > maxVariance) {
                maxVariance = dist;
                maxCluster = centroid;
            }
        }

        return maxCluster;
    }

    /**
     * Collects copies of all the values from the same cluster.
     *
     * @param data List of all input values to the k-means algorithm
     * @param clusterId The cluster ID of the cluster
     * @return Returns the values of the cluster. If cluster is empty, an empty
     * list is returned.
     */
    public ArrayList<Record> getRecordsOfCluster(ArrayList<Record> data, int clusterId) {
        ArrayList<Record> ret = new ArrayList<Record>();

        for (Record r : data) {
            // Null entries are skipped, and each match is a new Record that shares the attribute
            // list of the original.
            if (r != null && r.cluster == clusterId) {
                ret.add(new Record(r));
            }
        }

        return ret;
    }

    /**
     * Calculates the mean of the values of each cluster.
     *
     * @param data A list of data with the cluster index assigned
     * @param numOfClusters Number of clusters
     * @return Returns the new centroids after clustering of the values. The
     * indexes will correspond to the cluster indexes;
     */
    public ArrayList<Record> calcClustersMean(ArrayList<Record> data, int numOfClusters) {
        ArrayList<Record> newCentroids = new ArrayList<Record>();

        for (int i = 0; i < numOfClusters; i++) {
            // interate K times and calculate the means
            ArrayList<Record> cluster = getRecordsOfCluster(data, i);

            // getRecordsOfCluster never returns null, so this else branch is not reached; an empty
            // cluster instead reaches getMean, which returns null.
            if (cluster != null) {
                // An empty cluster gives getMean null, so no centroid is added for it.
                Record newCentroid = getMean(cluster);

                if (newCentroid != null) {
                    newCentroids.add(newCentroid);
                }
            } else {
                System.out.println("\tcalcClustersMean - no data in cluster: " + i);
            }
        }

        return newCentroids;
    }

    public ArrayList<Record> calcClustersMeanKeepEnds(ArrayList<Record> data, ArrayList<Record> clusters) {
        ArrayList<Record> newCentroids = new ArrayList<Record>();
        // The first and last centroids are copied unchanged, so the endpoints never move between
        // iterations.
        newCentroids.add(new Record(clusters.get(0)));

        // Only ids 1..size-2 are recomputed; records assigned to the endpoint ids do not shift the
        // endpoints.
        for (int i = 1; i < clusters.size() - 1; i++) {
            // interate K times and calculate the means
            ArrayList<Record> cluster = getRecordsOfCluster(data, i);

            if (cluster != null) {
                Record newCentroid = getMean(cluster);

                if (newCentroid != null) {
                    newCentroids.add(newCentroid);
                }
            } else {
                System.out.println("\tcalcClustersMean - no data in cluster: " + i);
            }
        }

        newCentroids.add(new Record(clusters.get(clusters.size() - 1)));
        return newCentroids;
    }

    /**
     * @param data List with values for clustering
     * @param numOfClusters K, number of clusters
     */
    public ArrayList<Record> doClustering(ArrayList<Record> data, int numOfClusters, Options option) {
        System.out.println("doClustering");

        // Capping K keeps seeding from indexing past the end; e.g. 3 records with K 5 run with K
        // 3.
        if (data.size() < numOfClusters) {
            numOfClusters = data.size();
        }

        ArrayList<Record> clusters = createClustersRandom(data, numOfClusters, option); // generate initial clusters

        ArrayList<Record> lastClusters = null;

        if (Debug) {
            dumpRecords(clusters, "Initial Clusters :");
            dumpRecords(data, "Initial Data :");
        }

        int maxIterations = 100;
        int iter = 0;

        do {
            if (Debug) {
                System.out.println("Iteration :" + iter);
            }

            // The snapshot is taken before reassignment so the loop can compare old and new
            // centroid sets.
            lastClusters = Record.clone(clusters);

            assignDataToClustersByDistance(data, clusters); // assign values to clusters

            if (Debug) {
                dumpRecords(clusters, "Clusters :");
                dumpRecords(data, "Data :");
            }

            if (option == Options.KEEP_ENDPOINTS) {
                clusters = calcClustersMeanKeepEnds(data, clusters); // claculate new clusters centroids
            } else {
                clusters = calcClustersMean(data, clusters.size()); // claculate new clusters centroids
            }

            if (Debug) {
                dumpRecords(clusters, "New Clusters by mean:");
            }

            // Only reached when a mean step returns fewer centroids than K.
            if (clusters.size() < numOfClusters) {
                System.out.println("\tCluster reduction! ");
                clusters = splitMaxCluster(data, clusters, numOfClusters);
            }

            iter++;
        } while (!equalsets(clusters, lastClusters) && iter < maxIterations); // stop when the clusters have not changed

        if (Debug) {
            System.out.println("\n\nClustering done:");
            dumpRecords(clusters, "Cluster centers:");
            dumpRecords(data, "Data :");
        }

        return clusters;
    }

    /**
     * Computes the mean of the attributes of the given records.
     *
     * @param data Records of one cluster
     * @return The mean with the cluster of the first record, or null if the
     * list is empty.
     */
    private Record getMean(ArrayList<Record> data) {
        if (data.size() == 0) {
            return null;
        }

        ArrayList<Double> mean = new ArrayList<Double>();

        // The attribute count is taken from the first record; all records must have at least that
        // many attributes.
        for (int j = 0; j < data.get(0).getAttributes().size(); j++) {
            Double sum = 0.0;

            for (Record r : data) {
                sum += r.getAttributes().get(j);
            }

            double avg = sum / data.size();
            mean.add(avg);

            if (Debug) {
                System.out.println("data mean: " + avg);
            }
        }

        // The mean carries the first member's cluster id, which equals the requested id since all
        // members share it.
        return new Record(mean, data.get(0).cluster);
    }

    /**
     * Recomputes the means of ids 0..size-1 the same way as calcClustersMean; numOfClusters is not
     * used.
     */
    private ArrayList<Record> splitMaxCluster(ArrayList<Record> data, ArrayList<Record> clusters, int numOfClusters) {
        ArrayList<Record> newCentroids = new ArrayList<Record>();

        for (int i = 0; i < clusters.size(); i++) { // interate K times and calculate the means
            ArrayList<Record> cluster = getRecordsOfCluster(data, i);

            if (cluster != null) {
                Record newCentroid = getMean(cluster);

                if (newCentroid != null) {
                    newCentroids.add(newCentroid);
                }
            } else {
                System.out.println("\tcalcClustersMean - no data in cluster: " + i);
            }
        }

        return newCentroids;
    }

    /**
     * Order-insensitive comparison via Record.equals; duplicates in one list are not counted, so
     * {a,a} matches {a,b} when b equals a.
     */
    private <T> boolean equalsets(ArrayList<T> one, ArrayList<T> two) {
        if (one.size() != two.size()) {
            return false;
        }

        for (T t : one) {
            if (!two.contains(t)) {
                return false;
            }
        }

        return true;
    }

    public static void dumpRecords(ArrayList<Record> list, String prefix) {
        System.out.println(prefix);

        for (Record r : list) {
            if (r == null) {
                continue;
            }

            ArrayList<Double> val = r.getAttributes();
            System.out.print("Cluster: " + r.cluster + " (");

            for (Double d : val) {
                if (d == null) {
                    continue;
                }

                System.out.print(d.intValue() + ",");
            }

            System.out.print(")  dist: " + r.distance + "\n");
        }

    }

    /**
     * One data point or centroid: an attribute vector, the assigned cluster id and the distance to
     * that centroid.
     */
    public static class Record {

        private ArrayList<Double> attributes = new ArrayList<Double>();
        private int cluster = 0;
        private double distance = 0.0;
        private boolean isCenter = false;

        /**
         * Shares the attribute list rather than copying it; a null argument gives an empty Record
         * with cluster 0. isCenter is not copied.
         */
        public Record(Record r) {
            if (r != null) {
                this.distance = r.distance;
                this.attributes = r.attributes;
                this.cluster = r.cluster;
            }
        }

        public Record(ArrayList<Double> values) {
            this(values, 0);
        }

        public Record(ArrayList<Double> values, int cluster) {
            setAttributes(new ArrayList<Double>(values.size()));

            for (int i = 0; i < values.size(); i++) {
                // Null values are dropped, so the resulting vector can be shorter than the input
                // and misalign with other records.
                if (values.get(i) == null) {
                    continue;
                }

                this.getAttributes().add(new Double(values.get(i)));
            }

            this.cluster = cluster;
        }

        public double distanceSq(Record o) {
            double dist = 0;

            // A null argument counts as distance 0, which always wins the strict less-than in
            // assignment.
            if (o == null) {
                return 0;
            }

            // Iterates this record's length; the other record must have at least as many
            // attributes.
            for (int i = 0; i < getAttributes().size(); i++) {
                dist += Math.pow(getAttributes().get(i) - o.getAttributes().get(i), 2);
            }

            // Despite the name, the result is the square root, i.e. the true Euclidean distance.
            dist = Math.sqrt(dist);
            return dist; // Euclidean distance
        }

        public boolean equals(Object o) {
            if (o == null || !(o instanceof Record)) {
                return false;
            }

            Record p = (Record) o;

            // Distance is ignored; two records are equal only when both the cluster id and the
            // attribute values match.
            if (cluster == p.cluster) {
                return p.getAttributes().equals(this.getAttributes());
            }

            return false;
        }

        public static ArrayList<Record> clone(ArrayList<Record> data) {
            ArrayList<Record> clone = new ArrayList<Record>();

            for (int i = 0; i < data.size(); i++) {
                Record r = data.get(i);
                clone.add(new Record(r));
            }

            return clone;
        }

        /**
         * @return the attributes
         */
        public ArrayList<Double> getAttributes() {
            return attributes;
        }

        /**
         * @param attributes the attributes to set
         */
        public void setAttributes(ArrayList<Double> attributes) {
            this.attributes = attributes;
        }
    }
}
