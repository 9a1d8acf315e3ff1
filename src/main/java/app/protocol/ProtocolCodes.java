/*
 * Holds int codes in two groups: CMD_ fields are final and their names carry their values, while
 * STATE_ fields are plain public static ints that any code may reassign at run time. Other classes
 * compare packet fields against them; the player list panel, for example, sends CMD_88, expects
 * CMD_88 as the first code of the reply and treats STATE_0 as the second code to mean success.
 */
package app.protocol;

/**
 * Numeric codes: fixed command codes and changeable state codes.
 */
public class ProtocolCodes {
	/**
	 * Because the STATE_ fields are not final they are not compile-time constants, so they cannot
	 * serve as switch case labels and each read sees the current value; reassigning STATE_0, for
	 * instance, changes which reply status the list panel accepts.
	 */
	public static int STATE_0 = 0;
	

	public static int STATE_1 = 1;
	

	public static int STATE_2 = 2;
	

	/**
	 * CMD_ values share one number space with STATE_ values: CMD_1, CMD_3 and CMD_4 hold 1, 3 and
	 * 4, the same as STATE_1, STATE_3 and STATE_4, so a matching number alone does not tell which
	 * group a code belongs to; the field being read decides.
	 */
	public static final int CMD_96 = 96;
	public static final int CMD_102 = 102;

	public static int STATE_3 = 3;
	

	public static final int CMD_150 = 150;
	public static final int CMD_151 = 151;
	public static final int CMD_152 = 152;
	public static final int CMD_153 = 153;

	public static int STATE_4 = 4;
	

	public static int STATE_5 = 5;
	

	public static int STATE_6 = 6;
	

	public static int STATE_7 = 7;
	

	public static int STATE_8 = 8;
	

	public static int STATE_9 = 9;
	

	/**
	 * STATE_11 follows STATE_9 directly; no STATE_ field holds 10.
	 */
	public static int STATE_11 = 11;
	

	public static final int CMD_121 = 121;
	public static final int CMD_122 = 122;

	/**
	 * As static final ints set from literals, the CMD_ fields are inlined into the classes that
	 * use them at compile time, so changing a value here needs those classes recompiled too.
	 */
	public static final int CMD_1 = 1;
	public static final int CMD_3 = 3;
	public static final int CMD_4 = 4;
	public static final int CMD_5 = 5;
	public static final int CMD_7 = 7;
	public static final int CMD_9 = 9;
	public static final int CMD_10 = 10;
	public static final int CMD_11 = 11;
	public static final int CMD_12 = 12;
	public static final int CMD_13 = 13;
	public static final int CMD_14 = 14;
	public static final int CMD_15 = 15;
	public static final int CMD_16 = 16;
	public static final int CMD_17 = 17;
	public static final int CMD_18 = 18;
	public static final int CMD_19 = 19;
	public static final int CMD_20 = 20;
	public static final int CMD_21 = 21;
	public static final int CMD_22 = 22;
	public static final int CMD_23 = 23;
	public static final int CMD_24 = 24;
	public static final int CMD_27 = 27;
	public static final int CMD_28 = 28;
	public static final int CMD_29 = 29;
	public static final int CMD_30 = 30;
	public static final int CMD_31 = 31;
	public static final int CMD_32 = 32;
	public static final int CMD_35 = 35;

	public static final int CMD_36 = 36;
	
	public static final int CMD_40 = 40;
	public static final int CMD_41 = 41;
	public static final int CMD_42 = 42;
	public static final int CMD_43 = 43;
	public static final int CMD_44 = 44;
	public static final int CMD_47 = 47;
	public static final int CMD_48 = 48;
	public static final int CMD_49 = 49;
	public static final int CMD_50 = 50;
	public static final int CMD_51 = 51;
	public static final int CMD_52 = 52;
	public static final int CMD_53 = 53;
	public static final int CMD_54 = 54;
	public static final int CMD_56 = 56;
	public static final int CMD_59 = 59;
	public static final int CMD_60 = 60;
	public static final int CMD_61 = 61;
	public static final int CMD_62 = 62;
	public static final int CMD_63 = 63;
	public static final int CMD_64 = 64;
	public static final int CMD_65 = 65;
	public static final int CMD_66 = 66;
	public static final int CMD_67 = 67;
	public static final int CMD_69 = 69;
	public static final int CMD_70 = 70;
	public static final int CMD_71 = 71;
	public static final int CMD_72 = 72;
	public static final int CMD_73 = 73;
	public static final int CMD_74 = 74;
	public static final int CMD_81 = 81;
	public static final int CMD_82 = 82;
	public static final int CMD_83 = 83;
	public static final int CMD_84 = 84;
	public static final int CMD_85 = 85;
	public static final int CMD_86 = 86;
	public static final int CMD_87 = 87;
	public static final int CMD_88 = 88;
	public static final int CMD_97 = 97;
	public static final int CMD_100 = 100;
	public static final int CMD_101 = 101;
	public static final int CMD_105 = 105;
	public static final int CMD_106 = 106;
	public static final int CMD_108 = 108;
	public static final int CMD_109 = 109;
	public static final int CMD_117 = 117;
	public static final int CMD_118 = 118;
	public static final int CMD_119 = 119;
	public static final int CMD_120 = 120;
	public static final int CMD_123 = 123;
	public static final int CMD_124 = 124;
	public static final int CMD_125 = 125;
	public static final int CMD_126 = 126;

	public static final int CMD_154 = 154;
	public static final int CMD_155 = 155;
	public static final int CMD_156 = 156;
	public static final int CMD_157 = 157;
	public static final int CMD_158 = 158;
	/**
	 * The three negative codes sit outside the positive range the other CMD_ fields use.
	 */
	public static final int CMD_NEG1 = -1;
	public static final int CMD_NEG2 = -2;
	public static final int CMD_NEG3 = -3;
}
