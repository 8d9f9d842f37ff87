package com.obdetra.app.domain;

/**
 * A talk time package; the amounts come as text because the wallet shows them as they are.
 */
public class Package {
    private String name;
    /**
     * Underscored names match the JSON keys, since HttpUtil's Gson sets no naming policy.
     */
    private String original_amount;
    private String final_amount;
    private String discount_percentage;

    public String getName() {
        return name;
    }

    public String getOriginal_amount() {
        return original_amount;
    }

    public String getFinal_amount() {
        return final_amount;
    }

    public String getDiscount_percentage() {
        return discount_percentage;
    }
}
