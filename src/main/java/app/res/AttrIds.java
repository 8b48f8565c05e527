/*
 * Declares fixed tables of attribute ids. Each public int array is one set of ids that are read
 * together, and many sets are followed by int constants that name a position inside them. A
 * constant named styleableNIndexK holds K and belongs to the array styleableN, so
 * styleable19Index3 picks styleable19[3], which is 2130968660. The class has no methods and
 * computes nothing. The only link between members is that each position constant stays correct
 * only while its array keeps its order and length. Many ids recur across sets at different
 * positions, and styleable8 and styleable116 hold exactly the same ids in the same order.
 */
package app.res;

/**
 * Attribute id sets read together from styled attributes, each followed by
 * the positions of single attributes inside that set.
 */
public final class AttrIds
{
    /**
     * Twenty-nine ids in ascending order, with no position constants, so a reader of this set
     * finds an entry by counting; for example, 2130969134 sits at position 13. The ids are not
     * contiguous (2130968923 is followed by 2130968961), so a position cannot be worked out from
     * an id's value. The run 2130968918 to 2130968923 also appears in styleable127 as part of a
     * separate array, so changing it in one place leaves the other unchanged.
     */
    public static final int[] styleable1 = {2130968646, 2130968653, 2130968654, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922,
            2130968923, 2130968961, 2130968981, 2130968982, 2130969016, 2130969134, 2130969141, 2130969148,
            2130969149, 2130969153, 2130969172, 2130969193, 2130969333, 2130969442, 2130969501, 2130969509,
            2130969510, 2130969641, 2130969645, 2130969774, 2130969788};
    /**
     * One id, 16842931, which is also the first entry of styleable40, styleable65 and styleable96.
     * Each initializer builds its own array object, so these sets share values, not storage. As
     * with every array here, final fixes only which array the field refers to. The elements stay
     * writable, and because one array object serves all readers of the field, a write through any
     * reader is seen by every later read.
     */
    public static final int[] styleable2 = {16842931};
    /**
     * One id, 16843071, which also appears at position 0 of styleable25 and at position 3 of
     * styleable125, where styleable125Index3 names it.
     */
    public static final int[] styleable3 = {16843071};
    /**
     * Zero-length set: it names no ids and no constant points into it. Indexing it at any
     * position, even 0, throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleable4 = new int[0];
    /**
     * Six ids, five of which also appear in styleable1; the one that does not is 2130968854.
     * Positions do not carry over between the two sets: 2130969134 is at position 3 here but at
     * position 13 in styleable1.
     */
    public static final int[] styleable5 = {2130968646, 2130968653, 2130968854, 2130969134, 2130969645, 2130969788};
    public static final int[] styleable6 = {2130969038, 2130969178};
    public static final int[] styleable7 = {16842994, 2130968715, 2130968716, 2130969321, 2130969322, 2130969438, 2130969590, 2130969597};
    /**
     * Six ids, repeated in the same order in styleable116. The two are separate arrays, so an edit
     * to one initializer leaves the other as it is, and the two sets would then no longer match.
     */
    public static final int[] styleable8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] styleable9 = {16842960, 16843161};
    /**
     * Starts with 16843161, which is the second id of styleable9 and the only id of styleable117;
     * its other three ids appear in neither of those sets.
     */
    public static final int[] styleable10 = {16843161, 16843849, 16843850, 16843851};
    /**
     * Eight ids; 2130969016 at position 3 recurs across many sets and is the sole entry of
     * styleable43.
     */
    public static final int[] styleable11 = {16842964, 16843919, 16844096, 2130969016, 2130969039, 2130969311, 2130969312, 2130969631};
    public static final int[] styleable12 = {2130969625, 2130969626, 2130969628, 2130969629};

    /**
     * Three ids, each named by a position constant, so styleable13Index1 picks 2130969307. The
     * position constants are compile-time constants, which the Java compiler copies into each
     * class that reads them. A changed value here therefore reaches a user only once that user is
     * recompiled, whereas the arrays are read through their fields at run time.
     */
    public static final int[] styleable13 = {2130969306, 2130969307, 2130969308};
    public static final int styleable13Index0 = 0;
    public static final int styleable13Index1 = 1;
    /**
     * Last valid position of this three-entry set; a position of 3 would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int styleable13Index2 = 2;

    public static final int[] styleable14 = {16843033, 2130969616, 2130969772, 2130969773};
    public static final int[] styleable15 = {16843074, 2130969767, 2130969768, 2130969769};
    /**
     * Seven ids headed by 16842804, which is also the first entry of styleable17, styleable26,
     * styleable81, styleable126 and styleable128. In styleable26, styleable81 and styleable126, a
     * constant ending in Index0 names it.
     */
    public static final int[] styleable16 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Twenty-one ids. Its entries 2130969106, 2130969115, 2130969688 and 2130969743 are also the
     * last four entries of styleable123, at positions 12 to 15 there, where only positions 12 and
     * 14 have constants.
     */
    public static final int[] styleable17 = {16842804, 2130968640, 2130968641, 2130968642, 2130968643, 2130968644, 2130968997, 2130968998,
            2130968999, 2130969000, 2130969002, 2130969003, 2130969004, 2130969005, 2130969073, 2130969106,
            2130969115, 2130969222, 2130969314, 2130969688, 2130969743};
    /**
     * Well over a hundred ids with no position constants, so finding one entry means counting
     * across the rows. The ids skip values even where they look like a run; for example,
     * 2130968592 is followed by 2130968594, so no position can be derived from an id. Inserting or
     * removing an entry moves every entry after it.
     */
    public static final int[] styleable18 = {16842839, 16842926, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585,
            2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968594,
            2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602,
            2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610,
            2130968611, 2130968612, 2130968616, 2130968617, 2130968618, 2130968619, 2130968620, 2130968639,
            2130968690, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968718, 2130968719,
            2130968801, 2130968811, 2130968868, 2130968869, 2130968870, 2130968872, 2130968873, 2130968874,
            2130968875, 2130968892, 2130968894, 2130968905, 2130968933, 2130968977, 2130968978, 2130968979,
            2130968987, 2130968992, 2130969009, 2130969010, 2130969013, 2130969014, 2130969015, 2130969148,
            2130969166, 2130969317, 2130969318, 2130969319, 2130969320, 2130969323, 2130969324, 2130969325,
            2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969478, 2130969479,
            2130969480, 2130969500, 2130969502, 2130969530, 2130969532, 2130969533, 2130969534, 2130969564,
            2130969565, 2130969566, 2130969567, 2130969607, 2130969608, 2130969654, 2130969711, 2130969713,
            2130969714, 2130969715, 2130969717, 2130969718, 2130969719, 2130969720, 2130969731, 2130969732,
            2130969791, 2130969792, 2130969795, 2130969796, 2130969839, 2130969853, 2130969854, 2130969855,
            2130969856, 2130969857, 2130969858, 2130969859, 2130969860, 2130969861, 2130969862};

    /**
     * Twelve ids, with every position named by a constant. Worked example: styleable19Index8 is 8
     * and picks 2130969384, the first id on the second row. Inserting an id anywhere before
     * position 8 would move 2130969384 to position 9 and leave styleable19Index8 picking the id
     * that used to sit at position 7.
     */
    public static final int[] styleable19 = {2130968647, 2130968657, 2130968658, 2130968660, 2130968661, 2130968662, 2130969150, 2130969151,
            2130969384, 2130969448, 2130969837, 2130969838};
    public static final int styleable19Index0 = 0;
    public static final int styleable19Index1 = 1;
    public static final int styleable19Index2 = 2;
    public static final int styleable19Index3 = 3;
    public static final int styleable19Index4 = 4;
    public static final int styleable19Index5 = 5;
    public static final int styleable19Index6 = 6;
    public static final int styleable19Index7 = 7;
    public static final int styleable19Index8 = 8;
    public static final int styleable19Index9 = 9;
    public static final int styleable19Index10 = 10;
    /**
     * Last valid position of styleable19: 11 picks 2130969838, and any position of 12 or more
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int styleable19Index11 = 11;

    public static final int[] styleable20 = {16843065, 2130969139, 2130969173, 2130969398, 2130969580, 2130969582, 2130969804, 2130969807,
            2130969809};
    /**
     * Twelve ids without position constants. Its last three, 2130969470, 2130969472 and
     * 2130969473, also appear in styleable23 at positions 16 to 18 and in styleable57.
     */
    public static final int[] styleable21 = {2130968655, 2130969016, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969142,
            2130969441, 2130969470, 2130969472, 2130969473};

    /**
     * Two ids, with a constant for each position. styleable22Index0 picks 16843072, which is also
     * the second entry of styleable25.
     */
    public static final int[] styleable22 = {16843072, 2130969187};
    public static final int styleable22Index0 = 0;
    public static final int styleable22Index1 = 1;

    /**
     * Twenty-two ids, but constants exist only for positions 0 to 20; position 21 holds 2130969576
     * and has no name here. Positions 13 to 19 hold the same seven ids, in the same order, as the
     * whole of styleable57, so an id at position P there sits at position P + 13 here.
     */
    public static final int[] styleable23 = {16843039, 16843040, 16843840, 2130968655, 2130968672, 2130968673, 2130968674, 2130968675,
            2130968676, 2130968678, 2130968679, 2130968680, 2130969125, 2130969340, 2130969341, 2130969342,
            2130969470, 2130969472, 2130969473, 2130969476, 2130969573, 2130969576};
    public static final int styleable23Index0 = 0;
    public static final int styleable23Index1 = 1;
    public static final int styleable23Index2 = 2;
    public static final int styleable23Index3 = 3;
    public static final int styleable23Index4 = 4;
    public static final int styleable23Index5 = 5;
    public static final int styleable23Index6 = 6;
    public static final int styleable23Index7 = 7;
    public static final int styleable23Index8 = 8;
    /**
     * styleable23Index9 picks 2130968678. Positions 7 and 8 hold 2130968675 and 2130968676, while
     * 2130968677 is missing from this set and makes up styleable107 on its own.
     */
    public static final int styleable23Index9 = 9;
    public static final int styleable23Index10 = 10;
    public static final int styleable23Index11 = 11;
    public static final int styleable23Index12 = 12;
    public static final int styleable23Index13 = 13;
    public static final int styleable23Index14 = 14;
    public static final int styleable23Index15 = 15;
    public static final int styleable23Index16 = 16;
    public static final int styleable23Index17 = 17;
    public static final int styleable23Index18 = 18;
    public static final int styleable23Index19 = 19;
    /**
     * styleable23Index20 picks 2130969573, the next-to-last entry; the final entry, at position
     * 21, has no constant.
     */
    public static final int styleable23Index20 = 20;

    public static final int[] styleable24 = {2130968623};
    /**
     * Thirteen ids, starting with 16843071 and 16843072. Its entries 2130968924, 2130968925,
     * 2130968927, 2130968928 and 2130968930 sit at positions 8 to 12 here. styleable110 fills the
     * gaps with 2130968926 and 2130968929, so the same five ids stand at different positions
     * there.
     */
    public static final int[] styleable25 = {16843071, 16843072, 2130968733, 2130968734, 2130968735, 2130968737, 2130968738, 2130968739,
            2130968924, 2130968925, 2130968927, 2130968928, 2130968930};

    /**
     * Forty-two ids, with constants for positions 0 to 41 except 2 and 38. Position 2 holds
     * 16842904 and position 38 holds 2130969576, and neither has a name in this class. The pair
     * 2130969573 and 2130969576 sits at positions 37 and 38 here, recurs together in many other
     * sets and makes up the whole of styleable79.
     */
    public static final int[] styleable26 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968804, 2130968805,
            2130968809, 2130968810, 2130968812, 2130968813, 2130968814, 2130968816, 2130968817, 2130968818,
            2130968819, 2130968820, 2130968821, 2130968822, 2130968827, 2130968828, 2130968829, 2130968831,
            2130968847, 2130968848, 2130968849, 2130968850, 2130968851, 2130968852, 2130968853, 2130969029,
            2130969140, 2130969154, 2130969158, 2130969547, 2130969573, 2130969576, 2130969587, 2130969733,
            2130969748};
    public static final int styleable26Index0 = 0;
    public static final int styleable26Index1 = 1;
    /**
     * The names jump from Index1 to Index3, so the constants for this set cannot be matched to
     * positions by counting declarations. Each constant's own value is the position it picks.
     */
    public static final int styleable26Index3 = 3;
    public static final int styleable26Index4 = 4;
    public static final int styleable26Index5 = 5;
    public static final int styleable26Index6 = 6;
    public static final int styleable26Index7 = 7;
    public static final int styleable26Index8 = 8;
    public static final int styleable26Index9 = 9;
    public static final int styleable26Index10 = 10;
    public static final int styleable26Index11 = 11;
    public static final int styleable26Index12 = 12;
    public static final int styleable26Index13 = 13;
    public static final int styleable26Index14 = 14;
    public static final int styleable26Index15 = 15;
    public static final int styleable26Index16 = 16;
    public static final int styleable26Index17 = 17;
    public static final int styleable26Index18 = 18;
    public static final int styleable26Index19 = 19;
    public static final int styleable26Index20 = 20;
    public static final int styleable26Index21 = 21;
    public static final int styleable26Index22 = 22;
    public static final int styleable26Index23 = 23;
    public static final int styleable26Index24 = 24;
    public static final int styleable26Index25 = 25;
    public static final int styleable26Index26 = 26;
    public static final int styleable26Index27 = 27;
    /**
     * Worked example: styleable26Index28 is 28 and picks 2130968850, the fourth id on the row that
     * starts at position 25 with 2130968847.
     */
    public static final int styleable26Index28 = 28;
    public static final int styleable26Index29 = 29;
    public static final int styleable26Index30 = 30;
    public static final int styleable26Index31 = 31;
    public static final int styleable26Index32 = 32;
    public static final int styleable26Index33 = 33;
    public static final int styleable26Index34 = 34;
    public static final int styleable26Index35 = 35;
    public static final int styleable26Index36 = 36;
    public static final int styleable26Index37 = 37;
    /**
     * Follows Index37 directly, so position 38 stays unnamed. styleable26Index37 picks 2130969573,
     * and styleable26Index39 picks 2130969587.
     */
    public static final int styleable26Index39 = 39;
    public static final int styleable26Index40 = 40;
    /**
     * Last position of the set: 41 picks 2130969748, the only id on the final row.
     */
    public static final int styleable26Index41 = 41;

    /**
     * Seven ids, each named. 2130969570 and 2130969599, at positions 4 and 6 here, are also the
     * last two entries of styleable72.
     */
    public static final int[] styleable27 = {2130968803, 2130968823, 2130968824, 2130968825, 2130969570, 2130969598, 2130969599};
    public static final int styleable27Index0 = 0;
    public static final int styleable27Index1 = 1;
    public static final int styleable27Index2 = 2;
    public static final int styleable27Index3 = 3;
    public static final int styleable27Index4 = 4;
    public static final int styleable27Index5 = 5;
    public static final int styleable27Index6 = 6;

    public static final int[] styleable28 = {2130969174, 2130969176, 2130969177};

    public static final int[] styleable29 = {2130968842, 2130968845};
    public static final int styleable29Index0 = 0;
    public static final int styleable29Index1 = 1;

    public static final int[] styleable30 = {2130968843, 2130969372, 2130969571};
    public static final int styleable30Index0 = 0;
    public static final int styleable30Index1 = 1;
    public static final int styleable30Index2 = 2;

    /**
     * Twenty-three ids with no constants. Positions 4 to 11 hold the consecutive run 2130969041 to
     * 2130969048, a stretch where position and id advance together; this does not hold across the
     * whole array.
     */
    public static final int[] styleable31 = {2130968859, 2130968860, 2130968861, 2130968931, 2130969041, 2130969042, 2130969043, 2130969044,
            2130969045, 2130969046, 2130969047, 2130969048, 2130969055, 2130969117, 2130969388, 2130969559,
            2130969561, 2130969632, 2130969774, 2130969776, 2130969777, 2130969784, 2130969790};
    public static final int[] styleable32 = {2130969236, 2130969237};
    public static final int[] styleable33 = {16843173, 16843551, 16844359, 2130968624, 2130969216};
    public static final int[] styleable34 = {16843015, 2130968713, 2130968720, 2130968721};
    /**
     * A large set whose ids overlap heavily with styleable36, styleable38 and styleable63, mostly
     * in the run from 2130969238 to 2130969283. The runs are not identical: styleable38 lacks
     * 2130969256 and 2130969279, which this set holds, and styleable63 lacks 2130969272. The same
     * id therefore sits at different positions from set to set, and no set can stand in for
     * another.
     */
    public static final int[] styleable35 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968628, 2130968629,
            2130968667, 2130968668, 2130968669, 2130968800, 2130968913, 2130968914, 2130968996, 2130969086,
            2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094,
            2130969095, 2130969096, 2130969097, 2130969098, 2130969100, 2130969101, 2130969102, 2130969103,
            2130969104, 2130969127, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243,
            2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251,
            2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259,
            2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267,
            2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275,
            2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283,
            2130969285, 2130969286, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295,
            2130969296, 2130969299, 2130969310, 2130969432, 2130969433, 2130969486, 2130969493, 2130969498,
            2130969524, 2130969525, 2130969526, 2130969812, 2130969814, 2130969816, 2130969844};
    /**
     * Close to styleable35 but not the same. It holds 2130969229 and 2130969304, which styleable35
     * lacks, and it has neither 2130969432 nor 2130969844, both of which styleable35 holds.
     */
    public static final int[] styleable36 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
            16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
            16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968667, 2130968668, 2130968669,
            2130968800, 2130968835, 2130968836, 2130968837, 2130968838, 2130968839, 2130968910, 2130968913,
            2130968914, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092,
            2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969100, 2130969101,
            2130969102, 2130969103, 2130969104, 2130969127, 2130969229, 2130969238, 2130969239, 2130969240,
            2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248,
            2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256,
            2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264,
            2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272,
            2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280,
            2130969281, 2130969282, 2130969283, 2130969285, 2130969286, 2130969290, 2130969291, 2130969292,
            2130969293, 2130969294, 2130969295, 2130969296, 2130969299, 2130969304, 2130969310};
    public static final int[] styleable37 = {2130968916, 2130969497};
    /**
     * Shares most of its ids with styleable35, plus 16843189, 16843190, 2130968909 and 2130968976,
     * which styleable35 lacks.
     */
    public static final int[] styleable38 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968628, 2130968629, 2130968667, 2130968668, 2130968669, 2130968800, 2130968909, 2130968913,
            2130968914, 2130968976, 2130968996, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090,
            2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098,
            2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969127, 2130969238, 2130969239,
            2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247,
            2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255,
            2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264,
            2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272,
            2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969280, 2130969281,
            2130969282, 2130969283, 2130969285, 2130969286, 2130969290, 2130969291, 2130969292, 2130969293,
            2130969294, 2130969295, 2130969296, 2130969299, 2130969310, 2130969432, 2130969433, 2130969486,
            2130969493, 2130969498, 2130969526, 2130969814, 2130969816};
    public static final int[] styleable39 = {2130969215, 2130969630};
    /**
     * Seven ids starting with 16842931, the lone id of styleable2, which therefore sits at
     * position 0 here as well.
     */
    public static final int[] styleable40 = {16842931, 2130969233, 2130969234, 2130969235, 2130969284, 2130969297, 2130969298};
    /**
     * Eleven ids. 2130968955 to 2130968960 are consecutive and are followed by 2130968962; the
     * skipped 2130968961 appears in styleable1 at position 9 instead.
     */
    public static final int[] styleable41 = {2130968637, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968962,
            2130968963, 2130968964, 2130969396};
    public static final int[] styleable42 = {2130968635, 2130968636, 2130968663, 2130968867, 2130969001, 2130969124, 2130969606, 2130969755};
    /**
     * One id, 2130969016, which also appears in styleable1, styleable11, styleable21, styleable44,
     * styleable46, styleable71, styleable94, styleable96 and styleable113. It is named by
     * styleable71Index9, styleable94Index1 and styleable113Index6, each giving its position in its
     * own set only.
     */
    public static final int[] styleable43 = {2130969016};
    public static final int[] styleable44 = {2130968858, 2130969016, 2130969049, 2130969140, 2130969587, 2130969594};

    public static final int[] styleable45 = {2130968670, 2130968671};
    public static final int styleable45Index0 = 0;
    public static final int styleable45Index1 = 1;

    public static final int[] styleable46 = {16842766, 2130968655, 2130968656, 2130968688, 2130969016, 2130969029, 2130969061, 2130969062,
            2130969140, 2130969152, 2130969386, 2130969507, 2130969547, 2130969573, 2130969576, 2130969587,
            2130969832};

    /**
     * Holds only the first id of styleable45. styleable47Index0 and styleable45Index0 are both 0
     * and both pick 2130968670, but styleable45Index1 applied to this one-entry array would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleable47 = {2130968670};
    public static final int styleable47Index0 = 0;

    public static final int[] styleable48 = {2130969204, 2130969315};
    public static final int styleable48Index0 = 0;
    public static final int styleable48Index1 = 1;

    /**
     * Seven consecutive ids, 2130969107 to 2130969113, so position K here holds 2130969107 + K.
     * styleable50 holds the neighbours 2130969105 and 2130969114 to 2130969116, but none of these
     * seven.
     */
    public static final int[] styleable49 = {2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113};
    public static final int[] styleable50 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969105, 2130969114, 2130969115, 2130969116,
            2130969821};

    /**
     * Three ids, each named; styleable51Index2 picks 2130969118.
     */
    public static final int[] styleable51 = {16843017, 16843264, 2130969118};
    public static final int styleable51Index0 = 0;
    public static final int styleable51Index1 = 1;
    public static final int styleable51Index2 = 2;

    public static final int[] styleable52 = {16842755, 16842960, 16842961};
    /**
     * The first and last ids of styleable52 without its middle one, so 16842961 is at position 1
     * here but at position 2 in styleable52.
     */
    public static final int[] styleable53 = {16842755, 16842961};
    public static final int[] styleable54 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};
    public static final int[] styleable55 = {16843173, 16844052};
    public static final int[] styleable56 = {2130968626, 2130968681, 2130968707, 2130968932, 2130968952, 2130969167, 2130969168, 2130969169,
            2130969170, 2130969468, 2130969549, 2130969550, 2130969552, 2130969846};
    /**
     * The same seven ids, in the same order, as positions 13 to 19 of styleable23. For example,
     * 2130969470 is at position 3 here and at position 16 there. styleable23's constants do not
     * carry over, since styleable23Index13 is 13, past the end of this seven-entry array.
     */
    public static final int[] styleable57 = {2130969340, 2130969341, 2130969342, 2130969470, 2130969472, 2130969473, 2130969476};
    public static final int[] styleable58 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968954, 2130969123, 2130969432, 2130969434, 2130969812, 2130969814,
            2130969816};
    /**
     * Shares its first sixteen ids, in order, with styleable61. After that, this set runs
     * 2130969848 to 2130969852 while styleable61 runs 2130969847 to 2130969851. Position 16
     * therefore holds 2130969848 here but 2130969847 there, and 2130969848 sits at position 16
     * here but at position 17 there.
     */
    public static final int[] styleable59 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968954, 2130969123, 2130969432, 2130969434, 2130969814, 2130969816, 2130969848,
            2130969849, 2130969850, 2130969851, 2130969852};
    public static final int[] styleable60 = {2130968954, 2130968996, 2130969123, 2130969213, 2130969434, 2130969486, 2130969488, 2130969489,
            2130969490, 2130969491, 2130969600, 2130969814};
    public static final int[] styleable61 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968954, 2130969123, 2130969432, 2130969434, 2130969814, 2130969816, 2130969847,
            2130969848, 2130969849, 2130969850, 2130969851};
    public static final int[] styleable62 = {2130969123, 2130969434, 2130969435, 2130969436, 2130969450, 2130969452, 2130969453, 2130969818,
            2130969819, 2130969820, 2130969841, 2130969842, 2130969843};
    public static final int[] styleable63 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968667, 2130968668, 2130968669, 2130968800, 2130968913, 2130968914, 2130969127, 2130969238,
            2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246,
            2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254,
            2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262,
            2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270,
            2130969271, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279,
            2130969280, 2130969281, 2130969282, 2130969283, 2130969285, 2130969286, 2130969290, 2130969291,
            2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969299, 2130969310, 2130969385,
            2130969390, 2130969397, 2130969401};
    public static final int[] styleable64 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968982, 2130968990, 2130969393, 2130969586};
    public static final int[] styleable65 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] styleable66 = {2130969171, 2130969175};
    public static final int[] styleable67 = {16843436, 16843437};
    public static final int[] styleable68 = {2130968648, 2130968649, 2130968650, 2130968651};
    public static final int[] styleable69 = {2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349};

    /**
     * Three ids, each named. styleable70Index0 picks 16843296, which is also the third entry of
     * styleable108.
     */
    public static final int[] styleable70 = {16843296, 2130969595, 2130969596};
    public static final int styleable70Index0 = 0;
    public static final int styleable70Index1 = 1;
    public static final int styleable70Index2 = 2;

    /**
     * Twenty-one ids, with constants for positions 0 to 16 and 19 to 20. Positions 17 and 18 hold
     * 2130969573 and 2130969576, the same pair left partly unnamed in styleable23 and styleable26.
     * Positions 1 to 4 hold 16843191 to 16843194, which are positions 0 to 3 of styleable74, so
     * styleable71Index1 and styleable74Index0 reach the same id through different numbers.
     */
    public static final int[] styleable71 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968655, 2130968656, 2130968940,
            2130969016, 2130969153, 2130969155, 2130969156, 2130969157, 2130969159, 2130969160, 2130969547,
            2130969573, 2130969576, 2130969633, 2130969634};
    public static final int styleable71Index0 = 0;
    public static final int styleable71Index1 = 1;
    public static final int styleable71Index2 = 2;
    public static final int styleable71Index3 = 3;
    public static final int styleable71Index4 = 4;
    public static final int styleable71Index5 = 5;
    public static final int styleable71Index6 = 6;
    public static final int styleable71Index7 = 7;
    public static final int styleable71Index8 = 8;
    public static final int styleable71Index9 = 9;
    public static final int styleable71Index10 = 10;
    public static final int styleable71Index11 = 11;
    public static final int styleable71Index12 = 12;
    public static final int styleable71Index13 = 13;
    public static final int styleable71Index14 = 14;
    public static final int styleable71Index15 = 15;
    public static final int styleable71Index16 = 16;
    /**
     * After Index16 the next name is Index19, which picks 2130969633; the two positions in between
     * have no constants.
     */
    public static final int styleable71Index19 = 19;
    public static final int styleable71Index20 = 20;

    public static final int[] styleable72 = {2130968802, 2130969570, 2130969599};
    public static final int styleable72Index0 = 0;
    public static final int styleable72Index1 = 1;
    public static final int styleable72Index2 = 2;

    /**
     * Ten ids, with constants for every position except 0 and 5, which hold 16843277 and
     * 2130969447. styleable73Index6 picks 2130969531, and positions 7 to 9 hold the consecutive
     * ids 2130969863 to 2130969865.
     */
    public static final int[] styleable73 = {16843277, 2130968966, 2130968967, 2130968968, 2130968969, 2130969447, 2130969531, 2130969863,
            2130969864, 2130969865};
    public static final int styleable73Index1 = 1;
    public static final int styleable73Index2 = 2;
    public static final int styleable73Index3 = 3;
    public static final int styleable73Index4 = 4;
    public static final int styleable73Index6 = 6;
    public static final int styleable73Index7 = 7;
    public static final int styleable73Index8 = 8;
    public static final int styleable73Index9 = 9;

    /**
     * Ten ids, all named. styleable74Index9 picks 2130969210, which styleable94 also holds at
     * position 11, where styleable94Index11 names it.
     */
    public static final int[] styleable74 = {16843191, 16843192, 16843193, 16843194, 2130969185, 2130969197, 2130969198, 2130969205,
            2130969206, 2130969210};
    public static final int styleable74Index0 = 0;
    public static final int styleable74Index1 = 1;
    public static final int styleable74Index2 = 2;
    public static final int styleable74Index3 = 3;
    public static final int styleable74Index4 = 4;
    public static final int styleable74Index5 = 5;
    public static final int styleable74Index6 = 6;
    public static final int styleable74Index7 = 7;
    public static final int styleable74Index8 = 8;
    public static final int styleable74Index9 = 9;

    /**
     * Thirteen ids without constants, ending with 2130969573, 2130969576, 2130969627, 2130969633
     * and 2130969634. styleable71 and styleable110 end with the same ids minus 2130969627, so the
     * last id is at position 12 here, position 20 in styleable71 and position 10 in styleable110.
     */
    public static final int[] styleable75 = {16843237, 2130968736, 2130968804, 2130968806, 2130968807, 2130968808, 2130968809, 2130969547,
            2130969573, 2130969576, 2130969627, 2130969633, 2130969634};

    /**
     * Three ids, each named. 2130969833 is at position 2 here, at position 1 in styleable78 and is
     * the only entry of styleable120. styleable76Index2 applied to styleable78 would throw, since
     * that array has two entries.
     */
    public static final int[] styleable76 = {2130968720, 2130968799, 2130969833};
    public static final int styleable76Index0 = 0;
    public static final int styleable76Index1 = 1;
    public static final int styleable76Index2 = 2;

    public static final int[] styleable77 = {2130968983, 2130968988, 2130968989, 2130968991, 2130969223};

    public static final int[] styleable78 = {2130968720, 2130969833};
    public static final int styleable78Index0 = 0;
    public static final int styleable78Index1 = 1;

    public static final int[] styleable79 = {2130969573, 2130969576};
    public static final int styleable79Index0 = 0;
    public static final int styleable79Index1 = 1;

    /**
     * Three ids, each named. styleable81 differs only at position 0 (16842804 there, 16843958
     * here), so styleable80Index1 and styleable81Index1 pick the same id, 16844159, and likewise
     * for Index2.
     */
    public static final int[] styleable80 = {16843958, 16844159, 2130969314};
    public static final int styleable80Index0 = 0;
    public static final int styleable80Index1 = 1;
    public static final int styleable80Index2 = 2;

    public static final int[] styleable81 = {16842804, 16844159, 2130969314};
    public static final int styleable81Index0 = 0;
    public static final int styleable81Index1 = 1;
    public static final int styleable81Index2 = 2;

    public static final int[] styleable82 = {2130968844, 2130969214};

    /**
     * Five ids, each named. styleable83Index2 picks 2130969441, which also sits at position 8 of
     * styleable21.
     */
    public static final int[] styleable83 = {2130969334, 2130969336, 2130969441, 2130969642, 2130969775};
    public static final int styleable83Index0 = 0;
    public static final int styleable83Index1 = 1;
    public static final int styleable83Index2 = 2;
    public static final int styleable83Index3 = 3;
    public static final int styleable83Index4 = 4;

    public static final int[] styleable84 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * Twenty-three ids. It shares 16842766, 16842960, 16843156, 16843230 and 16843231 with
     * styleable84 and also holds 16843233, but it lacks 16843232, the last id of styleable84.
     */
    public static final int[] styleable85 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968593, 2130968613, 2130968615, 2130968625, 2130968917,
            2130969159, 2130969160, 2130969449, 2130969581, 2130969798};
    public static final int[] styleable86 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969506, 2130969635};
    public static final int[] styleable87 = {2130969402, 2130969403, 2130969404, 2130969405, 2130969406, 2130969407};
    public static final int[] styleable88 = {2130968628, 2130968629, 2130968996, 2130969431, 2130969433, 2130969486, 2130969524, 2130969525,
            2130969526, 2130969814};
    public static final int[] styleable89 = {2130969451, 2130969454};
    public static final int[] styleable90 = {2130968633, 2130968953, 2130969229, 2130969409, 2130969432, 2130969588};
    public static final int[] styleable91 = {2130968971, 2130969230};
    public static final int[] styleable92 = {2130969685, 2130969686, 2130969687};

    /**
     * Five ids, each named. styleable93Index2 picks 16843173, which is also the first id of
     * styleable33 and of styleable55.
     */
    public static final int[] styleable93 = {16843093, 16843097, 16843173, 2130969339, 2130969573};
    public static final int styleable93Index0 = 0;
    public static final int styleable93Index1 = 1;
    public static final int styleable93Index2 = 2;
    public static final int styleable93Index3 = 3;
    public static final int styleable93Index4 = 4;

    /**
     * Fourteen ids, all named. Worked example: styleable94Index13 picks 2130969394, which
     * styleable96 and styleable127 also hold at positions that have no constants there.
     */
    public static final int[] styleable94 = {2130968655, 2130969016, 2130969183, 2130969184, 2130969189, 2130969190, 2130969194, 2130969195,
            2130969196, 2130969208, 2130969209, 2130969210, 2130969219, 2130969394};
    public static final int styleable94Index0 = 0;
    public static final int styleable94Index1 = 1;
    public static final int styleable94Index2 = 2;
    public static final int styleable94Index3 = 3;
    public static final int styleable94Index4 = 4;
    public static final int styleable94Index5 = 5;
    public static final int styleable94Index6 = 6;
    public static final int styleable94Index7 = 7;
    public static final int styleable94Index8 = 8;
    public static final int styleable94Index9 = 9;
    public static final int styleable94Index10 = 10;
    public static final int styleable94Index11 = 11;
    public static final int styleable94Index12 = 12;
    public static final int styleable94Index13 = 13;

    public static final int[] styleable95 = {2130969133, 2130969192, 2130969395, 2130969470, 2130969476};
    /**
     * Thirty-five ids and no position constants. Several of its entries, such as 2130969184 and
     * 2130969189, are named in styleable94 as Index3 and Index4, but those constants give
     * positions in styleable94, not here.
     */
    public static final int[] styleable96 = {16842931, 16842964, 16842973, 16843039, 2130968692, 2130968988, 2130968989, 2130969007,
            2130969016, 2130969133, 2130969184, 2130969186, 2130969188, 2130969189, 2130969190, 2130969191,
            2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203,
            2130969207, 2130969210, 2130969211, 2130969394, 2130969573, 2130969576, 2130969636, 2130969637,
            2130969638, 2130969639, 2130969799};
    public static final int[] styleable97 = {2130968841, 2130969684};
    public static final int[] styleable98 = {2130968638, 2130968993, 2130968994, 2130968995, 2130969313, 2130969381, 2130969389, 2130969437,
            2130969445, 2130969456, 2130969548, 2130969610, 2130969611, 2130969612, 2130969613, 2130969614,
            2130969800, 2130969801, 2130969802};
    public static final int[] styleable99 = {16843126, 16843465, 2130969467};
    public static final int[] styleable100 = {2130969624};
    public static final int[] styleable101 = {16842972, 16843551, 2130969272, 2130969432, 2130969844};

    /**
     * Holds 2130969372 alone, the id at position 1 of styleable30, so styleable102Index0 and
     * styleable30Index1 name the same id through different positions.
     */
    public static final int[] styleable102 = {2130969372};
    public static final int styleable102Index0 = 0;

    public static final int[] styleable103 = {2130969399, 2130969836};
    public static final int[] styleable104 = {2130969469, 2130969475};
    public static final int[] styleable105 = {16842948, 16842987, 16842993, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067,
            2130969231, 2130969545, 2130969605, 2130969617};
    public static final int[] styleable106 = {2130969179};
    public static final int[] styleable107 = {2130968677};
    public static final int[] styleable108 = {16842970, 16843039, 16843296, 16843364, 2130968847, 2130968908, 2130968972, 2130969126,
            2130969161, 2130969228, 2130969527, 2130969528, 2130969562, 2130969563, 2130969640, 2130969649,
            2130969845};

    /**
     * Ten ids, all named. They run from 2130968935 to 2130968945 but skip 2130968940, which sits
     * at position 8 of styleable71, so styleable109Index5 picks 2130968941, not 2130968940.
     */
    public static final int[] styleable109 = {2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968941, 2130968942, 2130968943,
            2130968944, 2130968945};
    public static final int styleable109Index0 = 0;
    public static final int styleable109Index1 = 1;
    public static final int styleable109Index2 = 2;
    public static final int styleable109Index3 = 3;
    public static final int styleable109Index4 = 4;
    public static final int styleable109Index5 = 5;
    public static final int styleable109Index6 = 6;
    public static final int styleable109Index7 = 7;
    public static final int styleable109Index8 = 8;
    public static final int styleable109Index9 = 9;

    /**
     * Eleven ids: 2130968924 to 2130968930 in order at positions 0 to 6, then the four ids that
     * also close styleable71. No constants name its positions.
     */
    public static final int[] styleable110 = {2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130969573,
            2130969576, 2130969633, 2130969634};
    public static final int[] styleable111 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969128, 2130969129, 2130969217, 2130969218,
            2130969756, 2130969757, 2130969758, 2130969759, 2130969760, 2130969764, 2130969765, 2130969766,
            2130969770, 2130969804, 2130969805, 2130969806, 2130969808};
    public static final int[] styleable112 = {2130969602, 2130969603, 2130969604};

    /**
     * Eight ids, all named. styleable113Index0 picks 16843039, and styleable113Index6 picks
     * 2130969016.
     */
    public static final int[] styleable113 = {16843039, 2130968614, 2130968630, 2130968652, 2130968655, 2130968656, 2130969016, 2130969382};
    public static final int styleable113Index0 = 0;
    public static final int styleable113Index1 = 1;
    public static final int styleable113Index2 = 2;
    public static final int styleable113Index3 = 3;
    public static final int styleable113Index4 = 4;
    public static final int styleable113Index5 = 5;
    public static final int styleable113Index6 = 6;
    public static final int styleable113Index7 = 7;

    public static final int[] styleable114 = {16842930, 16843126, 16843131, 16843362, 2130969501};
    public static final int[] styleable115 = {16842960, 2130968915};
    /**
     * Identical in content and order to styleable8 but a distinct array, so positions carry over
     * between the two only while both initializers keep matching.
     */
    public static final int[] styleable116 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] styleable117 = {16843161};
    public static final int[] styleable118 = {2130968973};
    public static final int[] styleable119 = {16843044, 16843045, 16843074, 2130969589, 2130969609, 2130969652, 2130969653, 2130969655,
            2130969761, 2130969762, 2130969763, 2130969803, 2130969810, 2130969811};
    public static final int[] styleable120 = {2130969833};

    /**
     * Three ids, each named. 16842994 at position 1 is also the first id of styleable7 and the
     * second id of styleable135.
     */
    public static final int[] styleable121 = {16842754, 16842994, 16843087};
    public static final int styleable121Index0 = 0;
    public static final int styleable121Index1 = 1;
    public static final int styleable121Index2 = 2;

    /**
     * Twenty-six ids, all named. From position 0 to 21 the ids run consecutively from 2130969656,
     * so position K holds 2130969656 + K; for example, Index21 gives 2130969677. 2130969678 and
     * 2130969680 are absent, which breaks that rule from position 22: Index22 gives 2130969679,
     * and Index25 gives 2130969683.
     */
    public static final int[] styleable122 = {2130969656, 2130969657, 2130969658, 2130969659, 2130969660, 2130969661, 2130969662, 2130969663,
            2130969664, 2130969665, 2130969666, 2130969667, 2130969668, 2130969669, 2130969670, 2130969671,
            2130969672, 2130969673, 2130969674, 2130969675, 2130969676, 2130969677, 2130969679, 2130969681,
            2130969682, 2130969683};
    public static final int styleable122Index0 = 0;
    public static final int styleable122Index1 = 1;
    public static final int styleable122Index2 = 2;
    public static final int styleable122Index3 = 3;
    public static final int styleable122Index4 = 4;
    public static final int styleable122Index5 = 5;
    public static final int styleable122Index6 = 6;
    public static final int styleable122Index7 = 7;
    public static final int styleable122Index8 = 8;
    public static final int styleable122Index9 = 9;
    public static final int styleable122Index10 = 10;
    public static final int styleable122Index11 = 11;
    public static final int styleable122Index12 = 12;
    public static final int styleable122Index13 = 13;
    public static final int styleable122Index14 = 14;
    public static final int styleable122Index15 = 15;
    public static final int styleable122Index16 = 16;
    public static final int styleable122Index17 = 17;
    public static final int styleable122Index18 = 18;
    public static final int styleable122Index19 = 19;
    public static final int styleable122Index20 = 20;
    public static final int styleable122Index21 = 21;
    public static final int styleable122Index22 = 22;
    public static final int styleable122Index23 = 23;
    public static final int styleable122Index24 = 24;
    public static final int styleable122Index25 = 25;

    /**
     * Sixteen ids, with constants for positions 0 to 10, 12 and 14. Positions 11, 13 and 15,
     * holding 16844165, 2130969115 and 2130969743, have none. styleable123Index12 picks
     * 2130969106, and styleable123Index14 picks 2130969688.
     */
    public static final int[] styleable123 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969106, 2130969115, 2130969688, 2130969743};
    public static final int styleable123Index0 = 0;
    public static final int styleable123Index1 = 1;
    public static final int styleable123Index2 = 2;
    public static final int styleable123Index3 = 3;
    public static final int styleable123Index4 = 4;
    public static final int styleable123Index5 = 5;
    public static final int styleable123Index6 = 6;
    public static final int styleable123Index7 = 7;
    public static final int styleable123Index8 = 8;
    public static final int styleable123Index9 = 9;
    public static final int styleable123Index10 = 10;
    public static final int styleable123Index12 = 12;
    public static final int styleable123Index14 = 14;

    /**
     * One id, 2130969738, named by the single constant styleable124Index0.
     */
    public static final int[] styleable124 = {2130969738};
    public static final int styleable124Index0 = 0;

    /**
     * Sixty-seven ids, with constants for every position except 57 and 58, which hold 2130969573
     * and 2130969576, the pair also left unnamed at positions 17 and 18 of styleable71. Positions
     * 7 to 17 hold the consecutive ids 2130968696 to 2130968706, but gaps elsewhere mean no
     * position can be computed from an id.
     */
    public static final int[] styleable125 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968696, 2130968697,
            2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705,
            2130968706, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951, 2130969021,
            2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969030, 2130969031, 2130969032,
            2130969033, 2130969034, 2130969035, 2130969036, 2130969040, 2130969135, 2130969136, 2130969137,
            2130969138, 2130969144, 2130969145, 2130969146, 2130969147, 2130969481, 2130969482, 2130969483,
            2130969484, 2130969485, 2130969494, 2130969495, 2130969496, 2130969503, 2130969504, 2130969505,
            2130969573, 2130969576, 2130969619, 2130969620, 2130969621, 2130969622, 2130969623, 2130969646,
            2130969647, 2130969648};
    public static final int styleable125Index0 = 0;
    public static final int styleable125Index1 = 1;
    public static final int styleable125Index2 = 2;
    public static final int styleable125Index3 = 3;
    public static final int styleable125Index4 = 4;
    public static final int styleable125Index5 = 5;
    public static final int styleable125Index6 = 6;
    public static final int styleable125Index7 = 7;
    public static final int styleable125Index8 = 8;
    public static final int styleable125Index9 = 9;
    public static final int styleable125Index10 = 10;
    public static final int styleable125Index11 = 11;
    public static final int styleable125Index12 = 12;
    public static final int styleable125Index13 = 13;
    public static final int styleable125Index14 = 14;
    public static final int styleable125Index15 = 15;
    public static final int styleable125Index16 = 16;
    public static final int styleable125Index17 = 17;
    public static final int styleable125Index18 = 18;
    public static final int styleable125Index19 = 19;
    public static final int styleable125Index20 = 20;
    public static final int styleable125Index21 = 21;
    public static final int styleable125Index22 = 22;
    public static final int styleable125Index23 = 23;
    public static final int styleable125Index24 = 24;
    public static final int styleable125Index25 = 25;
    public static final int styleable125Index26 = 26;
    public static final int styleable125Index27 = 27;
    public static final int styleable125Index28 = 28;
    public static final int styleable125Index29 = 29;
    /**
     * Worked example: styleable125Index30 picks 2130969030. Positions 24 to 29 hold 2130969021 to
     * 2130969026, and the skipped 2130969027 and 2130969028 appear at positions 1 and 2 of
     * styleable126 instead.
     */
    public static final int styleable125Index30 = 30;
    public static final int styleable125Index31 = 31;
    public static final int styleable125Index32 = 32;
    public static final int styleable125Index33 = 33;
    public static final int styleable125Index34 = 34;
    public static final int styleable125Index35 = 35;
    public static final int styleable125Index36 = 36;
    public static final int styleable125Index37 = 37;
    public static final int styleable125Index38 = 38;
    public static final int styleable125Index39 = 39;
    public static final int styleable125Index40 = 40;
    public static final int styleable125Index41 = 41;
    public static final int styleable125Index42 = 42;
    public static final int styleable125Index43 = 43;
    public static final int styleable125Index44 = 44;
    public static final int styleable125Index45 = 45;
    public static final int styleable125Index46 = 46;
    public static final int styleable125Index47 = 47;
    public static final int styleable125Index48 = 48;
    public static final int styleable125Index49 = 49;
    public static final int styleable125Index50 = 50;
    public static final int styleable125Index51 = 51;
    public static final int styleable125Index52 = 52;
    public static final int styleable125Index53 = 53;
    public static final int styleable125Index54 = 54;
    public static final int styleable125Index55 = 55;
    public static final int styleable125Index56 = 56;
    /**
     * After Index56 the next name is Index59, which picks 2130969619; the two entries between them
     * stay unnamed.
     */
    public static final int styleable125Index59 = 59;
    public static final int styleable125Index60 = 60;
    public static final int styleable125Index61 = 61;
    public static final int styleable125Index62 = 62;
    public static final int styleable125Index63 = 63;
    public static final int styleable125Index64 = 64;
    public static final int styleable125Index65 = 65;
    /**
     * Last position: 66 picks 2130969648, the final entry of the 67-id array.
     */
    public static final int styleable125Index66 = 66;

    /**
     * Three ids, each named: 16842804 at position 0, then 2130969027 and 2130969028, the two ids
     * missing from the run in styleable125.
     */
    public static final int[] styleable126 = {16842804, 2130969027, 2130969028};
    public static final int styleable126Index0 = 0;
    public static final int styleable126Index1 = 1;
    public static final int styleable126Index2 = 2;

    /**
     * Thirty ids without constants. 2130968918 to 2130968923 sit at positions 5 to 10 here and at
     * positions 3 to 8 in styleable1.
     */
    public static final int[] styleable127 = {16842927, 16843072, 2130968714, 2130968856, 2130968857, 2130968918, 2130968919, 2130968920,
            2130968921, 2130968922, 2130968923, 2130969333, 2130969335, 2130969383, 2130969394, 2130969439,
            2130969440, 2130969501, 2130969641, 2130969643, 2130969644, 2130969774, 2130969778, 2130969779,
            2130969780, 2130969781, 2130969782, 2130969783, 2130969786, 2130969787};
    public static final int[] styleable128 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968655};
    /**
     * Twelve ids. Positions 0 to 10 match positions 1 to 11 of styleable58, so each shared id sits
     * one place lower here. The last id, 2130969812, also appears in styleable58, at position 16.
     */
    public static final int[] styleable129 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130969812};
    public static final int[] styleable130 = {16842960, 2130968645, 2130968911, 2130968912, 2130969011, 2130969230, 2130969429, 2130969486,
            2130969618, 2130969813, 2130969815};
    /**
     * Five ids. 2130968915 at position 0 is also the second id of styleable115.
     */
    public static final int[] styleable131 = {2130968915, 2130969541, 2130969542, 2130969543, 2130969544};
    public static final int[] styleable132 = {16842752, 16842970, 2130969471, 2130969474, 2130969753};
    /**
     * Three ids. The last two, 2130968655 and 2130968656, also stand at positions 4 and 5 of
     * styleable113, which names them Index4 and Index5.
     */
    public static final int[] styleable133 = {16842964, 2130968655, 2130968656};
    /**
     * One id, 16842948, which is also the first id of styleable35, styleable36, styleable38,
     * styleable63 and styleable105.
     */
    public static final int[] styleable134 = {16842948};
    /**
     * Three ids. 16842960 at position 0 also heads styleable9 and styleable115, and 16842994 at
     * position 1 also heads styleable7.
     */
    public static final int[] styleable135 = {16842960, 16842994, 16842995};
}
