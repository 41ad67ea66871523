/*
 * Drives the Skins screen under Robolectric, reaching it the way a user does: the main screen is
 * launched, its Skins button clicked, and the intent it started is used to build SkinsActivity.
 * One test serves the sample site and checks the category tabs with their counts, the price and
 * location lines, image loading, tab filtering and the URLs the buy and shop buttons open. The
 * other runs with no site, so the catalogue cannot load, and checks the unavailable message and
 * the shop button's fallback address.
 */
package br.com.belvobex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.SiteStub;

public class SkinsTest extends AppTest {

    /** The catalogue screen as the main screen's Skins button opens it. */
    private static SkinsActivity openSkins() {
        MainActivity screen = launch().get();
        click(screen, "Skins");
        // Building SkinsActivity from the intent MainActivity actually started keeps the test tied
        // to whatever that intent carries.
        Intent skins = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(SkinsActivity.class, skins).setup().get();
    }

    @Test
    public void catalogueFromTheSiteFiltersByCategoryAndBuysOnTheSite() throws Exception {
        startSite(SiteStub.SAMPLE);
        SkinsActivity skins = openSkins();
        // Loading is asynchronous, so the test polls until the clothing tab, with its count of
        // two, appears.
        await(() -> find(skins, "Roupas (2)") != null);
        assertNotNull(find(skins, "R$ 9,90 • 990 coins"));
        assertNotNull(find(skins, "Compre na loja de roupas do centro"));
        assertNull(find(skins, "Sultan azul"));
        // The image is taken as the first child of the grandparent of the name's text view, so a
        // change to the item row's nesting breaks this lookup.
        ImageView first = (ImageView) ((ViewGroup) find(skins, "Jaqueta de couro").getParent().getParent()).getChildAt(0);
        await(() -> first.getDrawable() instanceof BitmapDrawable);

        // After choosing the vehicles tab the clothing item must leave the list.
        click(skins, "Veículos (1)");
        assertNotNull(find(skins, "Sultan azul"));
        assertNull(find(skins, "Jaqueta de couro"));
        click(skins, "Comprar no site");
        assertEquals(NcLogic.SITE + "loja?item=sultan-azul", shadowOf(skins).getNextStartedActivity().getDataString());
        click(skins, "Abrir a loja");
        assertEquals(NcLogic.SITE + "loja", shadowOf(skins).getNextStartedActivity().getDataString());
    }

    @Test
    public void unavailableCatalogueSaysSoAndTheShopButtonOpensLoja() throws Exception {
        // No site is started here, so the catalogue fetch fails.
        SkinsActivity skins = openSkins();
        await(() -> find(skins, "catálogo indisponível") != null);
        click(skins, "Abrir a loja");
        Intent shop = shadowOf(skins).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(NcLogic.LOJA, shop.getDataString());
        assertNull(find(skins, "Comprar no site"));
    }
}
