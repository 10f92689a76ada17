/*
 * Formats every wheel number the same way, whatever the device language.
 */
package timepicker;

import android.widget.NumberPicker;

import java.util.Locale;

/** Shows picker values with two digits, e.g. 7 as "07". */
public final class TwoDigitFormatter implements NumberPicker.Formatter {
    @Override
    public String format(int value) {
        // Locale.ROOT keeps ASCII digits on any device, and wider values pass through whole: 123
        // stays "123" and -5 gives "-5".
        return String.format(Locale.ROOT, "%02d", value);
    }
}
