// Stand-in for the controller's runtime: one channel of the link to the PC, which here is the
// process's standard input and output, one line a transfer: the channel number, then the words.
package mlab;

public class JVIO {

    // Open channels by number; also the lock that readers wait on.
    static final java.util.Map<Integer, JVIO> open = new java.util.HashMap<>();
    static Thread reader;

    final int channel, blockWords, depth;
    final java.util.ArrayDeque<int[]> blocks = new java.util.ArrayDeque<>();

    public JVIO(int channel, int blockWords, int depthBlocks, int a, int b, int c) {
        this.channel = channel;
        this.blockWords = blockWords;
        this.depth = depthBlocks;
        synchronized (open) {
            open.put(channel, this);
        }
    }

    static String words(int[] buf, int from, int to) {
        StringBuilder line = new StringBuilder();
        for (int i = from; i < to; i++) {
            line.append(' ').append(buf[i]);
        }
        return line.toString();
    }

    // A block put into a full channel pushes out the oldest. Callers hold the lock.
    void put(int[] buf, int from) {
        if (blocks.size() == depth) {
            blocks.poll();
        }
        blocks.add(java.util.Arrays.copyOfRange(buf, from, from + blockWords));
        open.notifyAll();
    }

    public int WriteEx(int[] buf, int offset, int n, int timeout) {
        synchronized (open) {
            for (int k = offset; k < offset + n; k++) {
                put(buf, k * blockWords);
            }
        }
        System.out.println(channel + words(buf, offset * blockWords, (offset + n) * blockWords));
        return n;
    }

    public int Write(int[] buf, int n, int timeout) {
        return WriteEx(buf, 0, n, timeout);
    }

    // Waits up to timeout ms (-1: without limit) for n blocks; returns n, or 0 when time runs out.
    public int Read(int[] buf, int n, int timeout, boolean keep) {
        startReader();
        long end = System.currentTimeMillis() + timeout;
        synchronized (open) {
            while (blocks.size() < n) {
                long left = end - System.currentTimeMillis();
                if (timeout >= 0 && left <= 0) {
                    return 0;
                }
                try {
                    open.wait(timeout < 0 ? 0 : left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            java.util.Iterator<int[]> next = blocks.iterator();
            for (int k = 0; k < n; k++) {
                System.arraycopy(next.next(), 0, buf, k * blockWords, blockWords);
                if (!keep) {
                    next.remove();
                }
            }
        }
        return n;
    }

    public void Invalidate() {
        System.out.flush();
    }

    public void Close() {
        synchronized (open) {
            open.remove(channel, this);
        }
    }

    // From the first Read on, PC lines on stdin go, in whole blocks, into their open channel.
    static synchronized void startReader() {
        if (reader != null) {
            return;
        }
        reader = new Thread(() -> {
            java.util.Scanner in = new java.util.Scanner(System.in);
            while (in.hasNextLine()) {
                String[] line = in.nextLine().trim().split("\\s+");
                if (line[0].isEmpty()) {
                    continue;
                }
                int[] buf = new int[line.length - 1];
                for (int i = 0; i < buf.length; i++) {
                    buf[i] = Integer.parseInt(line[i + 1]);
                }
                synchronized (open) {
                    JVIO ch = open.get(Integer.parseInt(line[0]));
                    for (int k = 0; ch != null && k + ch.blockWords <= buf.length; k += ch.blockWords) {
                        ch.put(buf, k);
                    }
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }
}
