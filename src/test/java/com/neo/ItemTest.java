/*
 * Robolectric tests of the item list on the home screen and of the item image pager. ITENS seeds
 * items, unit prices, stock and image rows, and PedidoTest reuses it. settings sets
 * AppConfig.ID_PT_PRC, NEO_ERP_API_ID_EMP and ID_DEP to 1 and puts one image file of item 1 on
 * disk. rows turns each list row into a 'col|col|' string, with '-' for a hidden column, so whole
 * rows can be compared.
 */
package com.neo;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.neo.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemTest extends AppTest {

    /**
     * Item 4 has sit 'I' and no stock row. The unit row (2, 2, 'UN', '', 1, 9.9) has 2 in its
     * second column, and the stock row (2, 9, 1, '', 50) has 9 in its second column; the list
     * shows 8.50 and 10 UN for item 2, so neither row applies.
     */
    static final String[] ITENS = {
            "insert into tb_item (id_item, descr, id_und_med, cd_ref, sit, promo, vl_prc_vnd_promo) values"
                    + " (1, 'ARROZ TIPO 1 5KG', 'UN', 'ARZ5', 'A', '1', 23.9), (2, 'FEIJÃO CARIOCA 1KG', 'UN', 'FJC1', 'A', '0', 0),"
                    + " (3, 'AÇÚCAR REFINADO 1KG', 'UN', 'ACR1', 'A', '0', 0), (4, 'CAFÉ TORRADO 500G', 'UN', 'CAF', 'I', '0', 0)",
            "insert into tb_item_und_med values (1, 1, 'UN', '', 1, 25.9), (1, 1, 'FD', '', 6, 150), (2, 1, 'UN', '', 1, 8.5),"
                    + " (3, 1, 'UN', '', 1, 4.75), (4, 1, 'UN', '', 1, 10), (2, 2, 'UN', '', 1, 9.9)",
            "insert into tb_item_estq values (1, 1, 1, '', 25), (2, 1, 1, '', 10), (3, 1, 1, '', 0), (2, 9, 1, '', 50)",
            "insert into tb_item_img values (1, 1), (1, 2)"};

    @Before
    public void settings() throws Exception {
        AppConfig.ID_PT_PRC = 1;
        AppConfig.NEO_ERP_API_ID_EMP = 1;
        AppConfig.ID_DEP = 1;
        // The first image of item 1 was downloaded; its second one was not.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/Neo/item_img/");
        // Files.copy does not create parent folders, so mkdirs comes first.
        dir.mkdirs();
        Files.copy(new File("stubs/erp-data/arq/1/ITEM_IMG.1.1").toPath(), new File(dir, "1.1.jpeg").toPath());
    }

    static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            StringBuilder s = new StringBuilder();
            // A hidden column becomes '-', which keeps it apart from a visible column with empty
            // text.
            for (int id : ids) s.append(row.findViewById(id).getVisibility() == View.VISIBLE ? text(row, id) : "-").append('|');
            rows.add(s.toString());
        }
        return rows;
    }

    @Test
    public void homeItemsListFiltersAndShowsPriceStockPerUnitPromoAndImage() throws Exception {
        exec(db(), ITENS);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_itens));
        idle();
        ItemManagerFragment items = (ItemManagerFragment) home.getShownFragment();
        int[] cols = {R.id.descr, R.id.id_und_med, R.id.vl_prc_vnd, R.id.vl_estq, R.id.vl_prc_vnd_promo};

        // In stock only, by default; the box unit shows its stock converted and no promo price.
        List<String> shown = rows(items.listView, cols);
        // Worked example for the box unit: 25 UN at 6 per FD shows as 4 FD, with the fraction
        // dropped.
        assertEquals(3, shown.size());
        assertTrue(shown.toString(), shown.contains("ARROZ TIPO 1 5KG|UN|R$ 25.90|25 UN|23.90|"));
        assertTrue(shown.toString(), shown.contains("ARROZ TIPO 1 5KG|FD (6 UN)|R$ 150.00|4 FD|-|"));
        assertEquals("FEIJÃO CARIOCA 1KG|UN|R$ 8.50|10 UN|-|", shown.get(2));

        items.rbTodos.setChecked(true);
        // Checking 'all' adds item 3, which has 0 stock, for four rows; item 4 stays out.
        assertEquals(4, items.listView.getAdapter().getCount());

        // 'acucar' without accents matches 'AÇÚCAR', so the text filter ignores accents; the 700
        // ms sleep gives the filter time to apply before idle().
        items.edtFilter.setText("acucar");
        Thread.sleep(700);
        idle();
        assertEquals(List.of("AÇÚCAR REFINADO 1KG|UN|R$ 4.75|0 UN|-|"), rows(items.listView, cols));

        items.edtFilter.setText("");
        // The second filter matches cd_ref: 'ARZ5' brings back both units of item 1.
        items.edtIdItemFilter.setText("ARZ5");
        Thread.sleep(700);
        idle();
        assertEquals(2, items.listView.getAdapter().getCount());

        View arroz = row(items.listView, 0);
        // The icon starts ItemImgActivity with the item id as the string extra ID_ITEM.
        arroz.findViewById(R.id.item_icon).performClick();
        Intent img = shadowOf(home).getNextStartedActivity();
        assertEquals(ItemImgActivity.class.getName(), img.getComponent().getClassName());
        assertEquals("1", img.getStringExtra("ID_ITEM"));

        // A row without an image, bound on the recycled row of the item that has one.
        items.edtIdItemFilter.setText("FJC1");
        Thread.sleep(700);
        idle();
        // arroz is passed as the convertView. A null next intent proves the row bound for item 2
        // lost the click handler that opened images.
        items.listView.getAdapter().getView(0, arroz, items.listView).findViewById(R.id.item_icon).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void imagePagerShowsTheDownloadedImagesOfTheItem() {
        exec(db(), ITENS);
        ItemImgActivity images = Robolectric.buildActivity(ItemImgActivity.class,
                new Intent().putExtra("ID_ITEM", "1")).setup().get();
        ViewPager pager = images.findViewById(R.id.pager);
        // One page: tb_item_img lists two images for item 1, but only 1.1.jpeg exists on disk.
        assertEquals(1, pager.getAdapter().getCount());
        idle();
        // After idle() the pager has created the view for that one page.
        assertEquals(1, pager.getChildCount());
    }
}
