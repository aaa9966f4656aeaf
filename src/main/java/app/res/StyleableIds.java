/*
 * Names fixed int values that serve as attribute lists and as positions inside those lists. Each
 * int[] field holds an ordered set of ids. Each xxxAttrsIndexN constant is position N in the array
 * with the same prefix. Code reads a value by pairing the two: generalAttrs[generalAttrsIndex13]
 * yields 2130968862. Nothing is computed at run time, since every field is static final and is set
 * when the class is initialised. The pairing holds only while each array keeps its present order
 * and length, so the index constants and the arrays must be changed together.
 */
package app.res;

/**
 * Has no methods and no instance state; callers reach every member through the class name. On an
 * array field, final fixes only the reference. The elements can still be assigned, and since all
 * callers share each array, a write changes what every later reader sees.
 */
public final class StyleableIds {
	// Positions of single attributes within the attribute arrays declared below.
	public static final int generalAttrsIndex0 = 0;
	public static final int generalAttrsIndex1 = 1;
	public static final int generalAttrsIndex2 = 2;
	public static final int generalAttrsIndex3 = 3;
	/**
	 * Some positions of generalAttrs have no constant here: 4 to 6, 8, 11, 16, 18, 19, 21, 23 and
	 * 24. Those entries still exist and keep the numbering of the entries after them.
	 */
	public static final int generalAttrsIndex7 = 7;
	public static final int generalAttrsIndex9 = 9;
	public static final int generalAttrsIndex10 = 10;
	public static final int generalAttrsIndex12 = 12;
	public static final int generalAttrsIndex13 = 13;
	public static final int generalAttrsIndex14 = 14;
	public static final int generalAttrsIndex15 = 15;
	public static final int generalAttrsIndex17 = 17;
	public static final int generalAttrsIndex20 = 20;
	public static final int generalAttrsIndex22 = 22;
	/**
	 * Points at the last entry of generalAttrs, which has 29 values, so generalAttrs[28] is
	 * 2130969207; any higher index would throw ArrayIndexOutOfBoundsException.
	 */
	public static final int generalAttrsIndex25 = 25;
	public static final int generalAttrsIndex26 = 26;
	public static final int generalAttrsIndex27 = 27;
	public static final int generalAttrsIndex28 = 28;
	/**
	 * For the one-element arrays paddingAttrs and sizeAttrs, 0 is the only valid position.
	 */
	public static final int paddingAttrsIndex0 = 0;
	public static final int sizeAttrsIndex0 = 0;
	/**
	 * Button positions count within buttonAttrs, not generalAttrs, even where both arrays hold the
	 * same value. 2130968862 sits at buttonAttrs[3] but at generalAttrs[13], so buttonAttrsIndex3
	 * and generalAttrsIndex13 each reach it through their own array. Position 1 of buttonAttrs has
	 * no constant.
	 */
	public static final int buttonAttrsIndex0 = 0;
	public static final int buttonAttrsIndex2 = 2;
	public static final int buttonAttrsIndex3 = 3;
	public static final int buttonAttrsIndex4 = 4;
	public static final int buttonAttrsIndex5 = 5;
	public static final int chipAttrsIndex0 = 0;
	public static final int chipAttrsIndex1 = 1;
	/**
	 * These eight constants cover every position of compoundAttrs, from 0 (16842994) to 7
	 * (2130969090).
	 */
	public static final int compoundAttrsIndex0 = 0;
	public static final int compoundAttrsIndex1 = 1;
	public static final int compoundAttrsIndex2 = 2;
	public static final int compoundAttrsIndex3 = 3;
	public static final int compoundAttrsIndex4 = 4;
	public static final int compoundAttrsIndex5 = 5;
	public static final int compoundAttrsIndex6 = 6;
	public static final int compoundAttrsIndex7 = 7;
	/**
	 * Numbering here starts at 1, since position 0 of fontAttrs (16843033) has no constant;
	 * fontAttrsIndex1 reaches 2130969104.
	 */
	public static final int fontAttrsIndex1 = 1;
	public static final int fontAttrsIndex2 = 2;
	public static final int fontAttrsIndex3 = 3;
	public static final int shapeAttrsIndex0 = 0;
	public static final int shapeAttrsIndex1 = 1;
	public static final int shapeAttrsIndex2 = 2;
	public static final int shapeAttrsIndex3 = 3;
	public static final int insetAttrsIndex0 = 0;
	public static final int insetAttrsIndex1 = 1;
	public static final int insetAttrsIndex2 = 2;
	public static final int insetAttrsIndex3 = 3;
	public static final int insetAttrsIndex4 = 4;
	public static final int insetAttrsIndex5 = 5;
	public static final int insetAttrsIndex6 = 6;
	/**
	 * layoutAttrs has 21 entries, and these constants cover 1 to 14, 17 and 18. Positions 0, 15,
	 * 16, 19 and 20 have no name. Worked case: layoutAttrsIndex18 reads 2130968978.
	 */
	public static final int layoutAttrsIndex1 = 1;
	public static final int layoutAttrsIndex2 = 2;
	public static final int layoutAttrsIndex3 = 3;
	public static final int layoutAttrsIndex4 = 4;
	public static final int layoutAttrsIndex5 = 5;
	public static final int layoutAttrsIndex6 = 6;
	public static final int layoutAttrsIndex7 = 7;
	public static final int layoutAttrsIndex8 = 8;
	public static final int layoutAttrsIndex9 = 9;
	public static final int layoutAttrsIndex10 = 10;
	public static final int layoutAttrsIndex11 = 11;
	public static final int layoutAttrsIndex12 = 12;
	public static final int layoutAttrsIndex13 = 13;
	public static final int layoutAttrsIndex14 = 14;
	public static final int layoutAttrsIndex17 = 17;
	public static final int layoutAttrsIndex18 = 18;
	/**
	 * Positions in motionAttrs, which has 125 entries; 0 and 1 reach its two smallest values,
	 * 16842839 and 16842926.
	 */
	public static final int motionAttrsIndex0 = 0;
	public static final int motionAttrsIndex1 = 1;
	/**
	 * With ten values per row of the array literal, position 84 is the fifth value of the ninth
	 * row, so motionAttrs[84] is 2130969039.
	 */
	public static final int motionAttrsIndex84 = 84;
	/**
	 * 114 to 124 form one unbroken run that ends at the last entry: motionAttrs[114] is 2130969231
	 * and motionAttrs[124] is 2130969244. Removing any value before position 114 would leave each
	 * of these constants pointing at the entry that used to follow its target.
	 */
	public static final int motionAttrsIndex114 = 114;
	public static final int motionAttrsIndex115 = 115;
	public static final int motionAttrsIndex116 = 116;
	public static final int motionAttrsIndex117 = 117;
	public static final int motionAttrsIndex118 = 118;
	public static final int motionAttrsIndex119 = 119;
	public static final int motionAttrsIndex120 = 120;
	public static final int motionAttrsIndex121 = 121;
	public static final int motionAttrsIndex122 = 122;
	public static final int motionAttrsIndex123 = 123;
	public static final int motionAttrsIndex124 = 124;
	public static final int badgeAttrsIndex0 = 0;
	public static final int switchAttrsIndex0 = 0;
	public static final int switchAttrsIndex1 = 1;
	public static final int switchAttrsIndex2 = 2;
	public static final int switchAttrsIndex3 = 3;
	/**
	 * titleAttrsIndex0 to titleAttrsIndex8 name every one of the nine positions of titleAttrs.
	 */
	public static final int titleAttrsIndex0 = 0;
	public static final int titleAttrsIndex1 = 1;
	public static final int titleAttrsIndex2 = 2;
	public static final int titleAttrsIndex3 = 3;
	public static final int titleAttrsIndex4 = 4;
	public static final int titleAttrsIndex5 = 5;
	public static final int titleAttrsIndex6 = 6;
	public static final int titleAttrsIndex7 = 7;
	public static final int titleAttrsIndex8 = 8;
	/**
	 * navigationAttrs has four entries, and positions 1 and 2 have no constant.
	 * navigationAttrsIndex0 reaches 16842931, the same value paddingAttrs holds at its only
	 * position.
	 */
	public static final int navigationAttrsIndex0 = 0;
	public static final int navigationAttrsIndex3 = 3;
	public static final int iconAttrsIndex0 = 0;
	public static final int iconAttrsIndex1 = 1;
	public static final int spacingAttrsIndex0 = 0;
	public static final int spacingAttrsIndex1 = 1;
	public static final int spacingAttrsIndex2 = 2;
	public static final int spacingAttrsIndex3 = 3;
	public static final int spacingAttrsIndex4 = 4;
	public static final int spacingAttrsIndex5 = 5;
	/**
	 * These 23 constants name every position of listAttrs. Any change to that array's length or
	 * order means renumbering the whole run.
	 */
	public static final int listAttrsIndex0 = 0;
	public static final int listAttrsIndex1 = 1;
	public static final int listAttrsIndex2 = 2;
	public static final int listAttrsIndex3 = 3;
	public static final int listAttrsIndex4 = 4;
	public static final int listAttrsIndex5 = 5;
	public static final int listAttrsIndex6 = 6;
	public static final int listAttrsIndex7 = 7;
	public static final int listAttrsIndex8 = 8;
	public static final int listAttrsIndex9 = 9;
	public static final int listAttrsIndex10 = 10;
	public static final int listAttrsIndex11 = 11;
	public static final int listAttrsIndex12 = 12;
	public static final int listAttrsIndex13 = 13;
	public static final int listAttrsIndex14 = 14;
	public static final int listAttrsIndex15 = 15;
	public static final int listAttrsIndex16 = 16;
	public static final int listAttrsIndex17 = 17;
	public static final int listAttrsIndex18 = 18;
	public static final int listAttrsIndex19 = 19;
	public static final int listAttrsIndex20 = 20;
	public static final int listAttrsIndex21 = 21;
	public static final int listAttrsIndex22 = 22;
	/**
	 * progressAttrs has nine entries, and progressAttrsIndex8 reaches the last one, 2130969117.
	 * Positions 0, 2, 3, 4 and 6 have no constant.
	 */
	public static final int progressAttrsIndex1 = 1;
	public static final int progressAttrsIndex5 = 5;
	public static final int progressAttrsIndex7 = 7;
	public static final int progressAttrsIndex8 = 8;
	/**
	 * cardAttrs[2] is 2130969033; position 1 of cardAttrs has no constant.
	 */
	public static final int cardAttrsIndex0 = 0;
	public static final int cardAttrsIndex2 = 2;
	public static final int sheetAttrsIndex0 = 0;
	public static final int sheetAttrsIndex1 = 1;
	/**
	 * Constants 0 to 16 cover all 17 entries of carouselAttrs.
	 */
	public static final int carouselAttrsIndex0 = 0;
	public static final int carouselAttrsIndex1 = 1;
	public static final int carouselAttrsIndex2 = 2;
	public static final int carouselAttrsIndex3 = 3;
	public static final int carouselAttrsIndex4 = 4;
	public static final int carouselAttrsIndex5 = 5;
	public static final int carouselAttrsIndex6 = 6;
	public static final int carouselAttrsIndex7 = 7;
	public static final int carouselAttrsIndex8 = 8;
	public static final int carouselAttrsIndex9 = 9;
	public static final int carouselAttrsIndex10 = 10;
	public static final int carouselAttrsIndex11 = 11;
	public static final int carouselAttrsIndex12 = 12;
	public static final int carouselAttrsIndex13 = 13;
	public static final int carouselAttrsIndex14 = 14;
	public static final int carouselAttrsIndex15 = 15;
	public static final int carouselAttrsIndex16 = 16;
	public static final int outlineAttrsIndex0 = 0;
	public static final int outlineAttrsIndex1 = 1;
	public static final int outlineAttrsIndex2 = 2;
	public static final int outlineAttrsIndex3 = 3;
	public static final int outlineAttrsIndex4 = 4;
	/**
	 * overlayAttrs has 16 entries, and positions 4 to 9 have no constant, so overlayAttrsIndex10
	 * jumps straight to 16843692.
	 */
	public static final int overlayAttrsIndex0 = 0;
	public static final int overlayAttrsIndex1 = 1;
	public static final int overlayAttrsIndex2 = 2;
	public static final int overlayAttrsIndex3 = 3;
	public static final int overlayAttrsIndex10 = 10;
	public static final int overlayAttrsIndex11 = 11;
	public static final int overlayAttrsIndex12 = 12;
	public static final int overlayAttrsIndex13 = 13;
	public static final int overlayAttrsIndex14 = 14;
	public static final int overlayAttrsIndex15 = 15;
	/**
	 * Position 1 of tooltipAttrs has no constant, but 0 and 2 to 29 do. Index 29 reaches the last
	 * of its 30 entries, 2130969206.
	 */
	public static final int tooltipAttrsIndex0 = 0;
	public static final int tooltipAttrsIndex2 = 2;
	public static final int tooltipAttrsIndex3 = 3;
	public static final int tooltipAttrsIndex4 = 4;
	public static final int tooltipAttrsIndex5 = 5;
	public static final int tooltipAttrsIndex6 = 6;
	public static final int tooltipAttrsIndex7 = 7;
	public static final int tooltipAttrsIndex8 = 8;
	public static final int tooltipAttrsIndex9 = 9;
	public static final int tooltipAttrsIndex10 = 10;
	public static final int tooltipAttrsIndex11 = 11;
	public static final int tooltipAttrsIndex12 = 12;
	public static final int tooltipAttrsIndex13 = 13;
	public static final int tooltipAttrsIndex14 = 14;
	public static final int tooltipAttrsIndex15 = 15;
	public static final int tooltipAttrsIndex16 = 16;
	public static final int tooltipAttrsIndex17 = 17;
	public static final int tooltipAttrsIndex18 = 18;
	public static final int tooltipAttrsIndex19 = 19;
	public static final int tooltipAttrsIndex20 = 20;
	public static final int tooltipAttrsIndex21 = 21;
	public static final int tooltipAttrsIndex22 = 22;
	public static final int tooltipAttrsIndex23 = 23;
	public static final int tooltipAttrsIndex24 = 24;
	public static final int tooltipAttrsIndex25 = 25;
	public static final int tooltipAttrsIndex26 = 26;
	public static final int tooltipAttrsIndex27 = 27;
	public static final int tooltipAttrsIndex28 = 28;
	public static final int tooltipAttrsIndex29 = 29;
	/**
	 * bannerAttrsIndex4 reaches 2130969186, the last of the five entries; positions 1 to 3 have no
	 * constant.
	 */
	public static final int bannerAttrsIndex0 = 0;
	public static final int bannerAttrsIndex4 = 4;
	public static final int frameAttrsIndex0 = 0;
	public static final int frameAttrsIndex1 = 1;
	public static final int frameAttrsIndex2 = 2;
	/**
	 * rippleAttrsIndex0 to rippleAttrsIndex2 cover all three entries of rippleAttrs.
	 */
	public static final int rippleAttrsIndex0 = 0;
	public static final int rippleAttrsIndex1 = 1;
	public static final int rippleAttrsIndex2 = 2;
	/**
	 * Every non-empty array in this class lists its values in ascending numeric order, and the
	 * index constants above rely on that exact order. Inserting a value shifts each later position
	 * by one.
	 */
	public static final int[] generalAttrs = new int[]{
			2130968632, 2130968634, 2130968635, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968773,
			2130968783, 2130968787, 2130968812, 2130968862, 2130968867, 2130968872, 2130968873, 2130968876, 2130968889, 2130968899,
			2130968997, 2130969027, 2130969048, 2130969053, 2130969054, 2130969119, 2130969122, 2130969197, 2130969207
	};
	public static final int[] paddingAttrs = new int[]{
			16842931
	};
	public static final int[] sizeAttrs = new int[]{
			16843071
	};
	/**
	 * Holds no values, so its length is 0 and any index into it throws
	 * ArrayIndexOutOfBoundsException. No constant names a position in it.
	 */
	public static final int[] emptyAttrs = new int[]{

	};
	/**
	 * Shares 2130968632 and 2130968634 with the start of generalAttrs at the same positions 0 and
	 * 1, but from position 2 on the two arrays differ.
	 */
	public static final int[] buttonAttrs = new int[]{
			2130968632, 2130968634, 2130968728, 2130968862, 2130969122, 2130969207
	};
	public static final int[] chipAttrs = new int[]{
			2130968819, 2130968890
	};
	public static final int[] compoundAttrs = new int[]{
			16842994, 2130968670, 2130968671, 2130968984, 2130968985, 2130969024, 2130969088, 2130969090
	};
	/**
	 * colorAttrs and dialogAttrs hold the same six values in the same order, so a position chosen
	 * for one reads the same value from the other. They are still two separate array objects, and
	 * a write to one leaves the other unchanged.
	 */
	public static final int[] colorAttrs = new int[]{
			16843036, 16843156, 16843157, 16843158, 16843532, 16843533
	};
	public static final int[] viewAttrs = new int[]{
			16842960, 16843161
	};
	public static final int[] gradientAttrs = new int[]{
			16843161, 16843849, 16843850, 16843851
	};
	public static final int[] fontAttrs = new int[]{
			16843033, 2130969104, 2130969195, 2130969196
	};
	public static final int[] shapeAttrs = new int[]{
			16843074, 2130969192, 2130969193, 2130969194
	};
	public static final int[] insetAttrs = new int[]{
			16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
	};
	public static final int[] layoutAttrs = new int[]{
			16842804, 2130968627, 2130968628, 2130968629, 2130968630, 2130968631, 2130968797, 2130968798, 2130968799, 2130968800,
			2130968802, 2130968803, 2130968804, 2130968805, 2130968840, 2130968844, 2130968853, 2130968909, 2130968978, 2130969156,
			2130969184
	};
	/**
	 * Holds 125 values, the longest array here; only positions 0, 1, 84 and 114 to 124 have
	 * constants.
	 */
	public static final int[] motionAttrs = new int[]{
			16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
			2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594,
			2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604,
			2130968605, 2130968606, 2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968624, 2130968649, 2130968663,
			2130968664, 2130968665, 2130968666, 2130968667, 2130968673, 2130968674, 2130968695, 2130968700, 2130968734, 2130968735,
			2130968736, 2130968737, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968745, 2130968766, 2130968776,
			2130968777, 2130968778, 2130968788, 2130968790, 2130968807, 2130968808, 2130968809, 2130968810, 2130968811, 2130968872,
			2130968888, 2130968980, 2130968981, 2130968982, 2130968983, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990,
			2130968991, 2130968992, 2130968993, 2130968994, 2130969039, 2130969040, 2130969041, 2130969047, 2130969049, 2130969058,
			2130969060, 2130969061, 2130969062, 2130969076, 2130969078, 2130969079, 2130969080, 2130969100, 2130969101, 2130969127,
			2130969167, 2130969168, 2130969169, 2130969170, 2130969172, 2130969173, 2130969174, 2130969175, 2130969180, 2130969181,
			2130969209, 2130969210, 2130969211, 2130969212, 2130969231, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239,
			2130969240, 2130969241, 2130969242, 2130969243, 2130969244
	};
	public static final int[] badgeAttrs = new int[]{
			2130968614
	};
	/**
	 * No constant in this class names a position in tabAttrs. The same holds for colorAttrs,
	 * viewAttrs, gradientAttrs, toolbarAttrs, sliderAttrs, themeAttrs, searchAttrs,
	 * textInputAttrs, dividerAttrs, dialogAttrs, menuAttrs and panelAttrs.
	 */
	public static final int[] tabAttrs = new int[]{
			16843173, 16843551, 16844359, 2130968615, 2130968906
	};
	public static final int[] switchAttrs = new int[]{
			16843015, 2130968668, 2130968675, 2130968676
	};
	public static final int[] toolbarAttrs = new int[]{
			2130968622, 2130968623, 2130968638, 2130968733, 2130968801, 2130968857, 2130969098, 2130969187
	};
	public static final int[] sliderAttrs = new int[]{
			2130968845, 2130968846, 2130968847, 2130968848, 2130968849, 2130968850, 2130968851
	};
	public static final int[] themeAttrs = new int[]{
			16844082, 16844083, 16844095, 16844143, 16844144, 2130968843, 2130968852, 2130968853, 2130968854, 2130969218
	};
	public static final int[] searchAttrs = new int[]{
			16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049,
			16844050, 16844051
	};
	public static final int[] textInputAttrs = new int[]{
			16843173, 16844052
	};
	public static final int[] titleAttrs = new int[]{
			16842927, 16842948, 16843046, 16843047, 16843048, 2130968787, 2130968789, 2130969018, 2130969084
	};
	public static final int[] navigationAttrs = new int[]{
			16842931, 16842996, 16842997, 16843137
	};
	public static final int[] iconAttrs = new int[]{
			16843436, 16843437
	};
	/**
	 * One value can sit at different positions in different arrays. 16842960 is viewAttrs[0],
	 * spacingAttrs[1], listAttrs[2] and rippleAttrs[0], so a position is only meaningful with the
	 * array it was taken from.
	 */
	public static final int[] spacingAttrs = new int[]{
			16842766, 16842960, 16843156, 16843230, 16843231, 16843232
	};
	/**
	 * Holds 23 values; listAttrsIndex22 reaches the last, 2130969213.
	 */
	public static final int[] listAttrs = new int[]{
			16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235,
			16843236, 16843237, 16843375, 2130968589, 2130968607, 2130968608, 2130968616, 2130968753, 2130968883, 2130968884,
			2130969032, 2130969083, 2130969213
	};
	public static final int[] progressAttrs = new int[]{
			16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969051, 2130969117
	};
	public static final int[] cardAttrs = new int[]{
			16843126, 16843465, 2130969033
	};
	public static final int[] dividerAttrs = new int[]{
			2130969107
	};
	public static final int[] sheetAttrs = new int[]{
			2130969034, 2130969037
	};
	/**
	 * Holds 17 values; carouselAttrsIndex16 reaches the last, 2130969233.
	 */
	public static final int[] carouselAttrs = new int[]{
			16842970, 16843039, 16843296, 16843364, 2130968721, 2130968748, 2130968774, 2130968858, 2130968885, 2130968914,
			2130969055, 2130969056, 2130969074, 2130969075, 2130969118, 2130969123, 2130969233
	};
	public static final int[] outlineAttrs = new int[]{
			16842930, 16843126, 16843131, 16843362, 2130969048
	};
	public static final int[] dialogAttrs = new int[]{
			16843036, 16843156, 16843157, 16843158, 16843532, 16843533
	};
	public static final int[] menuAttrs = new int[]{
			16843161
	};
	public static final int[] panelAttrs = new int[]{
			16843044, 16843045, 16843074, 2130969087, 2130969103, 2130969125, 2130969126, 2130969128, 2130969189, 2130969190,
			2130969191, 2130969214, 2130969215, 2130969216
	};
	/**
	 * Ends with four values that also close layoutAttrs, at other positions. 2130968844 is
	 * overlayAttrs[12] but layoutAttrs[15], so overlayAttrsIndex12 must not be used on
	 * layoutAttrs.
	 */
	public static final int[] overlayAttrs = new int[]{
			16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108,
			16843692, 16844165, 2130968844, 2130968853, 2130969156, 2130969184
	};
	/**
	 * Holds 30 values. The run 2130968754 to 2130968759 sits at positions 5 to 10 here but at 3 to
	 * 8 in generalAttrs, so tooltipAttrsIndex5 and generalAttrsIndex3 both reach 2130968754.
	 */
	public static final int[] tooltipAttrs = new int[]{
			16842927, 16843072, 2130968669, 2130968729, 2130968730, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758,
			2130968759, 2130968997, 2130968998, 2130969014, 2130969019, 2130969025, 2130969026, 2130969048, 2130969119, 2130969120,
			2130969121, 2130969197, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206
	};
	public static final int[] bannerAttrs = new int[]{
			16842752, 16842970, 2130969035, 2130969036, 2130969186
	};
	public static final int[] frameAttrs = new int[]{
			16842964, 2130968636, 2130968637
	};
	/**
	 * Every position of this three-value array has a constant above; 16842994 also appears in
	 * compoundAttrs at position 0.
	 */
	public static final int[] rippleAttrs = new int[]{
			16842960, 16842994, 16842995
	};
}
