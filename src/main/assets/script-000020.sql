alter table tb_item add column promo text;
alter table tb_item add column vl_prc_vnd_promo real;
