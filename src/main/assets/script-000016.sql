create table tb_item_img (id_item integer, id_item_img integer);
