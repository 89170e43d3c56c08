/*
 * Lets a dispatcher assign a vehicle and a driver, or a self-driving employee, to a ride request
 * loaded from the server, then save it and send notifications. In Dispatch mode onCreate loads the
 * task named by the "Origin" extra, fetches any shared-ride tasks one at a time, and builds a list
 * of editable rows whose edits flow through mListener into mInfo. Save checks the fields, runs a
 * dispatch statement, and after a one-second delay starts a notification chain. That chain sends
 * one message directly, queues the rest in mRunList, and runs each in turn from OnNotifyResult
 * until the queue is empty, then closes the activity.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskDispatchActivity extends AppCompatActivity  {

	private Activity   mContext;
	private TaskInfo   mInfo;
	private Handler    mHandler;
	private ListView   mListView;
	/**
	 * Set only when the activity starts in Dispatch mode with an "Origin" extra; it decides
	 * whether saving sends first-dispatch or modification notices.
	 */
	private Boolean    mIsModify;
	/**
	 * Driver and vehicle as loaded, captured only when modifying, so onDispatchModifyNotify can
	 * tell what changed.
	 */
	private String     orignDriver;
	private String     orignVehicle;
	private ListItemAdapter mAdapter;
	private InputItem       driver_self_item;
	private GetImageHelper	mImageHelper = new GetImageHelper(false);
	private MODE 		     mMode;
	private ArrayList<TaskInfo>	mSharedList = new ArrayList<>();
	private ArrayList<String>	mShareIdList = new ArrayList<>();
	/**
	 * Filled asynchronously by queryDriverPhone and embedded in notification text; it stays empty
	 * until a driver is picked and the lookup succeeds.
	 */
	private String 				DriverPhone = "";
	/**
	 * Last switch value seen; starts empty, so the switch's first report counts as a change.
	 */
	private String 				strIsSelf = "";
	private InputItem			cost_dept_item;
	/**
	 * Pending notification steps, consumed front to back by OnNotifyResult.
	 */
	private ArrayList<Runnable> mRunList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_dispatch);
		mContext = this;
		// Clears any result callback left registered, so it cannot reach this screen before its
		// own chain registers OnNotifyResult.
		Notification.setReulstCallBack(null);
		SoftHideKeyBoardUtil.assistActivity(this);

		mHandler = new Handler();
		mInfo = new TaskInfo(this);

		mListView = (ListView) findViewById(R.id.task_dispatch_list);

		mAdapter = new ListItemAdapter(mContext,R.layout.list_item,"",mListener,mImageHelper);

		mListView.setAdapter(mAdapter);

		if (getIntent().getIntExtra("mode",-1) != -1) {
			Intent intent = getIntent();
			// The "mode" extra is an ordinal of MODE; only Dispatch builds any rows here.
			mMode = MODE.values()[intent.getIntExtra("mode", -1)];

			if (mMode == MODE.Dispatch) {
				if (intent.getStringExtra("Origin") != null) {
					mInfo.setFieldID(getIntent().getStringExtra("Origin"));
					mIsModify = getIntent().getBooleanExtra("Modify",false);

					// Rows are built only after the task data arrives, so the callback must record
					// the original driver and vehicle before later edits overwrite them.
					mInfo.getDateFromServer(null, mHandler, new Runnable() {
						@Override
						public void run() {
							if (mIsModify) {
								orignDriver = mInfo.getDirverID();
								orignVehicle = mInfo.getVehicle();
							}
							if (!mInfo.share_source.isEmpty())
								InitSharedList(mInfo.share_source);

							InitDispatchAdapter();
						}
					});
				}
			}
		}
	}
	/**
	 * Splits a colon-separated id list, for example "12:15" into two ids, then starts the
	 * one-at-a-time fetch.
	 */
	private void InitSharedList(String source) {
		String[] objs = source.split(":");

		for (int i = 0;i < objs.length;i++)
			mShareIdList.add(objs[i]);

		mSharedList.clear();
		getSharedInfo();
	}
	/**
	 * Fetches the queued ids one by one: each callback stores its task and recurses, so the
	 * requests never overlap and the recursion ends when the queue is empty.
	 */
	private void getSharedInfo() {
		if (!mShareIdList.isEmpty()) {
			final String id = mShareIdList.get(0);
			mShareIdList.remove(0);
			final TaskInfo shareInfo = new TaskInfo(mContext);
			shareInfo.setFieldID(id);
			shareInfo.getDateFromServer(id, mHandler, new Runnable() {
				@Override
				public void run() {
					mSharedList.add(shareInfo);
					getSharedInfo();
				}
			});
		}
	}
	/**
	 * Row order matters: the self-driver row is later inserted at getCount() - 2, just before the
	 * reason row and the Save button, which must stay last.
	 */
	private void InitDispatchAdapter() {
		InputItem input = new InputItem(InputItem.ItemType.Select,"选择车辆",true,null, "select license_tag,id_vehicle from vehicle_info where del=0",
				ItemType.Vehicle.ordinal(),mInfo.getVehicle().isEmpty()?null:mInfo.getVehicle());
		input.setDataID(mInfo.getVehicleID().isEmpty()?"-1":mInfo.getVehicleID());
		mAdapter.add(input);

		// The driver row appears only when self_drive is "0" or "-1", meaning no self-driver is
		// set.
		if (mInfo.getSelf_drive().compareToIgnoreCase("0") == 0 || mInfo.getSelf_drive().compareToIgnoreCase("-1") == 0) {
			input = new InputItem(InputItem.ItemType.Select, "驾驶员", true, null, "select TB2.name,TB1.id_driver from drivers_info as TB1,employee as TB2 where TB1.employee_id=TB2.id_emp and TB1.del=0",
					ItemType.Driver.ordinal(), mInfo.getDirver().isEmpty() ? null : mInfo.getDirver());

			input.setDataID(mInfo.getDirverID().isEmpty() ? "-1" : mInfo.getDirverID());
			mAdapter.add(input);
		}
		mAdapter.add(new InputItem(InputItem.ItemType.Show,"申请人",false,null,mInfo.getUser(),ItemType.Employee.ordinal()));
		mAdapter.add(new InputItem(InputItem.ItemType.Show,"用车人",false,null,mInfo.getSuser(),ItemType.SUser.ordinal()));
		mAdapter.add(new InputItem(InputItem.ItemType.Show,"用车人电话",true,null,mInfo.getPhone(),ItemType.Phone.ordinal()));
		cost_dept_item = new InputItem(InputItem.ItemType.Show,"用车部门",false,null,mInfo.getDept_name(),ItemType.Cost_Dept.ordinal());
		mAdapter.add(cost_dept_item);
		mAdapter.add(new InputItem(InputItem.ItemType.DateTime,"用车时间",true,null,null,ItemType.DateTime.ordinal(),mInfo.getTime().isEmpty()?null:mInfo.getTime()));
		mAdapter.add(new InputItem(InputItem.ItemType.Edit,"出发地",false,null, "text",ItemType.Source.ordinal(),mInfo.getSource().isEmpty()?null:mInfo.getSource()));
		mAdapter.add(new InputItem(InputItem.ItemType.Edit,"目的地",false,null, "text",ItemType.Target.ordinal(),mInfo.getTarget().isEmpty()?null:mInfo.getTarget()));

		// The switch starts at "false" only for "0"; any other value, including "-1", shows it on.
		// It is built with TaskApplyActivity's IsSelf ordinal, which mListener decodes.
		mAdapter.add(new InputItem(InputItem.ItemType.Switch,"自驾用车:",null,TaskApplyActivity.ItemType.IsSelf.ordinal(),mInfo.getSelf_drive().compareToIgnoreCase("0")==0?"false":"true"));

		mAdapter.add(new InputItem(InputItem.ItemType.Remark,"用车事由",false,null,"",ItemType.Reason.ordinal(),mInfo.getReason().isEmpty()?null:mInfo.getReason()));

		mAdapter.add(new InputItem(InputItem.ItemType.Button,"保存",DispatchSaveListener));

		mAdapter.notifyDataSetChanged();
	}
	public void onBackClicked(View v) {
		finish();
	}
	/**
	 * Disables the button while the query runs and re-enables it on either result; the follow-up
	 * runnable is posted one second after a success and never runs after a failure.
	 */
	public final void sendResultToServer(String sql, final View view, final Runnable runnable) {
		view.setClickable(false);
		ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
			@Override
			public void onResult(boolean result, JSONObject jsonObj) {
				if (result) {
					showMsg("保存完成");
					Handler handler = new Handler();
					handler.postDelayed(runnable,1000);
				}
				else showMsg("保存失败");

				view.setClickable(true);
			}
		});
	}
	/**
	 * Picks one of three cases by comparing current values with the originals. If the driver
	 * changed, the old driver gets a cancel notice first, then the new driver, then the applicant.
	 * If only the vehicle changed, the original driver is told, then the applicant. Otherwise both
	 * get a generic "modified" notice.
	 */
	private void onDispatchModifyNotify() {
		Notification.setReulstCallBack(OnNotifyResult);
		//send back to drivers or  Notify to driver
		if (orignDriver.compareToIgnoreCase(mInfo.getDirverID()) != 0) {
			mRunList.clear();
			mRunList.add(new Runnable() {
				@Override
				public void run() {
					String msg = "调派员"+loginFragment.uname+"给您下发了出车任务，点击查看详情";
					NotifyToDriver(msg,"",mInfo.getDirverID());
				}
			});
			mRunList.add(new Runnable() {
				@Override
				public void run() {
					String msg = "调派员 "+loginFragment.uname+"修改了您的申请,指定司机为:"+mInfo.getDirver();
					Notification.NotifyToUser(mInfo.getUserID(),msg,mInfo.getFieldID(),"task",
							"更改司机为"+ mInfo.getDirver()+" "+DriverPhone);
				}
			});

			NotifyToDriver("调派员取消了下发给您的任务，点击查看详情","",orignDriver);
		}
		else if (orignVehicle.compareToIgnoreCase(mInfo.getVehicle()) != 0) {
			mRunList.clear();
			mRunList.add(new Runnable() {
				@Override
				public void run() {
					String msg = "调派员 "+loginFragment.uname+"修改了您的申请,指定车辆为:"+mInfo.getVehicle();
					Notification.NotifyToUser(mInfo.getUserID(),msg,mInfo.getFieldID(),"task","");
				}
			});

			String msg = "调派员修改了编号为"+mInfo.getFieldID()+"的任务中所指定的车辆";
			NotifyToDriver(msg,loginFragment.uname+" 改派车辆 "+mInfo.getVehicle(),orignDriver);
		}
		else {
			mRunList.clear();
			mRunList.add(new Runnable() {
				@Override
				public void run() {
					String msg = "调派员 "+loginFragment.uname+"修改了您的申请内容";
					Notification.NotifyToUser(mInfo.getUserID(),msg,mInfo.getFieldID(),"task",msg);
				}
			});

			NotifyToDriver("调派员修改了编号为"+mInfo.getFieldID()+"的任务内容","",orignDriver);
		}
	}
	/**
	 * The applicant is notified directly; the queue then holds one message per shared-ride task,
	 * followed by the notice to the driver or self-driver. For example, with two shared tasks and
	 * a driver, three steps follow the first send.
	 */
	private void onDispatchNotify() {
		Notification.setReulstCallBack(OnNotifyResult);
		mRunList.clear();
		if (!mSharedList.isEmpty()) {
			for (final TaskInfo info:mSharedList) {
				mRunList.add(new Runnable() {
					@Override
					public void run() {
						String msg = "您的拼车已调派，司机："+mInfo.getDirver()+"  "+mInfo.getDriverPhone()+ " 车辆" + mInfo.getVehicle();
						Notification.NotifyToUser(info.getUserID(),msg,info.getFieldID(),"task","拼车调派，司机："+mInfo.getDirver() +
								"\r\n电话:"+ DriverPhone);
					}
				});
			}
		}
		// Same "0" or "-1" test as the driver row: a regular driver is assigned rather than a
		// self-driver.
		if (mInfo.getSelf_drive().compareToIgnoreCase("0")==0 || mInfo.getSelf_drive().compareToIgnoreCase("-1") == 0) {
			mRunList.add(new Runnable() {
				@Override
				public void run() {
					String msg = "调派员" + loginFragment.uname + "给您下发了出车任务，点击查看详情";
					NotifyToDriver(msg, loginFragment.uname + "  调派车辆:" + mInfo.getVehicle() +
							"\r\n司机:" + mInfo.getDirver()+"\r\n电话:"+ DriverPhone, mInfo.getDirverID());
				}
			});

			String msg = "您的申请已由调派员 "+loginFragment.uname+" 调派车辆:" + mInfo.getVehicle() + ",指定司机:" + mInfo.getDirver();
			Notification.NotifyToUser(mInfo.getUserID(), msg, mInfo.getFieldID(), "task", loginFragment.uname + "  调派车辆:" + mInfo.getVehicle() +
					"\r\n司机:" + mInfo.getDirver()+"\r\n电话:"+ DriverPhone);
		}
		else {
			mRunList.add(new Runnable() {
				@Override
				public void run() {
					String msg ="调派员 "+loginFragment.uname+" 调派车辆"+mInfo.getVehicle()+"给您，请勿忘记登记来回里程";
					// In self-drive mode self_drive holds the employee id chosen in the
					// self-driver row, so it is used directly as the recipient.
					Notification.NotifyToUser(mInfo.getSelf_drive(), msg, mInfo.getFieldID(), "task", loginFragment.uname + "  调派车辆:" + mInfo.getVehicle() +
							"\r\n司机:" + mInfo.getDirver()+"\r\n电话:"+ DriverPhone);
				}
			});
			String msg ="您的自驾申请已由调派员 "+loginFragment.uname+" 调派车辆" + mInfo.getVehicle();
			Notification.NotifyToUser(mInfo.getUserID(), msg, mInfo.getFieldID(), "task", loginFragment.uname + "  调派车辆:" + mInfo.getVehicle() +
					"\r\n司机:" + mInfo.getDirver()+"\r\n电话:"+ DriverPhone);
		}
	}
	/**
	 * Drives the chain: each result runs the next queued step, and an empty queue finishes the
	 * activity. A failure shows a toast, then continues as if it had succeeded, so one bad send
	 * never stalls the rest.
	 */
	private Notification.OnResult OnNotifyResult = new Notification.OnResult() {
		@Override
		public void onRetrunBack(boolean bSucc) {
			if (bSucc) {
				if (mRunList.size() > 0) {
					Runnable run = mRunList.get(0);
					mRunList.remove(0);
					run.run();
				}
				else mContext.finish();
			}
			else {
				showMsg("通知发送失败");
				onRetrunBack(true);
			}
		}
	};
	/**
	 * Resolves the driver id to the driver's employee id via the first result row, column "0",
	 * before sending. A failed or malformed lookup is reported to OnNotifyResult as a failure,
	 * which keeps the chain moving.
	 */
	private void NotifyToDriver(final String message, final String summary, final String driverID) {
		String sql = "select employee_id  from drivers_info where id_driver="+driverID;
		ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
			@Override
			public void onResult(boolean result, JSONObject jsonObj) {
				if (result) {
					try {
						JSONObject obj = jsonObj.getJSONObject("row0");
						String uid = obj.getString("0");
						Notification.NotifyToUser(uid,message,mInfo.getFieldID(),"task",summary);
					} catch (JSONException e) {
						e.printStackTrace();
						OnNotifyResult.onRetrunBack(false);
					}
				}
				else OnNotifyResult.onRetrunBack(false);
			}
		});
	}
	/**
	 * Copies each row edit into mInfo. IDs are decoded with TaskApplyActivity.ItemType, so this
	 * class's ItemType order must match that enum for its rows to land in the right case.
	 */
	private ListItemAdapter.OnItemChangeListener mListener = new ListItemAdapter.OnItemChangeListener() {
		@Override
		public void onChanged(int ID, String text,String valueID) {
			TaskApplyActivity.ItemType type = TaskApplyActivity.ItemType.values()[ID];

			switch (type) {
				case Source:
					mInfo.setSource(text);
					break;
				case Target:
					mInfo.setTarget(text);
					break;
				case Reason:
					mInfo.setReason(text);
					break;
				case Numbers:
					mInfo.setNumbers(text);
					break;
				case OutKM:
					mInfo.setOutKM(text);
					break;
				case BackKm:
					mInfo.setBackKM(text);
					break;
				case ImageOut:
					mInfo.setImageOut(text);
					break;
				case ImageBack:
					mInfo.setImageIn(text);
					break;
				case DateTime: {
					mInfo.setTime(text);
				}
				break;
				case Driver:
					mInfo.setDirver(text);
					mInfo.setDirverID("" + valueID);
					// Fetches the phone now so DriverPhone is ready for the notices sent after
					// saving.
					queryDriverPhone(valueID);
					break;
				case Vehicle:
					mInfo.setVehicle(text);
					mInfo.setVehicleID("" + valueID);
					break;
				case Employee:
					mInfo.setUser(text);
					mInfo.setUserID("" + valueID);
					break;
				case Cost_Dept:
					String cost_id = "" + valueID;

					// Choosing the department already set needs no prompt. Otherwise confirming
					// applies the new id and name, and cancelling writes the current name back
					// into the row's text view.
					if (mInfo.getDept_name().compareToIgnoreCase(text) != 0) {
						CommonAlertDlg.Popup(mContext, "新亚用车提醒您", "只有代他人申请派车才需要选择费用承担部门，您确定要指定费用承担部门么？", new Runnable() {
							@Override
							public void run() {
								mInfo.setCost_dept("" + cost_id);
								mInfo.setDept_name(text);
							}
						}, new Runnable() {
							@Override
							public void run() {
								TextView tv = (TextView) cost_dept_item.getContentView();

								tv.setText(mInfo.getDept_name());
							}
						});
					}
					break;
				case SUser:
					mInfo.setSuser(text);
					break;
				case SelfID:
					mInfo.setSelf_drive(""+valueID);
					mInfo.setSelf_driverName(text);
					break;
				case Phone:
					mInfo.setPhone(text);
					break;
				case IsSelf: {
					// Acts only on a real change. "true" inserts the self-driver row, created once
					// and reused. "false" removes it, resets self_drive to "0" and clears the row
					// text.
					if (text.compareToIgnoreCase(strIsSelf) != 0) {
						if (text.compareToIgnoreCase("true") == 0) {
							if (driver_self_item == null) {
								String self_name = mInfo.getSelf_driverName().isEmpty() ? null : mInfo.getSelf_driverName();

								driver_self_item = new InputItem(InputItem.ItemType.Select, "自驾人", true, null, "select name,id_emp from employee where privilege=1005 and del=0",
										TaskApplyActivity.ItemType.SelfID.ordinal(), self_name);
								driver_self_item.setDataID( mInfo.getSelf_drive().isEmpty() ? "-1" : mInfo.getSelf_drive());
							}

							mAdapter.insert(driver_self_item, mAdapter.getCount() - 2);

							mAdapter.notifyDataSetChanged();
						}
						if (text.compareToIgnoreCase("false") == 0 && driver_self_item != null) {
							mAdapter.remove(driver_self_item);
							mInfo.setSelf_drive("0");
							driver_self_item.setText(null);

							mAdapter.notifyDataSetChanged();
						}
						strIsSelf = text;
					}
				}
				break;
			}
		}
	};
	/**
	 * Only a successful query changes DriverPhone; on failure the previous number stays.
	 */
	void queryDriverPhone(String id) {
		String sql = "select employee.telphone from drivers_info,employee where drivers_info.employee_id=employee.id_emp and id_driver="+id;
		ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
			@Override
			public void onResult(boolean result, JSONObject jsonObj) {
				if (result)
				{
					try {
						JSONObject obj = jsonObj.getJSONObject("row0");

						DriverPhone = obj.getString("0");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	private View.OnClickListener DispatchSaveListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// Nothing is sent, and the button stays clickable, unless validation passes.
			if (checkDispatchDateForPost()) {
				view.setClickable(false);

				// Placeholders are replaced textually: %1 is the task, %2 the driver, %3 the
				// vehicle, %4 the self-driver, then the quoted reason, time, source and target.
				String strSql = "exec dispatch %1,%2,%3,%4,'%5','%6','%7','%8'";
				// quoted values have single quotes doubled so they stay inside their SQL literals
				strSql = strSql.replace("%2", mInfo.getDirverID())
							   .replace("%3", mInfo.getVehicleID())
							   .replace("%1", mInfo.getFieldID())
							   .replace("%4", mInfo.getSelf_drive())
							   .replace("%5", mInfo.getReason().replace("'", "''"))
							   .replace("%6", mInfo.getTime().replace("'", "''"))
							   .replace("%7", mInfo.getSource().replace("'", "''"))
							   .replace("%8",mInfo.getTarget().replace("'", "''"));

				sendResultToServer(strSql, view, new Runnable() {
					@Override
					public void run() {
						// Runs after the save-complete toast and its one-second delay.
						if (!mIsModify)
							onDispatchNotify();
						else onDispatchModifyNotify();
					}
				});

			}
		}
	};
	/**
	 * Requires a vehicle name and id, rejecting the id "1000". With the switch on, a self-driver
	 * other than "0" or "-1" is required; otherwise a driver name and id other than "1000". Each
	 * failure shows its own toast.
	 */
	private boolean checkDispatchDateForPost() {
		if (mInfo.getVehicle().isEmpty() || mInfo.getVehicleID().isEmpty() ||
				mInfo.getVehicleID().compareToIgnoreCase("1000") == 0) {
			showMsg("请选择要派任务的车辆");
			return false;
		}
		if (strIsSelf.compareToIgnoreCase("true") == 0) {
			if (mInfo.getSelf_drive().compareToIgnoreCase("0") == 0 ||
					mInfo.getSelf_drive().compareToIgnoreCase("-1") == 0) {
				showMsg("请选择自驾人！");
				return false;
			}
		}
		else {
			if (mInfo.getDirver().isEmpty() || mInfo.getDirverID().isEmpty() ||
					mInfo.getDirverID().compareToIgnoreCase("1000") == 0) {
				showMsg("请选择此次派车的司机");
				return false;
			}
		}
		return true;
	}
	void showMsg(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	/**
	 * Ordinal order must match the "mode" extra sent by callers.
	 */
	public enum MODE {
		Dispatch,
		DriveOut,
		DriveBack,
	}
	/**
	 * Ordinals become row IDs, so reordering these values changes which field an edit updates.
	 */
	public enum ItemType {
		Vehicle,
		DateTime,
		Employee,
		Source,
		Target,
		Reason,
		Driver,
		OutKM,
		BackKm,
		Numbers,
		ImageOut,
		ImageBack,
		Cost_Dept,
		SUser,
		Phone,
		IsSelf,
		SelfID
	}
}
