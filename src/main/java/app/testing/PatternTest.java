/*
 * Checks PasswordLayout.buildSplitParts against every ordered choice of four distinct slot numbers
 * from 1 to 25. advance steps the shared current array through those choices in lexicographic
 * order, from 01,02,03,04 up to 25,24,23,22, and run calls verify on each one. verify takes a
 * label order from PassClipUtils.shuffledNumberList and swaps entries so each seed slot carries
 * its own label. It then compares the parts built from the fixed record with that adjusted order.
 */
package app.testing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import app.store.AppRecord;
import com.dralazo.passclip.local.Utilties.PassClipUtils;
import com.dralazo.passclip.local.Utilties.PasswordLayout;

import java.util.Locale;

public class PatternTest extends TestRunner.TestCase {
    private static final String TAG = "a";

    private static final String[] SEED = {"12", "34", "56", "78"};
    private static final String[] LABELS = {"AA", "BB", "CC", "DD", "EE", "FF", "GG", "HH", "II", "JJ", "KK", "LL", "MM", "NN", "OO", "PP", "QQ", "RR", "SS", "TT", "UU", "VV", "WW", "XX", "YY"};

    private final AppRecord record = new AppRecord();
    private final PasswordLayout passwordLayout = new PasswordLayout();
    /**
     * Starts at 01 in every slot so the first advance yields 01,02,03,04; run mutates it in place.
     */
    private final String[] current = new String[]{"01", "01", "01", "01"};

    public PatternTest() {
        record.password = TextUtils.join("", SEED);
        record.rand = TextUtils.join("", LABELS);
    }

    @Override
    public void tearDown(Activity activity) {
    }

    @Override
    public void setUp(Activity activity) {
    }

    /**
     * Logs every failing pattern and returns false when any pattern failed.
     */
    @Override
    public boolean run(Activity activity) {
        boolean result = true;

        // The loop covers 25*24*23*22 = 303600 patterns; advance has already moved current before
        // each verify.
        while (advance(current)) {
            boolean passed = verify(SEED, LABELS, current);
            result = result && passed;

            if (!passed) {
                Log.e(TAG, "pattern:" + TextUtils.join(",", current));
            }
        }

        return result;
    }

    private int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }

        return -1;
    }

    private boolean contains(String[] values, int count, int value) {
        for (int i = 0; i < count; i++) {
            if (Integer.parseInt(values[i]) == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the smallest number from values[pos] (or one past it when isMax is set) up to 25
     * that no earlier position uses, and 0 when none is left. For example, values 01,02,03,01 at
     * pos 3 with isMax starts at 2 and returns 4.
     */
    private int nextCandidate(String[] values, int pos, boolean isMax) {
        for (int i = Integer.parseInt(values[pos]) + (isMax ? 1 : 0); i <= 25; i++) {
            if (!contains(values, pos, i)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Positions before the last keep their number, since earlier positions are unchanged and it
     * cannot clash. isMax is set at the last position and stays set after backtracking, which
     * makes that position step past its current number. A position that runs out is reset to 00
     * and the previous one is revisited; running out at position 0 ends the walk. For example,
     * 01,02,03,25 becomes 01,02,04,03.
     */
    private boolean advance(String[] values) {
        boolean isMax = false;

        for (int i = 0; i < values.length; i++) {
            if (i == values.length - 1) {
                isMax = true;
            }

            int value = nextCandidate(values, i, isMax);

            if (value > 0) {
                values[i] = String.format(Locale.JAPAN, "%02d", value);
            }
            else if (i > 0) {
                values[i] = "00";
                // Subtracting 2 cancels the loop's i++ and steps back one position.
                i -= 2;
            }
            else {
                return false;
            }
        }

        return true;
    }

    private boolean verify(String[] seed, String[] labels, String[] pattern) {
        String layouts = TextUtils.join(",", pattern);
        String labelsInLayout = PassClipUtils.shuffledNumberList(layouts);
        String[] splits = labelsInLayout.split(",");

        for (int i = 0; i < seed.length; i++) {
            // The swap puts label i+1, written as two digits, into slot pattern[i]-1, the layout
            // expected for seed i.
            int index = Integer.parseInt(pattern[i]) - 1;

            if (Integer.parseInt(splits[index]) - 1 != i) {
                int labelIndex = indexOf(splits,
                        String.format(Locale.JAPAN, "%02d", i + 1));
                String tmp = splits[index];

                splits[index] = splits[labelIndex];
                splits[labelIndex] = tmp;
            }
        }

        // buildSplitParts receives the unswapped labelsInLayout string, while splits holds the
        // swapped order used for the checks below.
        String[] parts = passwordLayout.buildSplitParts(
                record, layouts, labelsInLayout, 0);

        // validate

        for (int i = 0; i < seed.length; i++) {
            // Each seed chunk must sit at its chosen slot; for example, pattern 03,07,01,25
            // expects "12" at parts[2] and "78" at parts[24].
            if (!parts[Integer.parseInt(pattern[i]) - 1].equals(seed[i])) {
                return false;
            }
        }

        // Every remaining label, from EE at index 4 onward, must appear in parts at the same slot
        // as its number in splits.
        for (int i = seed.length; i < labels.length; i++) {
            int partIndex = indexOf(parts, labels[i]);
            int splitIndex = indexOf(splits,
                    String.format(Locale.JAPAN, "%02d", i + 1));

            if (partIndex != splitIndex) {
                return false;
            }
        }

        return true;
    }
}
