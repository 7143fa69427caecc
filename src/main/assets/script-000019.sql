create table tb_ped_item (id_ped integer, id_ped_item integer, id_item integer, id_und_med text, vl_qtd real, vl_prc_unt real, vl_desc real, vl_desc_perc real, vl_tot real);
