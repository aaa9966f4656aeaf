/*
 * Holds 168 named int constants, one per field, with no methods and no mutable state, so reading
 * them needs no call order and no setup. Every value shares the upper half 0x7f0c and differs only
 * in the low 16 bits. No two fields hold the same value, so any set of them can serve together as
 * switch case labels without a duplicate-label error. Each letter has a plain field and numbered
 * variants, and the numbered groups fill separate, non-overlapping stretches of the low half.
 */
package app.resources;

/**
 * Each field is static, final and set from a literal, which makes it a constant variable under
 * Java rules. Code that reads one gets the number copied in when it compiles, so after any value
 * here changes, every class that reads it must be recompiled as well, or it keeps the old number.
 */
public final class ResourceIds {

	/**
	 * The uppercase fields without a suffix, A through Z, climb from 0x41 to 0x72 in declaration
	 * order. They sit just above the lowercase fields without a suffix, which end at 0x40.
	 */
	public static final int resourceIdA = 0x7f0c0041;

	/**
	 * The uppercase fields ending in 0 run from 0x97 to 0xb6, between the lowercase 0 group (0x73
	 * to 0x96) and the lowercase 1 group (0xb7 to 0xe2).
	 */
	public static final int resourceIdA0 = 0x7f0c0097;

	/**
	 * The uppercase fields ending in 1 span 0xe4 to 0x107, so this group crosses a byte boundary
	 * partway: T1 is 0x100 while S1 is 0xff.
	 */
	public static final int resourceIdA1 = 0x7f0c00e4;

	public static final int resourceIdB = 0x7f0c0042;

	public static final int resourceIdB0 = 0x7f0c0099;

	public static final int resourceIdB1 = 0x7f0c00e5;

	public static final int resourceIdC = 0x7f0c0043;

	public static final int resourceIdC0 = 0x7f0c009a;

	public static final int resourceIdC1 = 0x7f0c00e7;

	public static final int resourceIdD = 0x7f0c0044;

	public static final int resourceIdD0 = 0x7f0c009b;

	public static final int resourceIdD1 = 0x7f0c00e8;

	public static final int resourceIdE = 0x7f0c0045;

	public static final int resourceIdE0 = 0x7f0c009c;

	public static final int resourceIdE1 = 0x7f0c00e9;

	public static final int resourceIdF = 0x7f0c0046;

	public static final int resourceIdF0 = 0x7f0c009d;

	public static final int resourceIdF1 = 0x7f0c00eb;

	/**
	 * Neighbouring letters are not always one apart: F is 0x46 and G is 0x48, so no field here
	 * holds 0x47. A value for one letter therefore cannot be found by adding an offset to another
	 * letter's value. Each needed value has to be read by name.
	 */
	public static final int resourceIdG = 0x7f0c0048;

	public static final int resourceIdG0 = 0x7f0c009e;

	public static final int resourceIdG1 = 0x7f0c00ec;

	public static final int resourceIdH = 0x7f0c0049;

	public static final int resourceIdH0 = 0x7f0c009f;

	public static final int resourceIdH1 = 0x7f0c00ed;

	public static final int resourceIdI = 0x7f0c004a;

	public static final int resourceIdI0 = 0x7f0c00a0;

	public static final int resourceIdI1 = 0x7f0c00ee;

	public static final int resourceIdJ = 0x7f0c004c;

	public static final int resourceIdJ0 = 0x7f0c00a1;

	public static final int resourceIdJ1 = 0x7f0c00ef;

	public static final int resourceIdK = 0x7f0c004d;

	public static final int resourceIdK0 = 0x7f0c00a2;

	public static final int resourceIdK1 = 0x7f0c00f0;

	/**
	 * Another gap: K is 0x4d and L is 0x50. Then M jumps to 0x61, leaving the stretch 0x51 to 0x60
	 * unused by any field in this class.
	 */
	public static final int resourceIdL = 0x7f0c0050;

	public static final int resourceIdL0 = 0x7f0c00a3;

	public static final int resourceIdL1 = 0x7f0c00f5;

	public static final int resourceIdM = 0x7f0c0061;

	public static final int resourceIdM0 = 0x7f0c00a5;

	public static final int resourceIdM1 = 0x7f0c00f6;

	public static final int resourceIdN = 0x7f0c0063;

	public static final int resourceIdN0 = 0x7f0c00a6;

	public static final int resourceIdN1 = 0x7f0c00f8;

	public static final int resourceIdO = 0x7f0c0064;

	public static final int resourceIdO0 = 0x7f0c00a7;

	public static final int resourceIdO1 = 0x7f0c00fa;

	public static final int resourceIdP = 0x7f0c0066;

	public static final int resourceIdP0 = 0x7f0c00a8;

	public static final int resourceIdP1 = 0x7f0c00fb;

	public static final int resourceIdQ = 0x7f0c0067;

	public static final int resourceIdQ0 = 0x7f0c00a9;

	public static final int resourceIdQ1 = 0x7f0c00fc;

	public static final int resourceIdR = 0x7f0c0068;

	public static final int resourceIdR0 = 0x7f0c00aa;

	public static final int resourceIdR1 = 0x7f0c00fd;

	public static final int resourceIdS = 0x7f0c0069;

	public static final int resourceIdS0 = 0x7f0c00ab;

	public static final int resourceIdS1 = 0x7f0c00ff;

	public static final int resourceIdT = 0x7f0c006a;

	public static final int resourceIdT0 = 0x7f0c00ac;

	public static final int resourceIdT1 = 0x7f0c0100;

	public static final int resourceIdU = 0x7f0c006b;

	public static final int resourceIdU0 = 0x7f0c00ad;

	public static final int resourceIdU1 = 0x7f0c0101;

	public static final int resourceIdV = 0x7f0c006c;

	public static final int resourceIdV0 = 0x7f0c00ae;

	public static final int resourceIdV1 = 0x7f0c0102;

	public static final int resourceIdW = 0x7f0c006e;

	public static final int resourceIdW0 = 0x7f0c00b3;

	public static final int resourceIdW1 = 0x7f0c0103;

	public static final int resourceIdX = 0x7f0c0070;

	public static final int resourceIdX0 = 0x7f0c00b4;

	public static final int resourceIdX1 = 0x7f0c0104;

	public static final int resourceIdY = 0x7f0c0071;

	public static final int resourceIdY0 = 0x7f0c00b5;

	public static final int resourceIdY1 = 0x7f0c0106;

	public static final int resourceIdZ = 0x7f0c0072;

	public static final int resourceIdZ0 = 0x7f0c00b6;

	public static final int resourceIdZ1 = 0x7f0c0107;

	/**
	 * The lowercase fields without a suffix hold the lowest values in the class, 0x1c for LowerA
	 * up to 0x40 for LowerZ, and they are not evenly spaced. For example, LowerX is 0x38 and
	 * LowerY is 0x3f.
	 */
	public static final int resourceIdLowerA = 0x7f0c001c;

	/**
	 * The lowercase 0 group starts at 0x73, one above the last uppercase plain field, Z at 0x72.
	 * It sits below every uppercase 0 field.
	 */
	public static final int resourceIdLowerA0 = 0x7f0c0073;

	/**
	 * The lowercase 1 group starts at 0xb7, one above the uppercase Z0 at 0xb6. It ends at 0xe2,
	 * just below the uppercase 1 group.
	 */
	public static final int resourceIdLowerA1 = 0x7f0c00b7;

	/**
	 * Only the letters a through l have a field ending in 2. This group holds the highest values
	 * in the class, from 0x108 to 0x115, with no entries at 0x109 or 0x110.
	 */
	public static final int resourceIdLowerA2 = 0x7f0c0108;

	public static final int resourceIdLowerB = 0x7f0c001d;

	public static final int resourceIdLowerB0 = 0x7f0c0074;

	public static final int resourceIdLowerB1 = 0x7f0c00b8;

	public static final int resourceIdLowerB2 = 0x7f0c010a;

	public static final int resourceIdLowerC = 0x7f0c001f;

	public static final int resourceIdLowerC0 = 0x7f0c0076;

	public static final int resourceIdLowerC1 = 0x7f0c00b9;

	public static final int resourceIdLowerC2 = 0x7f0c010b;

	public static final int resourceIdLowerD = 0x7f0c0021;

	public static final int resourceIdLowerD0 = 0x7f0c0078;

	public static final int resourceIdLowerD1 = 0x7f0c00ba;

	public static final int resourceIdLowerD2 = 0x7f0c010c;

	public static final int resourceIdLowerE = 0x7f0c0022;

	public static final int resourceIdLowerE0 = 0x7f0c0079;

	public static final int resourceIdLowerE1 = 0x7f0c00bc;

	public static final int resourceIdLowerE2 = 0x7f0c010d;

	public static final int resourceIdLowerF = 0x7f0c0023;

	public static final int resourceIdLowerF0 = 0x7f0c007d;

	public static final int resourceIdLowerF1 = 0x7f0c00bd;

	public static final int resourceIdLowerF2 = 0x7f0c010e;

	public static final int resourceIdLowerG = 0x7f0c0024;

	public static final int resourceIdLowerG0 = 0x7f0c007e;

	public static final int resourceIdLowerG1 = 0x7f0c00be;

	public static final int resourceIdLowerG2 = 0x7f0c010f;

	public static final int resourceIdLowerH = 0x7f0c0028;

	public static final int resourceIdLowerH0 = 0x7f0c007f;

	public static final int resourceIdLowerH1 = 0x7f0c00c1;

	public static final int resourceIdLowerH2 = 0x7f0c0111;

	public static final int resourceIdLowerI = 0x7f0c0029;

	public static final int resourceIdLowerI0 = 0x7f0c0081;

	public static final int resourceIdLowerI1 = 0x7f0c00c3;

	public static final int resourceIdLowerI2 = 0x7f0c0112;

	public static final int resourceIdLowerJ = 0x7f0c002a;

	public static final int resourceIdLowerJ0 = 0x7f0c0082;

	public static final int resourceIdLowerJ1 = 0x7f0c00c4;

	public static final int resourceIdLowerJ2 = 0x7f0c0113;

	public static final int resourceIdLowerK = 0x7f0c002b;

	public static final int resourceIdLowerK0 = 0x7f0c0084;

	public static final int resourceIdLowerK1 = 0x7f0c00c5;

	public static final int resourceIdLowerK2 = 0x7f0c0114;

	public static final int resourceIdLowerL = 0x7f0c002c;

	public static final int resourceIdLowerL0 = 0x7f0c0085;

	public static final int resourceIdLowerL1 = 0x7f0c00c6;

	public static final int resourceIdLowerL2 = 0x7f0c0115;

	public static final int resourceIdLowerM = 0x7f0c002d;

	public static final int resourceIdLowerM0 = 0x7f0c0086;

	public static final int resourceIdLowerM1 = 0x7f0c00c8;

	/**
	 * From LowerM onward each letter has just three fields, a plain one plus the 0 and 1 variants.
	 * Code that builds a field name with a 2 suffix for these letters finds no such field.
	 */
	public static final int resourceIdLowerN = 0x7f0c002e;

	public static final int resourceIdLowerN0 = 0x7f0c0087;

	public static final int resourceIdLowerN1 = 0x7f0c00c9;

	public static final int resourceIdLowerO = 0x7f0c002f;

	public static final int resourceIdLowerO0 = 0x7f0c0089;

	public static final int resourceIdLowerO1 = 0x7f0c00ca;

	public static final int resourceIdLowerP = 0x7f0c0030;

	public static final int resourceIdLowerP0 = 0x7f0c008a;

	public static final int resourceIdLowerP1 = 0x7f0c00cb;

	public static final int resourceIdLowerQ = 0x7f0c0031;

	public static final int resourceIdLowerQ0 = 0x7f0c008b;

	public static final int resourceIdLowerQ1 = 0x7f0c00cd;

	public static final int resourceIdLowerR = 0x7f0c0032;

	public static final int resourceIdLowerR0 = 0x7f0c008c;

	public static final int resourceIdLowerR1 = 0x7f0c00ce;

	public static final int resourceIdLowerS = 0x7f0c0033;

	public static final int resourceIdLowerS0 = 0x7f0c008d;

	/**
	 * The lowercase 1 values leap here: LowerR1 is 0xce and LowerS1 is 0xda, so nothing in the
	 * class holds 0xcf through 0xd9.
	 */
	public static final int resourceIdLowerS1 = 0x7f0c00da;

	public static final int resourceIdLowerT = 0x7f0c0034;

	public static final int resourceIdLowerT0 = 0x7f0c008e;

	public static final int resourceIdLowerT1 = 0x7f0c00db;

	public static final int resourceIdLowerU = 0x7f0c0035;

	public static final int resourceIdLowerU0 = 0x7f0c0090;

	public static final int resourceIdLowerU1 = 0x7f0c00dd;

	public static final int resourceIdLowerV = 0x7f0c0036;

	public static final int resourceIdLowerV0 = 0x7f0c0091;

	public static final int resourceIdLowerV1 = 0x7f0c00de;

	public static final int resourceIdLowerW = 0x7f0c0037;

	public static final int resourceIdLowerW0 = 0x7f0c0092;

	public static final int resourceIdLowerW1 = 0x7f0c00df;

	public static final int resourceIdLowerX = 0x7f0c0038;

	public static final int resourceIdLowerX0 = 0x7f0c0094;

	public static final int resourceIdLowerX1 = 0x7f0c00e0;

	public static final int resourceIdLowerY = 0x7f0c003f;

	public static final int resourceIdLowerY0 = 0x7f0c0095;

	public static final int resourceIdLowerY1 = 0x7f0c00e1;

	/**
	 * LowerZ closes the plain lowercase run at 0x40, directly below the uppercase A at 0x41.
	 * Because of this, the plain groups of both cases form one unbroken order of values with
	 * lowercase first.
	 */
	public static final int resourceIdLowerZ = 0x7f0c0040;

	public static final int resourceIdLowerZ0 = 0x7f0c0096;

	public static final int resourceIdLowerZ1 = 0x7f0c00e2;

}
