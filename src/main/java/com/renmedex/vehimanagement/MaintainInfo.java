/*
 * Holds one vehicle maintenance record and drives its edit form. onReceiveDateFromServer fills the
 * fields from a query row, getInputItems turns them into form items tagged with ITEMS ordinals,
 * and getItemChangeListener writes edits back by those ordinals. getSaveListener validates the
 * fields and sends an add or modify procedure call: an empty mOriginID selects add, a non-empty
 * one modify. After sending, the admin is notified with the record id, which for a new record is
 * looked up first. The six fields declared here are parcelled after the base class fields.
 */
package com.renmedex.vehimanagement;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintainInfo extends CommonInfo
{
	private String inKm = "";
	private String nextDate = "";
	private String nextKm = "";
	private String type = "";
	private String addr = "";
	private String checker = "";

	MaintainInfo(String title)
	{
		// The query stops at "id_mt=", so it is complete only once a record id is appended. Its
		// column order sets the JSON keys "0" to "14" read in onReceiveDateFromServer.
		super(title, "select id_mt,vehicle_info.license_tag,vehicle,inDate,inkm,nextDate,nextkm,cost,mtype,maddr,checker,img,states," +
				"employee.name,operator\n" +
				"from maintain,vehicle_info,employee where maintain.vehicle=vehicle_info.id_vehicle and employee.id_emp=maintain.operator  and id_mt=");
	}

	MaintainInfo(String title, String sql)
	{
		super(title, sql);
	}

	@Override
	public void onReceiveDateFromServer(JSONObject json)
	{
		try
		{
			// Keys follow the select list: "1" is license_tag shown as the vehicle, "2" the
			// vehicle id, "13" the employee name and "14" the operator id. A missing key throws,
			// leaving this field and the later ones at their earlier values.
			setID(json.getString("0"));
			setVehi(json.getString("1"));
			setVehi_id((json.getString("2")));
			setTime(json.getString("3"));
			setInKm(json.getString("4"));
			setNextDate(json.getString("5"));
			setNextKm(json.getString("6"));
			setCost(json.getString("7"));
			setType(json.getString("8"));
			setAddr(json.getString("9"));
			setChecker(json.getString("10"));
			setImg(json.getString("11"));
			setState(json.getString("12"));
			setOperator(json.getString("13"));
			setOperator_id(json.getString("14"));
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<InputItem> getInputItems(GetImageHelper helper)
	{
		ArrayList<InputItem> items = new ArrayList<>();
		InputItem item;

		// Empty fields are passed as null, and each item carries its ITEMS ordinal so the change
		// listener can map an edit back to its field.
		item = new InputItem(InputItem.ItemType.Select, "选择车辆", true, null,
				"select license_tag,id_vehicle from vehicle_info where del=0", ITEMS.Vehi.ordinal(),
				getVehi().isEmpty() ? null : getVehi());
		// With no vehicle chosen yet, the data id is "-1".
		item.setDataID(getVehi_id().isEmpty() ? "-1" : getVehi_id());
		items.add(item);

		item = new InputItem(InputItem.ItemType.DateTime, "进保日期", true, null, null,
				ITEMS.InDate.ordinal(), getTime().isEmpty() ? null : getTime());
		items.add(item);

		item = new InputItem(InputItem.ItemType.Edit, "进保里程", true, "公里", "num",
				ITEMS.InKM.ordinal(), getInKm().isEmpty() ? null : getInKm());
		items.add(item);

		item = new InputItem(InputItem.ItemType.DateTime, "下次保养日期", true, null, null,
				ITEMS.NextDate.ordinal(), getNextDate().isEmpty() ? null : getNextDate());
		items.add(item);

		item = new InputItem(InputItem.ItemType.Edit, "间隔里程", true, "公里", "num",
				ITEMS.NextKM.ordinal(), getNextKm().isEmpty() ? null : getNextKm());
		items.add(item);

		item = new InputItem(InputItem.ItemType.Edit, "保养费用", true, "元", "deci",
				ITEMS.Cost.ordinal(), getCost().isEmpty() ? null : getCost());
		items.add(item);

		item = new InputItem(InputItem.ItemType.Edit, "保养类别", false, null, "text",
				ITEMS.Type.ordinal(), getType().isEmpty() ? null : getType());
		items.add(item);

		item = new InputItem(InputItem.ItemType.Edit, "保养单位", false, null, "text",
				ITEMS.Addr.ordinal(), getAddr().isEmpty() ? null : getAddr());
		items.add(item);

		item = new InputItem(InputItem.ItemType.Edit, "验收人", false, null, "text",
				ITEMS.Checker.ordinal(), getChecker().isEmpty() ? null : getChecker());
		items.add(item);

		// The recorder is display-only and gets -1 instead of an ITEMS ordinal, since no field is
		// updated from it.
		item = new InputItem(InputItem.ItemType.Show, "记录人", false, null, getOperator().isEmpty() ? null : getOperator(), -1);
		items.add(item);

		item = new InputItem(InputItem.ItemType.Image, "票据图片",
				helper, ITEMS.Image.ordinal(), !getImg().isEmpty() ? getImg() : null);
		items.add(item);

		item = new InputItem(InputItem.ItemType.Button, "保存", getSaveListener());
		items.add(item);
		return items;
	}

	@Override
	protected boolean checkInputParams()
	{
		// Checks run in order and stop at the first gap with a single toast. Type, address,
		// checker and image are not checked, so they may stay empty.
		if(getVehi().isEmpty() || getVehi_id().isEmpty())
		{
			showToast("请选择保养的车辆！");
			return false;
		} else if(getTime().isEmpty() || getInKm().isEmpty())
		{
			showToast("请选择或输入进保日期和里程！");
			return false;
		} else if(getNextDate().isEmpty())
		{
			showToast("请选择下次保养日期！");
			return false;
		} else if(getNextKm().isEmpty())
		{
			showToast("请输入保养间隔里程！");
			return false;
		} else if(getCost().isEmpty())
		{
			showToast("请输入本次保养的费用！");
			return false;
		}

		return true;
	}

	// Doubles single quotes so a value stays inside its quoted SQL literal
	private static String escapeSql(String value)
	{
		// Example: O'Neil becomes O''Neil; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public View.OnClickListener getSaveListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				if(checkInputParams())
				{
					String sql;

					if(mOriginID.isEmpty())
					{
						// Add takes 11 arguments; modify adds #3, the record id, and #4, a fixed
						// status text, for 13. #2 and #3 are left unquoted as numbers, and every
						// other value is quoted.
						sql = "exec addMaintain '%1','%2','%3','%4','%5','%6','%7','%8','%9','#1',#2";
					} else
					{
						sql = "exec modifyMaintain '%1','%2','%3','%4','%5','%6','%7','%8','%9','#1',#2,#3,'#4'";
					}
					sql = sql.replace("%1", escapeSql(getVehi_id()));
					sql = sql.replace("%2", escapeSql(getTime()));
					sql = sql.replace("%3", escapeSql(getInKm()));
					sql = sql.replace("%4", escapeSql(getNextDate()));
					sql = sql.replace("%5", escapeSql(getNextKm()));
					sql = sql.replace("%6", escapeSql(getCost()));
					sql = sql.replace("#1", escapeSql(getImg()));
					sql = sql.replace("#2", getOperator_id());
					if(!mOriginID.isEmpty())
					{
						sql = sql.replace("#3", mOriginID);
						sql = sql.replace("#4", "待审核");
					}
					// the typed texts go in last, so that no #n placeholder is looked for inside them
					sql = sql.replace("%7", escapeSql(getType()));
					sql = sql.replace("%8", escapeSql(getAddr()));
					sql = sql.replace("%9", escapeSql(getChecker()));

					// The runnable notifies the admin: a modify already knows its id in mOriginID,
					// while an add must first look up the id the server gave the new row.
					sendResultToServer(sql, view, new Runnable()
					{
						@Override
						public void run()
						{
							if(!mOriginID.isEmpty())
							{
								Notification.NotifyToAdmin(loginFragment.uname + "修改了保养登记记录，请及时审核", mOriginID, "maintian", "");
							} else
							{
								getAddIdAndNotify();
							}
						}
					});
				}
			}
		};
	}

	private void getAddIdAndNotify()
	{
		// Takes the highest id_mt among this operator's non-deleted rows as the record just added,
		// which holds while ids increase with each insert.
		ClientNetty.VehicleCommonQuery("select top 1 id_mt from maintain where del=0 and operator=" + getOperator_id() + " order by id_mt desc", new ClientNetty.CommonQueryResult()
		{
			@Override
			public void onResult(boolean success, JSONObject jsonObject)
			{
				// On a failed query or a missing row0, no notification is sent.
				if(success)
				{
					try
					{
						String id = jsonObject.getJSONObject("row0").getString("0");
						Notification.NotifyToAdmin(loginFragment.uname + "提交了保养登记，请及时审核", id, "maintian", "");
					} catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}


	@Override
	public ListItemAdapter.OnItemChangeListener getItemChangeListener()
	{
		return new ListItemAdapter.OnItemChangeListener()
		{
			@Override
			public void onChanged(int position, String text, String dataID)
			{
				// position is read as an ITEMS ordinal; a value outside 0 to 9 throws here.
				ITEMS item = ITEMS.values()[position];

				switch(item)
				{
					case Vehi:
						// The vehicle keeps both its shown plate text and its id, and the id is
						// what save sends as %1.
						setVehi(text);
						setVehi_id("" + dataID);
						break;
					case InDate:
						setTime(text);
						break;
					case InKM:
						setInKm(text);
						break;
					case NextDate:
						setNextDate(text);
						break;
					case NextKM:
						setNextKm(text);
						break;
					case Cost:
						setCost(text);
						break;
					case Type:
						setType(text);
						break;
					case Addr:
						setAddr(text);
						break;
					case Checker:
						setChecker(text);
						break;
					case Image:
						setImg(text);
						break;
				}
			}
		};
	}

	public String getInKm()
	{
		return inKm;
	}

	public void setInKm(String inKm)
	{
		this.inKm = inKm;
	}

	public String getNextDate()
	{
		return nextDate;
	}

	public void setNextDate(String nextDate)
	{
		this.nextDate = nextDate;
	}

	public String getNextKm()
	{
		return nextKm;
	}

	public void setNextKm(String nextKm)
	{
		this.nextKm = nextKm;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getAddr()
	{
		return addr;
	}

	public void setAddr(String addr)
	{
		this.addr = addr;
	}

	public String getChecker()
	{
		return checker;
	}

	public void setChecker(String checker)
	{
		this.checker = checker;
	}

	@Override
	public int describeContents()
	{
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Fields are written after the base class's fields and read back in the same order in
		// MaintainInfo(Parcel); changing one side alone shifts every later value.
		super.writeToParcel(dest, flags);

		dest.writeString(inKm);
		dest.writeString(nextDate);
		dest.writeString(nextKm);
		dest.writeString(type);
		dest.writeString(addr);
		dest.writeString(checker);
	}

	MaintainInfo(Parcel in)
	{
		super(in);

		inKm = in.readString();
		nextDate = in.readString();
		nextKm = in.readString();
		type = in.readString();
		addr = in.readString();
		checker = in.readString();
	}

	public static final Parcelable.Creator<MaintainInfo> CREATOR = new Parcelable.Creator<MaintainInfo>()
	{
		@Override
		public MaintainInfo createFromParcel(Parcel in)
		{
			return new MaintainInfo(in);
		}

		@Override
		public MaintainInfo[] newArray(int size)
		{
			return new MaintainInfo[size];
		}
	};

	/**
	 * The constant order fixes the ordinals used as form item ids, so reordering changes which
	 * field an edit updates.
	 */
	public enum ITEMS
	{
		Vehi,
		InDate,
		InKM,
		NextDate,
		NextKM,
		Cost,
		Type,
		Addr,
		Checker,
		Image
	}
}
