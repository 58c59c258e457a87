package ai.evroza.videochat;

/**
 * real and imag have equal length, filled by RealFft.transformToSpectrum.
 */
public class SpectrumData {
    public double[] real;
    public double[] imag;
}
