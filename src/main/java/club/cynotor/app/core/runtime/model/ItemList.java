package club.cynotor.app.core.runtime.model;

import club.cynotor.app.core.runtime.net.JsonResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemList extends JsonResponseHandler {
    public ArrayList<Item> items = new ArrayList<>();

    public ItemList() {
    }

    public ItemList(JSONObject json) {
        parseResponse(json);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray vals = new JSONArray();
            for (Item i : items)
                vals.put(Item.toJson(i));
            json.put("item", vals);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return json;
    }

    @Override
    public void parseResponse(JSONObject json) {
        if (json == null)
            return;
        JSONArray vals = json.optJSONArray("item");
        if (vals == null)
            return;
        for (int i = 0; i < vals.length(); ++i) {
            JSONObject val = vals.optJSONObject(i);
            Item item = new Item(val);
            items.add(item);
        }
    }

    public static class Item extends JsonResponseHandler {
        public String name;
        public String id;

        public Item(String name, String id) {
            this.name = name;
            this.id = id;
        }

        public Item(JSONObject json) {
            parseResponse(json);
        }

        public static JSONObject toJson(Item i) {
            JSONObject json = new JSONObject();
            if (i == null)
                return json;
            try {
                json.put("id", i.id);
                json.put("name", i.name);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return json;
        }

        @Override
        public void parseResponse(JSONObject json) {
            if (json == null)
                return;
            name = json.optString("name");
            id = json.optString("id");
        }
    }

}
