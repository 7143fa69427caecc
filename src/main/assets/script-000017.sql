create table tb_item_estq (id_item integer, id_emp integer, id_dep integer, id_grd_estq text, vl_estq real);
