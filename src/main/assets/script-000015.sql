create table tb_item_und_med (id_item integer, id_pt_prc integer, id_und_med text, cd_bar text, vl_conv real, vl_prc_vnd real);
