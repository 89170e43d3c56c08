/*
 * A login screen whose layout resource id comes from the fragment arguments. When the view is
 * built, saved credentials from the "Appinfo" preferences fill the fields and start a login at
 * once. onLoginClick sends the user and password as JSON through ClientNetty on a new thread while
 * an animation shrinks the input box and turns it into a progress indicator. The result callback
 * stores the returned profile both in preferences and in the public static fields, then opens
 * MainActivity and finishes the host activity, or it restores the inputs after two seconds. The
 * code relies on LoginActivity.m_context and LoginActivity.m_handler being set before it runs.
 */
package com.renmedex.vehimanagement;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class loginFragment extends Fragment {
    /**
     * -1 means no layout was given, so onCreateView falls back to the default Fragment view.
     */
    private int m_resID=-1;
    private Context m_context=null;
    public static final String RES_ID="res_id";
    /**
     * These profile values are public statics shared with the rest of the app, and the shown code
     * fills them only after a successful login.
     */
    public static String uname="";
    public static String pwd="";
    public static String phone="";
    public static String dept="";
    public static String privilege="";
    public static String id="";
    public static String head="";
    public static String pri_ch="";
    public static String dept_id="";

    private LinearLayout mName, mPsw;
    private View progress;
    private View mInputLayout;
    /**
     * mWidth becomes the end value of the margin animation in inputAnimator.
     */
    private float mWidth, mHeight;
    private EditText edit_user,edit_pwd;

    private TextView mBtnLogin;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        m_context=context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // getInt returns 0 when the key is absent, so a 0 argument keeps m_resID at -1.
        if(bundle.getInt(RES_ID)!=0){
            m_resID=bundle.getInt(RES_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(m_resID!=-1){
            View view=inflater.inflate(m_resID,container,false);
            initView(view);
            return view;
        }

        // Fragment's default onCreateView returns null, so in this case the fragment shows no
        // view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initView(View view){
        mBtnLogin=view.findViewById(R.id.btn_login);
        progress=view.findViewById(R.id.layout_progress);
        mInputLayout=view.findViewById(R.id.input_layout);
        mName=view.findViewById(R.id.input_layout_name);
        mPsw=view.findViewById(R.id.input_layout_psw);
        edit_user=view.findViewById(R.id.edit_user);
        edit_pwd=view.findViewById(R.id.edit_loginpwd);

        // Reads the keys that a successful login writes below, so automatic login only happens
        // after an earlier success, and only while both name and pwd are non-empty.
        SharedPreferences preferences=LoginActivity.m_context.getSharedPreferences("Appinfo",Context.MODE_PRIVATE);
        String username=preferences.getString("name","");
        String password=preferences.getString("pwd","");
        String cellphone=preferences.getString("phone","");
        if(username.isEmpty()||password.isEmpty()){
            return;
        }
        // The saved phone number, not the name, goes into the user field, and it is sent as
        // "user".
        edit_user.setText(cellphone);
        edit_pwd.setText(password);
        onLoginClick();
    }

    public void onLoginClick(){
        // If either field is empty, a toast is shown and the method returns before any animation
        // or network request.
        if(edit_user.getText().toString().isEmpty()||edit_pwd.getText().toString().isEmpty()){
            Toast.makeText(LoginActivity.m_context,"用户名或密码不能为空！",Toast.LENGTH_LONG).show();
            return;
        }
        // The size comes from the button's last measure pass; when this runs from initView the
        // view has not been laid out yet, so the width can be 0 and the margins then stay at 0.
        mWidth = mBtnLogin.getMeasuredWidth();
        mHeight = mBtnLogin.getMeasuredHeight();

        // The name and password rows are hidden for the whole request, and only recovery() makes
        // them visible again.
        mName.setVisibility(View.INVISIBLE);
        mPsw.setVisibility(View.INVISIBLE);

        inputAnimator(mInputLayout, mWidth, mHeight);

        try {
            JSONObject js=new JSONObject();
            js.put("user",edit_user.getText().toString());
            js.put("pwd",edit_pwd.getText().toString());
            // The role ordinal picks the kind of request; the callback reads isOk, obj and
            // strError, which the code uses as members of ResultRunnable.
            ClientNetty cNetty=new ClientNetty(js, Common.Role.VehicleLogin.ordinal(), LoginActivity.m_handler, new ClientNetty.ResultRunnable() {
                @Override
                public void run() {
                    boolean result=false;

                    // There are three outcomes: a transport failure shows strError, a false
                    // "result" shows the server's "error" text, and a true result stores the
                    // profile.
                    if(isOk==true){
                        try{
                            if(obj.getBoolean("result")==true){
                                result=true;
                                // These keys are read back by initView for automatic login and by
                                // meinfoFragment, and the logout button there clears them all.
                                SharedPreferences preferences=LoginActivity.m_context.getSharedPreferences("Appinfo",Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor=preferences.edit();
                                editor.putString("name",obj.getString("name"));
                                editor.putString("dept",obj.getString("dept"));
                                editor.putString("pwd",obj.getString("pwd"));
                                editor.putString("privilege",obj.getString("privilege"));
                                editor.putString("phone",obj.getString("phone"));
                                editor.putString("id",obj.getString("id"));
                                editor.putString("head",obj.getString("head"));
                                editor.putString("pri_ch",obj.getString("pri_ch"));
                                editor.putString("dept_id",obj.getString("dept_id"));
                                // commit writes synchronously, so the values are stored before
                                // MainActivity is started.
                                editor.commit();

                                // The same values are copied into the static fields so other
                                // classes can read them without opening preferences.
                                uname=obj.getString("name");
                                dept=obj.getString("dept");
                                pwd=obj.getString("pwd");
                                privilege=obj.getString("privilege");
                                phone=obj.getString("phone");
                                id=obj.getString("id");
                                head=obj.getString("head");
                                pri_ch=obj.getString("pri_ch");
                                dept_id=obj.getString("dept_id");
                            }else{
                                LoginActivity.showToast(obj.getString("error"));
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }else{
                        LoginActivity.showToast(strError);
                    }
                    // new Handler() binds to the looper of the thread running this callback; a
                    // success moves on after 5 ms, while a failure keeps the progress indicator
                    // for 2000 ms before restoring the inputs.
                    if(result==true){
                        // 登录成功，稍后转到主页面
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.m_context, MainActivity.class);
                                loginFragment.this.startActivity(intent);
                                ((Activity)LoginActivity.m_context).finish();
                            }
                        }, 5);
                    }else{
                        // 登录失败，稍后恢复输入界面
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                recovery();
                            }
                        }, 2000);
                    }
                }
            });
            // ClientNetty runs on its own thread, so the network exchange does not block the UI
            // thread that started the animation.
            Thread thread=new Thread(cNetty);
            thread.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // 输入框的动画效果
    private void inputAnimator(final View view, float w, float h) {
        // AnimatorSet实现动画的组合，可把动画效果作为一个整体进行设置
        AnimatorSet set=new AnimatorSet();

        // ValueAnimator实现属性的改变
        ValueAnimator animator = ValueAnimator.ofFloat(0, w);
        // On each frame both side margins are set to the animated value, which goes from 0 to w
        // and squeezes the input box from both sides.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // 通过getLayoutParams()方法获得控件的布局参数
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // 对控件的左边距进行赋值
                params.leftMargin = (int) value;
                // 对控件的右边距进行赋值
                params.rightMargin = (int) value;
                // 重新设置进布局参数
                view.setLayoutParams(params);
            }
        });

        // This animates mInputLayout rather than the view parameter; the only caller passes that
        // same view.
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(mInputLayout,
                "scaleX", 1f, 0.5f);

        set.setDuration(1000);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.playTogether(animator, animator2);
        // The listener is added after start(), and it still gets onAnimationEnd because the end
        // comes on a later frame.
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {

            }
            public void onAnimationRepeat(Animator animation) {

            }
            // After 1000 ms the progress view appears and grows, and the shrunken input box is
            // hidden.
            public void onAnimationEnd(Animator animation) {
                progress.setVisibility(View.VISIBLE);
                progressAnimator(progress);
                mInputLayout.setVisibility(View.INVISIBLE);

            }

            public void onAnimationCancel(Animator animation) {

            }
        });
    }

    // 出现进度盘
    private void progressAnimator(final View view) {
        // The progress view grows from half to full size on both axes over 1000 ms, with the
        // overshoot coming from JellyInterpolator.
        PropertyValuesHolder animator = PropertyValuesHolder.ofFloat("scaleX",
                0.5f, 1f);
        PropertyValuesHolder animator2 = PropertyValuesHolder.ofFloat("scaleY",
                0.5f, 1f);
        ObjectAnimator animator3 = ObjectAnimator.ofPropertyValuesHolder(view,
                animator, animator2);
        animator3.setDuration(1000);
        animator3.setInterpolator(new JellyInterpolator());
        animator3.start();

    }

    // 恢复初始状态
    private void recovery() {
        // Undoes the login animation: the progress view is hidden, the rows are shown, the margins
        // go back to 0, and scaleX goes from 0.5 back to 1 over 500 ms.
        progress.setVisibility(View.GONE);
        mInputLayout.setVisibility(View.VISIBLE);
        mName.setVisibility(View.VISIBLE);
        mPsw.setVisibility(View.VISIBLE);

        // 获得控件的布局属性值
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mInputLayout.getLayoutParams();
        params.leftMargin = 0;
        params.rightMargin = 0;
        mInputLayout.setLayoutParams(params);

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(mInputLayout,
                "scaleX", 0.5f, 1f);
        // 动画时间
        animator2.setDuration(500);
        // 设置插值器
        animator2.setInterpolator(new AccelerateDecelerateInterpolator());
        // 开始动画
        animator2.start();
    }

    // 模拟心跳的动画效果
    class JellyInterpolator extends LinearInterpolator {
        /**
         * factor is the length of one oscillation as a share of the animation: 0.15 gives about
         * 6.7 swings.
         */
        private float factor;

        public JellyInterpolator() {
            factor = 0.15f;
        }

        @Override
        public float getInterpolation(float input) {
            // Computes 2^(-10t)·sin((t−factor/4)·2π/factor)+1. At t=0 the sine is sin(−π/2)=−1, so
            // the result is 0; at t=1 the decay term is about 0.001, so the result settles near 1
            // after shrinking overshoots.
            return (float) (Math.pow(2, -10 * input)
                    * Math.sin((input - factor / 4) * (2 * Math.PI) / factor) + 1);
        }
    }

}
