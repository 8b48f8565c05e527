/*
 * Holds constant tables of integer attribute ids, one int array per styleable, for code that
 * resolves styled attributes by position. Nothing here computes anything: every field is set once
 * when the class is initialised, and a reader indexes into an array so that position i of the
 * array matches index i of the typed values resolved against it. Many tables are empty, and
 * several repeat all or part of another, often at different positions. The seven fields at the end
 * copy references to arrays in the generated resource class instead of listing ids. ScanCodeView
 * refers to the same array object as the empty attrIds2.
 */
package app.attrs;

/** Attribute id arrays for the app's styleables. */
public final class StyleableIds {
    /**
     * Ten ids in an unbroken run from 2130969457 to 2130969466, so index k holds 2130969457 + k.
     * For example, index 3 is 2130969460 and index 9 is the last id, 2130969466.
     */
    public static final int[] attrIds1 = {
        2130969457, 2130969458, 2130969459, 2130969460,
        2130969461, 2130969462, 2130969463, 2130969464,
        2130969465, 2130969466
    };
    /**
     * Empty, with length 0, so no index is valid, either in this table or in values resolved
     * against it. The same holds for each of the other empty tables below.
     */
    public static final int[] attrIds2 = {
    };
    /**
     * A single id, so index 0 is the only valid index. The same id is also at index 0 of attrIds51
     * and attrIds85, so all three tables read it at the same position.
     */
    public static final int[] attrIds3 = {
        16842931
    };
    public static final int[] attrIds4 = {
        16843071
    };
    public static final int[] attrIds5 = {
    };
    /**
     * Six ids in ascending order but not in a run, so a position cannot be worked out from the
     * first id. Index 3 holds 2130969134, not 2130968646 + 3.
     */
    public static final int[] attrIds6 = {
        2130968646, 2130968653, 2130968854, 2130969134,
        2130969645, 2130969788
    };
    public static final int[] attrIds7 = {
        2130969038, 2130969178
    };
    public static final int[] attrIds8 = {
    };
    /**
     * Holds the same six ids in the same order as attrIds147, so both give the same id at each
     * index. They are still two separate array objects.
     */
    public static final int[] attrIds9 = {
        16843036, 16843156, 16843157, 16843158,
        16843532, 16843533
    };
    /**
     * Here 16843161 sits at index 1, but it is at index 0 of attrIds11 and is the only entry of
     * attrIds148. An index worked out against one of these tables does not carry over to the
     * others.
     */
    public static final int[] attrIds10 = {
        16842960, 16843161
    };
    public static final int[] attrIds11 = {
        16843161, 16843849, 16843850, 16843851
    };
    public static final int[] attrIds12 = {
    };
    public static final int[] attrIds13 = {
        2130969625, 2130969626, 2130969628, 2130969629
    };
    public static final int[] attrIds14 = {
        2130969306, 2130969307, 2130969308
    };
    public static final int[] attrIds15 = {
        16843033, 2130969616, 2130969772, 2130969773
    };
    public static final int[] attrIds16 = {
        16843074, 2130969767, 2130969768, 2130969769
    };
    public static final int[] attrIds17 = {
        16842804, 16843117, 16843118, 16843119,
        16843120, 16843666, 16843667
    };
    /**
     * The only id of attrIds57, 2130969016, sits at index 1 here. A value read at index 0 against
     * attrIds57 therefore matches index 1 against this table.
     */
    public static final int[] attrIds18 = {
    };
    public static final int[] attrIds19 = {
    };
    public static final int[] attrIds20 = {
    };
    public static final int[] attrIds21 = {
        2130968665, 2130968666, 2130968855, 2130968867
    };
    public static final int[] attrIds22 = {
    };
    public static final int[] attrIds23 = {
    };
    public static final int[] attrIds24 = {
    };
    public static final int[] attrIds25 = {
    };
    public static final int[] attrIds26 = {
        16843072, 2130969187
    };
    public static final int[] attrIds27 = {
    };
    public static final int[] attrIds28 = {
        2130968623
    };
    public static final int[] attrIds29 = {
        2130968722, 2130968723, 2130968724, 2130968725
    };
    public static final int[] attrIds30 = {
    };
    public static final int[] attrIds31 = {
        2130969529, 2130969578
    };
    public static final int[] attrIds32 = {
    };
    public static final int[] attrIds33 = {
        2130968741, 2130968742, 2130968743, 2130968744,
        2130968745, 2130968746, 2130968747, 2130968748,
        2130968749, 2130968750
    };
    /**
     * attrIds100 is this table without its middle id. So 2130969833 is at index 2 here, at index 1
     * in attrIds100, and at index 0 as the only entry of attrIds153.
     */
    public static final int[] attrIds34 = {
    };
    public static final int[] attrIds35 = {
        2130968803, 2130968823, 2130968824, 2130968825,
        2130969570, 2130969598, 2130969599
    };
    public static final int[] attrIds36 = {
        2130969174, 2130969176, 2130969177
    };
    public static final int[] attrIds37 = {
        2130968842, 2130968845
    };
    public static final int[] attrIds38 = {
        2130968843, 2130969372, 2130969571
    };
    public static final int[] attrIds39 = {
    };
    public static final int[] attrIds40 = {
        2130969236, 2130969237
    };
    public static final int[] attrIds41 = {
        2130969119
    };
    public static final int[] attrIds42 = {
        16843173, 16843551, 16844359, 2130968624,
        2130969216
    };
    public static final int[] attrIds43 = {
        16843015, 2130968713, 2130968720, 2130968721
    };
    public static final int[] attrIds44 = {
    };
    public static final int[] attrIds45 = {
    };
    public static final int[] attrIds46 = {
        2130969535, 2130969536, 2130969537, 2130969538
    };
    public static final int[] attrIds47 = {
        2130968916, 2130969497
    };
    public static final int[] attrIds48 = {
    };
    public static final int[] attrIds49 = {
    };
    public static final int[] attrIds50 = {
        2130969215, 2130969630
    };
    public static final int[] attrIds51 = {
        16842931, 2130969233, 2130969234, 2130969235,
        2130969284, 2130969297, 2130969298
    };
    public static final int[] attrIds52 = {
        2130968751, 2130968752, 2130968753, 2130968754,
        2130968755, 2130968756, 2130968757, 2130968758,
        2130968759, 2130968760, 2130968761, 2130968762,
        2130968763, 2130968764, 2130968765, 2130968766,
        2130968767, 2130968768, 2130968769, 2130968770,
        2130968771, 2130968772, 2130968773, 2130968774,
        2130968775, 2130968776, 2130968777, 2130968778,
        2130968779, 2130968780, 2130968781, 2130968782,
        2130968783, 2130968784, 2130968785, 2130968786,
        2130968787, 2130968788, 2130968789, 2130968790,
        2130968791, 2130968792, 2130968793, 2130968794,
        2130968795, 2130968796, 2130968797, 2130968798
    };
    public static final int[] attrIds53 = {
    };
    public static final int[] attrIds54 = {
        2130969511, 2130969512, 2130969513, 2130969514,
        2130969515, 2130969516
    };
    public static final int[] attrIds55 = {
        2130969771
    };
    public static final int[] attrIds56 = {
    };
    public static final int[] attrIds57 = {
        2130969016
    };
    public static final int[] attrIds58 = {
        2130968858, 2130969016, 2130969049, 2130969140,
        2130969587, 2130969594
    };
    public static final int[] attrIds59 = {
        2130968670, 2130968671
    };
    public static final int[] attrIds60 = {
    };
    public static final int[] attrIds61 = {
    };
    public static final int[] attrIds62 = {
    };
    public static final int[] attrIds63 = {
        2130968670
    };
    public static final int[] attrIds64 = {
        2130969204, 2130969315
    };
    public static final int[] attrIds65 = {
        2130969107, 2130969108, 2130969109, 2130969110,
        2130969111, 2130969112, 2130969113
    };
    public static final int[] attrIds66 = {
    };
    public static final int[] attrIds67 = {
        16843017, 16843264, 2130969118
    };
    public static final int[] attrIds68 = {
        16842755, 16842960, 16842961
    };
    public static final int[] attrIds69 = {
        16842755, 16842961
    };
    public static final int[] attrIds70 = {
    };
    public static final int[] attrIds71 = {
        16843173, 16844052
    };
    public static final int[] attrIds72 = {
        2130969591, 2130969592, 2130969593, 2130969794
    };
    public static final int[] attrIds73 = {
    };
    public static final int[] attrIds74 = {
        2130969340, 2130969341, 2130969342, 2130969470,
        2130969472, 2130969473, 2130969476
    };
    public static final int[] attrIds75 = {
    };
    public static final int[] attrIds76 = {
    };
    public static final int[] attrIds77 = {
    };
    public static final int[] attrIds78 = {
    };
    public static final int[] attrIds79 = {
    };
    public static final int[] attrIds80 = {
    };
    public static final int[] attrIds81 = {
    };
    public static final int[] attrIds82 = {
    };
    public static final int[] attrIds83 = {
    };
    public static final int[] attrIds84 = {
    };
    public static final int[] attrIds85 = {
        16842931, 16842996, 16842997, 16843137
    };
    public static final int[] attrIds86 = {
        2130969171, 2130969175
    };
    public static final int[] attrIds87 = {
        16843436, 16843437
    };
    public static final int[] attrIds88 = {
        2130968832, 2130969164, 2130969165
    };
    public static final int[] attrIds89 = {
    };
    public static final int[] attrIds90 = {
        2130968648, 2130968649, 2130968650, 2130968651
    };
    public static final int[] attrIds91 = {
        2130969344, 2130969345, 2130969346, 2130969347,
        2130969348, 2130969349
    };
    public static final int[] attrIds92 = {
        16843296, 2130969595, 2130969596
    };
    public static final int[] attrIds93 = {
    };
    public static final int[] attrIds94 = {
        2130968802, 2130969570, 2130969599
    };
    public static final int[] attrIds95 = {
    };
    public static final int[] attrIds96 = {
    };
    public static final int[] attrIds97 = {
    };
    public static final int[] attrIds98 = {
        2130968720, 2130968799, 2130969833
    };
    public static final int[] attrIds99 = {
        2130968983, 2130968988, 2130968989, 2130968991,
        2130969223
    };
    public static final int[] attrIds100 = {
        2130968720, 2130969833
    };
    public static final int[] attrIds101 = {
        2130969573, 2130969576
    };
    public static final int[] attrIds102 = {
        16843958, 16844159, 2130969314
    };
    public static final int[] attrIds103 = {
        16842804, 16844159, 2130969314
    };
    public static final int[] attrIds104 = {
        2130968844, 2130969214
    };
    public static final int[] attrIds105 = {
        2130969334, 2130969336, 2130969441, 2130969642,
        2130969775
    };
    public static final int[] attrIds106 = {
        16842766, 16842960, 16843156, 16843230,
        16843231, 16843232
    };
    public static final int[] attrIds107 = {
    };
    public static final int[] attrIds108 = {
    };
    public static final int[] attrIds109 = {
        2130969402, 2130969403, 2130969404, 2130969405,
        2130969406, 2130969407
    };
    public static final int[] attrIds110 = {
        2130968664, 2130968846, 2130969130, 2130969408,
        2130969774
    };
    public static final int[] attrIds111 = {
    };
    public static final int[] attrIds112 = {
        2130969421, 2130969422, 2130969423, 2130969424,
        2130969425, 2130969426, 2130969427, 2130969428
    };
    public static final int[] attrIds113 = {
        2130969451, 2130969454
    };
    public static final int[] attrIds114 = {
    };
    public static final int[] attrIds115 = {
        2130968633, 2130968953, 2130969229, 2130969409,
        2130969432, 2130969588
    };
    public static final int[] attrIds116 = {
        2130968971, 2130969230
    };
    public static final int[] attrIds117 = {
        2130969685, 2130969686, 2130969687
    };
    public static final int[] attrIds118 = {
        16843093, 16843097, 16843173, 2130969339,
        2130969573
    };
    public static final int[] attrIds119 = {
    };
    public static final int[] attrIds120 = {
        2130969133, 2130969192, 2130969395, 2130969470,
        2130969476
    };
    public static final int[] attrIds121 = {
    };
    public static final int[] attrIds122 = {
        2130968841, 2130969684
    };
    public static final int[] attrIds123 = {
    };
    public static final int[] attrIds124 = {
        16843126, 16843465, 2130969467
    };
    public static final int[] attrIds125 = {
        2130969624
    };
    public static final int[] attrIds126 = {
        2130969785, 2130969835
    };
    public static final int[] attrIds127 = {
        16842972, 16843551, 2130969272, 2130969432,
        2130969844
    };
    public static final int[] attrIds128 = {
        2130969517, 2130969518, 2130969519, 2130969520,
        2130969521, 2130969522, 2130969523
    };
    public static final int[] attrIds129 = {
    };
    public static final int[] attrIds130 = {
        2130969372
    };
    public static final int[] attrIds131 = {
        2130969399, 2130969836
    };
    public static final int[] attrIds132 = {
        2130969469, 2130969475
    };
    public static final int[] attrIds133 = {
    };
    public static final int[] attrIds134 = {
        2130969391, 2130969540, 2130969546
    };
    public static final int[] attrIds135 = {
        2130969179
    };
    public static final int[] attrIds136 = {
        2130969553, 2130969554, 2130969555, 2130969556
    };
    public static final int[] attrIds137 = {
        2130968677
    };
    public static final int[] attrIds138 = {
    };
    public static final int[] attrIds139 = {
        2130968935, 2130968936, 2130968937, 2130968938,
        2130968939, 2130968941, 2130968942, 2130968943,
        2130968944, 2130968945
    };
    public static final int[] attrIds140 = {
    };
    public static final int[] attrIds141 = {
        2130968717, 2130968898, 2130969558
    };
    public static final int[] attrIds142 = {
    };
    public static final int[] attrIds143 = {
        2130969602, 2130969603, 2130969604
    };
    public static final int[] attrIds144 = {
    };
    public static final int[] attrIds145 = {
        16842930, 16843126, 16843131, 16843362,
        2130969501
    };
    public static final int[] attrIds146 = {
        16842960, 2130968915
    };
    public static final int[] attrIds147 = {
        16843036, 16843156, 16843157, 16843158,
        16843532, 16843533
    };
    public static final int[] attrIds148 = {
        16843161
    };
    public static final int[] attrIds149 = {
        2130968973
    };
    public static final int[] attrIds150 = {
        2130969120
    };
    public static final int[] attrIds151 = {
        2130969651
    };
    public static final int[] attrIds152 = {
    };
    public static final int[] attrIds153 = {
        2130969833
    };
    public static final int[] attrIds154 = {
        16842754, 16842994, 16843087
    };
    public static final int[] attrIds155 = {
        2130969656, 2130969657, 2130969658, 2130969659,
        2130969660, 2130969661, 2130969662, 2130969663,
        2130969664, 2130969665, 2130969666, 2130969667,
        2130969668, 2130969669, 2130969670, 2130969671,
        2130969672, 2130969673, 2130969674, 2130969675,
        2130969676, 2130969677, 2130969679, 2130969681,
        2130969682, 2130969683
    };
    public static final int[] attrIds156 = {
    };
    public static final int[] attrIds157 = {
    };
    public static final int[] attrIds158 = {
        2130969738
    };
    public static final int[] attrIds159 = {
    };
    public static final int[] attrIds160 = {
        2130969121
    };
    public static final int[] attrIds161 = {
        16842804, 2130969027, 2130969028
    };
    public static final int[] attrIds162 = {
    };
    public static final int[] attrIds163 = {
    };
    public static final int[] attrIds164 = {
    };
    public static final int[] attrIds165 = {
    };
    public static final int[] attrIds166 = {
        2130968915, 2130969541, 2130969542, 2130969543,
        2130969544
    };
    public static final int[] attrIds167 = {
        16842752, 16842970, 2130969471, 2130969474,
        2130969753
    };
    public static final int[] attrIds168 = {
        16842964, 2130968655, 2130968656
    };
    public static final int[] attrIds169 = {
        16842948
    };
    public static final int[] attrIds170 = {
        16842960, 16842994, 16842995
    };
    public static final int[] attrIds171 = {
    };
    public static final int[] attrIds172 = {
        2130969068, 2130969069, 2130969070
    };
    public static final int[] attrIds173 = {
        2130968910
    };

    /**
     * The arrays the custom views read, in the index order they read: res/values/attrs.xml
     * declares them and res/values/public.xml pins their attributes in that order.
     */
    public static final int[] AccountView = com.octo.mbcd.consumer.R.styleable.AccountView;
    /**
     * Like AccountView, this copies only the reference. This field and the generated
     * ButtonListView field therefore name one array object, and each index matches whatever order
     * that generated array holds.
     */
    public static final int[] ButtonListView = com.octo.mbcd.consumer.R.styleable.ButtonListView;
    /**
     * An alias of the generated BarCodeView array, not a numbered table. Its length and order come
     * entirely from the resource build.
     */
    public static final int[] BarCodeView = com.octo.mbcd.consumer.R.styleable.BarCodeView;
    /**
     * The field reuses the generated name exactly as written, lower-case first letter included,
     * because the reference must match the generated field by that exact name.
     */
    public static final int[] customProgress = com.octo.mbcd.consumer.R.styleable.customProgress;
    /**
     * An alias of the generated customTimePickerView array. As with the other aliases, the
     * generated field must exist when this class is compiled.
     */
    public static final int[] customTimePickerView = com.octo.mbcd.consumer.R.styleable.customTimePickerView;
    /**
     * An alias of the generated ColorModifier array. Indices read against this field are the
     * generated array's indices.
     */
    public static final int[] ColorModifier = com.octo.mbcd.consumer.R.styleable.ColorModifier;
    /**
     * The last alias of a generated array. The ScanCodeView field after it refers to an empty
     * numbered table instead.
     */
    public static final int[] SpanHighlightLayout = com.octo.mbcd.consumer.R.styleable.SpanHighlightLayout;
    /** ScanCodeView reads none of its attributes. */
    public static final int[] ScanCodeView = attrIds2;
}
