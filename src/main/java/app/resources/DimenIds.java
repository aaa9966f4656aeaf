/*
 * Declares int constants in groups named by letter, one group for each uppercase and each
 * lowercase letter: a base constant, a Zero constant and, for most letters, a One constant. Each
 * column rises from lowercase a through uppercase Z, and the columns do not overlap: every base
 * lies below every Zero, and every Zero lies below every One.
 */
package app.resources;

/**
 * These static final int constants are copied at compile time into any class that reads them, so
 * changing one here means recompiling those classes.
 */
public final class DimenIds {
    /**
     * A's three members rise from base to Zero to One: 2131165364, 2131165588, 2131165677.
     */
    public static final int resourceIdA = 2131165364;
    public static final int resourceIdAZero = 2131165588;
    public static final int resourceIdAOne = 2131165677;

    /**
     * B's base is A's plus one, but its Zero is A's plus three (2131165588 to 2131165591), so no
     * Zero can be derived from its base by a fixed offset.
     */
    public static final int resourceIdB = 2131165365;
    public static final int resourceIdBZero = 2131165591;
    public static final int resourceIdBOne = 2131165678;

    /**
     * Gaps between neighbouring Zero values vary: B to C is 2 and C to D is 4, so each value must
     * be named, not computed.
     */
    public static final int resourceIdC = 2131165366;
    public static final int resourceIdCZero = 2131165593;
    public static final int resourceIdCOne = 2131165679;

    public static final int resourceIdD = 2131165367;
    public static final int resourceIdDZero = 2131165597;
    public static final int resourceIdDOne = 2131165680;

    /**
     * E's Zero 2131165599 begins a run of consecutive Zero values through P's 2131165610.
     */
    public static final int resourceIdE = 2131165368;
    public static final int resourceIdEZero = 2131165599;
    public static final int resourceIdEOne = 2131165681;

    /**
     * One values also skip: E's 2131165681 is followed by F's 2131165684.
     */
    public static final int resourceIdF = 2131165369;
    public static final int resourceIdFZero = 2131165600;
    public static final int resourceIdFOne = 2131165684;

    public static final int resourceIdG = 2131165370;
    public static final int resourceIdGZero = 2131165601;
    public static final int resourceIdGOne = 2131165685;

    public static final int resourceIdH = 2131165371;
    public static final int resourceIdHZero = 2131165602;
    public static final int resourceIdHOne = 2131165687;

    /**
     * I's One jumps by ten from H's (2131165687 to 2131165697).
     */
    public static final int resourceIdI = 2131165372;
    public static final int resourceIdIZero = 2131165603;
    public static final int resourceIdIOne = 2131165697;

    public static final int resourceIdJ = 2131165373;
    public static final int resourceIdJZero = 2131165604;
    public static final int resourceIdJOne = 2131165698;

    public static final int resourceIdK = 2131165374;
    public static final int resourceIdKZero = 2131165605;
    public static final int resourceIdKOne = 2131165700;

    public static final int resourceIdL = 2131165375;
    public static final int resourceIdLZero = 2131165606;
    public static final int resourceIdLOne = 2131165701;

    /**
     * M's base skips one value after L's (2131165375 to 2131165377), ending the run of consecutive
     * bases from A.
     */
    public static final int resourceIdM = 2131165377;
    public static final int resourceIdMZero = 2131165607;
    public static final int resourceIdMOne = 2131165702;

    /**
     * N's base jumps by 48 from M's, from 2131165377 to 2131165425.
     */
    public static final int resourceIdN = 2131165425;
    public static final int resourceIdNZero = 2131165608;
    public static final int resourceIdNOne = 2131165705;

    public static final int resourceIdO = 2131165426;
    public static final int resourceIdOZero = 2131165609;
    /**
     * O's One jumps by 13 from N's (2131165705 to 2131165718).
     */
    public static final int resourceIdOOne = 2131165718;

    public static final int resourceIdP = 2131165429;
    public static final int resourceIdPZero = 2131165610;
    public static final int resourceIdPOne = 2131165719;

    public static final int resourceIdQ = 2131165431;
    public static final int resourceIdQZero = 2131165612;
    public static final int resourceIdQOne = 2131165720;

    public static final int resourceIdR = 2131165432;
    public static final int resourceIdRZero = 2131165613;
    public static final int resourceIdROne = 2131165723;

    public static final int resourceIdS = 2131165433;
    public static final int resourceIdSZero = 2131165615;
    public static final int resourceIdSOne = 2131165726;

    public static final int resourceIdT = 2131165435;
    public static final int resourceIdTZero = 2131165616;
    public static final int resourceIdTOne = 2131165727;

    /**
     * From U through Z each group has only a base and a Zero; A through T and every lowercase
     * letter also have One.
     */
    public static final int resourceIdU = 2131165436;
    public static final int resourceIdUZero = 2131165618;

    public static final int resourceIdV = 2131165437;
    public static final int resourceIdVZero = 2131165619;

    public static final int resourceIdW = 2131165438;
    public static final int resourceIdWZero = 2131165620;

    public static final int resourceIdX = 2131165440;
    /**
     * X's base skips from 2131165438 to 2131165440, and Y's then jumps to 2131165447.
     */
    public static final int resourceIdXZero = 2131165621;

    public static final int resourceIdY = 2131165447;
    public static final int resourceIdYZero = 2131165622;

    /**
     * Z holds the highest base, 2131165448, and the highest Zero, 2131165623.
     */
    public static final int resourceIdZ = 2131165448;
    public static final int resourceIdZZero = 2131165623;

    /**
     * Lowercase values sit below the uppercase ones in each column, starting with base 2131165262,
     * so sorting by value puts every lowercase group first.
     */
    public static final int resourceIdLowerA = 2131165262;
    public static final int resourceIdLowerAZero = 2131165449;
    public static final int resourceIdLowerAOne = 2131165627;

    /**
     * a, b and c have consecutive values in every column, for example Zero 2131165449, 2131165450,
     * 2131165451.
     */
    public static final int resourceIdLowerB = 2131165263;
    public static final int resourceIdLowerBZero = 2131165450;
    public static final int resourceIdLowerBOne = 2131165628;
    public static final int resourceIdLowerC = 2131165264;
    public static final int resourceIdLowerCZero = 2131165451;
    public static final int resourceIdLowerCOne = 2131165629;
    /**
     * d's base jumps by 20 from c's (2131165264 to 2131165284).
     */
    public static final int resourceIdLowerD = 2131165284;
    public static final int resourceIdLowerDZero = 2131165470;
    public static final int resourceIdLowerDOne = 2131165632;
    public static final int resourceIdLowerE = 2131165290;
    public static final int resourceIdLowerEZero = 2131165471;
    public static final int resourceIdLowerEOne = 2131165633;
    public static final int resourceIdLowerF = 2131165291;
    public static final int resourceIdLowerFZero = 2131165472;
    public static final int resourceIdLowerFOne = 2131165634;
    public static final int resourceIdLowerG = 2131165292;
    /**
     * g's Zero jumps by 9 from f's (2131165472 to 2131165481).
     */
    public static final int resourceIdLowerGZero = 2131165481;
    public static final int resourceIdLowerGOne = 2131165635;
    public static final int resourceIdLowerH = 2131165293;
    public static final int resourceIdLowerHZero = 2131165482;
    public static final int resourceIdLowerHOne = 2131165636;
    public static final int resourceIdLowerI = 2131165297;
    public static final int resourceIdLowerIZero = 2131165483;
    public static final int resourceIdLowerIOne = 2131165637;

    public static final int resourceIdLowerJ = 2131165298;
    public static final int resourceIdLowerJZero = 2131165484;
    public static final int resourceIdLowerJOne = 2131165638;

    public static final int resourceIdLowerK = 2131165300;
    public static final int resourceIdLowerKZero = 2131165485;
    public static final int resourceIdLowerKOne = 2131165639;

    public static final int resourceIdLowerL = 2131165301;
    public static final int resourceIdLowerLZero = 2131165486;
    public static final int resourceIdLowerLOne = 2131165640;

    public static final int resourceIdLowerM = 2131165302;
    public static final int resourceIdLowerMZero = 2131165487;
    public static final int resourceIdLowerMOne = 2131165641;

    public static final int resourceIdLowerN = 2131165306;
    public static final int resourceIdLowerNZero = 2131165493;
    public static final int resourceIdLowerNOne = 2131165642;
    /**
     * o's base jumps by 31 from n's, from 2131165306 to 2131165337.
     */
    public static final int resourceIdLowerO = 2131165337;
    public static final int resourceIdLowerOZero = 2131165496;
    public static final int resourceIdLowerOOne = 2131165649;
    public static final int resourceIdLowerP = 2131165338;
    public static final int resourceIdLowerPZero = 2131165501;
    public static final int resourceIdLowerPOne = 2131165651;
    public static final int resourceIdLowerQ = 2131165339;
    public static final int resourceIdLowerQZero = 2131165506;
    public static final int resourceIdLowerQOne = 2131165652;
    public static final int resourceIdLowerR = 2131165343;
    public static final int resourceIdLowerRZero = 2131165507;
    public static final int resourceIdLowerROne = 2131165653;
    /**
     * s's One jumps by 10 from r's (2131165653 to 2131165663).
     */
    public static final int resourceIdLowerS = 2131165344;
    public static final int resourceIdLowerSZero = 2131165511;
    public static final int resourceIdLowerSOne = 2131165663;
    public static final int resourceIdLowerT = 2131165345;
    public static final int resourceIdLowerTZero = 2131165512;
    public static final int resourceIdLowerTOne = 2131165666;
    public static final int resourceIdLowerU = 2131165346;
    public static final int resourceIdLowerUZero = 2131165513;
    public static final int resourceIdLowerUOne = 2131165667;
    public static final int resourceIdLowerV = 2131165348;
    public static final int resourceIdLowerVZero = 2131165514;
    public static final int resourceIdLowerVOne = 2131165669;
    public static final int resourceIdLowerW = 2131165356;
    public static final int resourceIdLowerWZero = 2131165515;
    public static final int resourceIdLowerWOne = 2131165670;
    public static final int resourceIdLowerX = 2131165357;
    public static final int resourceIdLowerXZero = 2131165516;
    public static final int resourceIdLowerXOne = 2131165672;
    public static final int resourceIdLowerY = 2131165358;
    public static final int resourceIdLowerYZero = 2131165517;
    public static final int resourceIdLowerYOne = 2131165673;
    /**
     * z's base 2131165363, Zero 2131165587 and One 2131165676 sit directly below A's 2131165364,
     * 2131165588 and 2131165677, so each column runs on without a gap from z into A.
     */
    public static final int resourceIdLowerZ = 2131165363;
    /**
     * z's Zero is 70 above y's 2131165517, the widest step between neighbouring lowercase Zero
     * values.
     */
    public static final int resourceIdLowerZZero = 2131165587;
    public static final int resourceIdLowerZOne = 2131165676;
}
