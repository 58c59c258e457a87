package ai.evroza.videochat;

public class RealFft extends FftBase {

    private double[] workTable;
    private int size;
    public double length;
    
    public RealFft(int n) {
        length = n;
        this.size = n;

        // workTable is always null here, so a table of 2n + 15 doubles is always allocated.
        if (workTable == null || workTable.length != 2 * size + 15) {
            workTable = new double[2 * size + 15];
        }
        initWaveTable(size, workTable);
    }
    
    /**
     * Transforms data in place; its length must equal n.
     */
    public void transform(double[] data) {
        if (data.length != size) {
            throw new IllegalArgumentException("The length of data can not match that of the wavetable");
        }
        realForward(size, data, workTable);
    }
    
    public void transformToSpectrum(double[] data, SpectrumData spectrum) {
        if (data.length != size) {
            throw new IllegalArgumentException("The length of data can not match that of the wavetable");
        }
        realForward(size, data, workTable);
        // n = 8 gives 5 bins from data laid out r0, r1, i1, r2, i2, r3, i3, r4. n = 7 gives 4 bins
        // with no last real-only term. data is overwritten.
        if (size % 2 == 0) {
            spectrum.real = new double[size / 2 + 1];
            spectrum.imag = new double[size / 2 + 1];
        } else {
            spectrum.real = new double[(size + 1) / 2];
            spectrum.imag = new double[(size + 1) / 2];
        }
        spectrum.real[0] = data[0];
        spectrum.imag[0] = 0.0;
        int i = 1;
        for (i = 1; i < (size + 1) / 2; ++i) {
            spectrum.real[i] = data[i * 2 - 1];
            spectrum.imag[i] = data[i * 2];
        }
        if (size % 2 == 0) {
            spectrum.real[size / 2] = data[size - 1];
            spectrum.imag[size / 2] = 0.0;
        }
    } 

}
