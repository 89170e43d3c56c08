/*
 * Shows a search header with two labelled fields, each filled by tapping its area to open a picker
 * built from a query in the fragment arguments. Picking an entry stores its id, then writes its
 * text into the field. That text change fires the field's watcher, which passes the text and the
 * stored id to the OnSearchParamsChanged listener given at construction. Each field keeps its own
 * id, so every callback carries the id of the last pick for that field.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchingHeadFragment extends Fragment {
    public SearchingHeadFragment()    // made again by the framework on a restore; its screen puts one with a listener in its place
    {
    }
    /**
     * The hosting screen uses this constructor to wire in the listener; the no-argument
     * constructor leaves mChangeListener null, which is why each watcher checks it before calling.
     */
    SearchingHeadFragment(OnSearchParamsChanged onChangedListener)
    {
       mChangeListener = onChangedListener;
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.searching_head, container, false);
        initiView(v);
        return v;
    }

    private OnSearchParamsChanged mChangeListener;
    /**
     * Id of the last entry picked for the first field; it is 0 until a pick happens and is kept
     * even if the user later types over the text.
     */
    private int mID1;
    /**
     * Same as mID1, for the second field.
     */
    private int mID2;
    private  void initiView(final View v)
    {
        // Expects arguments holding title1, title2, SQL1 and SQL2. A missing title keeps the
        // layout's own label, and a missing or empty query makes that area ignore taps.
        Bundle args = getArguments();
        String title1 = args.getString("title1");
        String title2 = args.getString("title2");
        final String strSql1 = args.getString("SQL1");
        final String strSql2 = args.getString("SQL2");

        if(title1 != null)
            ((TextView)v.findViewById(R.id.search_head_label1)).setText(title1);
        if(title2 != null)
            ((TextView)v.findViewById(R.id.search_head_label2)).setText(title2);

        final TextView textContent1 = (TextView)v.findViewById(R.id.search_head_content1);
        if(textContent1 != null)
        textContent1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                 // Runs on every edit, whether typed or set by a pick, so the listener sees each
                 // change together with whatever id was last picked for this field.
                 if(mChangeListener != null)
                     mChangeListener.onFristParamChanged(s.toString(),mID1);
            }
        });
        final TextView textContent2 = (TextView)v.findViewById(R.id.search_head_content2);
        if(textContent2 != null)
        textContent2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(mChangeListener != null)
                    mChangeListener.onSecondParamChanged(s.toString(),mID2);
            }
        });

        LinearLayout selectArea1 = (LinearLayout)v.findViewById(R.id.search_head_selectArea1);
        selectArea1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // With no query there is nothing to pick from, so the tap is ignored.
                    if(strSql1 == null || strSql1.isEmpty())
                        return;

                    // Order matters here: mID1 is updated before setText, because setText triggers
                    // the watcher above, which reads mID1 and reports it with the new text.
                    PopupSelectDlg.OnSelectedRun run = new PopupSelectDlg.OnSelectedRun(){
                        @Override
                        public void run() {
                            getDlg().cancel();
                            mID1 = getId();
                            textContent1.setText(getStrText());
                        }
                    };
                    PopupSelectDlg.Popup(getActivity(),strSql1,run,"全部");
            }
        });
        LinearLayout selectArea2 = (LinearLayout)v.findViewById(R.id.search_head_selectArea2);
        selectArea2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(strSql2 == null || strSql2.isEmpty())
                    return;

                // Mirrors the first area, but writes mID2 and the second field.
                PopupSelectDlg.OnSelectedRun run = new PopupSelectDlg.OnSelectedRun(){
                    @Override
                    public void run() {
                        getDlg().cancel();
                        mID2 = getId();
                        textContent2.setText(getStrText());
                    }
                };
                PopupSelectDlg.Popup(getActivity(),strSql2,run,"全部");
            }
        });
    }

    /**
     * Callbacks for edits to either field; param is the field's current text and ID is the id from
     * that field's last pick.
     */
    public interface OnSearchParamsChanged
    {
        void onFristParamChanged(String param,int ID);
        void onSecondParamChanged(String param,int ID);
    }
}
