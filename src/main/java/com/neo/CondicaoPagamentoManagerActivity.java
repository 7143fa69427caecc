package com.neo;

import com.neo.model.database.CondicaoPagamentoDao;

/**
 * Lookup list over CondicaoPagamentoDao, opened in find mode by the forms.
 */
public class CondicaoPagamentoManagerActivity extends ManagerActivity {

    public CondicaoPagamentoManagerActivity() {
        setDaoClass(CondicaoPagamentoDao.class);
    }
}
