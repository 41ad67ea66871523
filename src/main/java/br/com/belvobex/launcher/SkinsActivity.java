/*
 * Shows the shop's skin catalog: a row of category tabs above a scrolling list of items, built in
 * code with MainActivity's helpers. The catalog is fetched and parsed on a background thread, then
 * show builds the tabs and opens the first category. Each call to showItems redraws the list and
 * starts one thread that loads item images in order, and the volatile shown counter makes an older
 * thread stop and discard its images once a newer list is on screen.
 */
package br.com.belvobex.launcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/** Catálogo de skins da loja (NcLogic.SKINS_URL), montado em código como a tela principal. */
public class SkinsActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView info;
    private LinearLayout categories, items;
    private SkinCatalog catalog;
    private volatile int shown;                // invalida imagens de uma lista antiga

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = MainActivity.column(this);
        info = MainActivity.label(root, "Carregando o catálogo…");
        HorizontalScrollView tabs = new HorizontalScrollView(this);
        categories = new LinearLayout(this);
        tabs.addView(categories);
        root.addView(tabs);
        ScrollView scroll = new ScrollView(this);
        items = new LinearLayout(this);
        items.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(items);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // Before the catalog arrives, or when it has no shop URL, the button falls back to
        // NcLogic.LOJA.
        MainActivity.button(root, "Abrir a loja", v -> MainActivity.open(this,
                catalog != null && catalog.shopUrl != null ? catalog.shopUrl : NcLogic.LOJA));
        setContentView(root);
        MainActivity.background("nc-skins", () -> SkinCatalog.parse(BgMusic.httpGet(NcLogic.SKINS_URL, 5000)), this::show);
    }

    private void show(SkinCatalog c) {
        catalog = c;
        // A failed download or parse arrives as null; the screen keeps only the message and the
        // shop button.
        if (c == null) { info.setText("Skins: catálogo indisponível. Tente mais tarde."); return; }
        info.setText("Skins");
        for (SkinCatalog.Category category : c.categories) {
            MainActivity.button(categories, category.name + " (" + category.total + ")", v -> showItems(c.itemsOf(category.id)));
        }
        // Opens the first category by default, so the catalog is expected to have at least one.
        showItems(c.itemsOf(c.categories.get(0).id));
    }

    private void showItems(final List<SkinCatalog.Item> list) {
        items.removeAllViews();
        // Each new list takes a new generation number; threads from earlier lists compare against
        // it and give up.
        final int generation = ++shown;
        final List<ImageView> images = new ArrayList<>();
        for (SkinCatalog.Item item : list) {
            LinearLayout row = new LinearLayout(this);
            ImageView image = new ImageView(this);
            image.setImageResource(R.drawable.logo_nc);
            row.addView(image, new LinearLayout.LayoutParams(MainActivity.dp(this, 64), MainActivity.dp(this, 64)));
            // images follows list index by index, which the loader below relies on to pair each
            // bitmap with its row.
            images.add(image);
            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            MainActivity.label(text, item.name);
            if (item.sub != null) MainActivity.label(text, item.sub);
            MainActivity.label(text, item.mainPrice());
            // Items sold on the site get a link button; otherwise the buying instructions are
            // shown, if there are any.
            if (item.buyOnSite()) MainActivity.button(text, "Comprar no site", v -> MainActivity.open(this, item.link));
            else if (item.howToBuy != null) MainActivity.label(text, item.howToBuy);
            items.addView(row);
        }
        // As imagens vêm uma a uma numa thread de rede; uma nova lista cancela a anterior.
        MainActivity.background("nc-skin-images", () -> {
            // The check in the loop condition stops an old thread between downloads, not during
            // one.
            for (int i = 0; i < list.size() && generation == shown; i++) {
                final Bitmap bitmap = image(list.get(i).image);
                final ImageView view = images.get(i);
                // Checked again on the main thread, because another list may have replaced this
                // one between the download and the post running.
                if (bitmap != null) main.post(() -> { if (generation == shown) view.setImageBitmap(bitmap); });
            }
        });
    }

    private static Bitmap image(String url) {
        // Items with no image, a failed request or undecodable data return null, so the row keeps
        // the logo placeholder.
        if (url == null) return null;
        try {
            URLConnection c = new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) { return BitmapFactory.decodeStream(in); }
        } catch (Throwable unavailable) {
            return null;
        }
    }
}
