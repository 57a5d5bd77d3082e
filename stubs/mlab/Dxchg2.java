// Stand-in for the controller's scan engine: prints what it is asked to run to stderr and
// measures through a loopback, its ADC inputs wired to its DAC outputs.
package mlab;

public class Dxchg2 {

    // A move is 4 words: Y delay, X delay, Y DAC, X DAC. results holds one block per move but
    // the last; in each block even words get the move's X DAC code, odd words its Y DAC code.
    public static void ExecuteScan(int[] moves, int[] results, int[] program, int n) {
        System.err.println("program" + JVIO.words(program, 0, program.length));
        System.err.println("moves" + JVIO.words(moves, 0, moves.length));
        int blocks = moves.length / 4 - 1, t = results.length / blocks;
        for (int k = 0; k < blocks; k++) {
            for (int w = 0; w < t; w++) {
                results[k * t + w] = moves[4 * k + (w % 2 == 0 ? 3 : 2)];
            }
        }
        Simple.bramWrite("dxchg_Y", moves[moves.length - 2]);
        Simple.bramWrite("dxchg_X", moves[moves.length - 1]);
    }
}
