/*
 * Shows the images of one item in a swipeable pager. It reads the item id from the "ID_ITEM"
 * extra, gets the image list for that id from ItemDao, and passes the array to ImagePagerAdapter.
 */
package com.neo;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.neo.model.database.ItemDao;
import com.neo.util.ImagePagerAdapter;

public class ItemImgActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before getDao(), so that the DAO returned below is an ItemDao and the
        // cast holds.
        setDaoClass(ItemDao.class);

        setContentView(R.layout.activity_item_img);

        setupToolBar();

        int[] imageIds = new int[] {
                R.drawable.ic_action_cliente,
                R.drawable.ic_action_config,
                R.drawable.ic_action_sinc,
        };

        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);

        String idItem = getIntent().getStringExtra("ID_ITEM");
        String[] imgList = ((ItemDao) getDao()).getItemImgList(idItem);

        ImagePagerAdapter mCustomPagerAdapter = new ImagePagerAdapter(this, imgList);

        mViewPager.setAdapter(mCustomPagerAdapter);
    }

}
