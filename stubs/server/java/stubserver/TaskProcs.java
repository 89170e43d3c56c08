/*
 * Stand-in for the company server's task procedures (not the real ones), each doing what its callers in the app
 * take it to do. task_state: 0 申请中, 1 被驳回, 2 已取消, 3 已调配, 4 已出车, 5 已结束, 6 已拼车.
 * A carpool joins a task (source) to another (target): source.pin_target = target, target.pin_source = ids by ':'.
 */
package stubserver;

import static stubserver.StubServer.PROCS;
import static stubserver.StubServer.prep;
import static stubserver.StubServer.update;

class TaskProcs {
    static void register() {
        // filingDate, nuser, rec_addr, target_add, persons, reason, cost_dept, suser, phone, self_driver, state
        PROCS.put("taskApply", (c, a) -> update(c, "insert into task (filingDate, nuser, rec_addr, target_add, persons, reason,"
                + " cost_dept, suser, phone, self_driver, states) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", (Object[]) a));
        // the same, then id_task: the edited application takes the state given (申请中) again
        PROCS.put("editTaskApply", (c, a) -> update(c, "update task set filingDate=?, nuser=?, rec_addr=?, target_add=?, persons=?,"
                + " reason=?, cost_dept=?, suser=?, phone=?, self_driver=?, states=? where id_task=?", (Object[]) a));
        PROCS.put("editTaskState", (c, a) -> update(c, "update task set states=? where id_task=?", (Object[]) a));
        // id_task, dirver, vehicle, self_driver, reason, filingDate, rec_addr, target_add: dispatched (or modified)
        PROCS.put("dispatch", (c, a) -> update(c, "update task set dirver=?, vehicle=?, self_driver=?, reason=?, filingDate=?,"
                + " rec_addr=?, target_add=?, states=3 where id_task=?", a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[0]));
        // id_task, time, km, image, remark: 已出车 comes back (已结束), else 已调配 goes out (已出车); the driver's cur_task follows
        PROCS.put("task_out_back", (c, a) -> {
            update(c, "update drivers_info set cur_task=-1 where id_driver=(select dirver from task where id_task=? and states=4)", a[0]);
            update(c, "update task set backtime=?, backKM=?, imageBack=?, remark=?, states=5 where id_task=? and states=4",
                    a[1], a[2], a[3], a[4], a[0]);
            update(c, "update drivers_info set cur_task=? where id_driver=(select dirver from task where id_task=? and states=3)", a[0], a[0]);
            return update(c, "update task set outtime=?, outKM=?, imageOut=?, states=4 where id_task=? and states=3", a[1], a[2], a[3], a[0]);
        });
        // target, source
        PROCS.put("sharing", (c, a) -> {
            update(c, "update task set pin_target=?, states=6 where id_task=?", a[0], a[1]);
            return update(c, "update task set pin_source=trim(':' from concat(pin_source, ':', ?)) where id_task=?", a[1], a[0]);
        });
        // source, target: the source is an application again
        PROCS.put("cancelSharing", (c, a) -> {
            update(c, "update task set pin_target='', states=0 where id_task=?", a[0]);
            return update(c, "update task set pin_source=trim(':' from replace(concat(':', pin_source, ':'), concat(':', ?, ':'), ':'))"
                    + " where id_task=?", a[0], a[1]);
        });
        // id_task, viewer: the task's messages, oldest first (sender, sender's head image, text, time, receiver), read by now
        PROCS.put("taskmsg", (c, a) -> {
            update(c, "update msg set bread=1 where type='task' and itmeID=? and receiver=?", a[0], a[1]);
            return prep(c, "select s.name, s.imghead, m.msg, m.cttime, coalesce(r.name, '调派员') from msg m join employee s on m.sender=s.id_emp"
                    + " left join employee r on m.receiver=r.id_emp where m.type='task' and m.itmeID=? order by m.cttime, m.id_msg", a[0]).executeQuery();
        });
        // applicant: names and phones to use the car (the employees and those he named before)
        PROCS.put("enumUsers", (c, a) -> prep(c, "select name, telphone from employee where del=0 union select suser, phone from task where nuser=?",
                a[0]).executeQuery());
        // applicant: the places he named before
        PROCS.put("enumAddr", (c, a) -> prep(c, "select rec_addr from task where nuser=? union select target_add from task where nuser=?",
                a[0], a[0]).executeQuery());
    }
}
