create table tb_cond_pagto (id_cond_pagto integer primary key, descr text, vl_desc real, vl_acr real);
