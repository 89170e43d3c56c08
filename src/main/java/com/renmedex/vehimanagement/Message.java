/*
 * Models one notification message row and holds static helpers around it. getNextPage loads
 * messages page by page into a list adapter, fillImageView shows a sender image from a file cache
 * or the server, and UpdateUnReadMessage counts unread messages and sets the launcher badge
 * through setBadgeNum. The page counter mPage is shared by all callers: each load advances it and
 * resetPageManager sets it back to 1. The preferences mSp and mEditor are created by the first
 * fillImageView call that needs them.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Message
{
	private static SharedPreferences mSp;
	private static SharedPreferences.Editor mEditor;
	private static ClientNetty.PageQueryManager mPageManager = new ClientNetty.PageQueryManager("", 10, 0, "");
	private static int mPage = 1;
	private static boolean mIsSupportedBade = true;

	private String time = "";
	private String ID = "";
	private String Msg = "";
	private String type = "";
	private String itemID = "";
	private String activity = "";
	private String phone = "";
	private String pri = "";
	private String image = "";
	private String name = "";
	private String bread = "";

	public static void resetPageManager()
	{
		// Call before reloading a list, or the next load continues from the last page reached.
		mPage = 1;
	}

	public static void FilteringData(JSONObject jsonObject)
	{
		try
		{
			for(int i = 0; i < jsonObject.length(); ++i)
			{
				// Each key from "0" up to length-1 is read in turn. A value shaped like
				// yyyy-MM-ddTHH:mm:ss.SSS is cut to its first 19 characters with T made a space,
				// giving yyyy-MM-dd HH:mm:ss. A missing numeric key throws and ends the pass,
				// leaving later values unchanged.
				if(jsonObject.getString("" + i).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}"))
				{
					String time = jsonObject.getString("" + i).replace("T", " ").substring(0, 19);
					jsonObject.put("" + i, time);
				}
			}
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	private static String getNextPage()
	{
		// Dispatcher and admin read messages for receiver -1, everyone else for their own id.
		// Example: a user with id 7 on the first call gets "exec pageMsg 7,1" and mPage becomes 2,
		// so the next call asks for page 2.
		String sql = "exec pageMsg %1,%2";
		sql = sql.replace("%2", "" + mPage);
		if(loginFragment.privilege.compareToIgnoreCase("dispatcher") == 0
				|| loginFragment.privilege.compareToIgnoreCase("admin") == 0)
		{
			sql = sql.replace("%1", "-1");
		} else
		{
			sql = sql.replace("%1", "" + loginFragment.id);
		}

		++mPage;
		return sql;
	}

	public static void getNextPage(final BaseQuickAdapter<Message, BaseViewHolder> baseQuickAdapter, final Runnable run)
	{
		// The handler binds to the calling thread's looper, so run is posted back to that thread
		// after each reply, whether the load worked or not.
		final Handler handler = new Handler();
		ClientNetty.VehicleCommonQuery(getNextPage(), new ClientNetty.CommonQueryResult()
		{
			@Override
			public void onResult(boolean isConn, JSONObject jsonObject)
			{
				if(isConn)
				{
					try
					{
						// The row count is the key count less two, so the reply is taken to carry
						// two entries besides row0 upward; column "0" is not read.
						for(int i = 0; i < jsonObject.length() - 2; ++i)
						{
							Message message = new Message();
							JSONObject msgObj = jsonObject.getJSONObject("row" + i);
							FilteringData(msgObj);

							message.setTime(msgObj.getString("1"));
							message.setID(msgObj.getString("2"));
							message.setMsg(msgObj.getString("3"));
							message.setType(msgObj.getString("4"));
							message.setItemID(msgObj.getString("5"));
							message.setActivity(msgObj.getString("6"));
							message.setPhone(msgObj.getString("7"));
							message.setPri(msgObj.getString("8"));
							message.setImage(msgObj.getString("9"));
							message.setName(msgObj.getString("10"));
							message.setBread(msgObj.getString("11"));

							baseQuickAdapter.addData(message);
							baseQuickAdapter.notifyDataSetChanged();
						}
					} catch(JSONException e)
					{
						e.printStackTrace();
					}
					// A parse error stops adding rows but still ends the load as complete, keeping
					// the rows already added; only a failed query ends loading for good.
					baseQuickAdapter.loadMoreComplete();
				} else
				{
					baseQuickAdapter.loadMoreEnd();
				}
				handler.post(run);
			}
		});
	}

	public void fillImageView(final ImageView imageView, final Context context)
	{
		// The tag marks which image this view now wants, so a late download for a view reused by
		// another message is not drawn into it.
		imageView.setTag(image);
		if(image.isEmpty())
		{
			imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.head));
			return;
		}
		if(mSp == null) mSp = context.getSharedPreferences("AppImages", Context.MODE_PRIVATE);
		if(mEditor == null) mEditor = context.getSharedPreferences("AppImages", Context.MODE_PRIVATE).edit();

		// AppImages maps an image name to a saved file path; a recorded path whose file is gone
		// falls through to a new download.
		if(!mSp.getString(image, "").isEmpty() && new File(mSp.getString(image, "")).exists())
		{
			imageView.setImageBitmap(BitmapFactory.decodeFile(mSp.getString(image, "")));
		} else
		{
			JSonTransmitImage.GetImageFromServer(image, new JSonTransmitImage.onDownImageResult()
			{
				@Override
				public void downResult(boolean isConn, Bitmap bitmap)
				{
					if(isConn)
					{
						if(image.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
						// The file is stored under the external cache directory and its path
						// recorded, so later calls load it from disk instead of the server.
						String fileName = context.getExternalCacheDir().getAbsolutePath() + image;
						try
						{
							File file = new File(fileName);
							FileOutputStream fos = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.flush();
							fos.close();
							mEditor.putString(image, fileName).commit();
						} catch(Exception e)
						{
							e.printStackTrace();
						}
					} else if(image.equals(imageView.getTag()))
					{
						imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.head));
					}
				}
			});
		}
	}

	public static void UpdateUnReadMessage(final Context context, final TextView tv)
	{
		String Sql;

		// Users with either of these role names count messages for the shared receiver -1;
		// everyone else counts their own.
		if(loginFragment.pri_ch.compareToIgnoreCase("车辆调派员") == 0
				|| loginFragment.pri_ch.compareToIgnoreCase("系统管理员") == 0)
		{
			Sql = "select count(id_msg)  from msg where del=0 and bread=0 and  receiver=" + "-1";
		} else
		{
			Sql = "select count(id_msg)  from msg where del=0 and bread=0 and  receiver=" + loginFragment.id;
		}

		ClientNetty.VehicleCommonQuery(Sql, new ClientNetty.CommonQueryResult()
		{
			@Override
			public void onResult(boolean isConn, JSONObject result)
			{
				if(isConn)
				{
					try
					{
						// The count comes from row0, column "0". A null tv skips the text, but the
						// badge is still set.
						long count = Long.parseLong(result.getJSONObject("row0").getString("0"));
						if(tv != null) tv.setText("您有" + count + "条未读消息");
						setBadgeNum(context, (int) count);
					} catch(JSONException e)
					{
						e.printStackTrace();
					}
				} else
				{
					// A failed query shows the no-messages text and clears the badge.
					if(tv != null) tv.setText("暂无新的提醒消息！");
					setBadgeNum(context, 0);
				}
			}
		});
	}

	public static void setBadgeNum(Context context, int num)
	{
		try
		{
			// Package, activity class and count are handed to the launcher badge provider at the
			// URI below. Any exception from the call only clears mIsSupportedBade and is otherwise
			// swallowed.
			Bundle bunlde = new Bundle();
			bunlde.putString("package", "com.renmedex.vehimanagement"); // 包名
			bunlde.putString("class", "com.renmedex.vehimanagement.LoginActivity");
			bunlde.putInt("badgenumber", num);
			context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
					"change_badge", null, bunlde);
		} catch(Exception e)
		{
			mIsSupportedBade = false;
		}
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}

	public String getMsg()
	{
		return Msg;
	}

	public void setMsg(String msg)
	{
		Msg = msg;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getItemID()
	{
		return itemID;
	}

	public void setItemID(String itemID)
	{
		this.itemID = itemID;
	}

	public String getActivity()
	{
		return activity;
	}

	public void setActivity(String activity)
	{
		this.activity = activity;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getPri()
	{
		return pri;
	}

	public void setPri(String pri)
	{
		this.pri = pri;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getBread()
	{
		return bread;
	}

	public void setBread(String bread)
	{
		this.bread = bread;
	}
}
