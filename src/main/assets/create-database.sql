create table tb_emp (id_emp integer primary key, nome text);
create table tb_est (id_est integer primary key, descr text, seq_inc integer);
create table tb_est_cnf (id_est integer, id_cnf text, val text, primary key (id_est, id_cnf));
