package ir.syrodor.bifilter.subscribtion;

import com.google.gson.Gson;

// the app stores the app is sold through; the first is the one this build bills with
public class stores {
    public static class store {
        public final String name, packageName, billingAction;

        store(String name, String packageName, String billingAction) {
            this.name = name;
            this.packageName = packageName;
            this.billingAction = billingAction;
        }
    }

    public final store[] list = {
            new store("bazar", "com.farsitel.bazaar", "ir.cafebazaar.pardakht.InAppBillingService.BIND"),
            new store("myket", "ir.mservices.market", "ir.mservices.market.InAppBillingService.BIND")
    };

    public store current() {
        return list[0];
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
