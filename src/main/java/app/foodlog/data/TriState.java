package app.foodlog.data;

/**
 * Enum class representing a three-state logical value in a way that's readily understood either
 * as a boolean variable or an integer value.
 */
public enum TriState {
    UNSET,
    TRUE,
    FALSE;

    public boolean isFalse() {
        return this == FALSE;
    }

    public boolean isTrue() {
        return this == TRUE;
    }

    /** Returns -1, 0, or 1, corresponding to UNSET, FALSE, or TRUE. */
    public static int toValue(TriState state) {
        // A null state throws NullPointerException, because switching on a null enum does.
        switch (state) {
            case TRUE:
                return 1;

            case FALSE:
                return 0;

            default:
                //  UNSET
                return -1;
        }
    }

    /**
     * The reverse of toValue. Any value other than 1 or 0, such as 2, gives UNSET.
     */
    public static TriState fromValue(int value) {
        switch (value) {
            case 1:
                return TRUE;

            case 0:
                return FALSE;

            default:
                return UNSET;
        }
    }

    /** Returns the boolean value of this state, or stateInDoubt if UNSET. */
    public boolean resolve(boolean stateInDoubt) {
        return this == TRUE ? true : this == FALSE ? false : stateInDoubt;
    }
}
