// Stand-in for the controller's runtime: BRAM cells, the exchange file and Sleep.
package mlab;

public class Simple {

    // BRAM cells by index: all 0 at start, as after power-up.
    static final java.util.List<String> names = new java.util.ArrayList<>();
    static final java.util.List<Integer> cells = new java.util.ArrayList<>();

    public static synchronized int bramID(String name) {
        if (!names.contains(name)) {
            names.add(name);
            cells.add(0);
        }
        return names.indexOf(name);
    }

    public static synchronized int bramRead(int id) {
        return cells.get(id);
    }

    // Dxchg2 leaves the DAC codes of its last move here.
    static synchronized void bramWrite(String name, int value) {
        cells.set(bramID(name), value);
    }

    // The exchange file the PC left: read whole as 32-bit big-endian ints.
    public static int[] xchgGet(String name) {
        try {
            java.nio.IntBuffer words = java.nio.ByteBuffer.wrap(
                    java.nio.file.Files.readAllBytes(java.nio.file.Path.of(name))).asIntBuffer();
            int[] params = new int[words.remaining()];
            words.get(params);
            return params;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
