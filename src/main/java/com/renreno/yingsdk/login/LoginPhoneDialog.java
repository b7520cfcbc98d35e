/*
 * Runs a phone-number login dialog that is built entirely from resource names looked up at
 * runtime. All buttons share one click listener. The login button checks the typed phone and
 * password against SdkConstant patterns, then starts networkTask on a new thread. networkTask
 * sends a signed GET request, parses the JSON reply and either saves the session through YingSP
 * and reports to YingSDK, or sends a message to pHandler so it can show a toast. Earlier accounts
 * are kept as a User list in SharedPreferences under "YingAccountSp"/"phonesp" and appear in a
 * popup ListView through myAdapter. onCreate must run before refresh, showAccountList or any
 * listener, because the views and the list are only assigned there.
 */
package com.renreno.yingsdk.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renreno.yingsdk.SdkConstant;
import com.renreno.yingsdk.YingSDK;
import com.renreno.yingsdk.bean.User;
import com.renreno.yingsdk.net.HttpsRequest;
import com.renreno.yingsdk.util.InfoUtil;
import com.renreno.yingsdk.util.LogUtil;
import com.renreno.yingsdk.util.SharedPreferenceUtil;
import com.renreno.yingsdk.util.sharepre.YingSP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPhoneDialog extends Dialog {
    public static String TAG="LoginPhoneDialog";
    Context context;
    Button button_close;
    Button btn_login;
    Button btn_registered;
    Button btn_getbackpwd;
    ImageButton moreSelectButton;//下拉按钮
    ImageView btn_passVisible;//点击清空密码
    EditText edit_userID;
    EditText edit_password;
    /**
     * userID_text and password_text mirror the two edit fields through their TextWatchers.
     * Validation and the request read these strings, not the EditTexts directly.
     */
    String userID_text="";
    String password_text="";
    /**
     * The two flags are recomputed on every click and on focus loss, so a stale value never
     * decides a login on its own.
     */
    boolean isAccTrue=false;
    boolean isPswdTrue=false;

    //多用户登录数据存储的集合
    List<User> muserList;
    private myAdapter adapter;//下拉列表的适配器
    private ListView listView;
    /**
     * Created lazily by showAccountList; SavaLoginAcPwd and the row click dismiss it only when it
     * exists or is shown.
     */
    private PopupWindow pop;


    //控件值的判断
    View.OnClickListener clickListener=new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Revalidated here so that text typed without leaving the field is checked too.
            isAccTrue=Pattern.matches(SdkConstant.Regular_phone, userID_text);
            isPswdTrue=Pattern.matches(SdkConstant.Regular_passwd, password_text);
            if(view==btn_login){//登陆
                if(isAccTrue&&isPswdTrue){//isAccTrue&&isPswdTrue注意必须两个同时为true才可以登陆,此时才有网络请求,服务器会返回账号信息
                    // The request runs off the UI thread because the HTTPS call blocks; its result
                    // comes back through networkTask and pHandler.
                    new Thread(networkTask).start();
                }else{
                    // Checks run in a fixed order: empty phone, then empty password, then phone
                    // format, then password format, so only the first problem is shown.
                    if(TextUtils.isEmpty(userID_text)){
                        Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
                    }else if(TextUtils.isEmpty(password_text)){
                        Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
                    }else if(!isAccTrue){
                        Toast.makeText(context, "手机号为11位数字", Toast.LENGTH_SHORT).show();
                    }else if(!isPswdTrue){
                        Toast.makeText(context, "密码为6-18位，数字、字母组合", Toast.LENGTH_SHORT).show();
                    }
                }
            }else if(view==moreSelectButton){
                showAccountList();
            }else if(view==button_close){
                LogUtil.d(TAG,"button_close");
                // The dialog closes itself before the dialog manager shows the general login
                // dialog.
                LoginPhoneDialog.this.dismiss();
                YingSDK.getInstance().getDialogManager().loginDialog_show();
            }else if(view==btn_registered){//注册
                YingSDK.getInstance().getDialogManager().phoneRegisteredDialog_show();
            }else if(view==btn_getbackpwd){//找回密码
                YingSDK.getInstance().getDialogManager().FixPasswdDialog_show();
            }else if(view==btn_passVisible){
                // This image clears the password; the password TextWatcher shows it only while the
                // password is non-empty.
                edit_password.setText("");
            }
        }
    };

    /**
     * Uses a translucent theme without a title. If the layout name is not found, getIdentifier
     * returns 0 and no content view is set, so the lookups in onCreate would find no views.
     */
    public LoginPhoneDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context=context;
        int id = context.getResources().getIdentifier("yingsdk_game_login_phone_dialog", "layout", context.getPackageName());
        if(id!=0){
            View view= View.inflate(context,id,null);
            setContentView(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The phone icon is set at runtime from a drawable looked up by name.
        ImageView ima_phone = (ImageView) findViewById("yingsdk_login_registered_accont_textview");
        int ima_phone_id = context.getResources().getIdentifier("yingsdk_login_edit_phone","drawable", context.getPackageName());
        ima_phone.setImageResource(ima_phone_id);

        button_close = (Button) findViewById("yingsdk_dialog_phone_btn_close");
        button_close.setOnClickListener(clickListener);
        btn_login=(Button) findViewById("yingsdk_dialog_ying_btn_login");
        btn_login.setOnClickListener(clickListener);
        btn_passVisible = (ImageView) findViewById("yingsdk_login_btn_passVisible");
        btn_passVisible.setOnClickListener(clickListener);
        btn_registered = (Button) findViewById("yingsdk_dialog_phone_btn_registered");
        btn_registered.setOnClickListener(clickListener);
        btn_getbackpwd = (Button) findViewById("yingsdk_dialog_ying_btn_getbackpwd");
        btn_getbackpwd.setOnClickListener(clickListener);
        // The drop-down button opens the saved-account popup through showAccountList.
        moreSelectButton = (ImageButton) findViewById("ImageButton02");
        moreSelectButton.setOnClickListener(clickListener);

        // The list starts empty and is filled from SP on a focus change of the phone field or by
        // refresh().
        muserList=new ArrayList<User>();//定义一个集合
        adapter=new myAdapter();
        // The ListView is made in code, not from the layout, and later becomes the popup's
        // content.
        listView=new ListView(context);
        listView.setAdapter(adapter);

        edit_userID=(EditText) findViewById("yingsdk_login_registered_edit_userid");
        edit_userID.setHint("11位手机号码");//hint是默认值
        edit_userID.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // setText calls in refresh() and in the row click also pass through here and
                // update userID_text.
                userID_text=s.toString();
            }
        });
        //焦点改变监听，用于判断账号是否有效
        edit_userID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //系统默认无焦点，点击输入框，获得焦点，hasFocus=true；点击其它地方，失去焦点，hasFocus=false
                // ；这里只处理失去焦点的情况（注意逻辑点）
                if(!hasFocus&&userID_text!=null&&userID_text.length()>0){//userID_text要加一个判断,不然首次点击edit_userID时会弹出默认msg
                    isAccTrue=Pattern.matches(SdkConstant.Regular_phone, userID_text);
                    if(!isAccTrue){
                        Toast.makeText(context, "手机号有误", Toast.LENGTH_SHORT).show();
                    }
                }
                //从SP读取已保存的手机账号，输入的账号不在其中时清空密码
                Object object = SharedPreferenceUtil.get(context, "YingAccountSp", "phonesp");
                if(object!=null) {
                    LogUtil.d(TAG,"object SP里面存的所有账号:"+object);
                    muserList=(List<User>) object;
                    if(muserList.size()!=0) {
                        // The test is a substring match on the list's string form. An empty
                        // userID_text always counts as present, so the password is kept.
                        if(muserList.toString().contains(userID_text)){
                            Log.d(TAG,"数据库已经有此账号,不用删掉密码");
                        }else{
                            edit_password.setText("");
                            Log.d(TAG,"密码要重新输入");
                        }
                    }
                }
            }
        });

        edit_password=(EditText) findViewById("yingsdk_login_registered_edit_password");
        edit_password.setHint("6~18位数字字母组合");
        edit_password.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps password_text in sync and shows the clear image only while there is text.
                password_text = s.toString();
                Log.d(TAG, "afterTextChanged");
                if (!TextUtils.isEmpty(password_text)) {
                    Log.d(TAG, "aaaa");
                    btn_passVisible.setVisibility(View.VISIBLE);
                } else {
                    btn_passVisible.setVisibility(View.GONE);
                }
            }
        });
        //焦点改变监听，用于判断密码是否有效
        edit_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same rule as the phone field: only a non-empty password is checked, and only
                // when focus is lost.
                if(!hasFocus&&password_text!=null&&password_text.length()>0){
                    isPswdTrue=Pattern.matches(SdkConstant.Regular_passwd, password_text);
                    if(!isPswdTrue){
                        Toast.makeText(context, "密码不合法规范", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
    }
    //显示账号下拉列表
    public void showAccountList(){
        // The popup is built once with the phone field's width at that moment. Later size changes
        // do not resize it.
        if(pop==null){
            //宽度与输入框一致，高度自适应
            pop = new PopupWindow(listView, edit_userID.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            pop.setFocusable(true);//一定要设置可重得到焦点
            Log.d(TAG,"aaa");
        }
        pop.showAsDropDown(edit_userID); //设置listview在输入框下面弹出
        Log.d(TAG,"bbb");
    }

    //当点击登陆按钮时保存登陆的账号（密码不写入SP）
    private void SavaLoginAcPwd(){
        if(pop!=null){//登录过后就隐藏下拉列表
            pop.dismiss();
        }
        if(!TextUtils.isEmpty(userID_text)) {
            int foundPosition=-1;
            for (int i = 0; i < muserList.size(); i++) {
                // The match uses contains and the loop does not stop early, so the last entry
                // whose account contains the typed number wins.
                if (muserList.get(i).getAccount().contains(userID_text)) {
                    LogUtil.d(TAG,"已经有此账号了，要判断密码是否一致");
                    foundPosition=i;
                }
            }
            if (foundPosition!=-1) {//查询到有同名账号，用最新的密码替换并提到首位
                User tempUser = new User(userID_text,password_text);//因为已经存在同名账号,可以是新密码,也可能密码不一致，但是都要将新账号提到第一个
                // Each entry before the match moves down one slot, overwriting the matched entry.
                // For example, with [A,B,C] and a match at 2 the loop gives [A,A,B], and slot 0
                // then gets the new User, giving [new,A,B].
                for(int i = foundPosition; i > 0; i--){//所以select出来的账号存到集合的第一个，除了select出来的账号其他的都向后移动一位
                    muserList.set(i, muserList.get(i-1));
                }
                muserList.set(0, tempUser);//最后正在登陆的账号放在首位
            }else{
                //当查询到没有同名账号、且userID_text已经不为空了就可以将userID_text新建User存到集合中
                muserList.add(new User(userID_text, password_text));
                // The new entry is first appended so the list grows by one, then everything shifts
                // right. For example, [A,B] becomes [A,B,N], then [A,A,B], then [N,A,B].
                for(int i = muserList.size()-1; i > 0; i--){
                    muserList.set(i, muserList.get(i-1));
                }
                muserList.set(0, new User(userID_text, password_text));//最后正在登陆的账号放在首位
            }
            LogUtil.d(TAG, "muserList.size():"+muserList.size());
            // Only one entry is dropped, so a list that grew from five to six is cut back to five,
            // with the oldest last entry removed.
            if(muserList.size()>5){
                muserList.remove(muserList.size()-1);//删除最后的数据
            }
            // The saved list holds User objects built from both the account and password strings.
            SharedPreferenceUtil.save(context, "YingAccountSp", "phonesp", muserList);//SP存数据
            adapter.notifyDataSetChanged();//通知列表刷新数据
        }
    }
    //分装自己的网络请求接口
    private String LoginRequest(){
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("type", "1");
        postData.put("phoneNumber",userID_text);
        postData.put("channelID", YingSDK.getInstance().getVo_Ying_Data().getYing_ChannelID());
        postData.put("pwd", InfoUtil.md5(password_text, "MD5"));//MD5处理一次

        String currentTime = System.currentTimeMillis()/1000+"";
        postData.put("ts", currentTime);
        String Ying_AppSecret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
        String post_query_str = InfoUtil.makeQueryString(postData);
        // The sign covers the query string as it stands at this point, so every parameter must be
        // added before this line and the sign appended after it.
        String sign = InfoUtil.makeSign(post_query_str, Ying_AppSecret);
        post_query_str+="&sign="+sign;
        String result="";
        String loginBaseUrl = SdkConstant.Login_URL+YingSDK.getInstance().getVo_Ying_Data().getYing_AppID();
        String url = loginBaseUrl+"?"+post_query_str;
        try
        {
            // Only the base URL is logged; the query with the password hash and sign is not.
            LogUtil.d(TAG, "phone login url : " + loginBaseUrl);
            result = HttpsRequest.doHttpsGet(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    //网络请求
    Runnable networkTask=new Runnable() {
        @Override
        public void run() {
            // An empty result makes the JSONObject constructor throw, which lands in the catch
            // below as a network error.
            String json= LoginRequest();
            try {
                JSONObject jobj = new JSONObject(json);
                //客户端队服务器给的数据进行判断
                LogUtil.d(TAG,"phone login server back"+jobj.toString());
                if(jobj!=null){
                    // ret arrives as a string and is parsed to an int; 0 means success.
                    int ret = Integer.parseInt(jobj.getString("ret"));
                    String msg = HttpsRequest.unescapeUnicode(jobj.getString("msg"), "gb2312");
                    LogUtil.d(TAG,"message: "+msg);

                    if(ret==0){
                        Boolean isBind = false;
                        final String token = jobj.getString("token");
                        String yingID = jobj.getString("yingID");
                        int accountType = Integer.parseInt(jobj.getString("accountType"));
                        String userID = null;
                        // userID is optional in the reply and stays null when it is absent.
                        if(jobj.has("userID")){
                            userID = jobj.getString("userID");
                        }
                        //将有效的账号存储到SP中
                        pHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                SavaLoginAcPwd();
                            }
                        });

                        // These getString and getInt calls throw JSONException when a field is
                        // missing. The catch then shows the network error, although the values
                        // saved before the missing field stay saved.
                        YingSP.saveUserID(userID);
                        YingSP.saveToken(token);
                        YingSP.saveLoginType(""+accountType);
                        YingSP.savaPhoneNumber(jobj.getString("phoneNumber"));//保存绑定的手机号
                        YingSP.savaSubmitId(jobj.getString("id"));
                        YingSP.saveIsRealName(jobj.getInt("idCardAuth"));
                        Log.d(TAG,"idCardAuth==="+jobj.getInt("idCardAuth"));
                        YingSP.saveIsForceidCardAuth(jobj.getInt("forceIdCardAuth"));
                        Log.d(TAG,"forceIdCardAuth==="+jobj.getInt("forceIdCardAuth"));
                        enableIdCardAuth=jobj.getInt("enableIdCardAuth");
                        Log.d(TAG,"enableIdCardAuth:"+enableIdCardAuth);
                        isBind=false;
                        // The account counts as bound when the reply carries a non-empty
                        // phoneNumber.
                        if(!TextUtils.isEmpty(jobj.getString("phoneNumber"))){
                            isBind=true;
                        }

                        LoginPhoneDialog.this.dismiss();
                        // Passes the server result and session data to YingSDK after the dialog is
                        // dismissed.
                        YingSDK.getInstance().Message(ret, userID, yingID ,token, msg,isBind,enableIdCardAuth);

                    }else{
                        // Failure replies go to pHandler with what 0, carrying ret and the decoded
                        // server message.
                        Message msg1= new Message();
                        msg1.what=0;
                        Bundle data = new Bundle();
                        data.putInt("ret", ret);
                        data.putString("msgdata", msg);
                        msg1.setData(data);
                        pHandler.sendMessage(msg1);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // This message carries no ret, so the handler's getInt returns 0 and shows the
                // network error text instead of the wrong-password toast.
                Message msg1 = pHandler.obtainMessage(0);
                msg1.getData().putString("msgdata", SdkConstant.NET_ERROR_MSG);
                pHandler.sendMessage(msg1);
            }
        }
    };
    /**
     * Set from the login reply in networkTask and forwarded to YingSDK.Message.
     */
    private int enableIdCardAuth;
    //判断处理
    private Handler pHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg!=null){
                Bundle data = msg.getData();
                if(msg.what==0){
                    if(data!=null){
                        // ret 111 means a wrong phone or password: a fixed toast is shown and the
                        // password is cleared. Any other code shows the server's message.
                        if(data.getInt("ret")==111){
                            Toast.makeText(context, "登录失败，用户名或密码错误", Toast.LENGTH_SHORT).show();
                            edit_password.setText("");
                        }else{
                            Toast.makeText(context, data.getString("msgdata"), Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        }
    };

    /**
     * Loads the saved list from SP and fills both fields from its first entry, or clears them when
     * nothing is stored. The setText calls fire the TextWatchers as well.
     */
    public void refresh() {
        LogUtil.d(TAG,"查询 refresh");
        Object object = SharedPreferenceUtil.get(context, "YingAccountSp", "phonesp");
        if (object != null) {
            LogUtil.d(TAG,"object SP里面存的所有手机账号:"+object);
            muserList = (List<User>) object;
            if (muserList.size() != 0) {// List 集合里面存有值
                LogUtil.d(TAG, "muserList.size():"+muserList.size());
                userID_text = muserList.get(0).getAccount();
                password_text = muserList.get(0).getPassword();
            } else {//代表存到文件但并没有值
                userID_text = "";
                password_text = "";
            }
        } else {//未读取到保存的数据
            userID_text = "";
            password_text = "";
        }
        edit_userID.setText(userID_text);
        edit_password.setText(password_text);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back dismisses the dialog; false is returned, so the event is not reported as handled.
        if(keyCode==KeyEvent.KEYCODE_BACK){//点击返回键
            dismiss();
        }
        return false;
    }

    /**
     * Resolves an id name to its numeric id in the app's package. An unknown name gives 0, and no
     * view is found.
     */
    public View findViewById(String resName){
        return super.findViewById(getContext().getResources().getIdentifier(resName, "id", getContext().getPackageName()));
    }

    /**
     * Reads muserList on every call, so rows always reflect the current list reference.
     */
    class myAdapter extends BaseAdapter{
        LayoutInflater mInflater=LayoutInflater.from(context);
        public myAdapter(){}
        @Override
        public int getCount() {
            return muserList.size();
        }//表示保存的账号个数

        @Override
        public Object getItem(int position) {
            return muserList.get(position);
        }//返回当前条目对应集合中的数据

        @Override
        public long getItemId(int position) {
            return position;
        }//position 指当前list条目的索引值。

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Account and password are captured per row so the click listeners below use this
            // row's values.
            final String loginaccount=muserList.get(position).getAccount();
            final String loginpwd=muserList.get(position).getPassword();
            // Rows are inflated from the "popup" layout once, and the ViewHolder is reused on
            // recycled views.
            if (convertView == null) {
                holder = new ViewHolder();
                int popid = context.getResources().getIdentifier("popup", "layout", context.getPackageName());
                convertView = mInflater.inflate(popid, null);//加载进来自定义的流程布局
                holder.view = (TextView) convertView.findViewById(getContext().getResources().getIdentifier("mQQ", "id", getContext().getPackageName()));
                holder.button = (ImageButton)convertView.findViewById(getContext().getResources().getIdentifier("mQQDelete", "id", getContext().getPackageName()));
                convertView.setTag(holder);
            }else {//convertView 不为空
                holder = (ViewHolder)convertView.getTag();//复用已有的ViewHolder
            }

            holder.view.setText(loginaccount);//设置账号--点击显示下拉列表后数据是存在SP 里面的集合返回的；
            //给listview设置子项的点击事件
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.d(TAG,"当前选中的账号:"+loginaccount);
                    edit_userID.setText(loginaccount);
                    edit_password.setText(loginpwd);
                    //将选中的账号提到集合最前面显示
                    User tempUser = muserList.get(position);
                    for(int i = position; i > 0; i--){
                        muserList.set(i, muserList.get(i-1));
                    }
                    muserList.set(0, tempUser);
                    LogUtil.d(TAG, "position:"+position);
                    pop.dismiss();//点击一次就让其消失
                }
            });

            //给listview子项删除按钮设置点击事件
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(context)
                            .setMessage("确认是否清除账号信息？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The account is read at confirmation time. If it matches the
                                    // phone field, both fields are cleared before the entry is
                                    // removed.
                                    String deletePopAccount = muserList.get(position).getAccount();
                                    String deleteEditAccount = edit_userID.getText().toString();
                                    Log.d(TAG,"position:"+position);
                                    Log.d(TAG,"deletePopAccount"+deletePopAccount);
                                    Log.d(TAG,"deleteEditAccount"+deleteEditAccount);
                                    if(deletePopAccount.equals(deleteEditAccount)){
                                        Log.d(TAG,"正在准备删除记录的账号");
                                        //如果删除的账号为当前正准备登录的账号 edit_userID
                                        edit_userID.setText("");
                                        edit_password.setText("");
                                    }
                                    // After the removal the list is saved and the adapter is
                                    // notified, then refresh() reloads from SP and puts the new
                                    // first entry into the fields.
                                    muserList.remove(position);//删除ListView的数据
                                    //调用工具类存储数据
                                    SharedPreferenceUtil.save(context, "YingAccountSp", "phonesp", muserList);
                                    // 提示已经更改，可以显示数据
                                    adapter.notifyDataSetChanged();//listView的数据源发生变化，通知更新
                                    //同步更新EditText的数据
                                    refresh();
                                }
                            })
                            .show();
                }
            });
            return convertView;
        }

        /**
         * Holds the account text and delete button of one row so recycled rows skip the id
         * lookups.
         */
        class ViewHolder {
            TextView view;
            ImageButton button;
            void setId(int position){
                //设置子控件的Id
                view.setId(position);
                button.setId(position);
            }
        }
    }

}
