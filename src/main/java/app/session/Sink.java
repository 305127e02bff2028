package app.session;

// Receives captured audio: the first count samples of chunk. The array is reused once accept returns.
public interface Sink {
    void accept(float[] chunk, int count);
}
