/*
 * Edits a single order across two tabs: an item list and a payment page. Its findViewById override
 * also searches both fragments' views, so the column-to-control mapping can reach fields on either
 * page. Items are kept as temporary rows with ids of -1 or below. save() moves them onto the saved
 * order id and deletes them; finish and the back confirmation also discard them. Choosing a
 * customer, and then a payment condition, narrows what the payment condition and form pickers
 * offer. On creation, the first order id and the next order id are each checked against the
 * station number, and the activity closes if either check fails.
 */
package com.neo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.neo.model.database.ClienteDao;
import com.neo.model.database.PedidoDao;
import com.neo.model.database.PedidoItemDao;
import com.neo.util.AppConfig;
import com.neo.util.Message;
import com.neo.util.extender.DateFieldExtender;
import com.neo.util.extender.EntityFieldExtender;
import com.neo.util.extender.FieldExtender;
import com.neo.util.extender.NumberFieldExtender;
import com.neo.util.extender.SelectFieldExtender;

import java.util.Date;

public class PedidoRegisterActivity extends RegisterActivity {

    public PedidoRegisterPagtoFragment pagtoFragment;
    public PedidoRegisterItemFragment itemFragment;

    public SectionsPagerAdapter mSectionsPagerAdapter;

    public ViewPager mViewPager;

    /**
     * addDefCols is turned on and PedidoDao is the DAO for the base register logic.
     */
    public PedidoRegisterActivity() {
        super();
        addDefCols = true;
        setDaoClass(PedidoDao.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido_register);

        // The fragments must exist before the pager adapter is set, because getItem returns these
        // instances. setMasterActivity links each fragment back to this activity.
        pagtoFragment = new PedidoRegisterPagtoFragment();
        pagtoFragment.setMasterActivity(this);
        itemFragment = new PedidoRegisterItemFragment();
        itemFragment.setMasterActivity(this);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Pedido " + getDao().getNextId());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The super call keeps the pager in step with the tabs. On the payment tab (position 1),
        // if the situation is "P", focus moves to the discount percentage field.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                if (tab.getPosition() == 1 && pedidoPendente()) {
                    pagtoFragment.edtVlDescPerc.requestFocus();
                }
            }
        });

        findViewById(R.id.btnSave2).setOnClickListener((View v) -> {
            actionSave();
        });

        int id = getDao().getNextId();
        Log.i("ULTIMO_CODIGO", String.format("ID: %s , AppConfig.PRIM_ID_PED: %s , AppConfig.INC_EST: %s, AppConfig.ID_EST: %s ", id, AppConfig.PRIM_ID_PED, AppConfig.INC_EST, AppConfig.ID_EST));
        // Each id's remainder modulo INC_EST must equal ID_EST. For example, with INC_EST 10 and
        // ID_EST 3, id 103 passes and 105 fails (remainder 5). The two checks are independent, so
        // both messages can appear; either one closes the activity when acknowledged.
        if (AppConfig.PRIM_ID_PED % AppConfig.INC_EST != AppConfig.ID_EST) {
            Message.show(this, "Primeiro código inválido.\nO final do código não corresponde a estação.\nEstação: " + String.valueOf(AppConfig.ID_EST) + "\nPrimeiro código: " + String.valueOf(AppConfig.PRIM_ID_PED), () -> {
                finish();
            });
        }
        if (id % AppConfig.INC_EST != AppConfig.ID_EST) {
            Message.show(this, "Próximo código inválido.\nO final do código não corresponde a estação.\nEstação: " + String.valueOf(AppConfig.ID_EST) + "\nPróximo código: " + String.valueOf(id), () -> {
                finish();
            });
        }
    }

    /**
     * Binds table columns to extenders. The customer and payment-condition pickers also rewrite
     * the customFilter of the dependent pickers after a value is chosen.
     */
    public void initMapping() {
        mapping.put("id_ped", new FieldExtender(R.id.lblCod, this));
        // After a customer is picked, its cond_pagto and fm_pagto lists become id filters. A null,
        // empty or "{}" list clears the filter. Otherwise the braces are stripped: "{1,4}" becomes
        // " and tb_cond_pagto.id_cond_pagto in (1,4) ".
        mapping.put("id_cli", new EntityFieldExtender(R.id.edtPart, this, ClienteManagerActivity.class, () -> {
            if (getValueOfControl(R.id.edtPart) != "") {
                ClienteDao dao = new ClienteDao(this);
                Cursor c = dao.findById(getValueOfControl(R.id.edtPart));
                if (c.moveToFirst()) {
                    String condPagto = c.getString(c.getColumnIndexOrThrow("cond_pagto"));
                    if (condPagto == null || condPagto.isEmpty() || condPagto.equals("{}")) {
                        condPagto = "";
                        ((EntityFieldExtender) fieldExtenderMap.get(R.id.edtCondPagto)).customFilter = condPagto;
                    } else {
                        condPagto = condPagto.replace("{", "").replace("}", "");
                        ((EntityFieldExtender) fieldExtenderMap.get(R.id.edtCondPagto)).customFilter = " and tb_cond_pagto.id_cond_pagto in (" + condPagto + ") ";
                    }

                    String fmPagto = c.getString(c.getColumnIndexOrThrow("fm_pagto"));
                    if (fmPagto == null || fmPagto.isEmpty() || fmPagto.equals("{}")) {
                        fmPagto = "";
                        ((EntityFieldExtender) fieldExtenderMap.get(R.id.edtFmPagto)).customFilter = fmPagto;
                    } else {
                        fmPagto = fmPagto.replace("{", "").replace("}", "");
                        ((EntityFieldExtender) fieldExtenderMap.get(R.id.edtFmPagto)).customFilter = " and tb_fm_pagto.id_fm_pagto in (" + fmPagto + ") ";
                    }
                }
                c.close();
            }
        }));
        // Runs only when both a customer and a condition are set. The form picker then keeps only
        // forms whose bracketed pair appears in the customer's fm_pagto text. For example, with
        // condition 2, form id 5 passes only if that text contains "[2.5]".
        mapping.put("id_cond_pagto", new EntityFieldExtender(R.id.edtCondPagto, this, CondicaoPagamentoManagerActivity.class, () -> {
            if (getValueOfControl(R.id.edtPart) != "" && getValueOfControl(R.id.edtCondPagto) != "") {
                ClienteDao dao = new ClienteDao(this);
                Cursor c = dao.findById(getValueOfControl(R.id.edtPart));
                if (c.moveToFirst()) {
                    String fmPagto = c.getString(c.getColumnIndexOrThrow("fm_pagto"));
                    String condPagto = getValueOfControl(R.id.edtCondPagto);
                    if (fmPagto == null || fmPagto.isEmpty() || fmPagto.equals("{}")) {
                        fmPagto = "";
                        ((EntityFieldExtender) fieldExtenderMap.get(R.id.edtFmPagto)).customFilter = fmPagto;
                    } else {
                        // Aspas simples duplicadas para não quebrar o literal SQL
                        ((EntityFieldExtender) fieldExtenderMap.get(R.id.edtFmPagto)).customFilter = " and '" + fmPagto.replace("'", "''") + "' like '%[" + condPagto.replace("'", "''") + ".' || tb_fm_pagto.id_fm_pagto || ']%' ";
                    }
                }
                c.close();
            }
        }));
        mapping.put("id_fm_pagto", new EntityFieldExtender(R.id.edtFmPagto, this, FormaPagamentoManagerActivity.class));
        mapping.put("dt_ped", new DateFieldExtender(R.id.edtDtPed, this));
        mapping.put("vl_sub_tot", new NumberFieldExtender(R.id.edtVlSubTot, this, 2));
        mapping.put("vl_desc_perc", new NumberFieldExtender(R.id.edtVlDescPerc, this, 2));
        mapping.put("vl_desc", new NumberFieldExtender(R.id.edtVlDesc, this, 2));
        mapping.put("vl_tot", new NumberFieldExtender(R.id.edtVlTotPed, this, 2));
        mapping.put("obs", new FieldExtender(R.id.edtObs, this));
        mapping.put("sit_sinc", new SelectFieldExtender(R.id.edtSit, this, PedidoDao.SIT_SINC_PED, PedidoDao.SIT_SINC_PED_VAL));

        // The payment fragment gets its fields through the overridden findViewById, so its view
        // must already be built at this point.
        pagtoFragment.edtVlSubTotal = (EditText) findViewById(R.id.edtVlSubTot);
        pagtoFragment.edtVlDescPerc = (EditText) findViewById(R.id.edtVlDescPerc);
        pagtoFragment.edtVlDesc = (EditText) findViewById(R.id.edtVlDesc);
        pagtoFragment.edtVlTotPed = (EditText) findViewById(R.id.edtVlTotPed);

        ((DateFieldExtender) fieldExtenderMap.get(R.id.edtDtPed)).setValue(new Date());

        // The situation is displayed read-only; it is loaded from sit_sinc, and the menu and the
        // payment tab check it.
        findViewById(R.id.edtSit).setEnabled(false);
    }

    @Override
    public void setUpControls() {
        super.setUpControls();
    }

    @Override
    public void finish() {
        // When started with REGISTER_MODE 200, leaving by any path deletes the temporary items.
        // The default when the extra is absent is 100.
        if (this.getIntent().getIntExtra("REGISTER_MODE", 100) == 200) {
            PedidoItemDao itemDao = new PedidoItemDao(this);
            itemDao.deletePedItemTemp();
        }

        super.finish();
    }

    @Override
    public boolean validate() {
        // From the items tab, the first save attempt only switches to the payment tab and fails.
        // On the payment tab, customer, condition and form are required in that order, and only
        // the first empty one is marked.
        if (mViewPager.getCurrentItem() == 0) {
            mViewPager.setCurrentItem(1);
            return false;
        }

        EditText edtCli = (EditText) findViewById(R.id.edtPart);
        if (edtCli.getText().toString().isEmpty()) {
            edtCli.setError("O campo deve ser preenchido");
            return false;
        }

        EditText edtCondPagto = (EditText) findViewById(R.id.edtCondPagto);
        if (edtCondPagto.getText().toString().isEmpty()) {
            edtCondPagto.setError("O campo deve ser preenchido");
            return false;
        }

        EditText edtFmPagto = (EditText) findViewById(R.id.edtFmPagto);
        if (edtFmPagto.getText().toString().isEmpty()) {
            edtFmPagto.setError("O campo deve ser preenchido");
            return false;
        }

        return true;
    }

    @Override
    public void makeMapping() {
        super.makeMapping();

    }

    /**
     * The subtotal is the sum of the temporary items only. It is set before updateTotPed runs,
     * because the total and the items label both read it.
     */
    public void updateSubTotPed() {
        PedidoItemDao itemDao = new PedidoItemDao(this);
        Double total = itemDao.getSumTot("-1"); // Pegar somente os dados temporários.
        ((NumberFieldExtender) getFieldExtenderMap().get(R.id.edtVlSubTot)).setValue(total);

        updateTotPed();
        updateSubTotItems();
    }

    public void updateSubTotItems() {
        TextView lblTot = (TextView) findViewById(R.id.lblTotPed);
        lblTot.setText(String.format("%,.2f", ((NumberFieldExtender) getFieldExtenderMap().get(R.id.edtVlSubTot)).getDoubleValue()));
    }

    /**
     * calcDesc runs first so the discount is current. For example, subtotal 200 with discount 15
     * gives total 185.
     */
    public void updateTotPed() {
        pagtoFragment.calcDesc();
        ((NumberFieldExtender) getFieldExtenderMap().get(R.id.edtVlTotPed)).setValue(((NumberFieldExtender) getFieldExtenderMap().get(R.id.edtVlSubTot)).getDoubleValue() - ((NumberFieldExtender) getFieldExtenderMap().get(R.id.edtVlDesc)).getDoubleValue());
    }

    /**
     * Does nothing, so an id handed in through this method is discarded.
     */
    @Override
    public void setId(int id) {
        // Ignora o id informado.
    }

    @Override
    public String save() {
        // The base save returns the order id. The temporary items are then saved under that id and
        // the temporary rows are removed.
        String idPed = super.save();

        PedidoItemDao pedidoItemDao = new PedidoItemDao(this);
        pedidoItemDao.saveTemp(idPed);
        pedidoItemDao.deletePedItemTemp();

        return idPed;
    }

    /**
     * Lookup order is the activity's own layout, then the item fragment's root view, then the
     * payment fragment's root view, the last only when pagtoFragment is set.
     */
    @Override
    public View findViewById(int id) {
        View v;
        if ((v = super.findViewById(id)) == null)
            v = itemFragment.getRootView().findViewById(id);

        if (v == null && pagtoFragment != null)
            v = pagtoFragment.getRootView().findViewById(id);

        return v;
    }

    @Override
    public void onBackPressed() {
        PedidoItemDao itemDao = new PedidoItemDao(this);
        // Asks for confirmation only when temporary items exist and REGISTER_MODE is 100 (the
        // default). On confirm, the items are deleted and back is pressed again; that call finds
        // no temporary rows and goes back normally.
        if (itemDao.getCount("id_ped <= -1", null) > 0 && getIntent().getIntExtra("REGISTER_MODE", 100) == 100) {
            Message.show(this, "Existe um pedido em andamento, deseja cancelar?", new Runnable() {
                @Override
                public void run() {
                    PedidoItemDao itemDao = new PedidoItemDao(PedidoRegisterActivity.this);
                    itemDao.deletePedItemTemp();
                    PedidoRegisterActivity.this.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean r = super.onCreateOptionsMenu(menu);

        // Só permite salvar se a situação for pendente
        if (this.getIntent().getIntExtra("REGISTER_MODE", 100) == 200 && !"P".equals(getValueOfControl(R.id.edtSit))) {
            menuItemSave.setVisible(false);
        }

        return r;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The find request code returns from item editing, so the item list and the totals are
        // reloaded.
        if (requestCode == ManagerActivity.MANAGER_MODE_FIND) {
            itemFragment.getAll();
            updateSubTotPed();
        }
    }

    /**
     * Always exactly two pages: position 0 is the item fragment and any other position returns the
     * payment fragment.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return itemFragment;

            return pagtoFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * True only when the situation control's value is exactly "P". It gates the discount focus on
     * the payment tab.
     */
    public boolean pedidoPendente() {
        return "P".equals(getValueOfControl(R.id.edtSit));
    }
}
