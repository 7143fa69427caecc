create table tb_item (id_item integer primary key, descr text, id_und_med text, cd_bar text, cd_ref text, cd_fabr text, sit text, vl_prc_vnd real);
