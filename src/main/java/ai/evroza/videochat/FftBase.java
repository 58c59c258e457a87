package ai.evroza.videochat;

/**
 * Real forward FFT with the packed output layout r0, re1, im1, re2, im2, ..., and, for even n, the
 * real-only Nyquist term last. initWaveTable fills the table with cos (first n) and sin (next n)
 * of 2*pi*k/n; realForward uses radix-2 for powers of two and a direct DFT otherwise.
 */
public abstract class FftBase {

    protected void initWaveTable(int n, double[] wtable) {
        for (int k = 0; k < n; k++) {
            double angle = 2.0 * Math.PI * k / n;
            wtable[k] = Math.cos(angle);
            wtable[n + k] = Math.sin(angle);
        }
    }

    protected void realForward(int n, double[] r, double[] wtable) {
        if (n < 2) {
            return;
        }
        double[] re = new double[n];
        double[] im = new double[n];
        if ((n & (n - 1)) == 0) {
            System.arraycopy(r, 0, re, 0, n);
            radix2(n, re, im, wtable);
        } else {
            for (int k = 0; k <= n / 2; k++) {
                double sr = 0;
                double si = 0;
                for (int i = 0; i < n; i++) {
                    int idx = (int) (((long) k * i) % n);
                    sr += r[i] * wtable[idx];
                    si -= r[i] * wtable[n + idx];
                }
                re[k] = sr;
                im[k] = si;
            }
        }
        r[0] = re[0];
        for (int k = 1; k < (n + 1) / 2; k++) {
            r[2 * k - 1] = re[k];
            r[2 * k] = im[k];
        }
        if (n % 2 == 0) {
            r[n - 1] = re[n / 2];
        }
    }

    private static void radix2(int n, double[] re, double[] im, double[] wtable) {
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            int step = n / len;
            for (int start = 0; start < n; start += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = wtable[k * step];
                    double wi = -wtable[n + k * step];
                    int a = start + k;
                    int b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
