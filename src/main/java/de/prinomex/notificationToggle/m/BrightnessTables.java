/*
 * Holds two fixed lookup tables between a screen brightness value from 0 to 255 and a percent from
 * 0 to 100, filled by static initializers when the class loads. ToggleUtils.percentToBrightness
 * and brightnessToPercent read them on Android Q and later, and fall back to a linear formula when
 * an index is out of range. Both tables are non-decreasing, but they are not exact inverses
 * everywhere: every percent from 60 to 100 survives a round trip, while lower ones may not, for
 * example 58 gives brightness 29, which reads back as 57.
 */
package de.prinomex.notificationToggle.m;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Tables converting a brightness value (0-255) to percent and back.
 */
@TargetApi(Build.VERSION_CODES.Q)
public abstract class BrightnessTables {
    /**
     * Indexed by brightness, so it has 256 slots, one for each value 0 to 255, and each entry is a
     * percent. An index outside that range throws, which brightnessToPercent catches and answers
     * with ceil(brightness / 255 * 100) instead.
     */
    public static final int[] percentByBrightness = new int[256];
    /**
     * Indexed by percent, so it has 101 slots for 0 to 100, and its entries run from 0 up to 248.
     * An index such as 101 or -1 throws, and percentToBrightness then uses (int)(percent / 100 *
     * 255) instead.
     */
    public static final int[] brightnessByPercent = new int[101];

    // Brightness-> Percent
    static {
        // The curve rises steeply at the dark end: brightness 0 to 10 already spans 0 to 33
        // percent, while the top 46 values, 210 to 255, span only 96 to 100.
        percentByBrightness[0] = 0;
        // A single step from 0 to 1 jumps 6 percent, the largest jump in this table, so no
        // brightness reads as 1 to 5 percent.
        percentByBrightness[1] = 6;
        percentByBrightness[2] = 11;
        percentByBrightness[3] = 15;
        percentByBrightness[4] = 19;
        percentByBrightness[5] = 22;
        percentByBrightness[6] = 24;
        percentByBrightness[7] = 27;
        percentByBrightness[8] = 29;
        percentByBrightness[9] = 31;
        percentByBrightness[10] = 33;
        percentByBrightness[11] = 34;
        percentByBrightness[12] = 36;
        percentByBrightness[13] = 38;
        percentByBrightness[14] = 39;
        percentByBrightness[15] = 41;
        percentByBrightness[16] = 42;
        percentByBrightness[17] = 43;
        percentByBrightness[18] = 45;
        percentByBrightness[19] = 46;
        percentByBrightness[20] = 47;
        percentByBrightness[21] = 49;
        percentByBrightness[22] = 50;
        percentByBrightness[23] = 51;
        percentByBrightness[24] = 52;
        percentByBrightness[25] = 53;
        percentByBrightness[26] = 54;
        percentByBrightness[27] = 55;
        percentByBrightness[28] = 56;
        // Brightness 29 to 32 all read 57 and 33 jumps to 60, so no brightness here reads 58 or
        // 59; the same gap shows in brightnessByPercent, where 57 to 59 all give 29.
        percentByBrightness[29] = 57;
        percentByBrightness[30] = 57;
        percentByBrightness[31] = 57;
        percentByBrightness[32] = 57;
        percentByBrightness[33] = 60;
        percentByBrightness[34] = 60;
        percentByBrightness[35] = 61;
        percentByBrightness[36] = 62;
        percentByBrightness[37] = 62;
        percentByBrightness[38] = 63;
        percentByBrightness[39] = 63;
        percentByBrightness[40] = 64;
        percentByBrightness[41] = 64;
        percentByBrightness[42] = 65;
        percentByBrightness[43] = 65;
        percentByBrightness[44] = 66;
        percentByBrightness[45] = 66;
        percentByBrightness[46] = 67;
        percentByBrightness[47] = 67;
        percentByBrightness[48] = 68;
        percentByBrightness[49] = 68;
        percentByBrightness[50] = 69;
        percentByBrightness[51] = 69;
        percentByBrightness[52] = 70;
        percentByBrightness[53] = 70;
        percentByBrightness[54] = 70;
        percentByBrightness[55] = 71;
        percentByBrightness[56] = 71;
        percentByBrightness[57] = 71;
        percentByBrightness[58] = 72;
        percentByBrightness[59] = 72;
        percentByBrightness[60] = 72;
        percentByBrightness[61] = 73;
        percentByBrightness[62] = 73;
        percentByBrightness[63] = 73;
        percentByBrightness[64] = 74;
        percentByBrightness[65] = 74;
        percentByBrightness[66] = 74;
        // From here runs of equal percents get long: 67 to 70 all give 75, and the longest run is
        // 13 values, 235 to 247, all giving 99.
        percentByBrightness[67] = 75;
        percentByBrightness[68] = 75;
        percentByBrightness[69] = 75;
        percentByBrightness[70] = 75;
        percentByBrightness[71] = 76;
        percentByBrightness[72] = 76;
        percentByBrightness[73] = 76;
        percentByBrightness[74] = 76;
        percentByBrightness[75] = 76;
        percentByBrightness[76] = 77;
        percentByBrightness[77] = 77;
        percentByBrightness[78] = 77;
        percentByBrightness[79] = 78;
        percentByBrightness[80] = 78;
        percentByBrightness[81] = 78;
        percentByBrightness[82] = 78;
        percentByBrightness[83] = 78;
        percentByBrightness[84] = 79;
        percentByBrightness[85] = 79;
        percentByBrightness[86] = 80;
        percentByBrightness[87] = 80;
        percentByBrightness[88] = 80;
        percentByBrightness[89] = 80;
        percentByBrightness[90] = 80;
        percentByBrightness[91] = 81;
        percentByBrightness[92] = 81;
        percentByBrightness[93] = 81;
        percentByBrightness[94] = 81;
        percentByBrightness[95] = 81;
        // Brightness 96 to 101 all read 82, and brightnessByPercent[82] is 96, so converting the
        // reading 82 back always lands on 96, the lowest brightness of that run.
        percentByBrightness[96] = 82;
        percentByBrightness[97] = 82;
        percentByBrightness[98] = 82;
        percentByBrightness[99] = 82;
        percentByBrightness[100] = 82;
        percentByBrightness[101] = 82;
        percentByBrightness[102] = 83;
        percentByBrightness[103] = 83;
        percentByBrightness[104] = 83;
        percentByBrightness[105] = 83;
        percentByBrightness[106] = 83;
        percentByBrightness[107] = 84;
        percentByBrightness[108] = 84;
        percentByBrightness[109] = 84;
        percentByBrightness[110] = 84;
        percentByBrightness[111] = 84;
        percentByBrightness[112] = 85;
        percentByBrightness[113] = 85;
        percentByBrightness[114] = 85;
        percentByBrightness[115] = 85;
        percentByBrightness[116] = 85;
        percentByBrightness[117] = 85;
        percentByBrightness[118] = 85;
        percentByBrightness[119] = 86;
        percentByBrightness[120] = 86;
        percentByBrightness[121] = 86;
        percentByBrightness[122] = 87;
        percentByBrightness[123] = 87;
        percentByBrightness[124] = 87;
        percentByBrightness[125] = 87;
        percentByBrightness[126] = 87;
        // Half of 255 falls here: 127 and 128 both read 87 percent, far above the 50 that the
        // linear fallback formula would give.
        percentByBrightness[127] = 87;
        percentByBrightness[128] = 87;
        percentByBrightness[129] = 87;
        percentByBrightness[130] = 88;
        percentByBrightness[131] = 88;
        percentByBrightness[132] = 88;
        percentByBrightness[133] = 88;
        percentByBrightness[134] = 88;
        percentByBrightness[135] = 88;
        percentByBrightness[136] = 88;
        percentByBrightness[137] = 88;
        percentByBrightness[138] = 89;
        percentByBrightness[139] = 89;
        percentByBrightness[140] = 89;
        percentByBrightness[141] = 89;
        percentByBrightness[142] = 89;
        percentByBrightness[143] = 89;
        percentByBrightness[144] = 89;
        percentByBrightness[145] = 90;
        percentByBrightness[146] = 90;
        percentByBrightness[147] = 90;
        percentByBrightness[148] = 90;
        percentByBrightness[149] = 90;
        percentByBrightness[150] = 90;
        percentByBrightness[151] = 90;
        percentByBrightness[152] = 91;
        percentByBrightness[153] = 91;
        percentByBrightness[154] = 91;
        percentByBrightness[155] = 91;
        percentByBrightness[156] = 91;
        percentByBrightness[157] = 91;
        percentByBrightness[158] = 91;
        percentByBrightness[159] = 91;
        percentByBrightness[160] = 91;
        percentByBrightness[161] = 91;
        percentByBrightness[162] = 92;
        percentByBrightness[163] = 92;
        percentByBrightness[164] = 92;
        percentByBrightness[165] = 92;
        percentByBrightness[166] = 92;
        percentByBrightness[167] = 92;
        percentByBrightness[168] = 92;
        percentByBrightness[169] = 92;
        percentByBrightness[170] = 92;
        percentByBrightness[171] = 93;
        percentByBrightness[172] = 93;
        percentByBrightness[173] = 93;
        percentByBrightness[174] = 93;
        percentByBrightness[175] = 93;
        percentByBrightness[176] = 93;
        percentByBrightness[177] = 93;
        percentByBrightness[178] = 93;
        percentByBrightness[179] = 93;
        percentByBrightness[180] = 94;
        percentByBrightness[181] = 94;
        percentByBrightness[182] = 94;
        percentByBrightness[183] = 94;
        percentByBrightness[184] = 94;
        percentByBrightness[185] = 94;
        percentByBrightness[186] = 94;
        percentByBrightness[187] = 94;
        percentByBrightness[188] = 94;
        percentByBrightness[189] = 94;
        // Runs of one percent now cover ten or more brightness values: 190 to 199 all read 95, so
        // many brightness levels here show the same percent.
        percentByBrightness[190] = 95;
        percentByBrightness[191] = 95;
        percentByBrightness[192] = 95;
        percentByBrightness[193] = 95;
        percentByBrightness[194] = 95;
        percentByBrightness[195] = 95;
        percentByBrightness[196] = 95;
        percentByBrightness[197] = 95;
        percentByBrightness[198] = 95;
        percentByBrightness[199] = 95;
        percentByBrightness[200] = 96;
        percentByBrightness[201] = 96;
        percentByBrightness[202] = 96;
        percentByBrightness[203] = 96;
        percentByBrightness[204] = 96;
        percentByBrightness[205] = 96;
        percentByBrightness[206] = 96;
        percentByBrightness[207] = 96;
        percentByBrightness[208] = 96;
        percentByBrightness[209] = 96;
        percentByBrightness[210] = 96;
        percentByBrightness[211] = 96;
        percentByBrightness[212] = 97;
        percentByBrightness[213] = 97;
        percentByBrightness[214] = 97;
        percentByBrightness[215] = 97;
        percentByBrightness[216] = 97;
        percentByBrightness[217] = 97;
        percentByBrightness[218] = 97;
        percentByBrightness[219] = 97;
        percentByBrightness[220] = 97;
        percentByBrightness[221] = 97;
        percentByBrightness[222] = 97;
        percentByBrightness[223] = 98;
        percentByBrightness[224] = 98;
        percentByBrightness[225] = 98;
        percentByBrightness[226] = 98;
        percentByBrightness[227] = 98;
        percentByBrightness[228] = 98;
        percentByBrightness[229] = 98;
        percentByBrightness[230] = 98;
        percentByBrightness[231] = 98;
        percentByBrightness[232] = 98;
        percentByBrightness[233] = 98;
        percentByBrightness[234] = 98;
        percentByBrightness[235] = 99;
        percentByBrightness[236] = 99;
        percentByBrightness[237] = 99;
        percentByBrightness[238] = 99;
        percentByBrightness[239] = 99;
        percentByBrightness[240] = 99;
        percentByBrightness[241] = 99;
        percentByBrightness[242] = 99;
        percentByBrightness[243] = 99;
        percentByBrightness[244] = 99;
        percentByBrightness[245] = 99;
        percentByBrightness[246] = 99;
        percentByBrightness[247] = 99;
        // 248 is the lowest brightness to read 100, and it equals brightnessByPercent[100], so 100
        // percent round-trips; 249 to 255 also read 100.
        percentByBrightness[248] = 100;
        percentByBrightness[249] = 100;
        percentByBrightness[250] = 100;
        percentByBrightness[251] = 100;
        percentByBrightness[252] = 100;
        percentByBrightness[253] = 100;
        percentByBrightness[254] = 100;
        percentByBrightness[255] = 100;
    }

    // Percent-> Brightness
    static {
        // Each entry from 60 to 100 is a brightness whose reading in percentByBrightness is that
        // same percent; for 75 the entry is 67, and percentByBrightness[67] is 75.
        brightnessByPercent[0] = 0;
        // Percents 1 to 6 all give brightness 1, which reads back as 6, so setting 3 percent and
        // reading it through brightnessToPercent shows 6.
        brightnessByPercent[1] = 1;
        brightnessByPercent[2] = 1;
        brightnessByPercent[3] = 1;
        brightnessByPercent[4] = 1;
        brightnessByPercent[5] = 1;
        brightnessByPercent[6] = 1;
        brightnessByPercent[7] = 2;
        brightnessByPercent[8] = 2;
        brightnessByPercent[9] = 2;
        brightnessByPercent[10] = 2;
        brightnessByPercent[11] = 2;
        // In the low range one brightness step covers several percents, such as 12 to 15 all
        // giving 3, so neighbouring percents can set the same brightness.
        brightnessByPercent[12] = 3;
        brightnessByPercent[13] = 3;
        brightnessByPercent[14] = 3;
        brightnessByPercent[15] = 3;
        brightnessByPercent[16] = 4;
        brightnessByPercent[17] = 4;
        brightnessByPercent[18] = 4;
        brightnessByPercent[19] = 4;
        brightnessByPercent[20] = 5;
        brightnessByPercent[21] = 5;
        brightnessByPercent[22] = 5;
        brightnessByPercent[23] = 6;
        brightnessByPercent[24] = 6;
        brightnessByPercent[25] = 7;
        brightnessByPercent[26] = 7;
        brightnessByPercent[27] = 7;
        brightnessByPercent[28] = 8;
        brightnessByPercent[29] = 8;
        brightnessByPercent[30] = 9;
        brightnessByPercent[31] = 9;
        brightnessByPercent[32] = 10;
        brightnessByPercent[33] = 10;
        brightnessByPercent[34] = 11;
        brightnessByPercent[35] = 12;
        brightnessByPercent[36] = 12;
        brightnessByPercent[37] = 13;
        brightnessByPercent[38] = 13;
        brightnessByPercent[39] = 14;
        brightnessByPercent[40] = 15;
        brightnessByPercent[41] = 15;
        brightnessByPercent[42] = 16;
        brightnessByPercent[43] = 17;
        brightnessByPercent[44] = 17;
        brightnessByPercent[45] = 18;
        brightnessByPercent[46] = 19;
        brightnessByPercent[47] = 20;
        brightnessByPercent[48] = 20;
        brightnessByPercent[49] = 21;
        // Half of the percent range gives only brightness 22, which reads back as 50; brightness
        // first passes the middle of 0 to 255 at percent 88, which gives 130.
        brightnessByPercent[50] = 22;
        brightnessByPercent[51] = 23;
        brightnessByPercent[52] = 24;
        brightnessByPercent[53] = 25;
        brightnessByPercent[54] = 26;
        brightnessByPercent[55] = 27;
        brightnessByPercent[56] = 28;
        brightnessByPercent[57] = 29;
        // 58 and 59 repeat 29, and 60 skips to 33, so 58 and 59 read back as 57 while 60 reads
        // back as 60.
        brightnessByPercent[58] = 29;
        brightnessByPercent[59] = 29;
        brightnessByPercent[60] = 33;
        brightnessByPercent[61] = 35;
        brightnessByPercent[62] = 36;
        brightnessByPercent[63] = 38;
        brightnessByPercent[64] = 40;
        brightnessByPercent[65] = 42;
        brightnessByPercent[66] = 44;
        brightnessByPercent[67] = 46;
        brightnessByPercent[68] = 48;
        brightnessByPercent[69] = 50;
        // Steps widen from here: each percent now moves brightness by 2 to 13. For example, 70
        // gives 52, 80 gives 86 and 90 gives 145.
        brightnessByPercent[70] = 52;
        brightnessByPercent[71] = 55;
        brightnessByPercent[72] = 58;
        brightnessByPercent[73] = 61;
        brightnessByPercent[74] = 64;
        brightnessByPercent[75] = 67;
        brightnessByPercent[76] = 71;
        brightnessByPercent[77] = 76;
        brightnessByPercent[78] = 79;
        brightnessByPercent[79] = 84;
        brightnessByPercent[80] = 86;
        brightnessByPercent[81] = 91;
        brightnessByPercent[82] = 96;
        brightnessByPercent[83] = 102;
        brightnessByPercent[84] = 107;
        brightnessByPercent[85] = 112;
        // Step sizes are uneven rather than steadily growing: 86, 87 and 88 give 119, 122 and 130,
        // steps of 3 and then 8.
        brightnessByPercent[86] = 119;
        brightnessByPercent[87] = 122;
        brightnessByPercent[88] = 130;
        brightnessByPercent[89] = 138;
        brightnessByPercent[90] = 145;
        brightnessByPercent[91] = 152;
        brightnessByPercent[92] = 162;
        brightnessByPercent[93] = 171;
        brightnessByPercent[94] = 180;
        brightnessByPercent[95] = 190;
        brightnessByPercent[96] = 200;
        brightnessByPercent[97] = 212;
        brightnessByPercent[98] = 223;
        brightnessByPercent[99] = 235;
        // Full percent gives 248, not 255, so brightness 249 to 255 are never produced from a
        // percent on Android Q and later.
        brightnessByPercent[100] = 248;
    }
}
