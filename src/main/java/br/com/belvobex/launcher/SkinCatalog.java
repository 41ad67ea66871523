package br.com.belvobex.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Size-bounded, sanitized skin catalogue decoded from the shop API's JSON. */
public final class SkinCatalog {
    public static final int MAX_ITEMS = 600;
    public static final int MAX_BYTES = 1024 * 1024;

    public final List<Category> categories;
    public final List<Item> items;
    public final String shopUrl;

    private SkinCatalog(List<Category> categories, List<Item> items, String shopUrl) {
        this.categories = Collections.unmodifiableList(categories);
        this.items = Collections.unmodifiableList(items);
        this.shopUrl = shopUrl;
    }

    public static final class Category {
        public final String id;
        public final String name;
        public final int total;
        Category(String id, String name, int total) { this.id = id; this.name = name; this.total = total; }
    }

    public static final class Item {
        public final String id;
        public final String name;
        public final String category;
        public final String sub;
        public final String image;
        public final String price;
        public final String coins;
        public final String gamePrice;
        public final String where;
        public final String howToBuy;
        public final String link;

        Item(String id, String name, String category, String sub, String image,
             String price, String coins, String gamePrice, String where,
             String howToBuy, String link) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.sub = sub;
            this.image = image;
            this.price = price;
            this.coins = coins;
            this.gamePrice = gamePrice;
            this.where = where;
            this.howToBuy = howToBuy;
            this.link = link;
        }

        public boolean buyOnSite() { return link != null; }

        public String mainPrice() {
            if (price != null) return coins != null ? price + " • " + coins : price;
            if (gamePrice != null) return gamePrice;
            return "";
        }
    }

    public List<Item> itemsOf(String categoryId) {
        if (categoryId == null || categoryId.isEmpty()) return items;
        ArrayList<Item> out = new ArrayList<Item>();
        for (Item item : items) {
            if (categoryId.equals(item.category)) out.add(item);
        }
        return out;
    }

    public static SkinCatalog parse(String body) {
        if (body == null) return null;
        try {
            String text = body.trim();
            if (!text.startsWith("{") || text.length() > MAX_BYTES) return null;
            JSONObject root = new JSONObject(text);
            if (root.has("ok") && !root.optBoolean("ok", false)) return null;
            JSONArray raw = root.optJSONArray("itens");
            if (raw == null) return null;

            ArrayList<Item> items = new ArrayList<Item>();
            ArrayList<String> seen = new ArrayList<String>();
            for (int index = 0; index < raw.length() && items.size() < MAX_ITEMS; index++) {
                JSONObject value = raw.optJSONObject(index);
                if (value == null) continue;
                String name = text(value, "nome", 60);
                String category = text(value, "categoria", 24);
                if (name == null || category == null) continue;
                String id = text(value, "id", 60);
                if (id == null) id = category + ":" + name;
                if (seen.contains(id)) continue;
                seen.add(id);
                String link = NcLogic.validUrl(text(value, "link", 600));
                items.add(new Item(
                        id,
                        name,
                        category,
                        text(value, "subcategoria", 40),
                        NcLogic.validUrl(text(value, "imagem", 600)),
                        text(value, "preco_txt", 30),
                        text(value, "preco_coins_txt", 30),
                        text(value, "preco_jogo_txt", 60),
                        "jogo".equals(text(value, "onde", 10)) ? "jogo" : "site",
                        text(value, "como_comprar", 300),
                        link
                ));
            }
            if (items.isEmpty()) return null;

            ArrayList<Category> categories = new ArrayList<Category>();
            JSONArray rawCategories = root.optJSONArray("categorias");
            if (rawCategories != null) {
                for (int index = 0; index < rawCategories.length() && categories.size() < 12; index++) {
                    JSONObject value = rawCategories.optJSONObject(index);
                    if (value == null) continue;
                    String id = text(value, "id", 24);
                    String name = text(value, "nome", 30);
                    if (id == null || name == null) continue;
                    int count = 0;
                    for (Item item : items) if (id.equals(item.category)) count++;
                    if (count > 0) categories.add(new Category(id, name, count));
                }
            }
            for (Item item : items) {
                boolean found = false;
                for (Category category : categories) {
                    if (category.id.equals(item.category)) { found = true; break; }
                }
                if (!found) {
                    int count = 0;
                    for (Item other : items) if (other.category.equals(item.category)) count++;
                    categories.add(new Category(item.category, cap(item.category), count));
                }
            }
            return new SkinCatalog(categories, items, NcLogic.validUrl(text(root, "loja", 600)));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String cap(String value) {
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    static String text(JSONObject value, String key, int max) {
        try {
            if (value == null || !value.has(key) || value.isNull(key)) return null;
            String out = value.optString(key, "").replaceAll("[\u0000-\u001F<>]", " ").trim();
            if (out.isEmpty() || "null".equals(out)) return null;
            return out.length() > max ? out.substring(0, max) : out;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
