package com.neo;

import com.neo.model.database.FormaPagamentoDao;

/**
 * Lookup list over FormaPagamentoDao, opened in find mode by the forms.
 */
public class FormaPagamentoManagerActivity extends ManagerActivity {

    public FormaPagamentoManagerActivity() {
        setDaoClass(FormaPagamentoDao.class);
    }
}
