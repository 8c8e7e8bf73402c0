// Stand-in for the deltaDNA SDK (analytics, Engage and push), which is not served here and whose
// servers these machines can't reach; see DDNA.
package com.deltadna.android.sdk;

import java.util.Currency;

import org.json.JSONArray;

public class Product extends Params {

    public Product setRealCurrency(String type, int amount) {
        put("realCurrency", new Params().put("realCurrencyType", type).put("realCurrencyAmount", amount));
        return this;
    }

    public Product addVirtualCurrency(String name, String type, long amount) {
        return add("virtualCurrencies", "virtualCurrency",
                new Params().put("virtualCurrencyName", name).put("virtualCurrencyType", type).put("virtualCurrencyAmount", amount));
    }

    public Product addItem(String name, String type, int amount) {
        return add("items", "item", new Params().put("itemName", name).put("itemType", type).put("itemAmount", amount));
    }

    private Product add(String list, String key, Params entry) {
        JSONArray entries = json.optJSONArray(list);
        if (entries == null) {
            entries = new JSONArray();
            put(list, entries);
        }
        entries.put(new Params().put(key, entry).json);
        return this;
    }

    /** The amount in the currency's minor units, e.g. 4.99 EUR is 499. */
    public static int convertCurrency(DDNA ddna, String code, float value) {
        return Math.round(value * (float) Math.pow(10, Currency.getInstance(code).getDefaultFractionDigits()));
    }
}
