/*
 * Runs one raster scan frame. It reads scan settings from an exchange file, then takes the speed
 * pair and per-point step sizes over numbered JVIO channels. For each line it builds a buffer of
 * DAC moves with delays, runs the buffer through Dxchg2.ExecuteScan with a fixed frame program,
 * and forwards the measured words on the data channel. Before each line it takes fresh speeds and
 * checks the stop channel, and MakeSTOP ends the loop early. After the frame it reports done on
 * the feedback channel and waits for the stop value before closing every channel.
 */
package mlab;

public class scanlinnew {


    /* константы ядра */
    public final static int pause = 50;

    static int X_POINTS = 50;
    static int Y_POINTS = 50;
    /**
     * Each received step count is multiplied by this, which is 1 << 16, so a step of 3 becomes
     * 196608 DAC units.
     */
    final static int DAC_STEP = 65536;
    final static int VAL_0_5 = 1073741824;

    static int USTEP_DLY = 400;
    static int USTEP_DLYBW = 800;

    static int Topography     = 0,
    OneLine = 11,
    Phase = 3,
    UAM = 4,
    I = 7;
    final static int SEM = 3;
    /**
     * These are filled from BRAM names at the start of main, before any bramRead uses them.
     */
    static int M_BASE_K, M_USTEP, M_DACX, M_DACY;


    public final static int CH_STOP = 0;      // канал управления переферией с СОМПа
    public final static int CH_DRAWDONE = 1;  // канал обратной связи с ядра тока
    public final static int CH_DATA_OUT = 2;  // кало приема данных тока с движка сканирования и выдачи холостых точек формирователю скорости
    public final static int CH_PARAMS = 3;    // канал выдачи параметров сканирования
    public final static int CH_LINEARSTEPS_IN = 4; // канал приема делителей для масштабирования к линии
    public final static int done     = 60;
    public final static int stop     = 100;
    public final static int MakeSTOP = 1;


    public static void main ( final String argv[] ) {
        int alloffX = 0, alloffY = 0, OffX, OffY;
        int i;

        // Получить BRAM индексы
        M_BASE_K = Simple.bramID("m_BaseK");
        M_USTEP = Simple.bramID("m_ustep");
        M_DACX = Simple.bramID("dxchg_X");
        M_DACY = Simple.bramID("dxchg_Y");

        // Indices 4 to 14 are read below, so the array must hold at least 15 words.
        int[] params = Simple.xchgGet("algoritmparams.bin");

        /* распаковка параметров для алгоритма скана */
        X_POINTS = params[4];
        Y_POINTS = params[5];
        int sw_xy = params[6], pointWords = params[7],
                mode = params[8];

        // The rate word is shifted into the upper 16 bits before it is handed to SetRate.
        int RATE_PRM = params[11] << 16;

        // SCAN_BKLASH is folded into the line totals below, so outside OneLine each return move
        // overshoots the start by this amount.
        int SCAN_CST_X = -params[12],
                SCAN_CST_Y = -params[13],
                SCAN_BKLASH = params[14];

        /* массивы точек */
        final int stepsLength = X_POINTS + Y_POINTS + 1;
        // The X steps come first, followed by the Y steps; the one extra word is never read here.
        int steps[] = new int[stepsLength], iDacX, iDacY;

        int lx = X_POINTS;

        int ly = Y_POINTS;
        // When the axes are swapped, Y becomes the fast axis. For example, X 50 and Y 20 give 20
        // points per line over 50 lines.
        if (sw_xy == 1) {  // rotate
            lx = Y_POINTS;
            ly = X_POINTS;
        }

        // Входящий канал от СОМ порта(управление остановом скана)
        JVIO IOPort0 = new JVIO(CH_STOP, 1, 1, 1, 1, 0);
        // Канал обратной связи для посылки флага остановки на коплекс
        JVIO IOPort1 = new JVIO(CH_DRAWDONE, 1, 1, 1, 1, 0);

        // Канал данных построения пикселей
        JVIO IOPort2 = new JVIO(CH_DATA_OUT, pointWords, lx * ly + ly + pointWords,
                0, lx, 0);
        // Канал выдачи параметров в формат. скорости
        JVIO IOPort3 = new JVIO(CH_PARAMS, 2, 1, 1, 1, 0);
        // Канал приема масштабирующих коэффициентов на линию
        JVIO IOPort4 = new JVIO(CH_LINEARSTEPS_IN, stepsLength, 1,
                0, 1, 0);

        // удостовериться в отстутсвии стоп-флага на старте
        int[] STOP = new int[1];
        STOP[0] = 0;
        // A zero is written to the stop channel so that the first per-line check does not start
        // from MakeSTOP.
        IOPort0.Write(STOP, 1, 1000);
        IOPort0.Invalidate();

        int[] status = new int[1];
        status[0] = 0;
        IOPort1.Write(status, 1, 1000);

        int[] parmlst = new int[2];
        parmlst[0] = params[9];
        parmlst[1] = params[10];

        while (IOPort3.Write(parmlst, 1, 1000) == 0);
        while (IOPort4.Read(steps, 1, -1, false) != 1);

        int[] lstX = new int[X_POINTS];
        int[] lstY = new int[Y_POINTS];
        // Outside OneLine, both totals start at minus the backlash. Subtracting a total after a
        // move sequence then leaves the axis SCAN_BKLASH beyond its start; in OneLine the axis
        // lands exactly on its start.
        if (mode != OneLine) {
            OffX = -SCAN_BKLASH;
            OffY = -SCAN_BKLASH;
            alloffX += OffX;
            alloffY += OffY;
        }
        // Each entry is the negated step times DAC_STEP, so a step of 2 gives -131072. alloffX
        // ends as the net displacement of one whole line plus the backlash term.
        for (i = 0; i < X_POINTS; i++) {
            lstX[i] = -steps[i] * DAC_STEP;
            alloffX += lstX[i];
        }
        for (i = 0; i < Y_POINTS; i++) {
            // Y entries are read from just after the X_POINTS X entries.
            lstY[i] = -steps[i + X_POINTS] * DAC_STEP;
            alloffY += lstY[i];
        }

        // получить координаты текущей точки
        iDacX = Simple.bramRead(M_DACX);
        // All later coordinates are built as offsets from the DAC position currently held in BRAM.
        iDacY = Simple.bramRead(M_DACY);

        USTEP_DLY = parmlst[0];
        USTEP_DLYBW = parmlst[1];

        int[] delay_rates = SetRate.SetRate(USTEP_DLY,
                USTEP_DLYBW, RATE_PRM);

        final int DELAY_FW = delay_rates[0],
                DELAY_BW = delay_rates[1];

        // Кадр тока для 1-го канала
        final int[] prg = new int[30];
        // кадр делтока для линии
        final int[] prgline = new int[29];
        // pointWords picks the frame: 1 uses the 29-word line program, and any other value uses
        // the 30-word program, whose last word holds the measurement mode. In both programs, word
        // 3 adds lx to a fixed base, tying the program to one line of points.
        if (pointWords == 1) {
            final int[] prgLn = {
                    // базовый адрес
                    0xDDDD0001,        // [75]
                    // масштабная крнстанта
                    0x30002,           // [76]
                    // длина массива
                    prgline.length,    // [77]
                    // Num_repeat = 1, memn = 1
                    -2146500608 + lx,  // [78]
                    // движение по X
                    1441792,           //[79]
                    0x20000000,        //[80]
                    0,                 //[81]
                    0x10000008,        //[82]
                    // движение по Y
                    1441792,            // [83]
                    0x20000000,         //[84]
                    0,                  //[85]
                    0x10000008,         //[86]
                    // S1S3S4D5
                    0x1b,               //[87]
                    // INC_Y,INC_X
                    0x40000031,         //[88]
                    -2147287040,         //[89]
                    0x00160000,          //[90]
                    0x20000000,          //[91]
                    0,                   //[92]
                    0x10000008,          //[93]
                    //S1S3S4D5
                    0x1b,                //[94]
                    //INC_YiX
                    0x40000031,          //[95]
                    -2146500608,         //[96]
                    //ADC inputs on
                    0x4,
                    //ADC outputs on
                    0x4,
                    //Dac out0
                    0x3,
                    //BRAM on
                    0x1,
                    0,
                    0x1,
                    0x2
            };
            // Both tables are copied into arrays declared outside the branch so the line loop can
            // pass them on.
            System.arraycopy( prgLn, 0, prgline, 0, prgline.length);
        } else {
            final int[] prgTopo = {
                    // базовый адрес
                    0xDDDD0001,        // [75]
                    // масштабная крнстанта
                    0x30002,           // [76]
                    // длина массива
                    prg.length,        // [77]
                    // Num_repeat = 1, memn = 1
                    -2146500608 + lx,  // [78]
                    // движение по X
                    1441792,           //[79]
                    0x20000000,        //[80]
                    0,                 //[81]
                    0x10000008,        //[82]
                    // движение по Y
                    1441792,            // [83]
                    0x20000000,         //[84]
                    0,                  //[85]
                    0x10000008,         //[86]
                    // S1S3S4D5
                    0x1b,               //[87]
                    // INC_Y,INC_X
                    0x40000031,         //[88]
                    -2147287040,         //[89]
                    0x00160000,          //[90]
                    0x20000000,          //[91]
                    0,                   //[92]
                    0x10000008,          //[93]
                    //S1S3S4D5
                    0x1b,                //[94]
                    //INC_YiX
                    0x40000031,          //[95]
                    -2146500608,         //[96]
                    //ADC inputs on
                    0x4,
                    //ADC outputs on
                    0x4,
                    //Dac out0
                    0x3,
                    //BRAM on
                    0x1,
                    0,
                    0x2,
                    0x2,
                    // режим измерения, задаётся ниже
                    0
            };
            System.arraycopy( prgTopo, 0, prg, 0, prg.length	);
            /* УАМ */
            if (mode == UAM) {
                prg[29] = 1;
            }
            /* ФАЗА */
            if (mode == Phase) {
                prg[29] = 0;
            }
            /* I */
            if (mode == I) {
                prg[29] = 4;
            }
        }

        // outbuf holds lx + 2 moves of four words each: lx scan points, the return move and the
        // move to the next line. inpbuf takes pointWords words for each of lx + 1 points.
        int[] outbuf = new int[4*(lx+2)];
        int[] inpbuf = new int[pointWords*(lx +1 )];

        // line counts down, so Y_POINTS - line indexes the slow-axis steps from 0, and line == 1
        // marks the last line.
        for (int line = ly; line > 0; line--) {
            int p, idx;
            int dx;
            /* готовы к приему новых скоростей */
            while (IOPort3.Read(parmlst, 1, 200,
                    true) == 0);

            // Speeds may change between lines, so each line blocks until the speed channel
            // delivers a new pair.
            USTEP_DLY = parmlst[0];
            USTEP_DLYBW = parmlst[1];

            int[] rates = SetRate.SetRate(USTEP_DLY,
                    USTEP_DLYBW,
                    RATE_PRM);

            int DELAY = rates[0],
                    BACKWARD= rates[1];
            while (IOPort0.Read(STOP, 1, 300,
                    true) == 0);
            // A break still reaches the done report after the loop.
            if (STOP[0] == MakeSTOP)  break;

            // Each move is two delay words followed by Y and X. The fast axis gets DELAY in its
            // slot and 0 in the other, so with sw_xy 0 the delays are 0, DELAY.
            for (idx = 0, p = 0; p < lx; p++) {

                if (sw_xy == 0) {
                    dx = lstX[p];
                    iDacX += dx;
                    outbuf[idx++] = 0;
                    outbuf[idx++] = DELAY;
                } else {
                    dx = lstY[p];
                    iDacY += dx;
                    outbuf[idx++] = DELAY;
                    outbuf[idx++] = 0;
                }
                outbuf[idx++] = iDacY;
                outbuf[idx++] = iDacX;
            }
            // This return move uses the BACKWARD delay. For example, two steps of 2 with a
            // backlash of 1000 give alloffX -263144. A start of 0 reaches -262144 after the
            // points, then 1000 after the return.
            if (sw_xy == 0)
            {
                iDacX-=alloffX;
                outbuf[idx++] = 0;
                outbuf[idx++] = BACKWARD;
            }
            else
            {
                iDacY-=alloffY;
                outbuf[idx++] = BACKWARD;
                outbuf[idx++] = 0;
            }
            outbuf[idx++] = iDacY;
            outbuf[idx++] = iDacX;
            // On every line but the last, the slow axis advances one step; with ly 50, the first
            // line uses index 0. In OneLine the slow axis stays put, so every line rescans the
            // same row.
            if (line > 1) {
                /* ведем по y */
                if (sw_xy == 0) {
                    if(mode != OneLine) iDacY += lstY[Y_POINTS - line];
                    outbuf[idx++] = DELAY;
                    outbuf[idx++] = 0;
                } else {
                    if(mode != OneLine)   iDacX += lstX[X_POINTS - line];
                    outbuf[idx++] = 0;
                    outbuf[idx++] = DELAY;
                }
            } else {
                /* end of frame */
                /* trace the finish of scan point */
                if (sw_xy == 0) {
                    // After ly - 1 advances, subtracting the total minus the unused last step
                    // returns the slow axis to its start plus SCAN_BKLASH, or exactly to its start
                    // in OneLine.
                    if(mode != OneLine)  iDacY -= alloffY - lstY[ly - 1];
                    outbuf[idx++] = BACKWARD;
                    outbuf[idx++] = 0;
                } else {
                    if(mode != OneLine)  iDacX -= alloffX - lstX[ly - 1];
                    outbuf[idx++] = 0;
                    outbuf[idx++] = BACKWARD;
                }
            }
            outbuf[idx++] = iDacY;
            outbuf[idx++] = iDacX;

            /* скан линии и передчаа буфера на линейку */
            if (pointWords == 1) {
                // The same frame program is reused for every line; only outbuf changes.
                Dxchg2.ExecuteScan(outbuf,inpbuf,prgline,1);
            } else {
                Dxchg2.ExecuteScan(outbuf,inpbuf,prg,1);
            }

            // WriteEx may send fewer records than requested, so the offset advances by each
            // returned count until all lx + 1 records are sent.
            for (i = 0; i != lx+1; ) {
                // переслать  данные
                i +=IOPort2.WriteEx(inpbuf,i,
                        lx+1-i,1000);
            }
            IOPort2.Invalidate();
        }

        // The write is retried until the feedback channel accepts the done value.
        status[0] = done;
        while(IOPort1.Write(status, 1, 300) == 0);
        IOPort1.Invalidate();

        Simple.Sleep(1000);

        // Only the value stop (100) ends this wait. A MakeSTOP of 1 left by a break keeps the loop
        // reading.
        while (STOP[0] != stop)
        {
            IOPort0.Read(STOP, 1, 1000,
                    false);
        }

        // All five channels are closed only after the stop value arrives.
        IOPort3.Close();
        IOPort1.Close();
        IOPort2.Close();
        IOPort0.Close();
        IOPort4.Close();
    }
}
