create table tb_munic (id_munic integer primary key, descr text, id_uf text);
