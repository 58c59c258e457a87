/*
 * Scalar Kalman filter that smooths a stream of samples. init sets the model factors and noise
 * levels; each update predicts the state, blends in the input by the computed gain and returns the
 * filtered value in measurement units.
 */
package ai.evroza.videochat;

public class KalmanFilter {
    private double stateFactorSq;
    private double stateFactor;
    private double measureNoise;
    private double measureFactorSq;
    private double measureFactor;
    private double processNoise;
    private double state;
    private double gain;
    private double errorCov;

    public void init(double stateFactor, double measureFactor, double processNoise, double measureNoise) {
        this.stateFactor = stateFactor;
        this.stateFactorSq = stateFactor * stateFactor;
        this.measureFactor = measureFactor;
        this.measureFactorSq = measureFactor * measureFactor;
        this.processNoise = processNoise;
        this.measureNoise = measureNoise;

        this.state = 0.0;
        // The state starts at 0 with error covariance processNoise, so early outputs are pulled
        // toward 0 until the gain settles.
        this.errorCov = processNoise;
        this.gain = 1.0;
    }

    public double update(double input) {
        this.state = this.stateFactor * this.state;

        this.errorCov = this.stateFactorSq * this.errorCov + this.processNoise;
        this.gain = this.errorCov * this.measureFactor / (this.measureFactorSq * this.errorCov + this.measureNoise);
        this.state += this.gain * (input - this.measureFactor * this.state);
        this.errorCov = (1.0 - this.gain * this.measureFactor) * this.errorCov;

        return this.measureFactor * this.state;
    }
}
