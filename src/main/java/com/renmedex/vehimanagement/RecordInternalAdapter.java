/*
 * Binds RecordInfo rows into a RecyclerView. Each row gets one child view per label/content pair,
 * a state text coloured by the RecordBehavior, an optional photo fetched with JSonTransmitImage,
 * and a button area filled by the behaviour. The first bind of a holder inflates the child views,
 * and later binds of a reused holder overwrite them by index. The context must be an Activity,
 * because the inflater used on first bind is taken from it.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

class RecordInternalAdapter extends BaseQuickAdapter<RecordInfo,BaseViewHolder> {

    private Handler handler = new Handler();
    private LayoutInflater mInflater = null;
    RecordBehavior mBehavior;

    RecordInternalAdapter(Context context,RecordBehavior behavior,int layoutResId, List<RecordInfo> data){
        super(layoutResId, data);

        // Sets the adapter's inherited mContext; with any other context mInflater stays null.
        if(context != null && context instanceof Activity){
            this.mContext = context;
            mInflater = ((Activity)mContext).getLayoutInflater();
        }

        mBehavior = behavior;
    }

    /**
     * Empties the adapter's own list in place and redraws.
     */
    public void ClearData(){
        getData().clear();
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder holder, final RecordInfo item) {

        LinearLayout layout = holder.getConvertView().findViewById(R.id.base_recycler_linear);
        TextView stateView = holder.getConvertView().findViewById(R.id.base_recycler_state);
        LinearLayout btnArea = holder.getConvertView().findViewById(R.id.base_recycler_btnArea);

        // An empty layout means this holder has not been bound before.
        if(layout.getChildCount() == 0){
            for(int i = 0;i < item.itemCount(); i++){

                // Inflated with no parent and added to the row below.
                View view = mInflater.inflate(R.layout.base_recycler_item_child,null);

                TextView lable = view.findViewById(R.id.child_item_text1);
                lable.setText(item.getLable(i));
                TextView datas = view.findViewById(R.id.child_item_text2);
                datas.setText(item.getContent(i));

                layout.addView(view);
            }

            if(item.getStrState() != null && !item.getStrState().isEmpty()){
                stateView.setText(item.getStrState());
                // A -1 from the behaviour means no colour for this state, so the text keeps its
                // current colour.
                int nColor = mBehavior.queryStateColor(item.getStrState());
                if(nColor != -1){
                    stateView.setTextColor(mBehavior.queryStateColor(item.getStrState()));
                }
            }

            if(item.getImage() != null && !item.getImage().isEmpty()){

                final ImageView imageView = holder.getView(R.id.base_recycler_image);

                // The download is asynchronous; the image view is shown only after a successful
                // result.
                JSonTransmitImage.GetImageFromServer(item.getImage(), new JSonTransmitImage.onDownImageResult() {
                    @Override
                    public void downResult(boolean success, final Bitmap bitmap) {
                        if(success){
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(bitmap);
                            // 设置预览照片
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ImagePreviewActivity.class);
                                    // The bitmap is handed over statically before the preview
                                    // activity starts, so it is in place when that screen opens.
                                    ImagePreviewActivity.setBitmap(bitmap);
                                    mContext.startActivity(intent);
                                }
                            });
                        }
                    }
                });
            }

            mBehavior.queryRecordtButton(btnArea,item.getSourceData());

        }
        else{
            // Reuses the children made on the first bind, so it relies on each record having at
            // least as many pairs as this holder already shows.
            for(int i = 0;i < item.itemCount(); i++){

                View view = layout.getChildAt(i);

                TextView lable = view.findViewById(R.id.child_item_text1);
                lable.setText(item.getLable(i));
                TextView datas = view.findViewById(R.id.child_item_text2);
                datas.setText(item.getContent(i));
            }

            if(item.getStrState() != null && !item.getStrState().isEmpty()){
                stateView.setText(item.getStrState());
                int nColor = mBehavior.queryStateColor(item.getStrState());
                if(nColor != -1){
                    stateView.setTextColor(mBehavior.queryStateColor(item.getStrState()));
                }
            }
            else{
                // Clears the previous record's state text when this record has none.
                stateView.setText("");
            }

            // Hidden first so a reused row does not keep the previous record's photo while this
            // one loads or has none.
            holder.getView(R.id.base_recycler_image).setVisibility(View.GONE);
            if(item.getImage() != null && !item.getImage().isEmpty()){

                final ImageView imageView = holder.getView(R.id.base_recycler_image);

                JSonTransmitImage.GetImageFromServer(item.getImage(), new JSonTransmitImage.onDownImageResult() {
                    @Override
                    public void downResult(boolean success, final Bitmap bitmap) {
                        if(success){
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(bitmap);
                            // 预览的是这一条记录的照片
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ImagePreviewActivity.setBitmap(bitmap);
                                    mContext.startActivity(new Intent(mContext, ImagePreviewActivity.class));
                                }
                            });
                        }
                    }
                });
            }

            // Run on every bind, like the first-bind branch, so the behaviour can rebuild the
            // button area for this record.
            mBehavior.queryRecordtButton(btnArea,item.getSourceData());
        }
    }
}
