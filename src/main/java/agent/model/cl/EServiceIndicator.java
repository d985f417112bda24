package agent.model.cl;

import com.google.gson.annotations.SerializedName;

/** SII IndServicio of a boleta, written as its code. */
public enum EServiceIndicator {
    @SerializedName("3") SalesServicesTicket(3);

    private final int value;

    EServiceIndicator(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The indicator with this code, or null. */
    public static EServiceIndicator Convert(int value) {
        for (EServiceIndicator indicator : values())
            if (indicator.value == value)
                return indicator;
        return null;
    }
}
