/*
 * Verhoeff test of a digit string: validateVerhoeff reads the digits right to left, permutes each
 * one by its position and folds it into a running check, and it passes only when the check ends at
 * 0.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

/**
 * Verhoeff check digit test of a 12-digit Aadhaar number or a 16-digit VID.
 */
public class ZoopUidValidator {

    /**
     * Indexed [running check][permuted digit]; the entry found is the next running check.
     */
    private static final int[][] MULTIPLICATION = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {1, 2, 3, 4, 0, 6, 7, 8, 9, 5},
            {2, 3, 4, 0, 1, 7, 8, 9, 5, 6},
            {3, 4, 0, 1, 2, 8, 9, 5, 6, 7},
            {4, 0, 1, 2, 3, 9, 5, 6, 7, 8},
            {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
            {6, 5, 9, 8, 7, 1, 0, 4, 3, 2},
            {7, 6, 5, 9, 8, 2, 1, 0, 4, 3},
            {8, 7, 6, 5, 9, 3, 2, 1, 0, 4},
            {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};

    /**
     * The row is picked by position mod 8, then indexed by the digit.
     */
    private static final int[][] PERMUTATION = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {1, 5, 7, 6, 2, 8, 3, 0, 9, 4},
            {5, 8, 0, 3, 7, 9, 6, 1, 4, 2},
            {8, 9, 1, 6, 0, 4, 3, 5, 2, 7},
            {9, 4, 5, 3, 1, 2, 8, 7, 6, 0},
            {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
            {2, 7, 9, 3, 8, 0, 6, 4, 1, 5},
            {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}};

    /**
     * True when the digits, read right to left with the check digit first, reduce to 0.
     */
    public static boolean validateVerhoeff(String number) {
        int check = 0;
        int position = 0;
        for (int i = number.length() - 1; i >= 0; i--, position++) {
            int digit = Character.digit(number.charAt(i), 10);
            // Any non-digit fails at once. No length is checked here, so an empty string skips the
            // loop and returns true. Example: "7" gives PERMUTATION[0][7] = 7, then
            // MULTIPLICATION[0][7] = 7, so the check ends at 7 and the result is false.
            if (digit < 0) {
                return false;
            }
            check = MULTIPLICATION[check][PERMUTATION[position % 8][digit]];
        }
        return check == 0;
    }
}
