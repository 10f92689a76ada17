/*
 * Turns one-based codes into zero-based indexes by subtracting one.
 */
package util.phase;

/**
 * Maps a 1-based type or phase code to its 0-based position, as the dialog types (1 success,
 * 2 error, 3 warning, 4 info, 5 delete, 6 confirm, 7 custom image, 8 progress) and the fall
 * detector phases are numbered from 1.
 */
public final class PhaseMapper {
    private PhaseMapper() {
    }

    public static int ordinal(int code) {
        // There is no range check: 3 gives 2, and 0 gives -1.
        return code - 1;
    }
}
