package ir.syrodor.bifilter.subscribtion.billing;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

// the page's view of an Inventory: its purchases as the store sent them
public class myInventory {
    private final Inventory inventory;

    public myInventory(Inventory inv) {
        inventory = inv;
    }

    public JsonArray getAllPurchasesJson() {
        JsonArray all = new JsonArray();
        for (Purchase p : inventory.getAllPurchases()) {
            all.add(JsonParser.parseString(p.getOriginalJson()));
        }
        return all;
    }
}
