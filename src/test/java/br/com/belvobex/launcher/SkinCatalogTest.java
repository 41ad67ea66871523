package br.com.belvobex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class SkinCatalogTest {

    private static String item(String id, String name, String category, String extra) {
        return "{" + (id == null ? "" : "\"id\": \"" + id + "\", ") + "\"nome\": \"" + name + "\", \"categoria\": \"" + category + "\"" + extra + "}";
    }

    @Test
    public void itemsAreSanitisedAndDeduplicated() {
        SkinCatalog catalog = SkinCatalog.parse("{\"itens\": ["
                + item("a", "<b>Jaqueta\\u0007", "roupas", ", \"link\": \"javascript:alert(1)\", \"preco_jogo_txt\": \"$ 10\", \"onde\": \"jogo\"") + ", "
                + item("a", "Repetida", "roupas", "") + ", "
                + item(null, "Boné", "roupas", ", \"preco_txt\": \"R$ 1\", \"subcategoria\": \"null\", \"onde\": \"loja\"") + ", "
                + item(null, "Boné", "roupas", ", \"preco_txt\": \"R$ 2\"") + ", "
                + item(null, "Sem categoria", " ", "") + ", "
                + "\"texto\", {\"nome\": \"" + "x".repeat(80) + "\", \"categoria\": \"roupas\", \"preco_txt\": \"R$ 3\", \"preco_coins_txt\": \"3 coins\"}]}");
        List<SkinCatalog.Item> items = catalog.items;
        assertEquals(3, items.size());
        assertEquals("b Jaqueta", items.get(0).name);
        assertFalse(items.get(0).buyOnSite());
        assertEquals("jogo", items.get(0).where);
        assertEquals("$ 10", items.get(0).mainPrice());
        assertEquals("roupas:Boné", items.get(1).id);
        assertEquals("R$ 1", items.get(1).mainPrice());
        assertNull(items.get(1).sub);
        assertEquals("site", items.get(1).where);
        assertEquals(60, items.get(2).name.length());
        assertEquals("R$ 3 • 3 coins", items.get(2).mainPrice());
        assertNull(catalog.shopUrl);
    }

    @Test
    public void categoriesCountTheirItemsAndAreDerivedWhenMissing() {
        SkinCatalog catalog = SkinCatalog.parse("{\"loja\": \"/loja\", \"categorias\": [{\"id\": \"vazia\", \"nome\": \"Vazia\"}, "
                + "{\"id\": \"carros\", \"nome\": \"Carros\"}, {\"nome\": \"Sem id\"}], \"itens\": ["
                + item("1", "Sultan", "carros", "") + ", " + item("2", "Boné", "roupas", "") + ", " + item("3", "Elegy", "carros", "") + "]}");
        assertEquals(2, catalog.categories.size());
        assertEquals("Carros", catalog.categories.get(0).name);
        assertEquals(2, catalog.categories.get(0).total);
        assertEquals("roupas", catalog.categories.get(1).id);
        assertEquals("Roupas", catalog.categories.get(1).name);
        assertEquals(1, catalog.categories.get(1).total);
        assertEquals(2, catalog.itemsOf("carros").size());
        assertEquals(3, catalog.itemsOf(null).size());
        assertEquals(NcLogic.SITE + "loja", catalog.shopUrl);
    }

    @Test
    public void catalogueLimitsAndRefusals() {
        StringBuilder many = new StringBuilder("{\"itens\": [");
        for (int i = 0; i < SkinCatalog.MAX_ITEMS + 5; i++) many.append(i == 0 ? "" : ", ").append(item("i" + i, "Item " + i, "c", ""));
        assertEquals(SkinCatalog.MAX_ITEMS, SkinCatalog.parse(many + "]}").items.size());

        assertNull(SkinCatalog.parse("{\"ok\": false, \"itens\": [" + item("1", "A", "c", "") + "]}"));
        assertNull(SkinCatalog.parse("{\"itens\": [{\"nome\": \"Sem categoria\"}]}"));
        assertNull(SkinCatalog.parse("{\"produtos\": []}"));
        assertNull(SkinCatalog.parse("{\"itens\": [" + item("1", "A", "c", "") + "], \"x\": \"" + "y".repeat(SkinCatalog.MAX_BYTES) + "\"}"));
    }
}
