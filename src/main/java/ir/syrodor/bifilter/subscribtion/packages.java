/*
 * Filters a fixed table of plans by type and serializes the matches with Gson as objects with sku,
 * type and title fields.
 */
package ir.syrodor.bifilter.subscribtion;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

// the plans on sale; type "" lists all of them
public class packages {
    public static class plan {
        public final String sku, type, title;

        plan(String sku, String type, String title) {
            this.sku = sku;
            this.type = type;
            this.title = title;
        }
    }

    /**
     * Entries keep this order in the JSON list: four plans in all, three of them of type "filter".
     */
    private static final plan[] ALL = {
            new plan("bifilter_1m", "filter", "Smart filter, 1 month"),
            new plan("bifilter_3m", "filter", "Smart filter, 3 months"),
            new plan("bifilter_12m", "filter", "Smart filter, 12 months"),
            new plan("signal_1m", "signal", "Signals, 1 month")
    };

    public final List<plan> plans = new ArrayList<>();

    public packages(String type) {
        for (plan p : ALL) {
            // For example, "signal" keeps only signal_1m and "filter" keeps the three bifilter
            // plans; a null type throws on isEmpty.
            if (type.isEmpty() || p.type.equals(type)) plans.add(p);
        }
    }

    public String toJson() {
        return new Gson().toJson(plans);
    }
}
