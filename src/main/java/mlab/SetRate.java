package mlab;

public class SetRate {

    // Scales both delays by rate, a 16.16 fixed-point factor; returns {forward, backward}.
    public static int[] SetRate(int forwardDelay, int backwardDelay, int rate) {
        return new int[] {
                (int) ((long) forwardDelay * rate >> 16),
                (int) ((long) backwardDelay * rate >> 16)
        };
    }
}
