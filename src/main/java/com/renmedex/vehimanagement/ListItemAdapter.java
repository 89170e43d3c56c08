/*
 * Builds each row of a data-entry form from an InputItem, choosing an editor by the item's type,
 * and writes what the user enters back into that item and to one OnItemChangeListener. getView
 * inflates the row layout, fills in the label, unit and required mark, and puts the editor from
 * makeEdit, makeTime, makeImage, makeSex or an inline case into the row's value frame. Each item
 * keeps its latest editor as its content view, and asynchronous results such as a downloaded image
 * are applied through that view rather than the one first built. Select rows open PopupSelectDlg,
 * auto-complete rows query the server through ClientNetty, and image rows upload through
 * JSonTransmitImage.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renmedex.vehimanagement.datepicker.DateFormatUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

// The form list: one row per InputItem, drawn by its type. What the user enters goes into the item (text, dataID)
// and to the listener. Rows are made anew for each getView, from the item, so recycling cannot mix them up.
public class ListItemAdapter extends ArrayAdapter<InputItem> {

    /**
     * dataId is "-1" for values typed or picked directly; select and auto-complete choices pass
     * the chosen row's id as a string.
     */
    public interface OnItemChangeListener {
        void onChanged(int itemId, String value, String dataId);
    }

    private int mResource;
    private String mTitle;
    private OnItemChangeListener mListener;

    /**
     * The row layout must hold list_item_text, list_item_unit, list_item_must and a FrameLayout
     * with the id list_item_value.
     */
    public ListItemAdapter(Context context, int resource, String title, OnItemChangeListener listener, GetImageHelper helper) {
        super(context, resource);
        mResource = resource;
        mTitle = title;
        mListener = listener;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final InputItem item = getItem(position);
        final Context ctx = getContext();
        // Extend holds the height in dp, so "10" at density 2 gives a 20 px strip; a non-numeric
        // extend throws NumberFormatException.
        if (item.getType() == InputItem.ItemType.Divider) {
            View divider = new View(ctx);
            divider.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    (int) (Integer.parseInt(item.getExtend()) * ctx.getResources().getDisplayMetrics().density)));
            return divider;
        }
        View row = LayoutInflater.from(ctx).inflate(mResource, parent, false);
        TextView label = (TextView) row.findViewById(R.id.list_item_text);
        TextView unit = (TextView) row.findViewById(R.id.list_item_unit);
        label.setText(item.getLable());
        row.findViewById(R.id.list_item_must).setVisibility(item.isCompulsively() ? View.VISIBLE : View.GONE);
        // An empty unit leaves the unit view as the layout sets it.
        if (!TextUtils.isEmpty(item.getUnit())) {
            unit.setText(item.getUnit());
            unit.setVisibility(View.VISIBLE);
        }
        View value;
        switch (item.getType()) {
            case Edit:
            case Remark:
            case AutoComplete:
                value = makeEdit(item);
                break;
            case Select:
            case Show: {
                final TextView text = new TextView(ctx);
                // a re-made row keeps what the screen wrote into the old one, until the item's value changes
                String shown = item.getType() == InputItem.ItemType.Show ? item.getExtend() : item.getText();
                View old = item.getContentView();
                text.setText(old instanceof TextView && TextUtils.equals(shown, (CharSequence) old.getTag()) ? ((TextView) old).getText() : shown);
                // The tag records the item value that this view was built from, which the check
                // above compares against.
                text.setTag(shown);
                if (item.getType() == InputItem.ItemType.Select) {
                    text.setHint("请选择");
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupSelectDlg.Popup(ctx, item.getExtend(), new PopupSelectDlg.OnSelectedRun() {
                                @Override
                                public void run() {
                                    // The item is updated before the view, so a later rebuild of
                                    // the row shows the choice. The tag follows the text so that
                                    // the rebuild keeps it.
                                    getDlg().cancel();
                                    item.setText(getStrText());
                                    item.setDataID("" + getId());
                                    text.setText(getStrText());
                                    text.setTag(getStrText());
                                    mListener.onChanged(item.getItemId(), getStrText(), "" + getId());
                                }
                            }, null);
                        }
                    });
                }
                value = text;
                break;
            }
            case Time:
            case DateTime:
                value = makeTime(item);
                break;
            case Comment:
                // A comment row puts its extend in the label at 13sp and has no value view.
                label.setText(item.getExtend());
                label.setTextSize(13);
                value = null;
                break;
            case Image:
                value = makeImage(item);
                break;
            case Button:
                Button button = new Button(ctx);
                button.setText(item.getLable());
                button.setOnClickListener(item.getOnClieck());
                // The button carries the label itself and the item's click listener, so the row
                // label is hidden.
                label.setVisibility(View.GONE);
                value = button;
                break;
            case Sex:
                value = makeSex(item);
                break;
            case Switch:
                Switch sw = new Switch(ctx);
                // Only the exact text "true" turns the switch on; null or anything else leaves it
                // off. Changes are stored as "true" or "false".
                sw.setChecked("true".equals(item.getText()));
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton b, boolean checked) {
                        item.setText("" + checked);
                        mListener.onChanged(item.getItemId(), "" + checked, "-1");
                    }
                });
                value = sw;
                break;
            default:
                value = null;
        }
        // Comment rows and unknown types add nothing to the value frame.
        if (value != null)
            ((FrameLayout) row.findViewById(R.id.list_item_value)).addView(value);
        // a date-time or switch row, when first made, reports the value it shows: the screens take it as chosen
        if (item.getContentView() == null && item.getText() != null && (value instanceof Switch || item.getType() == InputItem.ItemType.DateTime))
            mListener.onChanged(item.getItemId(), item.getText(), "-1");
        // The content view is replaced on every rebuild, so later callbacks that go through the
        // item reach the view now on screen. For the same reason, the null check above fires only
        // on the first build.
        item.setContentView(value);
        return row;
    }

    // Edit ("text" and "num" as typed, "deci" a decimal), Remark (several lines) and AutoComplete ("text", or an SQL giving name and id)
    private View makeEdit(final InputItem item) {
        boolean suggest = item.getType() == InputItem.ItemType.AutoComplete && !"text".equals(item.getExtend());
        // Only the AutoComplete type gets an AutoCompleteTextView, which the cast in the suggest
        // branch relies on.
        final EditText edit = item.getType() == InputItem.ItemType.AutoComplete ? new AutoCompleteTextView(getContext()) : new EditText(getContext());
        if (item.getType() == InputItem.ItemType.Remark) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            edit.setMinLines(3);
            edit.setGravity(Gravity.TOP);
        } else if ("deci".equals(item.getExtend())) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // The text is filled in before the watcher is added, so showing the stored value does not
        // report a change.
        edit.setText(item.getText());
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit updates the item and reports with id "-1". Picking a suggestion
                // replaces the text, so the name is reported this way first and then again with
                // its id.
                item.setText(s.toString());
                mListener.onChanged(item.getItemId(), s.toString(), "-1");
            }
        });
        if (suggest) {
            // Maps each suggested name to its id; a repeated name keeps the last id while the list
            // shows it twice.
            final Map<String, String> ids = new HashMap<>();
            final ArrayAdapter<String> names = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line);
            ClientNetty.VehicleCommonQuery(item.getExtend(), new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean ok, JSONObject json) {
                    // Runs on the main thread. Rows come as row0, row1 and so on, each with the
                    // name under "0" and the id under "1", and reading stops at the first missing
                    // index. So row0 and row1 without row2 give two suggestions, and a failed
                    // query adds none.
                    for (int i = 0; ok && json.has("row" + i); i++) {
                        JSONObject row = json.optJSONObject("row" + i);
                        ids.put(row.optString("0"), row.optString("1"));
                        names.add(row.optString("0"));
                    }
                }
            });
            AutoCompleteTextView auto = (AutoCompleteTextView) edit;
            auto.setAdapter(names);
            // Suggestions appear from the first typed character.
            auto.setThreshold(1);
            auto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String name = (String) parent.getItemAtPosition(position);
                    item.setDataID(ids.get(name));
                    mListener.onChanged(item.getItemId(), name, ids.get(name));
                }
            });
        }
        return edit;
    }

    // Time: a date "yyyy-MM-dd"; DateTime: a date, then a time, "yyyy-MM-dd HH:mm"
    private View makeTime(final InputItem item) {
        // withTime picks both the parse pattern and whether a time dialog follows the date.
        final boolean withTime = item.getType() == InputItem.ItemType.DateTime;
        final TextView text = new TextView(getContext());
        text.setText(item.getText());
        text.setHint("请选择");
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar cal = Calendar.getInstance();
                try {
                    // The pattern follows the row type, so a DateTime text without a time part
                    // fails to parse and is treated like an empty one.
                    cal.setTime(new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.CHINA).parse(item.getText()));
                } catch (Exception e) {
                    // nothing chosen yet: start from now
                }
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Months are zero-based here, as in the picker; hour and minute stay as
                        // parsed, or as now, until the time dialog sets them.
                        cal.set(year, month, day);
                        if (!withTime) {
                            setTime(item, text, DateFormatUtils.long2Str(cal.getTimeInMillis(), false));
                            return;
                        }
                        // The time dialog opens only after a date is set, in 24-hour mode at the
                        // calendar's time. Cancelling it stores nothing, not even the date.
                        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                cal.set(Calendar.HOUR_OF_DAY, hour);
                                cal.set(Calendar.MINUTE, minute);
                                setTime(item, text, DateFormatUtils.long2Str(cal.getTimeInMillis(), true));
                            }
                        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        return text;
    }

    /**
     * Shared final step of both pickers: it updates the item, then the view, then the listener.
     */
    private void setTime(InputItem item, TextView text, String time) {
        item.setText(time);
        text.setText(time);
        mListener.onChanged(item.getItemId(), time, "-1");
    }

    // the image stored on the server under the item's text; a tap takes a new one through the item's helper,
    // uploads it, and reports the server's name for it
    private View makeImage(final InputItem item) {
        // An 80 dp square; at density 3 that is 240 px.
        int size = (int) (80 * getContext().getResources().getDisplayMetrics().density);
        ImageView image = new ImageView(getContext());
        image.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(0xFFDDDDDD);
        if (!TextUtils.isEmpty(item.getText())) {
            // The download result goes to the item's current content view, because the row may
            // have been rebuilt before it arrives. A failed download leaves the grey box.
            JSonTransmitImage.GetImageFromServer(item.getText(), new JSonTransmitImage.onDownImageResult() {
                @Override
                public void downResult(boolean ok, Bitmap bmp) {
                    if (ok && item.getContentView() instanceof ImageView)
                        ((ImageView) item.getContentView()).setImageBitmap(bmp);
                }
            });
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an Activity and the item must carry a helper, or this tap
                // throws.
                item.getImageHelper().popupGetImageDlg((Activity) getContext(), new GetImageHelper.onTakeImageResult() {
                    @Override
                    public void getImageResult(final File imageFile) {
                        JSonTransmitImage.UpdateImageFileToServer(imageFile, new JSonTransmitImage.onUpdateImageResult() {
                            @Override
                            public void updateResult(boolean ok, String name) {
                                // A failed upload leaves the item, the view and the listener
                                // untouched.
                                if (!ok)
                                    return;
                                item.setText(name);
                                ((ImageView) item.getContentView()).setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                                mListener.onChanged(item.getItemId(), name, "-1");
                            }
                        });
                    }
                });
            }
        });
        return image;
    }

    private View makeSex(final InputItem item) {
        RadioGroup group = new RadioGroup(getContext());
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (String sex : new String[]{"男", "女"}) {
            RadioButton button = new RadioButton(getContext());
            button.setText(sex);
            group.addView(button);
            // The stored text checks the matching button, and a text matching neither checks none.
            // The listener is attached afterwards, so this does not report a change.
            button.setChecked(sex.equals(item.getText()));
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String sex = ((RadioButton) group.findViewById(checkedId)).getText().toString();
                item.setText(sex);
                mListener.onChanged(item.getItemId(), sex, "-1");
            }
        });
        return group;
    }
}
