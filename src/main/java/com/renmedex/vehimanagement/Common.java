/*
 * Declares Role, the kinds of request the client can name, from login and registration to common
 * queries, adding tasks, image upload and download, and notification.
 */
package com.renmedex.vehimanagement;

public class Common {

    public enum Role{
        InsertTransfer,
        LoginIn, //用户登陆
        CommonSqlQuery, //查询
        ErpLogin,
        ErpCommonQuery,
        ErpInsertTransfer,
        VehicleLogin,       //登录车辆服务
        VehicleRegister,
        GetDept,                //获取部门
        VehicleReg,
        GetVehicleInfo,          //获取车辆信息
        VehicleCommonQuery,             //通用查询指令
        VehicleAddTask,         //增加任务
        VehicleUpdateImage,
        VehicleDownImage,
        VehicleNotify,
    }

}
