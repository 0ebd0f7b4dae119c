/*
 * Computes threshold levels for arrays of 16-bit samples read as unsigned values, using histograms
 * and class-variance criteria. calcOtsuTreshold and calcOtsuTreshold2 shift samples right by 4
 * bits into 256 bins, pick the bin that maximizes between-class variance, and shift it back left
 * by 4 to give a gray value. getAutoThreshold scales its bins by a width derived from the largest
 * sample and picks the bin with the smallest weighted within-class variance. getHistogram and
 * intToShort are standalone helpers. All methods are static and share no state, and the three
 * threshold methods print their results.
 */
package sellemex.tools;

public class OtsuThreshold
{

    /**
     * Builds a histogram with one bin per unsigned sample value, sized by the largest sample, so
     * {3, 0, 3} gives {1, 0, 0, 2}; an empty array gives {0}.
     */
    public static int[] getHistogram(short[] data)
    {

        int maximum = 0;
        int cntPixels = data.length;

        // This first pass finds the maximum so the array is just long enough for every index used
        // in the second pass.
        for (int i = 0; i < cntPixels; i++)
            if ((data[i] & 0xFFFF) > maximum)
                maximum = (data[i] & 0xFFFF);

        int[] histogram = new int[maximum + 1];

        for (int i = 0; i < cntPixels; i++)
            histogram[(data[i] & 0xFFFF)]++;

        return histogram;
    }

    /**
     * Keeps only the low 16 bits of each int, so 70000 becomes 4464, and 40000 is stored as a
     * negative short that reads back as 40000 through & 0xFFFF.
     */
    public static short[] intToShort(int[] data)
    {
        short[] shortData = new short[data.length];
        for (int i=0; i<data.length; i++)
        {
            shortData[i] = (short)(data[i] & 0xffff);
        }
        return shortData;
    }

    /**
     * For each bin t, class 0 holds bins 0..t and class 1 the rest, and the score is n0 * n1 *
     * (mean0 - mean1)^2; the winning bin is returned as t << 4, so bin 10 gives 160.
     */
    public static int calcOtsuTreshold(short data[])
    {
        final int HIST_NR = 256;

        int cntPixels = data.length;

        int[] histogram = new int[HIST_NR];
        //go to clear
        for (int i = 0; i < histogram.length; i++)
        {
            histogram[i] = 0;
        }
        for (int i = 0; i < data.length; i++)
        {
            // Shifting by 4 merges sixteen values per bin, so samples 160 through 175 all land in
            // bin 10.
            histogram[(data[i] & 0xFFFF) >> 4]++;
        }

        long mGray = 0L;
        for (int i = 0; i < histogram.length; i++)
        {
            mGray += (i * histogram[i]);
        }

        long mn = 0L;
        long mp = 0L;
        int thres = 0;
        double max_var = 0;

        for (int t = 0; t < histogram.length; t++)
        {
            mn += histogram[t];
            // Leading empty bins are skipped because class 0 would have no mean yet.
            if (mn != 0)
            {
                // Once class 0 holds every pixel, class 1 is empty and its mean would divide by
                // zero, so no later t can be scored.
                if (cntPixels - mn == 0)
                {
                    break;
                }
                mp += (t * histogram[t]);
                // mp / mn is long division, so each class mean is truncated to a whole bin before
                // it becomes a double.
                double avGrayN = mp / mn;
                double avGrayP = (mGray - mp) / (cntPixels - mn);
                double varCurr = mn * (avGrayN - avGrayP) * (cntPixels - mn) * (avGrayN - avGrayP);
                // Strict comparison keeps the lowest t when scores tie.
                if (varCurr > max_var)
                {
                    max_var = varCurr;
                    thres = t;
                }
            }
        }
        int grayValue = (thres << 4);
        System.out.println("calcOtsuTreshold(short) t=" + thres + " grayValue=" + grayValue + " MaxVar="+max_var);
        return grayValue;
    }

    /**
     * Uses the same between-class criterion as calcOtsuTreshold, but in long arithmetic and with
     * running sums moved bin by bin from class 1 to class 0.
     */
    public static int calcOtsuTreshold2(short data[])
    {
        final int HIST_NR = 256;
        int cntPixels = data.length;

        int[] histogram = new int[HIST_NR];
        //go to clear
        for (int i = 0; i < histogram.length; i++)
        {
            histogram[i] = 0;
        }

        int min = 4095, max = 0, stepVal = 0;

        // 1.1 Histogramm erstellen

        for (int i = 0; i < data.length; i++)
        {
            int x =  (data[i] & 0xFFFF) >> 4;
            histogram[x]++;
            if (x < min)
            {
                min = x;
            }

            if (x > max)
            {
                max = x;
            }
        }

        stepVal = (max + min) / 2;

        long n0 = 0, n1 = 0, sum0 = 0, sum1 = 0;
        long avgGray1 = 0, avgGray0 = 0;
        long cmax0 = 0;
        long cmax1 = 0;
        long mGray=0;

        for (int i = 0; i < histogram.length; i++)
        {
            n1 += histogram[i];
            mGray += histogram[i]*i;
        }
        // After the loop above n1 holds every counted pixel, so n0 starts at zero and sum1 starts
        // with the full weighted total.
        n0 = cntPixels - n1;
        sum0 = 0;
        sum1 = mGray;
        long maxi = 0;
        // Starting at Long.MIN_VALUE means the first bin is recorded even if no bin scores above
        // zero.
        long max_var = Long.MIN_VALUE;



        int i = 0;
        while (i < histogram.length)
        {
            // Anzahl der Pixel im schwarzen Bereich ermitteln
            n0 += histogram[i];
            // Anzahl der Pixel im weißen Bereich ermitteln
            n1 -= histogram[i];

            sum0 += (histogram[i] * i);
            sum1 -= (histogram[i] * i);

            // mittlere Graustufe der gesamten schwarzen Bereiche
            if (n0 != 0)
                avgGray0 = (sum0 / n0);
            else
            {
                avgGray0 = 0;
            }

            // mittlere Graustufe der gesamten weißen Bereiche
            if (n1 != 0)
                avgGray1 = (int) (sum1 / n1);
            else
                avgGray1 = 0;

            // Varianz zwischen den Klassen
            long varCurr = n1 * (n0) * (avgGray1 - avgGray0)
                    * (avgGray1 - avgGray0);

            if (varCurr > max_var)
            {
                max_var = varCurr;
                // Bin i has already been moved into class 0, so the returned threshold puts bin
                // maxi in the lower class.
                maxi = i;
                cmax0 = n0;
                cmax1 = n1;
            }
            i++;

        }
        int grayValue = (int)(maxi << 4);
        System.out.println("calcOtsuTreshold2 t=" + maxi + " grayValue=" + grayValue + "  CountBelow=" + cmax0+ "  CountAbove="+cmax1 + " MaxVar="+max_var );
        return grayValue;
    }

    /**
     * Returns the threshold as a sample value, bin index times binWidth, chosen to minimize prob0
     * * var0 + prob1 * var1.
     */
    public static double getAutoThreshold(short[] data)
    {
        int nPixel = data.length;
        int nBins = 256;

        int[] hist = new int[nBins];
        int[] histSum0 = new int[nBins];
        double[] classVar = new double[nBins];
        double mean = 0;
        double binN0 = 0;
        double binN1 = 0;
        double prob0 = 0;
        double prob1 = 0;
        double mean0 = 0;
        double mean1 = 0;

        for (int i = 0; i < hist.length; i++)
        {
            hist[i] = 0;
            histSum0[i] = 0;
            classVar[i] = 0;
        }

        // Samples are read unsigned, so values at 32768 or above raise max like any other.
        int max = 0;
        for (int i = 0; i < data.length; i++)
        {
            if ((data[i] & 0xFFFF) > max)
                max = (data[i] & 0xFFFF);
        }

        // binWidth is max/255 truncated and at least 1, so data whose largest sample is below 255
        // gets one bin per value.
        final int binWidth = Math.max(1, (int) ((double) max / (nBins - 1)));
        System.out.println("maxVal: " + max + " binWidth: " + binWidth + " nBins: " + nBins);

        // With a maximum of 1000, binWidth is 3 and sample 1000 maps to bin 333, which is past the
        // last bin, so it only produces a warning and is left out of every count.
        for (int i = 0; i < nPixel; i++)
        {
            int val = (data[i] & 0xFFFF) / binWidth;
            if (val < hist.length)
            {
                hist[val]++;
            } else
            {
                System.out.println("WARNING: val: " + val + "  hist.length: " + hist.length);
            }
        }

        // histSum0[i] is the count in bins 0..i, so histSum0[t - 1] is the size of class 0 for
        // threshold t.
        histSum0[0] = hist[0];

        for (int i = 1; i < nBins; i++)
            histSum0[i] = histSum0[i - 1] + hist[i];

        long hsum0 = 0;
        for (int i = 0; i < nBins; i++)
        {
            hsum0 += (hist[i] * i * binWidth);
        }

        long histMean = hsum0 / nPixel;

        long hsum1 = 0;
        for (int i = 0; i < nBins; i++)
        {
            double diff = i * binWidth - mean;
            hsum1 += hist[i] * diff * diff;
        }

        long histVar = hsum1 / nPixel;

        for (int t = 0; t < nBins; t++)
        {
            binN0 = (t > 0) ? histSum0[t - 1] : 0;
            binN1 = nPixel - binN0;

            prob0 = (float) binN0 / nPixel;
            prob1 = (float) (1 - prob0);

            // If either class is empty, its probability-weighted variance has no meaning, so the
            // precomputed histVar stands in.
            if (binN0 == 0 || binN1 == 0)
            {
                classVar[t] = histVar;
            } else
            {
                double sum0 = 0;
                // Bins below t form class 0 here, matching binN0, which counts up to bin t - 1.
                for (int i = 0; i < t; i++)
                {
                    sum0 += hist[i] * i * binWidth;
                }

                mean0 = sum0 / binN0;

                double sum1 = 0;
                for (int i = t; i < nBins; i++)
                {
                    sum1 += hist[i] * i * binWidth;
                }

                mean1 = sum1 / binN1;

                double sum2 = 0;
                for (int i = 0; i < t; i++)
                {
                    double diff = (double) i * binWidth - mean0;
                    sum2 += hist[i] * diff * diff;
                }

                double var0 = sum2 / binN0;

                double sum3 = 0;
                for (int i = t; i < nBins; i++)
                {
                    double diff = (double) i * binWidth - mean1;
                    sum3 += hist[i] * diff * diff;
                }

                double var1 = sum3 / binN1;

                classVar[t] = prob0 * var0 + prob1 * var1;
            }
        }

        // Strict comparison keeps the earliest bin among ties, and t stays 0 when bin 0 has the
        // smallest value.
        double smallestVar = classVar[0];
        double t = 0;
        int n = 0;
        for (int i = 1; i < nBins; i++)
        {
            if (classVar[i] < smallestVar)
            {
                smallestVar = classVar[i];
                t = i * binWidth;
                n = i;
            }
        }
        System.out.println("getAutoThreshold t=" + t +"binN= "+n+" smallestClassVar="+smallestVar);
        return t;
    }

}
