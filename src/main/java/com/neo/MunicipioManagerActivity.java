package com.neo;

import com.neo.model.database.MunicipioDao;

/**
 * Lookup list over MunicipioDao, opened in find mode by the forms.
 */
public class MunicipioManagerActivity extends ManagerActivity {

    public MunicipioManagerActivity() {
        setDaoClass(MunicipioDao.class);
    }
}
