-- Seed data of the stand-in for the company server (not the real data).
-- Users (log in with the phone or the name):
--   id 1 王军  13800000001 / admin123   系统管理员 (admin)
--   id 2 李娜  13800000002 / disp1234   车辆调派员 (dispatcher)
--   id 3 张伟  13800000003 / driver123  驾驶员 (driver), drivers_info id 1, vehicle 1
--   id 4 刘洋  13800000004 / user1234   普通用户 (user)
--   id 5 陈静  13800000005 / self1234   自驾用户 (userself)
-- Placeholders the app's joins rely on: employee 0, drivers_info 1000, vehicle_info 1000 (all "暂无", del=1).

insert into department (id_dept, name, n_order) values (1, '综合办公室', 1), (2, '车辆管理科', 2), (3, '财务部', 3), (4, '技术部', 4);

insert into privileges (id_pri, name_ch, name_en) values (1000, '驾驶员', 'driver'), (1001, '系统管理员', 'admin'),
    (1002, '车辆调派员', 'dispatcher'), (1003, '普通用户', 'user'), (1004, '空白权限', ''), (1005, '自驾用户', 'userself');

insert into employee (id_emp, name, telphone, pwd, dept, privilege, del) values (0, '暂无', '', '', 1, 1004, 1),
    (1, '王军', '13800000001', 'admin123', 1, 1001, 0), (2, '李娜', '13800000002', 'disp1234', 2, 1002, 0),
    (3, '张伟', '13800000003', 'driver123', 2, 1000, 0), (4, '刘洋', '13800000004', 'user1234', 3, 1003, 0),
    (5, '陈静', '13800000005', 'self1234', 4, 1005, 0);

insert into vehicle_type (id_vehi_type, name, n_order) values (1, '轿车', 1), (2, '商务车', 2), (3, '越野车', 3), (4, '货车', 4);
insert into vehicle_state (id_vehi_state, name, n_order) values (1, '正常', 1), (2, '维修中', 2), (3, '停用', 3);
insert into vehicle_license_type (id_vlt, name, n_order) values (1, 'A1', 1), (2, 'A2', 2), (3, 'A3', 3), (4, 'B1', 4),
    (5, 'B2', 5), (6, 'C1', 6), (7, 'C2', 7);
insert into oiltype (id_ot, name, n_order) values (1, '92号汽油', 1), (2, '95号汽油', 2), (3, '0号柴油', 3);
insert into cost_type (id, name, n_order) values (1, '停车费', 1), (2, '过路费', 2), (3, '洗车费', 3), (4, '其他', 4);

insert into vehicle_info (id_vehicle, license_tag, type, state, dept, buytime, buyprice, deprecition, km, seat, asset,
    insure, insure_cycle, audit, audit_cycle, maintain, maintain_cycle, maintain_KM, frame_code, engine_code, descr, del)
values (1, '豫F12345', 1, 1, 2, '2019-03-01', 150000.00, 8, 52000, 5, 'ZC-0001', '2025-03-01', 12, '2025-03-01', 12,
        '2025-06-01', 6, 5000, 'LSVAB2BG5KN000001', 'EA2110001', '', 0),
       (2, '豫F67890', 2, 1, 1, '2020-05-01', 230000.00, 8, 31000, 7, 'ZC-0002', '2025-05-01', 12, '2025-05-01', 12,
        '2025-08-01', 6, 5000, 'LSVCD4CH2LN000002', 'EA8880002', '', 0),
       (1000, '暂无', null, null, null, null, null, null, null, null, '', null, null, null, null, null, null, null, '', '', '', 1);

insert into drivers_info (id_driver, employee_id, sex, id_card, license_date, license_code, license_type, addr, photo,
    cur_vehicle, cur_task, del)
values (1, 3, '男', '', '2010-06-01', '410600000000000001', 6, '', '', 1, -1, 0),
       (1000, 0, '', '', '', '', 5, '', '', 1000, -1, 1);

insert into task_state (id_t_s, name) values (0, '申请中'), (1, '被驳回'), (2, '已取消'), (3, '已调配'), (4, '已出车'),
    (5, '已结束'), (6, '已拼车');

-- record states; the violation-query URL (ntype 1, child_id 0) comes with the stand-in of that service
insert into sys_items (ntype, child_id, name) values (0, 0, '待审核'), (0, 1, '被驳回'), (0, 2, '已归档');

insert into violation (license_tag, vtime, address, violation_type, fine, point)
values ('豫F12345', '2024-03-05 08:12:00', '淇滨大道与华山路交叉口', '机动车违反禁令标志指示', 100, 3),
       ('豫F12345', '2024-04-18 17:40:00', '九州路黎阳路口', '超过规定时速20%以上未达50%', 200, 6);

-- identity columns go on after the explicit ids above
alter table department alter column id_dept restart with 5;
alter table employee alter column id_emp restart with 6;
alter table vehicle_type alter column id_vehi_type restart with 5;
alter table vehicle_state alter column id_vehi_state restart with 4;
alter table vehicle_license_type alter column id_vlt restart with 8;
alter table oiltype alter column id_ot restart with 4;
alter table cost_type alter column id restart with 5;
alter table vehicle_info alter column id_vehicle restart with 3;
alter table drivers_info alter column id_driver restart with 2;
