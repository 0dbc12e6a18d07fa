package net.lorletix.spawners.core.text;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Numbers as players read them. */
public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * An amount without currency: no decimals when whole, else at most two, e.g. 5, 2.5, 1.25.
     * The same on every locale, since no locale is involved.
     */
    public static String plain(double value) {
        // BigDecimal.valueOf goes through the double's decimal text, so 1.005 rounds to 1.01.
        // stripTrailingZeros turns 2.50 into 2.5, and toPlainString turns 100 back from 1E+2. NaN
        // or infinity throws NumberFormatException.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
