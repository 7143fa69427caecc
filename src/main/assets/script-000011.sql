create table tb_fm_pagto (id_fm_pagto integer primary key, descr text);
