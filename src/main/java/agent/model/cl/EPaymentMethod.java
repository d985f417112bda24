package agent.model.cl;

import com.google.gson.annotations.SerializedName;

/** SII FmaPago, written as its code. */
public enum EPaymentMethod {
    @SerializedName("1") Cash,
    @SerializedName("2") Credit
}
